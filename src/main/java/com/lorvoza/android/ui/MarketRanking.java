/*
 * Shows one page of a stock ranking and pages through it by offset and pageSize. The market, class
 * and sort codes, with display names for the title, come from the page URL in onCreate and from
 * stored preferences in onStart. buildRequestData sends those codes with the direction flag,
 * offset and page size. Scrolling to either end of the list, tapping the sort column or the menu
 * change offset or m_bDirect and request again. A long press on a row adds it to selected stocks
 * or starts a quick buy or sell, remembered so it can resume after trade login.
 */
package com.lorvoza.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talvirex.kjava.system.WebCol;
import com.talvirex.utils.ENOUtils;
import com.lorvoza.android.system.SystemHUB;
import com.lorvoza.android.utils.Constants;

import java.util.Vector;

public class MarketRanking extends StockList implements View.OnClickListener {
    public String m_wMarketID;
    public String m_wType;
    public String m_wSort;
    /**
     * Sort direction, 0 or 1, drawn as ↓ for 0 and ↑ for 1 and sent as direct.
     */
    public int m_bDirect;

    public String m_marketName;
    public String m_typeName;
    public String m_sortName;

    /**
     * Paging window kept as decimal strings and parsed with Integer.valueOf wherever arithmetic is
     * needed; offset is the first row requested.
     */
    public String offset = "0";
    public String pageSize = "20";

    /**
     * Item ids of the row context menu, matched in onContextItemSelected.
     */
    public static final int ADD = 0;
    public static final int BUY = 1;
    public static final int SELL = 2;

    public Vector m_stkCodeVt;

    /**
     * The last quick trade (0 from BUY, 1 from SELL) and its code, kept so redirectAfterTradeLogin
     * can repeat it once trade login has succeeded.
     */
    public int tradeType;
    public String tradeStkCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        m_stkCodeVt = new Vector();
        // Defaults are set before super.onCreate, and any of the three codes carried by the
        // request URL then override them.
        m_bDirect = 1;
        m_marketName = "深沪";
        m_typeName = "所有A股";
        m_sortName = "涨跌幅";
        m_wMarketID = "1|2";
        m_wType = "3";
        m_wSort = "21";

        super.onCreate(savedInstanceState);

