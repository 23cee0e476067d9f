/*
 * Shows a query reply as a scrolling table. parseRequestData checks for transport and server
 * errors, then parseResponse turns the record set into column headers (bannerFields, fieldids) and
 * one map of cells per record in recList before FILL_CONTENT is posted. m_strUnlist hides columns,
 * m_strSignField picks the field whose sign colours each row, and m_strPostionName names a hidden
 * field whose last value is appended to m_vPostion.
 */
package com.lorvoza.android.ui;

import android.graphics.Color;

import com.talvirex.utils.ENOUtils;
import com.talvirex.utils.TCRS;
import com.lorvoza.android.param.DialogParam;
import com.lorvoza.android.system.SystemHUB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RecordQueryActivity extends HorizonScrollTable {
	public String m_strSignField, m_strPostionName, m_strPostionLast;
	public String m_strUnlist;
	public String[] stockNames;
	
	
	@Override
	public void parseRequestData(byte[] bufRcved, boolean isError) {
		// A new list for every reply: the list on screen keeps its rows (this runs on the network
		// thread) until fillContent shows the new ones.
		recList = new ArrayList<Map<String, Object>>();
		super.parseRequestData(bufRcved, isError);
		if (isError) {
			DialogParam dp = new DialogParam();
			dp.clear();
			dp.setActivity(0);
			dp.setReqCode(0);
			dp.setTitleId(R.string.query_fail_title);
			dp.setMsg(SystemHUB.getCommServ().getErrorMessage());
			dp.setMainThread(false);
			showAlert(dp);
			return;
		}
		m_rs = new TCRS(bufRcved);
		if(m_rs.IsError()) {
			DialogParam dp = new DialogParam();
			dp.clear();
			dp.setActivity(0);
			dp.setReqCode(0);
			dp.setTitleId(R.string.query_fail_title);
			dp.setMsg(m_rs.getErrMsg());
			dp.setMainThread(false);
			showAlert(dp);
			return;
		}
		parseResponse(bufRcved);
		if(m_rs != null) {
			m_nRows = m_rs.getRecords();
		}
		basicHandler.sendEmptyMessage(FILL_CONTENT);
	}

	public void parseResponse(byte[] bufRcved)
	{
		int	i, j, nCol;
		// Builds the record set only when parseRequestData has not already done so.
		if(m_rs == null)
			m_rs = new TCRS(bufRcved);
		int	nFldNum = m_rs.getFields();
		stockNames = new String[m_rs.getRecords()];
		int nIndexSignField = -1, nIndexPostion = -1;
		boolean[] bUnListFld = new boolean[nFldNum];
		// First pass: the position field is always hidden, and a field is hidden when "|name|"
		// occurs in m_strUnlist. With "|a|b|", fields a and b are hidden, and the pipes keep "a"
		// from matching inside "ab".
		for(i=0, nCol=0; i<nFldNum; i++)
		{
			String strFldName = m_rs.getFieldName(i);
			
			// The sign field only sets colours and can still be displayed as a column.
			if(nIndexSignField == -1 && (m_strSignField != null && m_strSignField.equals(strFldName)))
				nIndexSignField = i;
			
			if(nIndexPostion == -1 && (m_strPostionName != null && m_strPostionName.equals(strFldName)))
			{	nIndexPostion = i;
				bUnListFld[i] = true;
				continue;
			}
			if(m_strUnlist == null || m_strUnlist.indexOf("|"+strFldName+"|") == -1)
			{	bUnListFld[i] = false;
				nCol++;
			}else
				bUnListFld[i] = true;
		}
		bannerFields = new String[nCol];
		fieldids = new String[nCol];
		// Second pass: headers and ids for the shown fields, in record order.
		for(i=0, nCol=0; i<nFldNum; i++)
		{	if(!bUnListFld[i])
			{
				bannerFields[nCol] = m_rs.getFieldDesc(i);
				fieldids[nCol++] = m_rs.getFieldName(i);
			}
		}
		
		// Without a sign field every row stays white. Otherwise a sign of 0 gives white, 1 gives
		// red and any other sign gives a blue.
		int	nColor = Color.WHITE;
		for(i=0; !m_rs.IsEof(); i++)
		{	int nSignFld = -1;
			if(nIndexSignField > -1)
			{	nSignFld = ENOUtils.getSign(m_rs.toString(nIndexSignField));
				if(nSignFld == 0)
					nColor = Color.WHITE;
				else if(nSignFld == 1)
					nColor = Color.RED; 
				else
					nColor = 0xff1e90ff;
			}
			// A position field in column 0 is read here, because the branch below that places the
			// first shown cell never looks at hidden fields.
			if(nIndexPostion == 0)
			m_strPostionLast = m_rs.toString(0);
			Map<String, Object> items = new HashMap<String, Object>();
			// nCol 1 means no shown cell has been placed yet; the n-th shown cell goes under
			// fieldids[n-1], and an empty value becomes "-".
			for(j=0, nCol=1; j<nFldNum; j++)
			{   if (nCol == 1){
					// leading unlisted fields are skipped until the first listed one
					if(!bUnListFld[j])
					{
						String strCntnt = m_rs.toString(j);
						if(strCntnt == null || strCntnt.equals(""))
							strCntnt = "-";
						Map<String, Object> itemsField = new HashMap<String, Object>();
						itemsField.put("value", strCntnt);
						itemsField.put("color", nColor);
						items.put(fieldids[0], itemsField);
						nCol++;
						// stockNames is indexed by row and set once per row, together with its
						// first shown cell.
						stockNames[i] = m_rs.toString("stkname");
					}
				}
				else{
					String strCntnt = m_rs.toString(j);
					if(strCntnt == null || strCntnt.equals(""))
						strCntnt = "-";
					if(j == nIndexPostion)
						m_strPostionLast = strCntnt;
					if(!bUnListFld[j])
					{
						Map<String, Object> itemsField = new HashMap<String, Object>();
						itemsField.put("value", strCntnt);
						itemsField.put("color", nColor);
						items.put(fieldids[nCol-1], itemsField);
						nCol++;
					}
				}
			}
			recList.add(items);
			m_rs.moveNext();
		}
		
		// The last position value read is appended; if none was ever read, m_vPostion is set to
		// null.
		if(m_strPostionLast != null)
			m_vPostion.addElement(m_strPostionLast);
		else
			m_vPostion = null;
	}

	
}
