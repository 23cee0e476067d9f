/*
 * Settings screen that reads numbered parameter records, shows them in checkboxes and clickable
 * rows, and writes each change straight back to the same record. Record 17 holds the text-size
 * index, 12 the refresh interval in seconds, 21 an overlay parameter string, and 26 and 11 "1"/"0"
 * flags for the more-info and auto-refresh checkboxes. Rows open dialogs through showDialog, and
 * onCreateDialog builds each by id, passing other ids to BasicActivity. A third row clears
 * registration records in a local database.
 */
package com.lorvoza.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvirex.utils.ENOUtils;
import com.lorvoza.android.system.DBHelper;
import com.lorvoza.android.system.SystemHUB;

/**
 * 选项
 */

public class SysPreferences extends BasicActivity {

	/**
	 * The text-size dialog; its id differs from BasicActivity's alert (0), whose preparation would
	 * overwrite its title.
	 */
	public static final int TEXT_SIZE_CHOICE = 30;
	/**
	 * Dialog ids passed to showDialog; each row's click listener opens one.
	 */
	public static final int INTERVAL_CHOICE = 1;
	public static final int CLEAR_REG_INFO = 2;

	public int textSize;
	/**
	 * Interval in seconds as stored text, also used to prefill the interval dialog.
	 */
	public String interval;
	/**
	 * Overlay options as a URL-style parameter string; setOverlay updates this field so later
	 * toggles build on the last saved value.
	 */
	public String overlaySetting;

