package cz.zenrario.mobiles3;

import static cz.zenrario.mobiles3.AppDriver.*;
import static cz.zenrario.mobiles3.StockTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToneGenerator;

/** Issue 9: the barcode scanners deliver to a product screen (Stock ▸ Stock-in). */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
	static final String[] DEVICES = { "isMotorola", "isOpticon", "isHoneywellD75E", "isHoneywell" };
	static final String EAN = "8594000120018"; // product 2

	AppDriver app;

	@After
	public void tearDown() throws Exception {
		device(null);
		if (app != null) app.close();
	}

	/** The device the app runs on: HeaderActivity fixes its brand flags at class load, so they are set here. */
	static void device(String flag) throws Exception {
		Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		f.setAccessible(true);
		sun.misc.Unsafe u = (sun.misc.Unsafe) f.get(null);
		Class.forName(HeaderActivity.class.getName(), true, HeaderActivity.class.getClassLoader());
		for (String name : DEVICES) {
			Field fl = HeaderActivity.class.getDeclaredField(name);
			u.putBoolean(u.staticFieldBase(fl), u.staticFieldOffset(fl), name.equals(flag));
		}
	}

	/** App start on the given device, then Stock ▸ Stock-in. */
	ActivityController<ActTrnDoc> stockIn(String flag) throws Exception {
		device(flag);
		app = AppDriver.ready();
		app.menu(R.string.cmdStock, R.string.cmdTrnStockIn);
		return started(app.main, ActTrnDoc.class);
	}

	static void broadcast(Intent i) {
		context().sendBroadcast(i);
		idle();
	}

	/** The numpad a scan opened is confirmed; the line count shows what was added. */
	static String confirmScan(ActTrnDoc doc) {
		Dialog pad = ShadowDialog.getLatestDialog();
		assertTrue(pad instanceof DlgNumpad && pad.isShowing());
		enter(pad, "1");
		return text(doc, R.id.tvLineCnt);
	}

	/** Motorola/Zebra DataWedge: a scanner source adds the product, another source is ignored with a beep. */
	@Test
	public void motorola() throws Exception {
		ActTrnDoc doc = stockIn("isMotorola").get();
		broadcast(new Intent(ScannerMotorola.ACTION_SCANNER).putExtra(ScannerMotorola.DATA_STRING_TAG, EAN).putExtra(ScannerMotorola.SOURCE_TAG, "scanner"));
		assertEquals("1", confirmScan(doc));
		int tones = ShadowToneGenerator.getPlayedTones().size();
		broadcast(new Intent(ScannerMotorola.ACTION_SCANNER).putExtra(ScannerMotorola.DATA_STRING_TAG, EAN).putExtra(ScannerMotorola.SOURCE_TAG, "msr"));
		assertEquals(tones + 1, ShadowToneGenerator.getPlayedTones().size());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Opticon broadcast adds the product. */
	@Test
	public void opticon() throws Exception {
		ActTrnDoc doc = stockIn("isOpticon").get();
		broadcast(new Intent(ScannerOpticon.ACTION_SCANNER).putExtra(ScannerOpticon.DATA_STRING_TAG, EAN));
		assertEquals("1", confirmScan(doc));
	}

	/** Honeywell D75E: the scanner is claimed on resume, a scan adds the product, it is released on pause. */
	@Test
	public void honeywellD75E() throws Exception {
		final java.util.List<String> sent = new java.util.ArrayList<String>();
		android.content.IntentFilter f = new android.content.IntentFilter(ScannerHoneywell.D75E_ACTION_CLAIM_SCANNER);
		f.addAction(ScannerHoneywell.D75E_ACTION_RELEASE_SCANNER);
		context().registerReceiver(new android.content.BroadcastReceiver() {
			@Override public void onReceive(android.content.Context c, Intent i) { sent.add(i.getAction()); }
		}, f);
		ActivityController<ActTrnDoc> ctl = stockIn("isHoneywellD75E");
		assertEquals(ScannerHoneywell.D75E_ACTION_CLAIM_SCANNER, sent.get(sent.size() - 1));
		broadcast(new Intent(ScannerHoneywell.D75E_ACTION_SCANNER).putExtra("data", EAN));
		assertEquals("1", confirmScan(ctl.get()));
		ctl.pause();
		idle();
		assertEquals(ScannerHoneywell.D75E_ACTION_RELEASE_SCANNER, sent.get(sent.size() - 1));
	}

	/** Other Honeywell: a scan key starts the scan activity; its result adds the product. */
	@Test
	public void honeywellScanKey() throws Exception {
		ActTrnDoc doc = stockIn("isHoneywell").get();
		doc.onKeyDown(0, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, 0, 0, 0, 0, ScannerHoneywell.SCANKEY));
		Intent scan = shadowOf(doc).getNextStartedActivity();
		assertEquals(ScannerHoneywell.SCAN_ACTION, scan.getAction());
		shadowOf(doc).receiveResult(scan, ScannerHoneywell.SCAN_RESULT_SUCCESSED, new Intent().putExtra(ScannerHoneywell.EXTRA_RESULT_BARCODE_DATA, EAN));
		idle();
		assertEquals("1", confirmScan(doc));
	}

	/** Keyboard wedge: characters collect in the title until Enter; an unknown code adds nothing; a scan while refused beeps. */
	@Test
	public void keyboardWedgeAndUnknownCode() throws Exception {
		ActTrnDoc doc = stockIn(null).get();
		for (char ch : "8594".toCharArray())
			doc.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + ch - '0'));
		assertEquals("8594", text(doc, R.id.tvTitle));
		StockAuditTest.wedge(doc, "000120018");
		assertEquals("1", confirmScan(doc));

		StockAuditTest.wedge(doc, "1111111111116");
		assertTrue(alertText(), alertText().startsWith(doc.getString(R.string.errProdNotFound)));
		assertEquals("1", text(doc, R.id.tvLineCnt));
		int tones = ShadowToneGenerator.getPlayedTones().size();
		StockAuditTest.wedge(doc, EAN);
		assertEquals(tones + 1, ShadowToneGenerator.getPlayedTones().size());
		assertEquals("1", text(doc, R.id.tvLineCnt));
	}
}
