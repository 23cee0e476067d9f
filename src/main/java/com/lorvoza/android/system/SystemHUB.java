/*
 * Keeps the process-wide state in static fields and routes navigation between screens. initialize
 * must run before the getters, because param, encoder and commServ stay null until the first call;
 * that call opens the settings store, reads the device id and starts the network worker as a
 * daemon thread. The trade login result gates trade pages: switchToWnd sends a page listed in
 * tradePages to the login screen while no result is set, and setTradeLoginRes drops the data tied
 * to the previous login. genIntent turns a page name into an Intent through the pages table,
 * falling back to ListMenu, and adds the login flag and per-page extras.
 */
package com.lorvoza.android.system;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.dc.DCAlgorithm;
import com.lorvoza.android.ui.ApplyDynCode;
import com.lorvoza.android.ui.ApplyNewStock;
import com.lorvoza.android.ui.BankBalanceQuery;
import com.lorvoza.android.ui.BankTransfer;
import com.lorvoza.android.ui.BasicActivity;
import com.lorvoza.android.ui.CapitalQuery;
import com.lorvoza.android.ui.CapitalQueryTabs;
import com.lorvoza.android.ui.CashToRepay;
import com.lorvoza.android.ui.CollateralTransfer;
import com.lorvoza.android.ui.CollateralTransferQuery;
import com.lorvoza.android.ui.CommonTradeQuery;
import com.lorvoza.android.ui.CreditAssetQuery;
import com.lorvoza.android.ui.CreditLimitQuery;
import com.lorvoza.android.ui.CustomerService;
import com.lorvoza.android.ui.DateRangePicker;
import com.lorvoza.android.ui.DividendSetting;
import com.lorvoza.android.ui.DynamicCode;
import com.lorvoza.android.ui.FundCancel;
import com.lorvoza.android.ui.FundOperationConfirm;
import com.lorvoza.android.ui.FundQuery;
import com.lorvoza.android.ui.FundRankParam;
import com.lorvoza.android.ui.FundRanking;
import com.lorvoza.android.ui.FundRedemption;
import com.lorvoza.android.ui.FundSelected;
import com.lorvoza.android.ui.FundTrade;
import com.lorvoza.android.ui.FundTradeQuery;
import com.lorvoza.android.ui.FundTransfer;
import com.lorvoza.android.ui.GlobalIndex;
import com.lorvoza.android.ui.GoldenFinancingProductQuery;
import com.lorvoza.android.ui.JTLBuy;
import com.lorvoza.android.ui.JTLProductQuery;
import com.lorvoza.android.ui.JTLTerminate;
import com.lorvoza.android.ui.ListMenu;
import com.lorvoza.android.ui.MarginCommonQuery;
import com.lorvoza.android.ui.MarginOutstandingQuery;
import com.lorvoza.android.ui.MarginStockQuery;
import com.lorvoza.android.ui.MarginTrading;
import com.lorvoza.android.ui.MarketRanking;
import com.lorvoza.android.ui.NetworkTraffic;
import com.lorvoza.android.ui.NewsList;
import com.lorvoza.android.ui.NewsView;
import com.lorvoza.android.ui.OpenFundAccount;
import com.lorvoza.android.ui.PreWarrant;
import com.lorvoza.android.ui.PreWarrantConfirm;
import com.lorvoza.android.ui.Preferences;
import com.lorvoza.android.ui.ProvinceCenterList;
import com.lorvoza.android.ui.QuoteList;
import com.lorvoza.android.ui.RankParamSetting;
import com.lorvoza.android.ui.SalesCenterList;
import com.lorvoza.android.ui.SalesCenterSetting;
import com.lorvoza.android.ui.SectorList;
import com.lorvoza.android.ui.SectorRanking;
import com.lorvoza.android.ui.SectorStockList;
import com.lorvoza.android.ui.SelectedStock;
import com.lorvoza.android.ui.StockInfo;
import com.lorvoza.android.ui.StockList;
import com.lorvoza.android.ui.StockPayment;
import com.lorvoza.android.ui.StockTrading;
import com.lorvoza.android.ui.SubscribeNewStkConfirm;
import com.lorvoza.android.ui.SysPreferences;
import com.lorvoza.android.ui.TradeCancel;
import com.lorvoza.android.ui.TradeLogin;
import com.lorvoza.android.ui.TransactionQuery;
import com.lorvoza.android.utils.Constants;
import com.lorvoza.android.utils.Utils;
import com.talvirex.enotree.ENOTree;
import com.talvirex.enotree.ENOTreeNode;
import com.talvirex.kjava.net.ENOCommServ;
import com.talvirex.protocol.ENOBodyCodec;
import com.talvirex.protocol.ENOBodyEncoder;
import com.talvirex.utils.TCRS;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The app's hub: settings, the network worker, the session, the menu tree and the page table that
 * maps the page names of the menus and screens to their screens.
 */
