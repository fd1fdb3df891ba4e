/*
 * Drives the app under Robolectric against a BackOffice server to check communication setup,
 * download with login, upload with and without a following download, refusals, a stopped server
 * and the import rules. Each test builds an AppDriver, mostly through CashDocTest.ready(), then
 * taps menus and dialogs. It checks alert texts, preferences, SQL results read back with str(),
 * and the windows-1250 files the server writes into app.outDir. The driver is kept in the app
 * field so tearDown can close it after every test.
 */
package cz.zenrario.mobiles3;

import static cz.zenrario.mobiles3.AppDriver.*;
import static cz.zenrario.mobiles3.CashDocTest.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BackOffice;

/** Issue 3: communication setup, download and login, upload, upload with download, import rules. */
@RunWith(RobolectricTestRunner.class)
public class DataExchangeTest {
	/**
	 * Used both to read the server's output files and to decode and re-encode Product.dat in
	 * importRules, so the text is handled with one byte mapping in both directions.
	 */
	static final Charset CP1250 = Charset.forName("windows-1250");

	/**
	 * Set first thing in each test; it stays null only if creating the driver itself throws, which
	 * is why tearDown checks it.
	 */
	AppDriver app;

	@After
	public void tearDown() {
		if (app != null) app.close();
	}

	/**
	 * Reads a file the server wrote into the driver's output directory, for example MoneyFrom1.xml
	 * after an upload; Files.readAllBytes throws if the file is absent, which fails the test.
	 */
	String file(String name) throws Exception {
		return new String(Files.readAllBytes(app.outDir.resolve(name)), CP1250);
	}

	/**
	 * Resolves a string resource, so assertions compare against the same text the app shows.
	 */
	static String msg(int id) {
		return context().getString(id);
	}

	/** Communication setup: an empty address is refused; a valid setup is saved. */
	@Test
	public void commSetup() throws Exception {
		app = new AppDriver().startBackOffice().launch();
		press(DialogInterface.BUTTON_NEUTRAL); // no employees yet
		app.menu(R.string.cmdSystem, R.string.cmdSetupComm);
		AlertDialog dlg = alert();
		// A blank address with a valid port and etHHC value must be refused before anything is
		// saved.
		type(dlg.getWindow().getDecorView(), R.id.etIPaddr, " ");
		type(dlg.getWindow().getDecorView(), R.id.etIPport, String.valueOf(app.port));
		type(dlg.getWindow().getDecorView(), R.id.etHHC, "7");
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// idle() lets queued UI work run, so the error alert exists before its text is read.
		idle();
		assertEquals(msg(R.string.errEnterIPaddr), alertText());
		// Dismissing the error must leave the setup dialog open for correction, with no comm_addr
		// key written yet.
		press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(dlg.isShowing());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context());
		assertFalse(prefs.contains("comm_addr"));

