package cz.zenrario.mobiles3;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Sestavi tiskovou ulohu jako bajty pro tiskarnu ze SetupPrint (typ podle PrinterType) a preda ji
 * TaskPrint. Strankuje podle formatu papiru, okraju, CPI a LPI; zahlavi a zapati stranky tisknou
 * posluchaci. Stitkove jazyky (CPCL, DPL, ZPL) sbiraji radky stranky a tisknou jeden stitek na
 * stranku.
 */
class Printer {

	/** Zahlavi nebo zapati stranky. */
	interface PrinterListener {
		void onPrint(Printer prn) throws IOException;
	}

	/**
	 * Kodove stranky podle SetupPrint.codePage; cislo se uklada do nastaveni, poradi nemenit.
	 * 0 = bez diakritiky (GM.removeDiacritics, pak ASCII). Dialog nastaveni tisku je nabizi.
	 */
	static final String[] CODE_PAGES = {"US-ASCII", "IBM852", "windows-1250", "ISO-8859-2", "UTF-8"};

	// indexy v tabulce kodu: init, reset, tucne/kurziva/podtrzeni (vyp, zap), roztec 10/12/15/17/20, kodova stranka 0..4
	private static final int K_INIT = 0, K_RESET = 1, K_BOLD = 2, K_ITALIC = 4, K_UNDERL = 6, K_PITCH = 8, K_CP = 13;

	private static final String[] ESCP_24 = {"\u001b@", "\u001b@",
		"\u001bF", "\u001bE", "\u001b5", "\u001b4", "\u001b-\u0000", "\u001b-\u0001",
		"\u001bP\u0012", "\u001bM\u0012", "\u0012\u001bg", "\u001bP\u000f", "\u001bM\u000f",
		// ESC ( t priradi tabulce 1 PC852 (10,0) nebo ISO Latin 2 (127,2), ESC t 1 ji vybere
		null, "\u001b(t\u0003\u0000\u0001\n\u0000\u001bt\u0001", null, "\u001b(t\u0003\u0000\u0001\u007f\u0002\u001bt\u0001", null};

	private static String[] with(String[] a, int i, String v) {
		String[] r = a.clone();
		r[i] = v;
		return r;
	}

	/** Kody podle PrinterType; 9jehlickova nema 15 CPI, tiskne 17. */
	private static final String[][] CODES = {
		null,
		with(ESCP_24, K_PITCH + 2, "\u001bP\u000f"),
		ESCP_24,
		ESCP_24,
		// ESC/POS: font A pro 10 a 12 CPI, font B pro mensi; kurziva neni; ESC t 18/45/39 = PC852/WPC1250/ISO8859-2
		{"\u001b@", "\u001b@",
			"\u001bE\u0000", "\u001bE\u0001", "", "", "\u001b-\u0000", "\u001b-\u0001",
			"\u001bM\u0000", "\u001bM\u0000", "\u001bM\u0001", "\u001bM\u0001", "\u001bM\u0001",
			null, "\u001bt\u0012", "\u001bt\u002d", "\u001bt\u0027", null},
		// PCL5: symbol sety 0U ASCII, 17U PC-852, 9E Windows Latin 2, 2N ISO 8859-2
		{"\u001bE", "\u001bE",
			"\u001b(s0B", "\u001b(s3B", "\u001b(s0S", "\u001b(s1S", "\u001b&d@", "\u001b&d0D",
			"\u001b(s10H", "\u001b(s12H", "\u001b(s15H", "\u001b(s17H", "\u001b(s20H",
			"\u001b(0U", "\u001b(17U", "\u001b(9E", "\u001b(2N", null},
		// CPCL, DPL, ZPL: pismo a pozice az pri sestaveni stitku
		{"", "", "", "", "", "", "", "", "", "", "", "", "", null, null, null, null, "! U1 ENCODING UTF-8\r\n"},
		{"", "", "", "", "", "", "", "", "", "", "", "", "", null, null, null, null, null},
		{"", "", "", "", "", "", "", "", "", "", "", "", "", null, null, null, null, null}
	};