        if (m_strReqUrl != null) {
            setHQPXParam(m_strReqUrl);
        }
        stockList.setOnScrollListener(this);
        registerForContextMenu(stockList);
        field1.setOnClickListener(this);
        field2.setOnClickListener(this);
        field3.setOnClickListener(this);
    }

    @Override
    public void redirectAfterTradeLogin() {
        if (SystemHUB.isTradeLogin())
            goToBuySale(tradeType, tradeStkCode, null);
    }

    @Override
    public void onStart() {
        // The three stored values are joined with & and parsed by setHQPXParam, so each must carry
        // its own key, as in market=..., to take effect. Missing preferences give "&&", which
        // leaves the current codes and names unchanged.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        StringBuilder paramBuilder = new StringBuilder();
        paramBuilder.append(prefs.getString("market", ""));
        paramBuilder.append("&").append(prefs.getString("type", ""));
        paramBuilder.append("&").append(prefs.getString("sort", ""));
        setHQPXParam(paramBuilder.toString());
        StringBuilder stringBuilder = new StringBuilder();
        // Title suffix: offset "20" with pageSize "20" gives "(20 - 40)". The local offset below
        // shadows the field only inside this method.
        int start = Integer.valueOf(offset);
        int count = start + Integer.valueOf(pageSize);
        stringBuilder.append("(").append(offset).append(" - ").append(count).append(")");
        String offset = stringBuilder.toString();
        setWinTitle(m_marketName + m_typeName + m_sortName + offset);
        super.onStart();
    }


    @Override
    public void btn0OnClick() {
        showDialog(CHOICE_MR);
    }

    public void onClick(View v) {
        // All three header columns share one sort direction. Only a column whose text contains the
        // sort title flips it, and is redrawn and re-requested.
        if (!((TextView) v).getText().toString().contains(bannerFields[2]))
            return;
        if (m_bDirect == 0) {
            m_bDirect = 1;
        } else {
            m_bDirect = 0;
        }
        setArrowDirection(v);
    }

    @Override
    public Object buildRequestData() {
        m_isRefresh = false;
        StringBuilder reqBuilder = new StringBuilder();
        reqBuilder.append("&tc_mfuncno=31000");
        reqBuilder.append("&tc_sfuncno=3");
        // Codes are sent as stored; offset and count select the page.
        reqBuilder.append("&field=").append("3|4|11|13|14|15|16|17|18|21|50|70|1|7|6");
        reqBuilder.append("&market=" + m_wMarketID);
        reqBuilder.append("&class=" + m_wType);
        reqBuilder.append("&type=" + m_wSort);
        reqBuilder.append("&direct=" + m_bDirect);
        reqBuilder.append("&offset=" + offset);
        reqBuilder.append("&count=" + pageSize);
        String reqData = reqBuilder.toString();
        SystemHUB.println(":" + reqData);
        return reqData;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from any started activity, including the sort chooser, resets to the first
        // page for the next request.
        this.offset = "0";
    }

    @Override
    public void onCreateContextMenu(android.view.ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, ADD, 0, R.string.addToSelf);// 加入自选
        menu.add(0, BUY, 0, R.string.quickBuy);// 快速买入
        menu.add(0, SELL, 0, R.string.quickSell);// 快速卖出
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row id is used as the index into recList, so it must match the row's position in
        // that list.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        int index = (int) menuInfo.id;
        String stkCode = (String) recList.get(index).get("fcode");

        switch (item.getItemId()) {
            case ADD:// 加入自选
                SelectedStock.addStockCode(stkCode, this);
                break;
            case BUY:// 快速买入
                // Stored before goToBuySale so redirectAfterTradeLogin can retry the same trade.
                tradeStkCode = stkCode;
                tradeType = 0;
                goToBuySale(0, stkCode, null);
                break;
            case SELL:// 快速卖出
                tradeStkCode = stkCode;
                tradeType = 1;
                goToBuySale(1, stkCode, null);
                break;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public Dialog onCreateDialog(int id) {
        switch (id) {
            case CHOICE_MR:
                // Items of R.array.RankingMenu reach onMenuItemClick by index, so their order must
                // match its cases 0 to 2.
                return new AlertDialog.Builder(this).setTitle(R.string.choose_operation)
                        .setItems(R.array.RankingMenu,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        onMenuItemClick(dialog, which);
                                    }
                                }).create();
            default:
                return super.onCreateDialog(id);
        }
    }

    public void onMenuItemClick(DialogInterface dialog, int which) {// 菜单按钮显示
        switch (which) {
            case 0:// 所有排序
                Intent param = SystemHUB.genIntent("rankparam", 0, "所有排序", "", this);
                // onStart, which runs before onActivityResult, requests the new sort from the first page.
                offset = "0";
                startActivityForResult(param, PARAMSETTING);
                break;
            case 1:// 颠倒排序
                // Flips the shared direction and redraws each header that shows the sort title,
                // each such redraw also requesting; then it requests once more.
                m_bDirect = m_bDirect == 1 ? 0 : 1;
                setArrowDirection(field1);
                setArrowDirection(field2);
                setArrowDirection(field3);
                makeRequest();
                break;
            case 2:// 返回首页
                // Switches to the window described by column tree node 568, using its page name,
                // control name and page parameters.
                WebCol col = (WebCol) SystemHUB.m_colTree.getTreeNode(568).obj;
                SystemHUB.switchToWnd(col.m_strPageName, 568, col.m_strWCName, col.m_strPageParam, this);
                break;
            default:
                break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        super.onScrollStateChanged(view, scrollState);
        // Only the idle state, after a scroll or fling ends, checks for a page change.
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                updateScrollList(view);
            default:
        }
    }

    /**
     * At the top row it moves back one page, clamped at 0; else, when the last visible row is
     * index pageSize - 1, it moves forward. With pageSize 20, offset 20 at the top becomes 0,
     * offset 0 at the top stays 0 but still requests, and offset 0 showing row 19 becomes 20. The
     * top check runs first, so a page that fits on screen only pages back.
     */
    public void updateScrollList(AbsListView view) {
        boolean isChangePage = false;
        int oldOffset = Integer.valueOf(offset);
        int newOffset = oldOffset;
        int size = Integer.valueOf(pageSize);

        if (view.getFirstVisiblePosition() == 0) {// 滚动到顶部，翻到上一页
            newOffset = newOffset - size;
            if (newOffset < 0)
                newOffset = 0;
            isChangePage = true;
        } else if (view.getLastVisiblePosition() == (size - 1)) {// 滚动到本页最后一条，翻到下一页
            newOffset = newOffset + size;
            isChangePage = true;
        }

        if (isChangePage) {
            this.offset = String.valueOf(newOffset);

            makeRequest();
            StringBuilder sb = new StringBuilder();
            int start = Integer.valueOf(offset);
            int count = start + Integer.valueOf(pageSize);
            sb.append("(").append(offset).append(" - ").append(count).append(")");
            String offset = sb.toString();
            setWinTitle(m_marketName + m_typeName + m_sortName + offset);

        }
    }

    @Override
    public void setBannerShowFields() {
        // leftCol shifts which banner columns fill field1 to field3; "<" marks columns hidden on
        // the left, ">" more on the right. With six bannerFields and leftCol 2, bannerFields[3] to
        // [5] are shown and field3 gets no ">".
        String direct = this.m_bDirect == 1 ? "↑" : "↓";
        field0.setText(bannerFields[0]);
        if (leftCol > 0) {
            field1.setText("<" + bannerFields[1 + leftCol]);
        } else {
            field1.setText(bannerFields[1 + leftCol]);
        }
        field2.setText(bannerFields[2 + leftCol]);
        if (leftCol < (bannerFields.length - 4)) {
            field3.setText(bannerFields[3 + leftCol] + ">");
        } else {
            field3.setText(bannerFields[3 + leftCol]);
        }
        // 排序列加上方向箭头
        if ((field1.getText().toString()).contains(bannerFields[2]))
            field1.setText(field1.getText() + direct);
        if ((field2.getText().toString()).contains(bannerFields[2]))
            field2.setText(field2.getText() + direct);
    }

    @Override
    public void setBtnsText() {
        super.setBtnsText();
        // btn0 opens the CHOICE_MR menu through btn0OnClick.
        btn0.setText(R.string.btn_menu);
    }

    public void setArrowDirection(View v) {
        TextView tv = (TextView) v;

        // A column showing the sort title is rebuilt from Constants.m_tableFields[2] plus the
        // arrow, keeping only a leading "<", and a request follows; other columns are untouched
        // and nothing is requested.
        if ((tv.getText().toString()).contains(bannerFields[2])) {// 如果排序编码在bannerFields里面
            String prepress = "";
            if ((tv.getText().toString()).contains("<")) {
                prepress = "<";
            }

            if (this.m_bDirect == 0) {
                tv.setText(prepress + Constants.m_tableFields[2] + "↓");

            } else if (this.m_bDirect == 1) {
                tv.setText(prepress + Constants.m_tableFields[2] + "↑");
            }
            makeRequest();
        }
    }

    /**
     * Each of market, type and sort is read as code^name: "X^Name" sets the code to X and the name
     * to Name. A value without ^ is used for both, and a missing or empty one leaves both
     * unchanged.
     */
    public void setHQPXParam(String param) {
        String marketParam = ENOUtils.getURLParam(param, "market");
        if (marketParam != null && !"".equals(marketParam)) {
            int pos = marketParam.indexOf("^");
            m_wMarketID = (pos == -1) ? marketParam : marketParam.substring(0, pos);
            m_marketName = (pos == -1) ? m_wMarketID : marketParam.substring(pos + 1);
        }
        String typeParam = ENOUtils.getURLParam(param, "type");
        if (typeParam != null && !"".equals(typeParam)) {
            int pos = typeParam.indexOf("^");
            m_wType = (pos == -1) ? typeParam : typeParam.substring(0, pos);
            m_typeName = (pos == -1) ? m_wType : typeParam.substring(pos + 1);
        }
        String sortParam = ENOUtils.getURLParam(param, "sort");
        if (sortParam != null && !"".equals(sortParam)) {
            int pos = sortParam.indexOf("^");
            m_wSort = (pos == -1) ? sortParam : sortParam.substring(0, pos);
            m_sortName = (pos == -1) ? m_wSort : sortParam.substring(pos + 1);
        }
    }

}
