/*
 * Exercises the customer screens from end to end. Each test starts from AppDriver.ready(), opens
 * the customer list or a trade entry through the main menu, and then drives the list, the
 * DlgCustDetail dialog and its edit dialogs by taps and key events. It checks the shown views, the
 * alerts, the Customer rows in the database and the intents the app starts. The helpers read
 * cursor columns of the list, collect header buttons and build context menu items that carry only
 * a row position. The ARES test also sends HTTP through a local AresServer via the proxy system
 * properties, and tearDown clears them again.
 */
package cz.zenrario.mobiles3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;

import stubs.AresServer;

/**
 * The Config annotation applies both shadows below to every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CustomerTest.RealTabHost.class, CustomerTest.RealTabSpec.class})
public class CustomerTest {
	// GUID of the customer at position 2 of the name-sorted list, the row that the tests tap and
	// then query by guid.
	static final String POT = "{67B265FD-2DEA-4C2A-9B2B-62297233298D}";

	/**
	 * Robolectric's ShadowTabHost answers getTabWidget() only when the TabHost's context is an
	 * Activity (null inside a Dialog), never switches the tab views, and its TabSpec shadow keeps
	 * the indicator from the real addTab; these shadows leave TabHost and TabSpec their own code.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	// Stays null when a test fails before ready() returns, which is why tearDown checks it.
	AppDriver app;

	@After
	public void tearDown() {
		// Runs after every test, so the proxy properties that aresLookup sets cannot redirect HTTP
		// in later tests in the same JVM.
		AresServer.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		if (app != null) app.close();
	}

	/** Customers > Customer list. */
	static ActCustList custList(AppDriver app) {
		app.menu(R.string.cmdCustView, R.string.cmdCustList);
		return AppDriver.started(app.main, ActCustList.class).get();
	}

	static ListView rows(Activity act) {
		// The rows sit in the ListView inside the HeaderList view, not in a list of the activity
		// itself.
		return ((HeaderList) act.findViewById(R.id.hdrList)).getListView();
	}

	/** The column values of the list's cursor rows. */
	static List<String> col(Activity act, String name) {
		ListView lv = rows(act);
		List<String> r = new ArrayList<>();
		for (int i = 0; i < lv.getCount(); i++) {
			// Each item is the list cursor moved to row i, so the column is read at that row;
			// getColumnIndexOrThrow fails the test if the column is missing.
			Cursor c = (Cursor) lv.getItemAtPosition(i);
			r.add(c.getString(c.getColumnIndexOrThrow(name)));
		}
		return r;
	}

	static void tap(Activity act, int pos) {
		shadowOf(rows(act)).performItemClick(pos);
		AppDriver.idle();
	}

	/** A context menu item as the list hands it over for the row at pos. */
	static MenuItem ctx(int id, final int pos) {
		return new RoboMenuItem(id) {
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
				// Carries no target view and an id of 0, only the position, so the handler under
				// test must find the row from the position alone.
				return new AdapterView.AdapterContextMenuInfo(null, pos, 0);
			}
		};
	}

	/** The header bar's image buttons, newest first. */
	static List<ImageButton> headerButtons(Activity act) {
		// Walks the title bar children in order and keeps only the image buttons; the tests use
		// index 0 to open an empty detail dialog for a new customer.
		ViewGroup bar = (ViewGroup) act.findViewById(R.id.layTitleBar);
		List<ImageButton> r = new ArrayList<>();
		for (int i = 0; i < bar.getChildCount(); i++)
			if (bar.getChildAt(i) instanceof ImageButton) r.add((ImageButton) bar.getChildAt(i));
		return r;
	}

	static DlgCustDetail detail() {
		Dialog d = ShadowDialog.getLatestDialog();
		// On failure the message includes the latest alert text, which shows what appeared instead
		// of the detail.
		assertTrue("detail shown, not: " + AppDriver.alertText(), d instanceof DlgCustDetail && d.isShowing());
		return (DlgCustDetail) d;
	}

	static String value(Dialog d, int tableId, int labelId) {
		// Labels are found by string-resource id inside the given table, so the same label id,
		// such as labelName, is kept apart on the delivery and invoice tabs by tableId.
		return ((TextView) d.findViewById(tableId).findViewById(labelId)).getText().toString();
	}

	/** Taps a value and types into its edit dialog, which stays open for a button. */
	static AlertDialog edit(Dialog d, int tableId, int labelId, String text) {
		d.findViewById(tableId).findViewById(labelId).performClick();
		AppDriver.idle();
		AlertDialog ed = AppDriver.alert();
		((EditText) shadowOf(ed).getView()).setText(text);
		return ed;
	}

	static void set(Dialog d, int tableId, int labelId, String text) {
		// Positive only stores the value in the detail dialog; the database changes after btnOK
		// and its confirmation.
		edit(d, tableId, labelId, text).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
	}

	static String msg(int id) {
		// Resolved through the application context, so no activity is needed.
		return AppDriver.context().getString(id);
	}

	/** B1: the list shows the downloaded customers sorted by name; a header tap sorts by city, a second one flips it. */
	@Test
	public void browseAndSort() throws Exception {
		app = AppDriver.ready();
		ActCustList act = custList(app);
		// The default order is by name.
		assertEquals(List.of("Hospoda Na Rohu s.r.o.", "Kiosek Mal\u00fd", "Potraviny U Mostu", "\u0160koln\u00ed j\u00eddelna L\u00ed\u0161e\u0148"), col(act, "name"));
		// Column headers use the label's string id as their view id, which is why findViewById is
		// given a string resource.
		View hdr = act.findViewById(R.string.labelCustCity);
		hdr.performClick();
		AppDriver.idle();
		assertEquals("Brno", col(act, "city").get(0));
		// A second tap on the same header reverses the order, so the other end of the city order
		// comes first.
		hdr.performClick();
		AppDriver.idle();
		assertEquals("\u0160lapanice", col(act, "city").get(0));
	}

	/** B2: All, Routed (route order), full text without text, a city; the last filter is kept. */
	@Test
	public void filters() throws Exception {
		app = AppDriver.ready();
		ActivityController<ActCustList> ctl;
		app.menu(R.string.cmdCustView, R.string.cmdCustList);
		ctl = AppDriver.started(app.main, ActCustList.class);
		ActCustList act = ctl.get();
		Spinner sp = (Spinner) act.findViewById(R.id.spFilter);
		assertEquals(5, sp.getCount()); // All, Routed, Fulltext, Brno, Slapanice
		// Position 1 lists only the routed customers, in route order rather than by name, so one
		// of the four is left out.
		sp.setSelection(1);
		AppDriver.idle();
		assertEquals(List.of("Potraviny U Mostu", "Hospoda Na Rohu s.r.o.", "\u0160koln\u00ed j\u00eddelna L\u00ed\u0161e\u0148"), col(act, "name"));
		// Full text without any search text keeps all four rows.
		sp.setSelection(2);
		AppDriver.idle();
		assertEquals(4, rows(act).getCount());
		// Position 4 is the second city, which matches one customer.
		sp.setSelection(4);
		AppDriver.idle();
		assertEquals(List.of("Kiosek Mal\u00fd"), col(act, "name"));
		sp.setSelection(0);
		AppDriver.idle();
		assertEquals(4, rows(act).getCount());
		// Position 3 is the first city, with three rows; as the last selection, it is the value
		// that pause() stores.
		sp.setSelection(3);
		AppDriver.idle();
		assertEquals(3, rows(act).getCount());
		// The filter is saved on pause, so the preference is read only after it.
		ctl.pause();
		assertEquals("Brno", PreferenceManager.getDefaultSharedPreferences(act).getString("cust_lastCity", ""));
	}

	/** B3: the search button asks for a text; the search intent shows the matches in the sort column. */
	@Test
	public void search() throws Exception {
		app = AppDriver.ready();
		app.menu(R.string.cmdCustView, R.string.cmdCustList);
		ActivityController<ActCustList> ctl = AppDriver.started(app.main, ActCustList.class);
		ActCustList act = ctl.get();
		// The button only asks for a text; the query itself arrives as an ACTION_SEARCH intent
		// delivered through newIntent.
		act.findViewById(R.id.btnSearch).performClick();
		AppDriver.idle();
		ctl.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, "rohu"));
		AppDriver.idle();
		assertEquals(List.of("Hospoda Na Rohu s.r.o."), col(act, "name"));
		Spinner sp = (Spinner) act.findViewById(R.id.spFilter);
		// The selected filter entry carries the query text, which shows that a search is active.
		assertTrue(sp.getSelectedItem().toString().contains("rohu"));
	}

	/** B4, C7: a new customer needs a name and an ICO; an invalid ICO asks; a duplicate ICO warns; saved with isNew. */
	@Test
	public void newCustomer() throws Exception {
		app = AppDriver.ready();
		ActCustList act = custList(app);
		headerButtons(act).get(0).performClick();
		AppDriver.idle();
		DlgCustDetail d = detail();
		set(d, R.id.tabDelivTable, R.string.labelCity, "Brno");
		d.findViewById(R.id.btnOK).performClick();
		AppDriver.idle();
		assertEquals(msg(R.string.errEnterName), AppDriver.alertText());
		AppDriver.press(DialogInterface.BUTTON_POSITIVE);
		set(d, R.id.tabDelivTable, R.string.labelName, "Nov\u00e1 firma");
		d.findViewById(R.id.btnOK).performClick();
		AppDriver.idle();
		assertEquals(msg(R.string.errEnterICO), AppDriver.alertText());
		AppDriver.press(DialogInterface.BUTTON_POSITIVE);
		// 27183042 fails the ICO check, so storing it asks first; Negative keeps the edit dialog
		// open for a correction.
		AlertDialog ed = edit(d, R.id.tabDelivTable, R.string.labelICO, "27183042");
		ed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		assertTrue(AppDriver.alertText().startsWith(msg(R.string.errICO)));
		AppDriver.press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(ed.isShowing());
		((EditText) shadowOf(ed).getView()).setText("27183041");
		ed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		d.findViewById(R.id.btnOK).performClick();
		AppDriver.idle();
		assertTrue(AppDriver.alertText().startsWith(msg(R.string.msgICOexist)));
		assertTrue(AppDriver.alertText().contains("Potraviny U Mostu"));
		AppDriver.press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(d.isShowing());
		// The row is found by name, while name2 and city2 hold the typed delivery values; isNew is
		// 1.
		assertEquals("Nov\u00e1 firma|Brno|27183041|1", AppDriver.str("SELECT name2||'|'||city2||'|'||ICO||'|'||isNew FROM Customer WHERE name=?", "Nov\u00e1 firma"));
		// The list now shows the new row as the fifth.
		assertEquals(5, rows(act).getCount());
	}

	/** C1-C3: an existing customer's delivery and invoice addresses and its debts. */
	@Test
	public void detailTabs() throws Exception {
		app = AppDriver.ready();
		ActCustList act = custList(app);
		tap(act, 2); // Potraviny U Mostu
		DlgCustDetail d = detail();
		assertEquals("Mosteck\u00e1 14", value(d, R.id.tabDelivTable, R.string.labelStreet));
		assertEquals("27183041", value(d, R.id.tabDelivTable, R.string.labelICO));
		assertEquals("2001234567/2010", value(d, R.id.tabDelivTable, R.string.labelBankAccnt));
		// Switching tabs works here only through the RealTabHost and RealTabSpec shadows.
		TabHost th = (TabHost) d.findViewById(android.R.id.tabhost);
		assertEquals(3, th.getTabWidget().getTabCount());
		th.setCurrentTab(1);
		// setCurrentTab makes the invoice content visible; its table keeps its own name and
		// street.
		assertEquals(View.VISIBLE, d.findViewById(R.id.tabInv).getVisibility());
		assertEquals("Jana Vesel\u00e1", value(d, R.id.tabInvTable, R.string.labelName));
		assertEquals("Kotl\u00e1\u0159sk\u00e1 8", value(d, R.id.tabInvTable, R.string.labelStreet));
		th.setCurrentTab(2);
		assertEquals(View.VISIBLE, d.findViewById(R.id.tabDebt).getVisibility());
		// row() asks the adapter for the row view and text() reads one column by id; amounts go
		// through GM.formatQty so the expected text uses the app's own number format.
		View tot = row((ListView) d.findViewById(R.id.tab3listTot), 0);
		assertEquals(GM.formatQty(1452), text(tot, R.id.colDebtTot));
		assertEquals("2.12.2026", text(tot, R.id.colDtLastVisit));
		ListView docs = (ListView) d.findViewById(R.id.tab3list);
		assertEquals(1, docs.getCount());
		View doc = row(docs, 0);
		assertEquals("FV260009", text(doc, R.id.colDocNo));
		assertEquals("18.11.2026", text(doc, R.id.colDtCreate));
		assertEquals(GM.formatQty(1452), text(doc, R.id.colToPay));
		assertEquals("2.12.2026", text(doc, R.id.colDtDue));
	}

	static View row(ListView lv, int pos) {
		// A null convertView makes the adapter build a new view for each call.
		return lv.getAdapter().getView(pos, null, lv);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** C4, C7: edited fields are saved after the confirmation and marked isNew, which Upload selects. */
	@Test
	public void editAndSave() throws Exception {
		app = AppDriver.ready();
		ActCustList act = custList(app);
		tap(act, 2);
		DlgCustDetail d = detail();
		set(d, R.id.tabDelivTable, R.string.labelTel, "777888999");
		set(d, R.id.tabInvTable, R.string.labelStreet, "Nov\u00e1 5");
		assertEquals("777888999", value(d, R.id.tabDelivTable, R.string.labelTel));
		d.findViewById(R.id.btnOK).performClick();
		AppDriver.idle();
		// OK with changes asks msgConfirm; Positive writes the row and closes the dialog.
		assertEquals(msg(R.string.msgConfirm), AppDriver.alertText());
		AppDriver.press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(d.isShowing());
		assertEquals("777888999|Nov\u00e1 5|1", AppDriver.str("SELECT phone||'|'||street2||'|'||isNew FROM Customer WHERE guid=?", POT));
		// The list is finished, then Back returns to the top menu before Communication > Upload.
		act.finish();
		app.menu(R.string.cmdBack, R.string.cmdComm, R.string.cmdCommUpl);
		AppDriver.waitForProgress();
		// Upload writes MoneyFrom1.xml into outDir; the file is read as windows-1250 so that any
		// accented text decodes.
		String money = new String(java.nio.file.Files.readAllBytes(app.outDir.resolve("MoneyFrom1.xml")), "windows-1250");
		assertTrue(money, money.contains("777888999"));
		// After the upload, isNew is 0 again.
		assertEquals("0", AppDriver.str("SELECT isNew FROM Customer WHERE guid=?", POT));
	}

	/** C8: leaving with changes asks; No keeps the dialog, Yes drops the changes. */
	@Test
	public void leaveUnsaved() throws Exception {
		app = AppDriver.ready();
		ActCustList act = custList(app);
		tap(act, 2);
		DlgCustDetail d = detail();
		set(d, R.id.tabDelivTable, R.string.labelName, "Jin\u00e9 jm\u00e9no");
		// Back with an unsaved change asks msgCancel; Negative keeps the dialog and its edits.
		d.onBackPressed();
		AppDriver.idle();
		assertEquals(msg(R.string.msgCancel), AppDriver.alertText());
		AppDriver.press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(d.isShowing());
		d.onBackPressed();
		AppDriver.idle();
		AppDriver.press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(d.isShowing());
		// Yes drops the change: the name is the same as before and isNew is still 0.
		assertEquals("Potraviny U Mostu|0", AppDriver.str("SELECT name||'|'||isNew FROM Customer WHERE guid=?", POT));
	}

	/** C5: ARES fills both addresses and the DIC for a known ICO and says not found for another. */
	@Test
	public void aresLookup() throws Exception {
		// Starts the server on a free port with its answers from ares.txt; the proxy properties
		// are set before the app starts, so the app's plain HTTP requests reach this local server.
		int port = AresServer.start(0, Paths.get("stubs/data/ares.txt"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		app = AppDriver.ready();
		ActCustList act = custList(app);
		headerButtons(act).get(0).performClick();
		AppDriver.idle();
		DlgCustDetail d = detail();
		// Neutral in the ICO edit dialog starts the lookup, which shows a progress dialog, hence
		// waitForProgress.
		edit(d, R.id.tabDelivTable, R.string.labelICO, "28765435").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AppDriver.waitForProgress();
		assertEquals("Peka\u0159stv\u00ed Zlat\u00fd klas s.r.o.", value(d, R.id.tabDelivTable, R.string.labelName));
		assertEquals("Na Pankr\u00e1ci 1683/127", value(d, R.id.tabDelivTable, R.string.labelStreet));
		assertEquals("Praha 4", value(d, R.id.tabDelivTable, R.string.labelCity));
		assertEquals("14000", value(d, R.id.tabDelivTable, R.string.labelZip));
		// The DIC is CZ followed by the ICO, and the invoice tab receives the same name, street
		// and city.
		assertEquals("CZ28765435", value(d, R.id.tabDelivTable, R.string.labelDIC));
		assertEquals("Peka\u0159stv\u00ed Zlat\u00fd klas s.r.o.", value(d, R.id.tabInvTable, R.string.labelName));
		assertEquals("Na Pankr\u00e1ci 1683/127", value(d, R.id.tabInvTable, R.string.labelStreet));
		assertEquals("Praha 4", value(d, R.id.tabInvTable, R.string.labelCity));
		// An ICO that the server does not know ends in errAresNotFound, followed by the ICO and an
		// exclamation mark.
		edit(d, R.id.tabDelivTable, R.string.labelICO, "45274649").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AppDriver.waitForProgress();
		assertEquals(msg(R.string.errAresNotFound) + " 45274649!", AppDriver.alertText());
	}

	/** B8-B10, C6: call, SMS and map hand the customer's number or address to other apps. */
	@Test
	public void callSmsMap() throws Exception {
		app = AppDriver.ready();
		ActCustList act = custList(app);
		// Only position 2 is passed; each item starts an activity, which getNextStartedActivity
		// reads back and removes from the queue of started activities.
		act.onContextItemSelected(ctx(R.id.mnuPhoneCall, 2));
		Intent i = shadowOf(app.main.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, i.getAction());
		assertEquals(Uri.parse("tel:543210987"), i.getData());
		act.onContextItemSelected(ctx(R.id.mnuSendSMS, 2));
		i = shadowOf(app.main.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(Uri.parse("sms:543210987"), i.getData());
		act.onContextItemSelected(ctx(R.id.mnuShowInMap, 2));
		i = shadowOf(app.main.getApplication()).getNextStartedActivity();
		// The map query joins the street and the city with a comma.
		assertEquals("geo:0,0?q=Mosteck\u00e1 14,Brno", i.getData().toString());
		tap(act, 2);
		DlgCustDetail d = detail();
		// Neutral in the phone edit dialog calls the typed number, not the stored one.
		edit(d, R.id.tabDelivTable, R.string.labelTel, "602111222").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AppDriver.idle();
		i = shadowOf(app.main.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, i.getAction());
		assertEquals(Uri.parse("tel:602111222"), i.getData());
	}

	/** B7: Trade > Invoice picks a customer after a question, and the invoice starts for it. */
	@Test
	public void pickForDocument() throws Exception {
		app = AppDriver.ready();
		app.menu(R.string.cmdTrn, R.string.cmdTrnInvoice);
		ActCustList act = AppDriver.started(app.main, ActCustList.class).get();
		tap(act, 2);
		// When the list is opened for a document, a tap asks msgStartDoc instead of opening the
		// detail.
		assertTrue(AppDriver.alertText().startsWith(msg(R.string.msgStartDoc)));
		AppDriver.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(act.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		// The result is handed back to ActMain by hand; ActMain then starts ActTrnDoc with the
		// customer GUID in cust and type 1.
		shadowOf(app.main).receiveResult(act.getIntent(), Activity.RESULT_OK, shadowOf(act).getResultIntent());
		Intent doc = shadowOf(app.main).getNextStartedActivity();
		assertEquals(ActTrnDoc.class.getName(), doc.getComponent().getClassName());
		assertEquals(POT, doc.getStringExtra("cust"));
		assertEquals(1, doc.getIntExtra("type", 0));
	}

	/** B11: a Honeywell scan key starts the scanner; a known code opens the customer, an unknown one says so. */
	@Test
	public void findByScan() throws Exception {
		app = AppDriver.ready();
		ActCustList act = custList(app);
		// A key event with this key code starts the scanner activity with
		// ScannerHoneywell.SCAN_ACTION.
		act.onKeyDown(0, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, 0, 0, 0, 0, 0x57));
		Intent scan = shadowOf(act).getNextStartedActivity();
		assertEquals(ScannerHoneywell.SCAN_ACTION, scan.getAction());
		// The code arrives in the barcode-data extra; a known code opens that customer's detail.
		shadowOf(act).receiveResult(scan, -9999, new Intent().putExtra(ScannerHoneywell.EXTRA_RESULT_BARCODE_DATA, "POT01"));
		AppDriver.idle();
		assertEquals("Potraviny U Mostu", value(detail(), R.id.tabDelivTable, R.string.labelName));
		detail().dismiss();
		shadowOf(act).receiveResult(scan, -9999, new Intent().putExtra(ScannerHoneywell.EXTRA_RESULT_BARCODE_DATA, "XX99"));
		AppDriver.idle();
		assertTrue(AppDriver.alertText().startsWith(msg(R.string.errCustNotFound)));
	}

	/** Customer.checkICO: weighted modulo 11, remainders 0 and 1 give check digits 1 and 0, 8 digits only. */
	@Test
	public void icoCheck() {
		// With weights 8 down to 2 on the first seven digits, 27183041 sums to
		// 16+49+6+40+12+0+8=131, remainder 10, check digit 11-10=1, which matches the last digit.
		assertTrue(Customer.checkICO("27183041"));
		assertFalse(Customer.checkICO("27183042"));
		assertTrue(Customer.checkICO("00000001"));
		assertFalse(Customer.checkICO("00000000"));
		// Only the 3 is weighted, 3*4=12, remainder 1, so the check digit must be 0.
		assertTrue(Customer.checkICO("00003000"));
		// Seven digits and null both give false instead of throwing.
		assertFalse(Customer.checkICO("2718304"));
		assertFalse(Customer.checkICO(null));
	}
}
