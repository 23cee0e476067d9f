/*
 * Lists service centres for one province and lets the user find a chosen centre on a map. onCreate
 * takes the province id from nUID. buildRequestData makes either a centre-list query for that
 * province or, when m_isPhone is set, a phone request. parseRequestData fills ctrList from the
 * reply rows and posts FILL_CONTENT so fillContent rebuilds the row views. Tapping a centre stores
 * its GPS tag and name in queryAdd and opens a dialog whose two choices either search the map for
 * queryAdd or call displayMap, which finds the position of the current GSM cell and opens
 * directions from there to queryAdd.
 */
package com.lorvoza.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvirex.utils.TCRS;
import com.lorvoza.android.R;
import com.lorvoza.android.param.DialogParam;
import com.lorvoza.android.system.SystemHUB;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProvinceCenterList extends BasicActivity {
	public int provinceid;
	public LinearLayout ctrListView;

	/**
	 * NAME, LINK, ADD and GPS are the keys of each ctrList entry; parseRequestData writes them and
	 * fillContent reads NAME, ADD and GPS.
	 */
	public final String NAME = "n";

	public final String LINK = "l";

	public final String ADD = "a";

	public final String GPS = "g";

	/**
	 * Set by a tap in fillContent to the GPS tag followed by the centre name in parentheses, and
	 * read by both map choices.
	 */
	public String queryAdd;
	
	public String PhoneNumber = "";
	
	public List<Map<String, String>> ctrList = new ArrayList<Map<String, String>>();
	
	/**
	 * onCreate sets this to false, so requests from this class take the centre-list branch unless
	 * it is changed elsewhere.
	 */
	public boolean m_isPhone;

	/**
	 * Writes a fixed-layout binary request through DataOutputStream, which writes numbers
	 * big-endian and strings as modified UTF-8 with a two-byte length prefix. The caller's cellID
	 * and lac go in as four-byte ints after the constant header fields. The stream is flushed but
	 * not closed.
	 */
	public void WriteData(OutputStream out, int cellID, int lac, int MCC, int MNC) throws IOException {
		DataOutputStream dataOutputStream = new DataOutputStream(out);
		dataOutputStream.writeShort(21);
		dataOutputStream.writeLong(0);
		dataOutputStream.writeUTF("en");
		dataOutputStream.writeUTF("Android");
		dataOutputStream.writeUTF("1.5");
		dataOutputStream.writeUTF("Web");
		dataOutputStream.writeByte(27);
		dataOutputStream.writeInt(0);
		dataOutputStream.writeInt(0);
		dataOutputStream.writeInt(3);
		dataOutputStream.writeUTF("");
		dataOutputStream.writeInt(cellID);
		dataOutputStream.writeInt(lac);
		dataOutputStream.writeInt(0);
		dataOutputStream.writeInt(0);
		dataOutputStream.writeInt(0);
		dataOutputStream.writeInt(0);
		dataOutputStream.flush();
	}
	
	
	/**
	 * 生成请求报文
	 */
	public Object buildRequestData() {
		// Both branches overwrite m_strReqUrl. The phone branch adds PhoneNumber only when record
		// 19 is non-empty, otherwise an empty too parameter.
		if (m_isPhone) {
			m_strReqUrl = "tc_mfuncno=100&tc_sfuncno=21";
			String mobile = SystemHUB.getParameter().getRecord(19);
			String too = "&too=";
			if ( mobile != null && !mobile.equals("")) too = "&too=" + PhoneNumber;
			return m_strReqUrl + too;
		} else {
			// For example, provinceid 5 with an empty record 19 gives
			// "tc_mfuncno=504&tc_sfuncno=13&provinceid=5&ipaddr=&packageid=&mobile=".
			m_strReqUrl = "tc_mfuncno=504&tc_sfuncno=13&provinceid=" + provinceid;
			String mobile = SystemHUB.getParameter().getRecord(19);
			String to = "&ipaddr=&packageid=&mobile=";		
			if (mobile != null && !mobile.equals("")) to = "&ipaddr=&packageid=&mobile=" + mobile;
			return m_strReqUrl + to;
		}		
	}

	public boolean displayMap() throws Exception {
		TelephonyManager mTelephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		int cellID;
		int lac;
		int mcc;
		int mnc;
		// Only GPRS and EDGE network types go on to the cell lookup; any other type shows a
		// message and returns false.
		if (mTelephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_GPRS || mTelephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_EDGE) {
			GsmCellLocation location = (GsmCellLocation) mTelephonyManager.getCellLocation();
			cellID = location.getCid();
			lac = location.getLac();
			String operator = mTelephonyManager.getNetworkOperator();
			// The operator string is split after its third character and both parts are parsed as
			// ints, e.g. "12345" gives 123 and 45. A shorter or non-numeric string throws, and the
			// caller handles it.
			int mnclength = 3;

			if (operator != null) {
				mnc = Integer.parseInt(operator.substring(0, mnclength));
				mcc = Integer.parseInt(operator.substring(mnclength));
			} else {
				mnc = 0;
				mcc = 0;
			}

			
			// set up HttpURLConnection-Connection
			URL url = new URL("http://www.google.com/glm/mmap");
			HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();

			httpConn.setRequestMethod("POST");
			httpConn.setDoOutput(true);
			httpConn.setDoInput(true);
			httpConn.connect();
			WriteData(httpConn.getOutputStream(), cellID, lac, mcc, mnc);
			DataInputStream in = new DataInputStream(httpConn.getInputStream());

			// The reply header is skipped; the int that follows must be 0 for a position to be
			// present, and any other value returns false.
			in.readShort();
			in.readByte();

			if (in.readInt() == 0) {
				// Coordinates arrive as ints in millionths of a degree, e.g. 31230416 becomes
				// 31.230416.
				double latitude = in.readInt() / 1000000.0;
				double longitude = in.readInt() / 1000000.0;
				in.readInt();
				in.readInt();
				in.readUTF();
				StringBuilder sb = new StringBuilder();
				sb.append(latitude).append(",").append(longitude);
				// The start point is "latitude,longitude" from the cell lookup and the destination
				// is the encoded queryAdd.
				Intent intent = new Intent("android.intent.action.VIEW", android.net.Uri.parse("http://maps.google.com/maps?f=d&;hl=zh_CN&saddr=" + sb.toString() + "&daddr=" + URLEncoder.encode(queryAdd)));
				startActivity(intent);
				return true;
			} else {
				return false;
			}
		} else {
			showMessage("CDMA");
			return false;
		}
	}

	@Override
	public void fillContent() {

		LayoutInflater inflater = LayoutInflater.from(this);
		// Old rows are removed first so repeated fills replace the list instead of adding to it.
		ctrListView.removeAllViews();
		for (int i = 0; i < ctrList.size(); i++) {
			Map<String, String> item = this.ctrList.get(i);

			LinearLayout item_ctr = (LinearLayout) inflater.inflate(R.layout.item_ctr_info, null);
			TextView ctrText = (TextView) item_ctr.findViewById(R.id.ctr_info_text);
			TextView ctrText1 = (TextView) item_ctr.findViewById(R.id.ctr_info_text1);

			ctrText.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					String curName = ((TextView) v).getText().toString();
					// NAME is built as "name(link)" in parseRequestData, so cutting at the first
					// "(" keeps only the name, e.g. "Centre(021)" gives "Centre". Text with no "("
					// is kept whole.
					int endix = curName.indexOf("(");
					if (endix < 0) {
						endix = curName.length();
					}
					curName = curName.substring(0, endix);
					queryAdd = v.getTag() + "(" + curName + ")";
					ProvinceCenterList.this.showDialog(CHOICE_LOCATION_QUERY);
				}
			});

			ctrText.setText(item.get(NAME));
			// The GPS string rides on the view tag so the click handler can read it back from the
			// tapped view.
			ctrText.setTag(item.get(GPS));
			ctrText1.setText(item.get(ADD));
			ctrListView.addView(item_ctr);
		}
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.list_ctr_info);
		ctrListView = (LinearLayout) findViewById(R.id.ctr_info_result);
		// nUID supplies the province id that buildRequestData puts in the query.
		this.provinceid = this.nUID;
		m_isEncryptData = false;
		m_isPhone = false;
		m_strReqUrl = "tc_mfuncno=504";
	}

	public Dialog onCreateDialog(int id) {
		switch (id) {
		case CHOICE_LOCATION_QUERY:
			// Item positions of R.array.resign_dialog map to cases 0 and 1 in onMenuItemClick.
			return new AlertDialog.Builder(this).setTitle(R.string.service_info_today_near_dialog).setItems(R.array.resign_dialog, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					onMenuItemClick(dialog, which);
				}
			}).create();
		}
		return super.onCreateDialog(id);
	}

	public void onMenuItemClick(DialogInterface dialog, int item) {
		switch (item) {
		case 0:
			Intent intent = new Intent("android.intent.action.VIEW", android.net.Uri.parse("http://maps.google.com/maps?zoom=20&hl=zh-CN&q=" + URLEncoder.encode(queryAdd)));
			startActivity(intent);
			break;
		case 1:
			try {
				// Any exception from the cell lookup, the connection or parsing ends here as a
				// single failure alert.
				displayMap();
			} catch (Exception e) {
				showAlert(R.string.alert_title, "抱歉, 定位失败!");
			}
			break;
		}
	}

	@Override
	public void parseRequestData(byte[] pb, boolean isError) {
		super.parseRequestData(pb, isError);
		// Replies to the phone request are ignored and FILL_CONTENT is not posted, so the list
		// stays as it was.
		if(m_isPhone) {
			//电话请求的回包不做处理
		} else {
			// isError true means the transport failed, and the list is left unchanged.
			if (isError) {
				DialogParam par=new DialogParam();
				par.clear();
				par.setActivity(0);
				par.setReqCode(0);
				par.setTitleId(R.string.alert_title);
				par.setMsg(SystemHUB.getCommServ().getErrorMessage());
				par.setMainThread(false);
				showAlert(par);
				return;
			}
			TCRS prom = new TCRS(pb);
			if (prom.IsError()) {
				DialogParam par1=new DialogParam();
				par1.clear();
				par1.setActivity(0);
				par1.setReqCode(0);
				par1.setTitleId(R.string.alert_title);
				par1.setMsg(prom.getErrMsg());
				par1.setMainThread(false);
				showAlert(par1);
				SystemHUB.println(prom.getErrMsg());
				return;
			}
			if (prom != null) {
				prom.moveFirst();
				Map<String, String> item;
				// The list is cleared before rows are read so a new reply replaces the old
				// centres.
				this.ctrList.clear();
				while (!prom.IsEof()) {
					SystemHUB.println(prom.getInt(0) + " -- " + prom.getUniString(1) + " -- " + prom.getUniString(2) + " -- " + prom.getUniString(3));
					item = new HashMap<String, String>();
					// Reply columns 1 to 4 supply the name, link, address and GPS text; NAME joins
					// columns 1 and 2, and GPS is read with getString rather than getUniString.
					item.put(NAME, prom.getUniString(1) + "(" + prom.getUniString(2) + ")");
					item.put(LINK, prom.getUniString(2));
					item.put(ADD, prom.getUniString(3));
					item.put(GPS, prom.getString(4));
					this.ctrList.add(item);
					prom.moveNext();
				}
			}
			
			// The row views are rebuilt by the handler's FILL_CONTENT message, not on the thread
			// that delivers this reply.
			this.basicHandler.sendEmptyMessage(FILL_CONTENT);		
		}
	}
}
