/*
 * Holds one EET receipt record, stores it in the EETUctenka table and produces the data sent about
 * it. fillData copies the header from the sale point and the amounts from a document, then
 * computeCodes signs the receipt code string into PKP and hashes that into BKP. prepareSoapRequest
 * builds the signed SOAP message from these fields and keeps the message and the send time on the
 * object. save() writes the record, inserting the first time and updating by GUID afterwards, and
 * saveToXML exports it. The calendar fields are single objects that this class only re-sets in
 * place.
 */
package cz.zenrario.mobiles3;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Base64;

import org.xmlpull.v1.XmlSerializer;

import java.security.MessageDigest;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Jedna EET uctenka, radek tabulky EETUctenka.
 * save() poprve vklada, pak aktualizuje podle ID (GUID).
 */
class EETUctenka {
	final static String TBL_NAME = "EETUctenka";

	final static String NS_SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
	final static String NS_WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	final static String NS_WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
	final static String NS_DS = "http://www.w3.org/2000/09/xmldsig#";
	final static String NS_EET = "http://fs.mfcr.cz/eet/schema/v3";
	final static String X509V3 = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3";
	final static String BASE64BIN = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary";
	final static String EXC_C14N = "http://www.w3.org/2001/10/xml-exc-c14n#";

	int rowId;					// _id, -1 = dosud neulozeno
	String id;					// GUID
	int stavEvidence;			// EETStav
	String prodejniMisto;
	String dicPoplatnika;
	int oznaceniProvozovny;
	String oznaceniPokladny;
	int rezimTrzby;				// EETRezim
	String certifikatSerialNumber;
	int typDokladu;
	String cisloDokladu;
	/**
	 * The three calendars are created once per object; reset, load and fillHeader only change
	 * their time, with 0 meaning not set.
	 */
	GregorianCalendar datumCasTrzby = new GregorianCalendar();
	double celkovaCastkaTrzby;
	double dph0Zaklad;
	double dph1PrvniDan, dph1PrvniZaklad;
	double dph1DruhaDan, dph1DruhaZaklad;
	double dph2Dan, dph2Zaklad;
	double pouziteZboziDph1DruhaCelkem, pouziteZboziDph1PrvniCelkem, pouziteZboziDph2Celkem;
	double cestovniSluzbaCelkem;
	boolean prvniZaslaniUdajuOTrzbe;
	int pocetOdeslani;
	String PKP, BKP;
	String datovaZpravaXML;
	GregorianCalendar datumCasOdeslaniZpravy = new GregorianCalendar();
	GregorianCalendar datumCasPrijetiPotvrzeni = new GregorianCalendar();
	String FIK;

	EETUctenka() {
		reset();
	}

	EETUctenka(String loadID) {
		reset();
		// load resets again and leaves the object in its reset state if the GUID is invalid or no
		// row matches.
		load(loadID);
	}

	void reset() {
		rowId = DBase.INVALID_ID;
		id = "";
		stavEvidence = EETStav.Neevidovano;
		prodejniMisto = "";
		dicPoplatnika = "";
		oznaceniProvozovny = 0;
		oznaceniPokladny = "";
		rezimTrzby = EETRezim.BeznyOnline;
		certifikatSerialNumber = "";
		typDokladu = -1;
		cisloDokladu = "";
		datumCasTrzby.setTimeInMillis(0);
		celkovaCastkaTrzby = 0;
		dph0Zaklad = 0;
		dph1PrvniDan = dph1PrvniZaklad = 0;
		dph1DruhaDan = dph1DruhaZaklad = 0;
		dph2Dan = dph2Zaklad = 0;
		pouziteZboziDph1DruhaCelkem = pouziteZboziDph1PrvniCelkem = pouziteZboziDph2Celkem = 0;
		cestovniSluzbaCelkem = 0;
		prvniZaslaniUdajuOTrzbe = true;
		pocetOdeslani = 0;
		PKP = "";
		BKP = "";
		datovaZpravaXML = "";
		datumCasOdeslaniZpravy.setTimeInMillis(0);
		datumCasPrijetiPotvrzeni.setTimeInMillis(0);
		FIK = "";
	}

