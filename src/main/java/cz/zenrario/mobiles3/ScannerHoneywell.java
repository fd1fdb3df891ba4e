/*
 * Holds key codes, intent action names and extra keys for an intent-based barcode scan activity,
 * plus broadcast and extra names under the D75E_ prefix. startScan launches the scan activity for
 * a result with request code 0. The caller's onActivityResult then passes the returned intent to
 * endScan, which reads the barcode text and plays a short tone. d75eEndScan instead reads the
 * "data" extra from a broadcast intent.
 */
package cz.zenrario.mobiles3;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;

public final class ScannerHoneywell {

	public final static int SCANKEY = 148;					
	public final static int LEFTSCANKEY = 87;					
	public final static int RIGHTSCANKEY = 88;					
	
    public static final int SCAN_MODE_SHOW_NO_RESULT = 0;
    public static final int SCAN_MODE_SHOW_RESULT_UI = 1;
    public static final int SCAN_MODE_SHARE_BY_SMS = 2;
    public static final int SCAN_MODE_SHARE_BY_MMS = 3;
    public static final int SCAN_MODE_SHARE_BY_EMAIL = 4;
    public static final int SCAN_MODE_RESULT_AS_URI = 5;
    
   // Bar code data
    public static final String EXTRA_RESULT_BARCODE_DATA = "barcode_data";

    // Bar code label
    public static final String EXTRA_RESULT_BARCODE_FORMAT = "barcode_format";

    // Scan mode
    public static final String EXTRA_SCAN_MODE = "scan_mode";
    
    public static final int SCAN_RESULT_SUCCESSED = -9999;
    
    public static final int SCAN_RESULT_FAILED = -1000;

	public static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";

	/**
	 * This single static tone generator uses the notification stream at volume 100, the top of
	 * ToneGenerator's 0 to 100 range. It is created when the class loads and is used for feedback
	 * in endScan.
	 */
	public static ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
	public static void startScan(Activity actParent) {

		try
		{
        	Intent i = new Intent(SCAN_ACTION);
            i.addCategory(Intent.CATEGORY_DEFAULT);  
            // CLEAR_TOP closes activities above an existing instance of the target in the task
            // instead of stacking a new one. CLEAR_WHEN_TASK_RESET drops the scan activity when
            // the task is reset.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            i.putExtra(EXTRA_SCAN_MODE, SCAN_MODE_RESULT_AS_URI);
            actParent.startActivityForResult(i, 0);
        }
        catch(Exception e)
        {
        	// Any failure, for example ActivityNotFoundException when no installed app handles the
        	// scan action, is shown to the user instead of crashing.
        	GM.ShowError(actParent, e, "Starting scanner failed!");
        }
		// We can watch for results in protected void onActivityResult(int requestCode, int resultCode, Intent data) {}
	}

	public static String endScan(Intent scannerIntent) {
        // bc is null when the intent lacks the extra; the tone plays either way.
        String bc=scannerIntent.getStringExtra(EXTRA_RESULT_BARCODE_DATA);
        tg.startTone(ToneGenerator.TONE_CDMA_KEYPAD_VOLUME_KEY_LITE);
        return bc;
	}

	
	
	//
	//  Honeywell D75E
	//
	public static final String D75E_EXTRA_SCANNER = "com.honeywell.aidc.extra.EXTRA_SCANNER";
	public static final String D75E_EXTRA_PROFILE = "com.honeywell.aidc.extra.EXTRA_PROFILE";
	public static final String D75E_EXTRA_PROPERTIES = "com.honeywell.aidc.extra.EXTRA_PROPERTIES";

	public static final String D75E_ACTION_CLAIM_SCANNER = "com.honeywell.aidc.action.ACTION_CLAIM_SCANNER";
	public static final String D75E_ACTION_RELEASE_SCANNER = "com.honeywell.aidc.action.ACTION_RELEASE_SCANNER";

    public static final String D75E_ACTION_SCANNER = "com.honeywell.sample.action.BARCODE_DATA";
    
	public static String d75eEndScan(Intent scannerIntent) {
        return scannerIntent.getStringExtra("data");
	}

}
