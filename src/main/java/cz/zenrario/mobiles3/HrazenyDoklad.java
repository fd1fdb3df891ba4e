/*
 * Holds one document record: its number, variable symbol, source document number, three dates, the
 * totals, and VAT base and tax pairs for several rates. It can be filled in three ways: from the
 * attributes of an XML element (loadFromXML), from a TrnDocHdr (init), or by copying another
 * instance (copyFrom). Each of these starts with reset, so any field not supplied has a known
 * default. isValid reports whether id differs from DBase.INVALID_ID.
 */
package cz.zenrario.mobiles3;

import java.util.GregorianCalendar;

import org.xmlpull.v1.XmlPullParser;

public class HrazenyDoklad {
    public int id;
    public int typDokladu;
    public String docNo;
    public String varSym;
    public String srcDocNo;
    /**
     * The three calendars are created once, and the methods here only set their time instead of
     * replacing them, so each instance keeps its own calendar objects.
     */
    public GregorianCalendar dtCreate = new GregorianCalendar();
    public GregorianCalendar dtToPay = new GregorianCalendar();
    public GregorianCalendar dtDue = new GregorianCalendar();
    public double totPrice;
    public double toPay;
    public double dph0Zaklad;
    public double dph1PrvniDan;
    public double dph1PrvniZaklad;
    public double dph1DruhaDan;
    public double dph1DruhaZaklad;
    public double dph2Dan;
    public double dph2Zaklad;
    public String note;

    public HrazenyDoklad() {
        reset();
    }

    public boolean isValid() {
        return id != DBase.INVALID_ID;
    }

    /**
     * Dates are copied as millisecond values rather than calendar references, so the two objects
     * do not share calendars; a null source resets this object instead.
     */
    public void copyFrom(HrazenyDoklad src) {
        if (src == null) {
            reset();
        } else {
            id = src.id;
            typDokladu = src.typDokladu;
            docNo = src.docNo;
            varSym = src.varSym;
            srcDocNo = src.srcDocNo;
            dtCreate.setTimeInMillis(src.dtCreate.getTimeInMillis());
            dtToPay.setTimeInMillis(src.dtToPay.getTimeInMillis());
            dtDue.setTimeInMillis(src.dtDue.getTimeInMillis());
            totPrice = src.totPrice;
            toPay = src.toPay;
            dph0Zaklad = src.dph0Zaklad;
            dph1PrvniDan = src.dph1PrvniDan;
            dph1PrvniZaklad = src.dph1PrvniZaklad;
            dph1DruhaDan = src.dph1DruhaDan;
            dph1DruhaZaklad = src.dph1DruhaZaklad;
            dph2Dan = src.dph2Dan;
            dph2Zaklad = src.dph2Zaklad;
            note = src.note;
        }
    }

    /**
     * Defaults are INVALID_ID, typDokladu -1, empty strings, zero amounts, and all three dates at
     * millisecond 0 of the epoch.
     */
    public void reset() {
        id = DBase.INVALID_ID;
        typDokladu = -1;
        docNo = "";
        srcDocNo = "";
        varSym = "";
        dtCreate.setTimeInMillis(0);
        dtToPay.setTimeInMillis(0);
        dtDue.setTimeInMillis(0);
        totPrice = 0;
        toPay = 0;
        dph0Zaklad = 0;
        dph1PrvniDan = 0;
        dph1PrvniZaklad = 0;
        dph1DruhaDan = 0;
        dph1DruhaZaklad = 0;
        dph2Dan = 0;
        dph2Zaklad = 0;
        note = "";
    }

    /**
     * Reads only the attributes of the parser's current element, and names match without regard to
     * case, so "cislo" fills docNo just as "Cislo" does. Unknown attributes are ignored. On any
     * event other than START_TAG, getAttributeCount is -1, so the loop does not run and the object
     * stays reset. A non-numeric ID or TypDokladu throws from Integer.parseInt, which leaves the
     * fields parsed so far set and the rest at their reset values.
     */
    public void loadFromXML(org.xmlpull.v1.XmlPullParser parser) throws Exception {
        reset();

        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String atName = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);

