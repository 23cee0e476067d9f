/*
 * Keeps a list of fund codes that the user maintains, saved as one comma-joined string in
 * parameter record 27, and fetches quotes for all of them in one request through the
 * CommonTradeQuery base. onCreate loads the list. Adding a code through the input dialog, or
 * deleting one through the row menu, edits the list, saves it and calls makeRequest. makeRequest
 * reloads the list from storage before sending, so each request reflects what was actually saved.
 * Tapping a row stores its code in fundCode, which the row menu's delete and info actions then
 * read.
 */
package com.lorvoza.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.talvirex.enotree.ENOTreeNode;
import com.talvirex.kjava.system.WebCol;
import com.talvirex.utils.ENOUtils;
import com.lorvoza.android.system.SystemHUB;
import com.lorvoza.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FundSelected extends CommonTradeQuery {
	/**
	 * Ordered codes rebuilt by initZXStkCode; addFundCode refuses codes already present, so the
	 * screen itself never adds a duplicate.
	 */
	public List<String> m_zxStkCodeVt = new ArrayList<String> ();
	/**
	 * Code of the row last tapped, set by onItemClick and read by both row-menu actions; null when
	 * that row has no code cell.
	 */
	public String fundCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Fills the list after the base setup; makeRequest reloads it again before each request
		// anyway.
		initZXStkCode();
	}

	@Override
	public void setBtnsText() {
		super.setBtnsText();

		btn0.setText(R.string.fund_selected_custom);
	}

	@Override
	public void btn0OnClick() {
		showDialog(Customized);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		// Ids not matched here fall through to the base class, so these private ids must not share
		// values with ids the base class handles, or they would shadow them.
		switch (id) {
		case Customized:
			return new AlertDialog.Builder(this)
			.setTitle(R.string.choose_operation)
			.setItems(R.array.fund_customized_menu, new Dialog.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					onMenuItemClick(dialog, which);
				}
			})
			.create();
		case SlectedItemOperate:
			return new AlertDialog.Builder(this)
			.setTitle(R.string.choose_operation)
			.setItems(R.array.fund_selected_operate_menu, new Dialog.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					onSelectedItemMenuItemClick(dialog, which);
				}
			})
			.create();
		case InputFundCode:
			return createFundCodeInputDialog();
		}
		return super.onCreateDialog(id);
	}

	public void onMenuItemClick(DialogInterface dialog, int which) {
		// Only index 0, the add-code entry, has an action; any other index does nothing.
		switch (which) {
		case 0: 
			showDialog(InputFundCode);
			break;
		}
	}
	
	public void onSelectedItemMenuItemClick(DialogInterface dialog, int which) {
		switch (which) {
		case 0: 
			delStkCode();
			break;
		case 1: {
			// The column is found by its alias; the tree node's WebCol then supplies the page
			// name, title and base parameters.
			int colId = ListMenu.getColIDByAlias("基金资讯");
			ENOTreeNode tn = SystemHUB.m_colTree.getTreeNode(colId);
			WebCol wc = (WebCol)tn.obj;
			// The tapped code is appended to the column's own parameters, e.g.
			// "...&ofcode=123456".
			SystemHUB.switchToWnd(wc.m_strPageName, tn.nUID,wc.m_strWCName, wc.m_strPageParam+"&ofcode="+fundCode,this);
		} break;
		}
	}

	public final void delStkCode() {
		int index = m_zxStkCodeVt.indexOf(fundCode);
		// A code that is not in the list, including a null fundCode, leaves the list and storage
		// untouched and sends no request.
		if (index < 0) return;

		m_zxStkCodeVt.remove(index);
		saveCode(m_zxStkCodeVt);
		makeRequest();
	}

	@Override
	public Object buildRequestData() {
		String str = m_strReqUrl;
		str += "&tacode=&style=&status=&ofname=&qryflag=&poststr=";
		int size = m_zxStkCodeVt.size();
		str += "&count=" + size + "&";
		str += "ofcode=";
		for (int i=0; i<size; i++) {
			if (i > 0) str+= ",";
			str += m_zxStkCodeVt.get(i);
		}
		return str;
	}

	public void initZXStkCode() {
		m_zxStkCodeVt.clear();
		String code = SystemHUB.getParameter().getRecord(27);
		String[] codeArr = ENOUtils.split(code,",");
		for (int i = 0; i < codeArr.length; i ++) {
			// Empty pieces from the split, such as those from "A,,B" or an empty record, are
			// skipped.
			if (!"".equals(codeArr[i])) {
				m_zxStkCodeVt.add(codeArr[i]);
			}
		}
	}
	
	public void makeRequest() {
		this.m_isRefresh = false;
		if (m_strReqUrl != null && !m_strReqUrl.equals("")) {
			initZXStkCode();
			// With no saved codes nothing is sent; the progress bar is hidden and a message is
			// shown instead.
			if (m_zxStkCodeVt.size() <= 0) {
				this.hideMainProgressBar();
				showMessage("自选基金列表为空！");
				return;
			}
			basicHandler.sendEmptyMessage(SHOW_PROGRESS);
			SystemHUB.RequestState = 1;
			SystemHUB.TempWidth = 0;
			// This activity is passed as the command target after the progress message and the
			// shared request state are set.
			SystemHUB.getCommServ().setCommand(this, this, this);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The adapter's row id is used as the index into recList.
		fundCode = getSelectedRowCode((int)id);
		showDialog(SlectedItemOperate);
	}

	public String getSelectedRowCode(int row) {
		Map map = recList.get(row);
		if (map != null) {
			// Each row map holds its cells keyed by fieldids; the fourth field's cell carries the
			// code under "value".
			map = (Map) map.get(fieldids[3]);
			if (map != null) {
				return (String) map.get("value");
			}
		}
		return null;
	}

	private final static int Customized = 9;
	private final static int SlectedItemOperate = 10;
	private final static int InputFundCode = 13;

	public AlertDialog createFundCodeInputDialog() {
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.fund_code_dialog, null);
		// The watcher is attached to the same field that the OK button reads, so either path ends
		// in addFundCode.
		final TextView sureET = (TextView)textEntryView.findViewById(R.id.fund_code_input);
		
		final AlertDialog accDialog = new AlertDialog.Builder(this)
		.setTitle("请输入基金代码")
		.setView(textEntryView)
		.setPositiveButton(R.string.bt_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String txt = ((EditText)textEntryView.findViewById(R.id.fund_code_input)).getText().toString();
				addFundCode(txt);
			}
		})
		.setNegativeButton(R.string.bt_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		})
		.create();

		// a complete six-digit numeric code is added without pressing OK
		sureET.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (Utils.isNumeric(s.toString()) && s.length() == 6) {
					addFundCode(s.toString());
					accDialog.dismiss();
				}
			}
			
		});
		return accDialog;
	}

	public void addFundCode(String txt) {
		// Only the length is checked here: "12345" is refused, while "ABCDEF" passes. The
		// automatic add in the watcher additionally requires digits.
		if (txt.length() != 6) {
			showMessage("基金代码输入错误!");
			return;
		}
			
		if (m_zxStkCodeVt.indexOf(txt) >= 0) {
			showMessage("基金代码已存在!");
			return;
		}

		addStkCode(txt);
		return ;
	}

	public final void addStkCode(String stkCode) {
		m_zxStkCodeVt.add(stkCode);
		saveCode(m_zxStkCodeVt);
		makeRequest();
	}
	
	public void saveCode(List<String> zxStkCodeVt) {
		String strCode = "";
		// Produces "A,B" for [A, B] and "" for an empty list.
		for (int i=0; i<zxStkCodeVt.size(); i++) {
			if (strCode.length() > 0) strCode += ",";
			strCode += zxStkCodeVt.get(i);
		}
		// Exceptions from saveRecord are swallowed. The following makeRequest reloads the list
		// from storage, so the list then shows what the store actually holds.
		try {
			SystemHUB.getParameter().saveRecord(27, strCode);
		} catch (Exception e) {
		}
	}
}
