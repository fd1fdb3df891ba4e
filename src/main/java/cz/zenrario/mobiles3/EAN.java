/*
 * Parses scanned barcodes that may carry an embedded weight. The caller fills the configuration
 * fields, or copies them with copyFrom. update then checks the code against the prefix list and,
 * on a match, splits it into an item code in eanCode and a weight in eanWeight with wghDecimal
 * implied decimal places. reset clears configuration and results alike.
 */
package cz.zenrario.mobiles3;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class EAN 
{
	public List<String> arrEANpfx = new ArrayList<String>();
	public int bcFrom, bcTo;
	public int wghFrom, wghTo, wghDecimal;
	public boolean useEANwgh;

	public String eanCode = "";
	public double eanWeight = 0;
	
	public EAN()
	{
		reset();
	}

	public void reset()
	{
		useEANwgh = false;
		
		arrEANpfx.clear();
		bcFrom = bcTo = 0;
		wghFrom = wghTo = wghDecimal = 0;
		
		eanCode = "";
		eanWeight = 0.0;
	}
	
	public void copyFrom(EAN src)
	{
		useEANwgh = src.useEANwgh;
		bcFrom = src.bcFrom; bcTo = src.bcTo;
		wghFrom = src.wghFrom; wghTo = src.wghTo; wghDecimal = src.wghDecimal;
		eanCode = src.eanCode;
		eanWeight = src.eanWeight;
		arrEANpfx.clear();
		for (String s : src.arrEANpfx) arrEANpfx.add(s);
	}
	
    /**
     * Returns true only when weight parsing is on, all four positions fit the code, and an
     * upper-cased prefix matches; an empty prefix list never matches. On false, eanCode keeps the
     * whole input and eanWeight stays 0.
     */
    public boolean update(String ean)
    {
        eanCode = ean;
        eanWeight = 0;

        if ( 
                useEANwgh && !TextUtils.isEmpty(ean) && 
                bcFrom >= 1 && bcFrom <= ean.length() && 
                bcTo >= 1 && bcTo <= ean.length() && bcTo > bcFrom && 
                wghFrom >= 1 && wghFrom <= ean.length() && 
                wghTo >= 1 && wghTo <= ean.length() && wghTo > wghFrom )
        {
        	String s = ean.toUpperCase();
        	boolean bFound = false;
        	int i;
        	for (i=0; i<arrEANpfx.size(); i++)
        	{
        		if (s.startsWith(arrEANpfx.get(i)))
        		{
        			bFound = true;
        			break;
        		}
        	}
        	
            if (!bFound)
                return false;

            // Positions count from the right end, 1-based and inclusive: with a 13-character code,
            // wghFrom 2 and wghTo 6 give substring(7, 12), the five characters before the last
            // one.
            s = ean.substring(ean.length() - wghTo, ean.length() - wghFrom + 1);
            
            // Inserts the implied decimal point: "01234" with wghDecimal 3 becomes "01.234"; with
            // wghDecimal 5 or more it is left-padded with zeros and prefixed, so 5 gives
            // "0.01234".
            if ( wghDecimal > 0 ) {
            	StringBuilder sb = new StringBuilder(s);
            	if (wghDecimal >= sb.length()) {
            		for ( i=0; i<wghDecimal-s.length(); i++ ) sb.insert(0,'0');
            		sb.insert(0,"0.");
            	}
            	else {
            		sb.insert(sb.length() - wghDecimal, '.');
            	}
            	s = sb.toString();
            }

            // A non-numeric weight field leaves eanWeight at 0, but the method still returns true.
            try {
            	eanWeight = GM.round(Double.parseDouble(s), wghDecimal);
            } catch (Exception e) {}

            // Uses the same right-based counting as the weight field.
            eanCode = ean.substring(ean.length() - bcTo, ean.length() - bcFrom + 1);
            
            return true;
        }
        return false;
    }
}
