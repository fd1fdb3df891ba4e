/*
 * Static helpers used across the app, with no instances. It covers rounding and VAT net-price
 * math, quantity formatting and parsing, and date/time text for display and XML. It also pads
 * strings to fixed widths, merges and wraps text, strips diacritics, reads and writes XML, unpacks
 * gzip and decodes 3DES and hex data, and shows alert dialogs. Three static fields are shared by
 * every caller: qtyFormat and decimalSeparator (quantity formatting and parsing), and sbHlp
 * (reused by LStr, RStr and stringFromChar, each clearing it first). The dialog helpers disable
 * editing on a HeaderActivity while a dialog is open and re-enable it on dismiss.
 */
package cz.zenrario.mobiles3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.w3c.dom.Node;
import org.xmlpull.v1.XmlSerializer;

public class GM {

	/**
	 * All-zero GUID that isGuidValid rejects as "no identifier", compared case-insensitively.
	 */
	public static final String NULL_GUID = "00000000-0000-0000-0000-000000000000";
	
	/**
	 * Rounding modes for round(). An unknown non-zero value takes the ROUND_DOWN path unless it
	 * equals ROUND_50.
	 */
	public static final int ROUND_NONE = 0;
	public static final int ROUND_DOWN = 1;
	public static final int ROUND_UP = 2;
	public static final int ROUND_MATH = 3;
	public static final int ROUND_50 = 4;
	
	
	public static double round(double unrounded, int decPlaces) { return round(unrounded, decPlaces, ROUND_MATH); }

	/**
	 * ROUND_NONE returns the input untouched. The other modes first snap the value to 5 decimals,
	 * then round to decPlaces; negative decPlaces round to tens, hundreds, and so on. ROUND_50
	 * ignores decPlaces and works to halves.
	 */
	public static double round(double unrounded, int decPlaces, int roundType) {
		double retVal = unrounded;
		
		if (roundType != ROUND_NONE) {
			// Removes binary noise before ceil or floor. Without it, a product that should be
			// whole but carries a tiny excess would ceil one unit too high.
			unrounded = Math.round(unrounded * 100000d) / 100000d;   // Odrounduju hodnotu na 5 desetinnych mist
			retVal = unrounded;   // Navratova hodnota
			
			if (roundType != ROUND_50) {   // Nejedna se o round na 0.5
				long precision = 1;

				// precision is 10 to the power |decPlaces|. For example, 2 or -2 both give 100.
				for (int i = 0; i < Math.abs(decPlaces); i++)   // Do precision si ulozim cislo jedna a pak toto cislo postupne vynasobim cislem 10, tolikrat co je desetinnych mist
					precision *= 10;

				if (decPlaces >= 0) {
					switch (roundType) {
						case ROUND_UP:
							// Scales, snaps the product to 5 decimals again, then ceils. Example:
							// 1.231 at 2 places gives 123.1, ceil 124, result 1.24.
							retVal = Math.ceil(Math.round(precision * unrounded * 100000d) / 100000d) / precision;
							break;

						case ROUND_MATH:
							// Math.round sends halves toward positive infinity, so at 0 places 2.5
							// becomes 3 and -2.5 becomes -2. Example: 1.236 at 2 places gives
							// 123.6, which rounds to 124, result 1.24.
							retVal = Math.round(precision * unrounded) / (double) precision;
							break;

						default:   // ROUND_DOWN
							// Example: 1.239 at 2 places gives 123.9, floor 123, result 1.23.
							// Negative values move away from zero, so -1.231 becomes -1.24.
							retVal = Math.floor(Math.round(precision * unrounded * 100000d) / 100000d) / precision;
							break;
					}
				}
				else {   // Zaporne decPlaces - zaokrouhluje do desitek, stovek, ...
					switch (roundType) {
						case ROUND_UP:
							// Example: 1234 with decPlaces -2 gives 12.34, ceil 13, result 1300.
							// ROUND_MATH would give 1200 and ROUND_DOWN 1200.
							retVal = Math.ceil(unrounded / precision) * precision;
							break;

						case ROUND_MATH:
							retVal = Math.round(unrounded / precision) * precision;
							break;

						default:   // ROUND_DOWN
							retVal = Math.floor(unrounded / precision) * precision;
							break;
					}
				}
			}
			else {   // Rounduju na 0.5 - desetinna cast od 0.25 do 0.75 na 0.5, od 0.75 na cele cislo nahoru (u zapornych obdobne)
				// The cast truncates toward zero, so decPart has the sign of the value. For
				// example, 2.3 gives about 0.3 and -2.3 gives about -0.3.
				double decPart = unrounded - (long) unrounded;   // Pokud je desetinna cast 0 nebo +/-0.5, nic se nemeni
				
				// Example: 2.3 becomes 2.5, 2.8 becomes 3.0, 2.1 becomes 2.0, and -2.3 becomes
				// -2.5. Values already whole or exactly at .5 keep the 5-decimal pre-rounded
				// value.
				if (decPart != 0 && decPart != 0.5 && decPart != -0.5) {
					retVal = (long) unrounded;   // Celociselna cast, (long) cislo si vzdy vytahne jen celociselnou cast

					if (decPart >= 0.25 && decPart < 0.75)
						retVal += 0.5;
					else if (decPart >= 0.75)
						retVal += 1.0;
					else if (decPart <= -0.25 && decPart > -0.75)
						retVal -= 0.5;
					else
						if (decPart <= -0.75)
							retVal -= 1.0;
				}
			}

			unrounded = retVal;
		}

		return unrounded;
	}

	
	/**
	 * Extracts the net part of a VAT-inclusive price. The VAT share vatRate/(100+vatRate) is
	 * rounded to 4 decimals first. Example: rate 21 gives 1735.54, rounded to 1736, so coef
	 * 0.1736. A total of 121 then gives 121 - 21.0056 = 99.9944.
	 */
	public static double getNetPrice(double totalPrice, double vatRate) {
		double coef = round(10000d * vatRate / (100d + vatRate), 0, ROUND_MATH) / 10000d;
		return round(totalPrice - totalPrice * coef, 4);
	}
	
	
	/**
	 * Random UUID text in lower case, in the same format as NULL_GUID.
	 */
	public static String newGuid() {
		return UUID.randomUUID().toString().toLowerCase();
	}
	
