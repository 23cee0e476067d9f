/*
 * Lists products in a table and lets the user act on one. Selecting or clicking a row records its
 * code from the fieldids[1] column. A click, or btn0, opens a two-item menu: item 0 opens the buy
 * window with that code, and item 1 opens the early-termination window with its own query string.
 */
package com.lorvoza.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import com.lorvoza.android.system.SystemHUB;

import java.util.Map;

public class JTLProductQuery extends CommonTradeQuery {
	public String code;

	public void onItemSelected(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
		code = getSelectedRowCode((int)arg3);
	}
	
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		code = getSelectedRowCode((int)arg3);
		showDialog(JTL_OPER);
	}
	
	public Dialog onCreateDialog(int id) {
		switch(id) {
			case JTL_OPER:
				return new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_menu_title)
				.setItems(R.array.ch_tp_menu, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						onMenuItemClick(dialog, which);
					}
				}).create();
			default:
				return super.onCreateDialog(id);
		}
	}

	public void onMenuItemClick(DialogInterface dialog, int which) {
		switch(which){
			 case 0:
				 
				 // With no row chosen yet, the code of the first row is used.
				 if (code == null || "".equals(code)) code = getSelectedRowCode(0);
				 SystemHUB.switchToWnd("jtlmr", -1, "买入", "code=" + code, this); 
				 break;
			 case 1:
				 SystemHUB.switchToWnd("jtlzz", -1, "提前终止", "tc_mfuncno=500&tc_sfuncno=57&unlist=|market|matchcode|", this); 
			 break;
		 }
	}
	
	/**
	 * Each recList entry maps a field id to a cell map whose text is under "value"; returns null
	 * when the row or the cell is missing.
	 */
	public String getSelectedRowCode(int row) {
		Map rows = recList.get(row);
		if (rows != null) {
			Map row1 = (Map)rows.get(fieldids[1]);
			if (row1 != null) {
				return (String)row1.get("value");
			}
		}
		return null;
	}

    public void setBtnsText() {
        super.setBtnsText();
        // btn0 is relabelled as the buy button; its click only opens the menu.
        btn0.setText(R.string.widget_buy_title);
    }

    public void btn0OnClick(){
        showDialog(JTL_OPER);
    }	
}
