/*
 * Sends the request URL from the launching intent, with the trade session info appended, and shows
 * each record of the reply as one tab. parseRequestData stores the reply and posts FILL_CONTENT to
 * basicHandler, whose fillContent decodes it. fillContent picks the visible fields, turns each
 * record into a map of cells holding a value and a color, and adds one tab per record, titled with
 * its first visible field. The tab host calls createTabContent, which lists the record's remaining
 * fields, so recList, fieldids and bannerFields must be filled before tabs are added.
 */
package com.lorvoza.android.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.talvirex.kjava.net.NetNotifier;
import com.talvirex.protocol.ENOBodyBuilder;
import com.talvirex.protocol.ENOBodyCodec;
import com.talvirex.protocol.ENOBodyParser;
import com.talvirex.utils.ENOUtils;
import com.talvirex.utils.TCRS;
import com.lorvoza.android.system.SystemHUB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 资金查询
 */
public class CapitalQueryTabs extends TabActivity
        implements TabHost.TabContentFactory, ENOBodyBuilder, ENOBodyParser, NetNotifier {
    /**
     * Taken from the "r" intent extra; fillContent also reads the sign, unlist and position
     * parameters from it.
     */
    public String m_strReqUrl = null; //存放接收到的请求url
    // 资金查询的总面板
    public TabHost tabHost;

    // 资金查询的标题
    public TextView titleText;

    // 响应字段
    public List<Map<String, Object>> recList = new ArrayList<Map<String, Object>>(); // 符合要求的记录
    /**
     * Parallel to fieldids: entry k holds the description of the k-th field that is not excluded.
     */
    public String[] bannerFields; // 表头扩展字段名


    public String[] fieldids;
    // 响应数据
    public byte[] resData;
    public boolean isResError;

    // handler message
    public Handler basicHandler;

    //handler what
    public final int FILL_CONTENT = 0;

    public CapitalQueryTabs() {
        // handler 
        basicHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                msg.getData();
                switch (msg.what) {
                    case FILL_CONTENT:
                        fillContent();
                        break;
                    default:
                        break;
                }

                super.handleMessage(msg);
            }//end handleMessage

        };
    }

    @Override
    public Object buildRequestData() {
        StringBuilder sb = new StringBuilder();
        sb.append(m_strReqUrl).append("&").append(SystemHUB.m_tradeInfo);
        return sb.toString();
    }

    @Override
    public View createTabContent(String tag) {
        if ("tab0".equals(tag)) {
            return setTabView(0);
        }
        if ("tab1".equals(tag)) {
            return setTabView(1);
        }
        if ("tab2".equals(tag)) {
            return setTabView(2);
        }
        // Any other tag must be "tab" plus a record index, so "tab7" parses to 7; any other form
        // makes parseInt throw.
        return setTabView(Integer.parseInt(tag.substring(3)));
    }


    public void fillContent() {
        // 无结果
        //没有数据
        if (isResError) {
            String errmsg = SystemHUB.getCommServ().getErrorMessage();
            Toast.makeText(this, errmsg, Toast.LENGTH_LONG).show();
            return;
        }
        // 排除列
        int signfield = -1; //flag
        int positionfield = -1; //POST_STR
        // On a transport error or an error reply, no tabs are added; a toast shows the message.
        TCRS currrs = new TCRS(resData);
        boolean[] excludeFields = null;
        // 如果是错误应答，则直接返回
        if (currrs.IsError()) {
            String errmsg = currrs.getErrMsg();
            Toast.makeText(this, errmsg, Toast.LENGTH_LONG).show();
            return;
        }
        tabHost = getTabHost();
        // 处理flag字段和参数
        String signname = ENOUtils.getURLParam(m_strReqUrl, "sign"); //flag
        String extFields = ENOUtils.getURLParam(m_strReqUrl, "unlist"); //extern field
        String itemvar = ENOUtils.getURLParam(m_strReqUrl, "position");
        if (itemvar == null || "".equals(itemvar))
            itemvar = "poststr";
        // 提取结果
        int fields = currrs.getFields();
        int records = currrs.getRecords();
        String[] colors = new String[records];

        // 计算实际字段数(根据响应包)
        excludeFields = new boolean[fields];
        int realfields = 0;
        for (int i = 0; i < fields; i++) {
            String fname = currrs.getFieldName(i);
            boolean exclude = false;
            // Only the first field named by the "sign" parameter colors the rows; that match alone
            // does not hide it.
            if (signfield == -1) {
                if (signname != null && signname.equals(fname))
                    signfield = i;
            }
            // The first field named by "position", "poststr" by default, is hidden. Other fields
            // are hidden when unlist holds them between pipes, so "|a|b|" hides a and b.
            if (positionfield == -1 && itemvar != null && itemvar.equals(fname)) {
                positionfield = i;
                exclude = true;
            } else {
                if (extFields != null) {
                    if (extFields.indexOf("|" + fname + "|") != -1)
                        exclude = true;
                }

            }
            excludeFields[i] = exclude;
            if (!exclude)
                realfields++;
        }

        // 申请响应字段新的名称
        bannerFields = new String[realfields];
        fieldids = new String[realfields];
        int realfield = 0;
        for (int i = 0; i < fields; i++) {
            if (!excludeFields[i]) {
                bannerFields[realfield] = currrs.getFieldDesc(i);
                fieldids[realfield++] = currrs.getFieldName(i);
            }

        }
        // A sign of 0 gives white, 1 red, and any other value a third color; without a sign field
        // every row stays white.
        int color = 0xffffffff;
        for (int i = 0; !currrs.IsEof(); i++) {
            if (signfield > -1) {
                int sign = ENOUtils.getSign(currrs.toString(signfield));
                if (sign == 0)
                    color = 0xffffffff;
                else if (sign == 1)
                    color = 0xffff0000;
                else
                    color = 0xff1E90FF;
            }
            String sdata = "";
            int realf = 0;
            int f = 0;
            // Only the first visible field enters the branch below; its inner loop consumes all
            // remaining fields, so each record with a visible field yields one map, with empty
            // values shown as "-".
            while (f < fields) {
                if (excludeFields[f]) //不进行处理
                {
                    f++;
                    continue;
                }

                sdata = currrs.toString(f);
                if (sdata == null || sdata.equals(""))
                    sdata = "-";
                if (realf == 0) {
                    HashMap map = new HashMap();
                    HashMap stradata = new HashMap();
                    stradata.put("value", sdata);
                    stradata.put("color", color);
                    map.put(fieldids[realf], stradata);

                    f++; //循环处理其他字段
                    realf++;
                    while (f < fields) {
                        sdata = currrs.toString(f);
                        if (sdata == null || sdata.equals(""))
                            sdata = "-";
                        if (!excludeFields[f])//未排除的字段
                        {
                            stradata = new HashMap();
                            stradata.put("value", sdata);
                            stradata.put("color", color);
                            map.put(fieldids[realf], stradata);
                            realf++;
                        }
                        f++;//不加可能会陷入死循环
                    }
                    String stkn = currrs.toString("stkname"); //获取名称
                    colors[i] = stkn;
                    recList.add(map);
                }
            }
            currrs.moveNext();
        }
        for (int i = 0; i < recList.size(); i++) {
            // The tag "tab" + i must match the tags createTabContent recognises; tab i shows record i.
            String stockname = (String) ((HashMap) recList.get(i).get(fieldids[0])).get("value");
            tabHost.addTab(tabHost.newTabSpec("tab" + i).setIndicator(stockname).setContent(this));
        }
        if (recList.size() == 1) {
            // With a single record, its tab indicator gets a fixed 100 by 40 size.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(100, 40);
            tabHost.getTabWidget().getChildAt(0).setLayoutParams(layoutParams);
        }
    }


    public void makeRequest() {
        // 空则返回
        if (m_strReqUrl == null || m_strReqUrl.equals(""))
            return;

        // Passes this activity as builder, parser and notifier, with Blowfish encryption for the
        // body.
        SystemHUB.getCommServ().setCommand(this, this, this, ENOBodyCodec.ENCRYPT_BLOWFISH, true);
        SystemHUB.RequestState = 1;
        SystemHUB.TempWidth = 0;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        // The "w" extra gives the window title; with no URL, makeRequest sends nothing.
        m_strReqUrl = intent.getStringExtra("r");
        this.setTitle(intent.getStringExtra("w"));
        makeRequest();
    }


    @Override
    public void onNotify(String strMsg) {

    }

    @Override
    public void parseRequestData(byte[] bytes, boolean isError) {
        resData = bytes;
        isResError = isError;
        // The tabs are built from the reply on the UI thread.
        basicHandler.sendEmptyMessage(FILL_CONTENT);
    }

    /**
     * 根据资金查询的记录设置tab显示的物为(将recList中的指定字段按照bannerFields行数从上而下显示)
     *
     * @param pos 指定recList中的哪一条记录
     * @return view
     */
    public TextView setTabView(int pos) {
        // Writes one "description: value" line per visible field after the first, since the first
        // already titles the tab; descriptions {Name, Balance, Frozen} give "Balance: x\nFrozen:
        // y\n".
        TextView tab = new TextView(this);
        HashMap map = (HashMap) recList.get(pos);
        StringBuilder sdata = new StringBuilder("");//记录每一个field的data
        for (int i = 1; i < bannerFields.length; i++) {
            HashMap stradata = (HashMap) map.get(fieldids[i]);
            sdata.append(bannerFields[i]).append(": ").append(stradata.get("value")).append("\n");
        }
        tab.setTextColor(0xffffffff);
        tab.setTextSize(20);
        tab.setText(sdata.toString());
        return tab;
    }

}