	/** Typ tiskarny umi prepnout na kodovou stranku (bez diakritiky vzdy, ZPL pres ^CI28). */
	static boolean canSelect(int type, int codePage) {
		return (codePage <= 0) || (type == PrinterType.ZPL) || (CODES[type] == null) || (CODES[type][K_CP + codePage] != null);
	}

	/** PCL kod velikosti stranky podle PaperSize 0..5 (Executive, Letter, Legal, Ledger, A4, A5). */
	private static final int[] PCL_SIZE = {1, 2, 3, 6, 26, 25};

	/** Radek stitku: cislo radku na strance, text a pismo. */
	private static class LblLine {
		int line;
		double cpi;
		boolean bold, underl;
		StringBuilder text = new StringBuilder();
	}

	public int curLine, pageTotColumns, pageTotLines;

	private SetupPrint setup;
	private PrinterListener pageHeader, pageFooter;
	private ByteArrayOutputStream out;
	private byte[] data;
	private Charset charset;
	private String[] codes;
	private int type;
	/** Pocet znaku na rozpracovanem radku. */
	private int col;
	private double cpi;
	private boolean bold, italic, underl;
	/** Probiha konec stranky nebo zahlavi/zapati (ochrana proti zanoreni). */
	private boolean inBreak;
	private ArrayList<LblLine> lbl = new ArrayList<LblLine>();
	private LblLine lblCur;

	Printer() {
		reset();
	}

	/** Vymaze stav i data. */
	void reset() {
		setup = null;
		pageHeader = null;
		pageFooter = null;
		out = new ByteArrayOutputStream();
		data = null;
		charset = Charset.forName(CODE_PAGES[0]);
		codes = null;
		type = PrinterType.NONE;
		curLine = 0;
		col = 0;
		pageTotColumns = 0;
		pageTotLines = 0;
		cpi = 10;
		bold = false;
		italic = false;
		underl = false;
		inBreak = false;
		lbl.clear();
		lblCur = null;
	}

	void startDoc(SetupPrint setup, PrinterListener pageHeader, PrinterListener pageFooter) throws IOException {
		if ((setup.prnType <= PrinterType.NONE) || (setup.prnType >= CODES.length))
			throw new IOException(CoApp.instance.getString(R.string.errPrintType));
		if ((setup.codePage < 0) || (setup.codePage >= CODE_PAGES.length))
			throw new IOException(CoApp.instance.getString(R.string.errSelEncoding));
		reset();
		this.setup = setup;
		this.pageHeader = pageHeader;
		this.pageFooter = pageFooter;
		type = setup.prnType;
		codes = CODES[type];
		// ZPL bere diakritiku jen v UTF-8 (^CI28)
		charset = Charset.forName(((type == PrinterType.ZPL) && (setup.codePage > 0)) ? "UTF-8" : CODE_PAGES[setup.codePage]);

		StringBuilder sb = new StringBuilder(codes[K_INIT]);
		switch (type) {
			case PrinterType.ESCP_9pin:
			case PrinterType.ESCP:
			case PrinterType.ESCP2: // radkovani (9jehlickova v 1/216", jinak 1/180") a delka stranky v radcich
				if (setup.LPI == 6) sb.append("\u001b2");
				else sb.append("\u001b3").append((char) Math.round(((type == PrinterType.ESCP_9pin) ? 216.0 : 180.0) / setup.LPI));
				if (!isContinuous()) sb.append("\u001bC").append((char) Math.min(127, Math.round(setup.page.height * setup.LPI)));
				break;
			case PrinterType.ESCPOS: // radkovani v bodech
				sb.append("\u001b3").append((char) Math.min(255, Math.round((double) setup.DPI / setup.LPI)));
				break;
			case PrinterType.PCL5: // format, na vysku, LPI, bez horniho okraje a preskoku perforace, Courier s pevnou rozteci
				if ((setup.page.size >= 0) && (setup.page.size < PCL_SIZE.length)) sb.append("\u001b&l").append(PCL_SIZE[setup.page.size]).append('A');
				sb.append("\u001b&l0O\u001b&l").append(setup.LPI).append("D\u001b&l0E\u001b&l0L\u001b(s0p4099T");
				break;
		}
		if (codes[K_CP + setup.codePage] != null) sb.append(codes[K_CP + setup.codePage]);
		raw(sb.toString());

		cpi = 0;
		setCPI(10);
		pageTotLines = (int) Math.floor((setup.page.height - setup.marginTop - setup.marginBottom) * setup.LPI + 1e-6);
		startPage();
		if (pageHeader != null) runListener(pageHeader);
	}