public class SystemHUB {
	/**
	 * Holds the context of the latest initialize call, so it changes on every call, unlike appCtx.
	 */
	public static Context mCtx;
	/**
	 * initialize and exitApp both reset it to null.
	 */
	public static String m_session;
	/**
	 * Holds the last key made by getKey as 16 lowercase hex digits, and stays empty until the
	 * first call.
	 */
	public static String m_bfKey = "";
	public static String m_SoftID;
	/**
	 * initialize replaces this tree and the menu map with new empty instances when it runs its
	 * full setup.
	 */
	public static ENOTree m_colTree = new ENOTree();
	public static Map<Integer, ENOTree> m_activeMenu = new HashMap<Integer, ENOTree>();
	public static byte[] YH_data;
	public static int RequestState;
	public static int TempWidth;
	/**
	 * These flags are kept as the strings "1" and "0", and initialize restores these defaults.
	 */
	public static String isAutoRefresh = "1";
	public static String isPopView = "0";
	/**
	 * setTradeLoginRes sets it to true after a login and to false after a logout, and initialize
	 * clears it.
	 */
	public static boolean loginRefreshMenu;
	/** The trade session's parameters (from the trade login), sent with every trade request. */
	public static String m_tradeInfo = "";
	/** The trade password typed at the trade login. */
	public static String m_yjmm = "";

	/**
	 * Holds the application context the services were last started for; comparing against it makes
	 * repeat calls skip the setup.
	 */
	private static Context appCtx;
	private static SysParameter param;
	private static ENOCommServ commServ;
	private static ENOBodyEncoder encoder;
	/**
	 * Holds the ANDROID_ID secure setting, or fifteen zeros when that setting reads null.
	 */
	private static String imei;
	/**
	 * Non-null exactly while a trade login is active, and isTradeLogin tests only this field.
	 */
	private static TCRS tradeLoginRes;
	/**
	 * setTradeLoginRes drops fundList and fundHQ on each login or logout but keeps fundStyle and
	 * fundComp.
	 */
	private static TCRS fundList, fundHQ, fundStyle, fundComp;

	/** The menu page that ends the trade login. */
	public static final String TRADE_LOGOUT = "tcjy";
	/** The pages that need the trade login first. */
	private static final Set<String> tradePages = new HashSet<String>(Arrays.asList(
			"buysale", "wtcd", "tradequery", "zjcx", "zjgf", "hisquery", "yzzz1", "yzzz2", "yhye", "cjcx", "xgsg", "qzxq",
			"of_jjrg", "of_jjsg", "of_jjsh", "jjzh", "jjcd", "fhsz", "jjkh", "jtlcp", "jtlmr", "jtlzz", "jlccp", "jlcrg", "jlcsg",
			"xyzc", "xyed", "rzfz", "mqhq", "xqhq", "margintrade", "buytorepay", "stocktorepay", "bdzq", "stockpayment",
			"xjhk", "dbzcx", "collateraltransfer", "rzrqcx"));