	public static boolean isGuidValid(String guid) {
		// A null, empty or all-zero GUID counts as invalid.
		return !TextUtils.isEmpty(guid) && !guid.equalsIgnoreCase(NULL_GUID);
	}
	
	
	//**********************************************************************************************************************************************************
	// Datum, cisla, GUID atd.
	private static DecimalFormat qtyFormat = new DecimalFormat();
	/**
	 * Starts as '.' but the static block below overwrites it with the default locale's separator.
	 * The block runs after qtyFormat's initializer because static initializers execute in textual
	 * order.
	 */
	private static char decimalSeparator = '.';
	/**
	 * Scratch builder shared by LStr, RStr and stringFromChar. Each clears it before use and
	 * returns a new String, so the returned text does not change with later calls.
	 */
	private static StringBuilder sbHlp = new StringBuilder();
	
	static {
		// With grouping off, formatted quantities carry no thousands separators, and parseQty does
		// not accept them.
		qtyFormat.setGroupingUsed(false);   // Tzv. "Pouzit tisicove oddelovace"
		qtyFormat.setDecimalSeparatorAlwaysShown(false);   // Tzv. "Vzdy zobrazit desetinnou tecku"

		decimalSeparator = qtyFormat.getDecimalFormatSymbols().getDecimalSeparator();
	}
	
	public static char getDecimalSeparator() { return decimalSeparator; }

	/**
	 * DecimalFormat returns a copy of its symbols, so the changed copy must be set back for the
	 * new separator to take effect.
	 */
	public static void setDecimalSeparator(char newDecimalSep) {
		DecimalFormatSymbols dfs = qtyFormat.getDecimalFormatSymbols();
		dfs.setDecimalSeparator(newDecimalSep);
		qtyFormat.setDecimalFormatSymbols(dfs);
		decimalSeparator = newDecimalSep;
	}
	

	public static String formatQty(double value) { return formatQty(value, 2, 2); }

	public static String formatQty(double value, int decPlaces) { return formatQty(value, decPlaces, decPlaces); }

	/**
	 * Each call sets the digit limits on the shared format, so no earlier call's limits carry
	 * over. Example with '.': formatQty(2.5) gives "2.50", and formatQty(2.5, 0, 3) gives "2.5".
	 * Rounding follows DecimalFormat's default, half-even.
	 */
	public static String formatQty(double value, int minDecPlaces, int maxDecPlaces) {
		qtyFormat.setMinimumFractionDigits(minDecPlaces);
		qtyFormat.setMaximumFractionDigits(maxDecPlaces);

		return qtyFormat.format(value);
	}
	
	public static double parseQty(String strValue) throws ParseException {
		// Both ',' and '.' are mapped to the current separator, so "1,5" and "1.5" both parse to
		// 1.5. A null string throws NullPointerException. Text with no leading number throws
		// ParseException.
		return qtyFormat.parse(strValue.replace(',', decimalSeparator).replace('.', decimalSeparator)).doubleValue();
	}

	
	/**
	 * A calendar at or before the epoch counts as unset and yields an empty string. Calendar.MONTH
	 * is zero-based, hence the +1. The time part is fixed to midnight.
	 */
	public static String formatDateForXML(GregorianCalendar dt) {
		return dt.getTimeInMillis() > 0 ? 
					String.format("%d-%02d-%02dT00:00:00", dt.get(Calendar.YEAR), dt.get(Calendar.MONTH) + 1, dt.get(Calendar.DAY_OF_MONTH)) :
					"";
	}
	
	public static String formatDateTimeForXML(GregorianCalendar dt) { return formatDateTimeForXML(dt, true, true); }