	/**
	 * @see android.app.Activity#onCreate(Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Values are read before super.onCreate inflates the layout; record 17 must hold an
		// integer or Integer.valueOf throws.
		textSize = Integer.valueOf(SystemHUB.getParameter().getRecord(17));
		interval = SystemHUB.getParameter().getRecord(12);
		overlaySetting = SystemHUB.getParameter().getRecord(21);
		boolean isNeedDJ = ENOUtils.getURLParam(overlaySetting, "needDJ", false);
		String compress = SystemHUB.getParameter().getRecord(26);
		String autoRefresh = SystemHUB.getParameter().getRecord(11);
		String ip = SystemHUB.getCommServ().getServerAdrress();
		super.onCreate(savedInstanceState, R.layout.sys_preferences);
		LinearLayout ll0 = (LinearLayout) findViewById(R.id.lLayoutTextSize);
		// Final so the auto-refresh listener can show or hide this row, which only matters while
		// auto-refresh is on.
		final LinearLayout intervalSetting = (LinearLayout) findViewById(R.id.lLayoutFresh);
		LinearLayout ll = (LinearLayout) findViewById(R.id.lLayoutReg);
		ll0.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(TEXT_SIZE_CHOICE);
			}
		});

		intervalSetting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(INTERVAL_CHOICE);
			}
		});

		ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(CLEAR_REG_INFO);
			}
		});

		CheckBox isNeedDJ_cb = (CheckBox) findViewById(R.id.cbLayoutNeedDJ);
		CheckBox moreInfo_cb = (CheckBox) findViewById(R.id.cbLayoutMoreOrLess);
		CheckBox autoFresh_cb = (CheckBox) findViewById(R.id.cbLayoutFresh);
		isNeedDJ_cb.setChecked(isNeedDJ);
		moreInfo_cb.setChecked("1".equals(compress));
		autoFresh_cb.setChecked("1".equals(autoRefresh));
		// Initial visibility mirrors the stored flag; the listener below keeps it in step
		// afterwards.
		if (autoFresh_cb.isChecked()) {
			intervalSetting.setVisibility(View.VISIBLE);
		} else {
			intervalSetting.setVisibility(View.GONE);
		}
		moreInfo_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				String flag = isChecked ? "1" : "0";
				SystemHUB.getParameter().saveRecord(26, flag);
			}
		});

		isNeedDJ_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				setOverlay(isChecked);
			}
		});

		autoFresh_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				String flag = null;
				if (isChecked) {
					flag = "1";
					intervalSetting.setVisibility(View.VISIBLE);
				} else {
					flag = "0";
					intervalSetting.setVisibility(View.GONE);
				}
				// Saved on every toggle, so there is no separate apply step.
				SystemHUB.getParameter().saveRecord(11, flag);
			}
		});

		TextView tv = (TextView) findViewById(R.id.tvCurSerIP);
		tv.setText(ip);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dwlg = null;
		AlertDialog.Builder alertDialog = null;
		switch (id) {
		case TEXT_SIZE_CHOICE:
			alertDialog = new AlertDialog.Builder(this);
			// The stored index preselects the matching entry of R.array.text_size, and the tapped
			// index is saved as is.
			alertDialog.setTitle(R.string.text_size_choice).setSingleChoiceItems(
					R.array.text_size, textSize,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							setTextSize(which);
							dialog.dismiss();
						}
					});
			dwlg = alertDialog.create();
			break;
		case INTERVAL_CHOICE:
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(R.layout.alert_edit_text,
					null);
			EditText et = (EditText) textEntryView.findViewById(R.id.alert_et);
			// Prefilled with the interval loaded in onCreate.
			et.setText(interval);
			alertDialog = new AlertDialog.Builder(this);
			alertDialog
					.setTitle(R.string.refresh_interval)
					.setView(textEntryView)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Looked up again from the inflated view so the value read is
									// the one typed when OK is pressed.
									EditText et = (EditText) textEntryView
											.findViewById(R.id.alert_et);
									setInterval(et.getText().toString());
								}
							})

					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							});
			dwlg = alertDialog.create();
			break;

		case CLEAR_REG_INFO:
			alertDialog = new AlertDialog.Builder(this);

			alertDialog
					.setTitle("提示")
					.setMessage("确定清除金太阳注册信息？")
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									
									DBHelper db = new DBHelper(SysPreferences.this);
									db.open();
									// The && chain stops at the first failing step, so later steps
									// are skipped and the second message is shown instead of the
									// success one.
									if(db.updateSettingRecord(19, "") &&
											db.updateSettingRecord(20, "") &&
											db.delDynCodRecords()){
										showMessage("清除成功");
									}else{
										showMessage("注册信息已清除");
									}
									db.close();
								}
							})

					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							});
			dwlg = alertDialog.create();
		
			break;
		default:
			// Other ids are built by BasicActivity.
			dwlg = super.onCreateDialog(id);
			break;
		}
		return dwlg;
	}
	

	public void setInterval(String interval) {
		
		int seconds;
		try {
			seconds = Integer.valueOf(interval);
		} catch (NumberFormatException e) {
			// empty or non-numeric input is treated as too short
			seconds = 0;
		}
		// Examples: "5" or "abc" (mapped to 0) show the warning and save nothing; "30" is stored
		// as the original string.
		if(seconds<10){
			Toast.makeText(this, "刷新间隔至少10秒！", Toast.LENGTH_SHORT).show();
			return;
		}
		SystemHUB.getParameter().saveRecord(12,
				interval);
		
	}

	public void setOverlay(boolean isNeedDJ) {

		// It starts from record 21 as loaded; an empty one becomes a string holding only needDJ,
		// which replaceParam then sets, keeping any other parameters.
		if (overlaySetting == null || overlaySetting.equals("")) {
			overlaySetting = "&needDJ=false";
		}

		overlaySetting = isNeedDJ ? ENOUtils.replaceParam(overlaySetting,
				"needDJ", "true") : ENOUtils.replaceParam(overlaySetting,
				"needDJ", "false");

		SystemHUB.getParameter().saveRecord(21,
				overlaySetting);
	}


	/**
	 * Stores the list index chosen in the text-size dialog as a decimal string.
	 */
	public void setTextSize(int textSize) {
		SystemHUB.getParameter().saveRecord(17,
				String.valueOf(textSize));

	}

}
