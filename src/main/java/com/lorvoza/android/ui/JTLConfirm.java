package com.lorvoza.android.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.lorvoza.android.R;
import com.talvirex.utils.ENOUtils;
import com.talvirex.utils.TCRS;

/**
 * Confirms a JTL order ("t" 1 buy, 2 early termination) given as the request "r" and sends it once
 * on btn0, as TradeConfirm does for stock orders.
 */
public class JTLConfirm extends TradeConfirm {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		m_isEncryptData = true;
		needRefreshOnStartFlg = false;
		super.onCreate(savedInstanceState, R.layout.jtl_confirm);
		type = getIntent().getIntExtra(TRADETYPE, 0);
		String text = (type == 1 ? "买入" : "提前终止") + "\n代码：" + ENOUtils.getURLParam(m_strReqUrl, "stkcode")
				+ "\n名称：" + ENOUtils.getURLParam(m_strReqUrl, "stkname") + "\n数量：" + ENOUtils.getURLParam(m_strReqUrl, "orderqty");
		if (type == 2)
			text += "\n成交日期：" + ENOUtils.getURLParam(m_strReqUrl, "matchdate") + "\n成交编号："
					+ ENOUtils.getURLParam(m_strReqUrl, "matchcode");
		((TextView) findViewById(R.id.jtl_summary)).setText(text);
	}

	@Override
	public Object buildRequestData() {
		return m_strReqUrl;
	}

	@Override
	public String doneMessage(TCRS res) {
		return (type == 1 ? "买入" : "提前终止") + "已提交,请在当日委托中查询！";
	}
}