	/**
	 * When only timePart is requested, no 'T' is added and the result is just hh:mm:ss. With both
	 * flags false the result is empty.
	 */
	public static String formatDateTimeForXML(GregorianCalendar dt, boolean datePart, boolean timePart) {
		String retVal = "";
		
		if (dt.getTimeInMillis() > 0) {
			if (datePart)
				retVal = String.format("%d-%02d-%02d", dt.get(Calendar.YEAR), dt.get(Calendar.MONTH) + 1, dt.get(Calendar.DAY_OF_MONTH));
			
			if (timePart) {
				if (retVal.length() > 0)
					retVal += "T";
				
				retVal += String.format("%02d:%02d:%02d", dt.get(Calendar.HOUR_OF_DAY), dt.get(Calendar.MINUTE), dt.get(Calendar.SECOND));
			}
		}
		
		return retVal;
	}
	
	
	/**
	 * Day and month are not zero-padded, giving day.month.year. A non-positive time yields an
	 * empty string.
	 */
	public static String formatDate(GregorianCalendar dt) {
		return dt.getTimeInMillis() > 0 ?
					String.format("%d.%d.%d", dt.get(Calendar.DAY_OF_MONTH), dt.get(Calendar.MONTH) + 1, dt.get(Calendar.YEAR)) :
					"";
	}

	public static String formatTime(GregorianCalendar dt) { return formatTime(dt, false); }

	public static String formatTime(GregorianCalendar dt, boolean inclSec) {
		String retVal = "";
		
		if (dt.getTimeInMillis() > 0) {
			// The hour is not zero-padded but minutes are. For example, 9:05, or 9:05:07 when
			// inclSec is set.
			retVal = String.format("%d:%02d", dt.get(Calendar.HOUR_OF_DAY), dt.get(Calendar.MINUTE));

			if (inclSec)
				retVal += String.format(":%02d", dt.get(Calendar.SECOND));
		}

		return retVal;
	}
	
	public static String formatDateTime(GregorianCalendar dt) { return formatDateTime(dt, false); }
	
	public static String formatDateTime(GregorianCalendar dt, boolean inclSec) {
		String retVal = "";
		
		if (dt.getTimeInMillis() > 0) {
			retVal = String.format("%d.%d.%d %d:%02d", dt.get(Calendar.DAY_OF_MONTH), dt.get(Calendar.MONTH) + 1, dt.get(Calendar.YEAR), dt.get(Calendar.HOUR_OF_DAY), dt.get(Calendar.MINUTE));
			
			if (inclSec)
				retVal += String.format(":%02d", dt.get(Calendar.SECOND));
		}
		
		return retVal;
	}
	
	
	/**
	 * Mutates both arguments in place so the pair covers whole days: dtFrom moves to the start of
	 * its day and dtTo to the last millisecond of its day.
	 */
	public static void ensureDtFromTo(GregorianCalendar dtFrom, GregorianCalendar dtTo) {
		setTimePart(dtFrom, true);
		setTimePart(dtTo, false);
	}
	
	public static void setTimePart(GregorianCalendar dt, boolean minTime) {
		if (minTime) {   // Minimalni cas 
			dt.set(Calendar.HOUR_OF_DAY, 0);
			dt.set(Calendar.MINUTE, 0);
			dt.set(Calendar.SECOND, 0);
			dt.set(Calendar.MILLISECOND, 0);
		}
		else {   // Maximalni cas
			dt.set(Calendar.HOUR_OF_DAY, 23);
			dt.set(Calendar.MINUTE, 59);
			dt.set(Calendar.SECOND, 59);
			dt.set(Calendar.MILLISECOND, 999);
		}
	}
	
	
	public static int getSpanDays(GregorianCalendar dtFrom, GregorianCalendar dtTo) {
		// Whole days between the instants, floored. Example: a span from the start of a day to
		// 23:59:59.999 on the same day gives 0. If dtTo lies half a day before dtFrom the result
		// is -1.
		return (int) Math.floor((dtTo.getTimeInMillis() - dtFrom.getTimeInMillis()) / 86400000.0);
	}
	
	
	/**
	 * Left-aligns src in a field of exactly length characters, padding with spaces on the right or
	 * truncating. Example: LStr(5, "ab") gives "ab   ". A null src gives 5 spaces, and length 0 or
	 * less gives "".
	 */
	public static String LStr(int length, String src) {
		if (length <= 0)
			src = "";
		else if (src == null || src.length() < length) {
			sbHlp.setLength(0);

			if (src != null && src.length() > 0)
				sbHlp.append(src);

			for (int i = sbHlp.length(); i < length; i++)
				sbHlp.append(' ');

			src = sbHlp.toString();
		}
		else if (src.length() > length)
			src = src.substring(0, length);

		return src;
	}

	/**
	 * Right-aligns src by putting spaces before it, and truncates from the right when too long.
	 * Example: RStr(5, "ab") gives "   ab", and RStr(2, "abcd") gives "ab".
	 */
	public static String RStr(int length, String src) {
		if (length <= 0)
			src = "";
		else if (src == null || src.length() < length) {
			sbHlp.setLength(0);

			if (src != null)
				length -= src.length();

			for (int i = 0; i < length; i++)
				sbHlp.append(' ');

			if (src != null && src.length() > 0)
				sbHlp.append(src);

			src = sbHlp.toString();
		}
		else if (src.length() > length)
			src = src.substring(0, length);

		return src;
	}

	
	public static String stringFromChar(char c, int length) {
		if (length > 0) {
			sbHlp.setLength(0);
			
			for (int i = 0; i < length; i++)
				sbHlp.append(c);
			
			return sbHlp.toString();
		}

		return "";
	}
	