	void load(String loadID) {
		reset();
		// With an invalid GUID the object stays reset with rowId INVALID_ID, so a later save()
		// would insert a new row.
		if (!GM.isGuidValid(loadID)) return;
		Cursor set = null;
		try {
			set = DBase.db.rawQuery("SELECT * FROM " + TBL_NAME + " WHERE ID = ?", new String[] {loadID});
			if (set.moveToFirst()) load(set);
		} finally {
			// The cursor is closed even when the query or load throws.
			if (set != null) set.close();
		}
	}

	/**
	 * Expects the cursor to be positioned on a row; the column names must match those written by
	 * save().
	 */
	void load(Cursor set) {
		rowId = DBase.getInt(set, "_id");
		id = DBase.getString(set, "ID");
		stavEvidence = DBase.getInt(set, "StavEvidence");
		prodejniMisto = DBase.getString(set, "ProdejniMisto");
		dicPoplatnika = DBase.getString(set, "DICPoplatnika");
		oznaceniProvozovny = DBase.getInt(set, "OznaceniProvozovny");
		oznaceniPokladny = DBase.getString(set, "OznaceniPokladny");
		rezimTrzby = DBase.getInt(set, "RezimTrzby");
		certifikatSerialNumber = DBase.getString(set, "CertifikatSerialNumber");
		typDokladu = DBase.getInt(set, "TypDokladu");
		cisloDokladu = DBase.getString(set, "CisloDokladu");
		datumCasTrzby.setTimeInMillis(DBase.getTimeInMillis(set, "DatumCasTrzby"));
		celkovaCastkaTrzby = DBase.getDouble(set, "CelkovaCastkaTrzby");
		dph0Zaklad = DBase.getDouble(set, "Dph0Zaklad");
		dph1PrvniDan = DBase.getDouble(set, "Dph1PrvniDan");
		dph1PrvniZaklad = DBase.getDouble(set, "Dph1PrvniZaklad");
		dph1DruhaDan = DBase.getDouble(set, "Dph1DruhaDan");
		dph1DruhaZaklad = DBase.getDouble(set, "Dph1DruhaZaklad");
		dph2Dan = DBase.getDouble(set, "Dph2Dan");
		dph2Zaklad = DBase.getDouble(set, "Dph2Zaklad");
		pouziteZboziDph1DruhaCelkem = DBase.getDouble(set, "PouziteZboziDph1DruhaCelkem");
		pouziteZboziDph1PrvniCelkem = DBase.getDouble(set, "PouziteZboziDph1PrvniCelkem");
		pouziteZboziDph2Celkem = DBase.getDouble(set, "PouziteZboziDph2Celkem");
		cestovniSluzbaCelkem = DBase.getDouble(set, "CestovniSluzbaCelkem");
		prvniZaslaniUdajuOTrzbe = DBase.getBool(set, "PrvniZaslaniUdajuOTrzbe");
		pocetOdeslani = DBase.getInt(set, "PocetOdeslani");
		PKP = DBase.getString(set, "PKP");
		BKP = DBase.getString(set, "BKP");
		datovaZpravaXML = DBase.getString(set, "DatovaZpravaXML");
		datumCasOdeslaniZpravy.setTimeInMillis(DBase.getTimeInMillis(set, "DatumCasOdeslaniZpravy"));
		datumCasPrijetiPotvrzeni.setTimeInMillis(DBase.getTimeInMillis(set, "DatumCasPrijetiPotvrzeni"));
		FIK = DBase.getString(set, "FIK");
	}

