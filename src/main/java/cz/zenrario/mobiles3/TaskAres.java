/*
 * Looks up a company by its identification number in a remote XML registry, using an AsyncTask,
 * and fills a Customer with its name, address and tax number. The constructor stores the number in
 * the Customer. The background work downloads and walks the DOM, and reports stages and errors
 * through publishProgress. The UI-thread callbacks show a cancelable progress dialog and error
 * boxes, then pass the Customer to the AresResultListener. A second download runs only when the
 * subject's flags text asks for it. The worker thread and the UI thread share the Customer and the
 * error text.
 */
package cz.zenrario.mobiles3;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

class TaskAres extends AsyncTask<Void, Integer, Void>
{
	//-----------------------------------------------------------------------------------------//
	static final int ERR = -1;
	/**
	 * Negative codes are errors and positive codes are stages; onProgressUpdate switches on them.
	 */
	static final int ERR_NOTFOUND = -2;
	static final int CONNECTING = 1;
	static final int PARSING = 2;
	
	//-----------------------------------------------------------------------------------------//
	private ProgressDialog dlgProg = null;
	private Context context = null;
	/**
	 * Filled on the worker thread and handed to the listener on the UI thread, complete or not.
	 */
	private Customer cust = new Customer(); 
	private AresResultListener onFinish = null;
	/**
	 * Error text written by the worker in the catch block and read by onProgressUpdate when it
	 * shows ERR.
	 */
	private String strRcv = ""; 
	
	//-----------------------------------------------------------------------------------------//
	public TaskAres(Context context, String ico, AresResultListener onFinish)
	{
		this.context = context;
		this.onFinish = onFinish;
		this.cust.ICO = ico;
	}
	
	//-----------------------------------------------------------------------------------------//
	@Override
	protected Void doInBackground(Void... params) 
	{
		HttpURLConnection con = null;
		DocumentBuilderFactory dbf;
		DocumentBuilder db;
		Document dom;
		Element elHlp;
		Element elRec;
		NodeList nodes;
		String URL;
		String strObec;
		
		try 
		{
			publishProgress(CONNECTING);

			dbf = DocumentBuilderFactory.newInstance();
			db = dbf.newDocumentBuilder();
			// Do not resolve external entities of the received documents
			db.setEntityResolver(new EntityResolver()
			{
				public InputSource resolveEntity(String publicId, String systemId) {return new InputSource(new StringReader(""));}
			});
			// The number is inserted as given, with no encoding, and inactive subjects are
			// included.
			URL = String.format("http://wwwinfo.mfcr.cz/cgi-bin/ares/darv_std.cgi?ico=%s&aktivni=false", cust.ICO);
			con = (HttpURLConnection) new URL(URL).openConnection();
			// Parsing straight from the response stream blocks this thread until the whole
			// document has arrived.
			dom = db.parse(con.getInputStream());
			con.disconnect();
			
			//----------------------------------------------------------------------------------------------//
			publishProgress(PARSING);		
			
			// The answer wrapper is optional: if it is missing, the search for responses runs from
			// the document root.
			elHlp = dom.getDocumentElement();
			nodes = elHlp.getElementsByTagName("are:Ares_odpovedi");
			if (nodes!=null && nodes.getLength()>0) elHlp = (Element) nodes.item(0);
			// No response or no record both end the task early with ERR_NOTFOUND. The return is
			// normal, so onPostExecute still runs.
			nodes = elHlp.getElementsByTagName("are:Odpoved");
			if (nodes==null || nodes.getLength()<1)
			{
				publishProgress(ERR_NOTFOUND);
				return null;
			}
			
			//----------------------------------------------------------------------------------------------//
			elHlp = (Element) nodes.item(0);
			nodes = elHlp.getElementsByTagName("are:Zaznam");
			if (nodes==null || nodes.getLength()<1)
			{
				publishProgress(ERR_NOTFOUND);
				return null;
			}
			
			//----------------------------------------------------------------------------------------------//
			elRec = (Element) nodes.item(0);
			cust.name = getElementValue(elRec, "are:Obchodni_firma");
			nodes = elRec.getElementsByTagName("are:Identifikace");
			if (nodes!=null && nodes.getLength()>0) 
			{
				elHlp = (Element) nodes.item(0);
				nodes = elHlp.getElementsByTagName("are:Adresa_ARES");
				if (nodes!=null && nodes.getLength()>0) 
				{
					elHlp = (Element) nodes.item(0);
					// The town name is the fallback for both the city (when there is no district
					// name) and the street (when there is no street name).
					strObec = getElementValue(elHlp, "dtt:Nazev_obce");
					
					cust.city = getElementValue(elHlp, "dtt:Nazev_mestske_casti");
					if (TextUtils.isEmpty(cust.city)) cust.city = strObec;
					
					// The street is built as "name number/orientation". For example, street
					// "Main", house number "12" and orientation "3" give "Main 12/3". With no
					// street name and town "Town", the result is "Town 12/3".
					String strUlice = getElementValue(elHlp, "dtt:Nazev_ulice");
					cust.street = (TextUtils.isEmpty(strUlice) ? strObec : strUlice);
					strObec = getElementValue(elHlp, "dtt:Cislo_domovni");
					if (!TextUtils.isEmpty(strObec)) cust.street += " " + strObec;
					strObec = getElementValue(elHlp, "dtt:Cislo_orientacni");
					if (!TextUtils.isEmpty(strObec)) cust.street += "/" + strObec;
					
					cust.ZIP = getElementValue((Element) nodes.item(0), "dtt:PSC");
				}
			}
			// The secondary address fields start as copies of the primary ones. If no address was
			// found, they copy whatever the Customer already held.
			cust.name2 = cust.name;
			cust.city2 = cust.city;
			cust.street2 = cust.street;
			cust.ZIP2 = cust.ZIP;
			nodes = elRec.getElementsByTagName("are:Priznaky_subjektu");
			if (nodes!=null && nodes.getLength()>0)
			{
				// getElementValue(Node) can return null when the element has no text child, which
				// is why the null check follows.
				strObec = getElementValue(nodes.item(0));
				// The second request runs only when the sixth character (index 5) of the flags
				// text is 'A' or 'a'. Shorter texts never trigger it.
				if (strObec!=null && strObec.length()>5 && (strObec.charAt(5)=='A' || strObec.charAt(5)=='a'))
				{
					// Reuses the same DocumentBuilder, so the entity resolver set above also
					// applies to this document.
					URL = String.format("http://wwwinfo.mfcr.cz/cgi-bin/ares/darv_bas.cgi?ico=%s&aktivni=false", cust.ICO);
					con = (HttpURLConnection) new URL(URL).openConnection();
					dom = db.parse(con.getInputStream());
					con.disconnect();
					
					elHlp = dom.getDocumentElement();
					nodes = elHlp.getElementsByTagName("are:Ares_odpovedi");
					if (nodes!=null && nodes.getLength()>0) elHlp = (Element) nodes.item(0);
					nodes = elHlp.getElementsByTagName("are:Odpoved");
					if (nodes!=null && nodes.getLength()>0)
					{
						elHlp = (Element) nodes.item(0);
						nodes = elHlp.getElementsByTagName("D:VBAS");
						if (nodes!=null && nodes.getLength()>0)
						{
							elHlp = (Element) nodes.item(0);
							// DIC is set only when the second response has both the response
							// element and the VBAS element. Otherwise it keeps its previous value.
							cust.DIC = getElementValue(elHlp, "D:DIC");
						}
					}
				}
			}
		}
		catch (Exception ex) 
		{
			// A null message is kept as the text "null", so strRcv never becomes null.
			synchronized (strRcv) {strRcv = String.valueOf(ex.getMessage());}
			// Reported on the UI thread through onProgressUpdate. The task then returns normally,
			// so onPostExecute still runs.
			publishProgress(ERR);
		}	
		finally
		{
			try
			{
				// Covers every exit path. Calling disconnect a second time after a normal
				// disconnect is harmless.
				if (con!=null) con.disconnect();
			}
			catch (Exception e2) {}
		}
		
		return null;
	}
	