	/**
	 * With eolOff, CRLF is replaced before lone LF so a CRLF yields one "||", not two; a remaining
	 * lone CR becomes a space. The reverse turns every "||" into CRLF, so a text that already
	 * contained "||", or used LF line ends, does not round-trip to its exact original.
	 */
	public static String stringReplaceEOL(String s, boolean eolOff) {
		return eolOff ? s.replace("\r\n", "||").replace("\n", "||").replace("\r", " ") : s.replace("||", "\r\n");
	}
	
	
	/**
	 * StringTokenizer treats every character of separator as a delimiter and skips empty tokens.
	 * Tokens are trimmed and blank ones dropped. Results are appended to the caller's list without
	 * clearing it.
	 */
	public static void splitToList(String separator, String s, List<String> arrElements) {
		if (!TextUtils.isEmpty(s)) {
			for (StringTokenizer st = new StringTokenizer(s, separator); st.hasMoreElements(); ) {
				String s1 = st.nextToken().trim();
				
				if (!TextUtils.isEmpty(s1))
					arrElements.add(s1);
			}
		}
	}
	
	public static String combineStringList(String separator, String strBase, String strAdd, String strDel) { return combineStringList(separator, strBase, strAdd, strDel, null); }
	
	/**
	 * Joins the items of strBase and strAdd, then removes, for each item of strDel, the first
	 * case-insensitive match. Duplicates are kept. Example with ";": base "a;b", add "c", del "A"
	 * gives "b;c", and cnt becomes 2. When add equals delete, strBase is returned unchanged and
	 * only counted.
	 */
	public static String combineStringList(String separator, String strBase, String strAdd, String strDel, SpinnerInt cnt) {
		if (!TextUtils.equals(strAdd, strDel)) {   // Pokud jsou stejne, tak neni co pridavat/odebrat
			ArrayList<String> arr = new ArrayList<String>();
			splitToList(separator, strBase, arr);   // Zakladni list
			splitToList(separator, strAdd, arr);   // Pridavane
			
			if (!TextUtils.isEmpty(strDel)) {   // Odebirane
				for (StringTokenizer st = new StringTokenizer(strDel, separator); st.hasMoreElements(); ) {
					String s = st.nextToken().trim();
					
					if (!TextUtils.isEmpty(s)) {
						for (int i = 0; i < arr.size(); i++) {
							if (s.equalsIgnoreCase(arr.get(i))) {
								arr.remove(i);
								break;
							}
						}
					}
				}
			}
			
			// The rebuilt list is joined with the full separator string, so spacing around items
			// in the input is normalised.
			final StringBuilder sb = new StringBuilder();
			
			for (String item : arr) {
				if (sb.length() > 0)
					sb.append(separator);
				
				sb.append(item);
			}
			
			if (cnt != null)
				cnt.value = arr.size();
			
			strBase = sb.toString();
		}
		else if (cnt != null) {
			ArrayList<String> arr = new ArrayList<String>();
			splitToList(separator, strBase, arr);
			
			cnt.value = arr.size();
		}
		
		return strBase;
	}
	
	
	/**
	 * Greedy word wrap that breaks at the last whitespace within maxLineLength, or hard-cuts a
	 * word that has none. Example: "abc def ghi" with width 5 gives "abc", "def", "ghi". Null or
	 * empty text, or a width below 1, gives an empty list.
	 */
	public static List<String> wrapText(String text, int maxLineLength) {
		final ArrayList<String> arrLines = new ArrayList<String>();
		
		if (!TextUtils.isEmpty(text) && maxLineLength >= 1) {
			// Tabs and line breaks become spaces. One pass of double-space replacement shortens
			// long space runs; the leading-whitespace skip below handles what remains.
			text = text.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ').replace("  ", " ");
			final StringBuilder sb = new StringBuilder(text);
			int end;
			
			for (int start = 0; start < sb.length(); ) {
				while (start < sb.length() && Character.isWhitespace(sb.charAt(start)))
					start++;   // Odstranit uvodni bile znaky
				
				// Zkusit zalomit radek na end
				end = start + maxLineLength;
				
				if (end >= sb.length())   // Posledni radek
					end = sb.length();
				else {   // Mezirady
					// Scans back from the tentative cut for a space. The line excludes the
					// character at end, so that space is dropped and skipped on the next pass.
					while (end > start && !Character.isWhitespace(sb.charAt(end)))   // Hledat rozdelovnik
						end--;
					
					if (end == start)   // Nic se nenaslo, tak prijmout lomeni na plnou delku
						end = start + maxLineLength;
				}
				
				if (end > start)
					arrLines.add(sb.substring(start, end));
				
				start = end;
			}
		}
		
		return arrLines;
	}
	
	
	/**
	 * Maps accented Latin letters one by one to their base ASCII letter. Ligatures and sharp s
	 * become two letters, so the result can be longer than the input. Example: "Žluťoučký" becomes
	 * "Zlutoucky". Several code points in the U+0080 to U+009F range are mapped as well. All other
	 * characters pass through unchanged, and a null argument throws NullPointerException.
	 */
	public static String removeDiacritics(String s) {
	    StringBuilder sb = new StringBuilder();

	    for (int i = 0; i < s.length(); i++) {
	        switch (s.charAt(i)) {
	        case '\u00A1':
	        case '\u00EC':
	        case '\u00ED':
	        case '\u00EE':
	        case '\u00EF':
	        case '\u0129':
	        case '\u012B':
	        case '\u012D':
	        case '\u012F':
	        case '\u0131':  sb.append('i');   break;
	        	
	        case '\u0100':
	        case '\u0102':
	        case '\u0104':
	        case '\u00C0':
	        case '\u00C1':
	        case '\u00C2':
	        case '\u00C3':
	        case '\u00C4':
	        case '\u00C5':  sb.append('A');   break;
	        case '\u00C6':  sb.append("AE");   break;

	        case '\u0106':
	        case '\u0108':
	        case '\u010A':
	        case '\u010C':
	        case '\u00C7':  sb.append('C');   break;

	        case '\u00D0':
	        case '\u010E':
	        case '\u0110':  sb.append('D');   break;

	        case '\u0112':
	        case '\u0114':
	        case '\u0116':
	        case '\u0118':
	        case '\u011A':
	        case '\u00C8':
	        case '\u00C9':
	        case '\u00CA':
	        case '\u00CB':  sb.append('E');   break;

	        case '\u011C':
	        case '\u011E':
	        case '\u0120':
	        case '\u0122':  sb.append('G');   break;

	        case '\u0124':
	        case '\u0126':  sb.append('H');   break;

	        case '\u00CC':
	        case '\u00CD':
	        case '\u00CE':
	        case '\u00CF':
	        case '\u0128':
	        case '\u012A':
	        case '\u012C':
	        case '\u012E':
	        case '\u0130':  sb.append('I');   break;

	        case '\u0134':  sb.append('J');   break;
	        
	        case '\u0136':  sb.append('K');   break;
	        
	        case '\u0139':
	        case '\u013B':
	        case '\u013D':
	        case '\u013F':
	        case '\u0141':  sb.append('L');   break;
	        
	        case '\u0143':
	        case '\u0145':
	        case '\u0147':
	        case '\u014A':
	        case '\u00D1':  sb.append('N');   break;

	        case '\u014C':
	        case '\u014E':
	        case '\u0150':
	        case '\u00D2':
	        case '\u00D3':
	        case '\u00D4':
	        case '\u00D5':
	        case '\u00D6':
	        case '\u00D8':  sb.append('O');   break;

	        case '\u0152':  sb.append("OE");   break;

	        case '\u008C':  sb.append("ce");   break;
	        
	        case '\u0154':
	        case '\u0156':
	        case '\u0158':  sb.append('R');   break;
	        
	        case '\u015A':
	        case '\u015C':
	        case '\u015E':		  
	        case '\u0160':
	        case '\u008A':  sb.append('S');   break;
	        
	        case '\u0179':  
	        case '\u017B':
	        case '\u017D':
	        case '\u008E':  sb.append('Z');   break;
	        		
	        case '\u0162':
	        case '\u0164':
	        case '\u0166':  sb.append('T');   break;
	        		
	        case '\u0170':
	        case '\u0172':
	        case '\u0168':
	        case '\u016A':
	        case '\u016C':
	        case '\u016E':
	        case '\u00D9':
	        case '\u00DA':
	        case '\u00DB':
	        case '\u00DC':  sb.append('U');   break;

	        case '\u00DD':
	        case '\u00A5':
	        case '\u0176':
	        case '\u0178':
	        case '\u009F':  sb.append('Y');   break;

	        case '\u00DF':  sb.append("ss");   break;
	        
	        
	        /* ****** */
	        
	        case '\u0105':
	        case '\u0101':
	        case '\u0103':
	        case '\u00E0':
	        case '\u00E1':
	        case '\u00E2':
	        case '\u00E3':
	        case '\u00E4':
	        case '\u00E5':  sb.append('a');   break;
	        case '\u00E6':  sb.append("ae");   break;

	        case '\u0107':
	        case '\u0109':
	        case '\u010B':
	        case '\u010D':
	        case '\u00E7':  sb.append('c');   break;

	        case '\u0111':
	        case '\u010F':  sb.append('d');   break;

	        case '\u00E8':
	        case '\u00E9':
	        case '\u00EA':
	        case '\u00EB':
	        case '\u0119':
	        case '\u011B':
	        case '\u0113':
	        case '\u0115':
	        case '\u0117':  sb.append('e');   break;

	        case '\u011D':
	        case '\u011F':
	        case '\u0121':
	        case '\u0123':  sb.append('g');   break;

	        case '\u0125':
	        case '\u0127':  sb.append('h');   break;

	        case '\u00F2':
	        case '\u00F3':
	        case '\u00F4':
	        case '\u00F5':
	        case '\u00F6':
	        case '\u014D':
	        case '\u014F':
	        case '\u0151':  sb.append('o');   break;
	        
	        case '\u0153':
	        case '\u009C':  sb.append("oe");   break;

	        case '\u00F9':
	        case '\u00FA':
	        case '\u00FB':
	        case '\u00FC':
	        case '\u0169':
	        case '\u016B':
	        case '\u016D':
	        case '\u016F':
	        case '\u0171':
	        case '\u0173':  sb.append('u');   break;

	        case '\u0135':  sb.append('j');   break;
	        
	        case '\u0137':  sb.append('k');   break;
	        
	        case '\u013A':
	        case '\u013C':
	        case '\u013E':
	        case '\u0140':
	        case '\u0142':  sb.append('l');   break;

	        case '\u0149':
	        case '\u0144':
	        case '\u0146':
	        case '\u0148':
	        case '\u014B':  sb.append('n');   break;
	        
	        case '\u0159':
	        case '\u0155':		  
	        case '\u0157':  sb.append('r');   break;

	        case '\u00FD':
	        case '\u00FF':
	        case '\u0177':  sb.append('y');   break;
	        
	        case '\u015B':
	        case '\u015D':
	        case '\u015F':
	        case '\u0161':
	        case '\u009A':  sb.append('s');   break;
	        
	        case '\u017A':
	        case '\u017C':
	        case '\u017E':
	        case '\u009E':  sb.append('z');   break;
	        
	        case '\u0163':
	        case '\u0165':
	        case '\u0167':  sb.append('t');   break;

	        default:
	            sb.append(s.charAt(i));
	        }
	    }

	    return sb.toString();
	}
	
	
	public static void addXmlElement(XmlSerializer xml, String name, String value) throws IllegalArgumentException, IllegalStateException, IOException {
		addXmlElement(xml, name, value, false);
	}
	
