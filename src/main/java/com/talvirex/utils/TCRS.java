package com.talvirex.utils;

import com.talvirex.quote.ENOFloat;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Reader of a TCRS record set, the format of the server's replies: named, typed columns, rows,
 * one cursor, an optional error and a set name. A reply holds one or more sets back to back.
 *
 * <pre>
 * Byte layout of one set (integers little-endian; str = u16 byte length + UTF-8 bytes):
 *   i32  size of the whole set in bytes, this field included
 *   str  set name                          getRecordInfo(), e.g. "sys.menu"
 *   u8   error flag (0 ok, 1 error)        IsError()
 *   str  error text                        getErrMsg()
 *   u16  F, number of columns
 *   F x  u8 type, str name, str description, u8 hidden flag
 *                                          getFieldName(), getFieldDesc()
 *   i32  R, number of rows
 *   R x F values by column type:
 *        1 byte    i8
 *        2 short   i16
 *        3 int     i32
 *        4 string  str
 *        5 unicode u16 byte length + UTF-16LE bytes
 *        6 float   i32 scaled value + u8 unit (decimal places): 12.34 = 1234, 2
 * </pre>
 * Every getter converts between types; a missing column gives 0 or "". Null or malformed data
 * gives an empty set.
 */
public class TCRS {
	public static final byte T_BYTE = 1, T_SHORT = 2, T_INT = 3, T_STRING = 4, T_UNICODE = 5, T_FLOAT = 6;

	private byte[] data = new byte[0];
	private String name = "";
	private boolean error;
	private String errMsg = "";
	private byte[] types = new byte[0];
	private String[] names = new String[0];
	private String[] descs = new String[0];
	private boolean[] hidden = new boolean[0];
	/** rows of values: Integer for the integer types, String for text, long[]{value, unit} for floats */
	private final List<Object[]> rows = new ArrayList<Object[]>();
	private int cur;

	public TCRS(byte[] b) {
		if (b != null && b.length >= 4)
			parse(b, 0);
	}

	private TCRS() {
	}

	/** Splits a buffer of several consecutive sets, starting at offset; at least one element. */
	public static TCRS[] buildMRS(byte[] b, int offset) {
		List<TCRS> list = new ArrayList<TCRS>();
		while (b != null && offset + 4 <= b.length) {
			TCRS rs = new TCRS();
			int size = rs.parse(b, offset);
			if (size <= 0)
				break;
			list.add(rs);
			offset += size;
		}
		if (list.isEmpty())
			list.add(new TCRS(null));
		return list.toArray(new TCRS[0]);
	}

