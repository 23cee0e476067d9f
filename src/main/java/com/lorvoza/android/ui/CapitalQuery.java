/*
 * Shows a fund query list. When the request URL's "sign" parameter is "income", tapping a row
 * opens a menu of actions on that row's stock. onItemClick stores the code and name from the first
 * two columns in stkCode and stkName. onMenuItemClick then uses them to open a chart, news, buy or
 * sell screen, or to add the stock to the watch list.
 */
package com.lorvoza.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.talvirex.utils.ENOUtils;
import com.lorvoza.android.system.SystemHUB;

import java.util.Map;

/**
 * 资金查询
 */
public class CapitalQuery extends CommonTradeQuery{
	
	/**
	 * Set to true only in onCreate, for the "income" sign; any other sign leaves it false.
	 */
	public boolean hasMenu=false;
	public String stkCode;
	public Object stkName;
	/**
	 * 根据点击事件得到stkcode
	 */
	public String getSelectedStkCode(int position){
		// Returns null when the row map or its first-column cell is missing.
		String stkcode =null;
		Map recMap = recList.get(position);
		if(recMap != null){
			Map cellMap = (Map)recMap.get(fieldids[0]);
			if(cellMap != null){ // 此字段存在内容
				stkcode =  (String)cellMap.get("value");
			}
		}
		return stkcode;
	}
	
	/**
	 * 根据点击事件得到stkName
	 */
	public Object getSelectedStkName(int position)
	{
		Object stkName = null;
		Map recMap = recList.get(position);
		if(recMap != null){
			Map cellMap = (Map)recMap.get(fieldids[1]); //取第1列（股票名称）
			if(cellMap != null){ // 此字段存在内容
				stkName = (String)cellMap.get("value");
			}
		}
		return stkName;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_strSignField = ENOUtils.getURLParam(m_strReqUrl, "sign");
		if(m_strSignField!= null && m_strSignField.equals("income"))
		{
			hasMenu = true;
		}
		
	}
	
	
	/*
	 * 弹出资金菜单
	 */
	@Override
	public Dialog onCreateDialog(int id) {

		switch (id) {
		// Dialog id 15 is the one onItemClick opens; other ids go to the parent.
		case 15:
			return new AlertDialog.Builder(CapitalQuery.this).setTitle(R.string.detail_more).setItems(R.array.capital_pop_item, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					onMenuItemClick(dialog,which);
				}
			}).create();
		}
		return super.onCreateDialog(id);

	}
	
	/*
	 * 对子项的点击
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The adapter item id is used as the index into recList.
		stkCode = getSelectedStkCode((int)id);
		stkName = getSelectedStkName((int)id);
		if(hasMenu)
			showDialog(15);
	}
	/*
	 * 资金pop的点击
	 */
	public void onMenuItemClick(DialogInterface dialog, int which){
		switch (which) {
		case  0://分时走势
			// Every action uses the code and name captured by the last row tap.
			SystemHUB.switchToWnd("fschart", -1, stkName+"("+stkCode+")" + "分时走势", "tc_mfuncno=31000&tc_sfuncno=1&code="+stkCode, this);
			break;
		case  1://个股资讯
			SystemHUB.switchToWnd("ggzx", ListMenu.getColIDByAlias("个股资讯"),
					"个股资讯(" + stkName + ")", "isform=1&stockcode="
					+ stkCode + "&stockname="+stkName+"&market=1&type=1"
					+ "&tc_mfuncno=504&tc_sfuncno=11", this);
			break;
		case 2://买入
        	goToBuySale(0,stkCode,null);
			break;
		case 3://卖出
			goToBuySale(1,stkCode,null);
			break;
		case 4://添加到自选股
			SelectedStock.addStockCode(stkCode,this);
			return;
		}
	}
	
}
