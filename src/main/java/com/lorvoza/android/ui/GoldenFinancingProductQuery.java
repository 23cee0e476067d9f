/*
 * Lets the user tap a product row in the query list and open a trade window for its code. The
 * code, read from the row, is stored in fundCode before dialog 10 opens. The dialog's
 * FinancingOption choices then open a redemption, subscription or purchase window, passing that
 * code as ofcode.
 */
package com.lorvoza.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import com.lorvoza.android.R;
import com.lorvoza.android.system.SystemHUB;

import java.util.Map;

/**
 * 
 * <p>
 * Title:黄金理财产品查询
 * </p>
 */

@SuppressWarnings("unchecked")
public class GoldenFinancingProductQuery extends CommonTradeQuery {

	public String fundCode;

	public String getSelectedRowCode(int pos) {
		Map rec = recList.get(pos);
		if (rec != null) {
			// The code sits in the third column as a map whose "value" entry holds the text. A
			// missing record or cell gives null.
			Map map = (Map) rec.get(fieldids[2]);
			if (map != null) {
				return (String) map.get("value");
			}
		}
		return null;
	}

	@Override
	public Dialog onCreateDialog(int id) {
		switch (id) {
		case 10:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.StrSelectOpt)
					.setItems(R.array.FinancingOption,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0,
										int arg1) {
									onSelectedItemMenuItemClick(arg0, arg1);
								}
							}).create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// The row id serves as the index into recList.
		fundCode = getSelectedRowCode((int) id);
		showDialog(10);
	}

	public void onSelectedItemMenuItemClick(DialogInterface dialog, int item) {
		// Case numbers follow the entry order of FinancingOption; any other number does nothing.
		switch (item) {
		case 0:
			// 赎回
			SystemHUB.switchToWnd("of_jjsh", -1, "基金赎回",
					"tc_mfuncno=" + 500 + "&tc_sfuncno=" + 36 + "&ofcode="
							+ fundCode, this);
			break;
		case 1:
			// 认购
			SystemHUB.switchToWnd("jlcrg", -1, "基金认购",
					"tc_mfuncno=" + 500 + "&tc_sfuncno=" + 34 + "&ofcode="
							+ fundCode, this);
			break;
		case 2:
			// 申购
			SystemHUB.switchToWnd("jlcsg", -1, "基金申购",
					"tc_mfuncno=" + 500 + "&tc_sfuncno=" + 35 + "&ofcode="
							+ fundCode, this);
			break;
		}
	}

}