	/** Page name -> screen; a name that is not here opens a sub-menu list. */
	private static final Map<String, Class<?>> pages = new HashMap<String, Class<?>>();
	static {
		// Several names share one screen, and the switch in genIntent adds the extras that tell
		// those pages apart; cdlb and ggzx map to ListMenu explicitly, just as any unknown name
		// does.
		pages.put("cdlb", ListMenu.class);
		pages.put("ggzx", ListMenu.class);
		pages.put("cssz", SysPreferences.class);
		pages.put("fschart", QuoteList.class);
		pages.put("zxhq", SelectedStock.class);
		pages.put("pxhq", MarketRanking.class);
		pages.put("rankparam", RankParamSetting.class);
		pages.put("bkhq", SectorList.class);
		pages.put("bkpx", SectorRanking.class);
		pages.put("stklist", SectorStockList.class);
		pages.put("qqzs", GlobalIndex.class);
		pages.put("gplb", StockList.class);
		pages.put("newslist", NewsList.class);
		pages.put("newscontent", NewsView.class);
		pages.put("xtcs", Preferences.class);
		pages.put("lltj", NetworkTraffic.class);
		pages.put("kffw", CustomerService.class);
		pages.put("allCtr", SalesCenterList.class);
		pages.put("ctrlist", ProvinceCenterList.class);
		pages.put("tgxz", SalesCenterSetting.class);
		pages.put("tradelogin", TradeLogin.class);
		// Every name in tradePages has an entry in this table, so no trade page falls back to
		// ListMenu. Confirm pages such as subscribeconfirm are not in tradePages, so genIntent
		// flags them NO.
		pages.put("buysale", StockTrading.class);
		pages.put("wtcd", TradeCancel.class);
		pages.put("tradequery", CommonTradeQuery.class);
		pages.put("zjcx", CapitalQueryTabs.class);
		pages.put("zjgf", CapitalQuery.class);
		pages.put("hisquery", DateRangePicker.class);
		pages.put("yzzz1", BankTransfer.class);
		pages.put("yzzz2", BankTransfer.class);
		pages.put("yhye", BankBalanceQuery.class);
		pages.put("cjcx", TransactionQuery.class);
		pages.put("xgsg", ApplyNewStock.class);
		pages.put("subscribeconfirm", SubscribeNewStkConfirm.class);
		pages.put("qzxq", PreWarrant.class);
		pages.put("prewarrantconfirm", PreWarrantConfirm.class);
		pages.put("jjcx", FundQuery.class);
		pages.put("of_jjxx", FundTradeQuery.class);
		pages.put("of_jjrg", FundTrade.class);
		pages.put("of_jjsg", FundTrade.class);
		pages.put("jlcrg", FundTrade.class);
		pages.put("jlcsg", FundTrade.class);
		pages.put("of_jjsh", FundRedemption.class);
		pages.put("fundconfirm", FundOperationConfirm.class);
		pages.put("jjzh", FundTransfer.class);
		pages.put("jjcd", FundCancel.class);
		pages.put("jjpm", FundRanking.class);
		pages.put("jjpj", FundRanking.class);
		pages.put("fundrankparam", FundRankParam.class);
		pages.put("zxjj", FundSelected.class);
		pages.put("fhsz", DividendSetting.class);
		pages.put("jjkh", OpenFundAccount.class);
		pages.put("jtlcp", JTLProductQuery.class);
		pages.put("jtlmr", JTLBuy.class);
		pages.put("jtlzz", JTLTerminate.class);
		pages.put("jlccp", GoldenFinancingProductQuery.class);
		pages.put("ggxx", StockInfo.class);
		pages.put("dyncode", DynamicCode.class);
		pages.put("appdyncode", ApplyDynCode.class);
		pages.put("xyzc", CreditAssetQuery.class);
		pages.put("xyed", CreditLimitQuery.class);
		pages.put("rzfz", MarginOutstandingQuery.class);
		pages.put("mqhq", MarginOutstandingQuery.class);
		pages.put("xqhq", MarginOutstandingQuery.class);
		pages.put("margintrade", MarginTrading.class);
		pages.put("buytorepay", MarginTrading.class);
		pages.put("stocktorepay", MarginTrading.class);
		pages.put("bdzq", MarginStockQuery.class);
		pages.put("stockpayment", StockPayment.class);
		pages.put("xjhk", CashToRepay.class);
		pages.put("dbzcx", CollateralTransferQuery.class);
		pages.put("collateraltransfer", CollateralTransfer.class);
		pages.put("rzrqcx", MarginCommonQuery.class);
	}