	/**
	 * Writes an element with an empty namespace. The value goes through XmlSerializer.text, which
	 * escapes markup characters.
	 */
	public static void addXmlElement(XmlSerializer xml, String name, String value, boolean valueIsXML) throws IllegalArgumentException, IllegalStateException, IOException {
		xml.startTag("", name);
		xml.text(value);
		xml.endTag("", name);
	}
	
	
	/**
	 * Returns "" for a null node. When the full text content is empty, it falls back to the first
	 * direct text child's value, with null turned into "".
	 */
	public static String getXmlValue(Node elem) {
		String s = "";

		if (elem != null) {
			s = elem.getTextContent();
			
			if (TextUtils.isEmpty(s) && elem.hasChildNodes()) {
				for (Node child = elem.getFirstChild(); child != null; child = child.getNextSibling()) {
					if (child.getNodeType() == Node.TEXT_NODE) {
						s = child.getNodeValue();
						
						if (s == null)
							s = "";
						
						break;
					}
				}
			}
		}
		
		return s;
	}
	
	
	/**
	 * Gunzips the first dataLen bytes of zipData in 1 KB chunks until read reports no more data,
	 * decodes the result as UTF-8 and trims anything before the first '<'. If the gzip header is
	 * invalid the constructor throws before the try block, so there is nothing to close. Errors
	 * are passed to the caller.
	 */
	public static String getXmlFromZip(byte[] zipData, int dataLen) throws Exception {
		GZIPInputStream zip = new GZIPInputStream(new ByteArrayInputStream(zipData, 0, dataLen));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		try {
			byte[] buff = new byte[1024];
			
			while (true) {
				int readLen = zip.read(buff);
				
				if (readLen <= 0)
					break;
				
				bos.write(buff, 0, readLen);
			}
			
			bos.flush();
			return ensureXML(bos.toString("UTF-8"));
		}
		finally {
			if (zip != null)
				try { zip.close(); } catch (Exception e) {}
			
			if (bos != null)
				try { bos.close(); } catch (Exception e) {}
		}
	}
	
	
	/**
	 * Drops anything before the first '<', such as a byte-order mark or whitespace. With no '<',
	 * or one at position 0, the string is returned as is.
	 */
	public static String ensureXML(String xml) {
		int i = xml.indexOf("<");
		return i > 0 ? xml.substring(i) : xml;
	}
	
	
	/**
	 * Returns "" for null or empty input. Otherwise it derives a 16-byte key in a loop and copies
	 * its first 8 bytes into the IV, then delegates to the three-argument overload.
	 */
	public static String decrypt3DES(String data) throws Exception {
		if (!TextUtils.isEmpty(data)) {
			byte[] key = new byte[16];   // Zastupna hodnota klice
	    	byte[] IV = new byte[8];
			
			// Odvozeni klice a IV
			for (byte i = 0; i < 16; i++) {
				key[i] = (i % 2 == 1) ? 0 : (byte)(key[i] + i + 1);
				
				if (i < IV.length)
					IV[i] = key[i];
			}
	    	
			return decrypt3DES(data, key, IV);
		}
		else
			return "";
	}

