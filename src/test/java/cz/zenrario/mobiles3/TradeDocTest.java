package cz.zenrario.mobiles3;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Issue 8: trade documents, run from the app's start on the back-office stand-in's data. */
@RunWith(RobolectricTestRunner.class)
public class TradeDocTest {
	static final String SHOP = "Potraviny U Mostu"; // price level VO, no discount, 14 days
	static final String PUB = "Hospoda Na Rohu s.r.o."; // VO^VIP, 2 %, 21 days
	static final String MAIN_STOCK = "Hlavn\u00ed sklad", CAR = "Auto Brno";
	static final int[] DIGITS = { R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4,
			R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9 };

	AppDriver app;

	@After
	public void tearDown() {
		if (app != null) app.close();
	}

	// ---- driving the screens ----

	static void idle() {
		AppDriver.idle();
	}

	static ListView rows(Activity act) {
		return ((HeaderList) act.findViewById(R.id.hdrList)).getListView();
	}

	static int pos(ListView lv, String col, Object val) {
		for (int i = 0; i < lv.getCount(); i++) {
			Cursor c = (Cursor) lv.getItemAtPosition(i);
			if (String.valueOf(val).equals(c.getString(c.getColumnIndexOrThrow(col)))) return i;
		}
		fail(col + "=" + val + " not listed");
		return -1;
	}

	/** Taps the list row whose column col holds val. */
	static void tap(Activity act, String col, Object val) {
		ListView lv = rows(act);
		int p = pos(lv, col, val);
		lv.performItemClick(null, p, lv.getItemIdAtPosition(p));
		idle();
	}

