/*
 * Runs the trading login screen in two stages: it fetches the sales center list when no default
 * center is saved, then sends the login with account, password and either a generated token code
 * or a typed key. m_nStatus selects the stage in buildRequestData, parseResponse and fillContent,
 * while isLoadDynCodeInstr and isDynCodeClear take precedence for the token instructions request
 * and for a rejected token. Each reply comes in through parseRequestData, is parsed, and ends by
 * posting FILL_CONTENT to basicHandler; fillContent branches on the same flags to update the
 * views. A successful login saves the remembered account settings, stores the password and login
 * result in SystemHUB, adds the account to AccountManager and finishes.
 */
package com.lorvoza.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvirex.utils.TCRS;
import com.lorvoza.android.param.DialogParam;
import com.lorvoza.android.system.AccountManager;
import com.lorvoza.android.system.SystemHUB;
import com.lorvoza.android.utils.Constants;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TradeLogin extends BasicActivity
{
    public String                tradeType;
    public String                pageParam;

    /**
     * Set to 0 in onCreate, or to 2 when a default center was saved; onStart moves 0 to 1, and
     * fillContent sets 2 once the fetched list is in the spinner. buildRequestData sends the
     * center query only at 0, and parseResponse and fillContent treat only values above 1 as the
     * login stage.
     */
    public int                   m_nStatus;
    public boolean               isLoadDynCodeInstr = false;      // 下载手机令牌说明标志
    public boolean               isDynCodeReady     = false;      // 手机令牌是否开通标志
    /**
     * Set when the server rejects the stored token; fillContent then refreshes the token area for
     * fullAccount and clears the flag.
     */
    public boolean               isDynCodeClear     = false;
    public String                fullAccount;
    public String                salesCtrReq;

    public Spinner               salesCtr;
    public Spinner               accountType;
    
    public EditText              account;
    public EditText              pwd;

    public EditText              key;
    public CheckBox              saveAccount;
    public ImageView             cellView;
    public TextView              infoText;
    public TextView              textView;
    public TextView              dynCodeTxt;
    public TextView              dynCodeTitle;

    public LinearLayout          linearLayout;
    public View                  view               = null;

    /**
     * Sales centers as maps with the code under "c" and the name under "n"; salesCtr spinner
     * positions index into this list.
     */
    public List<Map<String, String>> selectedCtrList;
    public String                userAccount;
    public String                userAccountType;
    /**
     * Codes sent as inputtype and saved as record 8. They are indexed by the account type spinner
     * position, so R.array.accountType must list its entries in this order. Only "Z" gets zero
     * padding and the center prefix.
     */
    public String[]              accountTypes       = { "Z", "0", "1", "2", "3" };
    public String                userSalesCtr;
    public String                userSalesCtrName;
    /**
     * "1" when the account should be remembered; kept in saved record 25.
     */
    public String                isStoreAccount;

    public void btn0OnClick()
    {
        makeRequest();
    }

    /** The remembered accounts; the one picked comes back as MULTIACC. */
    public void btn2OnClick()
    {
        startActivityForResult(new Intent(this, AccountList.class), MULTIACC);
    }

    public void setBtnsText()
    {
        super.setBtnsText();
        btn2.setText(R.string.trade_accounts);
    }

    /**
     * Returns the query string for whichever request is pending: the token instructions, the sales
     * center list while m_nStatus is 0, or otherwise the login.
     */
    public Object buildRequestData()
    {
        if (isLoadDynCodeInstr) // 手机令牌说明
            return "tc_mfuncno=100&tc_sfuncno=5";
        else if (m_nStatus == 0)
            return salesCtrReq;
        else
        {
            String keyValue = "";

            if (key.getText() != null)
                keyValue = key.getText().toString();

            // The spinner position is used as an index into selectedCtrList, so the adapter must
            // list centers in the same order. With no center listed the code stays empty.
            int ctr = salesCtr.getSelectedItemPosition();
            String salesCenter = ctr < 0 ? "" : selectedCtrList.get(ctr).get("c");
            String accType = accountTypes[(int) accountType.getSelectedItemId()];
            fullAccount = account.getText().toString();

            // For type "Z", an account shorter than 8 characters is left-padded with zeros to 8,
            // and any account under 12 characters gets the center code in front. Example: "1234"
            // with center "0101" becomes "00001234" and then "010100001234". A 12-character
            // account is sent unchanged.
            if (accType.equals("Z"))
            {
                String tmp = "00000000" + fullAccount;
                if (fullAccount.length() < 8)
                {
                    fullAccount = tmp.substring(tmp.length() - 8);
                }
                if (fullAccount.length() < 12)
                {
                    fullAccount = salesCenter + fullAccount;
                }
            }

            String instrum = "";
            // When a token seed is stored for this account, a generated code is sent with authtype
            // 5. Otherwise the typed key is sent with authtype 2, or an empty authtype 0 if no key
            // was typed.
            // checkDynCode takes the account as typed and expands it as above.
            if (checkDynCode(account.getText().toString()))
            {
                // Read only after checkDynCode found a seed row for the same expanded account;
                // columns 0, 1 and 2 go to genDynCode as a string, a blob and an int, with the
                // true flag where setCellView passes false.
                Cursor cursor = SystemHUB.getParameter().getAccSeedFactor(fullAccount);
                cursor.moveToFirst();

                instrum = SystemHUB.genDynCode(cursor.getString(0), cursor.getBlob(1), cursor.getInt(2), true);
                cursor.close();

                instrum = "&operway=i&authtype=5&authdata=" + instrum;
            }
            else
            {
                if (keyValue.length() > 0)
                    instrum = "&operway=i&authtype=2&authdata=" + URLEncoder.encode(keyValue);
                else
                    instrum = "&operway=i&authtype=0&authdata=";
            }

            // Account, password and auth data are joined as query parameters after the base login
            // URL set in onCreate; the password and a typed key are URL-encoded.
            return m_strReqUrl + "&inputtype=" + accType + "&custorgid=" + salesCenter + "&inputid=" + fullAccount + "&trdpwd=" + URLEncoder.encode(pwd.getText().toString()) + instrum;
        }
    }

    /**
     * True only when the lookup returns a non-null cursor with at least one seed row for the
     * account expanded by getFullAccount.
     */
    public boolean checkDynCode(String accInput)
    {// 判断手机令牌是否可用
        Cursor cursor = SystemHUB.getParameter().getAccSeedFactor(getFullAccount(accInput));

        if (cursor != null && cursor.getCount() > 0)
        {
            cursor.close();
            return true;
        }
        else
            return false;
    }

    /**
     * Runs after each reply. The first matching flag wins, and each handled flag is cleared so the
     * next reply takes the normal path.
     */
    public void fillContent()
    {
        if (isLoadDynCodeInstr) // 手机令牌说明
        {
            textView.setText(Constants.dynCodeInstructions);
            isLoadDynCodeInstr = false;
        }
        else if (isDynCodeClear)
        {
            setCellView(fullAccount);
            isDynCodeClear = false;
        }
        else if (m_nStatus > 1)
        {
            if (isStoreAccount == null || isStoreAccount.equals(""))
            {
                isStoreAccount = "0";
            }
            // Record 25 keeps the remember flag and record 9 the account text. The account is
            // blanked when the box is unchecked, so onCreate will not prefill it next time.
            if (saveAccount.isChecked())
            {
                isStoreAccount = "1";
            }
            else
            {
                isStoreAccount = "0";
            }

            try
            {
                SystemHUB.getParameter().saveRecord(25, isStoreAccount);
                if (saveAccount.isChecked())
                {
                    SystemHUB.getParameter().saveRecord(9, account.getText().toString());
                }
                else
                {
                    SystemHUB.getParameter().saveRecord(9, "");
                }

                // Record 8 keeps the type code; onCreate reselects it by matching it against
                // accountTypes.
                SystemHUB.getParameter().saveRecord(8, accountTypes[(int) accountType.getSelectedItemId()]);

                // The chosen center becomes the default. If no selected-center list is saved yet,
                // a list holding only this center is saved.
                Map<String, String> temp = selectedCtrList.get((int) salesCtr.getSelectedItemId());
                SalesCenterSetting.saveDefaultCtr(temp);
                if (SalesCenterSetting.getSelectedCtr().size() < 1)
                {
                    List<Map<String, String>> listCtr = new ArrayList<Map<String, String>>();
                    listCtr.add(temp);
                    SalesCenterSetting.saveSelectedCtr(listCtr);
                }

            }
            catch (Exception e)
            {
            }

            SystemHUB.m_yjmm = pwd.getText().toString();
            showMessage(R.string.im_login_success);
            
            AccountManager manager = new AccountManager(this);     
            TCRS result = SystemHUB.getTradeLoginRes();
            
            // If the login result cursor sits at its end, it is rewound so the getString calls
            // below read the first row.
            if(result.IsEof())
            {
                result.moveFirst();
            }
            
            // Name, center code and fund id come from the login result. Account and type come from
            // records 9 and 8 as just saved, so the account is blank when remembering is off.
            manager.addAccount(result.getString("custname"), SystemHUB.getParameter().getRecord(9), (String) salesCtr.getSelectedItem(), result.getString("orgid"), 
                    SystemHUB.getParameter().getRecord(8), result.getString("fundid"));
            
            finish();
        }
        else
        {
            // The reply was the center list, which parseResponse appended to selectedCtrList. The
            // adapter is rebuilt and the screen moves to the login stage without refetching on
            // start.
            salesCtr.setAdapter(SalesCenterSetting.getAdapter(selectedCtrList, this));
            m_nStatus = 2;
            needRefreshOnStartFlg = false;
        }
    }

    /**
     * Must match the expansion in buildRequestData. checkDynCode looks up the seed with this
     * result, and buildRequestData then reads the seed by its own fullAccount and expects a row
     * there.
     */
    public String getFullAccount(String accInput)
    {
        String accType = accountTypes[(int) accountType.getSelectedItemId()];
        String fullAcc = accInput;
        int ctr = salesCtr.getSelectedItemPosition();
        String salesCenter = ctr < 0 ? "" : selectedCtrList.get(ctr).get("c");
        if (accType.equals("Z"))
        {
            String tmp = "00000000" + fullAcc;
            if (fullAcc.length() < 8)
            {
                fullAcc = tmp.substring(tmp.length() - 8);
            }
            if (fullAcc.length() < 12)
            {
                fullAcc = salesCenter + fullAcc;
            }
        }
        return fullAcc;
    }

    /**
     * Login needs both account and password; otherwise a hint is shown and nothing is sent. At
     * status 0 the center query goes straight to the comm service, and only when salesCtrReq is
     * non-empty.
     */
    public void makeRequest()
    {
        if (isLoadDynCodeInstr) // 手机令牌说明
        {
            super.makeRequest();
        }
        else if (m_nStatus != 0)
        {
            if (account.getText().length() != 0 && pwd.getText().length() != 0)
            {
                super.makeRequest();
            }
            else
            {
                showMessage(R.string.net_hint_noLoginInfo);
            }
        }
        else if (salesCtrReq != null && !salesCtrReq.equals(""))
        {
            SystemHUB.getCommServ().setCommand(this, this, this);
            SystemHUB.RequestState = 1; // 请求开始
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (data == null)
        {
            return;
        }

        switch (requestCode)
        {
            // This is an account picked from AccountList. Its center is added to the saved list
            // only if no entry with the same code and name exists (HashMap equality compares
            // contents); it is then selected and the account and type are filled in. An unknown
            // acctype leaves the type spinner unchanged.
            case MULTIACC:
                String accnum = data.getStringExtra("accnum");
                String acctype = data.getStringExtra("acctype");
                String ctrcode = data.getStringExtra("ctrcode");
                String ctrname = data.getStringExtra("ctrname");

                List<Map<String, String>> oldColList = SalesCenterSetting.getSelectedCtr();
                Map<String, String> curCtrEntry = new HashMap<String, String>();
                curCtrEntry.put("c", ctrcode);
                curCtrEntry.put("n", ctrname);
                if (!oldColList.contains(curCtrEntry))
                {
                    oldColList.add(curCtrEntry);
                    selectedCtrList = oldColList;
                    SalesCenterSetting.saveSelectedCtr(oldColList);

                    salesCtr.setAdapter(SalesCenterSetting.getAdapter(selectedCtrList, this));
                }

                SalesCenterSetting.setSelectedCtr(ctrcode, ctrname, selectedCtrList, salesCtr);

                account.setText(accnum);
                for (int i = 0; i < accountTypes.length; i++)
                {
                    if (accountTypes[i].equals(acctype))
                    {
                        accountType.setSelection(i);
                        break;
                    }
                }
                break;
        }
    }

    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle, R.layout.trade_login);

        m_isEncryptData = true;
        pageParam = getIntent().getExtras().getString("p");

        tradeType = getIntent().getExtras().getString("t");

        m_nStatus = 0;
        // buildRequestData chooses between these two request strings by m_nStatus.
        salesCtrReq = "tc_mfuncno=501&tc_sfuncno=17";
        m_strReqUrl = "tc_mfuncno=500&tc_sfuncno=1";
        // Saved records used here: 9 is the account, 8 the account type, and 15 and 16 the default
        // center code and name.
        userAccount = SystemHUB.getParameter().getRecord(9);
        userAccountType = SystemHUB.getParameter().getRecord(8);
        userSalesCtr = SystemHUB.getParameter().getRecord(15);
        userSalesCtrName = SystemHUB.getParameter().getRecord(16);

        salesCtr = (Spinner) findViewById(R.id.tl_sales_center);
        accountType = (Spinner) findViewById(R.id.tl_account_type);
        account = (EditText) findViewById(R.id.tl_account);
        pwd = (EditText) findViewById(R.id.tl_trade_pwd);
        key = (EditText) findViewById(R.id.tl_identify_key);
        saveAccount = (CheckBox) findViewById(R.id.tl_save_instrument);
        cellView = (ImageView) findViewById(R.id.tl_cell_view);
        infoText = (TextView) findViewById(R.id.tl_info_text);
        linearLayout = (LinearLayout) findViewById(R.id.tl_linearLayout);
        dynCodeTitle = (TextView) findViewById(R.id.tl_dyn_code_title);
        dynCodeTxt = (TextView) findViewById(R.id.tl_dyn_code_txt);
        LinearLayout imgLayout = (LinearLayout) findViewById(R.id.tl_img);

        // 手机令牌使用说明对话框
        view = LayoutInflater.from(this).inflate(R.layout.dialog_layout, null);
        // The dialog view is inflated once and reused by onCreateDialog; textView inside it
        // receives the token instructions.
        textView = (TextView) view.findViewById(R.id.dialog_info_text);
        cellView.setOnClickListener(new ImageView.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showDialog(SHOW_DYNCOD_INSTR);
            }
        });

        // Leaving the account field checks again whether a seed is stored for the typed account
        // and updates the token area.
        account.setOnFocusChangeListener(new EditText.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    setCellView(((EditText) v).getText().toString());
                }
            }
        });

        selectedCtrList = SalesCenterSetting.getSelectedCtr();
        salesCtr.setAdapter(SalesCenterSetting.getAdapter(selectedCtrList, this));

        if (userSalesCtr != null && !userSalesCtr.equals("") && userSalesCtrName != null && !userSalesCtrName.equals(""))
        {// 设置默认选中营业部
            SalesCenterSetting.setSelectedCtr(userSalesCtr, userSalesCtrName, selectedCtrList, salesCtr);
            m_nStatus = 2;
            // nothing to fetch: the login waits for btn0
            needRefreshOnStartFlg = false;
        }

        ArrayAdapter adapter = ArrayAdapter.createFromResource(this, R.array.accountType, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        accountType.setAdapter(adapter);

        for (int i = 0; i < accountTypes.length; i++)
        { // 设置默认的选中帐户类型
            if (accountTypes[i].equals(userAccountType))
            {
                accountType.setSelection(i);
                break;
            }
        }

        account.setText(userAccount);
        isStoreAccount = SystemHUB.getParameter().getRecord(25);
        if (isStoreAccount.equals("1"))
        {
            saveAccount.setChecked(true);
        }

        m_isFirstShow = false;
        
        // With a remembered account, the token area is set up right away and focus goes to the
        // password.
        if(userAccount != null && userAccount.length() > 0)
        {
            setCellView(userAccount);
            pwd.requestFocus();
        }
    }

    public Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case SHOW_DYNCOD_INSTR: // 手机令牌说明
                // When the instructions are still empty, they are requested first. fillContent
                // later writes the reply into the same textView this dialog shows, so the dialog
                // can open before the text arrives.
                if (Constants.dynCodeInstructions.length() < 1)
                {
                    isLoadDynCodeInstr = true;
                    makeRequest();
                }
                else
                {
                    textView.setText(Constants.dynCodeInstructions);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("手机令牌使用说明").setView(view).setPositiveButton(com.lorvoza.android.ui.R.string.btnOK, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

                dialog = builder.create();
                break;

            // Asks for confirmation before switching to the "dyncode" window through SystemHUB.
            case SHOW_ENTER_DYNCOD_WARN:
                AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(R.string.alter_tip).setMessage("确认进入手机令牌操作界面？").setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        SystemHUB.switchToWnd("dyncode", 0, "手机令牌", "", TradeLogin.this);
                    }
                }).setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

                dialog = b.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    public void onStart()
    {
        super.onStart();
        // Only status 0 moves to 1; a status of 2 set from a saved center is kept.
        if (m_nStatus == 0)
        {
            m_nStatus = 1;
        }
    }

    public void parseInstrRespone(byte[] content)
    {
        TCRS rs = new TCRS(content);

        if (!rs.IsError())
        {
            // Only the last row's values remain in dynCodeInstructions and dynCodeRiskInfo.
            for (rs.moveFirst(); !rs.IsEof(); rs.moveNext())
            {
                Constants.dynCodeInstructions = rs.toString("direction");
                Constants.dynCodeRiskInfo = rs.toString("riskinfo");
            }
        }

        // Posted even when the reply is an error, so fillContent still clears isLoadDynCodeInstr.
        basicHandler.sendEmptyMessage(FILL_CONTENT);
    }

    public void parseRequestData(byte[] content, boolean isError)
    {
        super.parseRequestData(content, isError);

        // A network error shows the comm service message and returns without parsing or posting
        // FILL_CONTENT.
        if (isError)
        {// 请求错误
            DialogParam param = new DialogParam();
            param.clear();
            param.setActivity(0);
            param.setReqCode(0);
            param.setTitleId(R.string.net_hint_title);
            param.setMsg(SystemHUB.getCommServ().getErrorMessage());
            param.setMainThread(false);
            showAlert(param);

            return;
        }

        if (isLoadDynCodeInstr) // 手机令牌说明
            parseInstrRespone(content);
        else
            parseResponse(content);
    }

    public void parseResponse(byte[] content)
    {
        if (m_nStatus > 1)
        {
            // A login reply holds several result sets. Fewer than two means failure, and the error
            // message is taken from the last set.
            TCRS[] mrs = TCRS.buildMRS(content, 0);
            if (mrs.length < 2)
            {// 登录失败
                DialogParam param = new DialogParam();
                param.clear();
                param.setActivity(0);
                param.setReqCode(0);
                param.setTitleId(R.string.net_hint_title);
                param.setMsg(mrs[mrs.length - 1].getErrMsg());
                param.setMainThread(false);
                showAlert(param);

                String errMsg = mrs[mrs.length - 1].getErrMsg();

                // These server messages mean the stored token is unusable: none found, its check
                // failed, or none applied for. Its seed record is deleted so the next attempt falls
                // back to typed-key or no auth.
                if (errMsg.contains("找不到令牌") || errMsg.contains("令牌") && errMsg.contains("失败") || errMsg.contains("此认证方式没有申请"))
                {// 手动清除手机令牌记录
                    SystemHUB.getParameter().delDynCodRecordByFieldId(fullAccount);

                    isDynCodeClear = true;
                    basicHandler.sendEmptyMessage(FILL_CONTENT);
                }

                return;
            }
            else
            {// 登录成功
                // Set 1 becomes the stored login result, and set 0's string plus "&operway=i"
                // becomes m_tradeInfo.
                SystemHUB.setTradeLoginRes(mrs[1]);
                SystemHUB.m_tradeInfo = mrs[0].getStrRes() + "&operway=i";
            }
        }
        else
        {
            TCRS tcrs = new TCRS(content);
            if (!tcrs.IsError())
            {
                // Each row of the center list reply adds its org_code as "c" and its org_name as
                // "n", after any centers already in selectedCtrList.
                for (tcrs.moveFirst(); !tcrs.IsEof(); tcrs.moveNext())
                {
                    Map<String, String> ctr = new HashMap<String, String>();
                    ctr.put("n", tcrs.toString("org_name"));
                    ctr.put("c", tcrs.toString("org_code"));

                    selectedCtrList.add(ctr);
                }
            }
        }

        basicHandler.sendEmptyMessage(FILL_CONTENT);
    }

    /**
     * With a stored seed, the key field is disabled and a code generated with the false flag is
     * shown. Without one, the key field is enabled and the code rows are hidden.
     */
    public void setCellView(String accInput)
    {
        String instrumStr = "";

        isDynCodeReady = checkDynCode(accInput);
        if (isDynCodeReady)
        {
            cellView.setImageResource(R.drawable.open_service);
            infoText.setText("您已开通手机令牌模式，无需认证口令");

            dynCodeTitle.setVisibility(View.VISIBLE);
            dynCodeTxt.setVisibility(View.VISIBLE);
            key.setEnabled(false);

            Cursor cursor = SystemHUB.getParameter().getAccSeedFactor(getFullAccount(accInput));
            cursor.moveToFirst();

            instrumStr = SystemHUB.genDynCode(cursor.getString(0), cursor.getBlob(1), cursor.getInt(2), false);
            cursor.close();
            dynCodeTxt.setText(instrumStr);
        }
        else
        {
            cellView.setImageResource(R.drawable.close_service);
            infoText.setText(R.string.cellphone_instruments);
            dynCodeTitle.setVisibility(View.GONE);
            dynCodeTxt.setVisibility(View.GONE);
            key.setEnabled(true);
        }
    }
}