	/** Starts the app's services once per process; later calls only take the new context. */
	public static void initialize(Context ctx) {
		// mCtx is set before the check, so even a repeat call leaves the newest context in it.
		mCtx = ctx;
		// The comparison is by identity. A later call with the same application context returns
		// here and keeps the worker thread and the opened database.
		if (appCtx == ctx.getApplicationContext())
			return;
		appCtx = ctx.getApplicationContext();
		param = new SysParameter(appCtx);
		encoder = new ENOBodyCodec();
		m_session = null;
		m_SoftID = "Android";
		imei = Settings.Secure.getString(appCtx.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (imei == null)
			imei = "000000000000000";
		// The session state is reset here, so a full setup always starts logged out with default
		// flags.
		m_colTree = new ENOTree();
		m_activeMenu = new HashMap<Integer, ENOTree>();
		isAutoRefresh = "1";
		isPopView = "0";
		loginRefreshMenu = false;
		tradeLoginRes = null;
		commServ = new ENOCommServ();
		// A daemon thread does not keep the JVM alive on its own. getCommServ returns null until
		// this runs.
		commServ.setDaemon(true);
		commServ.start();
	}

	/** Ends the session; the reply still under way is dropped. */
	public static void exitApp() {
		// Clears tradeLoginRes directly instead of through setTradeLoginRes, so m_tradeInfo,
		// m_yjmm and the caches keep their values.
		Constants.isExitApp = true;
		m_session = null;
		tradeLoginRes = null;
	}

	public static SysParameter getParameter() {
		return param;
	}

	public static ENOCommServ getCommServ() {
		return commServ;
	}

	public static ENOBodyEncoder getEncoder() {
		return encoder;
	}

	/** A new session key for mode-36 encryption; it travels RSA-encrypted at login. */
	public static String getKey() {
		// Eight random bytes become 16 hex digits, two per byte.
		byte[] b = new byte[8];
		new SecureRandom().nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xFF));
		// Each call makes a fresh key and overwrites the one stored before.
		m_bfKey = sb.toString();
		return m_bfKey;
	}

	public static String getIMEI() {
		return imei;
	}

	/** Adds to the traffic counter (record 22). */
	public static synchronized void setFlux(int bytes) {
		// Both traffic methods lock the class, so an addition and a reset never interleave.
		long n;
		try {
			n = Long.parseLong(param.getRecord(22));
		} catch (NumberFormatException e) {
			// A stored value that does not parse restarts the count from 0.
			n = 0;
		}
		// For example, a stored "1000" plus 250 saves "1250".
		param.saveRecord(22, String.valueOf(n + bytes));
	}

	/** Resets the traffic counter (record 22) and notes the time in record 23. */
	public static synchronized boolean reFlux() {
		param.saveRecord(22, "0");
		// Stores the reset time as text in the pattern yyyy-MM-dd HH:mm:ss, using the device's
		// default time zone; the method always returns true.
		param.saveRecord(23, new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
		return true;
	}

	/** A trade request n with the trade session's parameters. */
	public static String getTradeReq(int n) {
		// For example, n 202 with m_tradeInfo "a=1" gives tc_mfuncno=500&tc_sfuncno=202&a=1. After
		// a logout m_tradeInfo is empty, so the string ends in a bare &.
		return "tc_mfuncno=500&tc_sfuncno=" + n + "&" + m_tradeInfo;
	}

	/** A positive price or amount: digits with at most one decimal point. */
	public static boolean CheckPrice(String s) {
		// Accepts 12, 12., 12.5 and .5, and rejects signs, exponents, a second point and zero
		// values such as 0.00. matches runs first, so parseDouble never sees malformed text.
		return s != null && s.matches("\\d+(\\.\\d*)?|\\.\\d+") && Double.parseDouble(s) > 0;
	}

	/** A positive whole quantity. */
	public static boolean checkOrderNumber(String s) {
		// Leading zeros are allowed, so 007 passes while 0 and 000 fail. There is no upper bound
		// on the number of digits.
		return s != null && s.matches("0*[1-9]\\d*");
	}

	public static TCRS getFundList() {
		return fundList;
	}

	public static void setFundList(TCRS rs) {
		fundList = rs;
	}

	public static TCRS getFundHQ() {
		return fundHQ;
	}

	public static void setFundHQ(TCRS rs) {
		fundHQ = rs;
	}

	public static TCRS getFundStyle() {
		return fundStyle;
	}

	public static void setFundStyle(TCRS rs) {
		fundStyle = rs;
	}

	public static TCRS getFundComp() {
		return fundComp;
	}

	public static void setFundComp(TCRS rs) {
		fundComp = rs;
	}

	public static boolean isTradeLogin() {
		return tradeLoginRes != null;
	}

	/** The trade login's account rows, rewound to the first. */
	public static TCRS getTradeLoginRes() {
		// Every read rewinds the shared result, so a caller reading a field such as fundid gets
		// the first account row even after another caller moved it.
		if (tradeLoginRes != null)
			tradeLoginRes.moveFirst();
		return tradeLoginRes;
	}

	/**
	 * The trade login's result; null logs out. A login makes the next sub-menu reload its items, and
	 * each login or logout drops the last one's bank list and fund caches.
	 */
	public static void setTradeLoginRes(TCRS rs) {
		tradeLoginRes = rs;
		// These are cleared on login and logout alike, so bank and fund data fetched for one login
		// never carries into the next.
		YH_data = null;
		fundList = fundHQ = null;
		loginRefreshMenu = rs != null;
		// Only a logout wipes the session parameters and the password; a login leaves them as they
		// are.
		if (rs == null) {
			m_tradeInfo = "";
			m_yjmm = "";
		}
	}

	/** The phone-token code of an account's stored seed at factor; step uses it up (the next factor). */
	public static String genDynCode(String account, byte[] seed, int factor, boolean step) {
		// The stored seed is decrypted with Constants.keyBytes before DCAlgorithm derives the code
		// for this factor.
		String code = new DCAlgorithm().getDynamicCode(Utils.decryptMode(Constants.keyBytes, seed), factor);
		// With step set, factor 5 gives the code for 5 and saves 6 as the next counter. Without
		// step the counter is not saved, so the same code can be produced again.
		if (step)
			param.saveDynCodFactor(account, factor + 1);
		return code;
	}

	public static Intent genIntent(String page, int uid, String title, String param, Context ctx) {
		Class<?> screen = pages.get(page);
		// A name missing from pages opens ListMenu.
		Intent it = new Intent(ctx, screen == null ? ListMenu.class : screen);
		it.putExtra(BasicActivity.REQ_URL, param);
		it.putExtra(BasicActivity.WIN_TITLE, title);
		it.putExtra(BasicActivity.UID, uid);
		it.putExtra(BasicActivity.ALIAS, page);
		// TRADE_LOGOUT gets LOGOUT, members of tradePages get YES and every other page gets NO.
		// tcjy has no entry in pages, so it opens a ListMenu flagged LOGOUT.
		it.putExtra(BasicActivity.NEED_LOGIN, TRADE_LOGOUT.equals(page) ? BasicActivity.LOGOUT
				: tradePages.contains(page) ? BasicActivity.YES : BasicActivity.NO);
		// the extras of the pages whose screens serve several pages
		switch (page) {
		case "yzzz1":
			it.putExtra(BankTransfer.TYPE, BankTransfer.FUNC_BANK_TO_STOCK);
			break;
		case "yzzz2":
			it.putExtra(BankTransfer.TYPE, BankTransfer.FUNC_STOCK_TO_BANK);
			break;
		// of_jjrg gets no TRADETYPE extra; only its purchase sibling of_jjsg does.
		case "of_jjsg":
			it.putExtra(FundTrade.TRADETYPE, FundTrade.PURCHASE);
			break;
		case "jlcsg":
			it.putExtra(FundTrade.TRADETYPE, FundTrade.PURCHASE);
			// and golden financing, as jlcrg
		case "jlcrg":
			// Reached by jlcrg and, through the fall-through, by jlcsg; jlcrg itself gets no
			// TRADETYPE.
			it.putExtra("isGoldenFinancing", true);
			break;
		// jjpm shares FundRanking but gets no RANKTYPE; only jjpj gets PJ.
		case "jjpj":
			it.putExtra(FundRanking.RANKTYPE, FundRanking.PJ);
			break;
		// rzfz, mqhq and xqhq all open MarginOutstandingQuery. The tradetype string marks the two
		// repay pages, and rzfz gets none.
		case "mqhq":
			it.putExtra("tradetype", "buytorepay");
			break;
		case "xqhq":
			it.putExtra("tradetype", "stocktorepay");
			break;
		}
		return it;
	}

	/** The same, for an item of the sub-menu under parent. */
	public static Intent genIntent(String page, int uid, String title, String param, Context ctx, ENOTreeNode parent) {
		// parent is not used, so the result is the same as the five-argument form.
		return genIntent(page, uid, title, param, ctx);
	}

	/** Starts the page's screen; a page that needs the trade login opens the login first. */
	public static void switchToWnd(String page, int uid, String title, String param, Context ctx) {
		// The login screen opens with uid 0 and an empty request. The page that was asked for, its
		// uid and its param are not passed to it.
		if (tradePages.contains(page) && !isTradeLogin())
			ctx.startActivity(genIntent("tradelogin", 0, "交易登录", "", ctx));
		else
			ctx.startActivity(genIntent(page, uid, title, param, ctx));
	}

	public static void switchToWnd(String page, int uid, String title, String param, Context ctx, Bundle extras) {
		// Skips the login check that the five-argument form makes, and adds the bundle under
		// Constants.EXTRAS; the screen still gets its NEED_LOGIN extra.
		ctx.startActivity(genIntent(page, uid, title, param, ctx).putExtra(Constants.EXTRAS, extras));
	}

	public static void println(String msg) {
		// String.valueOf turns a null message into the text "null" instead of passing null to
		// Log.i.
		Log.i("SystemHUB", String.valueOf(msg));
	}
}
