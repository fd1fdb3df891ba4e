/*
 * Lets the user pick a navigation size from three presets or a custom value entered as text or
 * stepped with buttons. navigSize holds the current choice, and the OK listener supplied by the
 * caller reads it. updateSizeCtrl writes navigSize into the text field and enables the custom
 * controls only while Other is checked. Writing that text fires the TextWatcher, which clamps the
 * value through NavigActivity.checkMinMaxSize.
 */
package cz.zenrario.mobiles3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

public class DlgSetupNavig extends AlertDialog {

	/**
	 * Public so the caller's OK listener can read the final choice.
	 */
	public int navigSize = NavigSize.Medium;
	
	protected DlgSetupNavig(Context context, int initSize, OnClickListener onOK) {
		super(context);
		
		navigSize = initSize;

		setTitle(R.string.titleSetupNavig);
		setIcon(R.drawable.ic_dialog_dialer);

		View vContent = ((Activity)context).getLayoutInflater().inflate(R.layout.setupnavig, null);
		setView(vContent);

		setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.labelOk), onOK);
		// A null listener means Cancel only dismisses and leaves navigSize for the caller to
		// ignore.
		setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.labelCancel), (OnClickListener)null);
		
		rbSmall = (RadioButton)vContent.findViewById(R.id.rbSmall);
		rbSmall.setOnClickListener(onBtnClick);
		rbMedium = (RadioButton)vContent.findViewById(R.id.rbMedium);
		rbMedium.setOnClickListener(onBtnClick);
		rbLarge = (RadioButton)vContent.findViewById(R.id.rbLarge);
		rbLarge.setOnClickListener(onBtnClick);
		rbOther = (RadioButton)vContent.findViewById(R.id.rbOther);
		rbOther.setOnClickListener(onBtnClick);
		etSize = (EditText)vContent.findViewById(R.id.etSize);
		etSize.addTextChangedListener(onEditSize);
    	btnSizeUp = (Button)vContent.findViewById(R.id.btnSizeUp);
		btnSizeUp.setOnClickListener(onBtnClick);
    	btnSizeDown = (Button)vContent.findViewById(R.id.btnSizeDown);
		btnSizeDown.setOnClickListener(onBtnClick);

		// select the radio button matching the initial size
		switch (initSize) {
			case NavigSize.Medium	: rbMedium.setChecked(true); break;
			case NavigSize.Large: rbLarge.setChecked(true); break;
			case NavigSize.Small: rbSmall.setChecked(true); break;
			// Any size that matches no preset selects Other, which enables the custom controls.
			default: rbOther.setChecked(true); break;
		}
		updateSizeCtrl();
	}

	private void updateSizeCtrl()
	{
		etSize.setText(String.format("%d", navigSize));
		etSize.setEnabled(rbOther.isChecked());
		btnSizeDown.setEnabled(rbOther.isChecked());
		btnSizeUp.setEnabled(rbOther.isChecked());
	}

	public View.OnClickListener onBtnClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			try
			{
				switch (v.getId())
				{
					case R.id.btnSizeDown:
						// Steps by one and clamps, so at a bound the value stays unchanged.
						navigSize = NavigActivity.checkMinMaxSize(navigSize - 1);
						break;
					case R.id.btnSizeUp:
						navigSize = NavigActivity.checkMinMaxSize(navigSize + 1);
						break;

					// rbOther has no case here: selecting it keeps the current navigSize and only
					// enables the custom controls through updateSizeCtrl.
					case R.id.rbSmall:
						navigSize = NavigSize.Small;
						break;
					case R.id.rbMedium:
						navigSize = NavigSize.Medium;
						break;
					case R.id.rbLarge:
						navigSize = NavigSize.Large;
						break;
				}

				updateSizeCtrl();
			}
			catch (Exception ex2)
			{
				GM.ShowError(getContext(), ex2, "onBtnClick error");
			}
		}
	};

	private TextWatcher onEditSize = new TextWatcher()
	{
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		public void afterTextChanged(Editable s)
		{
			// Empty text leaves navigSize unchanged, so clearing the field does not reset the
			// size.
			if (s.length() > 0)
			{
				try
				{
					int value = Integer.parseInt(s.toString());
					navigSize = NavigActivity.checkMinMaxSize(value);
					// Rewriting s re-enters this watcher, but on that pass the parsed value equals
					// navigSize, so the recursion stops after one round.
					if (value != navigSize)
					{
						s.clear();
						s.append(String.format("%d", navigSize));
					}
				}
				catch (Exception ex)
				{
					// Text that does not parse, such as a number too large for int, shows an error
					// and leaves navigSize as it was.
					GM.ShowError(getContext(), ex, R.string.errEnterNumber);
				}
			}
		}
	};


	public interface OKListener
	{
		boolean onOK();
	}
	public OKListener okListener = null;

	private RadioButton rbSmall;
	private RadioButton rbMedium;
	private RadioButton rbLarge;
	private RadioButton rbOther;
	private EditText etSize;
	private Button btnSizeDown;
	private Button btnSizeUp;

}