	void save() throws Exception {
		ContentValues cv = new ContentValues();
		cv.put("ID", id);
		cv.put("StavEvidence", stavEvidence);
		cv.put("ProdejniMisto", prodejniMisto);
		cv.put("DICPoplatnika", dicPoplatnika);
		cv.put("OznaceniProvozovny", oznaceniProvozovny);
		cv.put("OznaceniPokladny", oznaceniPokladny);
		cv.put("RezimTrzby", rezimTrzby);
		cv.put("CertifikatSerialNumber", certifikatSerialNumber);
		cv.put("TypDokladu", typDokladu);
		cv.put("CisloDokladu", cisloDokladu);
		cv.put("DatumCasTrzby", DBase.dbTime(datumCasTrzby));
		cv.put("CelkovaCastkaTrzby", celkovaCastkaTrzby);
		cv.put("Dph0Zaklad", dph0Zaklad);
		cv.put("Dph1PrvniDan", dph1PrvniDan);
		cv.put("Dph1PrvniZaklad", dph1PrvniZaklad);
		cv.put("Dph1DruhaDan", dph1DruhaDan);
		cv.put("Dph1DruhaZaklad", dph1DruhaZaklad);
		cv.put("Dph2Dan", dph2Dan);
		cv.put("Dph2Zaklad", dph2Zaklad);
		cv.put("PouziteZboziDph1DruhaCelkem", pouziteZboziDph1DruhaCelkem);
		cv.put("PouziteZboziDph1PrvniCelkem", pouziteZboziDph1PrvniCelkem);
		cv.put("PouziteZboziDph2Celkem", pouziteZboziDph2Celkem);
		cv.put("CestovniSluzbaCelkem", cestovniSluzbaCelkem);
		cv.put("PrvniZaslaniUdajuOTrzbe", prvniZaslaniUdajuOTrzbe);
		cv.put("PocetOdeslani", pocetOdeslani);
		cv.put("PKP", PKP);
		cv.put("BKP", BKP);
		cv.put("DatovaZpravaXML", datovaZpravaXML);
		cv.put("DatumCasOdeslaniZpravy", DBase.dbTime(datumCasOdeslaniZpravy));
		cv.put("DatumCasPrijetiPotvrzeni", DBase.dbTime(datumCasPrijetiPotvrzeni));
		cv.put("FIK", FIK);
		// A new record is inserted, and rowId then takes the new row's id, so the next save()
		// takes the update branch.
		if (rowId == DBase.INVALID_ID) {
			DBase.db.insertOrThrow(TBL_NAME, null, cv);
			rowId = DBase.lastInsertID();
		} else {
			// The update matches on the GUID column, not on rowId; if no row matches, it throws
			// instead of inserting.
			if (DBase.db.update(TBL_NAME, cv, "ID=?", new String[] {id}) < 1)
				throw new Exception("Update of EETUctenka failed!");
		}
	}

	/**
	 * Trzba z prodejky nebo faktury; castky maji znamenko dokladu (dobropis zaporne).
	 */
	void fillData(EETProdejniMisto pm, TrnDocHdr doc) throws Exception {
		// fillHeader resets every field and assigns a new GUID, so each fillData call starts a new
		// receipt. The document's net3/vat3 go to the dph1Druha fields and net2/vat2 to the dph2
		// fields.
		fillHeader(pm, doc.type, doc.docNo);
		celkovaCastkaTrzby = doc.totPrice;
		dph0Zaklad = doc.net0;
		dph1PrvniZaklad = doc.net1;
		dph1PrvniDan = doc.vat1;
		dph1DruhaZaklad = doc.net3;
		dph1DruhaDan = doc.vat3;
		dph2Zaklad = doc.net2;
		dph2Dan = doc.vat2;
		// Must run after the header and the total are set, because the signed code string is built
		// from them.
		computeCodes(pm);
	}

