package cz.zenrario.mobiles3;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** System screens: navigation, About, SQL manager, DB info, navigation size, list columns. */
@RunWith(RobolectricTestRunner.class)
public class SystemScreensTest {
	AppDriver app;

	@After
	public void tearDown() {
		CoApp.serviceMode = false; // static: the SQL manager of one test must not reach the next
		if (app != null) app.close();
	}

	/** A fresh install without employees, its info closed. */
	ActMain launch() {
		app = new AppDriver().launch();
		AppDriver.press(BUTTON_POSITIVE);
		return app.main;
	}

	/** Stand-in, start, setup, download, up to the login dialog. */
	static AppDriver downloaded() throws Exception {
		AppDriver app = new AppDriver().startBackOffice().launch();
		AppDriver.press(BUTTON_POSITIVE);
		return app.setupComm().download();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	static int itemId(ActMain m, int pos) {
		return ((NavigItem) m.getListView().getAdapter().getItem(pos)).id;
	}

	static void click(Object root, int id) {
		View v = root instanceof Activity ? ((Activity) root).findViewById(id) : ((Dialog) root).findViewById(id);
		v.performClick();
		AppDriver.idle();
	}

	static String text(Object root, int id) {
		View v = root instanceof Activity ? ((Activity) root).findViewById(id) : ((Dialog) root).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	/** The secret taps of DlgAbout and DlgDbInfo: title, title, image, title, image. */
	static void secretTaps(Dialog d) {
		for (int id : new int[] { R.id.tvTitle, R.id.tvTitle, R.id.tvImg, R.id.tvTitle, R.id.tvImg })
			d.findViewById(id).performClick();
		AppDriver.idle();
	}

	/** System > About, the secret taps: the SQL manager. */
	ActSqlManager sqlManager() {
		app.menu(R.string.cmdSystem, R.string.cmdAbout);
		secretTaps(dialog());
		return AppDriver.started(app.main, ActSqlManager.class).get();
	}

	/** Selects the item with this text, as a user would; false if the spinner has none. */
	static boolean select(Spinner sp, String item) {
		for (int i = 0; i < sp.getCount(); i++)
			if (item.equals(String.valueOf(sp.getItemAtPosition(i)))) {
				sp.setSelection(i);
				AppDriver.idle();
				return true;
			}
		return false;
	}

	static void exec(ActSqlManager sql, String cmd) {
		((EditText) sql.findViewById(R.id.etCmd)).setText(cmd);
		click(sql, R.id.btnExec);
	}

	/** The col1 -> col2 pairs a two-column list shows (SQL manager record, DB info tables). */
	static Map<String, String> pairs(View list) {
		Map<String, String> m = new HashMap<String, String>();
		ListView lv = (ListView) list;
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			@SuppressWarnings("unchecked")
			Map<String, String> e = (Map<String, String>) lv.getAdapter().getItem(i);
			m.put(e.get("col1"), e.get("col2"));
		}
		return m;
	}

	static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	// --- navigation -------------------------------------------------------------------------

	/** Trade > Execute and its Back item lead up one level each; hardware Back also goes up. */
	@Test
	public void navigationTreeAndBack() throws Exception {
		app = AppDriver.ready();
		ActMain m = app.main;
		app.menu(R.string.cmdTrn, R.string.cmdTrnExec);
		assertEquals(R.string.cmdTrnExecOrder, itemId(m, 0));
		assertEquals(m.getString(R.string.cmdTrnExec).toUpperCase(), text(m, R.id.tvHeader));
		app.menu(R.string.cmdBack);
		assertEquals(R.string.cmdTrnExec, itemId(m, 0));
		app.menu(R.string.cmdTrnExec);
		m.onBackPressed();
		assertEquals(R.string.cmdTrnExec, itemId(m, 0));
		m.onBackPressed();
		assertEquals(R.string.cmdCustView, itemId(m, 0));
		assertFalse(m.isFinishing());
	}

	/** Back on the top level shows the exit toast; a second Back within 2 s closes the app. */
	@Test
	public void doubleBackExits() {
		ActMain m = launch();
		idleFor(10); // the app has been running a while
		m.onBackPressed();
		assertEquals(m.getString(R.string.msgExitInfo), ShadowToast.getTextOfLatestToast());
		assertFalse(m.isFinishing());
		m.onBackPressed();
		assertTrue(m.isFinishing());
	}

	@Test
	public void exitFromMenu() {
		ActMain m = launch();
		shadowOf(m).clickMenuItem(R.id.mnuExit);
		assertTrue(m.isFinishing());
	}

	/** Login Cancel asks first: No keeps the login, Yes closes the app. */
	@Test
	public void cancelLogin() throws Exception {
		app = downloaded();
		AlertDialog login = AppDriver.alert();
		login.getButton(BUTTON_NEGATIVE).performClick();
		assertEquals(app.main.getString(R.string.msgCancelLogin), AppDriver.alertText());
		AppDriver.press(BUTTON_NEGATIVE);
		assertTrue(login.isShowing());
		login.getButton(BUTTON_NEGATIVE).performClick();
		AppDriver.press(BUTTON_POSITIVE);
		assertFalse(login.isShowing());
		assertTrue(app.main.isFinishing());
	}

	/** The exit countdown lasts 2 s, and a navigation click cancels it. */
	@Test
	public void exitCountdownRules() {
		ActMain m = launch();
		idleFor(10);
		m.onBackPressed();
		idleFor(3);
		m.onBackPressed(); // too late: the toast again
		assertFalse(m.isFinishing());
		app.menu(R.string.cmdSystem);
		m.onBackPressed(); // up a level
		m.onBackPressed(); // the click started the countdown over
		assertFalse(m.isFinishing());
	}

	// --- About and the SQL manager ----------------------------------------------------------

	@Test
	public void aboutShowsNameAndVersion() {
		ActMain m = launch();
		shadowOf(m).clickMenuItem(R.id.mnuAbout);
		assertEquals(m.getString(R.string.app_name) + ", v.1.14", text(dialog(), R.id.tvTitle));
	}

	/** The taps on About or DB info open the SQL manager, which turns service mode on. */
	@Test
	public void tapSequenceOpensSqlManager() {
		ActMain m = launch();
		app.menu(R.string.cmdSystem, R.string.cmdDbInfo);
		Dialog info = dialog();
		assertEquals(View.GONE, info.findViewById(R.id.btnImport).getVisibility());
		secretTaps(info);
		assertFalse(info.isShowing());
		AppDriver.started(m, ActSqlManager.class);
		assertTrue(CoApp.serviceMode);
		app.menu(R.string.cmdAbout);
		secretTaps(dialog());
		AppDriver.started(m, ActSqlManager.class);
		app.menu(R.string.cmdDbInfo);
		assertEquals(View.VISIBLE, dialog().findViewById(R.id.btnImport).getVisibility());
	}

	/** Only the whole sequence in its order opens it; taps before it do not matter. */
	@Test
	public void secretSequenceRules() {
		ActMain m = launch();
		app.menu(R.string.cmdSystem, R.string.cmdAbout);
		Dialog about = dialog();
		for (int id : new int[] { R.id.tvTitle, R.id.tvImg, R.id.tvTitle, R.id.tvTitle, R.id.tvImg })
			about.findViewById(id).performClick();
		assertNull(shadowOf(m).getNextStartedActivity());
		assertTrue(about.isShowing());
		secretTaps(about);
		AppDriver.started(m, ActSqlManager.class);
	}

	/** Picking the Customer table fills in its SELECT; the records are paged one at a time. */
	@Test
	public void selectPagesThroughCustomers() throws Exception {
		app = AppDriver.ready();
		ActSqlManager sql = sqlManager();
		Spinner spTbl = (Spinner) sql.findViewById(R.id.spTbl);
		assertTrue(select(spTbl, "Customer"));
		assertEquals("SELECT * FROM Customer", text(sql, R.id.etCmd));
		click(sql, R.id.btnExec);
		View rec = sql.findViewById(R.id.listRec);
		assertEquals("1 / 4", text(sql, R.id.tvRecPos));
		assertEquals("Potraviny U Mostu", pairs(rec).get("name"));
		click(sql, R.id.btnNextRec);
		assertEquals("2 / 4", text(sql, R.id.tvRecPos));
		assertEquals("Hospoda Na Rohu s.r.o.", pairs(rec).get("name"));
		click(sql, R.id.btnPrevRec);
		assertEquals("1 / 4", text(sql, R.id.tvRecPos));
		View seek = sql.findViewById(R.id.seekRecPos);
		for (int i = 0; i < 3; i++)
			seek.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals("4 / 4", text(sql, R.id.tvRecPos));
		assertEquals("Kiosek Mal\u00fd", pairs(rec).get("name"));
	}

	@Test
	public void updateRuns() throws Exception {
		app = AppDriver.ready();
		ActSqlManager sql = sqlManager();
		exec(sql, "UPDATE Customer SET city='Brno' WHERE code='KIO01'");
		assertFalse(AppDriver.alert().isShowing());
		assertEquals("UPDATE Customer SET city='Brno' WHERE code='KIO01'", text(sql, R.id.etCmd)); // the command stays
		assertEquals("4", AppDriver.str("SELECT count(*) FROM Customer WHERE city='Brno'"));
	}

	@Test
	public void badSqlShowsError() {
		launch();
		ActSqlManager sql = sqlManager();
		exec(sql, "SELECT * FROM NoSuchTable");
		assertTrue(AppDriver.alertText().startsWith(sql.getString(R.string.errDbRead)));
		assertTrue(AppDriver.alertText().contains("NoSuchTable"));
		assertEquals("0 / 0", text(sql, R.id.tvRecPos));
	}

	/**
	 * A picked field replaces the selected text; a failed command shows errDbSave; a new command
	 * drops the last result; a command that makes a table lists it; paging stops at both ends.
	 */
	@Test
	public void sqlManagerRules() {
		launch();
		ActSqlManager sql = sqlManager();
		Spinner spTbl = (Spinner) sql.findViewById(R.id.spTbl);
		assertTrue(select(spTbl, "Customer"));
		((EditText) sql.findViewById(R.id.etCmd)).setSelection(7, 8);
		assertTrue(select((Spinner) sql.findViewById(R.id.spFld), "city"));
		assertEquals("SELECT city FROM Customer", text(sql, R.id.etCmd));
		exec(sql, "SELECT name FROM sqlite_master WHERE type='table'");
		int n = Integer.parseInt(text(sql, R.id.tvRecPos).split(" / ")[1]);
		assertTrue(n > 1);
		click(sql, R.id.btnPrevRec);
		assertEquals("1 / " + n, text(sql, R.id.tvRecPos));
		exec(sql, "CREATE TABLE Zkouska (a)");
		assertEquals("0 / 0", text(sql, R.id.tvRecPos));
		assertTrue(select(spTbl, "Zkouska"));
		exec(sql, "INSERT INTO Zkouska VALUES (1)");
		exec(sql, "SELECT * FROM Zkouska");
		click(sql, R.id.btnNextRec);
		assertEquals("1 / 1", text(sql, R.id.tvRecPos));
		exec(sql, "DELETE FROM NoSuchTable");
		assertTrue(AppDriver.alertText().startsWith(sql.getString(R.string.errDbSave)));
	}

	// --- DB info ----------------------------------------------------------------------------

	@Test
	public void dbInfoListsTablesWithCounts() throws Exception {
		app = AppDriver.ready();
		app.menu(R.string.cmdSystem, R.string.cmdDbInfo);
		Map<String, String> tables = pairs(dialog().findViewById(R.id.listTables));
		assertEquals("4", tables.get("Customer"));
		assertEquals("2", tables.get("Employee"));
		assertFalse(tables.containsKey("android_metadata"));
		assertTrue(text(dialog(), R.id.tvPlacement).endsWith(app.main.getString(R.string.app_name)));
	}

	static File exported() {
		return new File(Environment.getExternalStorageDirectory(), "MobileS3.db3");
	}

	@Test
	public void exportWritesDatabaseCopy() throws Exception {
		app = AppDriver.ready();
		app.menu(R.string.cmdSystem, R.string.cmdDbInfo);
		click(dialog(), R.id.btnExport);
		assertTrue(AppDriver.alertText().startsWith(app.main.getString(R.string.msgDbExported)));
		SQLiteDatabase copy = SQLiteDatabase.openDatabase(exported().getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = copy.rawQuery("SELECT count(*) FROM Customer", null);
		c.moveToFirst();
		assertEquals(4, c.getInt(0));
		c.close();
		copy.close();
	}

	/** Export, delete the customers in the SQL manager, then Import (service mode) brings them back. */
	@Test
	public void importInServiceModeRestores() throws Exception {
		app = AppDriver.ready();
		app.menu(R.string.cmdSystem, R.string.cmdDbInfo);
		click(dialog(), R.id.btnExport);
		AppDriver.press(AlertDialog.BUTTON_NEUTRAL);
		dialog().dismiss();
		app.menu(R.string.cmdBack);
		exec(sqlManager(), "DELETE FROM Customer");
		assertEquals("0", AppDriver.str("SELECT count(*) FROM Customer"));
		app.menu(R.string.cmdDbInfo);
		Dialog info = dialog();
		click(info, R.id.btnImport);
		AppDriver.press(BUTTON_POSITIVE);
		assertEquals(app.main.getString(R.string.msgDbImported), AppDriver.alertText());
		assertEquals("4", AppDriver.str("SELECT count(*) FROM Customer"));
		assertEquals("4", pairs(info.findViewById(R.id.listTables)).get("Customer"));
	}

	/** Without an exported file Import says so and leaves the database alone. */
	@Test
	public void importWithoutFileReportsIt() {
		launch();
		sqlManager();
		app.menu(R.string.cmdDbInfo);
		exported().delete();
		click(dialog(), R.id.btnImport);
		assertTrue(AppDriver.alertText().startsWith(app.main.getString(R.string.errDbNotFound)));
		assertTrue(DBase.isOpen());
	}

	// --- navigation size --------------------------------------------------------------------

	static float rowTextSize(ActMain m) {
		ListView lv = m.getListView();
		ViewGroup row = (ViewGroup) lv.getAdapter().getView(0, null, lv);
		return ((TextView) row.findViewById(R.id.colText)).getTextSize();
	}

	/** Large is applied to the menu at once and kept for the next start. */
	@Test
	public void navigationSizeChangesAndIsKept() {
		ActMain m = launch();
		shadowOf(m).clickMenuItem(R.id.mnuSetupNavig);
		AppDriver.alert().findViewById(R.id.rbLarge).performClick();
		AppDriver.press(BUTTON_POSITIVE);
		float density = m.getResources().getDisplayMetrics().scaledDensity;
		assertEquals(50 * density, ((TextView) m.findViewById(R.id.tvHeader)).getTextSize(), 0.1);
		assertEquals(44 * density, rowTextSize(m), 0.1);
		app.mainCtl.pause().stop().destroy();
		m = launch();
		assertEquals(44, NavigActivity.navigSize);
		assertEquals(50 * density, ((TextView) m.findViewById(R.id.tvHeader)).getTextSize(), 0.1);
	}

	/** A typed size is clamped to 14..100 and stepped by the +/- buttons; Cancel keeps the old size. */
	@Test
	public void customNavigationSizeRules() {
		ActMain m = launch();
		int before = NavigActivity.navigSize;
		shadowOf(m).clickMenuItem(R.id.mnuSetupNavig);
		AlertDialog dlg = AppDriver.alert();
		dlg.findViewById(R.id.rbOther).performClick();
		AppDriver.type(dlg.findViewById(R.id.etSize).getRootView(), R.id.etSize, "120");
		assertEquals("100", text(dlg, R.id.etSize));
		dlg.findViewById(R.id.btnSizeDown).performClick();
		assertEquals("99", text(dlg, R.id.etSize));
		AppDriver.press(BUTTON_NEGATIVE);
		assertEquals(before, NavigActivity.navigSize);
		shadowOf(m).clickMenuItem(R.id.mnuSetupNavig);
		dlg = AppDriver.alert();
		dlg.findViewById(R.id.rbOther).performClick();
		AppDriver.type(dlg.findViewById(R.id.etSize).getRootView(), R.id.etSize, "10");
		dlg.findViewById(R.id.btnSizeUp).performClick();
		AppDriver.press(BUTTON_POSITIVE);
		assertEquals(15, NavigActivity.navigSize);
	}

	// --- customer list columns --------------------------------------------------------------

	ActCustList custList() {
		app.menu(R.string.cmdCustView, R.string.cmdCustList);
		return AppDriver.started(app.main, ActCustList.class).get();
	}

	static DlgSetupHeader setupHeader(ActCustList cl) {
		shadowOf(cl).clickMenuItem(R.id.mnuSetupHdr);
		AppDriver.idle();
		return (DlgSetupHeader) dialog();
	}

	/** The header's OK button, the rightmost in its title bar. */
	static void ok(Dialog d) {
		ViewGroup bar = (ViewGroup) d.findViewById(R.id.layTitleBar);
		View btn = bar.getChildAt(bar.getChildCount() - 1);
		assertTrue(btn instanceof ImageButton);
		btn.performClick();
		AppDriver.idle();
	}

	static String shownCols() {
		return PreferenceManager.getDefaultSharedPreferences(AppDriver.context()).getString("ShownColActCustList", "");
	}

	/** The invoice city added next to the name, wider and right-aligned, shows, is kept; Default restores. */
	@Test
	public void columnSetupAddsColumnKeptAfterRestart() throws Exception {
		app = AppDriver.ready();
		DBase.db.execSQL("UPDATE Customer SET city2='Praha 1' WHERE name LIKE 'Hospoda%'"); // invoiced to its seat
		ActCustList cl = custList();
		String def = ((HeaderList) cl.findViewById(R.id.hdrList)).defaultColumns.toString();
		DlgSetupHeader dlg = setupHeader(cl);
		click(dlg, R.id.btnAddNext);
		assertTrue(select((Spinner) dlg.findViewById(R.id.spColumn), cl.getString(R.string.labelCustCity2)));
		click(dlg, R.id.btnWidthUp);
		((Spinner) dlg.findViewById(R.id.spGravity)).setSelection(7); // right, centre
		AppDriver.idle();
		ok(dlg);
		assertFalse(dlg.isShowing());
		TextView city2 = (TextView) cl.findViewById(R.string.labelCustCity2);
		assertEquals(cl.getString(R.string.labelCustCity2), city2.getText().toString());
		Cursor c = ((HeaderList) cl.findViewById(R.id.hdrList)).getCursor(0);
		assertEquals("Praha 1", c.getString(c.getColumnIndexOrThrow("city2"))); // Hospoda, first by name

		ActCustList again = Robolectric.buildActivity(ActCustList.class).setup().get();
		city2 = (TextView) again.findViewById(R.string.labelCustCity2);
		assertEquals(Gravity.RIGHT | Gravity.CENTER_VERTICAL, city2.getGravity());
		assertEquals(GM.spToPx(75, again.getResources().getDisplayMetrics()), city2.getLayoutParams().width);

		dlg = setupHeader(again);
		click(dlg, R.id.btnDefault);
		AppDriver.press(BUTTON_POSITIVE);
		ok(dlg);
		assertNull(again.findViewById(R.string.labelCustCity2));
		assertEquals(def, shownCols());
	}

	/**
	 * Picking a column shown elsewhere swaps the two; Delete removes the selected one with its
	 * rows; adding stops when every column is used; Cancel after changes asks, then keeps the list.
	 */
	@Test
	public void columnSetupRules() throws Exception {
		app = AppDriver.ready();
		ActCustList cl = custList();
		DlgSetupHeader dlg = setupHeader(cl);
		((Spinner) dlg.findViewById(R.id.spColumn)).setSelection(1); // the name column takes the city
		AppDriver.idle();
		assertEquals(R.string.labelCustCity, dlg.hdrColumns.get(0).mapping.displayNameId);
		assertEquals(R.string.labelCustName, dlg.hdrColumns.get(1).mapping.displayNameId);
		click(dlg, R.id.btnDelCol);
		assertEquals(1, dlg.hdrColumns.size());
		assertEquals(R.string.labelCustStreet, dlg.hdrColumns.get(0).rows.get(0).get(0).mapping.displayNameId);
		for (int i = 0; i < 14; i++)
			click(dlg, R.id.btnAddNext);
		assertFalse(AppDriver.alert().isShowing());
		click(dlg, R.id.btnAddNext);
		assertEquals(cl.getString(R.string.msgAllColUsed), AppDriver.alertText());
		AppDriver.press(AlertDialog.BUTTON_NEUTRAL);
		dlg.onBackPressed();
		AppDriver.idle();
		assertEquals(cl.getString(R.string.msgCancel), AppDriver.alertText());
		AppDriver.press(BUTTON_POSITIVE);
		assertFalse(dlg.isShowing());
		assertEquals("", shownCols());
		assertEquals(R.string.labelCustName, ((HeaderList) cl.findViewById(R.id.hdrList)).shownColumns.get(0).mapping.displayNameId);

		// a column saved in the older form, without its text colour, keeps its rows
		java.util.List<ColumnMapping> avail = ((HeaderList) cl.findViewById(R.id.hdrList)).availColumns;
		Column col = new Column(avail.get(0), 70, 3, 20, 0, -1, new Row(new Column(avail.get(1), 60, 3, 16, 0)));
		Column parsed = new Column();
		assertTrue(parsed.parse(col.toString().replaceFirst(",-1,", ","), avail));
		assertEquals(col.toString(), parsed.toString());
	}

	/** Tapping a header sorts by it, tapping again turns the order round; the sort is kept. */
	@Test
	public void headerTapSorts() throws Exception {
		app = AppDriver.ready();
		ActCustList cl = custList();
		HeaderList list = (HeaderList) cl.findViewById(R.id.hdrList);
		TextView city = (TextView) cl.findViewById(R.string.labelCustCity);
		city.performClick();
		AppDriver.idle();
		assertEquals("\u25b2 " + cl.getString(R.string.labelCustCity), city.getText().toString());
		Cursor c = list.getCursor();
		c.moveToFirst();
		assertEquals("Brno", c.getString(c.getColumnIndex("city")));
		city.performClick();
		AppDriver.idle();
		assertEquals("\u25bc " + cl.getString(R.string.labelCustCity), city.getText().toString());
		c = list.getCursor();
		c.moveToFirst();
		assertEquals("\u0160lapanice", c.getString(c.getColumnIndex("city")));
		assertEquals(R.string.labelCustCity, PreferenceManager.getDefaultSharedPreferences(cl).getInt("SortColActCustList", 0));
	}

	/** Long-press on the city header, pick the name: the two columns change places. */
	@Test
	public void headerLongPressSwapsColumns() throws Exception {
		app = AppDriver.ready();
		ActCustList cl = custList();
		View city = cl.findViewById(R.string.labelCustCity);
		city.performLongClick();
		AppDriver.idle();
		ListView items = AppDriver.alert().getListView();
		int pos = -1;
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (items.getAdapter().getItem(i).toString().equals(cl.getString(R.string.labelCustName))) pos = i;
		shadowOf(AppDriver.alert()).clickOnItem(pos);
		AppDriver.idle();
		HeaderList list = (HeaderList) cl.findViewById(R.id.hdrList);
		assertEquals(R.string.labelCustCity, list.shownColumns.get(0).mapping.displayNameId);
		assertEquals(R.string.labelCustName, list.shownColumns.get(1).mapping.displayNameId);
		assertTrue(shownCols().startsWith("<" + R.string.labelCustCity + ","));
	}
}
