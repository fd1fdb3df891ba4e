/*
 * Prints sales documents, cash receipts, stock views, stock documents, stock audits and an
 * end-of-day summary, reading each from the local database through raw SQL. The document routines
 * share one order of steps: load the source rows, set the static strTitle and strTitleR, call
 * initPrinter to create or reset the single shared Printer and start a job with onPrintDocHeader
 * as page header, write lines, then call finishDoc, printToDevice and close. Because prn, the
 * title fields, forSK and the three dialog flags are static, every routine reads and writes the
 * same state. Two concurrent jobs would share it, and the dialog choices carry over from one print
 * to the next. Printing routines catch exceptions and pass them to GM.ShowError with
 * R.string.errPrint, and close any cursor still open in finally.
 */
package cz.zenrario.mobiles3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 * Třída pro tisk dokladů, podkladů a sestav.
 */
public final class CoPrint {
	
	/** Hlavní řádek na dokladu */
	private static String strTitle = ""; 
	/** Pravý text u hlavního řádku na dokladu */
	private static String strTitleR = ""; 

	/**
	 * The one Printer used by every routine here. initPrinter creates it on first use and resets
	 * it on each later call, so a routine must run initPrinter before writing any line to it.
	 */
	private static Printer prn = null;
	/** Tisk pro Slovensko (podle jazyka zařízení). */
	private static boolean forSK = false; 

	/**
	 * Page-header listener that the document routines hand to prn.startDoc, and that the second
	 * pass of printTrnDoc calls directly. It reads only the static strTitle and strTitleR, so
	 * callers set both before initPrinter. It saves the pitch and the three font flags, prints the
	 * title in bold at 10 CPI and a plain separator, then restores the saved state. Body text that
	 * was at 17 CPI therefore continues at 17 CPI after a header.
	 */
	private static Printer.PrinterListener onPrintDocHeader = new Printer.PrinterListener() {
		public void onPrint(Printer prn) throws IOException {
			double prevCpi = prn.getCPI();
			boolean prevBold = prn.isFontBold();
			boolean prevItalic = prn.isFontItalic();
			boolean prevUnderlined = prn.isFontUnderlined();
			
			prn.fontModify(true, false, false, 10);
			if (TextUtils.isEmpty(strTitleR)) {// tisk bez čísla dokladu
				prn.addLine(strTitle);
			} else { // tisk včetně čísla dokladu
				// The strict less-than keeps at least one column between the two parts. Example: a
				// 20-character title and a 12-character number on a 40-column page give 32 < 40,
				// so the title is written with addText and the number right-aligned on the same
				// row. On a 30-column page the title takes its own line and the number goes
				// right-aligned below it.
				if ((strTitle.length() + strTitleR.length()) < prn.pageTotColumns) {
					prn.addText(strTitle);
				} else {
					prn.addLine(strTitle);
				}
				prn.addLineRight(strTitleR);
			}
			// Bold is switched off before the separator so the rule prints in plain 10 CPI type,
			// whatever style the title used.
			prn.fontModify(false, false, false, 10);
			prn.addSeparatorLine();
			// As this restore call shows, fontModify takes bold, italic, underlined and pitch in
			// that order. Restoring here lets the header be emitted in the middle of a document
			// without changing the body's formatting.
			prn.fontModify(prevBold, prevItalic, prevUnderlined, prevCpi);
		}
	};
	
	/**
	 * Remembered choice from the cash-sale dialog: whether the customer block is printed. It is
	 * written when that dialog is confirmed and read by the private printTrnDoc. It keeps its
	 * value while the process lives, so the next dialog opens with the last choice.
	 */
	private static boolean cashSaleInclAddr = true;
	/**
	 * Remembered invoice-dialog choices: print the invoice itself, and print a delivery note built
	 * from the same invoice. The private printTrnDoc reads both to decide between one and two
	 * passes. With the defaults only the invoice prints.
	 */
	private static boolean invoiceAsInv = true;
	private static boolean invoiceAsDeliv = false;
	
	/** DIČ bez předpony SK. */
	private static String getSkDIC(String DIC)
	{
		// Upper-casing first makes the prefix test case-insensitive: "sk1234" becomes "SK1234" and
		// then "1234", while "CZ99" is returned as "CZ99". The argument must not be null, since
		// toUpperCase is called on it directly.
		String skDIC = DIC.toUpperCase();
		if (skDIC.startsWith("SK")) skDIC = skDIC.substring(2);
		return skDIC;
	}
	
