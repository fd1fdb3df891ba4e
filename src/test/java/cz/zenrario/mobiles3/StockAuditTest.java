/*
 * Drives stock audits through the UI. The audit list is opened from the main menu and a new audit
 * is created through its dialog. Products are then counted by tapping rows and typing on the
 * numpad, or by keyboard-wedge scans, and the audit is saved either kept open or finished. After
 * each step the tests read StockAudit, StockAuditLine, Store and the generated in/out documents by
 * SQL. The helpers are static so other tests can reuse them; ScannerTest uses wedge.
 */
package cz.zenrario.mobiles3;

import static cz.zenrario.mobiles3.AppDriver.*;
import static cz.zenrario.mobiles3.StockTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 9: stock audits from ActMain ▸ Stock ▸ Stock audit. */
@RunWith(RobolectricTestRunner.class)
public class StockAuditTest {
	/**
	 * Held in a field so tearDown can close whatever a test opened. It stays null when a test
	 * fails before ready().
	 */
	AppDriver app;

	@After
	public void tearDown() {
		if (app != null) app.close();
	}

	/** Opens the audit list from the menu. */
	static ActAuditList auditList(AppDriver app) {
		app.menu(R.string.cmdStock, R.string.cmdStockAudit);
		return started(app.main, ActAuditList.class).get();
	}

	static ListView lv(ActAuditList list) {
		// The audit rows sit inside a HeaderList, so its inner ListView is fetched for positions
		// and context menus.
		return ((HeaderList) list.findViewById(R.id.hdrList)).getListView();
	}

	/** "+" → the new audit dialog for the stock; onlyProd / group ids to check; Yes → the audit screen. */
	static ActStockAudit newAudit(ActAuditList list, int stock, boolean onlyProd, int... groups) {
		// The header button opens the new-audit AlertDialog, which alert() then picks up.
		headerButton(list);
		AlertDialog dlg = alert();
		select((Spinner) dlg.findViewById(R.id.spStock), stock);
		((CheckBox) dlg.findViewById(R.id.chbOnlyProd)).setChecked(onlyProd);
		ListView lvGrp = (ListView) dlg.findViewById(R.id.lvGrp);
		((CheckBox) dlg.findViewById(R.id.chbOnlyGrp)).setChecked(groups.length > 0);
		for (int g : groups)
			for (int i = 0; i < lvGrp.getCount(); i++)
				if (((SpinnerInt) lvGrp.getItemAtPosition(i)).value == g) lvGrp.setItemChecked(i, true);
		// Yes confirms the dialog, and idle lets its handler start ActStockAudit so that started()
		// can find it.
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return started(list, ActStockAudit.class).get();
	}