	void finishDoc() throws IOException {
		if (col > 0) newLine();
		if (pageFooter != null) runListener(pageFooter);
		if (col > 0) newLine();
		endPage();
		raw(codes[K_RESET]);
		data = out.toByteArray();
	}

	void printToDevice(Context context) {
		new TaskPrint(context, setup, data).execute();
	}

	/** Uvolni buffery; pole predane TaskPrint zustava. Objekt lze pouzit znovu pres startDoc. */
	void close() {
		out = null;
		data = null;
		lbl.clear();
		lblCur = null;
	}

	//----------------------------------------------------------------------------------------//
	void addText(String s) throws IOException {
		put(conv(s));
	}

	void addLine(String s) throws IOException {
		put(conv(s));
		newLine();
	}

	void addLineRight(String s) throws IOException {
		s = conv(s);
		if (s.length() > 0) {
			if ((col > 0) && ((col + s.length()) > pageTotColumns)) newLine();
			put(GM.stringFromChar(' ', pageTotColumns - col - s.length()));
			put(s);
		}
		newLine();
	}

	void addLineCenter(String s) throws IOException {
		s = conv(s);
		put(GM.stringFromChar(' ', (pageTotColumns - s.length()) / 2 - col));
		put(s);
		newLine();
	}

	void addSeparatorLine() throws IOException {
		addSeparatorLine('-');
	}

	void addSeparatorLine(char c) throws IOException {
		put(GM.stringFromChar(c, pageTotColumns));
		newLine();
	}

	void addCRLF(int n) throws IOException {
		for (int i = 0; i < n; i++) newLine();
	}

	/** Konec stranky bez zahlavi dalsi stranky. */
	void addFF() throws IOException {
		pageBreak(false);
	}

	/** Nevejde-li se n radku na stranku, prejde na novou. */
	void ensureSection(int n) throws IOException {
		if (!isContinuous() && (getFreeLines() < n)) pageBreak(true);
	}

	int getFreeLines() {
		return isContinuous() ? Integer.MAX_VALUE : (pageTotLines - curLine);
	}

	boolean isContinuous() {
		return (setup.page.size == PaperSize.CONTINUOUS);
	}

	//----------------------------------------------------------------------------------------//
	void setCPI(double c) throws IOException {
		if (c != cpi) {
			cpi = c;
			raw(codes[K_PITCH + ((c < 11) ? 0 : (c < 13.5) ? 1 : (c < 16) ? 2 : (c < 18.5) ? 3 : 4)]);
		}
		pageTotColumns = (int) Math.floor((setup.page.width - setup.marginLeft - setup.marginRight) * effCpi(cpi) + 1e-6);
	}

	double getCPI() {
		return cpi;
	}

	void setFontBold(boolean b) throws IOException {
		if (b != bold) raw(codes[K_BOLD + (b ? 1 : 0)]);
		bold = b;
	}

	void setFontItalic(boolean b) throws IOException {
		if (b != italic) raw(codes[K_ITALIC + (b ? 1 : 0)]);
		italic = b;
	}

