/*
 * Base screen that places a caller-supplied view inside a shared layout with a custom title bar
 * and four bottom buttons, loads data from the URL in m_strReqUrl through the SystemHUB comm
 * service, and routes typed shortcut codes to chart, ranking and trade windows. makeRequest marks
 * SystemHUB.RequestState as 1 and shows the title spinner. parseRequestData sets it to 2 and hides
 * the spinner. While the optional refresh timer runs, makeRefresh counts ticks from there until
 * the next request is due. Calls from other threads reach the UI only as messages to basicHandler,
 * which can also show alerts and start a follow-up activity. One of the onCreate overloads must
 * run before any button, title or dialog method is used.
 */
package com.lorvoza.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvirex.kjava.net.NetNotifier;
import com.talvirex.protocol.ENOBodyBuilder;
import com.talvirex.protocol.ENOBodyCodec;
import com.talvirex.protocol.ENOBodyParser;
import com.lorvoza.android.R;
import com.lorvoza.android.param.DialogParam;
import com.lorvoza.android.system.SystemHUB;
import com.lorvoza.android.utils.Constants;
import com.lorvoza.android.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own request body builder, response parser and network notifier, and passes itself in
 * all three roles to the comm service in makeRequest.
 */
public class BasicActivity extends Activity implements ENOBodyBuilder,
		ENOBodyParser, NetNotifier {

	/**
	 * Keys for Intent extras: REQ_URL, WIN_TITLE and UID are read in onCreate, and TRADEPARAM and
	 * TRADETYPE are written by goToBuySale.
	 */
	public static final String NEED_LOGIN = "l";
	public static final String REQ_URL = "r";
	public static final String WIN_TITLE = "w";
	public static final String UID = "u";
	public static final String TRADEPARAM = "p";
	public static final String TRADETYPE = "t";
	public static final String ALIAS = "a";
	/**
	 * Request codes for startActivityForResult; onActivityResult dispatches on these. Several
	 * constant groups reuse the same numbers, so a value only has meaning in the channel it is
	 * used with: request code, handler message or dialog id.
	 */
	public static final int TRADE_LOGIN = 0x00;
	public static final int REQUEST_CODE_MAINFRAME = 0x01;
	public static final int REQUEST_CODE_REGISTER = 0x02;
	public static final int REDIRECT = 0x03;
	public static final int GET_RESULT = 0x04;
	public static final int MATCH_STK_LIST = 0x05;
	public static final int MULTIACC = 0x06;
	public static final int TECH_TYPE = 0x07;
	public static final int JTL_OPER = 0x08;
	public static final int CHOICE_MR = 0x01;
	public static final int CHOICE_HISPRICE_STK = 0x02;
	public static final int PARAMSETTING = 0x05;
	
	/**
	 * Message codes for basicHandler. SHOW_MESSAGE doubles as the dialog id for alerts, and
	 * QUIT_APP is -1 as an int.
	 */
	public static final int SHOW_MESSAGE = 0x00;
	public static final int SHOW_ALERT_INT = 0x01;
	public static final int SHOW_ALERT_STR = 0x02;
	public static final int HIDE_PROGRESS = 0x04;
	public static final int SHOW_PROGRESS = 0x05;
	public static final int QUIT_APP = 0xFFFFFFFF;

	public static final int SHOW_DYNCOD_WARN = 0x16;
	public static final int SHOW_DYNCOD_APP_SUCCESS = 0x17;
	public static final int SHOW_DYNCOD_INSTR = 0x18;
	public static final int SHOW_DYNCOD_GEN_INSTR = 0x19;
	public static final int SHOW_ENTER_DYNCOD_WARN = 0x1A;
	
	public static final int SHOW_CHOICE = 0x15;
	
	/**
	 * Targets for the two-character codes "03"–"12" typed into the code dialog; OnAccelerate maps
	 * them and accView acts on them.
	 */
	public static final int FK_03 = 123;
	public static final int FK_04 = 124;
	public static final int FK_05 = 125;
	public static final int FK_06 = 126;
	public static final int FK_11 = 131;
	public static final int FK_12 = 132;

	/**
	 * Targets for the typed codes "61"–"68"; each opens the ranking window with a different market
	 * and type filter.
	 */
	public static final int PX_61 = 100;
	public static final int PX_62 = 101;
	public static final int PX_63 = 102;
	public static final int PX_64 = 103;
	public static final int PX_65 = 104;
	public static final int PX_66 = 105;
	public static final int PX_67 = 106;
	public static final int PX_68 = 107;

	public static final String YES = "1";
	public static final String NO = "0";
	public static final String LOGOUT = "-1";

	/**
	 * CODE_INPUT is the dialog id of the code entry box, even though it has the same value as
	 * HIDE_PROGRESS.
	 */
	public static final int FILL_CONTENT = 0x06;
	public static final int CODE_INPUT = 0x04;
	public static final int FUND_CODE_INPUT = 0x0D;

	public static final int CHOICE_CS = 0x03;
	public static final int CHOICE_FUND_SELECTED = 0x09;
	public static final int CHOICE_FUND_RANK = 0x0B;
	public static final int CHOICE_FUND_RANK_ITEM = 0x0C;
	public static final int CHOICE_FUND_SELECTED_ITEM = 0x0A;
	public static final int CHOICE_APPLY_NEW_STK = 0x10;
	public static final int CHOICE_LOCATION_QUERY = 0x12;
	public static final int CHOICE_HISPRICE_MRK_IDX = 0x0E;
	public static final int CHOICE_MY_STOCK = 0x0F;
	public static final int CHOOSE_NEW_STK = 0x11;
	public static final int INPUT_LOCATION = 0x14;
	
	public static final int NO_INTERNET_CONNECTION = 0x1B;
	public static final int GOLDEN_FINANCING_WARM = 0x1C;
	public static final int NOT_1K_TIME = 0x1D;

	public static final int CANDLE_PERIOD = 6;

	/**
	 * Taken from the UID extra (0 when absent) and copied into m_nWndID.
	 */
	public int nUID;
	public Button btn0, btn1, btn2, btn3;
	public String alertTitle;
	public String alertMessage;
	public int m_nWndID;
	public TextView titleText;
	public ProgressBar titleProgress;
	public LinearLayout btnBar;

	/**
	 * showAlert and showMessage build local bundles with the same name, so this field is not what
	 * they send.
	 */
	public Bundle handlerData = new Bundle();

	public ProgressBar progressBar;
	public boolean m_isStockInfo;
	public boolean m_isFirstShow = true;
	public boolean m_isLogonPage = false;
	/**
	 * When true, makeRequest passes ENCRYPT_BLOWFISH as the command byte instead of 0.
	 */
	public boolean m_isEncryptData;

	/**
	 * onStart fetches data only while this is true, and parseRequestData clears it, so returning
	 * to the screen does not refetch after one response.
	 */
	public boolean needRefreshOnStartFlg = true;
	/**
	 * Set when a handler message carries act == -1; the OK button of the SHOW_MESSAGE dialog then
	 * finishes the activity.
	 */
	public boolean closeWinOnError = false;

	public float curX;
	public float curY;
	public float endX;
	public float endY;
	public float startX;
	public float startY;

	/**
	 * Runs on the Timer's own thread, so makeRefresh must reach the UI only through basicHandler.
	 */
	public class chartTask extends TimerTask {
		@Override
		public void run() {
			makeRefresh();// 刷新请求数据
		}

	}

	/**
	 * Null when no schedule is running; beginRefreshSchedule creates at most one timer and
	 * endRefreshSchedule cancels it and resets the field to null.
	 */
	public Timer m_refreshTimer = null;
	public boolean timerCome = false;

	// 请求的Url地址信息
	public String m_strReqUrl = null;
	// 在请求Url地址后面加的参数信息格式
	public String m_tickerParam = "&custid=";

	public Instrumentation instru = new Instrumentation();
	/**
	 * When true, a 5- or 6-character code goes to setStkCode instead of opening the chart.
	 */
	public boolean m_isInputCode = false;	//输入股票代码时为真
	/**
	 * makeRefresh never counts or refreshes unless this is true.
	 */
	public boolean m_isRefresh = false;

	/**
	 * Resolution order matters. Codes accepted by Utils.isStkPY open the chart directly. Lengths 3
	 * and 4 are padded to six digits and resolved again. Lengths 5 and 6 go to the chart or to
	 * setStkCode. Only after that are the two-character shortcut tables tried. Any other input is
	 * ignored without feedback.
	 */
	public void OnAccelerate(String code) {
		int nLen = code.length();
		if (Utils.isStkPY(code)) {
			SystemHUB.switchToWnd("fschart", -1, "分时图", "tc_mfuncno=31000&tc_sfuncno=1&code=" + code, this);
			return;
		} else if (nLen == 3) {
			// Example: "519" becomes "600519", which takes the length-6 branch on the next call.
			OnAccelerate("600" + code);
			return;
		} else if (nLen == 4) {
			// Example: "0001" becomes "000001".
			OnAccelerate("00" + code);
			return;
		} else if (nLen == 6 || nLen == 5) {
			if (m_isInputCode){
				setStkCode(code);
				return;
			} else{
				SystemHUB.switchToWnd("fschart", -1, "分时图", "tc_mfuncno=31000&tc_sfuncno=1&code=" + code, this);
				return;
			}
		}
		// Only two-character inputs can reach these comparisons, because every length from 3 to 6
		// has already returned.
		if (code.compareTo("61") == 0) {
			accView(PX_61);
			return;
		} else if (code.compareTo("62") == 0) {
			accView(PX_62);
			return;
		} else if (code.compareTo("63") == 0) {
			accView(PX_63);
			return;
		} else if (code.compareTo("64") == 0) {
			accView(PX_64);
			return;
		} else if (code.compareTo("65") == 0) {
			accView(PX_65);
			return;
		} else if (code.compareTo("66") == 0) {
			accView(PX_66);
			return;
		} else if (code.compareTo("67") == 0) {
			accView(PX_67);
			return;
		} else if (code.compareTo("68") == 0) {
			accView(PX_68);
			return;
		}

		if (code.compareTo("03") == 0) {
			accView(FK_03);
			return;
		} else if (code.compareTo("04") == 0) {
			accView(FK_04);
			return;
		} else if (code.compareTo("05") == 0) {
			accView(FK_05);
			return;
		}

		else if (code.compareTo("06") == 0) {
			accView(FK_06);
			return;
		}

		else if (code.compareTo("11") == 0) {
			accView(FK_11);
			return;
		}

		else if (code.compareTo("12") == 0) {
			accView(FK_12);
			return;
		}
	}

	/**
	 * FK_05, FK_11, FK_12 and unknown codes have no action. Each query value and its display label
	 * are joined by '^'.
	 */
	public void accView(int nCode) {
		switch (nCode) {
		// 行情
		case FK_03:
			SystemHUB.switchToWnd("fschart", -1, "分时图", "tc_mfuncno=31000&tc_sfuncno=1&code=000001.2", this);
			break;
		case FK_04: // 深证成指
			SystemHUB.switchToWnd("fschart", -1, "分时图", "tc_mfuncno=31000&tc_sfuncno=1&code=399001.1", this);
			break;
		case FK_05:	//K线
			break;
		case FK_06: // 我的股票 			
			SystemHUB.switchToWnd("zxhq", -1, "我的股票", "tc_mfuncno=31000&tc_sfuncno=4", this);
			break;
		case FK_11:	//沪市合计
			break;
		case FK_12: //深市合计
			break;
			//排行榜
		case PX_61:	//沪A
			SystemHUB.switchToWnd("pxhq", -1, "排行榜", "market=2^沪市&type=100^A股&tc_mfuncno=31000&tc_sfuncno=3", this);			
			break;
		case PX_62:	//沪B
			SystemHUB.switchToWnd("pxhq", -1, "排行榜", "market=2^沪市&type=101^B股&tc_mfuncno=31000&tc_sfuncno=3", this); 		
			break;
		case PX_63:	//深A
			SystemHUB.switchToWnd("pxhq", -1, "排行榜", "market=1^深市&type=100^A股&tc_mfuncno=31000&tc_sfuncno=3", this);			
			break;
		case PX_64:	//深B
			SystemHUB.switchToWnd("pxhq", -1, "排行榜", "market=1^深市&type=101^B股&tc_mfuncno=31000&tc_sfuncno=3", this); 				
			break;
		case PX_65:	//债券
			SystemHUB.switchToWnd("pxhq", -1, "排行榜", "market=1|2^深沪&type=6^债券&tc_mfuncno=31000&tc_sfuncno=3", this); 				
			break;
		case PX_66:	//基金
			SystemHUB.switchToWnd("pxhq", -1, "排行榜", "market=1|2^深沪&type=4^基金&tc_mfuncno=31000&tc_sfuncno=3", this); 				
			break;
		case PX_67:	//开放基金
			SystemHUB.switchToWnd("pxhq", -1, "排行榜", "market=1|2^深沪&type=103^开放式基金&tc_mfuncno=31000&tc_sfuncno=3", this);					
			break;
		case PX_68:	//权证
			SystemHUB.switchToWnd("pxhq", -1, "排行榜", "market=1|2^深沪&type=5^权证&tc_mfuncno=31000&tc_sfuncno=3", this);					
			break;
		default:	
			break;
		}
	}

	/**
	 * The first tick fires after 1000 ms and the rest every 333 ms at a fixed rate, so three ticks
	 * are about one second. A second call while a timer exists does nothing.
	 */
	public void beginRefreshSchedule() {
		if (m_refreshTimer == null) {
			m_refreshTimer = new Timer();
			m_refreshTimer.scheduleAtFixedRate(new chartTask(), 1000, 333);
		}
	}

	/**
	 * Cancelling stops the timer thread; without this call the ticks keep running after the screen
	 * is left.
	 */
	public void endRefreshSchedule() {
		if (m_refreshTimer != null) {
			m_refreshTimer.cancel();
			m_refreshTimer = null;
		}
	}

	/**
	 * Counts timer ticks in the shared SystemHUB.RequestState. Counting stops while a request is
	 * in flight (state 1). Otherwise the counter rises by one per tick until it equals the period
	 * times three. Example: with period 5, after a response sets state 2, ticks raise it to 15 in
	 * about 4.3 s, and then a new request sets it back to 1. Integer.parseInt throws if the period
	 * record is not an integer string.
	 */
	public void makeRefresh() {
		String TempisAutoRefresh = SystemHUB.getParameter().getRecord(11);
		int RefreshPeriod = Integer.parseInt(SystemHUB.getParameter().getRecord(12));
		if (m_isRefresh && SystemHUB.RequestState != 1
				&& TempisAutoRefresh.equals("1") && !SystemHUB.isAutoRefresh.equals("0")) {
			if (SystemHUB.RequestState == RefreshPeriod * 3) {
				// Posted rather than set directly because this runs on the timer thread.
				basicHandler.sendEmptyMessage(SHOW_PROGRESS);				
				makeRequest();
				return;
			}
			SystemHUB.RequestState += 1;
		}
	}

	/**
	 * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that creates the activity and its work runs there.
	 */
	public Handler basicHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle tmp = msg.getData();
			switch (msg.what) {
			case SHOW_MESSAGE:
				showMessage(tmp.getString("msgVal"));
				break;
			case SHOW_ALERT_INT:
				showAlert(tmp.getInt("titId"), tmp.getInt("msgId"));
				break;
			case SHOW_ALERT_STR:
				showAlert(tmp.getInt("titId"), tmp.getString("msgVal"));
				break;
			case HIDE_PROGRESS:
				titleProgress.setVisibility(View.INVISIBLE);
				break;
			case SHOW_PROGRESS:
				titleProgress.setVisibility(View.VISIBLE);
				break;
			case FILL_CONTENT:
				fillContent();
				break;
				
			case SHOW_CHOICE:
				showChoice();
				break;
			}
			// Bundle.getInt yields 0 for a missing key, so messages sent with sendEmptyMessage
			// never set closeWinOnError or launch an activity.
			int act = tmp.getInt("act");
			int reqCode = tmp.getInt("reqCode");
			// By the time the user taps OK on the alert just shown, this flag is already set, so
			// that tap closes the window.
			if (act == -1) {
				closeWinOnError = true;
			}
			// Both must be positive. The extra bundle under "postData" is forwarded to the target
			// activity as "args".
			if (act > 0 && reqCode > 0) {
				Intent it = new Intent(SystemHUB.mCtx, DialogParam
						.getActivity(act));
				it.putExtra("args", tmp.getBundle("postData"));
				startActivityForResult(it, reqCode);
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Inflates the layout resource with no parent and delegates. Neither overload overrides
	 * Activity.onCreate(Bundle), so one must be called explicitly.
	 */
	public void onCreate(Bundle savedInstanceState, int l) {
		onCreate(savedInstanceState, LayoutInflater.from(this).inflate(l, null));
	}

	public void onCreate(Bundle savedInstanceState, View mainView) {
		super.onCreate(savedInstanceState);
		// Restores the alert text written by onSaveInstanceState, so a dialog rebuilt after
		// recreation shows the same content.
		if (savedInstanceState != null) {
			alertTitle = savedInstanceState.getString("title");
			alertMessage = savedInstanceState.getString("message");
		}
		// Android requires window features to be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		this.setContentView(R.layout.basic);
		FrameLayout content = (FrameLayout) findViewById(R.id.content);
		content.addView(mainView);
		// The custom title layout can only be installed after setContentView.
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title);

		titleText = (TextView) findViewById(R.id.title_text);
		titleProgress = (ProgressBar) findViewById(R.id.title_progress);
		Intent intent = getIntent();
		m_strReqUrl = intent.getStringExtra(REQ_URL);
		String winTitle = intent.getStringExtra(WIN_TITLE);
		nUID = intent.getIntExtra(UID, 0);
		m_nWndID = nUID;

		// A null title leaves the title layout's own text in place.
		if (winTitle != null) {
			titleText.setText(winTitle);
		}
		btnBar = (LinearLayout) findViewById(R.id.bottom_btns);
		btn0 = (Button) findViewById(R.id.btn0);
		btn1 = (Button) findViewById(R.id.btn1);
		btn2 = (Button) findViewById(R.id.btn2);
		btn3 = (Button) findViewById(R.id.btn3);
		btn0.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btn0OnClick();
			}
		});
		btn1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btn1OnClick();
			}
		});
		btn2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btn2OnClick();
			}
		});
		btn3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btn3OnClick();
			}
		});
		// Must come after the four findViewById calls, because it writes to the buttons.
		setBtnsText();
	}

	/**
	 * Default button actions: btn0 does nothing, btn1 refetches, btn2 opens the code entry dialog
	 * and btn3 closes the screen.
	 */
	public void btn0OnClick() {
	}

	public void btn1OnClick() {
		makeRequest();
	}

	public void btn2OnClick() {
		showInputDialog(R.string.input_code, CODE_INPUT);
	}

	public void btn3OnClick() {
		finish();
	}

	public void setBtnsText() {
		btn0.setText(R.string.btn_0);
		btn1.setText(R.string.btn_1);
		btn2.setText(R.string.btn_2);
		btn3.setText(R.string.btn_3);
	}

	/**
	 * Reached from onActivityResult for REDIRECT; the default closes this screen.
	 */
	public void redirect(int requestCode, int resultCode, Intent data) {
		finish();
	}

	/**
	 * Reached when the trade login started by goToBuySale returns; empty here, so the pending buy
	 * or sell is not resumed by this class.
	 */
	public void redirectAfterTradeLogin() {
	}

	@Override
	public void onStart() {
		// The request is issued before super.onStart.
		if (needRefreshOnStartFlg) {
			makeRequest();
		}
		super.onStart();
	}

	/**
	 * With no URL it returns before changing the spinner or RequestState. State 1 stops
	 * makeRefresh from counting until parseRequestData runs.
	 */
	public void makeRequest() {
		if (m_strReqUrl == null || m_strReqUrl.equals(""))
			return;
		byte cmd = 0;
		if (m_isEncryptData)
			cmd = ENOBodyCodec.ENCRYPT_BLOWFISH;
		SystemHUB.getCommServ().setCommand(this, this, this, cmd, true);
		basicHandler.sendEmptyMessage(SHOW_PROGRESS);
		SystemHUB.RequestState = 1;
		SystemHUB.TempWidth = 0;
	}

	/**
	 * When Constants.isExitApp is set, it consumes the flag and skips the rest, leaving the
	 * spinner and RequestState unchanged. isError is not examined here.
	 */
	public void parseRequestData(byte[] data, boolean isError) {
		if (Constants.isExitApp) {
			Constants.isExitApp = false;
			return;
		}
		// Goes through the handler so the view changes on the handler's thread, whichever thread
		// delivers the response.
		basicHandler.sendEmptyMessage(HIDE_PROGRESS);
		SystemHUB.RequestState = 2;
		needRefreshOnStartFlg = false;
	}

	/**
	 * Android calls onCreateDialog only the first time an id is shown, and onPrepareDialog has no
	 * CODE_INPUT case. The title stored here therefore only takes effect on the first showing.
	 */
	public void showInputDialog(int titleId, int dialogId) {
		alertTitle = getResources().getString(titleId);
		showDialog(dialogId);
	}

	public void showAlert(int titleId, int msgId) {
		showAlert(titleId, getResources().getString(msgId));
	}

	/**
	 * Only the fields are set here; onPrepareDialog copies them into the dialog each time it is
	 * shown, so a reused dialog shows the latest text.
	 */
	public void showAlert(int titleId, String strMsg) {
		alertTitle = getResources().getString(titleId);
		alertMessage = strMsg;
		showDialog(SHOW_MESSAGE);
	}

	public void showMessage(int messageId) {
		showMessage(getResources().getString(messageId));
	}

	/**
	 * Text under 15 characters uses the short duration. Example: an 8-character message is short
	 * and a 20-character one is long. A null strMsg throws on length().
	 */
	public void showMessage(String strMsg) {
		Toast.makeText(this, strMsg, strMsg.length() < 15 ? Toast.LENGTH_SHORT
				: Toast.LENGTH_LONG).show();
	}

	public void onNotify(String str) {
	}

	/**
	 * Adds a centred spinner on top of the content; hideMainProgressBar needs this to have run
	 * first, or progressBar is still null.
	 */
	public void setMainProgressBar() {
		progressBar = new ProgressBar(this);
		RelativeLayout.LayoutParams layParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layParams.addRule(RelativeLayout.CENTER_VERTICAL);
		this.addContentView(progressBar, layParams);
	}

	public void hideMainProgressBar() {
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * Receives the result Intent for GET_RESULT, which can be null if the called activity set
	 * none.
	 */
	public void fillResult(Intent result) {

	}

	/**
	 * Sets the window id and the URL that makeRequest checks; it returns true in every case.
	 */
	public boolean initVar(int wndId, String reqUrl) {
		m_nWndID = wndId;
		m_strReqUrl = reqUrl;
		return true;
	}

	public void fillContent() {

	}

	/**
	 * Lets code off the UI thread post the message codes above to this screen.
	 */
	public Handler getHanlder() {
		return basicHandler;
	}

	public void setWinTitle(String title) {
		titleText.setText(title);
	}

	public final void goToBuySale(int type, String code, String tradeParam) {
		goToBuySale(type, code, tradeParam, null);
	}

	/**
	 * Example: code "600519.2" with type 1 trades "600519" in window 287. Any type other than 0
	 * selects the second title and window 287. A null code throws on indexOf.
	 */
	public final void goToBuySale(int type, String code, String tradeParam, String query) {
		int dotPos = code.indexOf('.');
		String stkCode;
		if (dotPos == -1) {
			stkCode = code;
		} else {
			stkCode = code.substring(0, dotPos);
		}
		// 五位代码为港股，不支持交易
		if (stkCode.length() == 5) {
			showMessage("不支持港股交易！");
			return;
		}
		String tradeTitle;
		if (type == 0) {
			tradeTitle = "买入";
		} else {
			tradeTitle = "卖出";
		}
		int wndId;
		if (type == 0) {
			wndId = 286;
		} else {
			wndId = 287;
		}
		// When not logged in, it opens the login screen instead. The caller's tradeParam is used
		// if non-empty; otherwise it builds "MMLB=<type>&code=<code>", such as
		// "MMLB=1&code=000001". The result returns as TRADE_LOGIN. The query is not forwarded on
		// this path.
		if (!SystemHUB.isTradeLogin()) {
			Intent intent = SystemHUB.genIntent("tradelogin", 0, "交易登录", "", this);
			if (tradeParam != null && !"".equals(tradeParam)) {
				intent.putExtra(TRADEPARAM, tradeParam);
			} else {
				intent.putExtra(TRADEPARAM, "MMLB=" + type + "&code=" + stkCode);
			}
			intent.putExtra(TRADETYPE, tradeTitle);
			startActivityForResult(intent, TRADE_LOGIN);
			return;
		}
		if (query != null) {
			Bundle extras = new Bundle();
			// The query reaches the trade window only as extra "q".
			extras.putString("q", query);
			SystemHUB.switchToWnd("buysale", wndId, tradeTitle,
					"MMLB=" + type + "&code=" + stkCode, this, extras);
			return;
		}
		SystemHUB.switchToWnd("buysale", wndId, tradeTitle,
				"MMLB=" + type + "&code=" + stkCode, this);
	}

	/**
	 * The SHOW_MESSAGE dialog is built from the current alertTitle and alertMessage. CODE_INPUT
	 * returns early, so the blur flag below applies only to the message dialog.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		AlertDialog dlg = null;
		switch (id) {
		case SHOW_MESSAGE:
			dlg = new AlertDialog.Builder(this).setTitle(alertTitle).setMessage(
					alertMessage).setPositiveButton(R.string.btn_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (closeWinOnError) {
								finish();
							}
						}
					}).create();
			break;
		case CODE_INPUT:
			return createCodeInputDialog();
		}
		dlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		return dlg;
	}

	/**
	 * Called by OnAccelerate for 5- or 6-character codes while m_isInputCode is true.
	 */
	public void setStkCode(String stkCode) {

	}

	/**
	 * Invoked on the SHOW_CHOICE handler message.
	 */
	public void showChoice() {

	}

	/**
	 * Input is upper-cased and must pass Utils.isAlphabeticOrNumberic before going to
	 * OnAccelerate. Example: "600519" opens its chart and "61" the ranking. On invalid input only
	 * a toast is shown, and the dialog still closes as AlertDialog buttons do.
	 */
	public AlertDialog createCodeInputDialog() {
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
		EditText edit = (EditText) textEntryView.findViewById(R.id.code_input);
		return new AlertDialog.Builder(this).setTitle(alertTitle).setView(
				textEntryView).setPositiveButton(R.string.btn_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						EditText qqEdit = (EditText) textEntryView
								.findViewById(R.id.code_input);
						String qqVal = qqEdit.getText().toString().toUpperCase();
						if(!Utils.isAlphabeticOrNumberic(qqVal)){
							showMessage("请输入字母或数字！");
							return;
						}
						OnAccelerate(qqVal);
					} // end onClick
				}).setNegativeButton(R.string.btn_no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					} // end onClick
				}).create();
	}

	/**
	 * Runs before every showing, which refreshes the cached SHOW_MESSAGE dialog with the latest
	 * fields.
	 */
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case SHOW_MESSAGE:
			((AlertDialog) dialog).setTitle(alertTitle);
			((AlertDialog) dialog).setMessage(alertMessage);
			break;
		case QUIT_APP:
			((AlertDialog) dialog).setTitle(R.string.warning);
			((AlertDialog) dialog).setMessage(getString(R.string.isquit));
			break;
		}
	}

	/**
	 * Pairs with the restore in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("title", alertTitle);
		outState.putString("message", alertMessage);
		super.onSaveInstanceState(outState);
	}

	/**
	 * MAINFRAME and REGISTER results close this screen; request codes not listed are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_MAINFRAME:
			finish();
			break;
		case REQUEST_CODE_REGISTER:
			finish();
			break;
		case REDIRECT:
			redirect(requestCode, resultCode, data);
			break;
		case GET_RESULT:
			fillResult(data);
			break;
		case TRADE_LOGIN:
			redirectAfterTradeLogin();
			break;

		}

	}

	/**
	 * The request body is the URL string itself.
	 */
	public Object buildRequestData() {
		return m_strReqUrl;
	}

	/**
	 * On the main thread it shows the alert directly, preferring the literal text over the string
	 * id, and ignores the activity and request code. Only the handler path can launch a follow-up
	 * activity.
	 */
	public void showAlert(DialogParam msg) {

		if (msg.isMainThread()) {			
			if (msg.getMsg() != null) {
				showAlert(msg.getTitleId(), msg.getMsg());
				return;
			}
			showAlert(msg.getTitleId(), msg.getMsgId());
			return;
		}
		// Each message carries its own bundle, so a second call cannot overwrite the first.
		Bundle handlerData = new Bundle();
		// Both text forms are packed, and the message code chosen below decides which one the
		// handler reads.
		handlerData.putInt("titId", msg.getTitleId());
		handlerData.putString("msgVal", msg.getMsg());
		handlerData.putInt("msgId", msg.getMsgId());
		handlerData.putInt("act", msg.getActivity());
		handlerData.putInt("reqCode", msg.getReqCode());
		handlerData.putBundle("postData", msg.getExtras());

		Message message = new Message();
		if (msg.getMsg() != null) {
			message.what = SHOW_ALERT_STR;
		} else {
			message.what = SHOW_ALERT_INT;
		}
		message.setData(handlerData);

		basicHandler.sendMessage(message);
	}

	/**
	 * As with showAlert, only the handler path can start the follow-up activity, after the toast
	 * is shown.
	 */
	public void showMessage(DialogParam msg) {
		// On both paths a non-zero string id replaces the literal text.
		if (msg.isMainThread()) {
			showMessage(msg.getMsgId() != 0 ? getString(msg.getMsgId()) : msg.getMsg());
			return;
		}
		Bundle handlerData = new Bundle();
		String sMsg = msg.getMsg();
		if (msg.getMsgId() != 0) {
			sMsg = getString(msg.getMsgId());
		}
		// The text is resolved here, on the calling thread, so the handler receives a plain string
		// under "msgVal".
		handlerData.putString("msgVal", sMsg);
		handlerData.putInt("act", msg.getActivity());
		handlerData.putInt("reqCode", msg.getReqCode());
		handlerData.putBundle("postData", msg.getExtras());

		Message message = new Message();
		message.what = SHOW_MESSAGE;
		message.setData(handlerData);

		basicHandler.sendMessage(message);
	}
}
