/*
 * A Dialog base that places a custom header bar (title text plus optional icon buttons) above the
 * content passed to setContent, and routes OK and Back through a modification check. setContent
 * must run before setTitle, setTitleColor or addHeaderButton can reach the header, because those
 * look up its views by id and otherwise fall back to the window title or do nothing. bModified
 * decides the exit path: when it is false, OK dismisses and Back cancels at once. When it is true,
 * okListener may veto the dismiss, and cancelling waits for a confirm listener passed to
 * GM.ShowQuestion.
 */
package cz.zenrario.mobiles3;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class HeaderDialog extends Dialog {
	
	/**
	 * Set by subclasses; nothing in this class reads it.
	 */
	protected boolean bReadOnly = false;
	/**
	 * Gates onOK and onCancel: while false, both close the dialog without consulting okListener or
	 * asking the user.
	 */
	protected boolean bModified = false;
	
	public interface OKListener {
		/**
		 * Return true to let the dialog dismiss, false to keep it open.
		 */
		boolean onOK();
	}
	
	/**
	 * Consulted only when bModified is true; when it is null, a modified dialog dismisses on OK.
	 */
	public OKListener okListener = null;
	
	
	public HeaderDialog(Context context) {
		super(context, R.style.TitleBarDialog);
		// Keeps the soft keyboard hidden when the dialog first appears, even if the content has a
		// focusable edit field.
		getWindow().setSoftInputMode(
		        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
	public HeaderDialog(Context context, int theme) {
		super(context, theme);
		getWindow().setSoftInputMode(
		        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
	@Override
	public void setTitle(CharSequence title) {
		// tvTitle exists only after setContent has built the header; before that the text goes to
		// the standard window title.
		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		if(tvTitle!=null)
			tvTitle.setText(title);
		else
			super.setTitle(title);
	}

	@Override
	public void setTitle(int titleId) {
		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		if(tvTitle!=null)
			tvTitle.setText(titleId);
		else
			super.setTitle(titleId);
	}

	public void setTitleColor(int color) {
		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		if(tvTitle!=null)
			tvTitle.setTextColor(color);
	}
	
	@Override
	public void onBackPressed() {
		// Routes Back through the same modified check as the header's cancel path instead of the
		// default immediate cancel.
		onCancel();
	}
	
	public void onOK() {	
		if(!bModified || okListener==null || okListener.onOK()) {
			dismiss();
		}
	}
	
	public void onCancel() {
		if(!bModified)
			cancel();
		else
			GM.ShowQuestion(getContext(), R.string.msgCancel, new DialogInterface.OnClickListener() {
										    // Only the positive answer cancels; a null negative
										    // listener leaves the dialog open.
										    public void onClick(DialogInterface dialog, int which) { cancel(); }}, null);		
	}
	
	public void setContent(int contentViewID, int titleTextID) { setContent(contentViewID, titleTextID, false); }
	public void setContent(int contentViewID, int titleTextID, boolean showOK) { 
		setContent(getLayoutInflater().inflate(contentViewID, null), titleTextID, showOK); 
	}
	
	public void setContent(View contentView, int titleTextID) { setContent(contentView, titleTextID, false); }
	public void setContent(View contentView, int titleTextID, boolean showOK) { 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Create header
		LinearLayout llHdr = new LinearLayout(getContext());
		llHdr.setId(R.id.layTitleBar);
		llHdr.setOrientation(LinearLayout.HORIZONTAL);
		llHdr.setGravity(Gravity.CENTER_VERTICAL);
		llHdr.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		llHdr.setBackgroundResource(android.R.drawable.title_bar);
		
		// Create title
		TextView tvTitle = new TextView(getContext());
		tvTitle.setText(titleTextID);
		tvTitle.setId(R.id.tvTitle);
		tvTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
		tvTitle.setTextAppearance(getContext(), android.R.style.TextAppearance_Large);
		// Converts 3 dip to pixels for the title padding, e.g. density 2.0 gives 6 px and density
		// 1.5 gives 4 px after the int cast.
		int dipVal = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getContext().getResources().getDisplayMetrics());
		tvTitle.setPadding(dipVal, dipVal, dipVal, dipVal);
		llHdr.addView(tvTitle);
		
		// Add header to top of the content
		if(contentView instanceof LinearLayout) {
			((LinearLayout)contentView).addView(llHdr, 0);
		} else {
			// A View may have only one parent, so it is detached before being wrapped together
			// with the header in a new vertical layout.
			ViewGroup cvParent = (ViewGroup)contentView.getParent();
			if(cvParent!=null) cvParent.removeView(contentView);
			LinearLayout ll = new LinearLayout(getContext());
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			ll.addView(llHdr);
			ll.addView(contentView);
			contentView = ll;
		}
		
		setContentView(contentView);
		
		// Now that the header is in the window, the setTitle override finds tvTitle and writes to
		// it instead of the window title.
		setTitle(titleTextID);
		
		if(showOK)
			addHeaderButton(R.drawable.ic_dialog_ok, 
					new View.OnClickListener() { 
						@Override
						public void onClick(View v) { onOK(); }});
	}	

	public void addHeaderButton(int iconId, View.OnClickListener onClickListener) {
		LinearLayout llHdr = (LinearLayout)findViewById(R.id.layTitleBar);
		if(llHdr==null)
			return;
		TextView tvTitle = (TextView) llHdr.findViewById(R.id.tvTitle);
		if(tvTitle==null)
			return;
		
		ImageButton btn = new ImageButton(getContext());
		btn.setImageResource(iconId);
		btn.setBackgroundResource(R.drawable.btn_bkgnd);
		btn.setOnClickListener(onClickListener);
		btn.setPadding(5, 0, 5, 0);
		// The button and then its separator are both inserted just after the title, so the
		// separator ends up between them. Two calls give title, separator, second button,
		// separator, first button, so later buttons sit nearer the title.
		llHdr.addView(btn, llHdr.indexOfChild(tvTitle)+1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		View v = new View(getContext());
		v.setBackgroundResource(R.drawable.separator_bw);
		// The separator is 3 px wide, not dip, with 3 px margins on each side.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(3, ViewGroup.LayoutParams.FILL_PARENT);
		lp.leftMargin = 3;
		lp.rightMargin = 3;
		llHdr.addView(v, llHdr.indexOfChild(tvTitle)+1, lp);
	}
}
