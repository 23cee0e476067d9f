/*
 * Lists new share issues in a horizontally scrolling table and lets the user pick the ones open
 * for subscription. buildRequestData appends the markets of the trade login accounts to the
 * request. parseRequestData rebuilds the table rows and the lists of subscribable codes and names,
 * trims earlier picks and posts FILL_CONTENT. btn0 opens a query menu, btn1 and row taps open a
 * multi-choice dialog whose confirm passes the comma-joined picks to SubscribeNewStock, and btn2
 * refreshes.
 */
package com.lorvoza.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talvirex.utils.TCRS;
import com.lorvoza.android.param.DialogParam;
import com.lorvoza.android.system.SystemHUB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplyNewStock extends HorizonScrollTable{
	public List<String> stkCodes=new ArrayList<String>();
	public List<String> applyableStNames=new ArrayList<String>();
	public List<String> applyableStk=new ArrayList<String>();
	public List<String> selectedStks=new ArrayList<String>();
	
	public void onCreate(Bundle savedInstanceState) {
		// ids and fieldName are field initializers, so they already hold values here even though
		// they are declared below.
		fieldids = ids;
        super.onCreate(savedInstanceState);
        bannerFields=fieldName;
        contentListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        
	}
	/**
	 * fieldName[i] heads the column keyed by ids[i], so both arrays must keep the same order and
	 * length.
	 */
	public String[] fieldName={"股票名称","申购代码","发行价格","申购日期","发行数量","发行市盈率","申购上限","上市时间"};
	public String[] ids={"stkName","appCode","pubPrice","appDate","pubNum","appPE","appLimit","ipoDate"};

	/**
	 * A tap on any row opens the same subscribe dialog as btn1; the tapped position is not used.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(applyableStk.size()>0)
			showDialog(CHOOSE_NEW_STK);
		else
			showMessage("没有当日可申购新股");
	};
	
	public void btn1OnClick() {
		if(applyableStk.size()>0)
			showDialog(CHOOSE_NEW_STK);
		else
			showMessage("没有当日可申购新股");
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		switch (id){
		case CHOICE_APPLY_NEW_STK:
			return new AlertDialog.Builder(ApplyNewStock.this).setTitle(R.string.menu_title)
				.setItems(R.array.newstkmenu, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog,int which) {
						onMenuItemClick(dialog,which);
					}
				})
				.create();
		case CHOOSE_NEW_STK:
			// Dialog item i maps to applyableStk.get(i), because both lists are appended together
			// in parseRequestData; a refresh (btn2) removes the dialog so that it is built again,
			// with the picks still subscribable checked.
			CharSequence[] cs=new CharSequence[applyableStNames.size()];
			boolean[] checked=new boolean[applyableStNames.size()];
			for(int i=0;i<applyableStNames.size();++i){
				cs[i]=applyableStNames.get(i);
				checked[i]=selectedStks.contains(applyableStk.get(i));
			}
			return new AlertDialog.Builder(ApplyNewStock.this).setTitle(R.string.apply_sub_title)
			.setMultiChoiceItems(cs, checked, new DialogInterface.OnMultiChoiceClickListener()
					{
				 public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {       
					if(isChecked){
						selectedStks.add(applyableStk.get(whichButton));
		                }
					else{
						selectedStks.remove(applyableStk.get(whichButton));
					}
		           }
					}
			).setPositiveButton(R.string.submit_button, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	Intent express=new Intent();
	     		// getSelect gives the picked codes joined by commas, or an empty string when
	     		// nothing is picked.
	     		express.putExtra("stks", getSelect());
	     		express.setClass(ApplyNewStock.this, SubscribeNewStock.class);
	     		ApplyNewStock.this.startActivity(express);
	        }
	    }).setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        }
	    }).create();
		default:
			return super.onCreateDialog(id);
		}
	}
	
	public void btn0OnClick() {
		showDialog(CHOICE_APPLY_NEW_STK);
	}
	
	public void parseRequestData(byte[] rspData, boolean error) {
		super.parseRequestData(rspData, error);
		// These lists are cleared even when the request fails, so after a failed refresh btn1
		// reports that nothing can be subscribed. stkCodes is not cleared and keeps growing across
		// refreshes.
		recList.clear();
		applyableStk.clear();
		applyableStNames.clear();
		if(error){
			DialogParam dp=new DialogParam();
			dp.clear();
			dp.setActivity(0);
			dp.setReqCode(0);
			dp.setTitleId(R.string.dialog_title_message);
			dp.setMsg(SystemHUB.getCommServ().getErrorMessage());
			dp.setMainThread(false);
			showAlert(dp);
		}
		else{
			TCRS[] rs=TCRS.buildMRS(rspData, 0);
			if(rs.length>0&&rs[0].IsError()){
				DialogParam dp=new DialogParam();
				dp.clear();
				dp.setActivity(0);
				dp.setReqCode(0);
				dp.setTitleId(R.string.dialog_title_message);
				dp.setMsg(rs[0].getErrMsg());
				dp.setMainThread(false);
				showAlert(dp);
			}
			else{
				while(!rs[0].IsEof()){
					// Status "0" marks an issue that can be subscribed; only those enter
					// applyableStk and applyableStNames.
					boolean canApply=rs[0].getString("status").equals("0");
					// 可申购的新股以高亮色显示，其余为白色
					int color=canApply?-14774017:Color.WHITE;
					stkCodes.add(rs[0].getString("stkcode"));
					if(canApply){
						applyableStk.add(rs[0].getString("stkcode"));
						applyableStNames.add(rs[0].getUniString("stkname")+"("+rs[0].getString("stkcode")+")");
					}
					HashMap<String,Object> item=new HashMap<String,Object>();
					HashMap<String,Object> el=new HashMap<String,Object>();
					el.put("value",rs[0].getUniString("stkname"));
					el.put("color", color);
					item.put(fieldids[0], el);
					// Only the name uses getUniString. The other cells are read by column position i.
					for(int i=1;i<fieldids.length;++i){
						el=new HashMap<String,Object>();
						// Columns 1 to 7 of the record must arrive in the same order as ids[1] to
						// ids[7] for the cells to land under the right headings.
						el.put("value",rs[0].getString(i));
						el.put("color", color);
						item.put(fieldids[i], el);
					}
					recList.add(item);
					rs[0].moveNext();
				}
				// Picks that are no longer subscribable are dropped.
				selectedStks.retainAll(applyableStk);
				basicHandler.sendEmptyMessage(FILL_CONTENT);
			}
		}
	}
	
	
	public Object buildRequestData() {
		TCRS mainTrdAccs=SystemHUB.getTradeLoginRes();
		String marketList="";
		// Walks the login record set from its current row, and then rewinds it so that other
		// readers start at the first row. For example, markets "0" and "1" give ",0,1", which is
		// trimmed to "0,1"; with no rows the request ends in "&market=".
		while(!mainTrdAccs.IsEof()){
			marketList+=","+mainTrdAccs.toString("market");
			mainTrdAccs.moveNext();
		}
		mainTrdAccs.moveFirst();
		if(!"".equals(marketList))
			marketList=marketList.substring(1);
		return m_strReqUrl+"&market="+marketList;
	}
	
	public void btn2OnClick(){
		// The subscribe dialog is built again from the refreshed list.
		removeDialog(17);
		makeRequest();
	}

	public void setBtnsText(){
		btn0.setText(R.string.new_stock_menu);
		btn1.setText(R.string.apply_sub);
		btn2.setText(R.string.refresh_text);
		btn3.setText(R.string.return_text);
	}
	
	/**
	 * Item 0 opens news for the picked codes, or the general new-share news list when nothing is
	 * picked. Items 1 to 3 open the order, allotment-number and winning-lot queries.
	 */
	public void onMenuItemClick(DialogInterface dialog, int which){
		switch (which) {
		case 0:
			String stocks=getSelect();
			if(!"".equals(stocks))
				SystemHUB.switchToWnd("newscontent",-1,"新股资讯","tc_mfuncno=504&tc_sfuncno=17&stkcode="+stocks,this);
			else
				SystemHUB.switchToWnd("newslist",749,"新股资讯","tc_mfuncno=504&tc_sfuncno=15&cont_sfunc=16",this);
			break;
		
		case 1:
			SystemHUB.switchToWnd("tradequery",746, "委托查询", "sign=~bsflag&position=poststr&unlist=|market|&tc_mfuncno=500&tc_sfuncno=8", this);
			break;
		case 2:
			SystemHUB.switchToWnd("hisquery",747, "配号查询", "position=poststr&tc_mfuncno=500&tc_sfuncno=23", this);
			break;
		case 3:
			SystemHUB.switchToWnd("hisquery",748, "中签查询", "position=poststr&tc_mfuncno=500&tc_sfuncno=25", this);
			break;
		default:
			break;
		}
	}
	
	public String getSelect(){
		// For example, picks ["A", "B"] build ",A,B", which is returned as "A,B".
		String rz="";
		for(int i=0;i<selectedStks.size();++i){
			rz+=","+selectedStks.get(i);
		}
		if(!"".equals(rz))
			rz=rz.substring(1);
		return rz;
	}
}