	/**
	 * Base64-decodes data, decrypts it with Triple DES in CBC mode with PKCS5 padding, and reads
	 * the plaintext as UTF-16LE. A wrong key, IV or padding surfaces as an exception to the
	 * caller.
	 */
	public static String decrypt3DES(String data, byte[] desKey, byte[] desIV) throws Exception {
	    try {
	    	SecretKey key = new SecretKeySpec(desKey, "DESede");
	    	IvParameterSpec iv = new IvParameterSpec(desIV);
	    	
	    	Cipher decipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
	    	decipher.init(Cipher.DECRYPT_MODE, key, iv);
	    	
	    	byte[] encData = Base64.decode(data, Base64.DEFAULT);  // 0 je Base64.DEFAULT
	    	byte[] decData = decipher.doFinal(encData);
	    	
	    	return new String(decData, "UTF-16LE");
	    }
	    catch (Exception ex) {
	    	throw ex;
	    }
	}
	
	
	final static byte pcMask[] = new byte[20];   // Zastupna hodnota masky
	
	/**
	 * Accepts only a hex string exactly twice the mask length, otherwise it returns "". Each
	 * 4-hex-digit group is split low byte first. For example, "4142" gives bytes 0x42 then 0x41.
	 * Each byte is then XORed with the mask and nibble-swapped. Decoding stops before the first
	 * resulting zero byte and uses the platform charset. Non-hex digits throw
	 * NumberFormatException.
	 */
	public static String UnHash(String data) {
		if (!TextUtils.isEmpty(data) && data.length() == pcMask.length * 2) {
			byte[] hash = new byte[pcMask.length];
			int len;
			
			for (int i = 0; i < pcMask.length / 2; i++) {
				int sh = Integer.parseInt(data.substring(i * 4, i * 4 + 4), 16);
				
				hash[i * 2]     = (byte) (sh & 0x00FF);
				hash[i * 2 + 1] = (byte) ((sh >> 8) & 0x00FF);
			}
			
			for (len = 0; len < pcMask.length; len++) {
				hash[len] = Swap((byte) (hash[len] ^ pcMask[len]));
				
				if (hash[len] == 0)
					break;
			}
			
			return new String(hash, 0, len);
		}
		else
			return "";
	}
	
