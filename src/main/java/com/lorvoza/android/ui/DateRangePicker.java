/*
 * Lets the user enter a start and end date as yyyyMMdd text, typed or chosen from one shared
 * date-picker dialog, then opens TradeHisQuery with both. fillContentId records which field a
 * picker button targets. onPrepareDialog loads that field's date into the dialog, and the set
 * listener writes the pick back through updateDisplay. Confirm checks both fields and their order
 * before forwarding them on the launching intent.
 */
package com.lorvoza.android.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.lorvoza.android.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateRangePicker extends Activity {
	
	/**
	 * Extra keys that carry the checked yyyyMMdd strings to TradeHisQuery.
	 */
	public static final String STARTDATE = "s";
	public static final String ENDDATE = "e";
	
	public static final int FILL_START_DATE = 0;
	public static final int FILL_END_DATE = 1;
	
	public Animation shake;
	
    /**
     * Last picked date, with the month 0-based as in Calendar; these seed the dialog when it is
     * first created. Hour and minute are only recorded.
     */
    public int mYear;        //! 年
    public int mMonth;       //! 月
    public int mDay;         //! 日
    public int mHour;         //! 时
    public int mMinute;         //! 分
	/**
	 * Set by each picker button before showDialog; onPrepareDialog reads this field and
	 * updateDisplay writes it.
	 */
	public int fillContentId = FILL_START_DATE;  //!  输入框编号

	public EditText startDate;
	public EditText endDate;
	
	public String startDateStr;
	public String endDateStr;

	public Button confirm;
	public Button cancel;
	
	public ImageButton startDatePicker;
	public ImageButton endDatePicker;
	
	public Intent intent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The launching intent is kept and later retargeted at TradeHisQuery, so any extras it
		// came with travel along.
		intent = getIntent();
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.date_range_picker);
		
        //加载动画效果
        shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		
		startDate = (EditText)findViewById(R.id.date_range_start_date);
		endDate = (EditText)findViewById(R.id.date_range_end_date);
		
		Date d = new Date();
		SimpleDateFormat format = new SimpleDateFormat();
		format.applyPattern("yyyyMMdd");
		endDate.setText(format.format(d));
		// Date.setMonth normalises out-of-range values: in January, month -1 becomes December of
		// the previous year, and a day past the end of a shorter month rolls into the following
		// month.
		d.setMonth(d.getMonth() - 1);
		startDate.setText(format.format(d));
		
		confirm = (Button)findViewById(R.id.date_range_confirm);
		cancel = (Button)findViewById(R.id.date_range_cancel);
		
		startDatePicker = (ImageButton)findViewById(R.id.date_range_start_date_picker);
		endDatePicker = (ImageButton)findViewById(R.id.date_range_end_date_picker);
		
		startDatePicker.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fillContentId = FILL_START_DATE;
				// Both buttons use dialog id 0, so one DatePickerDialog is created and reused, and
				// onPrepareDialog must reload it for the chosen field.
				showDialog(0);
				startDate.requestFocus();
			}
		});
		
		endDatePicker.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fillContentId = FILL_END_DATE;
				showDialog(0);
				endDate.requestFocus();
			}
		});
		
		confirm.setOnClickListener(mOnClickListener);
		
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

        Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        mHour = c.get(Calendar.HOUR_OF_DAY);
        mMinute = c.get(Calendar.MINUTE);
	}
	
    public View.OnClickListener mOnClickListener = new View.OnClickListener() {        
    	public void onClick(View v) {
    		startDateStr = startDate.getText().toString();
    		endDateStr = endDate.getText().toString();
    		// A failing field gets focus and the shake animation, and checking stops at the first
    		// failure.
    		if (startDateStr == null || !Utils.checkDate(startDateStr)) {
    			Toast.makeText(DateRangePicker.this, "开始日期不正确！", Toast.LENGTH_SHORT).show();
    			startDate.requestFocus();
				startDate.startAnimation(shake);
    			return;
    		}
    		if (endDateStr == null || !Utils.checkDate(endDateStr)) {
    			Toast.makeText(DateRangePicker.this, "结束日期不正确！", Toast.LENGTH_SHORT).show();
    			endDate.requestFocus();
    			endDate.startAnimation(shake);
    			return;
    		}
    		// Fixed-width yyyyMMdd numbers compare in calendar order because year digits outweigh
    		// month and then day; equal dates pass.
    		if (Integer.valueOf(startDateStr) > Integer.valueOf(endDateStr)) {
    			Toast.makeText(DateRangePicker.this, "结束日期早于开始日期！", Toast.LENGTH_SHORT).show();
    			endDate.requestFocus();
    			endDate.startAnimation(shake);
    			return;
    		}
    		// This screen is not finished, so Back returns to it with the entered dates intact.
    		intent.setClass(DateRangePicker.this, TradeHisQuery.class);
    		intent.putExtra(STARTDATE, startDateStr);
    		intent.putExtra(ENDDATE, endDateStr);
    		startActivity(intent);
    	}
    };

    public DatePickerDialog.OnDateSetListener mDateSetListener =
        new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, 
                                  int monthOfYear, int dayOfMonth) {
                mYear = year;
                mMonth = monthOfYear;
                mDay = dayOfMonth;
                updateDisplay();
            }
        };
        
    @Override
    public Dialog onCreateDialog(int id) {
    	// The same dialog is built for any id, seeded from mYear, mMonth and mDay; onPrepareDialog
    	// overrides the date before each showing.
    	return new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
    }
    
    @SuppressWarnings("deprecation")
	@Override
    public void onPrepareDialog(int id, Dialog dialog) {
    	int tempYear = mYear;
    	int tempMonth = mMonth;
    	int tempDay = mDay;
    	
    	String nowDate = null;
    	switch (fillContentId) {
    	case FILL_START_DATE:
    		nowDate = startDate.getText().toString();
    		break;
    	case FILL_END_DATE:
    		nowDate = endDate.getText().toString();
    		break;
    	}
    	// Only 8-character text is parsed: month digits "07" become index 6, because DatePicker
    	// months count from 0. Otherwise the dialog shows the last pick, or the date at creation.
    	if (nowDate != null && nowDate.length() == 8) {
    		tempYear = Integer.valueOf(nowDate.substring(0, 4));
    		tempMonth = Integer.valueOf(nowDate.substring(4, 6)) - 1;
    		tempDay = Integer.valueOf(nowDate.substring(6, 8));
    	}
    	((DatePickerDialog) dialog).updateDate(tempYear, tempMonth, tempDay);
    }
    
    public void updateDisplay() {
    	switch (fillContentId) {
    	case FILL_START_DATE:
    		// mMonth + 1 turns the index back into a 1-based month, and padding keeps month and
    		// day at two digits each to match yyyyMMdd.
    		startDate.setText((new StringBuilder().append(mYear))
    				.append(pad(mMonth + 1)).append(pad(mDay)));
    		break;
    	case FILL_END_DATE:
    		endDate.setText((new StringBuilder().append(mYear))
    				.append(pad(mMonth + 1)).append(pad(mDay)));
    		break;
    	}
    }
    
    /**
     * Example: 7 gives "07" and 12 gives "12".
     */
    public static String pad(int c) {
    	if (c >= 10) {
    		return String.valueOf(c);
    	} else {
    		return "0" + String.valueOf(c);
    	}
    }
}
