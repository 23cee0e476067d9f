/*
 * Adds a stock-code entry row above the base trade-query panel and appends its text to the base
 * request as stkcode. A query is sent when the confirm button is pressed, or whenever the text
 * becomes six characters long.
 */
package com.lorvoza.android.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class MarginCommonQuery extends CommonTradeQuery {
	public EditText codeTxt;
	
	@Override
	public Object buildRequestData() {
		// The text is appended as typed, so an empty field sends "stkcode=".
		return super.buildRequestData() + "&stkcode=" + codeTxt.getText();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// There is no automatic query on start; the query waits for a code.
		this.needRefreshOnStartFlg = false;
		this.hideMainProgressBar();
		
		LinearLayout vg = (LinearLayout) findViewById(R.id.panellist);
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View codeEdit = inflater.inflate(R.layout.chip_edit, null);
		
		codeTxt = (EditText) codeEdit.findViewById(R.id.stkcode);
		
		codeTxt.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// This fires on any edit that leaves exactly six characters, including deleting
				// down from seven.
				if (s.length() == 6) {
					MarginCommonQuery.this.makeRequest();
				}
			}
		});
		Button confirmBtn = (Button) codeEdit.findViewById(R.id.confirm);
		confirmBtn.setText("确定");
		confirmBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MarginCommonQuery.this.makeRequest();
			}
		});
		
		// Index 0 puts the entry row first in panellist.
		vg.addView(codeEdit, 0);
	};
}