            if (atName.equalsIgnoreCase("ID")) {
                id = Integer.parseInt(value);
            } else if (atName.equalsIgnoreCase("TypDokladu")) {
                typDokladu = Integer.parseInt(value);
            } else if (atName.equalsIgnoreCase("Cislo")) {
                docNo = value;
            } else if (atName.equalsIgnoreCase("VarSym")) {
                varSym = value;
            } else if (atName.equalsIgnoreCase("PrijatyDoklad")) {
                srcDocNo = value;
            } else if (atName.equalsIgnoreCase("DatumVystaveni")) {
                // All three dates go through DBase.ensureDbTimeInMillis, and amounts go through
                // GM.parseQty.
                dtCreate.setTimeInMillis(DBase.ensureDbTimeInMillis(value));
            } else if (atName.equalsIgnoreCase("DatumUhrady")) {
                dtToPay.setTimeInMillis(DBase.ensureDbTimeInMillis(value));
            } else if (atName.equalsIgnoreCase("DatumSplatnosti")) {
                dtDue.setTimeInMillis(DBase.ensureDbTimeInMillis(value));
            } else if (atName.equalsIgnoreCase("CenaCelkem")) {
                totPrice = GM.parseQty(value);
            } else if (atName.equalsIgnoreCase("ZbyvaKUhrade")) {
                toPay = GM.parseQty(value);
            } else if (atName.equalsIgnoreCase("DPH0Zaklad")) {
                dph0Zaklad = GM.parseQty(value);
            } else if (atName.equalsIgnoreCase("DPH11Zaklad")) {
                // The DPH11 attributes fill the dph1Prvni pair, DPH12 fills the dph1Druha pair,
                // and DPH2 fills the dph2 pair.
                dph1PrvniZaklad = GM.parseQty(value);
            } else if (atName.equalsIgnoreCase("DPH11Dan")) {
                dph1PrvniDan = GM.parseQty(value);
            } else if (atName.equalsIgnoreCase("DPH12Zaklad")) {
                dph1DruhaZaklad = GM.parseQty(value);
            } else if (atName.equalsIgnoreCase("DPH12Dan")) {
                dph1DruhaDan = GM.parseQty(value);
            } else if (atName.equalsIgnoreCase("DPH2Zaklad")) {
                dph2Zaklad = GM.parseQty(value);
            } else if (atName.equalsIgnoreCase("DPH2Dan")) {
                dph2Dan = GM.parseQty(value);
            } else if (atName.equalsIgnoreCase("Poznamka")) {
                note = value;
            }
        }
    }

    /**
     * doc must be non-null. dtToPay is not copied, so it keeps the value 0 set by reset.
     */
    public void init(TrnDocHdr doc) {
        reset();

        id = doc.id;
        typDokladu = doc.type;
        docNo = doc.docNo;
        srcDocNo = doc.srcDocNo;
        varSym = doc.getVarSym(false);
        dtCreate.setTimeInMillis(doc.dtCreate.getTimeInMillis());
        dtDue.setTimeInMillis(doc.dtDueDeliv.getTimeInMillis());
        totPrice = doc.totPrice;
        // The whole total is taken as still to pay, so for a total of 1210.00, toPay is also
        // 1210.00.
        toPay = doc.totPrice;
        dph0Zaklad = doc.net0;
        dph1PrvniZaklad = doc.net1;
        dph1PrvniDan = doc.vat1;
        // net3 and vat3 fill the second dph1 pair, while net2 and vat2 fill the dph2 pair.
        dph1DruhaZaklad = doc.net3;
        dph1DruhaDan = doc.vat3;
        dph2Zaklad = doc.net2;
        dph2Dan = doc.vat2;
        note = doc.note;
    }
}
