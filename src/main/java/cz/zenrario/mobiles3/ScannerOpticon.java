/*
 * Names the broadcast action and the extra key for barcode results; endScan returns that extra's
 * text, or null when it is absent.
 */
package cz.zenrario.mobiles3;

import android.content.Intent;

public final class ScannerOpticon {

	public static final String ACTION_SCANNER = "android.intent.action.bcr.newdata";
	public static final String DATA_STRING_TAG = "com.oem.barcode.string";
	
	public static String endScan(Intent scannerIntent) {
        return scannerIntent.getStringExtra(DATA_STRING_TAG);
	}

}