	/** OK, confirm, then Yes (finish) or No (keep open); the result goes back to the list. */
	static String saveAudit(ActAuditList list, ActStockAudit audit, boolean finish) {
		// The confirmation text is captured before Yes dismisses it, so callers can check which
		// question was asked.
		headerButton(audit);
		String q = alertText();
		press(DialogInterface.BUTTON_POSITIVE);
		// A second dialog asks whether to finish: Yes finishes the audit and No keeps it open.
		// Either way the screen must be closing.
		press(finish ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
		assertTrue(audit.isFinishing());
		// Robolectric does not hand the result back by itself, so the audit's result code and
		// intent are fed to the list. This lets the list refresh its rows.
		shadowOf(list).receiveResult(audit.getIntent(), shadowOf(audit).getResultCode(), shadowOf(audit).getResultIntent());
		idle();
		return q;
	}

	/** Keyboard-wedge scan: the characters, then Enter. */
	static void wedge(HeaderActivity act, String code) {
		// Each character is turned into a key code by its offset from KEYCODE_0, so only the
		// digits 0 to 9 give valid keys.
		for (char ch : code.toCharArray())
			act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + ch - '0'));
		// Enter ends the code, and idle lets the lookup run and its numpad or error appear.
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		idle();
	}

	/** Whole-stock audit: count by tap and scan, differences filter, keep open, reopen, finish. */
	@Test
	public void wholeStockAudit() throws Exception {
		app = AppDriver.ready();
		ActAuditList list = auditList(app);
		// The audit is on stock 2 over the whole stock (onlyProd is false), with no group filter.
		ActStockAudit audit = newAudit(list, 2, false);
		enter(tap(audit, 2), "50");
		enter(tap(audit, 4), "40");
		// The same code is scanned twice, each confirmed with 1, so product 3 ends with a count of
		// 2. With products 2 and 4 the document has 3 lines.
		wedge(audit, "8594000120025");
		enter((android.app.Dialog) org.robolectric.shadows.ShadowDialog.getLatestDialog(), "1");
		wedge(audit, "8594000120025");
		enter((android.app.Dialog) org.robolectric.shadows.ShadowDialog.getLatestDialog(), "1");
		assertEquals("3", text(audit, R.id.tvLineCnt));
		// The differences filter drops product 4, counted at 40, while product 2 and the uncounted
		// product 1 stay listed.
		select(audit.spFilter, ActProdSel.FILTER_DIFF);
		assertEquals(-1, pos(audit, 4));
		assertTrue(pos(audit, 2) >= 0 && pos(audit, 1) >= 0);
		saveAudit(list, audit, false);
		// Keeping the audit open writes its lines but leaves Store alone: finished is 0 and
		// product 3 still holds 12.
		assertEquals("0|2", str("SELECT finished||'|'||stockID FROM StockAudit"));
		assertEquals("2", str("SELECT actQty FROM StockAuditLine WHERE prodID=3"));
		assertEquals(12, qty(2, 3), 0.001);
		assertEquals("1", text(list, R.id.tvDocCnt));
		// While stock 2 has an open audit, the new-audit dialog offers only stock 1.
		headerButton(list);
		Spinner sp = (Spinner) alert().findViewById(R.id.spStock);
		assertEquals(1, sp.getCount());
		assertEquals(1, ((SpinnerInt) sp.getItemAtPosition(0)).value);
		alert().dismiss();

		// Edit reopens the audit on the document filter, so FILTER_STORE is chosen to reach
		// product 1, which is not yet in the document.
		context(list, lv(list), 0, R.id.mnuEdit);
		audit = started(list, ActStockAudit.class).get();
		assertEquals(ActProdSel.FILTER_DOC, audit.getSelFilterId());
		select(audit.spFilter, ActProdSel.FILTER_STORE);
		enter(tap(audit, 1), "20");
		// Finishing overwrites Store with the counts and sets the uncounted product 5 to 0. The
		// differences go to one in document (type 5) with one line and one out document (type 6)
		// with four lines, both described with labelAuditDiff.
		saveAudit(list, audit, true);
		assertEquals("1", str("SELECT finished FROM StockAudit"));
		assertEquals(50, qty(2, 2), 0.001);
		assertEquals(2, qty(2, 3), 0.001);
		assertEquals(20, qty(2, 1), 0.001);
		assertEquals(0, qty(2, 5), 0.001);
		String diff = audit.getString(R.string.labelAuditDiff);
		assertEquals("1", str("SELECT count(*) FROM Invoice WHERE type=5 AND descr='" + diff + "'"));
		assertEquals("1", str("SELECT count(*) FROM InvLine L JOIN Invoice I ON L.invID=I._id WHERE I.type=5"));
		assertEquals("4", str("SELECT count(*) FROM InvLine L JOIN Invoice I ON L.invID=I._id WHERE I.type=6 AND I.descr='" + diff + "'"));
		assertEquals("6", str("SELECT count(*) FROM StockAuditLine"));
	}

	/** Only the document's products: finishing overwrites just the counted rows. */
	@Test
	public void auditOnlyDocProducts() throws Exception {
		app = AppDriver.ready();
		ActAuditList list = auditList(app);
		// Because onlyProd is true, only counted products are overwritten: products 1 and 5 keep
		// 120.5 and 3. The single out line is the 40 missing from product 2, which goes from 240
		// to 200.
		ActStockAudit audit = newAudit(list, 1, true);
		enter(tap(audit, 2), "200");
		saveAudit(list, audit, true);
		assertEquals(200, qty(1, 2), 0.001);
		assertEquals(120.5, qty(1, 1), 0.001);
		assertEquals(3, qty(1, 5), 0.001);
		assertEquals("1", str("SELECT count(*) FROM StockAuditLine"));
		assertEquals("40", str("SELECT L.qty FROM InvLine L JOIN Invoice I ON L.invID=I._id WHERE I.type=6"));
	}

	/** Only some groups: the screen lists those groups only; serial differences go to the in and out documents. */
	@Test
	public void auditOnlyGroups() throws Exception {
		app = AppDriver.ready();
		ActAuditList list = auditList(app);
		// Only group 2 is audited, so product 2 is not listed while products 5 and 6 are.
		ActStockAudit audit = newAudit(list, 1, false, 2);
		assertEquals(-1, pos(audit, 2));
		assertTrue(pos(audit, 5) >= 0 && pos(audit, 6) >= 0);
		// No quantity is typed; the empty entry confirms the 3 that the serials give.
		android.app.Dialog pad = tap(audit, 5);
		addSerial(pad, "KV2601");
		addSerial(pad, "KV2602");
		addSerial(pad, "KV2609");
		enter(pad, "");
		// After finishing, product 5 holds exactly the three counted serials. KV2609, not stored
		// before, goes to the in document, and the stored but uncounted KV2603 goes to the out
		// document. Product 6 drops to 0, while product 2, outside the groups, keeps 240.
		saveAudit(list, audit, true);
		assertEquals(3, qty(1, 5), 0.001);
		assertEquals("KV2601^KV2602^KV2609", serials(1, 5));
		assertEquals(0, qty(1, 6), 0.001);
		assertEquals(240, qty(1, 2), 0.001);
		assertEquals("KV2609", str("SELECT L.serials FROM InvLine L JOIN Invoice I ON L.invID=I._id WHERE I.type=5"));
		assertEquals("KV2603", str("SELECT L.serials FROM InvLine L JOIN Invoice I ON L.invID=I._id WHERE I.type=6 AND L.prodID=5"));
	}

	/** Check mode: info on opening, counts go to checkQty, the check confirmation, Edit gone from the menu. */
	@Test
	public void auditCheckMode() throws Exception {
		app = AppDriver.ready();
		ActAuditList list = auditList(app);
		ActStockAudit audit = newAudit(list, 2, true);
		enter(tap(audit, 2), "40");
		// The first pass is kept open so the audit can be reopened in check mode.
		saveAudit(list, audit, false);
		context(list, lv(list), 0, R.id.mnuCheck);
		audit = started(list, ActStockAudit.class).get();
		// Check mode first shows an info message, closed with the neutral button; the title then
		// ends with the check label.
		assertEquals(audit.getString(R.string.msgAuditCheck), alertText());
		press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(text(audit, R.id.tvTitle).endsWith(audit.getString(R.string.labelCheck)));
		enter(tap(audit, 2), "45");
		// The check pass asks a different confirmation. Its count goes to checkQty, while actQty
		// keeps the first pass's 40.
		assertEquals(audit.getString(R.string.msgConfirmStockAuditCheck), saveAudit(list, audit, false));
		assertEquals("40.0|45.0", str("SELECT actQty||'|'||checkQty FROM StockAuditLine"));
		assertEquals("1", str("SELECT inCheck FROM StockAudit"));
		assertNull(contextMenu(list, lv(list), 0).findItem(R.id.mnuEdit));
	}

	/** The list: count and colours, a finished audit viewed read-only, uploaded ones deleted up to today. */
	@Test
	public void auditListViewDelete() throws Exception {
		app = AppDriver.ready();
		ActAuditList list = auditList(app);
		// One audit is finished on stock 1 and one is kept open on stock 2, so the list holds one
		// of each.
		ActStockAudit audit = newAudit(list, 1, true);
		enter(tap(audit, 2), "240");
		saveAudit(list, audit, true);
		audit = newAudit(list, 2, true);
		enter(tap(audit, 2), "48");
		saveAudit(list, audit, false);
		assertEquals("2", text(list, R.id.tvDocCnt));
		HeaderList hl = (HeaderList) list.findViewById(R.id.hdrList);
		// Row order is not assumed: fin is the index of the finished row, worked out from the
		// finished flag of row 0.
		int fin = DBase.getBool(hl.getCursor(0), "finished") ? 0 : 1;
		assertEquals(list.getResources().getColor(R.color.finished), list.onGetColor(hl.getCursor(fin)));
		assertEquals(android.graphics.Color.TRANSPARENT, list.onGetColor(hl.getCursor(1 - fin)));

		android.view.Menu m = contextMenu(list, lv(list), fin);
		assertNull(m.findItem(R.id.mnuCheck));
		assertEquals(list.getString(R.string.mnuView), m.findItem(R.id.mnuEdit).getTitle().toString());
		context(list, lv(list), fin, R.id.mnuEdit);
		audit = started(list, ActStockAudit.class).get();
		assertTrue(text(audit, R.id.tvTitle).endsWith(audit.getString(R.string.labelFinished)));
		android.app.Dialog before = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// A finished audit opens read-only. Tapping a product opens no new dialog, so the latest
		// dialog is the same object as before.
		assertSame(before, tap(audit, 2));

		// Marking the finished audit uploaded turns its colour to readonly. Deleting uploaded
		// audits then removes it and its line, leaving the open audit with its one line.
		DBase.db.execSQL("UPDATE StockAudit SET uploaded=1 WHERE finished=1");
		list.onUpdateData();
		assertEquals(list.getResources().getColor(R.color.readonly), list.onGetColor(hl.getCursor(fin)));
		deleteUploaded(list);
		assertEquals("1", text(list, R.id.tvDocCnt));
		assertEquals("0", str("SELECT count(*) FROM StockAudit WHERE uploaded=1"));
		assertEquals("1", str("SELECT count(*) FROM StockAuditLine"));
	}
}
