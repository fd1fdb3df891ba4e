/*
 * Runs the app under Robolectric against a local HTTPS EetServer and a BackOffice whose data is
 * overlaid with stubs/data-eet. The flow tests check that cash sales, invoices paid by an EET
 * payment method and cash-ins get registered, what is stored and printed, and how an unreachable
 * or refusing server is handled. Each flow test calls ready() first: it starts both servers,
 * downloads, logs in and sets printing to the file that print() reads back. The later tests check
 * the underlying rules without the UI: PKP and BKP from a known receipt, the SOAP envelope's XML
 * signature, and the HTTPS trust manager. Those tests share the static key and CoApp.dodavatel, so
 * receiptOnKnownInput() must run before key is used.
 */
package cz.zenrario.mobiles3;

import static cz.zenrario.mobiles3.AppDriver.alertText;
import static cz.zenrario.mobiles3.AppDriver.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.TimeZone;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import stubs.BackOffice;
import stubs.EetServer;

/** EET: receipts registered with the EET stand-in, from the app's start (overlay stubs/data-eet). */
@RunWith(RobolectricTestRunner.class)
public class EetTest {
	/**
	 * Numpad button ids indexed by digit value, so char c maps to DIGITS[c - '0']; typing "12"
	 * taps btn1 and then btn2.
	 */
	static final int[] DIGITS = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4,
			R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};
	AppDriver app;

	@After
	public void tearDown() {
		// EetServer is stopped after every test, so each ready() starts its own on a free port.
		EetServer.stop();
		if (app != null) app.close();
	}

	/**
	 * EET stand-in (or, when down, a port nobody listens on), back office with the overlay whose
	 * Config points eetUrl at it (and DIC replaced by dic), download, login, print to Print.prn.
	 */
	void ready(String dic, boolean eetUp) throws Exception {
		// Port 0 lets the server pick a free port, which start() returns; with eetUp false it is
		// stopped at once, so the configured URL points at a port with no listener and the connect
		// is refused.
		int eetPort = EetServer.start(0, "stubs/data/eet-server.p12", "eetserver".toCharArray());
		if (!eetUp) EetServer.stop();
		Path ov = Files.createTempDirectory("eet-ov");
		try (DirectoryStream<Path> ds = Files.newDirectoryStream(Paths.get("stubs/data-eet"))) {
			for (Path f : ds) {
				// ISO-8859-1 maps every byte to one char and back, so only the two replaced
				// substrings change, whatever encoding the overlay files use.
				String s = new String(Files.readAllBytes(f), StandardCharsets.ISO_8859_1);
				// Port 8443 in the overlay URLs becomes the port start() returned, and the DIC
				// field CZ08472611 becomes the dic argument; a dic of CZ0847 gives a malformed
				// DIC.
				s = s.replace(":8443/", ":" + eetPort + "/").replace(";CZ08472611;", ";" + dic + ";");
				Files.write(ov.resolve(f.getFileName().toString()), s.getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		app = new AppDriver();
		app.outDir = Files.createTempDirectory("bo-out");
		// Base data and overlay are served together; port 0 again lets BackOffice choose, and the
		// driver keeps the returned port for the communication setup.
		app.port = BackOffice.start(0, Paths.get("stubs/data"), app.outDir, ov);
		app.launch();
		press(DialogInterface.BUTTON_POSITIVE); // no employees yet
		app.setupComm().menu(R.string.cmdComm, R.string.cmdCommDnl);
		// Waits for the download's progress dialog to close before logging in.
		settle();
		app.login(AppDriver.EMPLOYEE, AppDriver.PASSWORD);
		// After login, the point of sale built from the downloaded data must be valid.
		assertTrue(CoApp.EETProdMisto.isValid());
		// Printing is set to ESC/P into a file, which print() later reads as Print.prn.
		SetupPrint sp = new SetupPrint();
		sp.prnType = PrinterType.ESCP;
		sp.portType = PortType.FILE;
		sp.save();
	}

	/** Waits until no progress dialog shows (a task that ends at once may close it before). */
	static void settle() throws Exception {
		// Polls every 20 ms for up to 180000 ms (three minutes), then fails with "timed out".
		long end = System.currentTimeMillis() + 180000;
		// busy starts true, so the body runs at least once; idle() runs queued UI work before the
		// dialogs are checked.
		for (boolean busy = true; busy; Thread.sleep(20)) {
			AppDriver.idle();
			busy = false;
			// Only a showing ProgressDialog keeps the loop going; alerts and other dialogs do not.
			for (Dialog d : ShadowDialog.getShownDialogs())
				busy |= d instanceof ProgressDialog && d.isShowing();
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	/** The OK button of the title bar (the last one added). */
	static void ok(Activity act) {
		// The title bar's last child is taken as OK, so this relies on that button being added
		// last.
		LinearLayout bar = (LinearLayout) act.findViewById(R.id.layTitleBar);
		bar.getChildAt(bar.getChildCount() - 1).performClick();
		AppDriver.idle();
	}

	/** Taps the product in the document's list and enters the quantity on the numpad. */
	static void line(ActTrnDoc doc, int prodId, String qty) {
		// Scans the whole adapter and keeps the last position whose item id equals prodId; -1
		// means the product is not listed.
		ListView lv = doc.list.getListView();
		int pos = -1;
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().getItemId(i) == prodId) pos = i;
		assertTrue("product " + prodId, pos >= 0);
		shadowOf(lv).performItemClick(pos);
		AppDriver.idle();
		Dialog pad = ShadowDialog.getLatestDialog();
		// Clears first, so the typed digits replace any quantity already on the pad.
		pad.findViewById(R.id.btnClear).performClick();
		// Only the characters 0-9 are valid here; any other char gives an index outside DIGITS,
		// for example '.' gives -2.
		for (char c : qty.toCharArray()) pad.findViewById(DIGITS[c - '0']).performClick();
		pad.findViewById(R.id.btnOK).performClick();
		AppDriver.idle();
	}

	/** Obchod > Prodejka, three lines, OK, Yes; returns once the EET send has ended. */
	ActTrnDoc cashSale() throws Exception {
		// Products 2, 3 and 4 get quantities 3, 1 and 12; confirming the sale starts the EET send,
		// and settle() waits for its progress dialog.
		app.menu(R.string.cmdTrn, R.string.cmdTrnCashSale);
		ActTrnDoc doc = AppDriver.started(app.main, ActTrnDoc.class).get();
		line(doc, 2, "3");
		line(doc, 3, "1");
		line(doc, 4, "12");
		ok(doc);
		press(DialogInterface.BUTTON_POSITIVE); // msgConfirmCashSale
		settle();
		return doc;
	}

	/** Hands the finished document back to ActMain, which prints it; returns Print.prn. */
	String print(Activity doc) throws Exception {
		// The document must have finished; its result is handed to ActMain by hand because
		// Robolectric does not deliver activity results on its own.
		assertTrue(doc.isFinishing());
		shadowOf(app.main).receiveResult(doc.getIntent(), shadowOf(doc).getResultCode(), shadowOf(doc).getResultIntent());
		AppDriver.idle();
		press(DialogInterface.BUTTON_POSITIVE); // print options
		settle();
		// Print.prn is read from external storage as ISO-8859-1, so every printer byte stays one
		// char.
		byte[] b = Files.readAllBytes(Environment.getExternalStorageDirectory().toPath().resolve("Print.prn"));
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	static String[] receipt() {
		// Expects exactly one receipt row; its columns come back in SELECT order: 0 StavEvidence,
		// 1 FIK, 2 BKP, 3 PKP, 4 TypDokladu, 5 ID.
		Cursor c = DBase.db.rawQuery("SELECT StavEvidence, FIK, BKP, PKP, TypDokladu, ID FROM EETUctenka", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		String[] r = new String[6];
		for (int i = 0; i < 6; i++) r[i] = c.getString(i);
		c.close();
		return r;
	}

	/** A cash sale: registered, FIK stored, the document read-only, FIK and BKP printed. */
	@Test
	public void cashSaleRegistered() throws Exception {
		ready("CZ08472611", true);
		ActTrnDoc doc = cashSale();
		String[] r = receipt();
		assertEquals("2", r[0]);
		// FIK must be 39 chars of lowercase hex digits and dashes.
		assertTrue(r[1], r[1].matches("[0-9a-f-]{39}"));
		String prn = print(doc);
		assertTrue(prn, prn.contains("FIK:" + r[1]));
		assertTrue(prn, prn.contains("BKP:" + r[2]));
		// The document id comes from the intent extra prnID, and its header must point at this
		// receipt through EETUctenkaID.
		int id = doc.getIntent().getIntExtra("prnID", -1);
		assertEquals(r[5], new TrnDocHdr(id).EETUctenkaID);
		// Reopening the same id in a fresh ActTrnDoc must show it read-only.
		ActTrnDoc again = Robolectric.buildActivity(ActTrnDoc.class,
				new Intent(AppDriver.context(), ActTrnDoc.class).putExtra("ID", id)).setup().get();
		assertTrue(again.bReadOnly);
	}

	/** An invoice paid by a method with eetEvidovatTrzbu (Kartou) is registered. */
	@Test
	public void invoiceByEetPayment() throws Exception {
		ready("CZ08472611", true);
		app.menu(R.string.cmdTrn, R.string.cmdTrnInvoice);
		Activity cl = AppDriver.started(app.main, ActCustList.class).get();
		// Picks row 0 of the customer list and confirms msgStartDoc; the list's result is then
		// handed to ActMain, which starts the document.
		shadowOf(((HeaderList) cl.findViewById(R.id.hdrList)).getListView()).performItemClick(0);
		AppDriver.idle();
		press(DialogInterface.BUTTON_POSITIVE); // msgStartDoc
		shadowOf(app.main).receiveResult(cl.getIntent(), Activity.RESULT_OK, shadowOf(cl).getResultIntent());
		ActTrnDoc doc = AppDriver.started(app.main, ActTrnDoc.class).get();
		line(doc, 2, "2");
		ok(doc);
		// OK on the invoice opens ActTrnHdr, where the payment method is chosen.
		ActTrnHdr hdr = AppDriver.started(doc, ActTrnHdr.class).get();
		Spinner sp = (Spinner) hdr.findViewById(R.id.spPaym);
		// Selects the spinner item named Kartou; if several items match, the last one wins.
		for (int i = 0; i < sp.getCount(); i++)
			if (((PayMethod) sp.getItemAtPosition(i)).name.equals("Kartou")) sp.setSelection(i);
		AppDriver.idle();
		ok(hdr);
		// The header's result is handed back to the document by hand, after which the invoice
		// confirmation shows.
		shadowOf(doc).receiveResult(hdr.getIntent(), Activity.RESULT_OK, shadowOf(hdr).getResultIntent());
		AppDriver.idle();
		press(DialogInterface.BUTTON_POSITIVE); // msgConfirmInvoice
		settle();
		assertTrue(doc.isFinishing());
		String[] r = receipt();
		assertEquals("2", r[0]);
		// Only the state, the type value and a non-empty FIK are checked here; the FIK format is
		// covered by cashSaleRegistered.
		assertEquals("1", r[4]);
		assertFalse(r[1].isEmpty());
	}

	/** A cash-in document is registered. */
	@Test
	public void cashInRegistered() throws Exception {
		ready("CZ08472611", true);
		app.menu(R.string.cmdCash, R.string.cmdCashIn);
		ActCashDoc cd = AppDriver.started(app.main, ActCashDoc.class).get();
		((EditText) cd.findViewById(R.id.etPrice)).setText("250");
		ok(cd);
		press(DialogInterface.BUTTON_POSITIVE); // msgConfirmCashDoc
		settle();
		assertTrue(cd.isFinishing());
		String[] r = receipt();
		assertEquals("2", r[0]);
		assertEquals("11", r[4]);
		// The cash document saved under prnID must reference the same receipt ID.
		assertEquals(r[5], new CashDoc(cd.getIntent().getIntExtra("prnID", -1)).EETUctenkaID);
	}

	/** The stand-in down: the retry question (retried once, then declined); PKP and BKP print. */
	@Test
	public void eetDownPrintsPkp() throws Exception {
		ready("CZ08472611", false);
		ActTrnDoc doc = cashSale();
		// The retry question's text, compared twice below.
		String retry = doc.getString(R.string.msgConfirmEETRetry);
		// The connect error shows first; dismissing it brings up the retry question.
		assertTrue(alertText(), alertText().contains("Connection refused"));
		press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(retry, alertText());
		press(DialogInterface.BUTTON_POSITIVE); // znovu
		// The retry fails the same way, so the error and the question come again; declining then
		// leaves the receipt unsent.
		settle();
		press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(retry, alertText());
		press(DialogInterface.BUTTON_NEGATIVE);
		String[] r = receipt();
		assertEquals("0", r[0]);
		assertEquals("", r[1]);
		// Whitespace is stripped, so the long PKP and BKP still match if the printout breaks or
		// pads them.
		String prn = print(doc).replaceAll("\\s", "");
		assertTrue(prn, prn.contains("PKP:" + r[3]));
		assertTrue(prn, prn.contains("BKP:" + r[2]));
	}

	/** The stand-in refuses the request (bad DIC): the error is shown, the receipt marked Chyba. */
	@Test
	public void refusedMarksError() throws Exception {
		ready("CZ0847", true);
		ActTrnDoc doc = cashSale();
		// The server's answer, a code and a message on two lines, must appear in the alert.
		assertTrue(alertText(), alertText().contains("6\nDIC poplatnika ma chybnou strukturu"));
		press(DialogInterface.BUTTON_NEUTRAL);
		String[] r = receipt();
		// The refused receipt keeps no FIK, and the document still finishes.
		assertEquals("1", r[0]);
		assertEquals("", r[1]);
		assertTrue(doc.isFinishing());
	}

	/** The upload carries the receipt with its FIK. */
	@Test
	public void uploadCarriesReceipt() throws Exception {
		ready("CZ08472611", true);
		cashSale();
		String fik = receipt()[1];
		app.menu(R.string.cmdBack, R.string.cmdComm, R.string.cmdCommUpl);
		settle();
		StringBuilder all = new StringBuilder();
		// Every file in outDir is read as UTF-8 and joined, because the check does not depend on
		// which file carries the EET block.
		try (DirectoryStream<Path> ds = Files.newDirectoryStream(app.outDir)) {
			for (Path f : ds) all.append(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
		}
		// (?s) lets .* span line breaks, so <EET> and the FIK element may sit on different lines.
		assertTrue(all.toString(), all.toString().matches("(?s).*<EET>.*<FIK>" + fik + "</FIK>.*"));
	}

	// --- rules the jobs rest on

	static PrivateKey key;

	/** Point of sale with the stand-in's key (stubs/data/eet-pos.p12), and a receipt on known input. */
	static EETUctenka receiptOnKnownInput(EETProdejniMisto pm) throws Exception {
		// Loads the PKCS12 store and keeps its "pos" private key in the static key field, which
		// pkpAndBkp later needs to sign again.
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/data/eet-pos.p12")) {
			ks.load(in, "eetpokladna".toCharArray());
		}
		key = (PrivateKey) ks.getKey("pos", "eetpokladna".toCharArray());
		// The point of sale gets the certificate, fixed markings and a Signature already
		// initialised for signing before fillData() is called.
		pm.cert = (X509Certificate) ks.getCertificate("pos");
		pm.oznaceniProvozovny = 11;
		pm.oznaceniPokladny = "POK01";
		pm.signature = Signature.getInstance("SHA256withRSA");
		pm.signature.initSign(key);
		// CoApp.dodavatel is shared static state; its DIC is overwritten here and becomes the
		// first field of the code string.
		CoApp.dodavatel.DIC = "CZ00000019";
		TrnDocHdr d = new TrnDocHdr();
		d.type = 2;
		d.docNo = "PH260032";
		// A total of 1234.5 is made of net 1020.25 plus VAT 214.25; the type and docNo also feed
		// the receipt.
		d.totPrice = 1234.5;
		d.net2 = 1020.25;
		d.vat2 = 214.25;
		EETUctenka u = new EETUctenka();
		u.fillData(pm, d);
		return u;
	}

	/** PKP = SHA256withRSA over the code string, BKP = SHA-1 of it in 5 groups of 8 hex digits. */
	@Test
	public void pkpAndBkp() throws Exception {
		// The default zone is set to Europe/Prague and restored in finally, so the sale time and
		// the expected string use the same offset and later tests keep their zone.
		TimeZone tz = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Prague"));
		try {
			EETUctenka u = receiptOnKnownInput(new EETProdejniMisto());
			// The xxx pattern prints the offset with a colon, for example +01:00, and no fraction
			// of a second.
			String date = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx").format(
					Instant.ofEpochMilli(u.datumCasTrzby.getTimeInMillis()).atZone(ZoneId.of("Europe/Prague")));
			Signature s = Signature.getInstance("SHA256withRSA");
			s.initSign(key);
			// Expected code string, built from the values set in receiptOnKnownInput: the total
			// 1234.5 must appear as 1234.50, with two decimals.
			s.update(("CZ00000019|11|POK01|PH260032|" + date + "|1234.50").getBytes(StandardCharsets.UTF_8));
			byte[] pkp = s.sign();
			// SHA256withRSA (PKCS#1 v1.5) is deterministic, so signing the same input with the
			// same key must reproduce u.PKP once Base64-encoded.
			assertEquals(Base64.getEncoder().encodeToString(pkp), u.PKP);
			StringBuilder bkp = new StringBuilder();
			byte[] h = MessageDigest.getInstance("SHA-1").digest(pkp);
			// SHA-1 gives 20 bytes, or 40 uppercase hex digits; a dash before bytes 4, 8, 12 and
			// 16 yields 5 groups of 8, 44 chars in all.
			for (int i = 0; i < h.length; i++) bkp.append(i > 0 && i % 4 == 0 ? "-" : "").append(String.format("%02X", h[i]));
			assertEquals(bkp.toString(), u.BKP);
		} finally {
			TimeZone.setDefault(tz);
		}
	}

	/** The envelope's XML signature verifies over the Body, and fails once the Body is changed. */
	@Test
	public void envelopeSignatureVerifies() throws Exception {
		EETProdejniMisto pm = new EETProdejniMisto();
		EETUctenka u = receiptOnKnownInput(pm);
		// The envelope is built from the same known receipt and read as UTF-8 text for parsing.
		String env = new String(u.prepareSoapRequest(pm, false), StandardCharsets.UTF_8);
		assertTrue(verify(env, pm.cert));
		assertTrue(env.contains("celk_trzba=\"1234.50\""));
		// Changing the total inside the signed Body must break the digest, so verification returns
		// false.
		assertFalse(verify(env.replace("celk_trzba=\"1234.50\"", "celk_trzba=\"1234.60\""), pm.cert));
	}

	/** HTTPS trust rests on the CA of the point-of-sale chain: without it the stand-in is refused. */
	@Test
	public void trustRestsOnPointOfSaleChain() throws Exception {
		KeyStore pos = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/data/eet-pos.p12")) {
			pos.load(in, "eetpokladna".toCharArray());
		}
		KeyStore srv = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/data/eet-server.p12")) {
			srv.load(in, "eetserver".toCharArray());
		}
		// Takes the first two certificates of the server's chain, the leaf and its issuer, as a
		// TLS peer would present them.
		X509Certificate[] chain = Arrays.copyOf(srv.getCertificateChain("server"), 2, X509Certificate[].class);
		// With the point-of-sale keystore the chain must pass; returning without an exception
		// means trusted.
		new EETTrustManager(pos).checkServerTrusted(chain, "ECDHE_RSA");
		KeyStore none = KeyStore.getInstance("PKCS12");
		// load(null, null) creates an empty keystore, so no CA is available and the same check
		// must throw CertificateException.
		none.load(null, null);
		try {
			new EETTrustManager(none).checkServerTrusted(chain, "ECDHE_RSA");
			fail("trusted without the point-of-sale CA");
		} catch (CertificateException expected) {
		}
	}

	static boolean verify(String env, X509Certificate cert) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for getElementsByTagNameNS to find the SOAP Body and the
		// ds:Signature element.
		f.setNamespaceAware(true);
		Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(env.getBytes(StandardCharsets.UTF_8)));
		Element body = (Element) doc.getElementsByTagNameNS(EETUctenka.NS_SOAP, "Body").item(0);
		// Registers wsu:Id as an ID attribute, so the signature's same-document reference to the
		// Body can be resolved during validation.
		body.setIdAttributeNS(EETUctenka.NS_WSU, "Id", true);
		DOMValidateContext vc = new DOMValidateContext(cert.getPublicKey(),
				doc.getElementsByTagNameNS(EETUctenka.NS_DS, "Signature").item(0));
		// validate() checks the reference digests and the signature value against the
		// certificate's public key, and returns false on a mismatch.
		XMLSignature xs = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(vc);
		return xs.validate(vc);
	}
}
