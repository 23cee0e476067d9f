/*
 * Shows a list of sectors, two per row, from one server response and opens the "stklist" window
 * for a tapped sector. parseRequestData parses the response bytes into the record set rs, or shows
 * an alert, and then posts FILL_CONTENT. fillContent walks rs and inflates one sector_list_item
 * row for each pair of records. Each tap builds its request string from SectorReqURL plus the
 * sector and its code.
 */
package com.lorvoza.android.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvirex.utils.TCRS;
import com.lorvoza.android.R;
import com.lorvoza.android.param.DialogParam;
import com.lorvoza.android.system.SystemHUB;

public class SectorList extends BasicActivity {
	/**
	 * Base query for the stock list; a tap appends the sector and its code, so sector S1 with code
	 * 7 gives this string followed by "&sector=S1&sectorcode=7".
	 */
	public String SectorReqURL = "&tc_mfuncno=100&tc_sfuncno=31&field=3|4|11|13|14|15|16|17|18|21|50|70|1|7|6";
	
	/*Data Member*/
    public TCRS rs = null;	
	
	/*UI Member*/
    public LinearLayout mainList;
    
    /*Method*/
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.sector_list);
		mainList=(LinearLayout)findViewById(R.id.SectorMainList);
	}
	
	public void parseRequestData(byte[] data, boolean bException) {
		super.parseRequestData(data, bException);
		if(bException){
			DialogParam param = new DialogParam(); 
			param.clear(); 
			param.setActivity(0); 
			param.setReqCode(0); 
			param.setTitleId(R.string.title);
			param.setMsg(SystemHUB.getCommServ().getErrorMessage());
			param.setMainThread(false); 
			showAlert(param);
			return;
		}
		else{
			// If the bytes cannot be parsed, rs keeps its previous value and no FILL_CONTENT is
			// posted; an alert shows the parser message instead.
			try {
				rs = new TCRS(data);
			} catch (Exception e) {
				DialogParam param = new DialogParam(); 
				param.clear(); 
				param.setActivity(0); 
				param.setReqCode(0); 
				param.setTitleId(R.string.title);
				param.setMsg(new StringBuilder( "Parser exception: ")
				.append(e.getMessage()).toString());
				param.setMainThread(false);
				showAlert(param); 
				return;
			}
			basicHandler.sendEmptyMessage(FILL_CONTENT);
		}
	}
	
	public void fillContent() {
		View no1;
		LayoutInflater mInflater=LayoutInflater.from(this);
		// Cleared first so that a repeated fill replaces the rows rather than adding to them.
		mainList.removeAllViews();
		if(rs!=null){
			rs.moveFirst();
			while(!rs.IsEof()){
				// Values are copied into finals because the listener runs later, after rs has
				// moved on.
				final String sector=rs.getString(0);
				final String sectorCode=rs.getString(1);
				final String sectorName=rs.getUniString(2);
				no1=mInflater.inflate(R.layout.sector_list_item, null);
				TextView value1=(TextView)no1.findViewById(R.id.sectorname1);
				value1.setText(sectorName);
				value1.setOnClickListener( new OnClickListener(){
					public void onClick(View arg0) {
						SystemHUB.switchToWnd("stklist", 0, sectorName,
								new StringBuilder(SectorReqURL)
								.append("&sector=")
								.append(sector)
								.append("&sectorcode=")
            					.append(sectorCode).toString(), SectorList.this);

					}
				});
				// Each row takes up to two records; with an odd count, the last row's second text
				// view gets no text or listener.
				rs.moveNext();
				value1=(TextView)no1.findViewById(R.id.sectorname2);
				if(!rs.IsEof()){
					final String sector1=rs.getString(0);
					final String sectorCode1=rs.getString(1);
					final String sectorName1=rs.getUniString(2);
					value1.setText(sectorName1);
					value1.setOnClickListener( new OnClickListener(){
						public void onClick(View arg0) {
							SystemHUB.switchToWnd("stklist", 0, sectorName1,
									new StringBuilder(SectorReqURL)
									.append("&sector=")
									.append(sector1)
									.append("&sectorcode=")
									.append(sectorCode1).toString(), SectorList.this);
						}
					});
					rs.moveNext();
				}
				// The row is added after its one or two records are consumed, so the loop ends
				// once rs reaches its end.
				mainList.addView(no1);
			}
		}
	}
}
