/*
 * Holds one sales-point row from the EETProdejniMisto table together with the signing material
 * built from it. load(String) looks the row up and hands the cursor to load(Cursor). That method
 * copies the columns and passes the stored password through GM.UnHash. It then opens the certData
 * blob as a PKCS12 keystore with that password and takes the certificate and private key of the
 * first key entry. Finally it builds an EETTrustManager over the keystore and an SHA256withRSA
 * Signature initialised for signing with that key.
 */
package cz.zenrario.mobiles3;

import android.database.Cursor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class EETProdejniMisto 
{
	public final static String TBL_NAME = "EETProdejniMisto";
	
    public int id;							// ID
    public String zkratka;                	// zkratka EET pokladny
    public int oznaceniProvozovny;			// provozovna - cislo
    public String oznaceniPokladny;			// pokladna - ID
    public int rezimTrzby;					// Regim trzby
    public String certifikatSerialNumber;	// cislo certifikatu 
    public String certifikatPwd;			// heslo k certifikatu
    
    public X509Certificate cert;               // aktivní certifikát
    public EETTrustManager trustManager;
    public Signature signature;
    
	/**
	 * Both loading constructors pass on exceptions from keystore parsing, key retrieval or
	 * signature setup.
	 */
	public EETProdejniMisto(Cursor set) throws Exception
	{
		reset();
		load(set);
	}
	
	public EETProdejniMisto(String loadID) throws Exception
	{
		reset();
		load(loadID);
	}
	
    /**
     * Only load(Cursor) sets id, and it does so before the keystore is opened; if that later step
     * throws, the object reports valid while cert, trustManager and signature stay null.
     */
    public boolean isValid()
    { 
        return id != DBase.INVALID_ID; 
    }
    
    public EETProdejniMisto()
	{
		reset();
	}

	public void reset()
    {
    	id = DBase.INVALID_ID;
    	zkratka = "";
        oznaceniProvozovny = 0;
        oznaceniPokladny = "";
        rezimTrzby = EETRezim.BeznyOnline;
        certifikatSerialNumber = "";
        certifikatPwd = "";
        cert = null;
        trustManager = null;
        signature = null;
    }
    
	public void load(String loadID) throws Exception
	{
    	// Resetting first means an ID that fails GM.isGuidValid or matches no row leaves the
    	// object invalid rather than holding earlier values.
    	reset();
    	Cursor set = null;
    	if ( GM.isGuidValid(loadID) ) {
    		try {
    			set = DBase.db.rawQuery( String.format("SELECT * FROM %s WHERE ID = '%s'", TBL_NAME, loadID), null);
	            if ( set.moveToFirst() ) { load(set); }
	        } finally {
	        	// Runs even when load(set) throws, so the cursor is closed on every path.
	        	if (set!=null && !set.isClosed()) { set.close(); set=null; }
	        }
    	}
    }
    
    public void load(Cursor set) throws Exception
    {
        reset();
        // A closed cursor, or one not positioned on a row, leaves the object in its reset state.
        if (set.isClosed()==true || set.isBeforeFirst()==true || set.isAfterLast()==true)
            return;
        id = DBase.getInt( set, "_id" );
        zkratka = DBase.getString( set, "zkratka" );
        oznaceniProvozovny = DBase.getInt( set, "provozID" );
        oznaceniPokladny = DBase.getString( set, "poklID" );
        rezimTrzby = DBase.getInt( set, "rezim" );
        certifikatSerialNumber = DBase.getString( set, "certSerialNumber" );
        // The same decoded password opens the keystore and unlocks the private key below.
        certifikatPwd = GM.UnHash( DBase.getString( set, "certPwd" ) );

        // priprava certifikatoveho uloziste
        byte[] certBuff = set.getBlob( set.getColumnIndex("certData") );
        PrivateKey key = null;
        KeyStore keystore = KeyStore.getInstance("PKCS12");
        InputStream inStream = new ByteArrayInputStream( certBuff );
        try
        {
            char[] arrPwd = certifikatPwd.toCharArray();
            keystore.load( inStream, arrPwd );
            // Only the first alias that holds a key is used; if none does, cert and key stay null.
            for ( Enumeration<String> e = keystore.aliases(); e.hasMoreElements(); )
            {
                String alias = e.nextElement();

                if ( keystore.isKeyEntry(alias) )
                {
                    cert = (X509Certificate) keystore.getCertificate( alias );
                    key = (PrivateKey) keystore.getKey( alias, arrPwd );
                    break;
                }
            }
        }
        finally
        {
        	if (inStream!=null) try { inStream.close(); } catch (Exception e) {}
        }

        // The trust manager receives the whole keystore, not just the chosen entry.
        trustManager = new EETTrustManager( keystore );
        signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
    }
}
