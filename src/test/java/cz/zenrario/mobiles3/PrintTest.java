package cz.zenrario.mobiles3;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.database.Cursor;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import stubs.PrinterSink;

/** Issue 4: every print job from the app's start, read as the bytes the printer gets; Printer's page rules. */
@RunWith(RobolectricTestRunner.class)
public class PrintTest {
	static final int[] DIGITS = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};
	static final String SHOP = "Potraviny U Mostu";
	AppDriver app;
	int seen;

	@After
	public void tearDown() {
		PrinterSink.stop();
		if (app != null) app.close();
	}

	// ---- driving the app ----

	/** The app without a download: the System menu only. */
	void launch() {
		app = new AppDriver().launch();
		AppDriver.press(BUTTON_POSITIVE); // zadni zamestnanci
	}

	/** System > Print setup: printer type, port, the sink on loopback; the dialog stays open. */
	AlertDialog setup(int prnType, int portType) throws Exception {
		int port = PrinterSink.start(0);
		app.menu(R.string.cmdSystem, R.string.cmdSetupPrint);
		AlertDialog dlg = AppDriver.alert();
		((Spinner) dlg.findViewById(R.id.spPrinter)).setSelection(prnType);
		((Spinner) dlg.findViewById(R.id.spPort)).setSelection(portType);
		AppDriver.idle();
		((EditText) dlg.findViewById(R.id.etIPaddr)).setText("127.0.0.1");
		((EditText) dlg.findViewById(R.id.etIPport)).setText(String.valueOf(port));
		return dlg;
	}

	/** OK in the print setup, back to the main level. */
	void save(AlertDialog dlg) {
		dlg.getButton(BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		assertFalse(dlg.isShowing());
		app.menu(R.string.cmdBack);
	}

	void ready() throws Exception {
		app = AppDriver.ready();
	}

	/** Downloaded data, logged in, an ESC/P2 printer on the sink. */
	void readyToPrint() throws Exception {
		ready();
		save(setup(PrinterType.ESCP2, PortType.IP));
	}

	/** What the sink got since the last call, once the print task has ended. */
	String printed() throws Exception {
		AppDriver.waitForProgress();
		byte[] b = PrinterSink.received();
		String s = new String(b, seen, b.length - seen, StandardCharsets.ISO_8859_1);
		seen = b.length;
		return s;
	}

	static int count(String s, String part) {
		int n = 0;
		for (int i = s.indexOf(part); i >= 0; i = s.indexOf(part, i + 1)) n++;
		return n;
	}

	static <T extends Activity> T started(Activity from, Class<T> cls) {
		return AppDriver.started(from, cls).get();
	}

	/** Hands a finished screen's result back to the screen that started it. */
	static void back(Activity act, Activity caller) {
		assertTrue(AppDriver.alertText(), act.isFinishing());
		shadowOf(caller).receiveResult(act.getIntent(), shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
		AppDriver.idle();
	}

	static void okButton(Activity act) {
		button(act, R.drawable.ic_dialog_ok);
	}

	/** The header-bar button with the icon. */
	static void button(Activity act, int icon) {
		ViewGroup bar = (ViewGroup) act.findViewById(R.id.layTitleBar);
		for (int i = 0; i < bar.getChildCount(); i++)
			if (bar.getChildAt(i) instanceof ImageButton && shadowOf(((ImageButton) bar.getChildAt(i)).getDrawable()).getCreatedFromResId() == icon) {
				bar.getChildAt(i).performClick();
				AppDriver.idle();
				return;
			}
	}

	/** Taps the product row, types the quantity on the numpad, OK. */
	static void line(ActProdSel doc, int prodId, String qty) {
		ListView lv = doc.list.getListView();
		for (int i = 0; i < lv.getCount(); i++)
			if (lv.getItemIdAtPosition(i) == prodId) shadowOf(lv).performItemClick(i);
		AppDriver.idle();
		Dialog pad = ShadowDialog.getLatestDialog();
		for (char ch : qty.toCharArray()) pad.findViewById(DIGITS[ch - '0']).performClick();
		pad.findViewById(R.id.btnOK).performClick();
		AppDriver.idle();
	}

	/** A context-menu item on a list row, as the framework hands it over. */
	static void context(Activity act, ListView lv, int pos, int itemId) {
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, pos, lv.getAdapter().getItemId(pos));
		act.onContextItemSelected(new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		AppDriver.idle();
	}

	static ListView rows(Activity act) {
		return ((HeaderList) act.findViewById(R.id.hdrList)).getListView();
	}

	/** menu > the customer if the document asks for one > the document screen with one line. */
	ActTrnDoc newDoc(String cust, int... menu) {
		app.menu(menu);
		if (cust != null) {
			ActCustList cl = started(app.main, ActCustList.class);
			ListView lv = rows(cl);
			for (int i = 0; i < lv.getCount(); i++)
				if (cust.equals(((Cursor) lv.getItemAtPosition(i)).getString(((Cursor) lv.getItemAtPosition(i)).getColumnIndexOrThrow("name"))))
					lv.performItemClick(null, i, lv.getItemIdAtPosition(i));
			AppDriver.idle();
			AppDriver.press(BUTTON_POSITIVE); // msgStartDoc
			back(cl, app.main);
		}
		app.menu(R.string.cmdBack);
		ActTrnDoc doc = started(app.main, ActTrnDoc.class);
		line(doc, 2, "5");
		return doc;
	}

	/** OK on the document, the header screen first when it was never filled, the confirmation; back in ActMain. */
	void saveDoc(Activity doc, boolean hdrFirst) {
		okButton(doc);
		if (hdrFirst) {
			ActTrnHdr hdr = started(doc, ActTrnHdr.class);
			okButton(hdr);
			back(hdr, doc);
		}
		AppDriver.press(BUTTON_POSITIVE);
		back(doc, app.main);
	}

	/** A trade document saved and printed after the question; the bytes hold its title, number and line. */
	void printsTrnDoc(String cust, boolean hdrFirst, int title, int... menu) throws Exception {
		readyToPrint();
		saveDoc(newDoc(cust, menu), hdrFirst);
		assertEquals(app.main.getString(R.string.prnConfirm), AppDriver.alertText());
		AppDriver.press(BUTTON_POSITIVE);
		String out = printed();
		assertTrue(out.contains(GM.removeDiacritics(app.main.getString(title))));
		assertTrue(out.contains(AppDriver.str("SELECT docNo FROM Invoice ORDER BY _id DESC LIMIT 1")));
		assertTrue(out.contains("Mineralni voda"));
		assertTrue(out.startsWith("\u001b@") && out.endsWith("\f\u001b@"));
	}

	// ---- print setup and test page ----

	@Test
	public void testPageToTcpPrinter() throws Exception {
		launch();
		AlertDialog dlg = setup(PrinterType.ESCP2, PortType.IP);
		dlg.findViewById(R.id.btnTest).performClick();
		String out = printed();
		assertTrue(out.startsWith("\u001b@"));
		assertTrue(out.contains("TESTOVACI STRANKA (strana c. 1)"));
		assertTrue(out.contains("\u001bM\u0012     CPI12. Znaku na radce: 89"));
		assertTrue(out.contains("R. 64\r\n\f"));
		assertTrue(out.contains("TESTOVACI STRANKA (strana c. 2)"));
		save(dlg);
		SetupPrint s = new SetupPrint();
		s.load();
		assertEquals(PrinterType.ESCP2, s.prnType);
		assertEquals("127.0.0.1", s.IPaddr);
	}

	/** A code page the printer type can't select is refused and nothing printed; one it selects prints. */
	@Test
	public void setupRefusesCodePageOrEmptyIpAddress() throws Exception {
		launch();
		AlertDialog dlg = setup(PrinterType.ESCP, PortType.IP);
		Spinner cp = (Spinner) dlg.findViewById(R.id.spCodePage);
		cp.setSelection(2); // windows-1250
		dlg.findViewById(R.id.btnTest).performClick();
		AppDriver.idle();
		assertEquals(app.main.getString(R.string.errSelEncoding), AppDriver.alertText());
		assertEquals(0, PrinterSink.received().length);
		cp.setSelection(3); // ISO 8859-2, table 1 assigned and selected
		dlg.findViewById(R.id.btnTest).performClick();
		String out = printed();
		assertTrue(out.startsWith("\u001b@") && out.contains("\u001b(t\u0003\u0000\u0001\u007f\u0002\u001bt\u0001"));
		assertTrue(out.contains("TESTOVAC\u00cd STR\u00c1NKA (strana \u00e8. 1)"));
		((EditText) dlg.findViewById(R.id.etIPaddr)).setText("");
		dlg.getButton(BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		assertEquals(app.main.getString(R.string.errEnterIPaddr), AppDriver.alertText());
		assertTrue(dlg.isShowing());
		SetupPrint s = new SetupPrint();
		s.load();
		assertEquals(PrinterType.NONE, s.prnType);
	}

	@Test
	public void testPageToFile() throws Exception {
		launch();
		AlertDialog dlg = setup(PrinterType.PCL5, PortType.FILE);
		dlg.findViewById(R.id.btnTest).performClick();
		AppDriver.waitForProgress();
		String out = new String(Files.readAllBytes(Environment.getExternalStorageDirectory().toPath().resolve("Print.prn")), StandardCharsets.ISO_8859_1);
		assertTrue(out.startsWith("\u001bE\u001b&l26A"));
		assertTrue(out.contains("\u001b(s3B") && out.contains("TESTOVACI STRANKA"));
	}

	@Test
	public void testPageOverBluetooth() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		shadowOf(ba).setEnabled(true);
		BluetoothDevice dev = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(ba).setBondedDevices(Collections.singleton(dev));
		final InputStream sink = shadowOf(dev.createRfcommSocketToServiceRecord(TaskPrint.BT_UUID)).getOutputStreamSink();
		final ByteArrayOutputStream got = new ByteArrayOutputStream();
		Thread reader = new Thread(() -> {
			try {
				for (int b; (b = sink.read()) >= 0; ) got.write(b);
			} catch (Exception ex) {
				// konec spojeni
			}
		});
		reader.start();
		launch();
		AlertDialog dlg = setup(PrinterType.ESCPOS, PortType.BT);
		dlg.findViewById(R.id.btnTest).performClick();
		AppDriver.waitForProgress();
		reader.join(5000);
		String out = new String(got.toByteArray(), StandardCharsets.ISO_8859_1);
		assertTrue(out, out.startsWith("\u001b@"));
		assertTrue(out.contains("TESTOVACI STRANKA"));
		assertTrue(out.endsWith("\u001dVB\u0000\u001b@"));
	}

	@Test
	public void labelPrinterZpl() throws Exception {
		launch();
		AlertDialog dlg = setup(PrinterType.ZPL, PortType.IP);
		dlg.findViewById(R.id.btnTest).performClick();
		String out = printed();
		assertTrue(out.startsWith("^XA^CI0^PW1679^LL2373\n"));
		assertTrue(out.contains("^FDTESTOVACI^FS"));
		assertEquals(2, count(out, "^XZ"));
	}

	@Test
	public void repeatQuestionSendsTheJobAgain() throws Exception {
		launch();
		AlertDialog dlg = setup(PrinterType.ESCP, PortType.IP);
		((CheckBox) dlg.findViewById(R.id.chbAskPrintRepeat)).setChecked(true);
		dlg.findViewById(R.id.btnTest).performClick();
		final Dialog prog = ShadowDialog.getLatestDialog();
		final String ask = app.main.getString(R.string.msgConfirmPrintRetry);
		AppDriver.waitUntil(() -> ask.equals(AppDriver.alertText()));
		final AlertDialog first = AppDriver.alert();
		AppDriver.press(BUTTON_POSITIVE);
		AppDriver.waitUntil(() -> AppDriver.alert() != first && ask.equals(AppDriver.alertText()));
		AppDriver.press(BUTTON_NEGATIVE);
		AppDriver.waitUntil(() -> !prog.isShowing());
		String out = new String(PrinterSink.received(), StandardCharsets.ISO_8859_1);
		assertEquals(2, count(out, "TESTOVACI STRANKA (strana c. 1)"));
	}

	// ---- documents ----

	@Test
	public void invoiceAsInvoiceAndDeliveryNote() throws Exception {
		readyToPrint();
		saveDoc(newDoc(SHOP, R.string.cmdTrn, R.string.cmdTrnInvoice), true);
		AlertDialog dlg = AppDriver.alert();
		((CheckBox) dlg.findViewById(R.id.chbPrnInvoice)).setChecked(true);
		((CheckBox) dlg.findViewById(R.id.chbPrnDelivery)).setChecked(true);
		AppDriver.press(BUTTON_POSITIVE);
		String out = printed();
		String docNo = AppDriver.str("SELECT docNo FROM Invoice WHERE type=1");
		int ff = out.indexOf("\f");
		assertTrue(out.indexOf("Faktura - danovy doklad") < ff && out.indexOf(docNo) < ff);
		assertTrue(out.indexOf("Dodaci list", ff) > ff && out.indexOf(docNo, ff) > ff);
		assertEquals(2, count(out, "Mineralni voda"));
	}

	@Test
	public void cashSaleWithAndWithoutAddress() throws Exception {
		readyToPrint();
		saveDoc(newDoc(null, R.string.cmdTrn, R.string.cmdTrnCashSale), false);
		((CheckBox) AppDriver.alert().findViewById(R.id.chbInclAddr)).setChecked(false);
		AppDriver.press(BUTTON_POSITIVE);
		String out = printed();
		assertTrue(out.contains("Prodejka") && out.contains(AppDriver.str("SELECT docNo FROM Invoice WHERE type=2")) && out.contains("Mineralni voda"));
		assertFalse(out.contains("Odberatel:"));
		// znovu ze seznamu dokladu, s adresou
		app.menu(R.string.cmdTrn, R.string.cmdTrnDocList);
		ActDocList list = started(app.main, ActDocList.class);
		context(list, rows(list), 0, R.id.mnuPrint);
		((CheckBox) AppDriver.alert().findViewById(R.id.chbInclAddr)).setChecked(true);
		AppDriver.press(BUTTON_POSITIVE);
		assertTrue(printed().contains("Odberatel:"));
	}

	@Test
	public void creditNote() throws Exception {
		printsTrnDoc(SHOP, true, R.string.prnTitleCreditNote, R.string.cmdTrn, R.string.cmdTrnCreditNote);
	}

	@Test
	public void order() throws Exception {
		printsTrnDoc(SHOP, true, R.string.prnTitleOrder, R.string.cmdTrn, R.string.cmdTrnOrder);
	}

	@Test
	public void deliveryNote() throws Exception {
		printsTrnDoc(SHOP, true, R.string.prnTitleDeliv, R.string.cmdTrn, R.string.cmdTrnDelivery);
	}

	@Test
	public void receivedDeliveryNote() throws Exception {
		printsTrnDoc(SHOP, false, R.string.prnTitleDelivIn, R.string.cmdTrn, R.string.cmdTrnDelivIn);
	}

	@Test
	public void stockIn() throws Exception {
		printsTrnDoc(null, false, R.string.prnTitleStockIn, R.string.cmdStock, R.string.cmdTrnStockIn);
	}

	@Test
	public void stockOut() throws Exception {
		printsTrnDoc(null, false, R.string.prnTitleStockOut, R.string.cmdStock, R.string.cmdTrnStockOut);
	}

	@Test
	public void stockMove() throws Exception {
		readyToPrint();
		app.menu(R.string.cmdStock, R.string.cmdStockMove);
		shadowOf(AppDriver.alert()).clickOnItem(0);
		AppDriver.idle();
		AppDriver.press(BUTTON_POSITIVE);
		ActStockDoc doc = started(app.main, ActStockDoc.class);
		line(doc, 2, "5");
		saveDoc(doc, false);
		AppDriver.press(BUTTON_POSITIVE); // prnConfirm
		String out = printed();
		assertTrue(out.contains("Prevodka") && out.contains(AppDriver.str("SELECT docNo FROM StockMove")) && out.contains("Mineralni voda"));
	}

	@Test
	public void stockAuditAndItsDifferences() throws Exception {
		readyToPrint();
		app.menu(R.string.cmdStock, R.string.cmdStockAudit);
		ActAuditList list = started(app.main, ActAuditList.class);
		button(list, R.drawable.ic_dialog_add);
		AlertDialog dlg = AppDriver.alert();
		((CheckBox) dlg.findViewById(R.id.chbOnlyProd)).setChecked(true);
		dlg.getButton(BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		ActStockAudit audit = started(list, ActStockAudit.class);
		line(audit, 2, "40");
		line(audit, 4, "7");
		okButton(audit);
		AppDriver.press(BUTTON_POSITIVE);
		AppDriver.press(BUTTON_NEGATIVE); // neukoncit
		back(audit, list);
		AppDriver.press(BUTTON_POSITIVE); // prnConfirm
		String out = printed();
		assertTrue(out.contains("inventura") && out.contains("Mineralni voda") && out.contains("Pivo svetle"));
		// kontrola: jen voda se lisi; u shodnych radku jen nazev bez mnozstvi
		context(list, rows(list), 0, R.id.mnuCheck);
		audit = started(list, ActStockAudit.class);
		AppDriver.press(BUTTON_NEUTRAL);
		line(audit, 2, "45");
		line(audit, 4, "7");
		okButton(audit);
		AppDriver.press(BUTTON_POSITIVE); // potvrdit kontrolu
		okButton(audit);
		AppDriver.press(BUTTON_POSITIVE);
		AppDriver.press(BUTTON_NEGATIVE);
		back(audit, list);
		AppDriver.press(BUTTON_POSITIVE); // prnConfirm
		assertEquals(app.main.getString(R.string.prnConfirmAuditDiff), AppDriver.alertText());
		AppDriver.press(BUTTON_POSITIVE);
		out = printed();
		assertTrue(out.contains("Kontrola inventury") && out.contains("40.00     45.00"));
		assertTrue(out.contains("Pivo svetle") && !out.contains("NA203"));
	}

	@Test
	public void cashDocument() throws Exception {
		readyToPrint();
		app.menu(R.string.cmdCash, R.string.cmdCashIn);
		ActCashDoc doc = started(app.main, ActCashDoc.class);
		((EditText) doc.findViewById(R.id.etPrice)).setText("250");
		saveDoc(doc, false);
		AppDriver.press(BUTTON_POSITIVE); // prnConfirm
		String out = printed();
		assertTrue(out.contains("Prijmovy pokladni doklad") && out.contains(AppDriver.str("SELECT docNo FROM Cash")) && out.contains("250"));
	}

	/** The stock list on short custom paper: it breaks pages and repeats its header on each. */
	@Test
	public void stockViewBreaksPagesWithHeader() throws Exception {
		ready();
		AlertDialog dlg = setup(PrinterType.ESCP2, PortType.IP);
		((Spinner) dlg.findViewById(R.id.spPaperSize)).setSelection(PaperSize.CUSTOM);
		AppDriver.idle();
		((EditText) dlg.findViewById(R.id.etPaperHeight)).setText("2,5");
		save(dlg);
		app.menu(R.string.cmdStock, R.string.cmdStockView);
		ActStockView view = started(app.main, ActStockView.class);
		view.onOptionsItemSelected(new RoboMenuItem(R.id.mnuPrint));
		String out = printed();
		int pages = count(out, "\f");
		assertTrue(out, pages > 1);
		assertEquals(pages, count(out, "Stav zasob"));
		assertTrue(out.contains("Mineralni voda"));
	}

	@Test
	public void endOfDayReport() throws Exception {
		readyToPrint();
		app.menu(R.string.cmdEodReport);
		String out = printed();
		assertTrue(out.contains("Uzaverka dne") && out.contains("Petr Novak"));
	}

	// ---- Printer's page rules ----

	static int headers;

	static Printer startDoc(SetupPrint s) throws Exception {
		headers = 0;
		Printer p = new Printer();
		p.startDoc(s, prn -> {
			headers++;
			prn.addLine("HDR");
		}, null);
		return p;
	}

	@Test
	public void pageGeometryAndBreaks() throws Exception {
		SetupPrint s = new SetupPrint();
		s.prnType = PrinterType.ESCP;
		Printer p = startDoc(s);
		assertEquals(74, p.pageTotColumns);
		assertEquals(64, p.pageTotLines);
		assertEquals(1, headers);
		assertEquals(1, p.curLine);
		p.addCRLF(0);
		p.addCRLF(-3);
		assertEquals(1, p.curLine);
		for (int i = 1; i < 64; i++) p.addLine("x");
		assertEquals(0, p.getFreeLines());
		assertEquals(1, headers); // plna stranka se zlomi az dalsim radkem
		p.addLine("y");
		assertEquals(2, headers);
		assertEquals(2, p.curLine);
		p.ensureSection(62);
		assertEquals(2, headers);
		p.ensureSection(63);
		assertEquals(3, headers);
		p.addFF();
		assertEquals(3, headers);
		assertEquals(0, p.curLine);
		p.setCPI(17);
		assertEquals(126, p.pageTotColumns);
	}

	@Test
	public void continuousPaperNeverBreaks() throws Exception {
		SetupPrint s = new SetupPrint();
		s.prnType = PrinterType.ESCP;
		s.setPageSize(PaperSize.CONTINUOUS);
		Printer p = startDoc(s);
		assertTrue(p.isContinuous());
		for (int i = 0; i < 200; i++) p.addLine("x");
		p.ensureSection(1000);
		assertEquals(1, headers);
		assertTrue(p.getFreeLines() > 1000);
	}
}