	/**
	 * Trzba z pokladniho dokladu. Rozpis DPH se bere z hrazeneho dokladu v pomeru uhrazene castky.
	 */
	void fillData(EETProdejniMisto pm, CashDoc doc) throws Exception {
		fillHeader(pm, doc.type, doc.docNo);
		celkovaCastkaTrzby = doc.price;
		HrazenyDoklad hd = doc.hrazenyDoklad;
		// If the paid document is invalid or its total is 0, only the total is set and the VAT
		// split keeps reset's zeros.
		if (hd.isValid() && hd.totPrice != 0) {
			// Example: a payment of 500 on a document totalling 1000 gives k = 0.5, so a base of
			// 826.40 becomes 413.20. A negative payment makes every share negative.
			double k = doc.price / hd.totPrice;
			dph0Zaklad = GM.round(hd.dph0Zaklad * k, 2);
			dph1PrvniZaklad = GM.round(hd.dph1PrvniZaklad * k, 2);
			dph1PrvniDan = GM.round(hd.dph1PrvniDan * k, 2);
			dph1DruhaZaklad = GM.round(hd.dph1DruhaZaklad * k, 2);
			dph1DruhaDan = GM.round(hd.dph1DruhaDan * k, 2);
			dph2Zaklad = GM.round(hd.dph2Zaklad * k, 2);
			dph2Dan = GM.round(hd.dph2Dan * k, 2);
		}
		computeCodes(pm);
	}

	private void fillHeader(EETProdejniMisto pm, int type, String docNo) {
		reset();
		// Each filled receipt gets a fresh GUID, which save() later uses as the update key.
		id = GM.newGuid();
		prodejniMisto = pm.zkratka;
		dicPoplatnika = CoApp.dodavatel.DIC;
		oznaceniProvozovny = pm.oznaceniProvozovny;
		oznaceniPokladny = pm.oznaceniPokladny;
		rezimTrzby = pm.rezimTrzby;
		certifikatSerialNumber = pm.certifikatSerialNumber;
		typDokladu = type;
		cisloDokladu = docNo;
		// cas trzby na cele sekundy
		datumCasTrzby.setTimeInMillis(System.currentTimeMillis() / 1000L * 1000L);
	}

