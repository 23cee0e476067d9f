/*
 * Shows a customer-service screen filled from one server reply, and lets the user call, text or
 * locate the contacts it lists. The activity runs in two modes, chosen by m_isPhone. In
 * contact-query mode, buildRequestData asks for the contact list, and parseRequestData sorts each
 * reply row into itemInfo by its label. It then posts FILL_CONTENT, and fillContent shows only the
 * slots that received a row. Tapping the manager's number switches to phone mode: that request
 * goes out unencrypted, and its reply is skipped, which restores contact-query mode. Tapping the
 * sales-center text stores queryAdd for the map dialogs.
 */
package com.lorvoza.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvirex.utils.TCRS;
import com.lorvoza.android.param.DialogParam;
import com.lorvoza.android.system.SystemHUB;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class CustomerService extends BasicActivity {
	
	/**
	 * Column 0 of each reply row is compared exactly against these four labels to choose its
	 * display slot, and rows matching none are dropped.
	 */
	public final static String type1 = "您的客户经理：";
	public final static String type2 = "国信证券客服热线：";
	public final static String type3 = "您所在的营业部：";
	public final static String type4 = "您所在区域的营业部：";

	/**
	 * Keys into itemInfo, one per display slot, which fillContent reads back to decide which rows
	 * become visible.
	 */
	public final static String T1 = "1"; // 您的客户经理（姓名，Tel）
	public final static String T2 = "2"; // 国信证券客服热线
	public final static String T3 = "3"; // 您所在的营业部（营业部名称，Tel，addr）
	public final static String T4 = "4"; // 您所在区域的营业部（营业部名称，Tel，addr）

	/**
	 * Keys of each slot's inner map, holding reply columns 1, 2 and 3.
	 */
	public final static String NAME = "n";
	public final static String TEL  = "t";
	public final static String ADD  = "a";
	
	/**
	 * Written by parseRequestData and read by fillContent; a later row with the same label
	 * replaces the earlier one, and nothing in this class clears the map.
	 */
	public Map<String, Map<String, String>> itemInfo = new HashMap<String, Map<String, String>>();
	
	public LinearLayout itemManager;
	public LinearLayout itemHotline;
	public LinearLayout itemSalesCenter;
	public LinearLayout itemDistrictCenter;
	
	public TextView managerName;
	public TextView managerTel;
	public TextView hotlineInfo;
	public TextView salesCenterInfo;
	public TextView districtCenterInfo;
	
	/**
	 * Shared by buildRequestData and parseRequestData to pick the request built and whether its
	 * reply is parsed; set by a tap on the manager's number.
	 */
	public boolean m_isPhone;
	public String PhoneNumber = "";
	public String custManagerName = "";
	
	/**
	 * Map destination, set when the sales-center text is tapped and read by both map dialogs.
	 */
	public String queryAdd;
	
	/**构造请求数据*/
	@Override
	public Object buildRequestData() {
		String req = "";
		if (m_isPhone) {
			m_strReqUrl = "tc_mfuncno=100&tc_sfuncno=21";
			String mobile = SystemHUB.getParameter().getRecord(19);
			// When the record from getRecord(19) is null or empty, too is sent empty; otherwise it
			// carries the tapped number.
			if (mobile == null || mobile.equals("")) {
				req += "&too=";
			} else {
				req += "&too=" + PhoneNumber;
			}
			req = m_strReqUrl + req;
		} else {
			// Contact query: ipaddr and packageid are always empty, and mobile carries the stored
			// record or stays empty.
			m_strReqUrl = "tc_mfuncno=504&tc_sfuncno=31";
			String mobile = SystemHUB.getParameter().getRecord(19);
			if (mobile == null || mobile.equals("")) {
				req += "&ipaddr=&packageid=&mobile=";
			} else {
				req += "&ipaddr=&packageid=&mobile=" + mobile;
			}
			req = m_strReqUrl + req;
		}
		return req;
	}
	
	@Override
	public void fillContent() {
		// Slots without a row stay hidden as onCreate left them; the manager's name and number go
		// in separate views so the number alone can be tapped.
		Map<String, String> item1 = itemInfo.get(T1);
		if (item1 != null) {
			managerName.setText(item1.get(NAME) + "  ");
			managerTel.setText(item1.get(TEL));
			itemManager.setVisibility(View.VISIBLE);
		}
		
		Map<String, String> item2 = itemInfo.get(T2);
		if (item2 != null) {
			hotlineInfo.setText(item2.get(NAME) + "  " + item2.get(TEL));
			itemHotline.setVisibility(View.VISIBLE);
		}
		
		Map<String, String> item3 = itemInfo.get(T3);
		if (item3 != null) {
			salesCenterInfo.setText(item3.get(NAME) + "  " + item3.get(TEL) + "\n" + item3.get(ADD));
			salesCenterInfo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Example: text "Alpha  555\nStreet 1(Room 2)" becomes the prefix plus "Alpha
					// 555\nStreet 1"; with no "(" the whole text is kept, name and number
					// included.
					queryAdd = "国信证券" + ((TextView) v).getText();
					int pos = queryAdd.indexOf("(");
					if (pos < 0) {
						pos = queryAdd.length();
					}
					queryAdd = queryAdd.substring(0, pos);
					showDialog(CHOICE_LOCATION_QUERY);
				}
			});
			itemSalesCenter.setVisibility(View.VISIBLE);
		}
		
		Map<String, String> item4 = itemInfo.get(T4);
		if (item4 != null) {
			districtCenterInfo.setText(item4.get(NAME) + "  " + item4.get(TEL) + "\n" + item4.get(ADD));
			itemDistrictCenter.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The screen starts in encrypted contact-query mode, set before the base setup runs.
		m_isEncryptData = true;
		m_isPhone = false;
		super.onCreate(savedInstanceState, R.layout.customer_service);
		itemManager = (LinearLayout)findViewById(R.id.cs_item_manager);
		itemHotline = (LinearLayout)findViewById(R.id.cs_item_hotline);
		itemSalesCenter = (LinearLayout)findViewById(R.id.cs_item_sales_center);
		itemDistrictCenter = (LinearLayout)findViewById(R.id.cs_item_district_center);
		// Hidden until fillContent finds a matching row.
		itemManager.setVisibility(View.GONE);
		itemHotline.setVisibility(View.GONE);
		itemSalesCenter.setVisibility(View.GONE);
		itemDistrictCenter.setVisibility(View.GONE);
		
		managerName = (TextView)findViewById(R.id.cs_mgr_name);
		managerTel = (TextView)findViewById(R.id.cs_mgr_tel);
		hotlineInfo = (TextView)findViewById(R.id.cs_hotline_info);
		salesCenterInfo = (TextView)findViewById(R.id.cs_sales_center_info);
		districtCenterInfo = (TextView)findViewById(R.id.cs_district_center_info);
		
		managerTel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The number sent is whatever fillContent wrote from the TEL column; encryption is
				// turned off for this one request.
				m_isPhone = true;
				m_isEncryptData = false;
				PhoneNumber = ((TextView)v).getText().toString();
				makeRequest();
			}
		});
		
		Button smsBtn = (Button)findViewById(R.id.cs_sms_btn);
		smsBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendSMS();
			}
		});
		
		Button quickBtn = (Button)findViewById(R.id.cs_query_sales_branch);
		quickBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SystemHUB.switchToWnd("allCtr", 0, "国信证券营业网点", "", CustomerService.this);
			}
		});
		
		Button codeBtn = (Button)findViewById(R.id.cs_get_mobile_pass);
		codeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SystemHUB.switchToWnd("dyncode", 0, "手机令牌", "", CustomerService.this);
			}
		});
	}
	
	public void sendSMS() {
		// The recipient is the shown number, and custManagerName stays empty if no manager row
		// arrived, so the body then starts with the comma.
		Uri uri = Uri.parse("smsto://" + managerTel.getText());
		Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		it.putExtra("sms_body", custManagerName + "，你好！");
		startActivity(it);
	}
	
	@Override
	public void parseRequestData(byte[] data, boolean errInf) {
		super.parseRequestData(data, errInf);
		//电话请求不解析返回数据; the next request is the contact query again
		if (m_isPhone) {
			m_isPhone = false;
			m_isEncryptData = true;
			return;
		}
		//parser the reponse to map
		if (errInf) {
			// On a transport failure the comm service's message is shown, and no FILL_CONTENT is
			// sent, so the views keep what they had.
			DialogParam param = new DialogParam();
			param.clear();
			param.setActivity(0);
			param.setReqCode(0);
			param.setTitleId(R.string.dialogTitle);
			param.setMsg(SystemHUB.getCommServ().getErrorMessage());
			param.setMainThread(false);
			showAlert(param);
			return;
		}
		
		TCRS rs = new TCRS(data);
		// An error reported inside the reply is shown the same way and also leaves itemInfo
		// unchanged.
		if (rs.IsError()) {//  错误提示
			DialogParam param = new DialogParam();
			param.clear();
			param.setActivity(0);
			param.setReqCode(0);
			param.setTitleId(R.string.dialogTitle);
			param.setMsg(rs.getErrMsg());
			param.setMainThread(false);
			showAlert(param);
			return;
		}
		
		if (rs != null) {
			rs.moveFirst();
			while (!rs.IsEof()) {
				// Column 0 is the slot label, and columns 1 to 3 are name, number and address; the
				// manager row also supplies the name for the SMS greeting.
				String listItem = rs.getUniString(0);

				String itemName = rs.getUniString(1);
				String itemTel = rs.getUniString(2);
				String itemAdd = rs.getUniString(3);

				Map<String, String> item = new HashMap<String, String>();
				item.put(NAME, itemName);
				item.put(TEL, itemTel);
				item.put(ADD, itemAdd);
				
				if (listItem.equals(type1)) {
					custManagerName = itemName;
					this.itemInfo.put(T1, item);
				} else if (listItem.equals(type2)) {
					this.itemInfo.put(T2, item);
				} else if (listItem.equals(type3)) {
					this.itemInfo.put(T3, item);
				} else if (listItem.equals(type4)) {
					this.itemInfo.put(T4, item);
				}

				rs.moveNext();
			}
		} else {
			SystemHUB.println("空结果集");
		}

		// Views are updated through basicHandler's FILL_CONTENT message, not directly in this
		// method.
		basicHandler.sendEmptyMessage(FILL_CONTENT);
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		switch (id) {
		case CHOICE_LOCATION_QUERY:
			// Picking an entry passes its index to onMenuItemClick.
			return new AlertDialog.Builder(this)
					.setTitle(R.string.get_google_map_title)
					.setItems(R.array.google_menu,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialogInterface,
										int i) {
									onMenuItemClick(dialogInterface, i);
								}
							}).create();
		case INPUT_LOCATION:
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(
					R.layout.google_map_routes, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.get_google_map_route_title)
					.setView(textEntryView)
					.setPositiveButton(R.string.btn_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									EditText fromAdd = (EditText)textEntryView.findViewById(R.id.google_map_from_address);
									// Builds a directions URL from the typed start address to
									// queryAdd, both encoded with the one-argument
									// URLEncoder.encode, which uses the platform default charset.
									String url = "http://maps.google.com/maps?f=d&;hl=zh_CN&saddr="
										+ URLEncoder.encode(fromAdd.getText().toString())
										+ ",&daddr=" + URLEncoder.encode(queryAdd);
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
									startActivity(intent);
								}
							}).setNegativeButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).create();
		}
		// Any other id is left to the base class.
		return super.onCreateDialog(id);
	}
	
	public void onMenuItemClick(DialogInterface dialogInterface, int i) {
		// Index 0 opens a map search for queryAdd, index 1 opens the route-input dialog, and any
		// other index does nothing.
		switch(i) {
		case 0: //查看地图
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?zoom=20&hl=zh-CN&q=" + URLEncoder.encode(queryAdd)));
			startActivity(intent);
			break;
		case 1: //查看路线
			showDialog(INPUT_LOCATION);
			break;
		}
	}
}
