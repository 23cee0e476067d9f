package com.talvirex.quote;

import java.math.BigDecimal;

/** A fixed-point number of the quote data: m_nValue with m_nUnit decimal places (1050, 2 = 10.50). */
public class ENOFloat {
	public int m_nValue;
	public int m_nUnit;

	public ENOFloat() {
	}

	public ENOFloat(int value) {
		m_nValue = value;
	}

	public ENOFloat(int value, int unit) {
		m_nValue = value;
		m_nUnit = unit;
	}

	private BigDecimal decimal() {
		return BigDecimal.valueOf(m_nValue, m_nUnit);
	}

	public String toString() {
		return decimal().toPlainString();
	}

	/** A large amount in 万 or 亿 with two decimals, a smaller one as it is. */
	public String toMoney() {
		BigDecimal v = decimal();
		if (v.abs().compareTo(BigDecimal.valueOf(100000000)) >= 0)
			return v.movePointLeft(8).setScale(2, java.math.RoundingMode.HALF_UP).toPlainString() + "亿";
		if (v.abs().compareTo(BigDecimal.valueOf(10000)) >= 0)
			return v.movePointLeft(4).setScale(2, java.math.RoundingMode.HALF_UP).toPlainString() + "万";
		return v.toPlainString();
	}

	/** a - b in a's unit. */
	public static ENOFloat sub(ENOFloat a, ENOFloat b) {
		return new ENOFloat(a.decimal().subtract(b.decimal()).setScale(a.m_nUnit, java.math.RoundingMode.HALF_UP).unscaledValue().intValue(), a.m_nUnit);
	}

	/** -1, 0 or 1. */
	public static int compare(ENOFloat a, ENOFloat b) {
		return a.decimal().compareTo(b.decimal());
	}
}