	/** Parses the set at off and returns its size, or 0 when the data is not a set. */
	private int parse(byte[] b, int off) {
		int size = ENOUtils.bytes2Integer(b, off);
		if (size < 4 || off + size > b.length)
			return 0;
		try {
			int[] p = { off + 4 };
			String n = str(b, p);
			boolean err = b[p[0]++] != 0;
			String msg = str(b, p);
			int f = ENOUtils.bytes2Short(b, p[0]) & 0xFFFF;
			p[0] += 2;
			byte[] t = new byte[f];
			String[] fn = new String[f], fd = new String[f];
			boolean[] fh = new boolean[f];
			for (int i = 0; i < f; i++) {
				t[i] = b[p[0]++];
				fn[i] = str(b, p);
				fd[i] = str(b, p);
				fh[i] = b[p[0]++] != 0;
			}
			int r = ENOUtils.bytes2Integer(b, p[0]);
			p[0] += 4;
			List<Object[]> rs = new ArrayList<Object[]>();
			for (int k = 0; k < r; k++) {
				Object[] row = new Object[f];
				for (int i = 0; i < f; i++)
					row[i] = value(b, p, t[i]);
				rs.add(row);
			}
			data = new byte[size];
			System.arraycopy(b, off, data, 0, size);
			name = n;
			error = err;
			errMsg = msg;
			types = t;
			names = fn;
			descs = fd;
			hidden = fh;
			rows.addAll(rs);
			return size;
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static String str(byte[] b, int[] p) {
		int len = ENOUtils.bytes2Short(b, p[0]) & 0xFFFF;
		String s = ENOUtils.string(b, p[0] + 2, len, "UTF-8");
		p[0] += 2 + len;
		return s;
	}

	private static Object value(byte[] b, int[] p, byte type) {
		switch (type) {
		case T_BYTE:
			return (int) b[p[0]++];
		case T_SHORT:
			p[0] += 2;
			return (int) ENOUtils.bytes2Short(b, p[0] - 2);
		case T_INT:
			p[0] += 4;
			return ENOUtils.bytes2Integer(b, p[0] - 4);
		case T_UNICODE:
			int len = ENOUtils.bytes2Short(b, p[0]) & 0xFFFF;
			p[0] += 2 + len;
			return ENOUtils.bytes2Unistr(b, p[0] - len, len);
		case T_FLOAT:
			p[0] += 5;
			return new long[] { ENOUtils.bytes2Integer(b, p[0] - 5), b[p[0] - 1] };
		default:
			return str(b, p);
		}
	}

	public boolean IsEof() {
		return cur >= rows.size();
	}

	public boolean IsError() {
		return error;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public void moveFirst() {
		cur = 0;
	}

	public void moveNext() {
		cur++;
	}

	public void moveTo(int i) {
		cur = i;
	}

	public int getRecords() {
		return rows.size();
	}

	public int getFields() {
		return types.length;
	}

	public String getFieldName(int i) {
		return names[i];
	}

	public String getFieldDesc(int i) {
		return descs[i];
	}

	public String getRecordInfo() {
		return name;
	}

	/** The bytes of this set alone; new TCRS(getData()) parses it again. */
	public byte[] getData() {
		return data;
	}

	/** The current record as name=value&name=value, in column order. */
	public String getStrRes() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < names.length; i++)
			sb.append(i > 0 ? "&" : "").append(names[i]).append('=').append(toString(i));
		return sb.toString();
	}

	private int column(String field) {
		for (int i = 0; i < names.length; i++)
			if (names[i].equals(field))
				return i;
		return -1;
	}

	private Object get(int i) {
		if (IsEof() || i < 0 || i >= types.length)
			return null;
		return rows.get(cur)[i];
	}

	/** The text of any field: integers in decimal, floats with their decimal places. */
	public String toString(int i) {
		Object v = get(i);
		if (v == null)
			return "";
		if (v instanceof long[]) {
			long[] f = (long[]) v;
			return BigDecimal.valueOf(f[0], (int) f[1]).toPlainString();
		}
		return v.toString();
	}

	public String toString(String field) {
		return toString(column(field));
	}

	public String getString(int i) {
		return toString(i);
	}

	public String getString(String field) {
		return toString(field);
	}

	public String getUniString(int i) {
		return toString(i);
	}

	public String getUniString(String field) {
		return toString(field);
	}

	public int getInt(int i) {
		Object v = get(i);
		if (v instanceof Integer)
			return (Integer) v;
		if (v instanceof long[])
			return (int) ((long[]) v)[0];
		try {
			return Integer.parseInt(toString(i).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** A number of any column as ENOFloat: floats keep their unit, text is parsed. */
	public ENOFloat getENOFloat(int i) {
		Object v = get(i);
		if (v instanceof long[])
			return new ENOFloat((int) ((long[]) v)[0], (int) ((long[]) v)[1]);
		if (v instanceof Integer)
			return new ENOFloat((Integer) v);
		try {
			BigDecimal d = new BigDecimal(toString(i).trim());
			return new ENOFloat(d.unscaledValue().intValue(), Math.max(d.scale(), 0));
		} catch (NumberFormatException e) {
			return new ENOFloat();
		}
	}

	public int getShortInt(int i) {
		return (short) getInt(i);
	}

	public int getShortInt(String field) {
		return getShortInt(column(field));
	}

	public byte getByte(String field) {
		return (byte) getInt(column(field));
	}
}
