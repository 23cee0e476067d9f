/*
 * Sends trade request 22 with an empty moneytype through RecordQueryActivity, encrypted with
 * Blowfish once onCreate has set m_isEncryptData.
 */
package com.lorvoza.android.ui;

import android.os.Bundle;

import com.talvirex.protocol.ENOBodyCodec;
import com.lorvoza.android.system.SystemHUB;

public class TransactionQuery extends RecordQueryActivity
{
    public Object buildRequestData()
    {
        String req = SystemHUB.getTradeReq(22);
        req += "&moneytype=";
        return req;
    }

    public void makeRequest()
    {
        SystemHUB.getCommServ().setCommand(this, this, this, m_isEncryptData ? ENOBodyCodec.ENCRYPT_BLOWFISH : 0, true);
        SystemHUB.RequestState = 1;
    }

    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        m_isEncryptData = true;
    }
}
