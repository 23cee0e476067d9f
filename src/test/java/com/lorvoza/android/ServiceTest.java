/*
 * Checks the customer-service screens, reached from grid position 7 at nodes 120 and 122. The
 * tests check the command string the comm service last sent, the intents that were started and the
 * SysParameter records that the sales-centre choice writes: record 29 holds the comma list of
 * chosen centres and record 15 holds the default. Two tests swap one server function's reply with
 * whileAnswering only for a block, and its finally restores the usual handler even when an
 * assertion inside fails.
 */
package com.lorvoza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvoza.android.system.SystemHUB;
import com.lorvoza.android.ui.CustomerService;
import com.lorvoza.android.ui.ProvinceCenterList;
import com.lorvoza.android.ui.SalesCenterList;
import com.lorvoza.android.ui.SalesCenterSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;

import standin.RecordSet;
import standin.Reply;

/** Customer service, the branch network and the sales-centre choice against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest extends StandInTest {
	@Test
	public void customerServiceShowsContactsCallsBackAndSendsSms() throws Exception {
		MainFrame home = registerToHome(host, "13900000041");
		home.gridItemReact(7, 120);
		CustomerService cs = (CustomerService) host.waitFor(CustomerService.class, WAIT);
		// Waits for the district-centre section to show; the manager, hotline and sales-centre
		// sections must be visible by then.
		until(() -> cs.itemDistrictCenter.getVisibility() == View.VISIBLE);
		for (View section : new View[] { cs.itemManager, cs.itemHotline, cs.itemSalesCenter })
			assertEquals(View.VISIBLE, section.getVisibility());
		// The number read from the screen is used both for the callback command and for the SMS
		// address.
		String tel = cs.managerTel.getText().toString();

		cs.managerTel.performClick();
		// Clicking the number asks for a callback: the command sent carries function 21 and too=
		// that number.
		assertTrue(SystemHUB.getCommServ().m_strCmd.contains("tc_sfuncno=21&too=" + tel));
		until(() -> !cs.m_isPhone);
		// btn1 is pressed only once m_isPhone has cleared, and its command must carry function 31.
		cs.btn1.performClick();
		assertTrue(SystemHUB.getCommServ().m_strCmd.contains("tc_sfuncno=31"));
		until(() -> SystemHUB.RequestState == 2);

		cs.findViewById(R.id.cs_sms_btn).performClick();
		Intent sms = shadowOf(cs).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto://" + tel, sms.getDataString());

		String branch = cs.salesCenterInfo.getText().toString();
		cs.salesCenterInfo.performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// queryAdd, the address to look up, must end with the last character of the shown branch
		// text, which shows it was built from that text.
		assertTrue(cs.queryAdd.endsWith(branch.substring(branch.length() - 1)));
		// Item 1 followed by OK hands the address to another app. The service screen stays on top,
		// and the first outside intent carries &daddr= with the URL-encoded address.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.step();
		assertEquals(cs, host.top());
		assertTrue(host.otherApps.get(0).getDataString().endsWith("&daddr=" + URLEncoder.encode(cs.queryAdd)));
	}

	@Test
	public void branchNetworkListsRegionsProvincesAndBranches() throws Exception {
		MainFrame home = registerToHome(host, "13900000042");
		home.gridItemReact(7, 120);
		CustomerService cs = (CustomerService) host.waitFor(CustomerService.class, WAIT);
		cs.findViewById(R.id.cs_query_sales_branch).performClick();
		SalesCenterList regions = (SalesCenterList) host.waitFor(SalesCenterList.class, WAIT);
		// The server's usual data gives three regions. The first province of the first region
		// opens its branch list.
		until(() -> regions.districtList.getChildCount() == 3);
		ViewGroup first = (ViewGroup) regions.districtList.getChildAt(0).findViewById(R.id.province_list);
		first.getChildAt(0).performClick();
		ProvinceCenterList branches = (ProvinceCenterList) host.waitFor(ProvinceCenterList.class, WAIT);
		until(() -> branches.ctrListView.getChildCount() > 0);
		TextView name = (TextView) branches.ctrListView.getChildAt(0).findViewById(R.id.ctr_info_text);
		name.performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		String shown = name.getText().toString();
		// queryAdd is the name view's tag followed, in brackets, by the label's text before its
		// first "(". For example, tag "X" and label "A(123)" give "X(A)".
		assertEquals(name.getTag() + "(" + shown.substring(0, shown.indexOf('(')) + ")", branches.queryAdd);
	}

	@Test
	public void branchNetworkGroupsAProvinceWithoutRegion() throws Throwable {
		MainFrame home = registerToHome(host, "13900000044");
		home.gridItemReact(7, 120);
		CustomerService cs = (CustomerService) host.waitFor(CustomerService.class, WAIT);
		// Two provinces, one with a region and one whose region is a single space. The list must
		// show two groups, so the province with a blank region still forms a group of its own.
		RecordSet provinces = new RecordSet("service.provinces").column(RecordSet.INT, "provinceid", "省份编号")
				.column(RecordSet.UNICODE, "region", "区域").column(RecordSet.UNICODE, "province", "省份")
				.row(11, "华南区域", "广东").row(41, " ", "香港");
		whileAnswering(504, 32, Reply.ok(provinces), () -> {
			cs.findViewById(R.id.cs_query_sales_branch).performClick();
			SalesCenterList regions = (SalesCenterList) host.waitFor(SalesCenterList.class, WAIT);
			until(() -> regions.districtList.getChildCount() == 2);
		});
	}

	/** Add and set default do nothing while a list is empty: no centre came, none is chosen yet. */
	@Test
	public void salesCentreChoiceWithoutCentres() throws Throwable {
		MainFrame home = registerToHome(host, "13900000045");
		// Function 501/17 answers with an error record set inside the block, so no centre reaches
		// the screen.
		whileAnswering(501, 17, Reply.ok(RecordSet.error("暂无营业部")), () -> {
			home.gridItemReact(7, 122);
			SalesCenterSetting s = (SalesCenterSetting) host.waitFor(SalesCenterSetting.class, WAIT);
			until(() -> s.allCtr.getAdapter() != null);
			s.findViewById(R.id.add).performClick();
			s.findViewById(R.id.set_default).performClick();
			// Both records stay empty after add and set default.
			assertEquals("", SystemHUB.getParameter().getRecord(29));
			assertEquals("", SystemHUB.getParameter().getRecord(15));
		});
	}

	@Test
	public void salesCentreChoiceAddsSetsTheDefaultAndDeletes() throws Exception {
		MainFrame home = registerToHome(host, "13900000043");
		home.gridItemReact(7, 122);
		SalesCenterSetting s = (SalesCenterSetting) host.waitFor(SalesCenterSetting.class, WAIT);
		// The usual reply lists six centres.
		until(() -> s.allCtr.getAdapter() != null && s.allCtr.getAdapter().getCount() == 6);
		((EditText) s.findViewById(R.id.center_code)).setText("2101");
		// Searching for the typed code and adding it makes it the only chosen centre and also the
		// default. The name in record 16 is copied into record 28.
		s.findViewById(R.id.search).performClick();
		s.findViewById(R.id.add).performClick();
		assertEquals("2101", SystemHUB.getParameter().getRecord(29));
		assertEquals("2101", SystemHUB.getParameter().getRecord(15));
		String name = SystemHUB.getParameter().getRecord(16);
		assertEquals(name, SystemHUB.getParameter().getRecord(28));

		((EditText) s.findViewById(R.id.center_code)).setText("3101");
		s.findViewById(R.id.search).performClick();
		s.findViewById(R.id.add).performClick();
		// A second add appends to the comma list and becomes the new default.
		assertEquals("2101,3101", SystemHUB.getParameter().getRecord(29));
		assertEquals("3101", SystemHUB.getParameter().getRecord(15));
		// Selecting row 0 of the chosen list and pressing set default makes 2101 the default
		// again.
		s.selectedCtr.setSelection(0);
		s.findViewById(R.id.set_default).performClick();
		assertEquals("2101", SystemHUB.getParameter().getRecord(15));

		// Delete removes the selected centre, 2101 at row 0, and the default moves to the one that
		// is left.
		s.findViewById(R.id.delete).performClick();
		assertEquals("3101", SystemHUB.getParameter().getRecord(29));
		assertEquals("3101", SystemHUB.getParameter().getRecord(15));
		s.findViewById(R.id.delete).performClick();
		// Deleting the last centre must still leave record 29 non-empty.
		assertFalse(SystemHUB.getParameter().getRecord(29).isEmpty());
	}
}
