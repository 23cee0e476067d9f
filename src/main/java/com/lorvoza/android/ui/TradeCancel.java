/*
 * Cancels an order from the trade query list: a tapped row moves m_rs to that record and passes
 * its code, price, quantity, serial number and market/secuid pair to TradeConfirm as type 3.
 * Clicks before results load or past the end are ignored.
 */
package com.lorvoza.android.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

public class TradeCancel extends CommonTradeQuery {
	@Override
	public void onItemClick(AdapterView<?> list, View v, int index, long id) {
		if(m_rs==null)
			return;
		m_rs.moveTo((int)id);
		if(m_rs.IsEof())
			return;
		Intent intent = new Intent();
		intent.putExtra(TradeConfirm.CODE, m_rs.getString("stkcode"));
		intent.putExtra(TradeConfirm.TYPE, 3);
		intent.putExtra(TradeConfirm.PRICE, m_rs.getString("orderprice"));
		intent.putExtra(TradeConfirm.NUM, m_rs.getString("orderqty")+"");
		intent.putExtra(TradeConfirm.SERIALNUM, m_rs.getString("ordersno")+"");
		intent.putExtra(TradeConfirm.HOLDER, "market=" + m_rs.getString("market")+"&secuid="+m_rs.getString("secuid"));
		intent.setClass(this,TradeConfirm.class);
		startActivityForResult(intent, REDIRECT);
	}
}
