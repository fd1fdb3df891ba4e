package cz.zenrario.mobiles3;

import static cz.zenrario.mobiles3.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Issue 10: cash-in and cash-out documents, paying a document, the cash document list. */
@RunWith(RobolectricTestRunner.class)
public class CashDocTest {
	static final String POT01 = "{67B265FD-2DEA-4C2A-9B2B-62297233298D}";
	static final String SJL01 = "{8AFA0C5C-216C-4ECB-9BDF-DE1ACB19E1B2}";

	AppDriver app;

	@After
	public void tearDown() {
		if (app != null) app.close();
	}

	/**
	 * Waits until no transfer progress shows (an error may show before the wait starts). The first
	 * download in a JVM can take over a minute on a loaded machine, so it waits up to five.
	 */
	static void waitComm() throws Exception {
		long end = System.currentTimeMillis() + 300000;
		while (ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing())) {
			idle();
			assertTrue("transfer timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		idle();
	}

	/** AppDriver.ready() with the longer wait: stand-in, app, setup, download, login. */
	static AppDriver ready() throws Exception {
		AppDriver app = new AppDriver().startBackOffice().launch();
		press(DialogInterface.BUTTON_NEUTRAL); // info: no employees yet
		app.setupComm().menu(R.string.cmdComm, R.string.cmdCommDnl);
		waitComm();
		return app.login(EMPLOYEE, PASSWORD);
	}

	/** Goes to the top level of the navigation, then clicks the items given. */
	static void go(AppDriver app, int... ids) {
		while (true) {
			ListView lv = app.main.getListView();
			boolean sub = false;
			for (int i = 0; i < lv.getAdapter().getCount(); i++)
				if (((NavigItem) lv.getAdapter().getItem(i)).id == R.string.cmdBack) sub = true;
			if (!sub) break;
			app.menu(R.string.cmdBack);
		}
		app.menu(ids);
	}

	/** The header bar's OK button: the first one added, so the farthest from the title. */
	static void headerButton(Activity act) {
		ViewGroup hdr = (ViewGroup) act.findViewById(R.id.layTitleBar);
		View ok = null;
		for (int i = 0; i < hdr.getChildCount(); i++)
			if (hdr.getChildAt(i) instanceof ImageButton) ok = hdr.getChildAt(i);
		assertNotNull("no header button", ok);
		ok.performClick();
		idle();
	}

	/** Hands the result of a finished activity back to the one that started it. */
	static void returnTo(Activity caller, Activity act) {
		shadowOf(caller).receiveResult(act.getIntent(), shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
		idle();
	}

	/** Taps the row of a customer in the customer list. */
	static void tapCustomer(ActCustList cl, String guid) {
		ListView lv = ((HeaderList) cl.findViewById(R.id.hdrList)).getListView();
		int pos = -1;
		for (int i = 0; i < lv.getCount(); i++)
			if (guid.equals(DBase.getString((Cursor) lv.getItemAtPosition(i), "guid"))) pos = i;
		assertTrue("customer listed", pos >= 0);
		shadowOf(lv).performItemClick(pos);
		idle();
	}

	/** Taps the customer field, picks the customer in the list and hands the result back. */
	static void pickCustomer(Activity act, String guid) {
		act.findViewById(R.id.tvCustomer).performClick();
		ActCustList cl = started(act, ActCustList.class).get();
		tapCustomer(cl, guid);
		returnTo(act, cl);
	}

	/** Opens Cash > cash-in or cash-out from ActMain. */
	static ActCashDoc open(AppDriver app, int cmd) {
		go(app, R.string.cmdCash, cmd);
		return started(app.main, ActCashDoc.class).get();
	}

	/** OK in the header, Yes on the question; the result goes back to ActMain. */
	static void save(AppDriver app, Activity act) {
		headerButton(act);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue("saved and closed", act.isFinishing());
		returnTo(app.main, act);
	}

	/** A cash document made from ActMain: customer (or null), amount, note. Returns its Cash _id. */
	static int cash(AppDriver app, int cmd, String guid, String amount, String note) {
		ActCashDoc act = open(app, cmd);
		if (guid != null) pickCustomer(act, guid);
		type(act.getWindow().getDecorView(), R.id.etPrice, amount);
		if (note != null) type(act.getWindow().getDecorView(), R.id.etNote, note);
		save(app, act);
		return Integer.parseInt(AppDriver.str("SELECT max(_id) FROM Cash"));
	}

	/** Cash-in and cash-out: zero refused, numbers from the series, empty note takes the account name. */
	@Test
	public void cashInAndOut() throws Exception {
		app = ready();
		ActCashDoc in = open(app, R.string.cmdCashIn);
		pickCustomer(in, POT01);
		assertTrue(text(in, R.id.tvCustomer).startsWith("Potraviny U Mostu"));
		assertEquals("\u00dahrada faktury hotov\u011b", text(in, R.id.etNote));
		// a note that an account filled in follows the account; a typed note stays
		Spinner acc = (Spinner) in.findViewById(R.id.spPrKont);
		acc.setSelection(1);
		idle();
		assertEquals("Jin\u00fd p\u0159\u00edjem", text(in, R.id.etNote));
		type(in.getWindow().getDecorView(), R.id.etNote, "Vklad");
		acc.setSelection(0);
		idle();
		assertEquals("Vklad", text(in, R.id.etNote));
		type(in.getWindow().getDecorView(), R.id.etPrice, "0");
		headerButton(in);
		assertEquals(in.getString(R.string.errEnterPrice), alertText());
		press(DialogInterface.BUTTON_NEUTRAL);
		assertFalse(in.isFinishing());
		type(in.getWindow().getDecorView(), R.id.etPrice, "250.50");
		type(in.getWindow().getDecorView(), R.id.etVarSym, "777");
		save(app, in);
		assertEquals("11|PP260006|250.5|PP001|Vklad|777|" + POT01 + "|0|1",
				AppDriver.str("SELECT type||'|'||docNo||'|'||price||'|'||prKont||'|'||descr||'|'||varSym||'|'||custGUID||'|'||uploaded||'|'||emplID FROM Cash"));
		assertEquals("6", AppDriver.str("SELECT lastNo FROM DocNumber WHERE type=11"));

		int id = cash(app, R.string.cmdCashOut, null, "100", "Z\u00e1loha");
		assertEquals("12|PV260002|100.0|VP001|Z\u00e1loha", AppDriver.str("SELECT type||'|'||docNo||'|'||price||'|'||prKont||'|'||descr FROM Cash WHERE _id=" + id));
	}

	/** Pay a document: needs a customer; nothing to pay; list cancelled; the picked one fills and locks. */
	@Test
	public void payDocument() throws Exception {
		app = ready();
		ActCashDoc in = open(app, R.string.cmdCashIn);
		in.findViewById(R.id.btnSelDoc).performClick();
		idle();
		assertEquals(in.getString(R.string.errSelAddrFirst), alertText());
		press(DialogInterface.BUTTON_NEUTRAL);

		pickCustomer(in, SJL01);
		in.findViewById(R.id.btnSelDoc).performClick();
		waitComm();
		assertEquals(in.getString(R.string.msgNoDocKUhrade), alertText());
		press(DialogInterface.BUTTON_NEUTRAL);

		pickCustomer(in, POT01);
		in.findViewById(R.id.btnSelDoc).performClick();
		waitComm();
		press(DialogInterface.BUTTON_NEGATIVE); // cancel the list: editing comes back
		in.findViewById(R.id.btnSelDoc).performClick();
		waitComm();
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertTrue(dlg instanceof DlgHrazenyDokladList && dlg.isShowing());
		ListView lv = ((HeaderList) dlg.findViewById(R.id.hdrList)).getListView();
		assertEquals(1, lv.getCount()); // the invoice; the credit note is paid out by cash-out
		shadowOf(lv).performItemClick(0);
		idle();
		assertEquals(in.getString(R.string.msgPayDocument) + " FV260009?", alertText());
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(dlg.isShowing());
		assertEquals("FV260009 - " + in.getString(R.string.labelPayInv), text(in, R.id.etNote));
		assertEquals("260009", text(in, R.id.etVarSym));
		assertEquals(1452, GM.parseQty(text(in, R.id.etPrice)), 0.001);
		assertFalse(in.findViewById(R.id.etVarSym).isEnabled());
		assertFalse(in.findViewById(R.id.tvCustomer).isEnabled());
		save(app, in);
		assertEquals("501|1452.0|260009|" + POT01, AppDriver.str("SELECT invID||'|'||price||'|'||varSym||'|'||custGUID FROM Cash"));
	}

	static int pos(ActProdSel act, int prodId) {
		ListView lv = act.list.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().getItemId(i) == prodId) return i;
		return -1;
	}

	/** Taps a product row and types a quantity on the numpad it opens. */
	static void qty(ActProdSel act, int prodId, String qty) {
		shadowOf(act.list.getListView()).performItemClick(pos(act, prodId));
		idle();
		Dialog pad = ShadowDialog.getLatestDialog();
		pad.findViewById(R.id.btnClear).performClick();
		for (char ch : qty.toCharArray())
			pad.findViewById(DIGITS[ch - '0']).performClick();
		pad.findViewById(R.id.btnOK).performClick();
		idle();
	}

	static final int[] DIGITS = { R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9 };

	/** A context menu item for a row of a list screen, as the long press gives it. */
	static MenuItem rowItem(int id, final ListView lv, final int pos) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(lv.getChildAt(pos), pos, 0);
			}
		};
	}

	/** An invoice paid in cash creates its cash document; saving the invoice again reopens that one. */
	@Test
	public void cashDocFromInvoice() throws Exception {
		app = ready();
		go(app, R.string.cmdTrn, R.string.cmdTrnInvoice);
		ActCustList cl = started(app.main, ActCustList.class).get();
		tapCustomer(cl, POT01);
		press(DialogInterface.BUTTON_POSITIVE);
		returnTo(app.main, cl);
		ActTrnDoc inv = started(app.main, ActTrnDoc.class).get();
		qty(inv, 2, "10");
		headerButton(inv);
		ActTrnHdr hdr = started(inv, ActTrnHdr.class).get();
		Spinner sp = (Spinner) hdr.findViewById(R.id.spPaym);
		for (int i = 0; i < sp.getCount(); i++)
			if (((PayMethod) sp.getItemAtPosition(i)).createCashDoc) sp.setSelection(i);
		headerButton(hdr);
		returnTo(inv, hdr);
		press(DialogInterface.BUTTON_POSITIVE); // save the invoice
		assertEquals(inv.getString(R.string.msgConfirmCashCreate), alertText());
		press(DialogInterface.BUTTON_POSITIVE);
		ActCashDoc cash = started(inv, ActCashDoc.class).get();
		assertEquals("FV260015 - " + cash.getString(R.string.labelPayInv), text(cash, R.id.etNote));
		assertEquals("260015", text(cash, R.id.etVarSym));
		headerButton(cash);
		press(DialogInterface.BUTTON_POSITIVE);
		returnTo(inv, cash);
		assertTrue(inv.isFinishing());
		assertEquals(11, shadowOf(inv).getResultIntent().getIntExtra("type2", 0));
		String invId = AppDriver.str("SELECT _id FROM Invoice");
		assertEquals(invId + "|11|PP260006|1", AppDriver.str("SELECT invID||'|'||type||'|'||docNo||'|'||(price=(SELECT totPrice FROM Invoice)) FROM Cash"));

		// reopen: the invoice from the document list, changed and saved again
		returnTo(app.main, inv);
		go(app, R.string.cmdTrn, R.string.cmdTrnDocList);
		ActDocList list = started(app.main, ActDocList.class).get();
		ListView lv = ((HeaderList) list.findViewById(R.id.hdrList)).getListView();
		list.onContextItemSelected(rowItem(R.id.mnuEdit, lv, 0));
		inv = started(list, ActTrnDoc.class).get();
		qty(inv, 2, "12");
		headerButton(inv);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(inv.getString(R.string.msgConfirmCashEdit), alertText());
		press(DialogInterface.BUTTON_POSITIVE);
		cash = started(inv, ActCashDoc.class).get();
		headerButton(cash);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("1|PP260006|1", AppDriver.str("SELECT count(*)||'|'||docNo||'|'||(price=(SELECT totPrice FROM Invoice)) FROM Cash"));

		// with a sales receipt the cash document opens read-only from its invoice too
		DBase.db.execSQL("UPDATE Cash SET eetUctenka='{61534C41-8226-11D8-A637-005004EB2630}'");
		cash = Robolectric.buildActivity(ActCashDoc.class, new Intent(context(), ActCashDoc.class).putExtra("invID", Integer.parseInt(invId))).setup().get();
		assertFalse(cash.findViewById(R.id.etPrice).isEnabled());
	}

	static void setDate(ActDocList list, int viewId, GregorianCalendar dt) {
		list.findViewById(viewId).performClick();
		((DatePickerDialog) alert()).updateDate(dt.get(Calendar.YEAR), dt.get(Calendar.MONTH), dt.get(Calendar.DAY_OF_MONTH));
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/** The cash document list: browse, date filter, open read-only once uploaded, delete uploaded. */
	@Test
	public void cashDocList() throws Exception {
		app = ready();
		cash(app, R.string.cmdCashIn, POT01, "250", null);
		cash(app, R.string.cmdCashOut, null, "100", null);
		go(app, R.string.cmdCash, R.string.cmdCashDocList);
		ActDocList list = started(app.main, ActDocList.class).get();
		assertEquals("2", text(list, R.id.tvDocCnt));
		assertEquals(350, GM.parseQty(text(list, R.id.tvTotPrice)), 0.001);
		GregorianCalendar today = new GregorianCalendar(), yesterday = new GregorianCalendar();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		CheckBox chb = (CheckBox) list.findViewById(R.id.chbDateFilter);
		if (!chb.isChecked()) chb.performClick();
		setDate(list, R.id.tvDateFrom, yesterday);
		assertEquals("2", text(list, R.id.tvDocCnt));
		setDate(list, R.id.tvDateTo, yesterday);
		assertEquals("0", text(list, R.id.tvDocCnt));
		chb.performClick();
		assertEquals("2", text(list, R.id.tvDocCnt));
		chb.performClick();
		setDate(list, R.id.tvDateTo, today);
		setDate(list, R.id.tvDateFrom, today);
		assertEquals("2", text(list, R.id.tvDocCnt));

		// uploaded with a day of history: kept, opened read-only
		go(app, R.string.cmdSystem, R.string.cmdSetupComm);
		alert().findViewById(R.id.btnDocHistUp).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		go(app, R.string.cmdComm, R.string.cmdCommUpl);
		waitComm();
		go(app, R.string.cmdCash, R.string.cmdCashDocList);
		list = started(app.main, ActDocList.class).get();
		ListView lv = ((HeaderList) list.findViewById(R.id.hdrList)).getListView();
		assertEquals("2|1", AppDriver.str("SELECT count(*)||'|'||min(uploaded) FROM Cash"));
		assertEquals(2, lv.getCount());
		list.onContextItemSelected(rowItem(R.id.mnuEdit, lv, 0));
		ActCashDoc doc = started(list, ActCashDoc.class).get();
		assertTrue(doc.getTitle().toString().endsWith(doc.getString(R.string.labelExported)));
		assertFalse(doc.findViewById(R.id.etPrice).isEnabled());
		doc.onBackPressed();
		assertTrue(doc.isFinishing());

		shadowOf(list).clickMenuItem(R.id.mnuDelete);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("0", text(list, R.id.tvDocCnt));
		assertEquals("0", AppDriver.str("SELECT count(*) FROM Cash"));
	}

	/** Leaving an edited cash document asks first. */
	@Test
	public void leaveAsked() throws Exception {
		app = ready();
		ActCashDoc in = open(app, R.string.cmdCashIn);
		in.onBackPressed();
		assertEquals(in.getString(R.string.msgCancel), alertText());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(in.isFinishing());
		in.onBackPressed();
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(in.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(in).getResultCode());
	}
}
