/*
 * Turns a click on a fund order row into a cancel confirmation screen, and closes itself when that
 * screen returns result 1.
 */
package com.lorvoza.android.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.lorvoza.android.system.SystemHUB;

/**
 * 基金撤单：选择记录后进入交易确认
 */
public class FundCancel extends FundCommonQuery{

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (m_rs != null) {
			// The list item id serves as the record index; a row past the last record is ignored.
			m_rs.moveTo((int)id);
			if (!m_rs.IsEof()) {
			Intent it = SystemHUB.genIntent("fundconfirm", -1, "交易确认", SystemHUB.getTradeReq(37)
					+"&ofcode="
					+m_rs.getString("ofcode")
					+"&fundname="
					+m_rs.getUniString("ofname")
					+"&sno="
					+m_rs.getString("sno"), this);
			// The act extra marks the confirmation as a cancel.
			it.putExtra("act", FundOperationConfirm.CD);
			startActivityForResult(it, REDIRECT);
			}
		}
	}
	
	/**
	 * 子菜单返回/页面重定向
	 * @param requestCode -- 请求码
	 * @param resultCode -- 状态码，返回码为1则自行关闭
	 * @param data -- 带回来的Intent
	 */
	@Override
	public void redirect(int requestCode, int resultCode, Intent data) {
		if (resultCode == 1) {
			this.finish();
		}
	}
}