	void setFontUnderlined(boolean b) throws IOException {
		if (b != underl) raw(codes[K_UNDERL + (b ? 1 : 0)]);
		underl = b;
	}

	boolean isFontBold() {
		return bold;
	}

	boolean isFontItalic() {
		return italic;
	}

	boolean isFontUnderlined() {
		return underl;
	}

	void fontModify(boolean bold, boolean italic, boolean underl, double cpi) throws IOException {
		setFontBold(bold);
		setFontItalic(italic);
		setFontUnderlined(underl);
		setCPI(cpi);
	}

	//----------------------------------------------------------------------------------------//
	private boolean isLabel() {
		return (type >= PrinterType.CPCL);
	}

	/** Skutecne znaky na palec: ESC/POS a CPCL maji pevna pisma v bodech. */
	private double effCpi(double c) {
		switch (type) {
			case PrinterType.ESCPOS: return setup.DPI / ((c < 13.5) ? 12.0 : 9.0); // font A 12, font B 9 bodu
			case PrinterType.CPCL: return setup.DPI / (12.0 * cpclMag(c)); // font 7 (12 bodu) zvetseny na sirku
			default: return c;
		}
	}

	private int cpclMag(double c) {
		return Math.max(1, (int) Math.round(setup.DPI / c / 12));
	}

	private String conv(String s) {
		return (setup.codePage == 0) ? GM.removeDiacritics(s) : s;
	}

	private void raw(String s) throws IOException {
		if (s != null) out.write(s.getBytes("ISO-8859-1"));
	}

	/** Text na radek; pres konec radku pokracuje na dalsim. */
	private void put(String s) throws IOException {
		int i = 0;
		while (i < s.length()) {
			if ((col > 0) && (col >= pageTotColumns)) newLine();
			if (col == 0) lineStart();
			int n = Math.min(s.length() - i, Math.max(1, pageTotColumns - col));
			if (lblCur != null) lblCur.text.append(s, i, i + n);
			else out.write(s.substring(i, i + n).getBytes(charset));
			col += n;
			i += n;
		}
	}

	/** Zacatek radku: pripadny konec plne stranky, levy okraj. */
	private void lineStart() throws IOException {
		checkBreak();
		if (isLabel()) {
			lblCur = new LblLine();
			lblCur.line = curLine;
			lblCur.cpi = cpi;
			lblCur.bold = bold;
			lblCur.underl = underl;
		} else {
			int n = (int) Math.round(setup.marginLeft * effCpi(cpi));
			if (n > 0) {
				if (underl) raw(codes[K_UNDERL]);
				raw(GM.stringFromChar(' ', n));
				if (underl) raw(codes[K_UNDERL + 1]);
			}
		}
	}

	private void newLine() throws IOException {
		if (col == 0) checkBreak();
		if (lblCur != null) {
			lbl.add(lblCur);
			lblCur = null;
		} else if (!isLabel()) {
			raw("\r\n");
		}
		curLine++;
		col = 0;
	}

	/** Stranka je plna az pri dalsim vystupu (bez prazdne stranky na konci). */
	private void checkBreak() throws IOException {
		if (!inBreak && !isContinuous() && (curLine >= pageTotLines)) pageBreak(true);
	}

	private void pageBreak(boolean withHeader) throws IOException {
		if (inBreak) return;
		inBreak = true;
		try {
			if (col > 0) newLine();
			if (pageFooter != null) pageFooter.onPrint(this);
			if (col > 0) newLine();
			endPage();
			curLine = 0;
			startPage();
			if (withHeader && (pageHeader != null)) pageHeader.onPrint(this);
		} finally {
			inBreak = false;
		}
	}

	private void runListener(PrinterListener l) throws IOException {
		inBreak = true;
		try {
			l.onPrint(this);
		} finally {
			inBreak = false;
		}
	}

