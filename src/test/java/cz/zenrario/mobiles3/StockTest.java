/*
 * Tests the stock screens reached from ActMain and provides static helpers that StockAuditTest and
 * ScannerTest import. The helpers look up Store rows by SQL, find and tap product rows, type on
 * the numpad, add serials, press header buttons, pick spinner values and drive context and options
 * menus. Each test starts from AppDriver.ready() and walks the menus as a user would. It then
 * checks both the screen and the tables the screens write. The helpers idle the main looper after
 * each action, so posted work has run before the next step reads state.
 */
package cz.zenrario.mobiles3;

import static cz.zenrario.mobiles3.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Issue 9: stock in/out, stock move, stock view and the stock document list, from ActMain. */
@RunWith(RobolectricTestRunner.class)
public class StockTest {
	AppDriver app;

	@After
	public void tearDown() {
		if (app != null) app.close();
	}

	/**
	 * A missing Store row gives NaN, so a comparison with any expected number fails instead of
	 * passing as 0.
	 */
	static double qty(int stock, int prod) {
		String s = AppDriver.str("SELECT qty FROM Store WHERE stockID=" + stock + " AND prodID=" + prod);
		return s == null ? Double.NaN : Double.parseDouble(s);
	}

	/**
	 * The column is returned as stored; the audit tests show several serials joined with ^.
	 */
	static String serials(int stock, int prod) {
		return AppDriver.str("SELECT serials FROM Store WHERE stockID=" + stock + " AND prodID=" + prod);
	}