	/**
	 * Potvrzeni a samotný tisk dokladu.
	 */
	public static void tryPrintDoc(final Context context, final int docType, final int docID) {
		// The setup is loaded here only to stop early when no printer type is configured.
		// initPrinter loads its own copy later, because every document routine passes null for the
		// setup.
		final SetupPrint prnSetup = new SetupPrint();
		prnSetup.load();
		if (prnSetup.prnType == PrinterType.NONE) return; // tisk není vybrán
		// Invoices and cash sales skip the generic confirmation because printTrnDoc shows its own
		// option dialog for them, and that dialog has a Cancel button.
		switch (docType) {
			case DocType.Invoice: // faktura
			case DocType.CashSale: // prodejka
				printTrnDoc(context, docType, docID);
				return;
		}
		
		// Every other type goes through GM.ShowQuestion with a listener that dispatches on
		// docType. Nothing is printed from this method directly.
		GM.ShowQuestion(context, R.string.prnConfirm,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (docType) {
						case DocType.StockAudit: // inventura
							printStockAudit(context, docID);
							break;
						case DocType.StockMove:
						case DocType.StockLoad: // skladové doklady
							printStockDoc(context, docID);
							break;
						case DocType.CashIn:
						case DocType.CashOut: // pokladní doklady
							printCashDoc(context, docID);
							break;
						// Any type not matched above goes to printTrnDoc. Because Invoice and
						// CashSale have already returned, it reaches that method's default branch
						// and prints with no second dialog.
						default:
							printTrnDoc(context, docType, docID);
							break;
					}
				}
			}, null);
	}
	
	/**
	 * Inicializace tisku.
	 */
	private static boolean initPrinter(Context context, SetupPrint prnSetup,
						Printer.PrinterListener onPrintPageHeader, Printer.PrinterListener onPrintPageFooter) throws Exception {
		// Reuses the static Printer when one exists and resets it; otherwise it creates one, so
		// each job starts from prn.reset() or a fresh instance. Returns true only when a printer
		// type is configured. On false an error is shown and callers return without calling
		// finishDoc. Exceptions from loading the setup or from startDoc propagate to the caller's
		// catch.
		boolean newPrinter = (prn == null);
		if (newPrinter) {
			prn = new Printer();
		} else {
			prn.reset(); // reset existujícího tiskáče
		}
		boolean result = false;
		// A null setup means the saved setup is loaded. Every document routine passes null, while
		// printTestPage passes the setup its caller supplies.
		if (prnSetup == null) {
			prnSetup = new SetupPrint();
			prnSetup.load();
		}
		if ((prnSetup != null) && (prnSetup.prnType != PrinterType.NONE)) {
			// forSK is recomputed on every start from the device locale's language code, compared
			// case-insensitively with "sk". It selects the Slovak identifier layout (ICO, DIC
			// without prefix, ICDPH) in the document routines.
			forSK = "sk".equalsIgnoreCase(context.getResources().getConfiguration().locale.getLanguage());
			result = true;
			// startDoc receives the header and footer listeners. This file passes onPrintDocHeader
			// or null as the header and always null as the footer.
			prn.startDoc(prnSetup, onPrintPageHeader, onPrintPageFooter);
		} else {
			GM.ShowError(context, R.string.errSetupPrint);
		}
		return result;
	}
	
	/**
	 * Otestování tiskárny.
	 */
	public static void printTestPage(Context context, SetupPrint prnSetup) {
		// Prints a fixed sample page: a digit ruler and four style lines at 12, 15, 17 and 20 CPI,
		// two lines of national characters, alignment samples, numbered filler up to the page's
		// last line and a closing heading. No header listener is passed, so no document title
		// prints.
		try {
			if (initPrinter(context, prnSetup, null, null)) {
				prn.setFontBold(true);
				prn.addLineCenter("TESTOVACÍ STRÁNKA (strana č. 1)");
				prn.setFontBold(false);
				prn.addSeparatorLine('*');
				prn.setCPI(12);
				// pageTotColumns is read after setCPI, so the figure printed belongs to the pitch
				// just selected.
				prn.addLine("CPI12. Znaků na řádce: " + prn.pageTotColumns);
				// Prints pageTotColumns/10 + 1 ten-digit blocks, which is always more than the
				// width. At 80 columns that is 9 blocks, or 90 digits, so the sample shows what
				// happens at the right edge.
				for (int jj = 0; jj < ((prn.pageTotColumns / 10) + 1); jj++) {
					prn.addText("1234567890");
				}
				prn.addCRLF(1);
				prn.addLine("Text normálním písmem");
				prn.setFontBold(true);
				prn.addLine("Text tučným písmem");
				prn.setFontBold(false);
				prn.setFontItalic(true);
				prn.addLine("Text kurzívou");
				prn.setFontItalic(false);
				prn.setFontUnderlined(true);
				prn.addLine("Podtržený text");
				prn.setFontUnderlined(false);
				prn.addCRLF(1);
				prn.setCPI(15);
				prn.addLine("CPI15. Znaků na řádce: " + prn.pageTotColumns);
				for (int jj = 0; jj < ((prn.pageTotColumns / 10) + 1); jj++) {
					prn.addText("1234567890");
				}
				prn.addCRLF(1);
				prn.addLine("Text normálním písmem");
				prn.setFontBold(true);
				prn.addLine("Text tučným písmem");
				prn.setFontBold(false);
				prn.setFontItalic(true);
				prn.addLine("Text kurzívou");
				prn.setFontItalic(false);
				prn.setFontUnderlined(true);
				prn.addLine("Podtržený text");
				prn.setFontUnderlined(false);
				prn.addCRLF(1);
				prn.setCPI(17);
				prn.addLine("CPI17. Znaků na řádce: " + prn.pageTotColumns);
				for (int jj = 0; jj < ((prn.pageTotColumns / 10) + 1); jj++) {
					prn.addText("1234567890");
				}
				prn.addCRLF(1);
				prn.addLine("Text normálním písmem");
				prn.setFontBold(true);
				prn.addLine("Text tučným písmem");
				prn.setFontBold(false);
				prn.setFontItalic(true);
				prn.addLine("Text kurzívou");
				prn.setFontItalic(false);
				prn.setFontUnderlined(true);
				prn.addLine("Podtržený text");
				prn.setFontUnderlined(false);
				prn.addCRLF(1);
				prn.setCPI(20);
				prn.addLine("CPI20. Znaků na řádce: " + prn.pageTotColumns);
				for (int jj = 0; jj < ((prn.pageTotColumns / 10) + 1); jj++) {
					prn.addText("1234567890");
				}
				prn.addCRLF(1);
				prn.addLine("Text normálním písmem");
				prn.setFontBold(true);
				prn.addLine("Text tučným písmem");
				prn.setFontBold(false);
				prn.setFontItalic(true);
				prn.addLine("Text kurzívou");
				prn.setFontItalic(false);
				prn.setFontUnderlined(true);
				prn.addLine("Podtržený text");
				prn.setFontUnderlined(false);
				prn.addCRLF(1);
				// Back to plain 10 CPI for the character and alignment samples.
				prn.fontModify(false, false, false, 10);
				prn.addLine("Národní znaky:");
				prn.addLine("á â ą ä é ë í î ó ô ö ú ü ý č ć ç ď ł ľ ň ń ř ŕ š ś ş ť ţ ž ź ż");
				prn.addLine("Á Â Ą Ä É Ë Í Î Ó Ô Ö Ú Ü Ý Č Ć Ç Ď Ł Ľ Ň Ń Ř Ŕ Š Ś Ş Ť Ţ Ž Ź Ż");
				// A line of characters written as Unicode escapes, printed to show how the printer
				// renders them.
				prn.addLine("\u00df \u00b4 \u00ad  \u02dd \u00f7 \u00b8 \u00b0 \u00a8 \u02d9");
				prn.addCRLF(1);
				prn.addLine("Text zarovnaný vlevo");
				prn.addLineCenter("Text zarovnaný na střed");
				prn.addLineRight("Text zarovnaný doprava");
				// Adds one numbered line for each line number from the current line up to
				// pageTotLines. With curLine 40 and 66 lines per page it prints Ř. 41 through Ř.
				// 66, and the page-2 heading follows after them.
				for (int l = prn.curLine + 1; l <= prn.pageTotLines; l++) {
					prn.addLine("Ř. " + l);
				}
				prn.addLineCenter("TESTOVACÍ STRÁNKA (strana č. 2)");
				prn.addSeparatorLine('*');
				// Every routine here calls finishDoc, printToDevice and close in this order. If
				// printing throws, close is not reached, and prn is reset by the next initPrinter.
				prn.finishDoc();
				prn.printToDevice(context);
				prn.close();
			}
		} catch (Exception e) {
			GM.ShowError(context, e, R.string.errPrint);
		}
	}
	
	/**
	 * Tisk tržního dokladu.
	 * @param context Context aplikace.
	 * @param trnDocType Typ tržního dokladu.
	 * @param trnDocID ID tržního dokladu v databázi.
	 */
	public static void printTrnDoc(final Context context, int trnDocType, final int trnDocID) {
		// Invoices and cash sales first show an option dialog whose checkboxes start from the
		// remembered static flags. Printing happens in the private overload only after OK. Other
		// types print at once.
		switch (trnDocType) {
			case DocType.Invoice: // faktura
				// The context is cast to Activity to get a layout inflater, so this method needs
				// an Activity. Any other Context type throws ClassCastException here.
				final View vContent = ((Activity)context).getLayoutInflater().inflate(R.layout.printinvoice, null);
				((CheckBox)vContent.findViewById(R.id.chbPrnInvoice)).setChecked(invoiceAsInv);
				((CheckBox)vContent.findViewById(R.id.chbPrnDelivery)).setChecked(invoiceAsDeliv);
				AlertDialog dlg = new AlertDialog.Builder(context)
        			.setIcon(R.drawable.ic_dialog_question)
					.setTitle(R.string.app_name)
					.setCancelable(true)
					.setView(vContent)
					.setNegativeButton(R.string.labelCancel, null)
					.setPositiveButton(R.string.labelOk,  new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The choices are stored before printing, so they become the defaults
							// of the next dialog even if printing fails.
							invoiceAsInv = ((CheckBox)vContent.findViewById(R.id.chbPrnInvoice)).isChecked();
							invoiceAsDeliv = ((CheckBox)vContent.findViewById(R.id.chbPrnDelivery)).isChecked();
							// With both boxes cleared, OK closes the dialog and nothing is
							// printed.
							if (invoiceAsInv || invoiceAsDeliv) {
								printTrnDoc(context, trnDocID);
							}
						}
					}).create();
				dlg.show();
				break;
			case DocType.CashSale: // prodejka
				final View vContent1 = ((Activity)context).getLayoutInflater().inflate(R.layout.printcashsale, null);
				((CheckBox)vContent1.findViewById(R.id.chbInclAddr)).setChecked(cashSaleInclAddr);
				AlertDialog dlg1 = new AlertDialog.Builder(context)
        			.setIcon(R.drawable.ic_dialog_question)
					.setTitle(R.string.app_name)
					.setCancelable(true)
					.setView(vContent1)
					.setNegativeButton(R.string.labelCancel, null)
					.setPositiveButton(R.string.labelOk,  new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Stores the address choice and then prints unconditionally. The flag
							// is read later through withoutAddr.
							cashSaleInclAddr = ((CheckBox)vContent1.findViewById(R.id.chbInclAddr)).isChecked();
							printTrnDoc(context, trnDocID);
						}
					}).create();
				dlg1.show();
				break;
			default: 
				printTrnDoc(context, trnDocID);
		}
	}
	
	/**
	 * Prints one sales document, and for an invoice optionally a delivery note from the same data,
	 * as a single printer job. It reads the header once and runs up to two passes over the same
	 * layout: parties, note, payment and references, dates, the item table in one of several
	 * forms, the VAT summary, the signature footer, the EET block and the print time. trnDoc.type
	 * is changed in memory to turn a pass into a delivery note.
	 */
	private static void printTrnDoc(final Context context, final int trnDocID) {
		Cursor set = null;
		try {
			final StringBuilder sb = new StringBuilder();
			String sql, text;
			TrnDocHdr trnDoc = new TrnDocHdr();
			TrnDocLine trnLine = new TrnDocLine();
			String zakCode, zakName;
			ArrayList<String> arrSerials = new ArrayList<String>();

			// The LEFT OUTER JOIN keeps documents that have no contract. zakCode and zakName come
			// from the joined Contract row. The id is inserted with %d, so only an integer reaches
			// the SQL text.
			sql = String.format("SELECT Invoice.*, Contract.short as zakCode, Contract.name as zakName FROM Invoice " + 
				"LEFT OUTER JOIN Contract ON Contract._id = Invoice.ContractID " +
				"WHERE Invoice._id = %d",
				trnDocID);
			set = DBase.db.rawQuery(sql, null);
			// When the document is missing, an error is shown and the method returns before
			// initPrinter, so the printer state is not touched.
			if (!set.moveToFirst()) {
				GM.ShowError(context, R.string.errPrintNoData);
				return; // nejsou žádná data -> konec
			}
			trnDoc.load(set);
			zakCode = DBase.getString(set, "zakCode");
			zakName = DBase.getString(set, "zakName");
			// The header cursor is closed right after loading. set is then reassigned for each
			// item query, and the finally block closes whichever cursor is still open.
			set.close();
			
			// max. 2 průchody: doklad a případně dodací list k faktuře
			for (int prnPass = 0; prnPass < 2; prnPass++) {
			
				// On pass 0, an invoice whose own print is off becomes a delivery note at once.
				// Invoice and delivery both on: the invoice prints on pass 0 and the note on pass
				// 1. Invoice off and delivery on: only the note prints on pass 0, and pass 1
				// breaks because the type is no longer Invoice. Both off: errPrintNoData is shown
				// and nothing prints.
				if ((prnPass == 0) && (trnDoc.type == DocType.Invoice) && !invoiceAsInv) { // fakturu netisknout, případně jen dodací list
					if (invoiceAsDeliv) {
						trnDoc.type = DocType.Delivery;
					} else {
						GM.ShowError(context, R.string.errPrintNoData);
						return;
					}
				}
				
				// Only an invoice with the delivery flag set reaches a second pass. Every other
				// document breaks out here, so for them the loop body runs once.
				if (prnPass > 0) { // druhý průchod -> dodací list k faktuře
					if ((trnDoc.type == DocType.Invoice) && invoiceAsDeliv) {
						trnDoc.type = DocType.Delivery;
						// The second form starts after a form feed, at plain 10 CPI, which is the
						// same starting font as pass 0.
						prn.addFF(); // uzavřít předchozí stránku
						prn.fontModify(false, false, false, 10);
					} else {
						break; // další průchod už není potřeba
					}
				}
				
				// withoutAddr hides the customer column only for cash sales whose address box was
				// cleared. prnPrices is false only for delivery notes when CoApp.bDelivPrnPrices
				// is off. In that case the item table drops its price columns and the VAT summary
				// is skipped.
				boolean withoutAddr = ((trnDoc.type == DocType.CashSale) && !cashSaleInclAddr);
				boolean prnPrices = ((trnDoc.type == DocType.Delivery) && !CoApp.bDelivPrnPrices) ? false : true;
				
				// The document number goes to the right side of the title row. docNo does not
				// change between passes, so the delivery note carries the invoice's number.
				strTitleR = trnDoc.docNo;
				// nadpis
				int strID = R.string.prnTitle;
				// Picks the title by document type; a type not listed keeps the generic prnTitle.
				// On pass 1 the type is already Delivery, so prnTitleDeliv is used.
				switch (trnDoc.type) {
					case DocType.Invoice: strID = R.string.prnTitleInvoice; break;
					case DocType.CashSale: strID = R.string.prnTitleCashSale; break;
					case DocType.CreditNote: strID = R.string.prnTitleCreditNote; break;
					case DocType.Order: strID = R.string.prnTitleOrder; break;
					case DocType.StockIn: strID = R.string.prnTitleStockIn; break;
					case DocType.StockOut: strID = R.string.prnTitleStockOut; break;
					case DocType.Delivery: strID = R.string.prnTitleDeliv; break;
					case DocType.DelivIn: strID = R.string.prnTitleDelivIn; break;
				}
				strTitle = context.getString(strID);
				// On pass 0, initPrinter starts the job with onPrintDocHeader as its page header.
				// On pass 1 the job is already running, so the listener is called directly to put
				// the delivery-note title on the new page.
				if ((prnPass == 0) && !initPrinter(context, null, onPrintDocHeader, null)) { // inicializace tiskárny
					return;
				} else if (prnPass > 0) {
					onPrintDocHeader.onPrint(prn); // další stránky formulářů -> tisknout nadpis
				}
				
				// hlavička dokladu (dodavatel x odběratel) -------------------------------------------------------------------------------
				
				boolean lineAdded;
				// Below 50 columns the two parties are stacked in one column; from 50 columns up
				// they are set side by side. narrowPrint is reassigned later for the dates and for
				// the item table, so later tests read those newer values.
				boolean narrowPrint = (prn.pageTotColumns < 50);
				if (narrowPrint) {
					prn.setFontBold(true);
					// For a received delivery note (DelivIn) the labels swap. The block holding
					// CoApp.dodavatel data is headed prnOdberatel, and the document's customer
					// block is headed prnDodavatel.
					prn.addLine(context.getString((trnDoc.type == DocType.DelivIn) ? R.string.prnOdberatel : R.string.prnDodavatel));
					prn.setFontBold(false);
					if (CoApp.prnWoSupplier) { // údaje o dodavateli se do dokladu nemají tisknout
						// When CoApp.prnWoSupplier is set, five empty lines replace the supplier
						// details, so the customer block still starts lower down.
						prn.addCRLF(5);
					} else { // údaje o dodavateli
						prn.addLine(CoApp.dodavatel.name);
						prn.addLine(CoApp.dodavatel.street);
						prn.addLine(String.format("%s %s", CoApp.dodavatel.ZIP, CoApp.dodavatel.city));
						if (forSK) {
							// Slovak layout. The label is cut to 4 characters and ICO is padded or
							// cut to exactly 10. The DIC label is right-aligned in 4 characters
							// and followed by the DIC without its SK prefix. The second line
							// right-aligns the ICDPH label in 19 columns and appends the full DIC.
							// Example: ICO 12345678 prints as 12345678 followed by two spaces.
							text = String.format("%-4.4s%-10.10s %4.4s%s", 
								context.getString(R.string.prnICO), CoApp.dodavatel.ICO, context.getString(R.string.prnDIC), getSkDIC(CoApp.dodavatel.DIC));
							prn.addLine(text);
							text = String.format("%19.19s%s", context.getString(R.string.prnICDPH), CoApp.dodavatel.DIC);
							prn.addLine(text);
						} else {
							// Czech layout for the supplier. ICO has no width limit here, so a
							// longer number prints in full, and only one identifier line is
							// produced.
							text = String.format("%-4.4s%s %4.4s%s", 
								context.getString(R.string.prnICO), CoApp.dodavatel.ICO, context.getString(R.string.prnDIC), CoApp.dodavatel.DIC);
							prn.addLine(text);
						}
						text = String.format("%s %s", context.getString(R.string.prnBank), CoApp.dodavatel.bank);
						prn.addLine(text);
						prn.addCRLF(1);
					}
					// The customer block uses the billing fields name2, street2, ZIP2 and city2.
					// The delivery fields without the suffix appear only in the wide layout.
					if (!withoutAddr) {
						prn.setFontBold(true);
						prn.addLine(context.getString((trnDoc.type == DocType.DelivIn) ? R.string.prnDodavatel : R.string.prnOdberatel));
						prn.setFontBold(false);
						prn.addLine(trnDoc.customer.name2);
						prn.addLine(trnDoc.customer.street2);
						prn.addLine(String.format("%s %s", trnDoc.customer.ZIP2, trnDoc.customer.city2));
						if (forSK) {
							text = String.format("%-4.4s%-10.10s %4.4s%s", 
								context.getString(R.string.prnICO), trnDoc.customer.ICO, context.getString(R.string.prnDIC), getSkDIC(trnDoc.customer.DIC));
							prn.addLine(text);
							text = String.format("%19.19s%s", context.getString(R.string.prnICDPH), trnDoc.customer.DIC);
							prn.addLine(text);
						} else {
							// Unlike the supplier line, the customer's ICO here is fixed at 10
							// characters. A blank line follows only in this Czech branch.
							text = String.format("%-4.4s%-10.10s %4.4s%s", 
									context.getString(R.string.prnICO), trnDoc.customer.ICO, context.getString(R.string.prnDIC), trnDoc.customer.DIC);
							prn.addLine(text);
							prn.addCRLF(1);
						}
					}
				} else {
					// Column width for the two-party layout is half the page minus one, and at
					// least 1. Example: 80 columns give 39, and 51 columns give 24.
					int colWidth = Math.max(1, (prn.pageTotColumns / 2) - 1);

					prn.setFontBold(true);
					// Each row below follows the same pattern. The left value is built with
					// GM.LStr at colWidth. When the customer is shown, that value is written with
					// addText and the right value completes the row through addLine. Otherwise the
					// left value alone is written with addLine.
					text = GM.LStr(colWidth, context.getString((trnDoc.type == DocType.DelivIn) ? R.string.prnOdberatel : R.string.prnDodavatel));
					if (!withoutAddr) {
						prn.addText(text);
						text = context.getString((trnDoc.type == DocType.DelivIn) ? R.string.prnDodavatel : R.string.prnOdberatel);
					}
					prn.addLine(text);
					prn.setFontBold(false);
					
					// When CoApp.prnWoSupplier is set, an empty string replaces each supplier
					// value, so the row structure is kept and the customer values still follow.
					text = GM.LStr(colWidth, CoApp.prnWoSupplier ? "" : CoApp.dodavatel.name);
					if (!withoutAddr) {
						prn.addText(text);
						text = trnDoc.customer.name2;
					}
					prn.addLine(text);

					text = GM.LStr(colWidth, CoApp.prnWoSupplier ? "" : CoApp.dodavatel.street);
					if (!withoutAddr) {
						prn.addText(text);
						text = trnDoc.customer.street2;
					}
					prn.addLine(text);

					text = GM.LStr(colWidth, CoApp.prnWoSupplier ? "" : String.format("%s %s", CoApp.dodavatel.ZIP, CoApp.dodavatel.city));
					if (!withoutAddr) {
						prn.addText(text);
						text = String.format("%s %s", trnDoc.customer.ZIP2, trnDoc.customer.city2);
					}
					prn.addLine(text);
					
					prn.addCRLF(1);

					// The identifier rows mirror the narrow layout: two rows in Slovak mode, and
					// one row plus a blank line otherwise.
					if (forSK) {
						text = GM.LStr(colWidth, CoApp.prnWoSupplier ? "" : String.format("%-4.4s%-10.10s %4.4s%s", 
										context.getString(R.string.prnICO), CoApp.dodavatel.ICO, context.getString(R.string.prnDIC), getSkDIC(CoApp.dodavatel.DIC)));
						if (!withoutAddr) {
							prn.addText(text);
							text = String.format("%-4.4s%-10.10s %4.4s%s", 
								context.getString(R.string.prnICO), trnDoc.customer.ICO, context.getString(R.string.prnDIC), getSkDIC(trnDoc.customer.DIC));
						}
						prn.addLine(text);
						text = GM.LStr(colWidth, CoApp.prnWoSupplier ? "" : String.format("%19.19s%s", context.getString(R.string.prnICDPH), CoApp.dodavatel.DIC));
						if (!withoutAddr) {
							prn.addText(text);
							text = String.format("%19.19s%s", context.getString(R.string.prnICDPH), trnDoc.customer.DIC);
						}
						prn.addLine(text);
					} else { // není SK, ale CZ
						text = GM.LStr(colWidth, CoApp.prnWoSupplier ? "" : String.format("%-4.4s%-10.10s %4.4s%s", 
									context.getString(R.string.prnICO), CoApp.dodavatel.ICO, context.getString(R.string.prnDIC), CoApp.dodavatel.DIC));
						if (!withoutAddr) {
							prn.addText(text);
							text = String.format("%-4.4s%-10.10s %4.4s%s", 
								context.getString(R.string.prnICO), trnDoc.customer.ICO, context.getString(R.string.prnDIC), trnDoc.customer.DIC);
						}
						prn.addLine(text);
						prn.addCRLF(1);
					}

					// The phone and fax rows carry the delivery address in the right column,
					// headed in bold by prnAddrDeliv. This is skipped when the customer is hidden
					// or the document is a received delivery note.
					text = GM.LStr(colWidth, CoApp.prnWoSupplier ? "" : String.format("%s %s", context.getString(R.string.prnTel), CoApp.dodavatel.phone));
					if (!withoutAddr && (trnDoc.type != DocType.DelivIn)) {
						prn.addText(text);
						prn.setFontBold(true);
						prn.addLine(context.getString(R.string.prnAddrDeliv));
						prn.setFontBold(false);
					} else {
						prn.addLine(text);
					}
					
					text = GM.LStr(colWidth, CoApp.prnWoSupplier ? "" : String.format("%s %s", context.getString(R.string.prnFax), CoApp.dodavatel.fax));
					if (!withoutAddr && (trnDoc.type != DocType.DelivIn)) {
						prn.addText(text);
						// The delivery address uses name, street, ZIP and city without the 2
						// suffix, unlike the billing block above.
						prn.addLine(trnDoc.customer.name);
					} else {
						prn.addLine(text);
					}
					
					// zbytek dodací adresy ve druhém sloupci
					if (!withoutAddr && (trnDoc.type != DocType.DelivIn)) {
						// The two remaining delivery rows start with an empty left value built at
						// colWidth, so they follow the same row pattern as the rows above.
						prn.addText(GM.LStr(colWidth, ""));
						prn.addLine(trnDoc.customer.street);
						prn.addText(GM.LStr(colWidth, ""));
						prn.addLine(String.format("%s %s", trnDoc.customer.ZIP, trnDoc.customer.city));
					} else {
						// Without a delivery address, a single blank line replaces those two rows.
						prn.addCRLF(1);
					}
					
					// banka a zápis v rejstříku dodavatele -----------------------------------------------------
					
					prn.setCPI(17);
					// The bank line and the register text print at the 17 CPI set just above. Both
					// are skipped when the supplier is hidden, but the pitch change is made either
					// way, so the note that follows also prints at 17 CPI in the wide layout.
					if (!CoApp.prnWoSupplier) {
						text = String.format("%s %s", context.getString(R.string.prnBank), CoApp.dodavatel.bank);
						prn.addLine(text);
						prn.addCRLF(1);
						sb.setLength(0);
						sb.append(context.getString(R.string.prnRegNo));
						sb.append(' ');
						// Word-wraps CoApp.dodavatelReg after the prnRegNo label.
						// lastWhiteSpacePos records the length of sb when a whitespace character
						// arrives, which is the index that character lands on. A newline, or sb
						// reaching pageTotColumns, ends a line; the part after the last whitespace
						// then carries over. Example at 10 columns with sb empty: "abc defghij"
						// fills sb to "abc defghi" with lastWhiteSpacePos 3, so "abc" prints,
						// "defghi" is kept, and "defghij" prints after the loop.
						int lastWhiteSpacePos = 0;
						for (int jCh = 0; jCh < CoApp.dodavatelReg.length(); jCh++) {
							char c = CoApp.dodavatelReg.charAt(jCh);
							if (Character.isWhitespace(c)) {
								lastWhiteSpacePos = sb.length();
							}
							// A CR still counts as whitespace above but is never appended, so CRLF
							// line ends behave like a single newline.
							if (c == '\r') continue; // zahození CR
							if (c != '\n') sb.append(c);
							// For a newline, lastWhiteSpacePos equals the length of text, so the
							// split test below fails and the whole line prints as typed.
							if ((c=='\n') || (sb.length() >= prn.pageTotColumns)) { // konec řádku
								text = sb.toString();
								sb.setLength(0);
								// lastWhiteSpacePos > 0 ignores a space at the very start of a
								// line, and the second test requires at least one character after
								// the space. Otherwise the line prints whole, cut at the width
								// even inside a word.
								if ((lastWhiteSpacePos > 0) && (lastWhiteSpacePos + 1 < text.length())) { // u konce řádku se pokusit rozdělit na slovech
									sb.append(text.substring(lastWhiteSpacePos + 1));
									text = text.substring(0, lastWhiteSpacePos);
								}
								prn.addLine(text);
								// Reset after each break. The carried-over tail holds no
								// whitespace, because the split was made at the last one.
								lastWhiteSpacePos = 0;
							}
						}
						// Prints what remains after the last break. When the text ends exactly at
						// a break, nothing is left to print.
						if (sb.length() > 0) prn.addLine(sb.toString());
						prn.addCRLF(1);
					}
				}
				
				// poznámka k dokladu
				if (!TextUtils.isEmpty(CoApp.strInvNote)) {
					// The document note is wrapped with the same algorithm as the register text,
					// at whatever pitch is current. It prints on every document type whenever
					// CoApp.strInvNote is not empty.
					sb.setLength(0);
					final String invNote = CoApp.strInvNote;
					int lastWhiteSpacePos = 0;
					for (int jCh = 0; jCh < invNote.length(); jCh++) {
						char c = invNote.charAt(jCh);
						if (Character.isWhitespace(c)) {
							lastWhiteSpacePos = sb.length();
						}
						if (c == '\r') continue; // zahození CR
						if (c != '\n') sb.append(c);
						if ((c=='\n') || (sb.length() >= prn.pageTotColumns)) { // konec řádku
							text = sb.toString();
							sb.setLength(0);
							if ((lastWhiteSpacePos > 0) && (lastWhiteSpacePos + 1 < text.length())) { // u konce řádku se pokusit rozdělit na slovech
								sb.append(text.substring(lastWhiteSpacePos + 1));
								text = text.substring(0, lastWhiteSpacePos);
							}
							prn.addLine(text);
							lastWhiteSpacePos = 0;
						}
					}
					if (sb.length() > 0) prn.addLine(sb.toString());
					prn.addCRLF(1);
				}
	
				// číslo dokladu, způsob platby, reference ------------------------------------------------------------------------------
				
				prn.setCPI(10);

				// lineAdded decides whether one blank line closes this block. It becomes true
				// after a payment row or a contract row, and false again when only a reference is
				// printed.
				lineAdded = false;
				switch (trnDoc.type) {
					case DocType.Invoice:
					case DocType.CreditNote:
						text = String.format("%s %s", context.getString(R.string.prnPaym), trnDoc.paymName);
						// The variable symbol is the document number, right-aligned in 10
						// characters. It joins the payment text on one row only when the two
						// together are shorter than the page width.
						String line = String.format("%s %10s", context.getString(R.string.prnVarSym), trnDoc.docNo);
						if ((text.length() + line.length()) < prn.pageTotColumns) {
							prn.addText(text);
							prn.addLineRight(line);
						} else {
							prn.addLine(text);
							prn.addLine(line);
						}
						lineAdded = true; break;
					case DocType.Order:
						text = String.format("%s %s", context.getString(R.string.prnPaym), trnDoc.paymName);
						prn.addLine(text);
						lineAdded = true; break;
				}
				// Reference text: a source delivery note is labeled prnDelivNo, and any other
				// non-empty source number is labeled prnOrderNo. Otherwise the text is empty.
				if ((trnDoc.srcDocId != DBase.INVALID_ID) && (trnDoc.srcType == DocType.Delivery)) {
					text = String.format("%s %10s", context.getString(R.string.prnDelivNo), trnDoc.srcDocNo);
				} else if (!TextUtils.isEmpty(trnDoc.srcDocNo)) {
					text = String.format("%s %10s", context.getString(R.string.prnOrderNo), trnDoc.srcDocNo);
				} else {
					text = "";
				}
				// The contract line prints when either the code or the name is non-empty,
				// formatted as label: code, name. A reference shares its row only if both fit,
				// using the same strict width test as above.
				if ((zakCode.length() > 0) || (zakName.length() > 0)) { // zakázka a případně i reference
					String zakInfo = String.format("%s: %s, %s", context.getString(R.string.labelZakazka), zakCode, zakName);
					if (TextUtils.isEmpty(text)) {
						prn.addLine(zakInfo);
					} else if ((zakInfo.length() + text.length()) < prn.pageTotColumns) {
						prn.addText(zakInfo);
						prn.addLineRight(text);
					} else  {
						prn.addLine(zakInfo);
						prn.addLine(text);
					}
					lineAdded = true;
				} else if (!TextUtils.isEmpty(text)) { // jenom reference
					// A reference without a contract is right-aligned in the wide layout, or put
					// on its own line in the narrow one, using the narrowPrint value from the
					// party section.
					if (narrowPrint) {
						prn.addLine(text);
					} else {
						prn.addLineRight(text);
					}
					lineAdded = false;
				}
				if (lineAdded) prn.addCRLF(1);
				
				// datumy ---------------------------------------------------------------------------------

				text = String.format("%s %s  ", context.getString(R.string.prnDtCreate), GM.formatDateTime(trnDoc.dtCreate, true));
				// narrowPrint now means the creation-date text takes at least a third of the
				// width; in that case each date gets its own line. Example: a 30-character text is
				// stacked at 80 columns (80/3 = 26) and kept inline at 120 columns (40). This
				// value also reaches the footer test.
				narrowPrint = (text.length() >= (prn.pageTotColumns / 3));
				if (narrowPrint) {
					prn.addLine(text);
				} else {
					prn.addText(text);
				}
				
				// Only these four types print an accounting date. In the inline layout it is
				// appended to the creation date on the same row.
				switch (trnDoc.type) {
					case DocType.Invoice:
					case DocType.CashSale: 
					case DocType.CreditNote:
					case DocType.Delivery:
						text = String.format("%s %s", context.getString(R.string.prnDtAccnt), GM.formatDate(trnDoc.dtAccnt));
						if (narrowPrint) {
							prn.addLine(text);
						} else {
							prn.addText(text);
						}
						break;
				}

				prn.setFontBold(true);
				// The due date (invoices, credit notes) or the delivery date (orders) prints bold
				// and right-aligned and ends the date row. Other types end the row with an empty
				// right-aligned string in the inline layout.
				switch (trnDoc.type) {
					case DocType.Invoice:
					case DocType.CreditNote:
						text = String.format("%s %s", context.getString(R.string.prnDtDue), GM.formatDate(trnDoc.dtDueDeliv));
						if (narrowPrint) {
							prn.addLine(text);
						} else {
							prn.addLineRight(text);
						}
						break;
					case DocType.Order:
						text = String.format("%s %s", context.getString(R.string.prnDtDeliv), GM.formatDate(trnDoc.dtDueDeliv));
						if (narrowPrint) {
							prn.addLine(text);
						} else {
							prn.addLineRight(text);
						}
						break;
					default:
						if (!narrowPrint) prn.addLineRight(""); // konec řádku
				}
				prn.setFontBold(false);
				
				// The extra blank line is added only after an inline date row.
				if (!narrowPrint) {
					prn.addCRLF(1);
				}
				prn.addSeparatorLine();
				
				// tabulka položek --------------------------------------------------------------------------------

				if (prnPrices) {
					// Price tables switch to 17 CPI to fit their extra columns. A table without
					// prices stays at the 10 CPI set earlier.
					prn.setCPI(17);
				}

				// 1 = zjednodušený formulář, 2 = podrobný formulář, 3 = bez katalogu, jinak klasický formulář
				int itemsForm = PrnForm.Default;
				// Picks the item-table form from CoApp.printForm. Sante applies only to invoices.
				// KgPrice applies only to invoices, cash sales, credit notes and delivery notes.
				// BezKatalogu applies to every type. Any other setting, and any type excluded
				// above, uses PrnForm.Default.
				switch (CoApp.printForm) {
					case PrnForm.Sante: 
						if (trnDoc.type == DocType.Invoice)
							itemsForm = PrnForm.Sante; 
						break;
					case PrnForm.KgPrice:
						switch (trnDoc.type) {
							case DocType.Invoice:
							case DocType.CashSale:
							case DocType.CreditNote:
							case DocType.Delivery: 
								itemsForm = PrnForm.KgPrice; 
						}
							break;
					case PrnForm.BezKatalogu: itemsForm = CoApp.printForm;
				}

				// line aliases trnLine: one TrnDocLine is refilled for every row of both passes,
				// so a field not set again still holds the previous row's value.
				TrnDocLine line = trnLine;
				int remain;
				// remainPrice is recomputed only by a narrow header that has prices. The rows use
				// it only under that same condition, so the initial 1 never affects layout.
				int remainPrice = 1;
				final String strHeadLine;
				if (itemsForm == PrnForm.Sante) { // jednoduchý formulář
					if (prnPrices) {
						strHeadLine = String.format(" %11.11s %-9.9s %11.11s %9.9s %11.11s %11.11s",
							context.getString(R.string.prnTblQty), context.getString(R.string.prnTblMJ), 
							context.getString(R.string.prnTblUnitPrice), context.getString(R.string.prnTblVatRate), 
							context.getString(R.string.prnTblNetPrice), context.getString(R.string.prnTblTotPrice));
					} else {
						strHeadLine = String.format(" %9.9s %11.11s  ", context.getString(R.string.prnTblMJ), context.getString(R.string.prnTblQty));
					}
					// remain is the width left for the leading item column. The priced Sante
					// header is 68 characters, so at 80 columns remain is 12, below 20, and the
					// two-row narrow layout is chosen. At 96 columns remain is 28 and each item
					// takes one row.
					remain = Math.max(1, prn.pageTotColumns - strHeadLine.length());
					narrowPrint = remain < 20;
					// doplním sloupec položka
					if (narrowPrint) {
						// Narrow layout: the first row holds the item column plus unit and
						// quantity; the second holds the unit price column plus VAT rate, net and
						// total. remain is recomputed for the shorter first row, and remainPrice
						// subtracts a further 2 columns.
						text = String.format(" %9.9s %11.11s", context.getString(R.string.prnTblMJ), context.getString(R.string.prnTblQty));
						remain = Math.max(1, prn.pageTotColumns - text.length());
						prn.addText(GM.LStr(remain, context.getString(R.string.prnTblCatalog)));
						prn.addLine(text);
						if (prnPrices) {
							text = String.format(" %5.5s %11.11s %11.11s",
								context.getString(R.string.prnTblVatRate), context.getString(R.string.prnTblNetPrice), context.getString(R.string.prnTblTotPrice));
							remainPrice = Math.max(1, prn.pageTotColumns - text.length() - 2); // 2 = odsazení
							prn.addText(GM.LStr(remainPrice, context.getString(R.string.prnTblUnitPrice)));
							prn.addLine(text);
						}
					} else {
						prn.addText(GM.LStr(remain, context.getString(R.string.prnTblCatalog)));
						prn.addLine(strHeadLine);
					}
					prn.addSeparatorLine();

					// Sante sums quantities with GROUP BY, so lines with the same product, price,
					// VAT setting, VAT rate and return flag print as one row. Columns are read by
					// position, in the order of this SELECT.
					sql = String.format("SELECT InvLine.unitPrice, InvLine.withVat, SUM(InvLine.qty), InvLine.vatRate, " +
							"Product.catalog, Product.name, Product.MJ, InvLine.returnItem FROM InvLine " +
							"LEFT OUTER JOIN Product ON InvLine.ProdID = Product._id WHERE InvLine.invID=%d " +
							"GROUP BY InvLine.unitPrice, InvLine.withVat, InvLine.vatRate, Product.catalog, Product.name, Product.MJ, InvLine.returnItem " +
							"ORDER BY Product.catalog, Product.name", trnDoc.id);
					set = DBase.db.rawQuery(sql, null);
					for (set.moveToFirst(); !set.isAfterLast(); set.moveToNext()) {
						// The shared line object is filled from the grouped row, and recalculate
						// derives the net and total prices printed below. The document's discount
						// rate is applied to each line.
						line.plData.unitPrice = DBase.getDouble(set, 0);
						line.plData.bWithVAT = DBase.getBool(set, 1);
						line.qty = DBase.getDouble(set, 2);
						line.vatRate = DBase.getDouble(set, 3);
						line.discRate = trnDoc.discRate;
						line.bReturn = DBase.getBool(set, 7);
						line.recalculate();
						// The sign flip runs after recalculate, so it changes the printed quantity
						// and does not enter that calculation.
						if (line.bReturn) line.qty *= -1;
						// In the Sante form the leading column shows the catalog number (position
						// 4), not the product name.
						prn.addText(GM.LStr(remain, DBase.getString(set, 4)));
						if (narrowPrint) {
							text = String.format(" %9.9s %11.11s",
								DBase.getString(set, 6), CoApp.formatDocQty(line.qty));
							prn.addLine(text);
							if (prnPrices) {
								prn.addText(GM.LStr(remainPrice, GM.formatQty(line.netUnitPrice)));
								text = String.format(" %5.5s %11.11s %11.11s",
									GM.formatQty(line.vatRate, 0), GM.formatQty(line.netPrice), GM.formatQty(line.totPrice));
								prn.addLine(text);
							}
						} else {
							if (prnPrices) {
								text = String.format(" %11.11s %-9.9s %11.11s %9.9s %11.11s %11.11s", CoApp.formatDocQty(line.qty), 
									DBase.getString(set, 6), GM.formatQty(line.netUnitPrice), GM.formatQty(line.vatRate, 0), 
									GM.formatQty(line.netPrice), GM.formatQty(line.totPrice));
							} else {
								text = String.format(" %9.9s %11.11s", DBase.getString(set, 6), CoApp.formatDocQty(line.qty));
							}
							prn.addLine(text);
						}
						// Each Sante item is followed by its own separator line.
						prn.addSeparatorLine();
					}
					set.close();
				} else if (itemsForm == PrnForm.KgPrice) { // podrobný formulář
					// KgPrice form: one row per document line, without grouping, plus a column
					// with the net unit price per unit of weight. The priced header is 91
					// characters wide, and the narrow test uses 20 as in the other forms.
					if (prnPrices) {
						strHeadLine = String.format(" %-20.20s %9.9s %-5.5s %11.11s %11.11s %5.5s %11.11s %11.11s",
							context.getString(R.string.prnTblCatalog), context.getString(R.string.prnTblQty), context.getString(R.string.prnTblMJ),
							context.getString(R.string.prnTblUnitPrice), context.getString(R.string.prnTblKgPrice), context.getString(R.string.prnTblVatRate), 
							context.getString(R.string.prnTblNetPrice), context.getString(R.string.prnTblTotPrice));						
					} else {
						strHeadLine = String.format(" %-20.20s %5.5s %11.11s  ", context.getString(R.string.prnTblCatalog), context.getString(R.string.prnTblMJ), context.getString(R.string.prnTblQty));
					}
					remain = Math.max(1, prn.pageTotColumns - strHeadLine.length());
					narrowPrint = remain < 20;
					// doplním sloupec položka
					if (narrowPrint) {
						text = String.format(" %5.5s %9.9s", context.getString(R.string.prnTblMJ), context.getString(R.string.prnTblQty));
						remain = Math.max(1, prn.pageTotColumns - text.length());
						prn.addText(GM.LStr(remain, context.getString(R.string.prnTblName)));
						prn.addLine(text);
						if (prnPrices) {
							text = String.format(" %9.9s %3.3s %9.9s %9.9s", context.getString(R.string.prnTblKgPrice), context.getString(R.string.prnTblVatRate),
									context.getString(R.string.prnTblNetPrice), context.getString(R.string.prnTblTotPrice));
							remainPrice = Math.max(1, prn.pageTotColumns - text.length() - 2); // 2 = odsazení
							prn.addText(String.format("  %s", GM.LStr(remainPrice, context.getString(R.string.prnTblUnitPrice))));
							prn.addLine(text);
						}
					} else {
						prn.addText(GM.LStr(remain, context.getString(R.string.prnTblName)));
						prn.addLine(strHeadLine);
					}
					
					prn.addSeparatorLine();

					sql = String.format("SELECT InvLine.*, Product.name as prodName, Product.catalog, Product.MJ, Product.weight FROM InvLine " +
							"LEFT OUTER JOIN Product ON InvLine.ProdID = Product._id WHERE InvLine.invID=%d " +
							"ORDER BY Product.catalog, Product.name", trnDoc.id);
					set = DBase.db.rawQuery(sql, null);
					for (set.moveToFirst(); !set.isAfterLast(); set.moveToNext()) {
						line.load(set, trnDoc);
						if (line.bReturn) line.qty *= -1;
						prn.addText(GM.LStr(remain, DBase.getString(set, "prodName")));
						// dHlp holds Product.weight. The per-weight price is netUnitPrice /
						// weight, left blank when the weight is 0 so no division by zero occurs.
						// Example: a net unit price of 120 and a weight of 0.5 give 240.
						double dHlp = DBase.getDouble(set, "weight");
						if (narrowPrint) {
							text = String.format(" %5.5s %9.9s",
								DBase.getString(set, "MJ"), CoApp.formatDocQty(line.qty));
							prn.addLine(text);
							if (prnPrices) {
								prn.addText(String.format("  %s", GM.LStr(remainPrice, GM.formatQty(line.netUnitPrice))));
								text = String.format(" %9.9s %3.3s %9.9s %9.9s", 
									dHlp == 0 ? "" : GM.formatQty(line.netUnitPrice / dHlp), GM.formatQty(line.vatRate, 0), 
									GM.formatQty(line.netPrice), GM.formatQty(line.totPrice));
								prn.addLine(text);
							}
						} else {
							if (prnPrices) {
								text = String.format(" %-20.20s %9.9s %-5.5s %11.11s %11.11s %5.5s %11.11s %11.11s", 
									DBase.getString(set, "catalog"), CoApp.formatDocQty(line.qty), DBase.getString(set, "MJ"),
									GM.formatQty(line.netUnitPrice), dHlp == 0 ? "" : GM.formatQty(line.netUnitPrice / dHlp), 
									GM.formatQty(line.vatRate, 0), GM.formatQty(line.netPrice), GM.formatQty(line.totPrice));
							} else {
								text = String.format(" %-20.20s %5.5s %11.11s", 
									DBase.getString(set, "catalog"), DBase.getString(set, "MJ"), CoApp.formatDocQty(line.qty));											
							}
							prn.addLine(text);
						}
						// tisk rozbalených sériových kódů
						if (!TextUtils.isEmpty(line.serials)) {
							// Serial numbers stored in the line are split on DBase.SEPARATOR_PDA
							// and printed one per line, indented four spaces, directly under their
							// item.
							arrSerials.clear();
							GM.splitToList(DBase.SEPARATOR_PDA, line.serials, arrSerials);
							for (int SNi = 0; SNi < arrSerials.size(); SNi++) {
								prn.addLine("    " + arrSerials.get(SNi));
							}
						}
					}
					prn.addSeparatorLine();
					set.close();
				} else { // klasický formulář
					// Classic form: BezKatalogu drops the 21-character catalog column from the
					// header and the rows. Both variants use the product name as the leading
					// column.
					if (itemsForm == PrnForm.BezKatalogu) {
						strHeadLine = "";
					} else {
						strHeadLine = String.format(" %-20.20s", context.getString(R.string.prnTblCatalog));
					}
					if (prnPrices) {
						text = strHeadLine + 
							String.format(" %11.11s %-9.9s %11.11s %9.9s %11.11s %11.11s",
								context.getString(R.string.prnTblQty), context.getString(R.string.prnTblMJ), 
								context.getString(R.string.prnTblUnitPrice), context.getString(R.string.prnTblVatRate), 
								context.getString(R.string.prnTblNetPrice), context.getString(R.string.prnTblTotPrice));						
					} else {
						text = strHeadLine + 
							String.format(" %9.9s %11.11s  ", context.getString(R.string.prnTblMJ), context.getString(R.string.prnTblQty));
					}
					remain = Math.max(1, prn.pageTotColumns - text.length());
					narrowPrint = remain < 20;
					// doplním sloupec položka
					if (narrowPrint) {
						text = String.format(" %5.5s %9.9s", context.getString(R.string.prnTblMJ), context.getString(R.string.prnTblQty));
						remain = Math.max(1, prn.pageTotColumns - text.length());
						prn.addText(GM.LStr(remain, context.getString(R.string.prnTblName)));
						prn.addLine(text);
						if (prnPrices) {
							text = String.format(" %5.5s %11.11s %11.11s",
								context.getString(R.string.prnTblVatRate), context.getString(R.string.prnTblNetPrice), context.getString(R.string.prnTblTotPrice));
							remainPrice = Math.max(1, prn.pageTotColumns - text.length() - 2); // 2 = odsazení
							prn.addText(String.format("  %s", GM.LStr(remainPrice, context.getString(R.string.prnTblUnitPrice))));
							prn.addLine(text);
						}
					} else {
						prn.addText(GM.LStr(remain, context.getString(R.string.prnTblName)));
						prn.addLine(text);
					}
					
					prn.addSeparatorLine();

					// The %s puts "Product.catalog," into the ORDER BY, or nothing for
					// BezKatalogu, in which case rows are sorted by name only.
					sql = String.format("SELECT InvLine.*, Product.name as prodName, Product.catalog, Product.MJ, Product.weight FROM InvLine " +
						"LEFT OUTER JOIN Product ON InvLine.ProdID = Product._id WHERE InvLine.invID=%d " +
						"ORDER BY %s Product.name", trnDoc.id,
						(itemsForm == PrnForm.BezKatalogu) ? "" : "Product.catalog,");
					set = DBase.db.rawQuery(sql, null);
					for (set.moveToFirst(); !set.isAfterLast(); set.moveToNext()) {
						line.load(set, trnDoc);
						if (line.bReturn) line.qty *= -1;
						prn.addText(GM.LStr(remain, DBase.getString(set, "prodName")));
						if (narrowPrint) {
							text = String.format(" %5.5s %9.9s",
								DBase.getString(set, "MJ"), CoApp.formatDocQty(line.qty));
							prn.addLine(text);
							if (prnPrices) {
								prn.addText(String.format("  %s", GM.LStr(remainPrice, GM.formatQty(line.netUnitPrice))));
								text = String.format(" %5.5s %11.11s %11.11s",
									GM.formatQty(line.vatRate, 0), GM.formatQty(line.netPrice), GM.formatQty(line.totPrice));
								prn.addLine(text);
							}
						} else {
							if (itemsForm == PrnForm.BezKatalogu) {
								text = "";
							} else {
								text = String.format(" %-20.20s", DBase.getString(set, "catalog"));											
							}
							if (prnPrices) {
								text += String.format(" %11.11s %-9.9s %11.11s %9.9s %11.11s %11.11s", 
									CoApp.formatDocQty(line.qty), DBase.getString(set, "MJ"), 
									GM.formatQty(line.netUnitPrice), GM.formatQty(line.vatRate, 0), GM.formatQty(line.netPrice), GM.formatQty(line.totPrice));
							} else {
								text += String.format(" %9.9s %11.11s", 
									DBase.getString(set, "MJ"), CoApp.formatDocQty(line.qty));											
							}
							prn.addLine(text);
						}
						// tisk rozbalených sériových kódů
						if (!TextUtils.isEmpty(line.serials)) {
							arrSerials.clear();
							GM.splitToList(DBase.SEPARATOR_PDA, line.serials, arrSerials);
							for (int SNi = 0; SNi < arrSerials.size(); SNi++) {
								prn.addLine("    " + arrSerials.get(SNi));
							}
						}
					}
					prn.addSeparatorLine();
					set.close();
				}
				
				// Back to 10 CPI for the VAT summary and what follows.
				prn.setCPI(10);
				
				// tabulka DPH a sum --------------------------------------------------------------------------------
				if (prnPrices) {
					// The narrowPrint passed here is the date-row value; printPriceSumTable makes
					// its own width decision.
					printPriceSumTable(context, trnDoc, narrowPrint);
				}

				// EET ----------------------------------------------------------------------------------------------
				List<String> eetLines = null;
				// EET lines are built before the footer so their count can be reserved in the
				// space calculation below. eetLinesCnt stays 0 when the receipt id does not pass
				// GM.isGuidValid.
				int eetLinesCnt = 0;
				if (GM.isGuidValid(trnDoc.EETUctenkaID)) {
					prn.setCPI(17);
					
					EETUctenka u = new EETUctenka(trnDoc.EETUctenkaID);

					text = String.format("Provoz: %d   Pokladna: %s   EET: %s\nBKP:%s\n",
						u.oznaceniProvozovny, u.oznaceniPokladny, (u.rezimTrzby==EETRezim.BeznyOnline) ? "Bezny" : "Zjednoduseny", u.BKP);
					// FIK prints when it is present; otherwise PKP prints in its place.
					if (!TextUtils.isEmpty(u.FIK)) {
						text += String.format("FIK:%s", u.FIK);
					} else {
						text += String.format("PKP:%s", u.PKP);
					}
					// The EET text is wrapped at the 17 CPI column count set above. The EET block
					// below switches back to 17 CPI before printing it, so both places must use the
					// same pitch.
					eetLines = GM.wrapText(text, prn.pageTotColumns);
					eetLinesCnt = eetLines.size();
				}
				
				// zápatí s místem pro podpisy -----------------------------------------------------------------
				prn.setCPI(10);

				// Continuous paper, or a stacked date layout, gets five blank lines before the
				// signatures. Otherwise ensureSection is asked for 11 lines plus the EET lines,
				// then free lines minus 6 minus the EET lines are skipped. Example: 30 free lines
				// and 3 EET lines skip 21, leaving 9 for the 8 lines that follow: two signature
				// rows, two blank lines, three EET lines and the print time.
				if (prn.isContinuous() || narrowPrint) { // průběžný papír nebo úzký tisk
					prn.addCRLF(5);
				} else { // podpisy na konec stránky
					prn.ensureSection(11 + eetLinesCnt); // místo pro podpisy včetně EET
					prn.addCRLF(prn.getFreeLines() - 6 - eetLinesCnt);
				}

				// The dotted signature line is two characters longer than the prnFootTakeOver
				// label.
				text = GM.stringFromChar('.', context.getString(R.string.prnFootTakeOver).length() + 2);
				// Two signature columns are used only when twice the dot string is shorter than
				// the page.
				if ((text.length() * 2) < prn.pageTotColumns) {
					int col1Width, col2Width;
					// col1Width is the end column of a string of this length centered in the left
					// half. col2Width is the distance from there to where the same string ends
					// when centered in the right half. Example at 80 columns with 12 dots:
					// col1Width = (40-12)/2 + 12 = 26 and col2Width = 40 + 14 + 12 - 26 = 40,
					// which gives end columns 26 and 66.
					col1Width = Math.max(1, ((prn.pageTotColumns / 2) - text.length()) / 2 + text.length());
					col2Width = Math.max(1, prn.pageTotColumns / 2 + ((prn.pageTotColumns / 2) - text.length()) / 2 + text.length() - col1Width);
					String dotsLeft = GM.RStr(col1Width, text);
					String dotsRight = GM.RStr(col2Width, text); 
					prn.addLine(dotsLeft + dotsRight);
					String takeOver = context.getString(R.string.prnFootTakeOver);
					// The label row recomputes both widths from each label's own length, using the
					// same centering arithmetic as the dotted row.
					col1Width = Math.max(1, ((prn.pageTotColumns / 2) - takeOver.length()) / 2 + takeOver.length());
					String stamp = context.getString(R.string.prnFootStamp);
					col2Width = Math.max(1, prn.pageTotColumns / 2 + ((prn.pageTotColumns / 2) - stamp.length()) / 2 + stamp.length() - col1Width);
					prn.addLine(GM.RStr(col1Width, takeOver) + GM.RStr(col2Width, stamp));
				} else {
					// When two columns do not fit, the dots and the stamp label are centered on
					// separate lines; the take-over label is not printed in this case.
					prn.addLineCenter(text);
					prn.addLineCenter(context.getString(R.string.prnFootStamp));
				}
				
				// tisk EET (pokud je dostupná)
				prn.addCRLF(2);
				prn.setCPI(17);
				if (eetLines != null) {
					for (String strLine : eetLines) {
						prn.addLine(strLine);
					}					
				}
				
				// datum a čas tisku
				GregorianCalendar curDT = new GregorianCalendar();
				// The print time comes from a new GregorianCalendar, which holds the device's
				// current date and time. It is the last line of each pass.
				prn.addLine(String.format("%s %s", context.getString(R.string.prnDtPrint), GM.formatDateTime(curDT)));
			}
			
			// One finishDoc and one printToDevice cover both passes, so an invoice and its
			// delivery note go out as a single job.
			prn.finishDoc();
			prn.printToDevice(context);
			prn.close();
		} catch (Exception e) {
			GM.ShowError(context, e, R.string.errPrint);
		} finally {
			try {
				// Closes an item cursor that an exception left open. Errors while closing are
				// ignored, so they cannot replace the error already shown.
				if ((set != null) && !set.isClosed()) set.close();
			} catch (Exception e) { ; }
		}
	}
	
	/**
	 * Vytiskne tabulku s rekapitulací DPH a sumace/souhrn dokladu.
	 */
	private static void printPriceSumTable(Context context, TrnDocHdr trnDoc, boolean narrowPrint) throws IOException {
		// totNet and totVat are summed from the printed rows: the 0% row and each non-empty rate.
		// The bold document total, by contrast, comes from trnDoc.totPrice.
		double totNet = 0, totVat = 0;
		double vatBase, vatAmount, vatRate;
		String line;
		int pov, p, vatNo;
		// arrPov and arrVatNo are kept in parallel to order the three VAT slots by their povaha
		// value, ascending. A slot is inserted before the first strictly greater value, so equal
		// values keep their slot order. Example: povaha values 2, 1, 2 give the slot order 2, 1,
		// 3.
		ArrayList<Integer> arrPov = new ArrayList<Integer>();
		ArrayList<Integer> arrVatNo = new ArrayList<Integer>();

		prn.addCRLF(1);
		// Asks the printer to reserve 10 lines before the summary starts.
		prn.ensureSection(10);

		// sleva --------------------------------------------------------------------------------
		if (trnDoc.discRate != 0) {
			// %% prints a literal percent sign. The discount shares the table header row when it
			// and the 44-character table fit within the page; otherwise it takes its own line.
			line = String.format("%s %s %%", context.getString(R.string.prnDiscount), GM.formatQty(trnDoc.discRate));
			if ((line.length() + 44) < prn.pageTotColumns) {
				prn.addText(line);
			} else {
				prn.addLine(line);
			}
		}
		
		// The narrowPrint argument is overwritten here. The table decides for itself and switches
		// to a compact form below 44 columns, which is the width of the wide table.
		narrowPrint = prn.pageTotColumns < 44;
		// záhlaví -------------------------------------------------------------------------------
		if (narrowPrint) {
			prn.addText(context.getString(R.string.prnTblVatRate));
			line = String.format("%10s%10s%11s", 
				context.getString(R.string.prnTblVatBase), context.getString(R.string.prnTblVatAmnt), context.getString(R.string.prnTblInclVat));
		} else {
			// Wide table: an 8-character rate plus three 12-character columns, 44 in total,
			// right-aligned as one block. Narrow table: the rate or label is written with addText,
			// and a 31-character block of 10, 10 and 11 columns is right-aligned after it.
			line = String.format("%-8s%12s%12s%12s",
				context.getString(R.string.prnTblVatRate), context.getString(R.string.prnTblVatBase), 
				context.getString(R.string.prnTblVatAmnt), context.getString(R.string.prnTblInclVat));
		}
		prn.addLineRight(line);
		if (narrowPrint) {
			prn.addSeparatorLine();
		} else {
			prn.addLineRight(GM.stringFromChar('-', 44));
		}

		// DPH 0% a osvobozeno -------------------------------------------------------------------
		if (trnDoc.net0 != 0) {
			// The net0 row shows the VAT-free base with zero tax, so its base and its amount
			// including VAT are the same value.
			if (narrowPrint) {
				prn.addText("0");
				line = String.format("%10s%10s%11s", GM.formatQty(trnDoc.net0), GM.formatQty(0d), GM.formatQty(trnDoc.net0));
			} else {
				line = String.format("0       %12s%12s%12s", GM.formatQty(trnDoc.net0), GM.formatQty(0d), GM.formatQty(trnDoc.net0));
			}
			prn.addLineRight(line);
			totNet += trnDoc.net0;
		}
		
		// DPH -------------------------------------------------------------------------------
		// sazby seřadit vzestupně podle povahy
		for (vatNo=1; vatNo<=3; vatNo++) {
			switch (vatNo) {
				case 1: pov = trnDoc.povahaVat1; break;
				case 2: pov = trnDoc.povahaVat2; break;
				case 3: pov = trnDoc.povahaVat3; break;
				default: continue; // překročení max. počtu sazeb
			}
			boolean povIns = false;
			for (p = 0; p < arrPov.size(); p++) {
				if (pov < arrPov.get(p)) { // vložit před sazbu s vyšší povahou
					povIns = true;
					arrPov.add(p, pov); 
					arrVatNo.add(p, vatNo);
					break;
				}
			}
			if (!povIns) {
				arrPov.add(pov); 
				arrVatNo.add(vatNo);
			}
		}
		for (int jj = 0; jj < arrVatNo.size(); jj++) {
			vatNo = arrVatNo.get(jj);
			switch (vatNo) {
				case 1: vatAmount = trnDoc.vat1; vatBase = trnDoc.net1; vatRate = trnDoc.vatRate1; break;
				case 2: vatAmount = trnDoc.vat2; vatBase = trnDoc.net2; vatRate = trnDoc.vatRate2; break;
				case 3: vatAmount = trnDoc.vat3; vatBase = trnDoc.net3; vatRate = trnDoc.vatRate3; break;
				default: continue; // překročení max. počtu sazeb
			}
			// A rate with zero base and zero tax is skipped, so unused slots produce no row and
			// add nothing to the totals.
			if ((vatBase == 0) && (vatAmount == 0)) continue; // tuto sazbu je zbytečné tisknout
			if (narrowPrint) {
				prn.addText(GM.formatQty(vatRate, 0));
				line = String.format("%10s%10s%11s", GM.formatQty(vatBase), GM.formatQty(vatAmount), GM.formatQty(vatBase + vatAmount));
			} else {
				line = String.format("%-8s%12s%12s%12s", GM.formatQty(vatRate, 0), GM.formatQty(vatBase), GM.formatQty(vatAmount), GM.formatQty(vatBase + vatAmount));
			}
			prn.addLineRight(line);
			totVat += vatAmount;
			totNet += vatBase;
		}

		// The total row repeats the column layout: net, VAT, and their sum.
		if (narrowPrint) {
			prn.addSeparatorLine();
			prn.addText(context.getString(R.string.prnTotal));
			line = String.format("%10s%10s%11s", GM.formatQty(totNet), GM.formatQty(totVat), GM.formatQty(totNet + totVat));
		} else {
			prn.addLineRight(GM.stringFromChar('-', 44));
			line = String.format("%-8s%12s%12s%12s", context.getString(R.string.prnTotal), GM.formatQty(totNet), GM.formatQty(totVat), GM.formatQty(totNet + totVat));
		}
		prn.addLineRight(line);
		
		// celkem za doklad ---------------------------------------------------------------------------
		prn.addCRLF(1);
		prn.setFontBold(true);
		// Document total in bold. In the wide form the label is padded to 32 and the value to 12,
		// 44 in total like the table.
		if (narrowPrint) {
			prn.addText(context.getString(R.string.prnTblDocTotal));
			line = GM.formatQty(trnDoc.totPrice);
		} else {
			line = String.format("%-32s%12s", context.getString(R.string.prnTblDocTotal), GM.formatQty(trnDoc.totPrice));
		}
		prn.addLineRight(line);
		prn.setFontBold(false);
		
		// přepočet na druhou měnu --------------------------------------------------------------
		if (CoApp.bDualCurrency) {
			// Second-currency line: the label carries the symbol and the rate to 4 decimals, and
			// the value is CoApp.getCurr2Price applied to the document total. The wide form pads
			// the label to 34 and the value to 10, again 44.
			line = String.format("%s %s %s %s:", context.getString(R.string.prnTblTotal), CoApp.strCurSym2, 
				context.getString(R.string.prnWithCurr2Rate), GM.formatQty(CoApp.currRate, 4));
			if (narrowPrint) {
				prn.addText(line);
				line = GM.formatQty(CoApp.getCurr2Price(trnDoc.totPrice));
			} else {
				line = String.format("%-34s%10s", line, GM.formatQty(CoApp.getCurr2Price(trnDoc.totPrice)));
			}
			prn.addLineRight(line);
		}
	}
	
	/**
	 * Tisk pokladního dokladu.
	 * @param context Context aplikace.
	 */
	public static void printCashDoc(Context context, int cashDocID) {
		// Prints a cash receipt, incoming or outgoing, from one Cash row joined with the employee
		// name. Layout: parties, user and date, payment reason, variable symbol, the amount in
		// bold with a double underline, an optional second currency, EET data and the print time.
		Cursor set = null;
		try {
			String sql, text;
			CashDoc cashDoc = new CashDoc();
			
			sql = String.format("SELECT Cash.*, Employee.name AS emplName FROM Cash " +
					"LEFT OUTER JOIN Employee ON Cash.emplID=Employee._id " +
					"WHERE Cash._id = %d", cashDocID);
			set = DBase.db.rawQuery(sql, null);
			// When the row is missing, an error is shown and the method returns before the printer
			// is touched.
			if (!set.moveToFirst()) {
				GM.ShowError(context, R.string.errPrintNoData);
				return; // nejsou žádná data -> konec
			}
			cashDoc.load(set);
			String emplName = DBase.getString(set, "emplName");
			set.close();
			
			strTitleR = cashDoc.docNo;
			// nadpis
			int strID = R.string.prnTitle;
			switch (cashDoc.type) {
				case DocType.CashIn: strID = R.string.prnTitleCashIn; break;
				case DocType.CashOut: strID = R.string.prnTitleCashOut; break;
			}
			strTitle = context.getString(strID);
			if (!initPrinter(context, null, onPrintDocHeader, null)) { // inicializace tiskárny
				return;
			}
			// Below 50 columns everything is stacked, and the amount row starts with the prnAmount
			// label written by addText.
			final boolean narrowPrint = (prn.pageTotColumns < 50);
			
			int remain;
			if (narrowPrint) {
				prn.setFontBold(true);
				prn.addLine(context.getString(R.string.prnDodavatel));
				prn.setFontBold(false);
				if (CoApp.prnWoSupplier) { // údaje o dodavateli se do dokladu nemají tisknout
					prn.addCRLF(5);
				} else { // údaje o dodavateli
					prn.addLine(CoApp.dodavatel.name);
					prn.addLine(CoApp.dodavatel.street);
					prn.addLine(String.format("%s %s", CoApp.dodavatel.ZIP, CoApp.dodavatel.city));
					if (forSK) {
						text = String.format("%-4.4s%-10.10s %4.4s%s", 
							context.getString(R.string.prnICO), CoApp.dodavatel.ICO, context.getString(R.string.prnDIC), getSkDIC(CoApp.dodavatel.DIC));
						prn.addLine(text);
						text = String.format("%19.19s%s", context.getString(R.string.prnICDPH), CoApp.dodavatel.DIC);
						prn.addLine(text);
					} else {
						// The Czech supplier line has no fixed widths and is followed by a blank
						// line. The Slovak branch prints two identifier lines and no blank line.
						text = String.format("%-4.4s%s %4.4s%s", 
							context.getString(R.string.prnICO), CoApp.dodavatel.ICO, context.getString(R.string.prnDIC), CoApp.dodavatel.DIC);
						prn.addLine(text);
						prn.addCRLF(1);
					}
				}
				prn.setFontBold(true);
				prn.addLine(context.getString(R.string.prnOdberatel));
				prn.setFontBold(false);
				prn.addLine(cashDoc.customer.name2);
				prn.addLine(cashDoc.customer.street2);
				prn.addLine(String.format("%s %s", cashDoc.customer.ZIP2, cashDoc.customer.city2));
				if (forSK) {
					text = String.format("%-4.4s%-10.10s %4.4s%s", 
						context.getString(R.string.prnICO), cashDoc.customer.ICO, context.getString(R.string.prnDIC), getSkDIC(cashDoc.customer.DIC));
					prn.addLine(text);
					text = String.format("%19.19s%s", context.getString(R.string.prnICDPH), cashDoc.customer.DIC);
					prn.addLine(text);
				} else {
					text = String.format("%-4.4s%s %4.4s%s", 
							context.getString(R.string.prnICO), cashDoc.customer.ICO, context.getString(R.string.prnDIC), cashDoc.customer.DIC);
					prn.addLine(text);
					prn.addCRLF(1);
				}

				text = context.getString(R.string.prnUser);
				// Label column width is at least 8, or the label's length when longer. The user
				// and date rows share it.
				remain = Math.max(8, text.length());
				prn.addLine(String.format("%s %s", GM.LStr(remain, text), emplName));

				text = context.getString(R.string.prnDate);
				prn.addLine(String.format("%s %s", GM.LStr(remain, text), GM.formatDateTime(cashDoc.dtCreate, true)));
				
				text = String.format("%s %s", context.getString(R.string.prnPayReason), cashDoc.note);
				prn.setFontBold(true);
				prn.addLine(text);
				prn.setFontBold(false);
				text = String.format("%s %s", context.getString(R.string.prnVarSym), cashDoc.varSym);
				prn.addLine(text);
				
				prn.addCRLF(1);
				prn.addText(context.getString(R.string.prnAmount));
			} else {
				// Wide layout: colWidth = (columns - 1) / 2, and each row is the left column, one
				// space, then the right column. Example: 80 columns give a colWidth of 39.
				int colWidth = Math.max(1, (prn.pageTotColumns - 1) / 2);

				prn.addCRLF(1);
				String line = String.format("%s %s", 
					GM.LStr(colWidth, context.getString(R.string.prnDodavatel)), context.getString(R.string.prnOdberatel));
				prn.setFontBold(true);
				prn.addLine(line);
				prn.setFontBold(false);
				line = String.format("%s %s", 
					GM.LStr(colWidth, CoApp.prnWoSupplier ? "" : CoApp.dodavatel.name), cashDoc.customer.name2);					
				prn.addLine(line);
				line = String.format("%s %s", 
					GM.LStr(colWidth, CoApp.prnWoSupplier ? "" : CoApp.dodavatel.street), cashDoc.customer.street2);
				prn.addLine(line);
				prn.addText(GM.LStr(colWidth, CoApp.prnWoSupplier ? "" : String.format("%s %s", CoApp.dodavatel.ZIP, CoApp.dodavatel.city)));
				prn.addLine(String.format(" %s %s", cashDoc.customer.ZIP2, cashDoc.customer.city2));
				prn.addCRLF(1);
				
				if (forSK) {
					String idLine = String.format("%-4.4s%-10.10s %4.4s%s", 
						context.getString(R.string.prnICO), CoApp.dodavatel.ICO, context.getString(R.string.prnDIC), getSkDIC(CoApp.dodavatel.DIC));
					// This format has no separating space, so the left value is built at colWidth
					// + 1 where other rows use colWidth followed by a literal space.
					prn.addText(GM.LStr(colWidth + 1, CoApp.prnWoSupplier ? "" : idLine));
					idLine = String.format("%-4.4s%-10.10s %4.4s%s", 
						context.getString(R.string.prnICO), cashDoc.customer.ICO, context.getString(R.string.prnDIC), getSkDIC(cashDoc.customer.DIC));
					prn.addLine(idLine);
					idLine = String.format("%19.19s%s", context.getString(R.string.prnICDPH), CoApp.dodavatel.DIC);
					prn.addText(GM.LStr(colWidth + 1, CoApp.prnWoSupplier ? "" : idLine));
					idLine = String.format("%19.19s%s", context.getString(R.string.prnICDPH), cashDoc.customer.DIC);
					prn.addLine(idLine);
				} else {
					String idLine = String.format("%s %s   %s %s", 
						context.getString(R.string.prnICO), CoApp.dodavatel.ICO, context.getString(R.string.prnDIC), CoApp.dodavatel.DIC);
					prn.addText(GM.LStr(colWidth, CoApp.prnWoSupplier ? "" : idLine));
					text = String.format("%s %s   %s%s", 
						context.getString(R.string.prnICO), cashDoc.customer.ICO, context.getString(R.string.prnDIC), cashDoc.customer.DIC);
					prn.addLine(text);
					prn.addCRLF(1);
				}
				String telLine = String.format("%s %s", context.getString(R.string.prnTel), CoApp.dodavatel.phone);
				prn.addText(GM.LStr(colWidth + 1, CoApp.prnWoSupplier ? "" : telLine));
				prn.setFontBold(true);
				prn.addLine(context.getString(R.string.prnAddrDeliv));
				prn.setFontBold(false);
				String faxLine = String.format("%s %s", context.getString(R.string.prnFax), CoApp.dodavatel.fax);
				String addrLine = String.format("%s %s", GM.LStr(colWidth, CoApp.prnWoSupplier ? "" : faxLine), cashDoc.customer.name);
				prn.addLine(addrLine);
				addrLine = String.format("%s %s", GM.LStr(colWidth, ""), cashDoc.customer.street);
				prn.addLine(addrLine);
				addrLine = String.format("%s %s %s", GM.LStr(colWidth, ""), cashDoc.customer.ZIP, cashDoc.customer.city);
				prn.addLine(addrLine);
				prn.addCRLF(1);
				
				// The user/date grid uses a column two narrower than colWidth. Each label column
				// is as wide as the longer of its two labels.
				colWidth = Math.max(1, (prn.pageTotColumns - 1) / 2 - 2);
				int nameColWidth = Math.max(context.getString(R.string.prnUser).length(), context.getString(R.string.prnHHC).length());
				int dateColWidth = Math.max(context.getString(R.string.prnDate).length(), context.getString(R.string.prnTime).length());
				addrLine = String.format("%s %s %s %s", 
					GM.LStr(nameColWidth, context.getString(R.string.prnUser)), GM.LStr(colWidth - nameColWidth, emplName),
					GM.LStr(dateColWidth, context.getString(R.string.prnDate)), GM.LStr(colWidth - dateColWidth, GM.formatDate(cashDoc.dtCreate)));
				prn.addLine(addrLine);
				// The second grid row leaves the user side empty and carries only the time.
				addrLine = String.format("%s %s %s %s", 
					GM.LStr(nameColWidth, ""), GM.LStr(colWidth - nameColWidth, ""),
					GM.LStr(dateColWidth, context.getString(R.string.prnTime)), GM.LStr(colWidth - dateColWidth, GM.formatTime(cashDoc.dtCreate, true)));
				prn.addLine(addrLine);
				prn.addCRLF(1);
				
				addrLine = String.format("%s %s", context.getString(R.string.prnPayReason), cashDoc.note);
				prn.setFontBold(true);
				prn.addLine(addrLine);
				prn.setFontBold(false);
				addrLine = String.format("%s %s", context.getString(R.string.prnVarSym), cashDoc.varSym);
				prn.addLine(addrLine);

				prn.addCRLF(2);
				// The prnAmount label is built at remain width, and the amount printed next
				// completes the row right-aligned.
				remain = Math.max(1, prn.pageTotColumns - 15); // 15 = délka čísla + odsazení
				prn.addText(GM.RStr(remain, context.getString(R.string.prnAmount)));
			}

			// částka dokladu	
			text = GM.formatQty(cashDoc.price);
			// The = underline is exactly as long as the amount text and is also right-aligned, so
			// it sits under the digits.
			prn.setFontBold(true);
			prn.addLineRight(text);
			prn.addLineRight(GM.stringFromChar('=', text.length()));
			prn.setFontBold(false);

			// přepočet na druhou měnu --------------------------------------------------------------
			if (CoApp.bDualCurrency) {
				text = String.format("%s %s %s %s:", context.getString(R.string.prnTblTotal), CoApp.strCurSym2, 
					context.getString(R.string.prnWithCurr2Rate), GM.formatQty(CoApp.currRate, 4));
				if (narrowPrint) {
					prn.addText(text);
				} else {
					// In the wide layout the currency label uses the same remain width as the
					// amount label, and the converted value is right-aligned after it.
					prn.addText(GM.RStr(remain, text));
				}
				prn.addLineRight(GM.formatQty(CoApp.getCurr2Price(cashDoc.price)));
			}
			
			// EET -------------------------------------------------------------
			prn.addCRLF(2);
			// The EET block has the same content as in printTrnDoc. Here only the narrow layout
			// switches to 17 CPI for it and back to 10 afterwards, and the lines print at once
			// with no space reserved.
			if (GM.isGuidValid(cashDoc.EETUctenkaID)) {
				if (narrowPrint) prn.setCPI(17);
				
				EETUctenka u = new EETUctenka(cashDoc.EETUctenkaID);

				text = String.format("Provoz: %d   Pokladna: %s   EET: %s\nBKP:%s\n",
					u.oznaceniProvozovny, u.oznaceniPokladny, (u.rezimTrzby==EETRezim.BeznyOnline) ? "Bezny" : "Zjednoduseny", u.BKP);
				if (!TextUtils.isEmpty(u.FIK)) {
					text += String.format("FIK:%s", u.FIK);
				} else {
					text += String.format("PKP:%s", u.PKP);
				}
				List<String> eetLines = GM.wrapText(text, prn.pageTotColumns);
				for (String strLine : eetLines) {
					prn.addLine(strLine);
				}
				if (narrowPrint) prn.setCPI(10);
			}
			
			// datum a čas tisku -----------------------------------------------------------
			GregorianCalendar curDT = new GregorianCalendar();
			prn.addLine(String.format("%s %s", context.getString(R.string.prnDtPrint), GM.formatDateTime(curDT)));
			
			prn.finishDoc();
			prn.printToDevice(context);
			prn.close();
		} catch (Exception e) {
			GM.ShowError(context, e, R.string.errPrint);
		} finally {
			try {
				if ((set != null) && !set.isClosed()) set.close();
			} catch (Exception e) { ; }
		}
	}
	
	/**
	 * Tisk zobrazení skladu (skladových zásob). 
	 */
	public static void printStockView(Context context, int stockID, int stockGrpID) {
		// Lists the non-zero stock of one store, optionally limited to one product group, under
		// bold group headings. The store name becomes the right side of the title; if the store id
		// is not found, it stays empty.
		Cursor set = null;
		try {
			String sql, text;
			
			strTitleR = "";
			// nadpis
			strTitle = context.getString(R.string.prnTitleStockview);
			
			set = DBase.db.rawQuery(String.format("SELECT name FROM Stock WHERE _id = %d", stockID), null);
			if (set.moveToFirst()) strTitleR = DBase.getString(set, 0);
			set.close();
			
			sql = String.format("SELECT Product.name, Product.catalog, Product.MJ, Store.qty, " + 
					"ProdGrp._id as grpID, ProdGrp.name as grpName " + 
					"FROM Product " +
					"INNER JOIN Store ON Product._id=Store.prodID " +
					"INNER JOIN ProdGrp ON (ProdGrp._id=Store.prodGrpID AND ProdGrp.stockID=Store.stockID) " +
					"WHERE Store.stockID = %d AND Store.Qty<>0", stockID);
			// A negative stockGrpID means no group filter.
			if (stockGrpID >= 0) {
				sql += String.format(" AND Store.prodGrpID = %d", stockGrpID);
			}
			sql += " ORDER BY ProdGrp.name, Product.catalog, Product.name";
			
			set = DBase.db.rawQuery(sql, null);
			// The item cursor stays open across initPrinter and is reused by the loop below, which
			// starts again from moveToFirst.
			if (!set.moveToFirst()) {
				GM.ShowError(context, R.string.errPrintNoData);
				return; // nejsou žádná data -> konec
			}
			
			if (!initPrinter(context, null, onPrintDocHeader, null)) { // inicializace tiskárny
				return;
			}

			prn.setCPI(12);

			int remain;
			// The header is 46 characters wide (21 + 11 + 14). Example: 80 columns leave remain =
			// 34 for the name column. Below 20 the narrow form puts the name on its own line and
			// the catalog, unit and quantity indented on the next line.
			text = String.format(" %-20.20s %10.10s %13.13s", 
					context.getString(R.string.prnTblCatalog), context.getString(R.string.prnTblMJ), context.getString(R.string.prnTblQty));
			remain = Math.max(1, prn.pageTotColumns - text.length());
			boolean narrowPrint = remain < 20;
			// doplním sloupec položka
			if (narrowPrint) {
				prn.addLine(context.getString(R.string.prnTblName));
				text = String.format(" %5.5s %9.9s", context.getString(R.string.prnTblMJ), context.getString(R.string.prnTblQty));
				// In the narrow form remain is recomputed for the indented catalog column and then
				// reused for every item row.
				remain = Math.max(1, prn.pageTotColumns - text.length() - 2); // 2 = odsazení
				prn.addLine(String.format("  %s%s", 
					GM.LStr(remain, context.getString(R.string.prnTblCatalog)), text));
			} else {
				prn.addText(GM.LStr(remain, context.getString(R.string.prnTblName)));
				prn.addLine(text);
			}
			prn.addSeparatorLine();
			
			// výpis položek
			int prevStockGrpID = -1;
			for (set.moveToFirst(); !set.isAfterLast(); set.moveToNext()) {
				// A bold group heading is printed whenever grpID differs from the previous row's.
				// The -1 start value means no group has printed yet, so no blank line comes before
				// the first heading.
				int stockGrpIDHlp = DBase.getInt(set, "grpID");
				if (stockGrpIDHlp != prevStockGrpID) { // skupina zásob byla změněna!
					if (prevStockGrpID != -1) prn.addCRLF(1);
					text = String.format("%s %s", context.getString(R.string.prnGroup), DBase.getString(set, "grpName"));
					prn.setFontBold(true);
					prn.addLine(text);
					prn.setFontBold(false);
					prevStockGrpID = stockGrpIDHlp;
				}
				if (narrowPrint) {
					prn.addLine(DBase.getString(set, "name"));
					text = String.format("  %s %5.5s %9.9s", 
							GM.LStr(remain, DBase.getString(set, "catalog")),
							DBase.getString(set, "MJ"), GM.formatQty(DBase.getDouble(set, "qty")));
					prn.addLine(text);
				} else {
					prn.addText(GM.LStr(remain, DBase.getString(set, "name")));
					text = String.format(" %-20.20s %10.10s %13.13s", 
							GM.LStr(remain, DBase.getString(set, "catalog")),
							DBase.getString(set, "MJ"), GM.formatQty(DBase.getDouble(set, "qty")));
					prn.addLine(text);
				}
			}
			set.close();
			
			prn.addSeparatorLine();
			
			// konec protokolu
			prn.addCRLF(3);
			
			GregorianCalendar curDT = new GregorianCalendar();
			prn.addLine(String.format("%s %s", context.getString(R.string.prnDtPrint), GM.formatDateTime(curDT)));

			prn.finishDoc();
			
			prn.printToDevice(context);
			prn.close();
		} catch (Exception e) {
			GM.ShowError(context, e, R.string.errPrint);
		} finally {
			try {
				if ((set != null) && !set.isClosed()) set.close();
			} catch (Exception e) { ; }
		}
	}
	
	/**
	 * Tisk skladového dokladu.
	 * @param context Context aplikace.
	 */
	public static void printStockDoc(Context context, int stockDocID) {
		// Prints a stock document: target store, user and date, an item table with the target
		// store's sale prices and serial numbers, and for StockMove a VAT summary computed from
		// those prices.
		Cursor set = null;
		try {
			String sql, text;
			String emplName;
			StockDocHdr stockDoc;
			final ArrayList<String> arrSerials = new ArrayList<String>();
			
			sql = String.format("SELECT StockMove.*, Employee.name as emplName FROM StockMove " + 
					"LEFT OUTER JOIN Employee ON StockMove.EmplID=Employee._id " +
					"WHERE StockMove._id = %d", stockDocID);
			set = DBase.db.rawQuery(sql, null);
			if (!set.moveToFirst()) {
				GM.ShowError(context, R.string.errPrintNoData);
				return; // nejsou žádná data -> konec
			}
			stockDoc = new StockDocHdr();
			stockDoc.load(set);
			emplName = DBase.getString(set, "emplName");
			set.close();
			
			strTitleR = stockDoc.docNo;
			// nadpis
			int strID = R.string.prnTitle;
			switch (stockDoc.type) {
				case DocType.StockMove: strID = R.string.prnTitleStockMove; break;
				case DocType.StockLoad: 
					// For a load, the title depends on whether the document is checked.
					strID = (stockDoc.checked) ? R.string.prnTitleLoad : R.string.prnTitleLoadOpen; 
					break;
			}
			strTitle = context.getString(strID);
			
			if (!initPrinter(context, null, onPrintDocHeader, null)) { // inicializace tiskárny
				return;
			}
			final boolean narrowPrint = prn.pageTotColumns < 50;
			
			if (!narrowPrint) {
				prn.addCRLF(1);
			}
			
			// "- -" is printed when the target store id has no Stock row.
			String  stockIn = "- -";
			sql = String.format("SELECT name FROM Stock WHERE _id = %d", stockDoc.targetStockId);
			set = DBase.db.rawQuery(sql, null);
			if (set.moveToFirst()) stockIn = DBase.getString(set, 0);
			set.close();
			
			text = String.format("%s %s", context.getString(R.string.prnStockIn), stockIn);
			prn.addLine(text);
			prn.addCRLF(1);
			
			int remain;
			if (narrowPrint) {
				text = context.getString(R.string.prnUser);
				remain = Math.max(8, text.length());
				prn.addLine(String.format("%s %s", GM.LStr(remain, text), emplName));

				text = context.getString(R.string.prnDate);
				prn.addLine(String.format("%s %s", GM.LStr(remain, text), GM.formatDateTime(stockDoc.dtCreate)));
			} else {
				// Wide grid: remain is half the width minus 2, and each label column is as wide as
				// the longer of its two labels.
				remain = Math.max(1, (prn.pageTotColumns - 1) / 2 - 2);
			
				int nameColWidth = Math.max(context.getString(R.string.prnUser).length(), context.getString(R.string.prnHHC).length());
				int dateColWidth = Math.max(context.getString(R.string.prnDate).length(), context.getString(R.string.prnTime).length());
				text = String.format("%s %s %s %s", 
					GM.LStr(nameColWidth, context.getString(R.string.prnUser)), GM.LStr(remain - nameColWidth, emplName),
					GM.LStr(dateColWidth, context.getString(R.string.prnDate)), GM.LStr(remain - dateColWidth, GM.formatDate(stockDoc.dtCreate)));
				prn.addLine(text);
				text = String.format("%s %s %s %s", 
					GM.LStr(nameColWidth, ""), GM.LStr(remain - nameColWidth, ""),
					GM.LStr(dateColWidth, context.getString(R.string.prnTime)), GM.LStr(remain - dateColWidth, GM.formatTime(stockDoc.dtCreate)));
				prn.addLine(text);
				prn.addCRLF(1);
			}
			
			prn.setCPI(12);

			prn.addSeparatorLine();
			
			// The header is 39 characters wide and the name column gets the rest. Below 20 columns
			// the narrow form moves the name to its own line.
			text = String.format(" %13.13s %10.10s %13.13s", 
					context.getString(R.string.prnTblSalePrice), context.getString(R.string.prnTblMJ), context.getString(R.string.prnTblQty));
			remain = Math.max(1, prn.pageTotColumns - text.length());
			boolean narrowPrintHlp = remain < 20;
			// doplním sloupec položka
			if (narrowPrintHlp) {
				prn.addLine(context.getString(R.string.prnTblName));
				text = String.format(" %5.5s %9.9s", context.getString(R.string.prnTblMJ), context.getString(R.string.prnTblQty));
				remain = Math.max(1, prn.pageTotColumns - text.length() - 2); // 2 = odsazení
				prn.addLine(String.format("  %s%s", 
					GM.LStr(remain, context.getString(R.string.prnTblSalePrice)), text));
			} else {
				prn.addText(GM.LStr(remain, context.getString(R.string.prnTblName)));
				prn.addLine(text);
			}
			
			prn.addSeparatorLine();
			
			TrnDocLine lnHlp = new TrnDocLine(); // místní pomocný objekt
			HashMap<Integer, TrnDocLine> mapHlpLines = new HashMap<Integer, TrnDocLine>(); // řádky pro výpočet DPH
			// Prices and VAT come from the Store row of the target store through a LEFT JOIN, so a
			// product without such a row is still listed.
			sql = String.format("SELECT Product.name, Product.MJ, StockMoveLine.qty, Store.priceSell, Store.withVat, Store.vatRate, StockMoveLine.serials " +
					"FROM StockMoveLine " +
					"LEFT OUTER JOIN Product ON Product._id = StockMoveLine.prodID " +
					"LEFT OUTER JOIN Store ON (Store.prodID = StockMoveLine.prodID AND Store.stockID = %d) " +
					"WHERE StockMoveLine.moveID = %d " +
					"ORDER BY Product.name", stockDoc.targetStockId, stockDocID);
			set = DBase.db.rawQuery(sql, null);
			for (set.moveToFirst(); !set.isAfterLast(); set.moveToNext()) {
				// A fresh TrnDocLine is needed for each row because the map stores references.
				// Refilling one object would leave every map entry pointing at the last row.
				lnHlp = new TrnDocLine(); // nutno vždy novou instanci !!
				lnHlp.plData.unitPrice = DBase.getDouble(set, "priceSell");
				lnHlp.plData.bWithVAT = DBase.getBool(set, "withVat");
				lnHlp.vatRate = DBase.getDouble(set, "vatRate");
				lnHlp.qty = DBase.getDouble(set, "qty");
				lnHlp.recalculate();
				// Keys are 0, 1, 2, and so on in row order, taken from the map's current size.
				mapHlpLines.put(mapHlpLines.size(), lnHlp);
				if (narrowPrintHlp) {
					prn.addLine(DBase.getString(set, "name"));
					text = String.format("  %s %5.5s %9.9s",
						GM.LStr(remain, GM.formatQty(lnHlp.plData.unitPrice)), DBase.getString(set, "MJ"), CoApp.formatDocQty(lnHlp.qty));
					prn.addLine(text);
				} else {
					prn.addText(GM.LStr(remain, DBase.getString(set, "name")));
					text = String.format(" %13.13s %10.10s %13.13s",
						GM.formatQty(lnHlp.plData.unitPrice), DBase.getString(set, "MJ"), CoApp.formatDocQty(lnHlp.qty));
					prn.addLine(text);
				}
				// tisk rozbalených sériových kódů
        		text = DBase.getString(set, "serials");
        		if (!TextUtils.isEmpty(text)) {
        			arrSerials.clear();
                   	GM.splitToList(DBase.SEPARATOR_PDA, text, arrSerials);
               		for (int SNi = 0; SNi < (arrSerials.size()); SNi++) {
               			prn.addLine("    " + arrSerials.get(SNi));
               		}
        		}
			}
			set.close();
			
			prn.addSeparatorLine();
			prn.setCPI(10);

			// DPH
			if (stockDoc.type == DocType.StockMove) {
				// Only StockMove documents get the VAT summary. A blank TrnDocHdr is filled by
				// recalculateLines from the collected lines and handed to printPriceSumTable,
				// which makes its own width decision.
				TrnDocHdr trnHlp = new TrnDocHdr();
				trnHlp.recalculateLines(mapHlpLines);
				printPriceSumTable(context, trnHlp, narrowPrintHlp);
			}
			
			// konec protokolu
			prn.addCRLF(3);
			GregorianCalendar curDT = new GregorianCalendar();
			prn.addLine(String.format("%s %s", context.getString(R.string.prnDtPrint), GM.formatDateTime(curDT)));
			
			prn.finishDoc();
			
			prn.printToDevice(context);
			prn.close();
		} catch (Exception e) {
			GM.ShowError(context, e, R.string.errPrint);
		} finally {
			try {
				if ((set != null) && !set.isClosed()) set.close();
			} catch (Exception e) { ; }
		}
	}

	/**
	 * Tisk inventury (u neuzavřené kontroly s dotazem na tisk jen rozdílů).
	 * @param context Context aplikace.
	 */
	public static void printStockAudit(final Context context, final int auditID) {
		// An audit that is not finished but is in its check phase first asks whether to print only
		// the differences; both answers print the check column. Any other audit prints at once
		// without check columns.
		try {
			StockAuditHdr stockAud = new StockAuditHdr(auditID);
			
			boolean bPrintCheck = !stockAud.finished && stockAud.inCheck; 
			if (!bPrintCheck) {
				printStockAudit(context, auditID, false, false);
			} else {
				GM.ShowQuestion(context, R.string.prnConfirmAuditDiff, 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The first listener prints the check column with differences
								// only; the second prints it for every line.
								printStockAudit(context, auditID, true, true);
							}
						},
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								printStockAudit(context, auditID, true, false);
							}
						});
			}	
		} catch (Exception e) {
			GM.ShowError(context, e, R.string.errPrint);
		}
	}
	
	/**
	 * Tisk inventury.
	 * @param context Context aplikace.
	 */
	private static void printStockAudit(Context context, int auditID, boolean bPrintCheck, boolean bPrintChkDiff) {
		// Prints an audit as a table of expected and counted quantities, with a third
		// check-quantity column when bPrintCheck is set. bPrintChkDiff blanks the numbers of lines
		// whose counted and check quantities match.
		Cursor set = null;
		try {
			String sql, text;
			String emplName, stockName;
			StockAuditHdr stockAud;
			StockAuditLine ln = new StockAuditLine();
			
			sql = String.format("SELECT StockAudit.*, Employee.name AS emplName, Stock.name AS stockName FROM StockAudit " + 
					"LEFT OUTER JOIN Employee ON StockAudit.emplID=Employee._id " +
					"LEFT OUTER JOIN Stock ON StockAudit.stockID=Stock._id " +
					"WHERE StockAudit._id = %d", auditID);
			set = DBase.db.rawQuery(sql, null);
			if (!set.moveToFirst()) {
				GM.ShowError(context, R.string.errPrintNoData);
				return; // nejsou žádná data -> konec
			}
			stockAud = new StockAuditHdr();
			stockAud.load(set);
			emplName = DBase.getString(set, "emplName");
			stockName = DBase.getString(set, "stockName");
			set.close();
			
			strTitleR = stockAud.docNo;
			// A finished audit always gets the final title, even when bPrintCheck is set;
			// bPrintCheck still controls the columns.
			if (stockAud.finished) {
				strTitle = context.getString(R.string.prnTitleAudit);
			} else if (bPrintCheck) {
				strTitle = context.getString(R.string.prnTitleAuditCheck);
			} else {
				strTitle = context.getString(R.string.prnTitleAuditOpen);
			}
			
			if (!initPrinter(context, null, onPrintDocHeader, null)) { // inicializace tiskárny
				return;
			}
			final boolean narrowPrint = prn.pageTotColumns < 50;

			if (!narrowPrint) {
				prn.addCRLF(1);
			}
			
			prn.addLine(String.format("%s: %s", context.getString(R.string.labelStock), stockName));
			prn.addCRLF(1);
			
			int remain;
			if (narrowPrint) {
				text = context.getString(R.string.prnUser);
				remain = Math.max(8, text.length());
				prn.addLine(String.format("%s %s", GM.LStr(remain, text), emplName));

				text = context.getString(R.string.prnDate);
				prn.addLine(String.format("%s %s", GM.LStr(remain, text), GM.formatDateTime(stockAud.dtCreate)));
			} else {
				remain = Math.max(1, (prn.pageTotColumns - 1) / 2 - 2);
			
				int nameColWidth = Math.max(context.getString(R.string.prnUser).length(), context.getString(R.string.prnHHC).length());
				int dateColWidth = Math.max(context.getString(R.string.prnDate).length(), context.getString(R.string.prnTime).length());
				text = String.format("%s %s %s %s", 
					GM.LStr(nameColWidth, context.getString(R.string.prnUser)), GM.LStr(remain - nameColWidth, emplName),
					GM.LStr(dateColWidth, context.getString(R.string.prnDate)), GM.LStr(remain - dateColWidth, GM.formatDate(stockAud.dtCreate)));
				prn.addLine(text);
				text = String.format("%s %s %s %s", 
					GM.LStr(nameColWidth, context.getString(R.string.prnHHC)), GM.LStr(remain - nameColWidth, CoApp.hhcNo),
					GM.LStr(dateColWidth, context.getString(R.string.prnTime)), GM.LStr(remain - dateColWidth, GM.formatTime(stockAud.dtCreate)));
				prn.addLine(text);
				prn.addCRLF(1);
			}
			
			prn.setCPI(12);

			prn.addSeparatorLine();
			
			// The header is 48 characters wide, or 58 with the check column. Example: at 80
			// columns remain is 32 or 22; below 20 the narrow form is used.
			text = String.format(" %-20.20s %6.6s %9.9s %9.9s", 
					context.getString(R.string.prnTblCatalog), context.getString(R.string.prnTblMJ), context.getString(R.string.prnTblQtyExp), context.getString(R.string.prnTblQtyAudit));
			if (bPrintCheck) {
				text += String.format(" %9.9s", context.getString(R.string.prnTblQtyCheck));
			}
			remain = Math.max(1, prn.pageTotColumns - text.length());
			boolean narrowPrintHlp = remain < 20;
			// doplním sloupec položka
			if (narrowPrintHlp) {
				prn.addLine(context.getString(R.string.prnTblName));
				text = String.format(" %9.9s %9.9s", context.getString(R.string.prnTblQtyExp), context.getString(R.string.prnTblQtyAudit));
				if (bPrintCheck) {
					text += String.format(" %9.9s", context.getString(R.string.prnTblQtyCheck));
				}
				remain = Math.max(1, prn.pageTotColumns - text.length() - 2); // 2 = odsazení
				prn.addText(String.format("  %s", GM.LStr(remain, context.getString(R.string.prnTblMJ))));
				prn.addLine(text);
			} else {
				prn.addText(GM.LStr(remain, context.getString(R.string.prnTblName)));
				prn.addLine(text);
			}
			
			prn.addSeparatorLine();
			
			sql = "SELECT StockAuditLine.*, Product.name as prodName, Product.catalog as prodCatalog, Product.MJ as prodMJ " +
					"FROM StockAuditLine " +
					"LEFT OUTER JOIN Product ON (StockAuditLine.prodID = Product._id) " +
					"WHERE StockAuditLine.auditID=" + stockAud.id + " " +
					"ORDER BY Product.catalog, Product.name";
			if ((set != null) && !set.isClosed()) set.close();
			set = DBase.db.rawQuery(sql, null);
			
			for (set.moveToFirst(); !set.isAfterLast(); set.moveToNext()) {
				ln.load(set, stockAud);
				if (narrowPrintHlp) {
					prn.addLine(DBase.getString(set, "prodName"));
					prn.addText(String.format("  %s", GM.LStr(remain, DBase.getString(set, "prodMJ"))));
					if (bPrintCheck) {
						// With differences only, a line whose prevActQty equals prevCheckQty gets
						// an empty value text. Its name still prints, and in the narrow form its
						// unit as well.
						if (bPrintChkDiff && (ln.prevActQty == ln.prevCheckQty)) { 
							text = "";
						} else {
							text = String.format(" %9.9s %9.9s %9.9s", 
									GM.formatQty(ln.expQty), GM.formatQty(ln.prevActQty), GM.formatQty(ln.prevCheckQty));
						}
					} else {
						text = String.format(" %9.9s %9.9s", GM.formatQty(ln.expQty), GM.formatQty(ln.prevActQty));
					}
					prn.addLine(text);
				} else {
					// In the wide form the product name is wrapped to the name column width. The
					// first piece goes in the column, and any further pieces follow on their own
					// lines after the values.
					List<String> arrNameLines = GM.wrapText(DBase.getString(set, "prodName"), remain);
					prn.addText(GM.LStr(remain, (arrNameLines.size() > 0) ? arrNameLines.get(0) : ""));
					if (bPrintCheck) {
						if (bPrintChkDiff && (ln.prevActQty == ln.prevCheckQty)) { 
							text = "";
						} else {
							text = String.format(" %-20.20s %6.6s %9.9s %9.9s %9.9s", 
									DBase.getString(set, "prodCatalog"), DBase.getString(set, "prodMJ"), 
									GM.formatQty(ln.expQty), GM.formatQty(ln.prevActQty), GM.formatQty(ln.prevCheckQty));
						}
					} else {
						text = String.format(" %-20.20s %6.6s %9.9s %9.9s", 
								DBase.getString(set, "prodCatalog"), DBase.getString(set, "prodMJ"),
								GM.formatQty(ln.expQty), GM.formatQty(ln.prevActQty));
					}
					prn.addLine(text);
					if (arrNameLines.size() > 1) {
						for (int jj = 1; jj < arrNameLines.size(); jj++) {
							prn.addLine(arrNameLines.get(jj));
						}
					}
				}
			}
			set.close();
			
			prn.addSeparatorLine();
			
			// konec protokolu
			prn.addCRLF(3);
			
			GregorianCalendar curDT = new GregorianCalendar();
			prn.addLine(String.format("%s %s", context.getString(R.string.prnDtPrint), GM.formatDateTime(curDT)));

			prn.finishDoc();
			
			prn.printToDevice(context);
			prn.close();
		} catch (Exception e) {
			GM.ShowError(context, e, R.string.errPrint);
		} finally {
			try {
				if ((set != null) && !set.isClosed()) set.close();
			} catch (Exception e) { ; }
		}
	}

	/**
	 * Tisk denní uzávěrky (z dosud neodeslaných dokladů). 
	 */
	public static void printEOD(Context context) {
		// Prints an end-of-day summary of everything not yet uploaded (uploaded <> 1). It has one
		// section per Invoice type code, each with its own total, then cash receipts, cash totals
		// and two product-quantity summaries. A section whose query returns no rows is left out
		// entirely.
		Cursor set = null;
		try {
			String sql, text;
			
			strTitleR = "";
			// nadpis
			strTitle = context.getString(R.string.prnTitleEod);
			
			if (!initPrinter(context, null, onPrintDocHeader, null)) { // inicializace tiskárny
				return;
			}

			// The report date and time come from the device clock when printing starts. The user
			// shown is CoApp.empl, plus CoApp.hhcNo in the wide form.
			GregorianCalendar curDT = new GregorianCalendar();
			boolean narrowPrint = prn.pageTotColumns < 50;

			if (narrowPrint) {
				text = context.getString(R.string.prnUser);
				int remain = Math.max(8, text.length());
				prn.addLine(String.format("%s %s", GM.LStr(remain, text), CoApp.empl.name));

				text = context.getString(R.string.prnDate);
				prn.addLine(String.format("%s %s", GM.LStr(remain, text), GM.formatDateTime(curDT)));
			} else {
				int remain = Math.max(1, (prn.pageTotColumns - 1) / 2 - 2);
			
				int nameColWidth = Math.max(context.getString(R.string.prnUser).length(), context.getString(R.string.prnHHC).length());
				int dateColWidth = Math.max(context.getString(R.string.prnDate).length(), context.getString(R.string.prnTime).length());
				text = String.format("%s %s %s %s", 
					GM.LStr(nameColWidth, context.getString(R.string.prnUser)), GM.LStr(remain - nameColWidth, CoApp.empl.name),
					GM.LStr(dateColWidth, context.getString(R.string.prnDate)), GM.LStr(remain - dateColWidth, GM.formatDate(curDT)));
				prn.addLine(text);
				text = String.format("%s %s %s %s", 
					GM.LStr(nameColWidth, context.getString(R.string.prnHHC)), GM.LStr(remain - nameColWidth, CoApp.hhcNo),
					GM.LStr(dateColWidth, context.getString(R.string.prnTime)), GM.LStr(remain - dateColWidth, GM.formatTime(curDT)));
				prn.addLine(text);
			}
			
			prn.addCRLF(1);

			// faktury
			sql = "SELECT Invoice.docNo, Invoice.date, Invoice.paymName, Invoice.totPrice, Customer.name as custName " +
					"FROM Invoice LEFT OUTER JOIN Customer ON (Invoice.custGUID = Customer.guid)" +
					" WHERE Invoice.type = 1" + 
					" AND Invoice.uploaded <> 1 ORDER BY Invoice.date";
			// Each section filters Invoice.type by a literal code and joins Customer by guid. The
			// LEFT JOIN keeps rows whose customer is not found.
			set = DBase.db.rawQuery(sql, null);
			if (set.moveToFirst()) {
				if (!narrowPrint) {
					prn.addCRLF(1);
				}
				// The section heading prints bold at 10 CPI, and the table then prints at 17 CPI.
				prn.fontModify(true, false, false, 10);
				prn.addLine(context.getString(R.string.prnEodInv));
				prn.setFontBold(false);
				prn.setCPI(17);
				
				double dTotal = 0d;
				if (narrowPrint) {
					// Narrow header: the 16-character date column matches the rows' date (10
					// characters), space and time (5 characters). The total is right-aligned on
					// the same row, and the customer goes on a second, indented line.
					sql = String.format("%-16.16s %-10.10s",
						context.getString(R.string.prnTblDate), context.getString(R.string.prnTblDocNo));
					prn.addText(sql);
					prn.addLineRight(context.getString(R.string.prnTblTotPrice));
					sql = String.format("  %s", context.getString(R.string.prnTblAddr));
					prn.addLine(sql);
				} else {
					// Wide row: 34 fixed characters before the customer column, then payment (21)
					// and total (15), 70 fixed characters in all. remain = columns - 70 is the
					// width given to the customer column. Example: at 100 columns it is 30.
					int remain = Math.max(1, prn.pageTotColumns - 70);
					String line = String.format("%-10.10s %-5.5s    %-10.10s    %s %-20.20s %14.14s", context.getString(R.string.prnTblDate), "", 
							context.getString(R.string.prnTblDocNo), GM.LStr(remain, context.getString(R.string.prnTblAddr)), 
							context.getString(R.string.prnTblPaym), context.getString(R.string.prnTblTotPrice));
					prn.addLine(line);
				}
				prn.addSeparatorLine();
				for (set.moveToFirst(); !set.isAfterLast(); set.moveToNext()) {
					double dHlp = DBase.getDouble(set, "totPrice");
					// dTotal sums totPrice over the section and is printed bold and right-aligned
					// after the closing separator.
					dTotal += dHlp;
					if (narrowPrint) {
						text = String.format("%-10.10s %-5.5s %-10.10s", 
								GM.formatDate(DBase.getTime(set, "date")), GM.formatTime(DBase.getTime(set, "date")), 
								DBase.getString(set, "docNo"));
						prn.addText(text);
						prn.addLineRight(GM.formatQty(dHlp));
						text = String.format("  %s", DBase.getString(set, "custName"));
						prn.addLine(text);
					} else {
						int remain = Math.max(1, prn.pageTotColumns - 70);
						text = String.format("%-10.10s %-5.5s    %-10.10s    %s %-20.20s %14.14s", 
								GM.formatDate(DBase.getTime(set, "date")), GM.formatTime(DBase.getTime(set, "date")), 
								DBase.getString(set, "docNo"), 
								GM.LStr(remain, DBase.getString(set, "custName")), 
								DBase.getString(set, "paymName"), 
								GM.formatQty(dHlp));
						prn.addLine(text);
					}
				}
				prn.addSeparatorLine();
				prn.setFontBold(true);
				prn.addLineRight(GM.formatQty(dTotal));
				prn.setFontBold(false);
			}

			// prodejky
			sql = "SELECT Invoice.docNo, Invoice.date, Invoice.paymName, Invoice.totPrice, Customer.name as custName " +
				"FROM Invoice LEFT OUTER JOIN Customer ON (Invoice.custGUID = Customer.guid)" +
				" WHERE Invoice.type = 2" + 
				" AND Invoice.uploaded <> 1 ORDER BY Invoice.date";
			// Each section closes the previous cursor before running its query, so set always
			// holds the cursor of the latest query.
			set.close();
			set = DBase.db.rawQuery(sql, null);
			if (set.moveToFirst()) {
				if (!narrowPrint) {
					prn.addCRLF(1);
				}
				prn.fontModify(true, false, false, 10);
				prn.addLine(context.getString(R.string.prnEodSale));
				prn.setFontBold(false);
				prn.setCPI(17);
				
				double dTotal = 0d;
				if (narrowPrint) {
					sql = String.format("%-16.16s %-10.10s",
						context.getString(R.string.prnTblDate), context.getString(R.string.prnTblDocNo));
					prn.addText(sql);
					prn.addLineRight(context.getString(R.string.prnTblTotPrice));
					sql = String.format("  %s", context.getString(R.string.prnTblAddr));
					prn.addLine(sql);
				} else {
					// This section has no payment column: 34 + remain + 16 = 50, hence columns -
					// 50.
					int remain = Math.max(1, prn.pageTotColumns - 50);
					text = String.format("%-10.10s %-5.5s    %-10.10s    %s %15.15s", context.getString(R.string.prnTblDate), "", 
							context.getString(R.string.prnTblDocNo), GM.LStr(remain, context.getString(R.string.prnTblAddr)), 
							context.getString(R.string.prnTblTotPrice));
					prn.addLine(text);
				}
				prn.addSeparatorLine();
				for (set.moveToFirst(); !set.isAfterLast(); set.moveToNext()) {
					double dHlp = DBase.getDouble(set, "totPrice");
					dTotal += dHlp;
					if (narrowPrint) {
						text = String.format("%-10.10s %-5.5s %-10.10s", 
								GM.formatDate(DBase.getTime(set, "date")), GM.formatTime(DBase.getTime(set, "date")), 
								DBase.getString(set, "docNo"));
						prn.addText(text);
						prn.addLineRight(GM.formatQty(dHlp));
						text = String.format("  %s", DBase.getString(set, "custName"));
						prn.addLine(text);
					} else {
						int remain = Math.max(1, prn.pageTotColumns - 50);
						text = String.format("%-10.10s %-5.5s    %-10.10s    %s %15.15s", 
								GM.formatDate(DBase.getTime(set, "date")), GM.formatTime(DBase.getTime(set, "date")), 
								DBase.getString(set, "docNo"), 
								GM.LStr(remain, DBase.getString(set, "custName")), 
								GM.formatQty(dHlp));
						prn.addLine(text);
					}
				}
				prn.addSeparatorLine();
				prn.setFontBold(true);
				prn.addLineRight(GM.formatQty(dTotal));
				prn.setFontBold(false);
			}

			// dobropisy
			sql = "SELECT Invoice.docNo, Invoice.date, Invoice.paymName, Invoice.totPrice, Customer.name as custName " +
				"FROM Invoice LEFT OUTER JOIN Customer ON (Invoice.custGUID = Customer.guid)" +
				" WHERE Invoice.type = 3" + 
				" AND Invoice.uploaded <> 1 ORDER BY Invoice.date";
			// Next section: Invoice.type 3 under the prnEodCredit heading, with the same layout
			// and total as the first section.
			set.close();
			set = DBase.db.rawQuery(sql, null);
			if (set.moveToFirst()) {
				if (!narrowPrint) {
					prn.addCRLF(1);
				}
				prn.fontModify(true, false, false, 10);
				prn.addLine(context.getString(R.string.prnEodCredit));
				prn.setFontBold(false);
				prn.setCPI(17);
				
				double dTotal = 0d;
				if (narrowPrint) {
					sql = String.format("%-16.16s %-10.10s",
						context.getString(R.string.prnTblDate), context.getString(R.string.prnTblDocNo));
					prn.addText(sql);
					prn.addLineRight(context.getString(R.string.prnTblTotPrice));
					sql = String.format("  %s", context.getString(R.string.prnTblAddr));
					prn.addLine(sql);
				} else {
					int remain = Math.max(1, prn.pageTotColumns - 70);
					text = String.format("%-10.10s %-5.5s    %-10.10s    %s %-20.20s %14.14s", context.getString(R.string.prnTblDate), "", 
							context.getString(R.string.prnTblDocNo), GM.LStr(remain, context.getString(R.string.prnTblAddr)), 
							context.getString(R.string.prnTblPaym), context.getString(R.string.prnTblTotPrice));
					prn.addLine(text);
				}
				prn.addSeparatorLine();
				for (set.moveToFirst(); !set.isAfterLast(); set.moveToNext()) {
					double dHlp = DBase.getDouble(set, "totPrice");
					dTotal += dHlp;
					if (narrowPrint) {
						text = String.format("%-10.10s %-5.5s %-10.10s", 
								GM.formatDate(DBase.getTime(set, "date")), GM.formatTime(DBase.getTime(set, "date")), 
								DBase.getString(set, "docNo"));
						prn.addText(text);
						prn.addLineRight(GM.formatQty(dHlp));
						text = String.format("  %s", DBase.getString(set, "custName"));
						prn.addLine(text);
					} else {
						int remain = Math.max(1, prn.pageTotColumns - 70);
						text = String.format("%-10.10s %-5.5s    %-10.10s    %s %-20.20s %14.14s", 
							GM.formatDate(DBase.getTime(set, "date")), GM.formatTime(DBase.getTime(set, "date")), 
							DBase.getString(set, "docNo"), 
							GM.LStr(remain, DBase.getString(set, "custName")), 
							DBase.getString(set, "paymName"), 
							GM.formatQty(dHlp));
						prn.addLine(text);
					}
				}
				prn.addSeparatorLine();
				prn.setFontBold(true);
				prn.addLineRight(GM.formatQty(dTotal));
				prn.setFontBold(false);
			}

			// objednávky
			sql = "SELECT Invoice.docNo, Invoice.date, Invoice.paymName, Invoice.totPrice, Customer.name as custName " +
				"FROM Invoice LEFT OUTER JOIN Customer ON (Invoice.custGUID = Customer.guid)" +
				" WHERE Invoice.type = 4" + 
				" AND Invoice.uploaded <> 1 ORDER BY Invoice.date";
			// Next section: Invoice.type 4 under the prnEodOrder heading, with the same layout and
			// total.
			set.close();
			set = DBase.db.rawQuery(sql, null);
			if (set.moveToFirst()) {
				if (!narrowPrint) {
					prn.addCRLF(1);
				}
				prn.fontModify(true, false, false, 10);
				prn.addLine(context.getString(R.string.prnEodOrder));
				prn.setFontBold(false);
				prn.setCPI(17);
				
				double dTotal = 0d;
				if (narrowPrint) {
					sql = String.format("%-16.16s %-10.10s",
						context.getString(R.string.prnTblDate), context.getString(R.string.prnTblDocNo));
					prn.addText(sql);
					prn.addLineRight(context.getString(R.string.prnTblTotPrice));
					sql = String.format("  %s", context.getString(R.string.prnTblAddr));
					prn.addLine(sql);
				} else {
					int remain = Math.max(1, prn.pageTotColumns - 70);
					text = String.format("%-10.10s %-5.5s    %-10.10s    %s %-20.20s %14.14s", context.getString(R.string.prnTblDate), "", 
							context.getString(R.string.prnTblDocNo), GM.LStr(remain, context.getString(R.string.prnTblAddr)), 
							context.getString(R.string.prnTblPaym), context.getString(R.string.prnTblTotPrice));
					prn.addLine(text);
				}
				prn.addSeparatorLine();
				for (set.moveToFirst(); !set.isAfterLast(); set.moveToNext()) {
					double dHlp = DBase.getDouble(set, "totPrice");
					dTotal += dHlp;
					if (narrowPrint) {
						text = String.format("%-10.10s %-5.5s %-10.10s", 
								GM.formatDate(DBase.getTime(set, "date")), GM.formatTime(DBase.getTime(set, "date")), 
								DBase.getString(set, "docNo"));
						prn.addText(text);
						prn.addLineRight(GM.formatQty(dHlp));
						text = String.format("  %s", DBase.getString(set, "custName"));
						prn.addLine(text);
					} else {
						int remain = Math.max(1, prn.pageTotColumns - 70);
						text = String.format("%-10.10s %-5.5s    %-10.10s    %s %-20.20s %14.14s", 
							GM.formatDate(DBase.getTime(set, "date")), GM.formatTime(DBase.getTime(set, "date")), 
							DBase.getString(set, "docNo"), 
							GM.LStr(remain, DBase.getString(set, "custName")), 
							DBase.getString(set, "paymName"), 
							GM.formatQty(dHlp));
						prn.addLine(text);
					}
				}
				prn.addSeparatorLine();
				prn.setFontBold(true);
				prn.addLineRight(GM.formatQty(dTotal));
				prn.setFontBold(false);
			}

			// dodací listy
			sql = "SELECT Invoice.docNo, Invoice.date, Invoice.paymName, Invoice.totPrice, Customer.name as custName " +
				"FROM Invoice LEFT OUTER JOIN Customer ON (Invoice.custGUID = Customer.guid)" +
				" WHERE Invoice.type = 7" + 
				" AND Invoice.uploaded <> 1 ORDER BY Invoice.date";
			// Next section: Invoice.type 7 under the prnEodDeliv heading, with the same layout and
			// total.
			set.close();
			set = DBase.db.rawQuery(sql, null);
			if (set.moveToFirst()) {
				if (!narrowPrint) {
					prn.addCRLF(1);
				}
				prn.fontModify(true, false, false, 10);
				prn.addLine(context.getString(R.string.prnEodDeliv));
				prn.setFontBold(false);
				prn.setCPI(17);
				
				double dTotal = 0d;
				if (narrowPrint) {
					sql = String.format("%-16.16s %-10.10s",
						context.getString(R.string.prnTblDate), context.getString(R.string.prnTblDocNo));
					prn.addText(sql);
					prn.addLineRight(context.getString(R.string.prnTblTotPrice));
					sql = String.format("  %s", context.getString(R.string.prnTblAddr));
					prn.addLine(sql);
				} else {
					int remain = Math.max(1, prn.pageTotColumns - 70);
					text = String.format("%-10.10s %-5.5s    %-10.10s    %s %-20.20s %14.14s", context.getString(R.string.prnTblDate), "", 
							context.getString(R.string.prnTblDocNo), GM.LStr(remain, context.getString(R.string.prnTblAddr)), 
							context.getString(R.string.prnTblPaym), context.getString(R.string.prnTblTotPrice));
					prn.addLine(text);
				}
				prn.addSeparatorLine();
				for (set.moveToFirst(); !set.isAfterLast(); set.moveToNext()) {
					double dHlp = DBase.getDouble(set, "totPrice");
					dTotal += dHlp;
					if (narrowPrint) {
						text = String.format("%-10.10s %-5.5s %-10.10s", 
								GM.formatDate(DBase.getTime(set, "date")), GM.formatTime(DBase.getTime(set, "date")), 
								DBase.getString(set, "docNo"));
						prn.addText(text);
						prn.addLineRight(GM.formatQty(dHlp));
						text = String.format("  %s", DBase.getString(set, "custName"));
						prn.addLine(text);
					} else {
						int remain = Math.max(1, prn.pageTotColumns - 70);
						text = String.format("%-10.10s %-5.5s    %-10.10s    %s %-20.20s %14.14s", 
							GM.formatDate(DBase.getTime(set, "date")), GM.formatTime(DBase.getTime(set, "date")), 
							DBase.getString(set, "docNo"), 
							GM.LStr(remain, DBase.getString(set, "custName")), 
							DBase.getString(set, "paymName"), 
							GM.formatQty(dHlp));
						prn.addLine(text);
					}
				}
				prn.addSeparatorLine();
				prn.setFontBold(true);
				prn.addLineRight(GM.formatQty(dTotal));
				prn.setFontBold(false);
			}

			// přijaté dodací listy
			sql = "SELECT Invoice.docNo, Invoice.date, Invoice.paymName, Invoice.totPrice, Customer.name as custName " +
				"FROM Invoice LEFT OUTER JOIN Customer ON (Invoice.custGUID = Customer.guid)" +
				" WHERE Invoice.type = 13" + 
				" AND Invoice.uploaded <> 1 ORDER BY Invoice.date";
			// Next section: Invoice.type 13 under the prnEodDelivIn heading, with the same layout
			// and total.
			set.close();
			set = DBase.db.rawQuery(sql, null);
			if (set.moveToFirst()) {
				if (!narrowPrint) {
					prn.addCRLF(1);
				}
				prn.fontModify(true, false, false, 10);
				prn.addLine(context.getString(R.string.prnEodDelivIn));
				prn.setFontBold(false);
				prn.setCPI(17);
				
				double dTotal = 0d;
				if (narrowPrint) {
					sql = String.format("%-16.16s %-10.10s",
						context.getString(R.string.prnTblDate), context.getString(R.string.prnTblDocNo));
					prn.addText(sql);
					prn.addLineRight(context.getString(R.string.prnTblTotPrice));
					sql = String.format("  %s", context.getString(R.string.prnTblAddr));
					prn.addLine(sql);
				} else {
					int remain = Math.max(1, prn.pageTotColumns - 70);
					text = String.format("%-10.10s %-5.5s    %-10.10s    %s %-20.20s %14.14s", context.getString(R.string.prnTblDate), "", 
							context.getString(R.string.prnTblDocNo), GM.LStr(remain, context.getString(R.string.prnTblAddr)), 
							context.getString(R.string.prnTblPaym), context.getString(R.string.prnTblTotPrice));
					prn.addLine(text);
				}
				prn.addSeparatorLine();
				for (set.moveToFirst(); !set.isAfterLast(); set.moveToNext()) {
					double dHlp = DBase.getDouble(set, "totPrice");
					dTotal += dHlp;
					if (narrowPrint) {
						text = String.format("%-10.10s %-5.5s %-10.10s", 
								GM.formatDate(DBase.getTime(set, "date")), GM.formatTime(DBase.getTime(set, "date")), 
								DBase.getString(set, "docNo"));
						prn.addText(text);
						prn.addLineRight(GM.formatQty(dHlp));
						text = String.format("  %s", DBase.getString(set, "custName"));
						prn.addLine(text);
					} else {
						int remain = Math.max(1, prn.pageTotColumns - 70);
						text = String.format("%-10.10s %-5.5s    %-10.10s    %s %-20.20s %14.14s", 
							GM.formatDate(DBase.getTime(set, "date")), GM.formatTime(DBase.getTime(set, "date")), 
							DBase.getString(set, "docNo"), 
							GM.LStr(remain, DBase.getString(set, "custName")), 
							DBase.getString(set, "paymName"), 
							GM.formatQty(dHlp));
						prn.addLine(text);
					}
				}
				prn.addSeparatorLine();
				prn.setFontBold(true);
				prn.addLineRight(GM.formatQty(dTotal));
				prn.setFontBold(false);
			}

			// příjemky
			sql = "SELECT Invoice.docNo, Invoice.date, Invoice.paymName, Invoice.totPrice, Customer.name as custName " +
				"FROM Invoice LEFT OUTER JOIN Customer ON (Invoice.custGUID = Customer.guid)" +
				" WHERE Invoice.type = 5" + 
				" AND Invoice.uploaded <> 1 ORDER BY Invoice.date";
			// Next section: Invoice.type 5 under the prnEodStockIn heading, with the same layout
			// and total.
			set.close();
			set = DBase.db.rawQuery(sql, null);
			if (set.moveToFirst()) {
				if (!narrowPrint) {
					prn.addCRLF(1);
				}
				prn.fontModify(true, false, false, 10);
				prn.addLine(context.getString(R.string.prnEodStockIn));
				prn.setFontBold(false);
				prn.setCPI(17);
				
				double dTotal = 0d;
				if (narrowPrint) {
					sql = String.format("%-16.16s %-10.10s",
						context.getString(R.string.prnTblDate), context.getString(R.string.prnTblDocNo));
					prn.addText(sql);
					prn.addLineRight(context.getString(R.string.prnTblTotPrice));
					sql = String.format("  %s", context.getString(R.string.prnTblAddr));
					prn.addLine(sql);
				} else {
					int remain = Math.max(1, prn.pageTotColumns - 70);
					text = String.format("%-10.10s %-5.5s    %-10.10s    %s %-20.20s %14.14s", context.getString(R.string.prnTblDate), "", 
							context.getString(R.string.prnTblDocNo), GM.LStr(remain, context.getString(R.string.prnTblAddr)), 
							context.getString(R.string.prnTblPaym), context.getString(R.string.prnTblTotPrice));
					prn.addLine(text);
				}
				prn.addSeparatorLine();
				for (set.moveToFirst(); !set.isAfterLast(); set.moveToNext()) {
					double dHlp = DBase.getDouble(set, "totPrice");
					dTotal += dHlp;
					if (narrowPrint) {
						text = String.format("%-10.10s %-5.5s %-10.10s", 
								GM.formatDate(DBase.getTime(set, "date")), GM.formatTime(DBase.getTime(set, "date")), 
								DBase.getString(set, "docNo"));
						prn.addText(text);
						prn.addLineRight(GM.formatQty(dHlp));
						text = String.format("  %s", DBase.getString(set, "custName"));
						prn.addLine(text);
					} else {
						int remain = Math.max(1, prn.pageTotColumns - 70);
						text = String.format("%-10.10s %-5.5s    %-10.10s    %s %-20.20s %14.14s", 
							GM.formatDate(DBase.getTime(set, "date")), GM.formatTime(DBase.getTime(set, "date")), 
							DBase.getString(set, "docNo"), 
							GM.LStr(remain, DBase.getString(set, "custName")), 
							DBase.getString(set, "paymName"), 
							GM.formatQty(dHlp));
						prn.addLine(text);
					}
				}
				prn.addSeparatorLine();
				prn.setFontBold(true);
				prn.addLineRight(GM.formatQty(dTotal));
				prn.setFontBold(false);
			}

			// výdejky
			sql = "SELECT Invoice.docNo, Invoice.date, Invoice.paymName, Invoice.totPrice, Customer.name as custName " +
				"FROM Invoice LEFT OUTER JOIN Customer ON (Invoice.custGUID = Customer.guid)" +
				" WHERE Invoice.type = 6" + 
				" AND Invoice.uploaded <> 1 ORDER BY Invoice.date";
			// Next section: Invoice.type 6 under the prnEodStockOut heading, with the same layout
			// and total.
			set.close();
			set = DBase.db.rawQuery(sql, null);
			if (set.moveToFirst()) {
				if (!narrowPrint) {
					prn.addCRLF(1);
				}
				prn.fontModify(true, false, false, 10);
				prn.addLine(context.getString(R.string.prnEodStockOut));
				prn.setFontBold(false);
				prn.setCPI(17);
				
				double dTotal = 0d;
				if (narrowPrint) {
					sql = String.format("%-16.16s %-10.10s",
						context.getString(R.string.prnTblDate), context.getString(R.string.prnTblDocNo));
					prn.addText(sql);
					prn.addLineRight(context.getString(R.string.prnTblTotPrice));
					sql = String.format("  %s", context.getString(R.string.prnTblAddr));
					prn.addLine(sql);
				} else {
					int remain = Math.max(1, prn.pageTotColumns - 70);
					text = String.format("%-10.10s %-5.5s    %-10.10s    %s %-20.20s %14.14s", context.getString(R.string.prnTblDate), "", 
							context.getString(R.string.prnTblDocNo), GM.LStr(remain, context.getString(R.string.prnTblAddr)), 
							context.getString(R.string.prnTblPaym), context.getString(R.string.prnTblTotPrice));
					prn.addLine(text);
				}
				prn.addSeparatorLine();
				for (set.moveToFirst(); !set.isAfterLast(); set.moveToNext()) {
					double dHlp = DBase.getDouble(set, "totPrice");
					dTotal += dHlp;
					if (narrowPrint) {
						text = String.format("%-10.10s %-5.5s %-10.10s", 
								GM.formatDate(DBase.getTime(set, "date")), GM.formatTime(DBase.getTime(set, "date")), 
								DBase.getString(set, "docNo"));
						prn.addText(text);
						prn.addLineRight(GM.formatQty(dHlp));
						text = String.format("  %s", DBase.getString(set, "custName"));
						prn.addLine(text);
					} else {
						int remain = Math.max(1, prn.pageTotColumns - 70);
						text = String.format("%-10.10s %-5.5s    %-10.10s    %s %-20.20s %14.14s", 
							GM.formatDate(DBase.getTime(set, "date")), GM.formatTime(DBase.getTime(set, "date")), 
							DBase.getString(set, "docNo"), 
							GM.LStr(remain, DBase.getString(set, "custName")), 
							DBase.getString(set, "paymName"), 
							GM.formatQty(dHlp));
						prn.addLine(text);
					}
				}
				prn.addSeparatorLine();
				prn.setFontBold(true);
				prn.addLineRight(GM.formatQty(dTotal));
				prn.setFontBold(false);
			}

			// přijaté a vydané pokladní doklady ------------------------------------------------
			sql = "SELECT Cash.type, Cash.docNo, Cash.date, Cash.prKont, Cash.price, Customer.name as custName " + 
					"FROM Cash " +
					"LEFT OUTER JOIN Customer ON (Cash.custGUID = Customer.guid) " + 
					"WHERE (Cash.type = 11 OR Cash.type = 12) " +
					"AND Cash.uploaded <> 1 " +
					"ORDER BY Cash.date";
			set.close();
			set = DBase.db.rawQuery(sql, null);
			if (set.moveToFirst()) {
				prn.addCRLF(1);
				prn.fontModify(true, false, false, 10);
				prn.addLine(context.getString(R.string.prnEodCash));
				prn.setFontBold(false);
				prn.setCPI(17);
				// The cash section has no total row. Its type column shows prnCashIn or
				// prnCashOut, chosen by comparing Cash.type with DocType.CashIn. The wide row
				// takes 34 + remain + 18 + 21 + 16 = 89 + remain characters.
				if (narrowPrint) {
					sql = String.format("%-16.16s %-10.10s %4.4s",
						context.getString(R.string.prnTblDate), context.getString(R.string.prnTblDocNo), context.getString(R.string.prnTblDocType));
					prn.addText(sql);
					prn.addLineRight(context.getString(R.string.prnTblTotPrice));
					sql = String.format("  %s", context.getString(R.string.prnTblAddr));
					prn.addLine(sql);
				} else {
					int remain = Math.max(1, prn.pageTotColumns - 89);
					text = String.format("%-10.10s %-5.5s    %-10.10s    %s %-17.17s %-20.20s %15.15s", context.getString(R.string.prnTblDate), "", 
							context.getString(R.string.prnTblDocNo), GM.LStr(remain, context.getString(R.string.prnTblAddr)), 
							context.getString(R.string.prnTblDocType),
							context.getString(R.string.prnTblPrKont),
							context.getString(R.string.prnTblTotPrice));
					prn.addLine(text);
				}
				prn.addSeparatorLine();
				for (set.moveToFirst(); !set.isAfterLast(); set.moveToNext()) {
					double dHlp = DBase.getDouble(set, "price");
					if (narrowPrint) {
						// %1.1s keeps only the first character of the type label in the narrow
						// form.
						text = String.format("%-10.10s %-5.5s %-10.10s    %1.1s", 
								GM.formatDate(DBase.getTime(set, "date")), GM.formatTime(DBase.getTime(set, "date")), 
								DBase.getString(set, "docNo"), 
								context.getString((DBase.getInt(set, "type") == DocType.CashIn) ? R.string.prnCashIn : R.string.prnCashOut));
						prn.addText(text);
						prn.addLineRight(GM.formatQty(dHlp));
						text = String.format("  %s", DBase.getString(set, "custName"));
						prn.addLine(text);
					} else {
						int remain = Math.max(1, prn.pageTotColumns - 89);
						text = String.format("%-10.10s %-5.5s    %-10.10s    %s %-17.17s %-20.20s %15.15s", 
							GM.formatDate(DBase.getTime(set, "date")), GM.formatTime(DBase.getTime(set, "date")), 
							DBase.getString(set, "docNo"), 
							GM.LStr(remain, DBase.getString(set, "custName")), 
							context.getString((DBase.getInt(set, "type") == DocType.CashIn) ? R.string.prnCashIn : R.string.prnCashOut), 
							DBase.getString(set, "prKont"), 
							GM.formatQty(dHlp));
						prn.addLine(text);
					}
				}
				prn.addSeparatorLine();
			}
			
			// pokladní hotovost ---------------------------------------------------------------------------------
			prn.addCRLF(narrowPrint ? 1 : 2);
			// The cash-totals block prints whether or not any cash rows exist.
			prn.fontModify(true, false, false, 10);
			prn.addLine(context.getString(R.string.prnCashier));
			prn.setFontBold(false);
			int remain;
			double pkCashIn = 0d, pkCashOut = 0d;

			// Cash in is the CashIn Cash rows plus the CashSale Invoice totals; cash out is the
			// CashOut Cash rows; the difference is in minus out. Example: 500 from receipts and
			// 1200 from cash sales against 300 paid out give 1700, 300 and 1400.
			sql = String.format("SELECT SUM(Price) FROM Cash WHERE type = %d AND uploaded <> 1", DocType.CashIn);
			set.close();
			set = DBase.db.rawQuery(sql, null);
			if (set.moveToFirst()) pkCashIn = DBase.getDouble(set, 0);
			sql = String.format("SELECT SUM(TotPrice) FROM Invoice WHERE type = %d AND uploaded <> 1", DocType.CashSale);
			set.close();
			set = DBase.db.rawQuery(sql, null);
			if (set.moveToFirst()) pkCashIn += DBase.getDouble(set, 0);

			sql = String.format("SELECT SUM(Price) FROM Cash WHERE type = %d AND uploaded <> 1", DocType.CashOut);
			set.close();
			set = DBase.db.rawQuery(sql, null);
			if (set.moveToFirst()) pkCashOut = DBase.getDouble(set, 0);
			
			// Narrow form: the label column takes all but 16 columns (a space plus the
			// 15-character amount). Wide form: it is as wide as the longer of the two total
			// labels. The dash rule is remain + 16 long, the full row width.
			if (narrowPrint) {
				remain = prn.pageTotColumns - 16; // 16 = mezera a šířka částky
			} else {
				remain = Math.max(context.getString(R.string.prnTotCashIn).length(), context.getString(R.string.prnTotCashOut).length());
			}
			remain = Math.max(1, remain);
			sql = String.format("%s %15.15s", GM.LStr(remain, context.getString(R.string.prnTotCashIn)), GM.formatQty(pkCashIn)); 
			prn.addLine(sql);
			sql = String.format("%s %15.15s", GM.LStr(remain, context.getString(R.string.prnTotCashOut)), GM.formatQty(pkCashOut)); 
			prn.addLine(sql);
			prn.addLine(GM.stringFromChar('-', remain + 16));
			sql = String.format("%s %15.15s", GM.LStr(remain, context.getString(R.string.prnDiff)), GM.formatQty(pkCashIn - pkCashOut)); 
			prn.addLine(sql);

			// přehled prodaného zboží -----------------------------------------------------
			sql = "SELECT Product.catalog, Product.name, SUM(InvLine.qty), Product.MJ " +
					"FROM InvLine " +
					"INNER JOIN Invoice ON (InvLine.invID = Invoice._id) " + 
					"INNER JOIN Product ON (InvLine.prodID = Product._id) " + 
					"WHERE (Invoice.type = 1 OR Invoice.type = 2 OR Invoice.type = 7) " +
					"AND Invoice.uploaded <> 1 " +
					"GROUP BY Product.catalog, Product.name, Product.MJ " +
					"ORDER BY Product.catalog, Product.name";
		
			// Sold-goods summary over the type codes of the first, second and fifth sections (1,
			// 2, 7), with quantities summed per product. The INNER JOINs leave out lines whose
			// product or document is missing.
			set.close();
			set = DBase.db.rawQuery(sql, null);
			if (set.moveToFirst()) {
				prn.addCRLF(narrowPrint ? 1 : 2);
				prn.fontModify(true, false, false, 10);
				prn.addLine(context.getString(R.string.prnEodItemSale));
				prn.setFontBold(false);
				prn.setCPI(17);
				if (narrowPrint) {
					remain = Math.max(1, prn.pageTotColumns - 16); // 16 = mezera a šířka množství
					sql = String.format("%s %15.15s", GM.LStr(remain, context.getString(R.string.prnTblName)), context.getString(R.string.prnTblSoldQty));
					prn.addLine(sql);
				} else {
					// Wide layout: the header is 20 + 1 + remain + 1 + 21 = 43 + remain
					// characters, and each row is 20 + 1 + remain + 1 + 15 + 1 + 5, the same
					// total.
					remain = Math.max(1, prn.pageTotColumns - 43);
					text = String.format("%-20.20s %s %21.21s", context.getString(R.string.prnTblCatalog), GM.LStr(remain, context.getString(R.string.prnTblName)), context.getString(R.string.prnTblSoldQty));
					prn.addLine(text);
				}
				prn.addSeparatorLine();
				for (set.moveToFirst(); !set.isAfterLast(); set.moveToNext()) {
					// The narrow row omits the catalog and takes remain + 16 characters, matching
					// the narrow header.
					if (narrowPrint) {
						text = String.format("%s %9.9s %5.5s", 
								GM.LStr(remain, DBase.getString(set, 1)), 
								GM.formatQty(DBase.getDouble(set, 2)), 
								DBase.getString(set,  3));
						prn.addLine(text);
					} else {
						text = String.format("%-20.20s %s %15.15s %5.5s", 
							DBase.getString(set, 0), 
							GM.LStr(remain, DBase.getString(set, 1)), 
							GM.formatQty(DBase.getDouble(set, 2)), 
							DBase.getString(set,  3));
						prn.addLine(text);
					}
				}
				prn.addSeparatorLine();
			}
			// přehled vyskladněného zboží -----------------------------------------------------
			sql = "SELECT Product.catalog, Product.name, SUM(InvLine.qty), Product.MJ " +
					"FROM InvLine " +
					"INNER JOIN Invoice ON (InvLine.invID = Invoice._id) " + 
					"INNER JOIN Product ON (InvLine.prodID = Product._id) " + 
					"WHERE (Invoice.type = 6) " +
					"AND Invoice.uploaded <> 1 " +
					"GROUP BY Product.catalog, Product.name, Product.MJ " +
					"ORDER BY Product.catalog, Product.name";
		
			// The same summary for Invoice.type 6, the code of the prnEodStockOut section, under
			// the moved-quantity heading.
			set.close();
			set = DBase.db.rawQuery(sql, null);
			if (set.moveToFirst()) {
				prn.addCRLF(narrowPrint ? 1 : 2);
				prn.fontModify(true, false, false, 10);
				prn.addLine(context.getString(R.string.prnEodItemOut));
				prn.setFontBold(false);
				prn.setCPI(17);
				if (narrowPrint) {
					remain = Math.max(1, prn.pageTotColumns - 16); // 16 = mezera a šířka množství
					sql = String.format("%s %15.15s", GM.LStr(remain, context.getString(R.string.prnTblName)), context.getString(R.string.prnTblMovedQty));
					prn.addLine(sql);
				} else {
					remain = Math.max(1, prn.pageTotColumns - 43);
					text = String.format("%-20.20s %s %21.21s", context.getString(R.string.prnTblCatalog), GM.LStr(remain, context.getString(R.string.prnTblName)), context.getString(R.string.prnTblMovedQty));
					prn.addLine(text);
				}
				prn.addSeparatorLine();
				for (set.moveToFirst(); !set.isAfterLast(); set.moveToNext()) {
					if (narrowPrint) {
						text = String.format("%s %9.9s %5.5s", 
								GM.LStr(remain, DBase.getString(set, 1)), 
								GM.formatQty(DBase.getDouble(set, 2)), 
								DBase.getString(set,  3));
						prn.addLine(text);
					} else {
						text = String.format("%-20.20s %s %15.15s %5.5s", 
							DBase.getString(set, 0), 
							GM.LStr(remain, DBase.getString(set, 1)), 
							GM.formatQty(DBase.getDouble(set, 2)), 
							DBase.getString(set,  3));
						prn.addLine(text);
					}
				}
				prn.addSeparatorLine();
			}
			
			// The report ends after the last summary, with no separate print-time line.
			prn.finishDoc();
			
			prn.printToDevice(context);
			prn.close();
		} catch (Exception e) {
			GM.ShowError(context, e, R.string.errPrint);
		} finally {
			try {
				if ((set != null) && !set.isClosed()) set.close();
			} catch (Exception e) { ; }
		}
	}
	
}