	/** Horni okraj stranky (u stitku posun y). */
	private void startPage() throws IOException {
		if (isLabel()) return;
		for (int i = (int) Math.round(setup.marginTop * setup.LPI); i > 0; i--) raw("\r\n");
	}

	private void endPage() throws IOException {
		switch (type) {
			case PrinterType.ESCPOS: // posun a odriznuti
				raw("\u001dVB\u0000");
				break;
			case PrinterType.CPCL:
			case PrinterType.DPL:
			case PrinterType.ZPL:
				emitLabel();
				break;
			case PrinterType.PCL5:
				raw("\f");
				break;
			default: // ESC/P: list vysunout, prubezny papir odsunout
				raw(isContinuous() ? "\r\n\r\n\r\n\r\n" : "\f");
				break;
		}
	}

	/** Jeden stitek ze sebranych radku; slova na pozicich sloupcu, aby tabulky licovaly. */
	private void emitLabel() throws IOException {
		int dpi = setup.DPI;
		double pitch = (double) dpi / setup.LPI;
		int top = (int) Math.round(setup.marginTop * dpi);
		int left = (int) Math.round(setup.marginLeft * dpi);
		int h = (int) Math.round(isContinuous() ? ((setup.marginTop + setup.marginBottom) * dpi + curLine * pitch) : (setup.page.height * dpi));
		StringBuilder sb = new StringBuilder();
		switch (type) {
			case PrinterType.CPCL: sb.append("! 0 200 200 ").append(h).append(" 1\r\n"); break;
			case PrinterType.DPL: sb.append("\u0002L\r\nD11\r\n"); break;
			default: sb.append("^XA").append((setup.codePage > 0) ? "^CI28" : "^CI0").append("^PW").append(Math.round(setup.page.width * dpi)).append("^LL").append(h).append('\n'); break;
		}
		for (LblLine ln : lbl) {
			double cell = dpi / effCpi(ln.cpi);
			int y = top + (int) Math.round(ln.line * pitch);
			String t = ln.text.toString();
			if (type == PrinterType.CPCL) sb.append("SETMAG ").append(cpclMag(ln.cpi)).append(" 1\r\nSETBOLD ").append(ln.bold ? 2 : 0)
				.append("\r\nUNDERLINE ").append(ln.underl ? "ON" : "OFF").append("\r\n");
			for (int i = 0, j; i < t.length(); i = j) {
				j = t.indexOf(' ', i);
				if (j < 0) j = t.length();
				if (j == i) {
					j++;
					continue;
				}
				int x = left + (int) Math.round(i * cell);
				String run = t.substring(i, j);
				switch (type) {
					case PrinterType.CPCL:
						sb.append("TEXT 7 0 ").append(x).append(' ').append(y).append(' ').append(run).append("\r\n");
						break;
					case PrinterType.DPL: // jednotky 0,01", radek se meri od spodku stitku
						sb.append("1211000").append(String.format(Locale.US, "%04d%04d",
							Math.max(0, Math.round((h - y - pitch) * 100 / dpi)), Math.round(x * 100.0 / dpi))).append(run).append("\r\n");
						break;
					default:
						int fh = (int) (pitch * 0.8);
						sb.append("^FO").append(x).append(',').append(y).append("^A0N,").append(fh).append(',').append(Math.round(cell))
							.append("^FD").append(run).append("^FS\n");
						if (ln.underl) sb.append("^FO").append(x).append(',').append(y + fh).append("^GB").append(Math.round(run.length() * cell)).append(",2,2^FS\n");
						break;
				}
			}
		}
		switch (type) {
			case PrinterType.CPCL: sb.append(isContinuous() ? "PRINT\r\n" : "FORM\r\nPRINT\r\n"); break;
			case PrinterType.DPL: sb.append("E\r\n"); break;
			default: sb.append("^XZ\n"); break;
		}
		out.write(sb.toString().getBytes(charset));
		lbl.clear();
	}
}