	//-----------------------------------------------------------------------------------------//
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	
		// The dialog is indeterminate and cancelable. Cancelling it cancels the task, and
		// onCancelled then reports false to the listener.
		dlgProg = ProgressDialog.show(context, context.getString(R.string.titleAres), "...", true, true);
		dlgProg.setOnCancelListener(new DialogInterface.OnCancelListener() 
		{
			public void onCancel(DialogInterface dialog) {cancel(true);}	
		});
	}
	
	//-----------------------------------------------------------------------------------------//
	@Override
	protected void onPostExecute(Void result)	
	{
		if (dlgProg!=null && dlgProg.isShowing()) dlgProg.dismiss();
		// Runs after every normal return of doInBackground, including the not-found and error
		// paths, so the listener receives true with whatever fields were filled.
		if (onFinish!=null) onFinish.onResult(true, cust);
	}
	
	//-----------------------------------------------------------------------------------------//
	@Override
	protected void onCancelled()
	{
		super.onCancelled();		
		if (onFinish!=null) onFinish.onResult(false, cust);
	}
    
	//-----------------------------------------------------------------------------------------//
	@Override
	protected void onProgressUpdate(Integer... values)
	{
		// Once the task is cancelled, stage and error updates are dropped so no dialog appears
		// after cancellation.
		if (values==null || values.length<1 || isCancelled()) {super.onProgressUpdate(values); return;}
		
		switch (values[0])
		{
			case ERR: 			synchronized (strRcv) {GM.ShowError(context, String.format("%s\n\n%s", context.getString(R.string.errAres), strRcv));} break;
			case ERR_NOTFOUND: 	GM.ShowError(context, String.format("%s %s!", context.getString(R.string.errAresNotFound), this.cust.ICO)); break;
			case CONNECTING: 	dlgProg.setMessage(context.getString(R.string.msgConnect)); break;
			case PARSING: 		dlgProg.setMessage(context.getString(R.string.msgImportData)); break;
		}
	}

    //-----------------------------------------------------------------------------------------//
    public String getElementValue(Element item, String Name)
    {
        NodeList elems = item.getElementsByTagName(Name);
        // Searches all descendants and returns the text of the first match, or "" when there is
        // none.
        return (elems!=null && elems.getLength()>0 ? getElementValue(elems.item(0)) : "");
    }
    
    //-----------------------------------------------------------------------------------------//
    public final String getElementValue(Node elem) 
    {
        // Null and childless nodes give "", so an empty element never returns null.
        if (elem==null || !elem.hasChildNodes()) return "";
        
        // If no child is a text node, this is the result, and for an Element node DOM defines it
        // as null.
        String val = elem.getNodeValue();
        
        Node child = elem.getFirstChild();
        while(child!=null) 
        {
            // Only the first text child counts. Text after an intervening child element is
            // ignored.
            if (child.getNodeType()==Node.TEXT_NODE) 
            {
        	val = child.getNodeValue();
        	if (val==null) val=""; 
                break;
            }
            child = child.getNextSibling();
        }
        return val;
    }
	
	//-----------------------------------------------------------------------------------------//
}
