/*
 * Query activity that sends its request URL with the shared trade info appended. In initVar it
 * reads the sign, position and unlist settings from that URL. addSelectedFund keeps a
 * comma-separated list of fund ids in parameter record 27.
 */
package com.lorvoza.android.ui;

import android.os.Bundle;

import com.talvirex.utils.ENOUtils;
import com.lorvoza.android.system.SystemHUB;

/**
 * 一般性适用的中间业务查询
 *
 */

public class CommonTradeQuery extends RecordQueryActivity {

	@Override
	public Object buildRequestData() {
		StringBuilder ret = new StringBuilder(String.valueOf(m_strReqUrl));		
		ret.append("&").append(SystemHUB.m_tradeInfo);
		
		return ret.toString();
	}
	
	/**
	 * 新增一个基金到本地自选股参数中，如之前存在，则提示已经存在，如是新增，提示是否保存成功
	 * @param fundId 新增基金Id
	 */
	public void addSelectedFund(String fundId) {
		// Null or empty ids are ignored without any message.
		if(fundId == null || "".equals(fundId)) {
			return;
		}
		String selectedFund = SystemHUB.getParameter().getRecord(27);
		String[] selectedFunds = ENOUtils.split(selectedFund, ",");
		boolean isExisted = false;
		for ( int i = 0; i < selectedFunds.length; i++ ) {
			// Only whole entries match, so adding 12 to the list 123 is not a duplicate.
			if ( selectedFunds[i].equals(fundId) ) {
				isExisted = true;
				break;
			}
		}
		if(isExisted) {
			showMessage("自选基金已存在！");
			return;
		}
		
		boolean isSaveOk = true;
		// A comma goes in only between entries: an empty list plus 5 gives 5, while the list 3,4
		// gives 3,4,5.
		if ( selectedFund.length() > 0 ) {
			selectedFund += ",";
		}
		
		selectedFund += fundId;
		
		try {
			SystemHUB.getParameter().saveRecord(27, selectedFund);
		} catch ( Exception excp ) {
			isSaveOk = false;
		}
		
		if(isSaveOk) {
			showMessage(fundId + "添加成功!");
		} else {
			showMessage(fundId + "添加失败!");
		}
	}
	
	public void initVar() {
		this.m_isEncryptData = true;
        this.m_strSignField = null;
        this.m_strPostionName = null;
        this.m_nRows = 0;
        
        this.m_strSignField = ENOUtils.getURLParam(m_strReqUrl, "sign");
        this.m_strPostionName = ENOUtils.getURLParam(m_strReqUrl, "position");
        // Without a position parameter, the column name poststr is used.
        if (this.m_strPostionName == null || "".equals(this.m_strPostionName)) {
            this.m_strPostionName = "poststr";
        }
        this.m_strUnlist = ENOUtils.getURLParam(m_strReqUrl, "unlist");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initVar runs after super.onCreate, so these values replace any the base setup assigned.
		initVar();
	}
}