	static void longTap(Activity act, String col, Object val) {
		ListView lv = rows(act);
		int p = pos(lv, col, val);
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, p, lv.getItemIdAtPosition(p));
		idle();
	}

	/** A context menu item on a list row, as the framework hands it to the screen. */
	static RoboMenuItem menuItem(int id, View row, int p) {
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, p, p);
		RoboMenuItem mi = new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
		return mi;
	}

	/** Hands the result of a finished screen back to the screen that started it. */
	static void back(Activity act, Activity caller) {
		assertTrue(act.getClass().getSimpleName() + " still open", act.isFinishing());
		shadowOf(caller).receiveResult(act.getIntent(), shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
		idle();
	}

	static <T extends Activity> T started(Activity from, Class<T> cls) {
		return AppDriver.started(from, cls).get();
	}

	/** Clicks the header-bar button with the given icon (OK, header doc). */
	static void hdrButton(Activity act, int icon) {
		ViewGroup bar = (ViewGroup) act.findViewById(R.id.layTitleBar);
		for (int i = 0; i < bar.getChildCount(); i++) {
			View v = bar.getChildAt(i);
			if (v instanceof ImageButton && shadowOf(((ImageButton) v).getDrawable()).getCreatedFromResId() == icon) {
				v.performClick();
				idle();
				return;
			}
		}
		fail("no header button");
	}

	static boolean hasHdrButton(Activity act, int icon) {
		ViewGroup bar = (ViewGroup) act.findViewById(R.id.layTitleBar);
		for (int i = 0; i < bar.getChildCount(); i++)
			if (bar.getChildAt(i) instanceof ImageButton
					&& shadowOf(((ImageButton) bar.getChildAt(i)).getDrawable()).getCreatedFromResId() == icon) return true;
		return false;
	}

	static void select(View sp0, String label) {
		Spinner sp = (Spinner) sp0;
		for (int i = 0; i < sp.getCount(); i++)
			if (sp.getItemAtPosition(i).toString().startsWith(label)) {
				sp.setSelection(i);
				idle();
				return;
			}
		fail(label + " not offered");
	}

	static void filter(Activity act, int value) {
		Spinner sp = (Spinner) act.findViewById(R.id.spFilter);
		for (int i = 0; i < sp.getCount(); i++)
			if (((SpinnerInt) sp.getItemAtPosition(i)).value == value) {
				sp.setSelection(i);
				idle();
				return;
			}
		fail("filter " + value);
	}

	/** Trade > cmd; the customer picked when the document asks for one; the document screen. */
	ActivityController<ActTrnDoc> newDoc(int cmd, String cust) {
		app.menu(R.string.cmdTrn, cmd);
		if (cust != null) {
			ActCustList cl = started(app.main, ActCustList.class);
			tap(cl, "name", cust);
			AppDriver.press(BUTTON_POSITIVE); // msgStartDoc
			back(cl, app.main);
		}
		app.menu(R.string.cmdBack);
		return AppDriver.started(app.main, ActTrnDoc.class);
	}

	static DlgNumpad numpad(Activity doc, int prodId) {
		tap(doc, "_id", prodId);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue("numpad", d instanceof DlgNumpad && d.isShowing());
		return (DlgNumpad) d;
	}

	static void keys(Dialog d, String s) {
		for (char ch : s.toCharArray())
			d.findViewById(ch == '.' ? R.id.btnDot : DIGITS[ch - '0']).performClick();
	}

	static void ok(Dialog d) {
		d.findViewById(R.id.btnOK).performClick();
		idle();
	}

	/** Taps the product, types the quantity on the numpad, OK. */
	static void line(Activity doc, int prodId, String qty) {
		DlgNumpad n = numpad(doc, prodId);
		keys(n, qty);
		ok(n);
	}

	/** Header OK, the header dialog if it was never filled, the confirmation: saved. */
	void save(ActTrnDoc doc, boolean hdrFirst) {
		hdrButton(doc, R.drawable.ic_dialog_ok);
		if (hdrFirst) {
			ActTrnHdr hdr = started(doc, ActTrnHdr.class);
			hdrButton(hdr, R.drawable.ic_dialog_ok);
			back(hdr, doc);
		}
		AppDriver.press(BUTTON_POSITIVE);
		back(doc, app.main);
	}

	static void pickDate(Activity act, int tv, Calendar cal) {
		act.findViewById(tv).performClick();
		idle();
		DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dp.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		dp.getButton(BUTTON_POSITIVE).performClick();
		idle();
	}

	static String q(String sql) {
		Cursor c = DBase.db.rawQuery(sql, null);
		try {
			if (!c.moveToFirst()) return null;
			StringBuilder sb = new StringBuilder();
			do {
				if (sb.length() > 0) sb.append('|');
				for (int i = 0; i < c.getColumnCount(); i++) {
					String v = c.getString(i);
					if (c.getType(i) == Cursor.FIELD_TYPE_FLOAT && c.getDouble(i) == Math.rint(c.getDouble(i)))
						v = String.valueOf((long) c.getDouble(i));
					sb.append(i == 0 ? "" : ";").append(v);
				}
			} while (c.moveToNext());
			return sb.toString();
		} finally {
			c.close();
		}
	}

	static String store(int prod, int stock) {
		return q("SELECT qty, serials FROM Store WHERE prodID=" + prod + " AND stockID=" + stock);
	}

	static String day(Calendar c) {
		return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
	}

	static String day(String secs) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(Long.parseLong(secs) * 1000);
		return day(c);
	}

	static Calendar inDays(int n) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, n);
		return c;
	}

	/** Free serial entry: btnAddSerial, the serial typed, OK. */
	static void typeSerial(DlgNumpad n, String serial) {
		n.findViewById(R.id.btnAddSerial).performClick();
		idle();
		AlertDialog dlg = AppDriver.alert();
		AppDriver.type(dlg.findViewById(R.id.etText).getRootView(), R.id.etText, serial);
		dlg.getButton(BUTTON_POSITIVE).performClick();
		idle();
	}

	// ---- jobs ----

	/** A11, G1-G4, G6, G8, M1-M5, M7, M8, L1, A37: a new invoice with several kinds of line. */
	@Test
	public void invoice() throws Exception {
		app = AppDriver.ready();
		ActivityController<ActTrnDoc> ctl = newDoc(R.string.cmdTrnInvoice, SHOP);
		ActTrnDoc doc = ctl.get();
		select(doc.findViewById(R.id.spStock), MAIN_STOCK);
		// groups, then a full-text search
		filter(doc, 2);
		assertEquals(2, rows(doc).getCount());
		ctl.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "voda"));
		idle();
		assertEquals(1, rows(doc).getCount());
		filter(doc, ActProdSel.FILTER_ALL);
		// quantity at the customer's price level
		line(doc, 2, "5");
		// another price level
		DlgNumpad n = numpad(doc, 3);
		select(n.findViewById(R.id.spPriceLevel), "VIP");
		keys(n, "2");
		ok(n);
		// a typed price
		n = numpad(doc, 4);
		keys(n, "3");
		n.findViewById(R.id.tvPrice).performClick();
		n.findViewById(R.id.btnClear).performClick();
		keys(n, "25");
		ok(n);
		// a return
		n = numpad(doc, 1);
		((CheckBox) n.findViewById(R.id.chbReturn)).setChecked(true);
		keys(n, "2");
		ok(n);
		// serials picked from the list, one deleted again
		n = numpad(doc, 5);
		for (int i = 0; i < 2; i++) {
			n.findViewById(R.id.btnAddSerial).performClick();
			idle();
			AlertDialog pick = AppDriver.alert();
			shadowOf(pick).clickOnItem(0);
			idle();
		}
		n.onMenuItemClick(menuItem(R.id.mnuDelete, null, 0));
		assertEquals("1", ((TextView) n.findViewById(R.id.tvQty)).getText().toString());
		ok(n);
		// product detail, then a line changed
		longTap(doc, "_id", 2);
		assertTrue(ShadowDialog.getLatestDialog() instanceof DlgProdDetail);
		ShadowDialog.getLatestDialog().dismiss();
		idle();
		line(doc, 2, "4");
		assertEquals("5", AppDriver.text(doc, R.id.tvLineCnt));

		save(doc, true);
		assertEquals("15", q("SELECT lastNo FROM DocNumber WHERE type=1"));
		String id = q("SELECT _id FROM Invoice WHERE docNo='FV260015' AND type=1 AND custGUID='{67B265FD-2DEA-4C2A-9B2B-62297233298D}'");
		assertNotNull(id);
		assertEquals("1;2;1;1;|2;4;0;1;VO|3;2;0;1;VIP|4;3;0;1;|5;1;0;1;VO",
				q("SELECT prodID, qty, returnItem, stockID, priceLevel FROM InvLine WHERE invID=" + id + " ORDER BY prodID"));
		assertEquals("10.9;84.9;25;KV2602", q("SELECT (SELECT unitPrice FROM InvLine WHERE prodID=2), (SELECT unitPrice FROM InvLine WHERE prodID=3),"
				+ " (SELECT unitPrice FROM InvLine WHERE prodID=4), (SELECT serials FROM InvLine WHERE prodID=5)"));
		assertEquals("122.5;", store(1, 1));
		assertEquals("236;", store(2, 1));
		assertEquals("2;KV2601^KV2603", store(5, 1).replace(";^", ";"));
		assertEquals("40;", store(4, 2)); // the other stock untouched
		// no printer set up: nothing is asked after the save
		assertFalse(AppDriver.alert() != null && AppDriver.alert().isShowing());
	}

	/** A16, G8: a cash sale, no customer, from the first stock; EET does not apply here. */
	@Test
	public void cashSale() throws Exception {
		app = AppDriver.ready();
		ActTrnDoc doc = newDoc(R.string.cmdTrnCashSale, null).get();
		assertEquals(CAR, ((Spinner) doc.findViewById(R.id.spStock)).getSelectedItem().toString());
		line(doc, 2, "3");
		line(doc, 4, "2");
		save(doc, false);
		String id = q("SELECT _id FROM Invoice WHERE type=2 AND docNo='PH260032' AND eetUctenka IS NULL");
		assertNotNull(id);
		assertEquals("2;3;12.9|4;2;19.9", q("SELECT prodID, qty, unitPrice FROM InvLine WHERE invID=" + id + " ORDER BY prodID"));
		assertEquals("45;", store(2, 2));
		assertEquals("38;", store(4, 2));
		assertEquals("79", q("SELECT totPrice FROM Invoice WHERE _id=" + id));
	}

	/** A12, M5 (free entry): a credit note takes goods back into the store, prices negative. */
	@Test
	public void creditNote() throws Exception {
		app = AppDriver.ready();
		ActTrnDoc doc = newDoc(R.string.cmdTrnCreditNote, PUB).get();
		filter(doc, ActProdSel.FILTER_ALL);
		DlgNumpad n = numpad(doc, 5);
		typeSerial(n, "KV9999");
		ok(n);
		line(doc, 3, "1");
		save(doc, true);
		String id = q("SELECT _id FROM Invoice WHERE type=3 AND docNo='DB260003' AND discRate=2");
		assertNotNull(id);
		assertEquals("3;1;-99.9;|5;1;-4990;KV9999", q("SELECT prodID, qty, unitPrice, serials FROM InvLine WHERE invID=" + id + " ORDER BY prodID"));
		assertEquals("2;KV2604^KV9999", store(5, 2).replace(";^", ";"));
		assertEquals("13;", store(3, 2));
	}

	/** A13: an order writes its lines and leaves the store alone. */
	@Test
	public void order() throws Exception {
		app = AppDriver.ready();
		ActTrnDoc doc = newDoc(R.string.cmdTrnOrder, PUB).get();
		select(doc.findViewById(R.id.spStock), MAIN_STOCK);
		line(doc, 2, "10");
		line(doc, 7, "5");
		save(doc, true);
		String id = q("SELECT _id FROM Invoice WHERE type=4 AND docNo='OB260008'");
		assertNotNull(id);
		assertEquals("2;10;VO|7;5;", q("SELECT prodID, qty, priceLevel FROM InvLine WHERE invID=" + id + " ORDER BY prodID"));
		assertEquals("240;", store(2, 1));
	}

	/** A14, G7, H1-H3, H5-H10: a delivery note whose header is edited before the save. */
	@Test
	public void deliveryNoteWithHeader() throws Exception {
		app = AppDriver.ready();
		ActTrnDoc doc = newDoc(R.string.cmdTrnDelivery, SHOP).get();
		line(doc, 2, "2");
		line(doc, 4, "1");
		hdrButton(doc, R.drawable.ic_dialog_doc);
		ActTrnHdr hdr = started(doc, ActTrnHdr.class);
		// another customer
		hdr.findViewById(R.id.tvCustomer).performClick();
		idle();
		ActCustList cl = started(hdr, ActCustList.class);
		tap(cl, "name", PUB);
		back(cl, hdr);
		assertTrue(AppDriver.text(hdr, R.id.tvCustomer).startsWith(PUB));
		AppDriver.type(hdr.getWindow().getDecorView(), R.id.etNote, "Zadn\u00ed vchod");
		AppDriver.type(hdr.getWindow().getDecorView(), R.id.etSrcDocNo, "OBJ-77");
		assertFalse(AppDriver.text(hdr, R.id.tvDtAccnt).equals(AppDriver.text(hdr, R.id.tvDtDueDeliv)));
		// cash payment: no due days, the customer's discount
		select(hdr.findViewById(R.id.spPaym), "Hotov");
		assertEquals(AppDriver.text(hdr, R.id.tvDtAccnt), AppDriver.text(hdr, R.id.tvDtDueDeliv));
		assertEquals("2.00", AppDriver.text(hdr, R.id.etDisc));
		AppDriver.type(hdr.getWindow().getDecorView(), R.id.etDisc, "5");
		pickDate(hdr, R.id.tvDtAccnt, inDays(1));
		pickDate(hdr, R.id.tvDtDueDeliv, inDays(10));
		select(hdr.findViewById(R.id.spZakazka), "AKCE26");
		select(hdr.findViewById(R.id.spStredisko), "20");
		hdrButton(hdr, R.drawable.ic_dialog_ok);
		back(hdr, doc);
		save(doc, false);
		String[] r = q("SELECT _id, custGUID, descr, srcDocNo, paymID, discRate, contractID, stred, accDate, dueDate, docNo"
				+ " FROM Invoice WHERE type=7").split(";");
		assertEquals("{EA467282-8638-43BE-91A8-034A87045E4C};Zadn\u00ed vchod;OBJ-77;1;5;2;20;DL260016",
				String.join(";", r[1], r[2], r[3], r[4], r[5], r[6], r[7], r[10]));
		assertEquals(day(inDays(1)), day(r[8]));
		assertEquals(day(inDays(10)), day(r[9]));
		// 2 x 10.9 + 16.9 (the first customer's level) less 5 %
		assertEquals("36.76", q("SELECT sum(qty * unitPrice * 0.95) FROM InvLine WHERE invID=" + r[0]).substring(0, 5));
		assertEquals("46;", store(2, 2));
	}

	/** A15: a received delivery note adds to the store, with a decimal quantity and a serial scanned after the screen turned. */
	@Test
	public void deliveryIn() throws Exception {
		app = AppDriver.ready();
		ActTrnDoc doc = newDoc(R.string.cmdTrnDelivIn, SHOP).get();
		filter(doc, ActProdSel.FILTER_ALL);
		line(doc, 1, "10.5");
		DlgNumpad n = numpad(doc, 6);
		doc.onConfigurationChanged(new Configuration(doc.getResources().getConfiguration()));
		doc.onBarCode("MX8801");
		idle();
		ok(n);
		save(doc, false);
		String id = q("SELECT _id FROM Invoice WHERE type=13 AND docNo='PD260001'");
		assertNotNull(id);
		assertEquals("35.5;", store(1, 2));
		assertEquals("2;MX7703^MX8801", store(6, 2).replace(";^", ";"));
	}

	/** Rules: delivery date before creation, store quantity, minimum price, header before save, cash document. */
	@Test
	public void rules() throws Exception {
		app = AppDriver.ready();
		// an order delivered yesterday is refused
		ActTrnDoc order = newDoc(R.string.cmdTrnOrder, PUB).get();
		hdrButton(order, R.drawable.ic_dialog_doc);
		ActTrnHdr hdr = started(order, ActTrnHdr.class);
		pickDate(hdr, R.id.tvDtDueDeliv, inDays(-1));
		hdrButton(hdr, R.drawable.ic_dialog_ok);
		assertEquals(app.main.getString(R.string.errDtDeliv), AppDriver.alertText());
		assertFalse(hdr.isFinishing());
		AppDriver.press(BUTTON_POSITIVE);
		hdr.finish();
		order.finish();
		// the back office names a minimum price list
		DBase.db.execSQL("UPDATE Config SET minPricePL='VO'");
		CoApp.init(CoApp.empl);
		ActTrnDoc doc = newDoc(R.string.cmdTrnInvoice, SHOP).get();
		// more than the store holds
		line(doc, 2, "50");
		assertTrue(AppDriver.alertText().startsWith(app.main.getString(R.string.msgMaxQty)));
		AppDriver.press(BUTTON_POSITIVE);
		// below the minimum price: refused, the numpad stays
		DlgNumpad n = numpad(doc, 4);
		n.findViewById(R.id.tvPrice).performClick();
		n.findViewById(R.id.btnClear).performClick();
		keys(n, "9");
		ok(n);
		assertTrue(AppDriver.alertText().startsWith(app.main.getString(R.string.msgMinPriceIs)));
		assertTrue(n.isShowing());
		AppDriver.press(BUTTON_POSITIVE);
		n.findViewById(R.id.btnClear).performClick();
		keys(n, "17");
		ok(n);
		// the header opens before the first save; cash payment opens a cash document
		hdrButton(doc, R.drawable.ic_dialog_ok);
		hdr = started(doc, ActTrnHdr.class);
		select(hdr.findViewById(R.id.spPaym), "Hotov");
		hdrButton(hdr, R.drawable.ic_dialog_ok);
		back(hdr, doc);
		AppDriver.press(BUTTON_POSITIVE); // msgConfirmInvoice
		String id = q("SELECT _id FROM Invoice WHERE type=1");
		assertEquals("2;48;10.9|4;1;17", q("SELECT prodID, qty, unitPrice FROM InvLine WHERE invID=" + id + " ORDER BY prodID"));
		assertEquals(app.main.getString(R.string.msgConfirmCashCreate), AppDriver.alertText());
		AppDriver.press(BUTTON_POSITIVE);
		Intent cash = shadowOf(doc).getNextStartedActivityForResult().intent;
		assertEquals(ActCashDoc.class.getName(), cash.getComponent().getClassName());
		assertEquals(Integer.parseInt(id), cash.getIntExtra("invID", -1));
	}

	/** GM.round up and down: an amount on the step stays (6 x 10.90, VAT 625.70), any other goes up or down. */
	@Test
	public void roundingRule() {
		assertEquals(65.4, GM.round(6 * 10.9, 2, GM.ROUND_UP), 0);
		assertEquals(148.05, GM.round(4.5 * 32.9, 2, GM.ROUND_UP), 0);
		assertEquals(-0.29, GM.round(-0.29, 2, GM.ROUND_UP), 0);
		assertEquals(65.41, GM.round(65.401, 2, GM.ROUND_UP), 0);
		assertEquals(0.29, GM.round(0.29, 2, GM.ROUND_DOWN), 0);
		assertEquals(-65.4, GM.round(-65.4, 2, GM.ROUND_DOWN), 0);
		assertEquals(0.28, GM.round(0.289, 2, GM.ROUND_DOWN), 0);
		// tens, hundreds
		assertEquals(1200, GM.round(1200, -2, GM.ROUND_UP), 0);
		assertEquals(1300, GM.round(1200.00001, -2, GM.ROUND_UP), 0);
		assertEquals(1200, GM.round(1299, -2, GM.ROUND_DOWN), 0);
		assertEquals(-1300, GM.round(-1250, -2, GM.ROUND_DOWN), 0);
	}

	/** A17, E1, E2, H4: an order executed, first partly as a delivery note, then the rest as an invoice. */
	@Test
	public void executeOrder() throws Exception {
		app = AppDriver.ready();
		ActTrnDoc doc = execOrder(app.main.getString(R.string.cmdTrnDelivery));
		select(doc.findViewById(R.id.spStock), MAIN_STOCK);
		assertEquals(3, rows(doc).getCount());
		line(doc, 2, "4");
		save(doc, true); // msgNotExpItems answered Yes
		assertEquals("2;4", q("SELECT prodID, qty FROM InvLine WHERE invID=(SELECT _id FROM Invoice"
				+ " WHERE type=7 AND srcDocID=1 AND srcType=4 AND srcDocNo='OB260007')"));
		assertEquals("20", q("SELECT qty FROM OrderLine WHERE prodID=2"));
		doc = execOrder(app.main.getString(R.string.cmdTrnInvoice));
		select(doc.findViewById(R.id.spStock), MAIN_STOCK);
		line(doc, 2, "20");
		line(doc, 3, "6");
		line(doc, 4, "50");
		hdrButton(doc, R.drawable.ic_dialog_doc);
		ActTrnHdr hdr = started(doc, ActTrnHdr.class);
		((CheckBox) hdr.findViewById(R.id.chbSrcCompleted)).setChecked(true);
		hdrButton(hdr, R.drawable.ic_dialog_ok);
		back(hdr, doc);
		// the header opened again shows the order completed and keeps it so
		hdrButton(doc, R.drawable.ic_dialog_doc);
		hdr = started(doc, ActTrnHdr.class);
		assertTrue(((CheckBox) hdr.findViewById(R.id.chbSrcCompleted)).isChecked());
		hdrButton(hdr, R.drawable.ic_dialog_ok);
		back(hdr, doc);
		hdrButton(doc, R.drawable.ic_dialog_ok);
		assertEquals(app.main.getString(R.string.msgConfirmInvoice), AppDriver.alertText());
		AppDriver.press(BUTTON_POSITIVE);
		back(doc, app.main);
		assertEquals("1;3", q("SELECT srcCompleted, (SELECT count(*) FROM InvLine WHERE invID=Invoice._id) FROM Invoice WHERE type=1 AND srcDocID=1"));
		assertEquals("0", q("SELECT sum(qty) FROM OrderLine"));
		assertEquals("216;", store(2, 1));
		app.menu(R.string.cmdTrn, R.string.cmdTrnExec, R.string.cmdTrnExecOrder);
		assertEquals(0, rows(started(app.main, ActOrderList.class)).getCount());
	}

	ActTrnDoc execOrder(String target) {
		app.menu(R.string.cmdTrn, R.string.cmdTrnExec, R.string.cmdTrnExecOrder);
		ActOrderList ol = started(app.main, ActOrderList.class);
		assertEquals(1, rows(ol).getCount());
		tap(ol, "docNo", "OB260007");
		AlertDialog dlg = AppDriver.alert();
		select(dlg.findViewById(R.id.spType), target);
		dlg.getButton(BUTTON_POSITIVE).performClick();
		idle();
		back(ol, app.main);
		app.menu(R.string.cmdBack, R.string.cmdBack);
		return started(app.main, ActTrnDoc.class);
	}

	/** A18, F1, F2: a delivery note invoiced; the store was moved by the delivery note already. */
	@Test
	public void executeDelivery() throws Exception {
		app = AppDriver.ready();
		app.menu(R.string.cmdTrn, R.string.cmdTrnExec, R.string.cmdTrnExecDeliv);
		ActDelivList dl = started(app.main, ActDelivList.class);
		assertEquals(1, rows(dl).getCount());
		// a column change keeps the customer's street and city
		shadowOf(dl).clickMenuItem(R.id.mnuSetupHdr);
		idle();
		Dialog setup = ShadowDialog.getLatestDialog();
		setup.findViewById(R.id.btnSizeUp).performClick();
		SystemScreensTest.ok(setup);
		assertFalse(setup.isShowing());
		assertNotNull(dl.findViewById(R.string.labelStreet));
		assertNotNull(dl.findViewById(R.string.labelCity));
		tap(dl, "docNo", "DL260015");
		AppDriver.press(BUTTON_POSITIVE);
		back(dl, app.main);
		app.menu(R.string.cmdBack, R.string.cmdBack);
		ActTrnDoc doc = started(app.main, ActTrnDoc.class);
		line(doc, 1, "10.5");
		line(doc, 2, "12");
		line(doc, 5, "1");
		save(doc, true);
		String id = q("SELECT _id FROM Invoice WHERE type=1 AND srcType=7 AND srcDocID=1 AND srcDocNo='DL260015'");
		assertEquals("1;10.5;32.9|2;12;12.9|5;1;4990", q("SELECT prodID, qty, unitPrice FROM InvLine WHERE invID=" + id + " ORDER BY prodID"));
		assertEquals("0", q("SELECT sum(qty) FROM DelivLine"));
		assertEquals("25;", store(1, 2));
	}

	/** A19, N1-N4, N6, G10, G11: the document list after an upload; leaving a changed document. */
	@Test
	public void documentList() throws Exception {
		app = AppDriver.ready();
		ActTrnDoc doc = newDoc(R.string.cmdTrnCashSale, null).get();
		line(doc, 2, "1");
		save(doc, false);
		doc = newDoc(R.string.cmdTrnCashSale, null).get();
		line(doc, 4, "1");
		save(doc, false);
		// keep a day of history, so the upload does not delete today's documents
		app.menu(R.string.cmdSystem, R.string.cmdSetupComm);
		AppDriver.alert().findViewById(R.id.btnDocHistUp).performClick();
		AppDriver.press(BUTTON_POSITIVE);
		app.menu(R.string.cmdBack, R.string.cmdComm, R.string.cmdCommUpl);
		AppDriver.waitForProgress();
		app.menu(R.string.cmdBack);
		assertEquals(AppDriver.alertText(), "2", q("SELECT count(*) FROM Invoice WHERE uploaded=1"));
		// leaving a changed document asks first
		doc = newDoc(R.string.cmdTrnCashSale, null).get();
		line(doc, 7, "2");
		doc.onBackPressed();
		idle();
		assertEquals(app.main.getString(R.string.msgCancel), AppDriver.alertText());
		AppDriver.press(BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(doc).getResultCode());
		assertEquals("2", q("SELECT count(*) FROM Invoice"));
		doc = newDoc(R.string.cmdTrnCashSale, null).get();
		line(doc, 7, "2");
		save(doc, false);
		// the list: count and total, the date range
		app.menu(R.string.cmdTrn, R.string.cmdTrnDocList);
		ActDocList list = started(app.main, ActDocList.class);
		assertEquals("3", AppDriver.text(list, R.id.tvDocCnt));
		assertEquals(GM.formatQty(13 + 20 + 61), AppDriver.text(list, R.id.tvTotPrice)); // totals in whole crowns
		pickDate(list, R.id.tvDateTo, inDays(1));
		pickDate(list, R.id.tvDateFrom, inDays(1));
		assertEquals("0", AppDriver.text(list, R.id.tvDocCnt));
		list.findViewById(R.id.chbDateFilter).performClick();
		idle();
		assertEquals("3", AppDriver.text(list, R.id.tvDocCnt));
		// an uploaded document opens read-only
		int p = pos(rows(list), "docNo", "PH260032");
		list.onContextItemSelected(menuItem(R.id.mnuEdit, null, p));
		ActTrnDoc view = started(list, ActTrnDoc.class);
		assertFalse(hasHdrButton(view, R.drawable.ic_dialog_ok));
		tap(view, "_id", 2);
		Dialog d = ShadowDialog.getLatestDialog();
		assertFalse(d instanceof DlgNumpad && d.isShowing());
		view.finish();
		// uploaded documents up to today deleted; the new one stays
		list.onOptionsItemSelected(new RoboMenuItem(R.id.mnuDelete));
		idle();
		AppDriver.press(BUTTON_POSITIVE);
		assertEquals("1", AppDriver.text(list, R.id.tvDocCnt));
		assertEquals("1;0", q("SELECT count(*), (SELECT count(*) FROM InvLine WHERE invID NOT IN (SELECT _id FROM Invoice)) FROM Invoice"));
	}

	/** G5, Z5: a keyboard-wedge scan and a weight EAN add products through the numpad. */
	@Test
	public void barcodeScan() throws Exception {
		app = AppDriver.ready();
		ActTrnDoc doc = newDoc(R.string.cmdTrnInvoice, SHOP).get();
		for (char ch : "8594000120025\n".toCharArray()) {
			int code = ch == '\n' ? KeyEvent.KEYCODE_ENTER : KeyEvent.KEYCODE_0 + (ch - '0');
			doc.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		}
		idle();
		DlgNumpad n = (DlgNumpad) ShadowDialog.getLatestDialog();
		assertEquals(3, n.prod.id);
		ok(n);
		assertEquals(ActProdSel.FILTER_LAST, ((SpinnerInt) ((Spinner) doc.findViewById(R.id.spFilter)).getSelectedItem()).value);
		doc.onBarCode("2700105012349");
		idle();
		n = (DlgNumpad) ShadowDialog.getLatestDialog();
		assertEquals(1, n.prod.id);
		assertEquals(1.234, CoApp.ean.eanWeight, 0);
		// the numpad keeps the configured two quantity decimals
		assertEquals("1.23", ((TextView) n.findViewById(R.id.tvQty)).getText().toString());
		ok(n);
		assertEquals("2", AppDriver.text(doc, R.id.tvLineCnt));
	}
}