	// PKP = podpis kodu trzby, BKP = SHA-1 z PKP
	private void computeCodes(EETProdejniMisto pm) throws Exception {
		// The fields are joined by '|', with the date from formatDate and the total from
		// formatAmount; for a total of 1234.5 the string ends in "|1234.50".
		String kod = dicPoplatnika + "|" + oznaceniProvozovny + "|" + oznaceniPokladny + "|" + cisloDokladu
				+ "|" + formatDate(datumCasTrzby) + "|" + formatAmount(celkovaCastkaTrzby);
		// The same pm.signature object is later used for SignedInfo; each use is one update
		// followed by sign.
		pm.signature.update(kod.getBytes("UTF-8"));
		byte[] pkp = pm.signature.sign();
		PKP = Base64.encodeToString(pkp, Base64.NO_WRAP);
		// SHA-1 gives 20 bytes, which are written as 40 uppercase hex digits in 5 groups of 8
		// joined by '-'.
		byte[] hash = MessageDigest.getInstance("SHA-1").digest(pkp);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < hash.length; i++) {
			if (i > 0 && i % 4 == 0) sb.append('-');
			sb.append(String.format("%02X", hash[i] & 0xFF));
		}
		BKP = sb.toString();
	}

	/**
	 * Podepsana SOAP zprava EET v3. Body a SignedInfo se pisou rovnou v exkluzivni kanonicke
	 * podobe, aby se hash a podpis pocital z tychz bajtu, ktere se odeslou.
	 */
	byte[] prepareSoapRequest(EETProdejniMisto pm, boolean overeni) throws Exception {
		GregorianCalendar now = new GregorianCalendar();
		// The send time is truncated to whole seconds, matching formatDate, which has no
		// milliseconds.
		now.setTimeInMillis(System.currentTimeMillis() / 1000L * 1000L);
		// The first-sending flag is true only while pocetOdeslani is 0; this method does not
		// change pocetOdeslani.
		prvniZaslaniUdajuOTrzbe = (pocetOdeslani == 0);
		// bodyId links the Reference URI to the Body's wsu:Id, and certId links KeyInfo to the
		// BinarySecurityToken; both are new on every call.
		String bodyId = "id-" + GM.newGuid();
		String certId = "X509-" + GM.newGuid();

		StringBuilder body = new StringBuilder();
		body.append("<soap:Body xmlns:soap=\"").append(NS_SOAP).append("\" xmlns:wsu=\"").append(NS_WSU)
			.append("\" wsu:Id=\"").append(bodyId).append("\">");
		body.append("<Trzba xmlns=\"").append(NS_EET).append("\">");
		// The TreeMap keeps attribute names sorted, so appendElement writes them in name order.
		// The same map is cleared and reused for each element.
		TreeMap<String, String> a = new TreeMap<String, String>();
		a.put("uuid_zpravy", GM.newGuid());
		a.put("dat_odesl", formatDate(now));
		a.put("prvni_zaslani", prvniZaslaniUdajuOTrzbe ? "true" : "false");
		a.put("overeni", overeni ? "true" : "false");
		appendElement(body, "Hlavicka", a, null);
		a.clear();
		a.put("dic_popl", dicPoplatnika);
		a.put("id_provoz", Integer.toString(oznaceniProvozovny));
		a.put("id_pokl", oznaceniPokladny);
		a.put("porad_cis", cisloDokladu);
		a.put("dat_trzby", formatDate(datumCasTrzby));
		a.put("celk_trzba", formatAmount(celkovaCastkaTrzby));
		// putAmount leaves zero amounts out entirely, so the attribute is absent rather than
		// "0.00".
		putAmount(a, "zakl_nepodl_dph", dph0Zaklad);
		// The EET attribute numbers differ from the column names: the dph2 fields go to the *1
		// attributes, dph1Prvni to *2 and dph1Druha to *3, and the pouzit_zboz attributes follow
		// the same pattern.
		putAmount(a, "zakl_dan1", dph2Zaklad);
		putAmount(a, "dan1", dph2Dan);
		putAmount(a, "zakl_dan2", dph1PrvniZaklad);
		putAmount(a, "dan2", dph1PrvniDan);
		putAmount(a, "zakl_dan3", dph1DruhaZaklad);
		putAmount(a, "dan3", dph1DruhaDan);
		putAmount(a, "cest_sluz", cestovniSluzbaCelkem);
		putAmount(a, "pouzit_zboz1", pouziteZboziDph2Celkem);
		putAmount(a, "pouzit_zboz2", pouziteZboziDph1PrvniCelkem);
		putAmount(a, "pouzit_zboz3", pouziteZboziDph1DruhaCelkem);
		a.put("rezim", Integer.toString(rezimTrzby));
		appendElement(body, "Data", a, null);
		a.clear();
		body.append("<KontrolniKody>");
		a.put("digest", "SHA256");
		a.put("cipher", "RSA2048");
		a.put("encoding", "base64");
		appendElement(body, "pkp", a, PKP);
		a.clear();
		a.put("digest", "SHA1");
		a.put("encoding", "base16");
		appendElement(body, "bkp", a, BKP);
		body.append("</KontrolniKody></Trzba></soap:Body>");

		// The digest covers exactly these bytes; the same StringBuilder is appended unchanged into
		// the envelope, so any later change to body would make the digest not match.
		byte[] bodyBytes = body.toString().getBytes("UTF-8");
		String digest = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(bodyBytes), Base64.NO_WRAP);

		// This exact string is both signed and embedded in ds:Signature, so the signed bytes and
		// the sent text must stay identical.
		String signedInfo = "<ds:SignedInfo xmlns:ds=\"" + NS_DS + "\">"
				+ "<ds:CanonicalizationMethod Algorithm=\"" + EXC_C14N + "\"></ds:CanonicalizationMethod>"
				+ "<ds:SignatureMethod Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256\"></ds:SignatureMethod>"
				+ "<ds:Reference URI=\"#" + bodyId + "\"><ds:Transforms><ds:Transform Algorithm=\"" + EXC_C14N
				+ "\"></ds:Transform></ds:Transforms>"
				+ "<ds:DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"></ds:DigestMethod>"
				+ "<ds:DigestValue>" + digest + "</ds:DigestValue></ds:Reference></ds:SignedInfo>";
		pm.signature.update(signedInfo.getBytes("UTF-8"));
		String signatureValue = Base64.encodeToString(pm.signature.sign(), Base64.NO_WRAP);

		// The envelope holds the header with the certificate token and the signature first, then
		// the already-digested body.
		StringBuilder sb = new StringBuilder();
		sb.append("<soap:Envelope xmlns:soap=\"").append(NS_SOAP).append("\"><soap:Header>");
		sb.append("<wsse:Security xmlns:wsse=\"").append(NS_WSSE).append("\" xmlns:wsu=\"").append(NS_WSU)
			.append("\" soap:mustUnderstand=\"1\">");
		// The certificate is sent as the Base64 of its encoded form.
		sb.append("<wsse:BinarySecurityToken EncodingType=\"").append(BASE64BIN).append("\" ValueType=\"").append(X509V3)
			.append("\" wsu:Id=\"").append(certId).append("\">")
			.append(Base64.encodeToString(pm.cert.getEncoded(), Base64.NO_WRAP)).append("</wsse:BinarySecurityToken>");
		sb.append("<ds:Signature xmlns:ds=\"").append(NS_DS).append("\">").append(signedInfo);
		sb.append("<ds:SignatureValue>").append(signatureValue).append("</ds:SignatureValue>");
		sb.append("<ds:KeyInfo><wsse:SecurityTokenReference><wsse:Reference URI=\"#").append(certId)
			.append("\" ValueType=\"").append(X509V3).append("\"></wsse:Reference></wsse:SecurityTokenReference></ds:KeyInfo>");
		sb.append("</ds:Signature></wsse:Security></soap:Header>").append(body).append("</soap:Envelope>");

		// The message and the send time are kept only on the object until save() is called.
		datovaZpravaXML = sb.toString();
		datumCasOdeslaniZpravy.setTimeInMillis(now.getTimeInMillis());
		// The same string is encoded to UTF-8, so the returned bytes match the stored message.
		return datovaZpravaXML.getBytes("UTF-8");
	}

	/**
	 * EET udaje dokladu pro MoneyS3 XML; prvky pojmenovane podle sloupcu tabulky.
	 * Parametr faktura (true jen u vydanych faktur) zatim nic nemeni.
	 */
	void saveToXML(XmlSerializer xml, boolean faktura) throws Exception {
		// Each value becomes element text under EET: dates use GM.formatDateTimeForXML and amounts
		// use GM.formatQty with 2 decimals.
		xml.startTag("", "EET");
		addElement(xml, "ID", id);
		addElement(xml, "StavEvidence", Integer.toString(stavEvidence));
		addElement(xml, "ProdejniMisto", prodejniMisto);
		addElement(xml, "DICPoplatnika", dicPoplatnika);
		addElement(xml, "OznaceniProvozovny", Integer.toString(oznaceniProvozovny));
		addElement(xml, "OznaceniPokladny", oznaceniPokladny);
		addElement(xml, "RezimTrzby", Integer.toString(rezimTrzby));
		addElement(xml, "CertifikatSerialNumber", certifikatSerialNumber);
		addElement(xml, "TypDokladu", Integer.toString(typDokladu));
		addElement(xml, "CisloDokladu", cisloDokladu);
		addElement(xml, "DatumCasTrzby", GM.formatDateTimeForXML(datumCasTrzby));
		addElement(xml, "CelkovaCastkaTrzby", GM.formatQty(celkovaCastkaTrzby, 2));
		addElement(xml, "Dph0Zaklad", GM.formatQty(dph0Zaklad, 2));
		addElement(xml, "Dph1PrvniZaklad", GM.formatQty(dph1PrvniZaklad, 2));
		addElement(xml, "Dph1PrvniDan", GM.formatQty(dph1PrvniDan, 2));
		addElement(xml, "Dph1DruhaZaklad", GM.formatQty(dph1DruhaZaklad, 2));
		addElement(xml, "Dph1DruhaDan", GM.formatQty(dph1DruhaDan, 2));
		addElement(xml, "Dph2Zaklad", GM.formatQty(dph2Zaklad, 2));
		addElement(xml, "Dph2Dan", GM.formatQty(dph2Dan, 2));
		// Written as "1"/"0" here, whereas the SOAP message uses "true"/"false".
		addElement(xml, "PrvniZaslaniUdajuOTrzbe", prvniZaslaniUdajuOTrzbe ? "1" : "0");
		addElement(xml, "PocetOdeslani", Integer.toString(pocetOdeslani));
		addElement(xml, "PKP", PKP);
		addElement(xml, "BKP", BKP);
		addElement(xml, "DatumCasOdeslaniZpravy", GM.formatDateTimeForXML(datumCasOdeslaniZpravy));
		addElement(xml, "DatumCasPrijetiPotvrzeni", GM.formatDateTimeForXML(datumCasPrijetiPotvrzeni));
		addElement(xml, "FIK", FIK);
		xml.endTag("", "EET");
	}

	private static void addElement(XmlSerializer xml, String tagName, String tagValue) throws Exception {
		xml.startTag("", tagName);
		xml.text(tagValue);
		xml.endTag("", tagName);
	}

	// prvek v kanonicke podobe: atributy serazene, vzdy koncovy tag
	private static void appendElement(StringBuilder sb, String name, Map<String, String> attrs, String text) {
		// Every element gets an explicit end tag, even with no text, so no self-closing form
		// appears in the digested body.
		sb.append('<').append(name);
		for (Map.Entry<String, String> e : attrs.entrySet()) {
			sb.append(' ').append(e.getKey()).append("=\"");
			// Attribute values escape &, <, " and tab, LF and CR as character references; '>' is
			// kept literal.
			for (char c : e.getValue().toCharArray()) {
				switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\t': sb.append("&#x9;"); break;
				case '\n': sb.append("&#xA;"); break;
				case '\r': sb.append("&#xD;"); break;
				default: sb.append(c);
				}
			}
			sb.append('"');
		}
		sb.append('>');
		// The text is appended unescaped; the callers pass PKP (Base64) and BKP (hex digits and
		// '-').
		if (text != null) sb.append(text);
		sb.append("</").append(name).append('>');
	}

	private static void putAmount(Map<String, String> attrs, String name, double value) {
		// The comparison is exact, so -0.0 is also left out, but a tiny non-zero value is kept and
		// formatted.
		if (value != 0) attrs.put(name, formatAmount(value));
	}

	// castka s 2 des. misty a teckou, nula bez znamenka
	static String formatAmount(double value) {
		// Locale.US forces '.' as the decimal separator; 1234.5 gives "1234.50".
		String s = String.format(Locale.US, "%.2f", value);
		// Example: -0.001 formats as "-0.00" and is returned as "0.00".
		return s.equals("-0.00") ? "0.00" : s;
	}

	// ISO 8601 s posunem casove zony, bez milisekund
	static String formatDate(GregorianCalendar dt) {
		// The zone and DST offsets are in milliseconds; dividing by 60000 gives minutes, so
		// 3600000 + 3600000 gives 120, written as "+02:00". An offset of -210 minutes gives '-'
		// and "03:30".
		int offs = (dt.get(Calendar.ZONE_OFFSET) + dt.get(Calendar.DST_OFFSET)) / 60000;
		char sign = offs < 0 ? '-' : '+';
		offs = Math.abs(offs);
		// Calendar months start at 0, hence the +1; the fields come from dt's own time zone.
		return String.format(Locale.US, "%04d-%02d-%02dT%02d:%02d:%02d%c%02d:%02d",
				dt.get(Calendar.YEAR), dt.get(Calendar.MONTH) + 1, dt.get(Calendar.DAY_OF_MONTH),
				dt.get(Calendar.HOUR_OF_DAY), dt.get(Calendar.MINUTE), dt.get(Calendar.SECOND),
				sign, offs / 60, offs % 60);
	}
}
