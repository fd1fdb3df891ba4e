/*
 * Base activity for the app's screens that supplies a title bar and routes barcode input to
 * subclasses. setContent builds the header, either through a custom window title or a LinearLayout
 * placed above the content, and addHeaderButton puts icon buttons in it. Scans arrive by one of
 * three routes chosen from Build fields: keystrokes from a keyboard scanner in dispatchKeyEvent,
 * broadcast intents registered in onResume and removed in onPause, or an activity result started
 * from onKeyDown on Honeywell devices. Each route checks isSCANNEREnabled, turns scanning off and
 * calls onBarCode, or beeps when scanning is off or the code is empty.
 */
package cz.zenrario.mobiles3;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class HeaderActivity extends Activity 
{
	// honeywell.tablet
	static final boolean isHoneywell = (Build.BRAND.toLowerCase().startsWith("honeywell") || Build.MANUFACTURER.toLowerCase().startsWith("honeywell")) && !Build.MODEL.toLowerCase().contains("75e");
	/**
	 * Both Honeywell flags share one brand test and split on whether the model contains "75e", so
	 * at most one is true; like the other device flags, they are read from Build once, when the
	 * class loads.
	 */
	static final boolean isHoneywellD75E = (Build.BRAND.toLowerCase().startsWith("honeywell") || Build.MANUFACTURER.toLowerCase().startsWith("honeywell")) && Build.MODEL.toLowerCase().contains("75e");
	// symbol.scanner || motorola.scanner
	static final boolean isMotorola = Build.BRAND.toLowerCase().startsWith("motorola") || Build.MANUFACTURER.toLowerCase().startsWith("motorola") || Build.MANUFACTURER.toLowerCase().startsWith("zebra");
	// opticon.scanner
	static final boolean isOpticon = Build.BRAND.toLowerCase().startsWith("opticon") || Build.MANUFACTURER.toLowerCase().startsWith("opticon");	

	/**
	 * Returns the context itself if it is a HeaderActivity, otherwise the direct base of a
	 * ContextWrapper if that base is one; it looks through one wrapper level only and returns null
	 * in every other case.
	 */
	static public HeaderActivity fromContext(Context ctx)
	{
		Context ac = null;
		if ( ctx instanceof HeaderActivity )
			ac = ctx;
		else 
			if ( ctx instanceof ContextWrapper ) {
				ac = ((ContextWrapper) ctx).getBaseContext();
				if ( ac instanceof HeaderActivity ) {
					ac = (HeaderActivity) ac;
				}
				else {
					ac = null;
				}
			}
		return (HeaderActivity) ac;  
	}

	//------------------------------------------

    static protected ToneGenerator tg = new ToneGenerator( AudioManager.STREAM_NOTIFICATION, 100 );
    /**
     * Plays tone type 55 for 100 ms on the notification stream, through one ToneGenerator shared
     * by all instances.
     */
    protected void beepErr() {
        tg.startTone( 55, 100 );
    }

    protected boolean bReadOnly = false;
    protected boolean bModified = false;
    
    protected boolean dlgNOEDITSCANShowing = false;
    /**
     * Give this to a dialog shown while editing and scanning are off, so closing it turns both
     * back on and clears dlgNOEDITSCANShowing.
     */
    protected DialogInterface.OnDismissListener enableEDITSCANOnDismiss = new DialogInterface.OnDismissListener() {
    	@Override
    	public void onDismiss(DialogInterface dialog) {
    		enableSCANNER( true );
    		enableEDIT( true );
        	dlgNOEDITSCANShowing = false;
    	}
	};

    //------------------------------------------
    
    private boolean editEnabled = true;
    private boolean scannerEnabled = true;
    protected boolean isEDITEnabled() { return this.editEnabled; }
    /**
     * Editing and scanning are switched together, so disabling editing also blocks scans;
     * enableSCANNER changes scanning alone.
     */
    protected void enableEDIT( boolean enable ) { editEnabled = scannerEnabled = enable; }
    protected void enableSCANNER( boolean enable ) { scannerEnabled = enable; }
    
	/**
	 * Checks in order: a cleared scanner flag always means false; non-D75E Honeywell devices and
	 * ActProdSel skip the focus test; elsewhere the decor view must have window focus, so a dialog
	 * on top makes scans beep.
	 */
	protected boolean isSCANNEREnabled()
	{
		if ( !scannerEnabled )
			return false;
		
		// vyzkouset hasWindowFocus na honeywellu
		if ( isHoneywell )
			return true;
		
		// vyzkouset hasWindowFocus na honeywellu - jen na listbox (kvuli alertdialog)
		if ( this instanceof ActProdSel )
			return true;

		// vyzkouset hasWindowFocus na honeywellu
		return getWindow().getDecorView().hasWindowFocus();
	}

	/**
	 * Hook for subclasses. Every route turns scanning off before calling it, so an override has to
	 * call enableSCANNER(true) again to accept the next code.
	 */
	protected void onBarCode( String bc ) 
    {
    }
	
    /**
     * Created on the first onResume of a broadcast-scanner device and reused on later resumes.
     */
    private BroadcastReceiver scannerReceiver = null;
    
    //------------------------------------------
    
    protected boolean enableKbScanner = false;
	/**
	 * Characters typed by a keyboard scanner since the last Enter.
	 */
	private StringBuilder sbKbScan = new StringBuilder();
	/**
	 * Only key-down events count, and only when enableKbScanner is set. Printable keys are
	 * appended, shown in the title and consumed. Enter with a non-empty buffer hands it on, e.g.
	 * keys 1, 2, 3, Enter give onBarCode("123"). Enter on an empty buffer, keys with no character,
	 * and key-up events go to the normal dispatch.
	 */
	@Override
    public boolean dispatchKeyEvent( KeyEvent event ) 
    {
        if ( enableKbScanner && event.getAction()==KeyEvent.ACTION_DOWN ) 
        {
        	if ( event.getKeyCode()==KeyEvent.KEYCODE_ENTER ) 
	        {
	        	if ( sbKbScan.length()>0 ) {
	        		if ( isSCANNEREnabled() ) {
	        			enableSCANNER( false );
	        			onBarCode( sbKbScan.toString() );
	        		}
	        		else {
	        			beepErr();
	        		}
	                // The buffer is cleared after a rejected scan too, so its characters do not
	                // prefix the next code.
	                sbKbScan.setLength(0);
		            return true;
	        	}
	        }
	        else {
	            int c = event.getUnicodeChar();
				if ( c != 0 ) 
				{
	                sbKbScan.append((char)c);
    	            setTitle( sbKbScan.toString() );
		            return true;
				}
			}
        }
        return super.dispatchKeyEvent(event);
    }

    //------------------------------------------
    
	@Override
    protected void onResume()
    {
		// Only Motorola/Zebra, Opticon and D75E devices use broadcasts; the receiver and the
		// filter both test D75E first and then Motorola, so the parser always matches the action
		// listened for.
		if ( isMotorola || isOpticon || isHoneywellD75E )
		{
			if ( scannerReceiver == null )
			{
				scannerReceiver = new BroadcastReceiver() 
			    {
					@Override
		            public void onReceive(Context context, Intent intent)
		            {
						try
						{
							String bc;
							if ( isHoneywellD75E ) bc = ScannerHoneywell.d75eEndScan(intent);
							else if ( isMotorola ) bc = ScannerMotorola.endScan(intent);
							else bc = ScannerOpticon.endScan(intent);
							
							// An empty code is treated like a disabled scanner and only beeps;
							// parsing exceptions show an error dialog.
							if ( isSCANNEREnabled() && !TextUtils.isEmpty(bc) ) {
								enableSCANNER(false);
								onBarCode(bc);
							}
							else {
								beepErr();
							}
						}
						catch (Exception ex)
						{
							GM.ShowError(HeaderActivity.this, ex, "Scanner processing error!" );
						}
		            } 
			    };
			}
			
		    IntentFilter filter = new IntentFilter();
		    if ( isHoneywellD75E ) filter.addAction( ScannerHoneywell.D75E_ACTION_SCANNER );
		    else if ( isMotorola ) filter.addAction( ScannerMotorola.ACTION_SCANNER );
		    else filter.addAction( ScannerOpticon.ACTION_SCANNER );
		    // Lets broadcasts that carry the default category still match the filter.
		    filter.addCategory( Intent.CATEGORY_DEFAULT );
		    registerReceiver( scannerReceiver, filter );
		    
		    // Claims the D75E scanner with the DEFAULT profile and asks it to deliver data as
		    // intents with the action the receiver listens for; onPause releases it.
		    if ( isHoneywellD75E )
		    {
				Bundle properties = new Bundle();
				properties.putBoolean( "DPR_DATA_INTENT", true );
				properties.putString( "DPR_DATA_INTENT_ACTION", ScannerHoneywell.D75E_ACTION_SCANNER );
				sendBroadcast( new Intent(ScannerHoneywell.D75E_ACTION_CLAIM_SCANNER)
					.putExtra(ScannerHoneywell.D75E_EXTRA_PROFILE,"DEFAULT")
					.putExtra(ScannerHoneywell.D75E_EXTRA_PROPERTIES, properties ) );
		    }
		}
		
		super.onResume();
    }
    
	@Override
	protected void onPause()
    {
        super.onPause();
		// Unregisters after every resume that registered; the receiver is null on other devices,
		// so they skip this.
		if ( scannerReceiver != null ) unregisterReceiver( scannerReceiver );
		if ( isHoneywellD75E )
			sendBroadcast( new Intent(ScannerHoneywell.D75E_ACTION_RELEASE_SCANNER) );
	}
	
    /**
     * Receives scans started by ScannerHoneywell.startScan on non-D75E Honeywell devices.
     * requestCode is not checked, so any result whose code equals SCAN_RESULT_SUCCESSED is read as
     * a scan; read errors show errBarcodeRead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
    {
	    try {
		    if ( isHoneywell && resultCode == ScannerHoneywell.SCAN_RESULT_SUCCESSED ) {
		    	String bc = ScannerHoneywell.endScan( intent );
		    	if ( isSCANNEREnabled() && !TextUtils.isEmpty( bc ) ) {
		    		enableSCANNER(false);
					onBarCode( bc );
		    	}
		    	else {
		    		beepErr();
		    	}
		    }
	    } catch (Exception e) {
	    	GM.ShowError( this, R.string.errBarcodeRead );
	    }
    }
    
    /**
     * On non-D75E Honeywell devices every key event with key code 0 is consumed, and only the
     * three scanner keys, identified by scan code, start a scan; other devices use the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	if ( isHoneywell ) {
	        switch( keyCode ) 
	        {
		        case 0:
		            // hardware scan keys
		            switch ( event.getScanCode() ) 
		            {
			            case ScannerHoneywell.LEFTSCANKEY:
			            case ScannerHoneywell.RIGHTSCANKEY:
			            case ScannerHoneywell.SCANKEY:
			                ScannerHoneywell.startScan( this );
			                break;
		            }
		            return true;
	        }
    	}
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Sets the window title and, when present, the header text; this is how the keyboard-scan
     * buffer becomes visible.
     */
    @Override
    public void setTitle( CharSequence title ) 
    {
    	super.setTitle( title );
    	TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
    	if ( tvTitle != null ) tvTitle.setText( title );
    }
    
    /**
     * Unlike the CharSequence overload, this sets only the header text when tvTitle exists and
     * falls back to the window title otherwise.
     */
    @Override
    public void setTitle( int titleId ) 
    {
    	TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
    	if ( tvTitle != null ) tvTitle.setText( titleId );
    	else super.setTitle( titleId );
    }
    
    /**
     * Has no effect when there is no tvTitle.
     */
    @Override
    public void setTitleColor( int color ) 
    {
    	TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
    	if ( tvTitle != null ) tvTitle.setTextColor( color );
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Volume keys then adjust the notification stream, the one beepErr plays on.
        setVolumeControlStream( AudioManager.STREAM_NOTIFICATION );
    } 

	//------------------------------------------
    // header button functions
	//------------------------------------------
    
	@Override
	public void onBackPressed()
	{
		// Back ends the screen as cancelled through onCancel, so subclasses can override that one
		// method.
		onCancel();
	}
    
    protected void onOK()
    {
    	// Returns the launching intent as result data, so the caller gets back its own extras plus
    	// anything added to them.
    	setResult( Activity.RESULT_OK, getIntent() );
		finish();
    }
    
    protected void onCancel()
    {
    	setResult( Activity.RESULT_CANCELED, getIntent() );
		finish();
    }
    
    protected void setContent( int contentViewID, int titleTextID )
    {
    	// The overloads default showOK to false and funnel into the View version; the layout
    	// version inflates without a parent.
    	setContent( contentViewID, titleTextID, false );
    }
    
    protected void setContent( int contentViewID, int titleTextID, boolean showOK )
    {
    	setContent( getLayoutInflater().inflate(contentViewID, null), titleTextID, showOK );
    }
    
    protected void setContent( View contentView, int titleTextID )
    {
    	setContent( contentView, titleTextID, false );
    }
    
    /**
     * Must run before any content is set, since window features can only be requested before
     * setContentView. With a custom title, the titlebar layout is installed after setContentView;
     * otherwise the window title is hidden and a header row with ids layTitleBar and tvTitle is
     * built by hand.
     */
    protected void setContent( View contentView, int titleTextID, boolean showOK )
    {
		final boolean customTitleSupported = requestWindowFeature( Window.FEATURE_CUSTOM_TITLE );
		if ( !customTitleSupported )
		{
			requestWindowFeature( Window.FEATURE_NO_TITLE );
			LinearLayout llHdr = new LinearLayout( this );
			llHdr.setId( R.id.layTitleBar );
			llHdr.setOrientation( LinearLayout.HORIZONTAL );
			llHdr.setGravity( Gravity.CENTER_VERTICAL );
			llHdr.setLayoutParams( new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT) );
			llHdr.setBackgroundResource( android.R.drawable.title_bar );
		
			TextView tvTitle = new TextView( this );
			tvTitle.setText( titleTextID );
			tvTitle.setId( R.id.tvTitle );
			tvTitle.setLayoutParams( new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT,1) );
			tvTitle.setTextAppearance( this, android.R.style.TextAppearance_Medium );
     	    // 3 dp, so the padding grows with the screen density.
     	    int dipVal = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics() );
			tvTitle.setPadding( dipVal, dipVal, dipVal, dipVal );
			llHdr.addView( tvTitle );
		
			// A LinearLayout root takes the header as its first child. Any other view is first
			// detached from its current parent, because a view can have only one, and is then
			// wrapped in a new vertical layout below the header.
			if ( contentView instanceof LinearLayout ) {
				LinearLayout cv = (LinearLayout) contentView;
				cv.addView( llHdr, 0 );
			}
			else {
				ViewGroup cvParent = (ViewGroup) contentView.getParent();
				if ( cvParent != null )
					cvParent.removeView( contentView );
				LinearLayout ll = new LinearLayout( this );
				ll.setOrientation( LinearLayout.VERTICAL );
				ll.setLayoutParams( new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT) );
				ll.addView( llHdr );
				ll.addView( contentView );
				contentView = ll;
			}
		}
        setContentView( contentView );
		if ( customTitleSupported )
	        getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar );
		// Runs after the header exists, so setTitle(int) can find tvTitle.
		setTitle( titleTextID );
    	if ( showOK )
	        addHeaderButton( R.drawable.ic_dialog_ok, new View.OnClickListener() {
        	@Override
            public void onClick( View v ) {
            		onOK();
        	}});
    }
    
    /**
     * Does nothing unless the header has both layTitleBar and tvTitle. The button and then a 3 px
     * separator are each inserted right after the title, so the separator sits between title and
     * button. Later buttons appear to the left of earlier ones: after A then B, the row is title,
     * sepB, btnB, sepA, btnA.
     */
    public void addHeaderButton( int iconId, OnClickListener onClickListener )
    {
        LinearLayout llHdr = (LinearLayout) findViewById( R.id.layTitleBar );
    	if ( llHdr == null ) return;
        TextView tvTitle = (TextView) llHdr.findViewById( R.id.tvTitle );
    	if ( tvTitle == null ) return;
        
	    ImageButton btn = new ImageButton( this );
		btn.setFocusable( false );
   	    btn.setImageResource( iconId );
		btn.setBackgroundResource( R.drawable.btn_bkgnd );
        btn.setOnClickListener( onClickListener );
		// Padding is in raw pixels, not scaled by density like the title's.
		btn.setPadding( 5, 0, 5, 0 );
        llHdr.addView( btn, llHdr.indexOfChild( tvTitle )+1, new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT ) );
        
     	View v = new View(this);
     	v.setBackgroundResource( R.drawable.separator_bw );
     	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( 3, LayoutParams.MATCH_PARENT );
     	llHdr.addView( v, llHdr.indexOfChild( tvTitle )+1, lp );
    }
}