		// Only the address changes; the port and etHHC values typed earlier are still in their
		// fields.
		type(dlg.getWindow().getDecorView(), R.id.etIPaddr, "127.0.0.1");
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dlg.isShowing());
		assertEquals("127.0.0.1|" + app.port + "|7", prefs.getString("comm_addr", "") + "|" + prefs.getInt("comm_port", 0) + "|" + prefs.getString("comm_hhcNo", ""));
		// comm_ID must be non-empty after the save, although the test never typed one; only its
		// presence is checked, not its value.
		assertFalse(prefs.getString("comm_ID", "").isEmpty());
	}

	/** Download, then log in: a wrong password is refused, the right one opens the full menu. */
	@Test
	public void downloadAndLogin() throws Exception {
		app = new AppDriver().startBackOffice().launch();
		press(DialogInterface.BUTTON_NEUTRAL);
		// The login dialog is read only after waitComm(), once the download has delivered the
		// employees for the spinner.
		app.setupComm().menu(R.string.cmdComm, R.string.cmdCommDnl);
		waitComm();
		AlertDialog login = alert();
		Spinner sp = (Spinner) login.findViewById(R.id.spUser);
		// Two employees come from the downloaded data; index 1 is the one logged in below.
		assertEquals(2, sp.getCount());
		sp.setSelection(1); // Eva Dvorakova / heslo
		((EditText) login.findViewById(R.id.etPassword)).setText("1234");
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A wrong password shows an error alert, and after it is dismissed the login dialog must
		// still be open.
		idle();
		assertEquals(msg(R.string.errWrongPassword), alertText());
		press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(login.isShowing());
		((EditText) login.findViewById(R.id.etPassword)).setText("heslo");
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(login.isShowing());
		// After a good login the bottom bar shows the employee's full name, whose diacritics are
		// written as escapes, and CoApp.empl holds id 2.
		assertEquals("Eva Dvo\u0159\u00e1kov\u00e1", text(app.main, R.id.tvBottom));
		assertEquals(2, CoApp.empl.id);
		// Seven main menu entries are expected after login; the test takes this count as the full
		// menu.
		assertEquals(7, app.main.getListView().getAdapter().getCount());
	}

	/** Upload sends the documents; docHistDays 0 deletes them, 1 keeps them marked uploaded. */
	@Test
	public void upload() throws Exception {
		app = CashDocTest.ready();
		cash(app, R.string.cmdCashIn, POT01, "250", null);
		cash(app, R.string.cmdCashOut, null, "100", "Z\u00e1loha");
		go(app, R.string.cmdStock, R.string.cmdTrnStockIn);
		ActTrnDoc in = started(app.main, ActTrnDoc.class).get();
		qty(in, 2, "10");
		save(app, in);
		go(app, R.string.cmdComm, R.string.cmdCommUpl);
		waitComm();
		// The server writes SrvFrom1.xml and MoneyFrom1.xml on upload; the checks match exact tag
		// sequences, so the tag order in the export matters.
		assertTrue(file("SrvFrom1.xml").contains("<Typ>11</Typ><Prefix>PP26</Prefix><Cislo>6</Cislo>"));
		String money = file("MoneyFrom1.xml");
		assertTrue(money, money.contains("<Vydej>0</Vydej><Doklad>PP260006</Doklad>"));
		// The description's a-acute is expected as the numeric character reference &#225;, not as
		// a raw byte.
		assertTrue(money.contains("<Vydej>1</Vydej><Doklad>PV260002</Doklad><Popis>Z&#225;loha</Popis>"));
		assertTrue(money.contains("<VarSym></VarSym><PrKont>VP001</PrKont>"));
		assertTrue(money.contains("<Adresa><GUID>" + POT01 + "</GUID></Adresa>"));
		assertTrue(money.contains("<Prijemka><CisloDokla>PR260001</CisloDokla>"));
		// With docHistDays 0, both Cash and Invoice are empty once the upload ends.
		assertEquals("0|0", str("SELECT (SELECT count(*) FROM Cash)||'|'||(SELECT count(*) FROM Invoice)"));

		go(app, R.string.cmdSystem, R.string.cmdSetupComm);
		// btnDocHistUp raises the history days from 0 to 1 before the setup is confirmed.
		alert().findViewById(R.id.btnDocHistUp).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		cash(app, R.string.cmdCashIn, null, "50", null);
		go(app, R.string.cmdComm, R.string.cmdCommUpl);
		waitComm();
		// With one day of history, the new cash document is kept: one row, with min(uploaded) = 1.
		assertEquals("1|1", str("SELECT count(*)||'|'||min(uploaded) FROM Cash"));
		money = file("MoneyFrom1.xml");
		// The file holds only this upload: PP260007 is present and the earlier PP260006 is not.
		assertTrue(money.contains("PP260007") && !money.contains("PP260006"));
	}

	/** Upload with download: the server carries the uploaded numbers into DocNumber; login again. */
	@Test
	public void uploadWithDownload() throws Exception {
		app = CashDocTest.ready();
		cash(app, R.string.cmdCashIn, null, "50", null);
		// Upload with download ends with the login dialog showing, so the test logs in again with
		// the same employee.
		go(app, R.string.cmdComm, R.string.cmdCommUpl_Dnl);
		waitComm();
		assertNotNull(alert().findViewById(R.id.spUser));
		app.login(EMPLOYEE, PASSWORD);
		// Cash is empty after the upload, and DocNumber type 11 holds lastNo 6 from the server, so
		// the next cash-in gets number 7, PP260007.
		assertEquals("0|6", str("SELECT (SELECT count(*) FROM Cash)||'|'||lastNo FROM DocNumber WHERE type=11"));
		int id = cash(app, R.string.cmdCashIn, null, "60", null);
		assertEquals("PP260007", str("SELECT docNo FROM Cash WHERE _id=" + id));
	}

	/** Upload with nothing to send, and download while data waits for upload: both refused. */
	@Test
	public void refusals() throws Exception {
		app = CashDocTest.ready();
		// With no documents, Upload stops at once with msgNoUplData, so no waitComm() is needed.
		go(app, R.string.cmdComm, R.string.cmdCommUpl);
		assertEquals(msg(R.string.msgNoUplData), alertText());
		press(DialogInterface.BUTTON_NEUTRAL);
		cash(app, R.string.cmdCashIn, null, "50", null);
		// With one cash document waiting, Download is refused with msgUplBeforeDnl and the Cash
		// row stays.
		go(app, R.string.cmdComm, R.string.cmdCommDnl);
		assertEquals(msg(R.string.msgUplBeforeDnl), alertText());
		assertEquals("1", str("SELECT count(*) FROM Cash"));
	}

	/** The server down: the connect error is shown and the data stays. */
	@Test
	public void serverDown() throws Exception {
		app = CashDocTest.ready();
		// With the server stopped, the connect fails; the alert only has to start with errConnect,
		// because more detail may follow.
		BackOffice.stop();
		go(app, R.string.cmdComm, R.string.cmdCommDnl);
		waitComm();
		assertTrue(alertText(), alertText().startsWith(msg(R.string.errConnect)));
		// The four customers from the earlier download are still present after the failed
		// download.
		assertEquals("4", str("SELECT count(*) FROM Customer"));
	}

	/** Import: names to columns, id to _id, types, dd.MM.yyyy dates; a VAT rate not in Config rolls all back. */
	@Test
	public void importRules() throws Exception {
		app = CashDocTest.ready();
		// Import maps data fields to table columns; here it checks name, street2 and dueDays of
		// customer POT01.
		assertEquals("Potraviny U Mostu|Kotl\u00e1\u0159sk\u00e1 8|14", str("SELECT name||'|'||street2||'|'||dueDays FROM Customer WHERE code='POT01'"));
		// Employee ids from the data become the _id values 1 and 2.
		assertEquals("1,2", str("SELECT group_concat(_id) FROM Employee"));
		// Types are converted: qty is stored as real (3.0), stockID as integer, and serials as
		// text with its ^ separators kept.
		assertEquals("real|3.0|integer|text|^KV2601^KV2602^KV2603", str("SELECT typeof(qty)||'|'||qty||'|'||typeof(stockID)||'|'||typeof(serials)||'|'||serials FROM Store WHERE prodID=5 AND stockID=1"));
		// The date column holds seconds since the epoch, so it is multiplied by 1000 for Date; a
		// dd.MM.yyyy value is expected to land at midnight local time.
		long date = Long.parseLong(str("SELECT date FROM CustomerDebt WHERE docNo='FV260009'"));
		assertEquals("18.11.2026 00:00:00", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(date * 1000)));

		// The server data is copied to a temp dir, so one product's VAT rate can be edited without
		// changing stubs/data.
		Path dir = Files.createTempDirectory("bo-vat");
		for (Path f : Files.newDirectoryStream(Paths.get("stubs/data")))
			Files.copy(f, dir.resolve(f.getFileName()));
		Path prod = dir.resolve("Product.dat");
		String s = new String(Files.readAllBytes(prod), CP1250);
		// Only that product line changes, from rate 21 to 15, a rate not present in Config.
		Files.write(prod, s.replace("Doprava - sazba za km;Doprava;km;1;SL900;8594000120070;21;", "Doprava - sazba za km;Doprava;km;1;SL900;8594000120070;15;").getBytes(CP1250));
		// A server on the app's own port serves the edited copy, so the saved communication setup
		// reaches it.
		BackOffice.start(app.port, dir, app.outDir);
		go(app, R.string.cmdComm, R.string.cmdCommDnl);
		waitComm();
		assertTrue(alertText(), alertText().startsWith(msg(R.string.errIncorrectVAT)));
		// The message must end with the suffix in parentheses that names the rejected 15%.
		assertTrue(alertText(), alertText().endsWith("(Km.karty / 15%)"));
		// Product 7 still has 21.0 and the counts stay at 7 products and 4 customers, so nothing
		// from the failed import was committed.
		assertEquals("21.0|7|4", str("SELECT vatRate||'|'||(SELECT count(*) FROM Product)||'|'||(SELECT count(*) FROM Customer) FROM Product WHERE _id=7"));
	}
}