	/** Position of a product in a product screen's list, -1 when it is not listed. */
	static int pos(ActProdSel act, int prodId) {
		// Compares adapter item ids with the product id, so a product hidden by the active filter
		// gives -1.
		ListView lv = act.list.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().getItemId(i) == prodId) return i;
		return -1;
	}

	/** Taps a product row; returns the dialog it opened. */
	static Dialog tap(ActProdSel act, int prodId) {
		int p = pos(act, prodId);
		// Fails with a message naming the product, rather than clicking position -1.
		assertTrue("product " + prodId + " listed", p >= 0);
		shadowOf(act.list.getListView()).performItemClick(p);
		idle();
		// Returns the latest dialog, which may be an older one if the tap opened nothing.
		// StockAuditTest relies on this to show that a read-only screen opens no new dialog.
		return ShadowDialog.getLatestDialog();
	}

	static final int[] DIGITS = { R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9 };

	/** Types a quantity on the numpad (none: serials give it) and confirms it. */
	static void enter(Dialog pad, String qty) {
		// Clear is pressed first so the typed value replaces what the numpad shows. With an empty
		// qty it is skipped, so a quantity built from serials stays. Digits map to btn0 to btn9 by
		// ch - '0' and '.' maps to btnDot; for example "120.5" clicks 1, 2, 0, dot, 5.
		if (!qty.isEmpty()) pad.findViewById(R.id.btnClear).performClick();
		for (char ch : qty.toCharArray())
			pad.findViewById(ch == '.' ? R.id.btnDot : DIGITS[ch - '0']).performClick();
		pad.findViewById(R.id.btnOK).performClick();
		idle();
	}

	/** Adds a serial on the numpad: typed (free entry) or, with null, the first one offered. */
	static void addSerial(Dialog pad, String sn) {
		// btnAddSerial opens an AlertDialog. With null its first listed item is clicked; otherwise
		// the serial is typed into etText and confirmed.
		pad.findViewById(R.id.btnAddSerial).performClick();
		idle();
		AlertDialog dlg = alert();
		if (sn == null) shadowOf(dlg).clickOnItem(0);
		else {
			((EditText) dlg.findViewById(R.id.etText)).setText(sn);
			dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		idle();
	}

	/** The header bar's first-added button (OK or +), which sits last. */
	static void headerButton(Activity act) {
		// The bar is searched from its last child backwards because the first-added button sits
		// last. The method fails when the bar holds no ImageButton.
		ViewGroup hdr = (ViewGroup) act.findViewById(R.id.layTitleBar);
		for (int i = hdr.getChildCount() - 1; i >= 0; i--)
			if (hdr.getChildAt(i) instanceof ImageButton) {
				hdr.getChildAt(i).performClick();
				idle();
				return;
			}
		fail("no header button");
	}

	/** OK in the header, then Yes on the confirmation. */
	static void save(Activity act) {
		// q is kept only for the failure message. It shows the confirmation that was asked and any
		// alert that followed if the screen did not close.
		headerButton(act);
		String q = alertText();
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(q + " / " + alertText(), act.isFinishing());
	}

	/** Selects the spinner entry whose SpinnerInt value is given. */
	static void select(android.widget.Spinner sp, int value) {
		// Entries are matched by SpinnerInt value, not position, so tests do not depend on list
		// order. Idle lets the selection listener run.
		for (int i = 0; i < sp.getCount(); i++)
			if (((SpinnerInt) sp.getItemAtPosition(i)).value == value) {
				sp.setSelection(i);
				idle();
				return;
			}
		fail("no spinner value " + value);
	}

	static int listCount(ActProdSel act) {
		return act.list.getListView().getAdapter().getCount();
	}

	/** A context menu item chosen on a list row, as the long-press menu hands it on. */
	static boolean context(Activity act, ListView lv, int pos, int itemId) {
		// The menu info carries the row's position and adapter id with a null target view. The
		// activity reads the row through getMenuInfo, so the anonymous RoboMenuItem overrides it
		// to return this info.
		final android.widget.AdapterView.AdapterContextMenuInfo info =
			new android.widget.AdapterView.AdapterContextMenuInfo(null, pos, lv.getAdapter().getItemId(pos));
		boolean r = act.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(itemId) {
			@Override public android.view.ContextMenu.ContextMenuInfo getMenuInfo() { return info; }
		});
		idle();
		return r;
	}

	/** The context menu a list row gets. */
	static android.view.Menu contextMenu(Activity act, ListView lv, int pos) {
		// Builds a real context menu and lets the activity fill it for the row, so callers can
		// check which items are offered.
		com.android.internal.view.menu.ContextMenuBuilder m = new com.android.internal.view.menu.ContextMenuBuilder(act);
		act.onCreateContextMenu(m, lv, new android.widget.AdapterView.AdapterContextMenuInfo(null, pos, lv.getAdapter().getItemId(pos)));
		return m;
	}

	/** Options menu Delete, then OK on the docdelete dialog (cut-off today). */
	static void deleteUploaded(Activity act) {
		shadowOf(act).clickMenuItem(R.id.mnuDelete);
		idle();
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/** Stock in with two items, serials typed; stock out, serial picked: Store follows. */
	@Test
	public void stockInAndOut() throws Exception {
		app = AppDriver.ready();
		app.menu(R.string.cmdStock, R.string.cmdTrnStockIn);
		ActTrnDoc in = started(app.main, ActTrnDoc.class).get();
		// Quantities are read first so the later checks are relative to whatever the seed data
		// holds.
		int stock = in.getSelStockId();
		double q2 = qty(stock, 2), q5 = qty(stock, 5);
		enter(tap(in, 2), "10");
		// Product 5 takes serials: two typed ones give a quantity of 2, confirmed with an empty
		// entry.
		Dialog pad = tap(in, 5);
		addSerial(pad, "SN-A");
		addSerial(pad, "SN-B");
		enter(pad, "");
		save(in);
		assertTrue(in.isFinishing());
		assertEquals(q2 + 10, qty(stock, 2), 0.001);
		assertEquals(q5 + 2, qty(stock, 5), 0.001);
		assertTrue(serials(stock, 5), serials(stock, 5).contains("SN-A") && serials(stock, 5).contains("SN-B"));
		// The stock-in writes two InvLine rows under type 5; the stock-out below writes its lines
		// under type 6.
		assertEquals("2", AppDriver.str("SELECT count(*) FROM InvLine L JOIN Invoice I ON L.invID=I._id WHERE I.type=5"));

		app.menu(R.string.cmdTrnStockOut);
		ActTrnDoc out = started(app.main, ActTrnDoc.class).get();
		// The stock-out opens on the same stock the stock-in used.
		assertEquals(stock, out.getSelStockId());
		enter(tap(out, 2), "3");
		pad = tap(out, 5);
		// With null the first serial offered is picked. This takes one of the two, so product 5
		// ends at q5 + 1 and product 2 at q2 + 10 - 3.
		addSerial(pad, null);
		enter(pad, "");
		save(out);
		assertEquals(q2 + 7, qty(stock, 2), 0.001);
		assertEquals(q5 + 1, qty(stock, 5), 0.001);
		assertEquals("2", AppDriver.str("SELECT count(*) FROM InvLine L JOIN Invoice I ON L.invID=I._id WHERE I.type=6"));
	}

	/** Stock move into stock 1: source stock 2 only, the source limits qty, both Store sides change. */
	@Test
	public void stockMove() throws Exception {
		app = AppDriver.ready();
		// Removing this Store row means product 4 has no row on stock 1, so the move must create
		// one.
		DBase.db.execSQL("DELETE FROM Store WHERE stockID=1 AND prodID=4");
		app.menu(R.string.cmdStock, R.string.cmdStockMove);
		// The first item of the offered list is chosen; the confirmation that follows must name
		// the target stock before Yes.
		shadowOf(alert()).clickOnItem(0);
		idle();
		assertTrue(alertText(), alertText().contains("Hlavn\u00ed sklad"));
		press(DialogInterface.BUTTON_POSITIVE);
		ActStockDoc doc = started(app.main, ActStockDoc.class).get();
		assertEquals("Hlavn\u00ed sklad", text(doc, R.id.tvToStock));
		// Only one source stock is offered, and it is stock 2.
		assertEquals(1, ((android.widget.Spinner) doc.findViewById(R.id.spStock)).getCount());
		assertEquals(2, doc.getSelStockId());
		enter(tap(doc, 2), "5");
		enter(tap(doc, 4), "10");
		// Asking for 20 of product 3 shows msgMaxQty. The line count of 4 and stock 2 ending at 0
		// show that the whole amount held was moved instead.
		enter(tap(doc, 3), "20");
		assertTrue(alertText(), alertText().startsWith(doc.getString(R.string.msgMaxQty)));
		alert().dismiss();
		Dialog pad = tap(doc, 6);
		// the screen turns while the numpad is open: a scan still goes to it as a serial
		doc.onConfigurationChanged(new android.content.res.Configuration(doc.getResources().getConfiguration()));
		// The configuration change is replayed without recreating the activity, and onBarCode
		// delivers the code as a scanner would.
		doc.onBarCode("MX7703");
		idle();
		enter(pad, "");
		assertEquals("4", text(doc, R.id.tvLineCnt));
		save(doc);
		assertTrue(doc.isFinishing());
		assertEquals(43, qty(2, 2), 0.001);
		assertEquals(245, qty(1, 2), 0.001);
		assertEquals(0, qty(2, 3), 0.001);
		assertEquals(72, qty(1, 3), 0.001);
		assertEquals(30, qty(2, 4), 0.001);
		assertEquals(10, qty(1, 4), 0.001);
		// The Store row created by the move is flagged isNew and carries a buy price of 11.3.
		assertEquals("1|11.3", AppDriver.str("SELECT isNew||'|'||priceBuy FROM Store WHERE stockID=1 AND prodID=4"));
		assertEquals(0, qty(2, 6), 0.001);
		assertTrue(serials(1, 6).contains("MX7703") && !serials(2, 6).contains("MX7703"));
		assertEquals("4", AppDriver.str("SELECT count(*) FROM StockMoveLine L JOIN StockMove M ON L.moveID=M._id"));
	}

	/** A stock move is refused while an audit is open, and when no other stock can unload. */
	@Test
	public void stockMoveRefused() throws Exception {
		app = AppDriver.ready();
		// An unfinished audit row is enough to make the move show msgIsOpenAudit.
		DBase.db.execSQL("INSERT INTO StockAudit (docNo, stockID, finished, uploaded, onlyDocProd, progGrp) VALUES ('A1', 1, 0, 0, 0, '')");
		app.menu(R.string.cmdStock, R.string.cmdStockMove);
		assertEquals(app.main.getString(R.string.msgIsOpenAudit), alertText());
		press(DialogInterface.BUTTON_NEUTRAL);
		DBase.db.execSQL("UPDATE StockAudit SET finished=1");
		// With the audit finished and stock 2 unable to unload, no source stock is left. So
		// errNoFreeUnloadStock is shown and no screen starts.
		DBase.db.execSQL("UPDATE Stock SET canUnLoad=0 WHERE _id=2");
		app.menu(R.string.cmdStockMove);
		shadowOf(alert()).clickOnItem(0);
		idle();
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(app.main.getString(R.string.errNoFreeUnloadStock), alertText());
		assertEquals(null, shadowOf(app.main).getNextStartedActivity());
	}

	/** Stock view: per stock, filters, group, search, product detail. */
	@Test
	public void stockView() throws Exception {
		app = AppDriver.ready();
		// Zeroing product 3 on stock 1 lets the check below show that FILTER_STORE hides it.
		DBase.db.execSQL("UPDATE Store SET qty=0 WHERE stockID=1 AND prodID=3");
		app.menu(R.string.cmdStock, R.string.cmdStockView);
		org.robolectric.android.controller.ActivityController<ActStockView> ctl = started(app.main, ActStockView.class);
		ActStockView view = ctl.get();
		android.widget.Spinner spStock = (android.widget.Spinner) view.findViewById(R.id.spStock);
		android.widget.Spinner spFilter = (android.widget.Spinner) view.findViewById(R.id.spFilter);
		select(spStock, 1);
		select(spFilter, ActProdSel.FILTER_ALL);
		assertEquals(7, listCount(view));
		select(spFilter, ActProdSel.FILTER_STORE);
		assertEquals(-1, pos(view, 3));
		// The SpinnerInt value 2 is chosen directly, and it leaves two products listed.
		select(spFilter, 2);
		assertEquals(2, listCount(view));
		// A search intent sent through newIntent switches the filter to full text; the query
		// matches only product 4.
		ctl.newIntent(new android.content.Intent(android.content.Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, "Pivo"));
		idle();
		assertEquals(ActProdSel.FILTER_FULLTEXT, view.getSelFilterId());
		assertEquals(1, listCount(view));
		assertEquals(4, view.list.getListView().getAdapter().getItemId(0));
		Dialog detail = tap(view, 4);
		assertTrue(detail instanceof DlgProdDetail && detail.isShowing());
		// On stock 2 product 3 still has a quantity, so FILTER_STORE lists it.
		select(spStock, 2);
		select(spFilter, ActProdSel.FILTER_STORE);
		assertTrue(pos(view, 3) >= 0);
	}

	/** Stock document list: a stock-in, a move and an audit are listed, each opens its screen, uploaded ones are deleted. */
	@Test
	public void stockDocList() throws Exception {
		app = AppDriver.ready();
		app.menu(R.string.cmdStock, R.string.cmdTrnStockIn);
		ActTrnDoc in = started(app.main, ActTrnDoc.class).get();
		enter(tap(in, 2), "1");
		save(in);
		app.menu(R.string.cmdStockMove);
		shadowOf(alert()).clickOnItem(0);
		idle();
		press(DialogInterface.BUTTON_POSITIVE);
		ActStockDoc mv = started(app.main, ActStockDoc.class).get();
		enter(tap(mv, 2), "1");
		save(mv);
		// An audit is inserted directly with the current time, so the list holds a stock-in, a
		// move and an audit.
		DBase.db.execSQL("INSERT INTO StockAudit (docNo, stockID, date, finished, uploaded, onlyDocProd, progGrp, inCheck) VALUES ('A1', 1, ?, 1, 0, 0, '', 0)", new Object[] { DBase.dbTime(new java.util.GregorianCalendar()) });
		app.menu(R.string.cmdStockDocList);
		ActDocList list = started(app.main, ActDocList.class).get();
		ListView lv = ((HeaderList) list.findViewById(R.id.hdrList)).getListView();
		assertEquals(3, lv.getAdapter().getCount());
		assertEquals("3", text(list, R.id.tvDocCnt));
		// Edit on each row must start the screen for its type (8 the audit, 9 the move, any other
		// ActTrnDoc) and pass the row id as the ID extra.
		for (int i = 0; i < 3; i++) {
			context(list, lv, i, R.id.mnuEdit);
			android.content.Intent it = shadowOf(list).getNextStartedActivity();
			int type = ((Cursor) lv.getAdapter().getItem(i)).getInt(((Cursor) lv.getAdapter().getItem(i)).getColumnIndex("type"));
			assertEquals(type == 8 ? ActStockAudit.class.getName() : type == 9 ? ActStockDoc.class.getName() : ActTrnDoc.class.getName(), it.getComponent().getClassName());
			assertEquals(lv.getAdapter().getItemId(i), it.getIntExtra("ID", -1));
		}
		// Only invoices and moves are marked uploaded, so deleting keeps the audit and removes
		// both documents with their lines.
		DBase.db.execSQL("UPDATE Invoice SET uploaded=1");
		DBase.db.execSQL("UPDATE StockMove SET uploaded=1");
		deleteUploaded(list);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("0", AppDriver.str("SELECT count(*) FROM StockMoveLine"));
		assertEquals("0", AppDriver.str("SELECT count(*) FROM InvLine"));
	}
}
