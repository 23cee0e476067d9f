/*
 * Lets the user subscribe to new stock issues: the stock codes arrive in the STKS extra,
 * buildRequestData asks for funds and per-stock rows, and parseRequestData stores the result sets
 * and triggers fillContent. genTaticItem rebuilds one input row per stock for the method chosen in
 * the spinner. btn0OnClick joins those inputs into a params string and opens a confirmation
 * screen. Spinner events, data arrival and the rebuild share m_typeId, m_money, m_rs and inputs,
 * and result code 1 from the confirmation closes this screen.
 */
package com.lorvoza.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvirex.utils.TCRS;
import com.lorvoza.android.param.DialogParam;
import com.lorvoza.android.system.SystemHUB;

import java.util.ArrayList;
import java.util.List;

public class SubscribeNewStock extends BasicActivity implements
		AdapterView.OnItemSelectedListener {

	public static final int init = 0;
	public static final int firstOK = 1;
	public static final int secondBegin = 2;

	/**
	 * Static, so it is shared by every instance; onCreate resets it to init.
	 */
	public static int m_state = init;

	public static final String STKS = "stks";

	public Spinner taticSpinner;
	public TextView avialableCapital;

	public TextView recruitment;

	public String m_money;
	public String m_stocks = "";
	/**
	 * The selected index becomes m_typeId, which picks the prompt texts and is sent as policyid.
	 */
	public final String[] tactic = { "自定义", "等资金", "自定义比例", "自定义资金" };
	public final int[] tacticVal = { 0, 1, 2, 3 };
	public int m_typeId;

	public LinearLayout taticItemContainer;

	public TCRS[] m_rs; // 返回结果

	/**
	 * One EditText per stock row, in the order genTaticItem walks the second result set;
	 * btn0OnClick reads them in that same order.
	 */
	public List<EditText> inputs = new ArrayList<EditText>();

	public String m_param = "";

	/**
	 * @see android.app.Activity#onCreate(Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState, R.layout.choose_tactic);

		m_strReqUrl = "tc_mfuncno=500&tc_sfuncno=2";
		m_typeId = 0;
		m_stocks = getIntent().getStringExtra(STKS);
		m_isEncryptData = true;
		m_state = init;

		taticSpinner = (Spinner) this.findViewById(R.id.spinner);
		avialableCapital = (TextView) this.findViewById(R.id.stock_name);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, tactic);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		taticSpinner.setAdapter(adapter);
		taticSpinner.setOnItemSelectedListener(this);

		taticItemContainer = (LinearLayout) this
				.findViewById(R.id.tatic_item_container);

		recruitment = (TextView) this.findViewById(R.id.recruitment);
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// ArrayAdapter ids equal positions, so this is the index into tactic; the spinner also
		// reports its initial selection, which runs genTaticItem before any data exists.
		m_typeId = (int) id;
		genTaticItem();
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public Object buildRequestData() {
		return "tc_mfuncno=100&tc_sfuncno=30&" + SystemHUB.m_tradeInfo
				+ "&stkcode=" + m_stocks;
	}

	@Override
	public void parseRequestData(byte[] data, boolean isError) {
		super.parseRequestData(data, isError);

		if (isError) {
			DialogParam param = new DialogParam();
			param.clear();
			param.setActivity(-1);
			param.setReqCode(0);
			param.setTitleId(R.string.error);
			param.setMsg(SystemHUB.getCommServ().getErrorMessage());
			param.setMainThread(false);
			showAlert(param);
			return;
		}

		// The first result set supplies available funds (fundavl) and the second the per-stock
		// rows listed by genTaticItem.
		m_rs = TCRS.buildMRS(data, 0);

		for (int i = 0; i < m_rs.length; i++) {
			if (m_rs[i].IsError()) { // m_rs 需要进行是否出错判断!
				DialogParam param = new DialogParam();
				param.clear();
				param.setActivity(-1);
				param.setReqCode(0);
				param.setTitleId(R.string.error);
				param.setMsg(m_rs[i].getErrMsg());
				param.setMainThread(false);
				showAlert(param);
				return;
			}
		}
		if (!m_rs[0].IsEof()) {
			m_money = m_rs[0].toString("fundavl");
		}
		// Hands the view update to basicHandler instead of touching views in this callback.
		basicHandler.sendEmptyMessage(FILL_CONTENT);
	}

	@Override
	public void fillContent() {

		avialableCapital.setText("可用资金：" + m_money + " 元");

		genTaticItem();
	}

	@Override
	public void redirect(int requestCode, int resultCode, Intent data) {
		if (resultCode == 1) {
			finish();
		}
	}

	public void genTaticItem() {
		if (m_typeId == 0) {
			recruitment.setText("说明：请输入每只新股的申购股数");
		} else if (m_typeId == 1) {
			recruitment.setText("说明：平均分配所有资金申购多只新股");
		} else if (m_typeId == 2) {
			recruitment.setText("说明：请输入申购相应新股的资金比例");
		} else if (m_typeId == 3) {
			recruitment.setText("说明：请输入每只新股的申购资金");
		}

		inputs.clear();

		taticItemContainer.removeAllViews();

		// Until parseRequestData has stored both values only the prompt changes; m_money also
		// stays null when the first result set is at its end.
		if (m_money == null || m_rs == null) {
			return;
		}

		for (;;) {
			if (m_rs[1].IsEof()) {
				break;
			}
			View temp = LayoutInflater.from(this).inflate(
					R.layout.tactic_item, null);
			TextView tv1 = (TextView) temp
					.findViewById(R.id.stock_name);
			TextView tv2 = (TextView) temp
					.findViewById(R.id.tv_key);
			EditText ed = (EditText) temp
					.findViewById(R.id.ed_value);
			TextView tv3 = (TextView) temp
					.findViewById(R.id.recruitment);
				
			inputs.add(ed);

			String unit = "";
			unit += "股票名称：" + m_rs[1].getUniString("stkname");
			unit += "(" + m_rs[1].getString("stkcode") + ") ";
			unit += "\n价格：" + m_rs[1].getString("price") + " 元";
			unit += " \n上限：" + m_rs[1].getString("maxqty") + " 股";
			unit += " \n最大可申购：" + m_rs[1].getString("maxbuy") + " 股 ";
			tv1.setText(unit);
			if (m_typeId != 1) {

				if (m_typeId == 0) {
					tv2.setText("申购股数：");
					tv3.setText("股");
				} else if (m_typeId == 2) {
					tv2.setText("资金比例：");
					tv3.setText("％");
				} else {
					tv2.setText("拟申购资金：");
					tv3.setText("元");
				}
			} else {
				// Equal-funds mode needs no per-stock value, so the field is hidden and
				// btn0OnClick skips it.
				ed.setVisibility(View.GONE);
			}
			m_rs[1].moveNext();
			taticItemContainer.addView(temp);
		}
		// Rewinds the cursor so the next rebuild, such as after another spinner choice, starts
		// from the first stock again.
		m_rs[1].moveFirst();
	}

	@Override
	public void btn0OnClick() {
		int size = inputs.size();

		m_param = "";

		if (m_typeId != 1) {

			for (int i = 0; i < size; i++) {
				EditText ed = inputs.get(i);
				// Every field adds a slot, even an empty one, so positions stay aligned with the
				// rows; inputs "100" and "200" give ",100,200", trimmed below to "100,200".
				m_param += "," + ed.getText();
			}
			if (!"".equals(m_param)) {
				m_param = m_param.substring(1);
			}
		}

		// 显示确认框
		Intent confirm = SystemHUB
				.genIntent(
						"subscribeconfirm",
						-1,
						"申购确认",
						"tc_mfuncno=100&tc_sfuncno=19&markets=&policyid="
								+ m_typeId + "&codes=" + m_stocks + "&"
								+ SystemHUB.m_tradeInfo + "&params=" + m_param,
						this);

		confirm.putExtra("money", m_money);
		confirm.putExtra("policy", tactic[m_typeId]);
		startActivityForResult(confirm, REDIRECT);
	}

	@Override
	public void btn1OnClick() {

	}
}