	// Prohodi horni a dolni 4 bity
	private static byte Swap(byte b) {
		// The shift works on the sign-extended int and the final cast keeps the low 8 bits, so
		// signed bytes swap correctly. Example: 0xA4 gives 0x4A.
		byte retVal = b;
		return (byte) ((retVal << 4) | (byte) ((b >> 4) & 0x0F));
	}
	
	
	//**********************************************************************************************************************************************************
	// Hlaska
	public static void ShowMessageBox(Context context, String strMsg) {
		ShowMessageBox(context, strMsg, R.drawable.ic_dialog_alert);
	}

	/**
	 * Title is the app name and there is a single OK button. Without a HeaderActivity no dismiss
	 * listener is set.
	 */
	public static void ShowMessageBox(Context context, String strMsg, int iconID) {
		AlertDialog dlg = new AlertDialog.Builder(context)
						.setTitle(R.string.app_name)
						.setIcon(iconID)
						.setMessage(strMsg)				
						.setNeutralButton(R.string.labelOk, null)
						.create();
		
		// While the dialog is open the header's editing is disabled and its dialog flag set. The
		// dismiss listener restores both.
		final HeaderActivity header = HeaderActivity.fromContext(context);
		
		if (header != null) {
			header.dlgNOEDITSCANShowing = true;
			header.enableEDIT(false);
			
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					header.enableEDIT(true);
					header.dlgNOEDITSCANShowing = false;
				}
			});
		}

		dlg.show();
	}
	

	public static void ShowError(Context context, Exception ex, int stringID) {
		// The message is the resource text, a blank line, then the exception message. A null
		// message is printed as "null".
		ShowError(context, String.format("%s\n\n%s", context.getString(stringID), ex.getMessage()), null);
	}

	public static void ShowError(Context context, Exception ex, int stringID, DialogInterface.OnDismissListener onFinish) {
		ShowError(context, String.format("%s\n\n%s", context.getString(stringID), ex.getMessage()), onFinish);
	}
	
	public static void ShowErrorAndFinish(Context context, Exception ex, int stringID) {
		ShowErrorAndFinish(context, String.format("%s\n\n%s", context.getString(stringID), ex.getMessage()));
	}

	public static void ShowError(Context context, Exception ex, String msg) {
		ShowError(context, String.format("%s\n\n%s", msg, ex.getMessage()), null);
	}

	public static void ShowErrorAndFinish(Context context, Exception ex, String msg) {
		ShowErrorAndFinish(context, String.format("%s\n\n%s", msg, ex.getMessage()));
	}
	
	public static void ShowError(Context context, int stringID) {
		ShowError(context, context.getString(stringID), null);
	}

	public static void ShowError(Context context, int stringID, DialogInterface.OnDismissListener onFinish) {
		ShowError(context, context.getString(stringID), onFinish);
	}

	public static void ShowErrorAndFinish(Context context, int stringID) {
		ShowErrorAndFinish(context, context.getString(stringID));
	}
	
	public static void ShowError(Context context, String msg) {
		ShowError(context, msg, null);
	}

	public static void ShowErrorAndFinish(Context context, String msg) {
		// The context must be an Activity or this cast throws ClassCastException. The activity is
		// finished when the error dialog is dismissed.
		final Activity act = (Activity) context;
		final DialogInterface.OnDismissListener onFinish = new DialogInterface.OnDismissListener() {
			@Override public void onDismiss(DialogInterface dialog) { act.finish(); }
		};
		
		ShowError(context, msg, onFinish);
	}
	
	public static void ShowError(Context context, String msg, final DialogInterface.OnDismissListener onDismiss) {
		AlertDialog dlg = new AlertDialog.Builder(context)
							.setTitle(R.string.app_name)
							.setMessage(msg)
							.setIcon(R.drawable.ic_dialog_alert)
							.setNeutralButton(R.string.labelOk, null)
							.create();
		
		final HeaderActivity header = HeaderActivity.fromContext(context);
		
		if (header != null) {
			header.dlgNOEDITSCANShowing = true;
			header.enableEDIT(false);
			
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// The caller's listener runs before the header's editing is re-enabled. With
					// ShowErrorAndFinish that means finish() is called first.
					if (onDismiss != null)
						onDismiss.onDismiss(dialog);
					
					header.enableEDIT(true);
					header.dlgNOEDITSCANShowing = false;
				}
			});
		}
		else
			dlg.setOnDismissListener(onDismiss);
		
		dlg.show();
		// AlertDialog creates its buttons during show(), so getButton must come after it. Here the
		// button is made non-focusable.
		dlg.getButton(DialogInterface.BUTTON_NEUTRAL).setFocusable(false);
	}

	
	public static void ShowQuestion(Context context, int stringID, DialogInterface.OnClickListener onYesClick, DialogInterface.OnClickListener onNoClick) {
		ShowQuestion(context, context.getString(stringID), onYesClick, onNoClick);
	}
	
	public static void ShowQuestion(Context context, String msg, DialogInterface.OnClickListener onYesClick, DialogInterface.OnClickListener onNoClick) {
		ShowQuestion(context, msg, onYesClick, onNoClick, null);
	}
	
	/**
	 * Yes and No run their click listeners. AlertDialog then dismisses, so onDismiss and the
	 * header restore follow the click handler.
	 */
	public static void ShowQuestion(Context context, String msg, DialogInterface.OnClickListener onYesClick, DialogInterface.OnClickListener onNoClick, final DialogInterface.OnDismissListener onDismiss) {
		AlertDialog dlg = new AlertDialog.Builder(context)
						.setTitle(R.string.app_name)
						.setMessage(msg)
						.setIcon(R.drawable.ic_dialog_question)
						.setPositiveButton(R.string.labelYes, onYesClick)
						.setNegativeButton(R.string.labelNo, onNoClick)
						.create();
		
		final HeaderActivity header = HeaderActivity.fromContext(context);
		
		if (header != null) {
			header.dlgNOEDITSCANShowing = true;
			header.enableEDIT(false);
			
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (onDismiss != null)
						onDismiss.onDismiss(dialog);
					
					header.enableEDIT(true);
					header.dlgNOEDITSCANShowing = false;
				}
			});
		}
		else
			dlg.setOnDismissListener(onDismiss);

		dlg.show();
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).setFocusable(false);
		dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setFocusable(false);
	}
	
	
	public static void ShowInfo(Context context, int stringID) {
		ShowInfo(context, context.getString(stringID));
	}

	public static void ShowInfo(Context context, int stringID, DialogInterface.OnDismissListener onFinish) {
		ShowInfo(context, context.getString(stringID), onFinish);
	}
	
	public static void ShowInfo(Context context, String msg) {
		ShowInfo(context, msg, null);
	}

	/**
	 * Same flow as ShowError but with the info icon.
	 */
	public static void ShowInfo(Context context, String msg, final DialogInterface.OnDismissListener onDismiss) {
		AlertDialog dlg = new AlertDialog.Builder(context)
						.setTitle(R.string.app_name)
						.setMessage(msg)
						.setIcon(R.drawable.ic_dialog_info)
						.setNeutralButton(R.string.labelOk, null)
						.create();
		
		final HeaderActivity header = HeaderActivity.fromContext(context);
		
		if (header != null) {
			header.dlgNOEDITSCANShowing = true;
			header.enableEDIT(false);
			
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (onDismiss != null)
						onDismiss.onDismiss(dialog);
					
					header.enableEDIT(true);
					header.dlgNOEDITSCANShowing = false;
				}
			});
		}
		else
			dlg.setOnDismissListener(onDismiss);
		
		dlg.show();
		dlg.getButton(DialogInterface.BUTTON_NEUTRAL).setFocusable(false);
	}

	// Konverze mezi pixely a scaled pixely
	public static int spToPx(int spValue, DisplayMetrics metrics) {
		// Multiplies by the font scale density and truncates. Example: 10 sp at density 1.5 gives
		// 15 px. Zero and negative values are returned unchanged.
		return (spValue > 0) ? (int) (spValue * metrics.scaledDensity) : spValue;
	}
	
	public static int pxToSp(int pxValue, DisplayMetrics metrics) {
		// Truncating division, so conversions do not round-trip exactly. Example: 7 px at 1.5
		// gives 4, and converting 4 back gives 6 px.
		return (pxValue > 0) ? (int) (pxValue / metrics.scaledDensity) : pxValue;
	}
}
