/*
 * Edits the communication settings held in a SetupComm object. The constructor loads the stored
 * values into the fields, substituting a fixed default address when none is stored. It also
 * creates a device serial when none is stored. onCreate takes over the OK button so that
 * updateData can validate the input first, and the settings are saved and the dialog closed only
 * if it succeeds. Two buttons step the document-history day count within 0 to 365.
 */
package cz.zenrario.mobiles3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public class DlgSetupComm extends AlertDialog
	{

		/**
		 * Loaded in the constructor; changes reach storage only through updateData followed by
		 * save.
		 */
		SetupComm data = new SetupComm();

	public DlgSetupComm(Context context)
			{

				super(context);

				data.load();

				setTitle(R.string.cmdSetupComm);

				setCancelable(true);
				setIcon(R.drawable.ic_dialog_option);

				View vContent = ((Activity)context).getLayoutInflater().inflate(R.layout.setupcomm, null);
				setView(vContent);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

				// The empty listener only makes AlertDialog create the button. onCreate replaces
				// its click handling so that a validation failure does not dismiss the dialog.
				setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.labelOk),
					new DialogInterface.OnClickListener()
			{
			public void onClick(DialogInterface dialog, int which)
							{
							}
					});

			// Both history buttons share onBtnClick, which tells them apart by view id.
			vContent.findViewById(R.id.btnDocHistDown).setOnClickListener(onBtnClick);
			vContent.findViewById(R.id.btnDocHistUp).setOnClickListener(onBtnClick);

				etIPaddr = (EditText)vContent.findViewById(R.id.etIPaddr);
				etIPport = (EditText)vContent.findViewById(R.id.etIPport);
				etHHC = (EditText)vContent.findViewById(R.id.etHHC);
				tvSerial = (TextView)vContent.findViewById(R.id.tvSerial);
				etDocHist = (EditText)vContent.findViewById(R.id.etDocHist);
				chbMoneyDowload = (CheckBox)vContent.findViewById(R.id.chbMoneyDnl);
				chbMoneyUpload = (CheckBox)vContent.findViewById(R.id.chbMoneyUpl);

				etIPaddr.setText(data.addr != null && data.addr.length() > 0 ? data.addr : "192.168.10.1");
				etIPport.setText(Integer.toString(data.port));
			etHHC.setText(!TextUtils.isEmpty(data.hhcNo) ? data.hhcNo : "");
			// A serial is generated only when none is stored. The new value is shown in tvSerial
			// and persisted only when OK succeeds, because updateData reads it back from that
			// view.
			if (data.serial == null || data.serial.length() < 1)
			{
				// získat seriové číslo
				Context ctx = getContext().getApplicationContext();
				data.serial = android.provider.Settings.Secure.getString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
				// this ANDROID_ID value is shared by many devices, so it is not usable as a serial
				if (data.serial == null || data.serial.equals("9774d56d682e549c"))
				{
					// The fallback GUID has its dashes removed, and a result longer than 20
					// characters is cut to its first 19.
					data.serial = GM.newGuid().replace("-", "");
					if (data.serial.length() > 20)
						data.serial = data.serial.substring(0, 19);
				}
			}
				tvSerial.setText(data.serial);
				etDocHist.setText(String.format("%d", data.docHistDays));

			chbMoneyDowload.setChecked(data.moneyDownload);
			chbMoneyUpload.setChecked(data.moneyUpload);
			}

		protected void onCreate(Bundle savedInstanceState)
			{

					super.onCreate(savedInstanceState);

				// getButton returns the button only after super.onCreate has built the dialog, so
				// this must follow that call.
				getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(onBtnClick);
			}

		private View.OnClickListener onBtnClick = new View.OnClickListener()
			{
		public void onClick(View v)
					{
						// Identity comparison with the positive button, which has no id handled in
						// the switch.
						if (v == getButton(DialogInterface.BUTTON_POSITIVE))
							{
							if ( updateData())
									{
										data.save();

										dismiss();
									}
							}
						else
							{
								switch (v.getId())
							{
								case R.id.btnDocHistDown:
								case R.id.btnDocHistUp:
									// Starts from 14 when the field is empty or not a number. For
									// example, an empty field plus Up gives 15, and 0 plus Down
									// stays 0 after clamping.
									int hist = 14;
									if (etDocHist.getText().length() > 0)
									{
										try
										{
											hist = Integer.parseInt(etDocHist.getText().toString());
										}
										catch (Exception ex3) {}
									}

									hist += (v.getId() == R.id.btnDocHistDown ? -1 : 1);

									if (hist < 0)
										hist = 0;
									if (hist > 365)
										hist = 365;

									etDocHist.setText(String.format("%d", hist));

									break;
							}

								}
				}
			};

			/**
			 * Checks address, port and HHC in that order and stops at the first failure with an
			 * error message. Fields copied before that failure stay changed in data but are not
			 * saved. The port is accepted without any range check.
			 */
			private boolean updateData()
					{
						data.addr = etIPaddr.getText().toString().trim();
						if (data.addr.length() < 1)
					{
							GM.ShowError(getContext(), R.string.errEnterIPaddr);
							return false;
					}

						try
							{
							data.port = Integer.parseInt(etIPport.getText().toString());
						}
						catch (NumberFormatException ex)
								{
								GM.ShowError(getContext(), ex, R.string.errEnterIPport);
							return false;
						}

					data.hhcNo = etHHC.getText().toString();
					if (TextUtils.isEmpty(data.hhcNo))
						{
							GM.ShowError(getContext(), R.string.errEnterHHC);
							return false;
						}

					data.serial = tvSerial.getText().toString();
					try
					{
						// Unparsable text keeps the previous docHistDays, and the value is then
						// clamped so that, for example, 400 becomes 365.
						data.docHistDays = Integer.parseInt(etDocHist.getText().toString());
					}
					catch (Exception ex2) {}

					if (data.docHistDays < 0)
						data.docHistDays = 0;
					if (data.docHistDays > 365)
						data.docHistDays = 365;

				data.moneyDownload = chbMoneyDowload.isChecked();
				data.moneyUpload = chbMoneyUpload.isChecked();

						return true;
					}

			EditText etIPaddr;
				EditText etIPport;
			EditText etHHC;
				TextView tvSerial;
				EditText etDocHist;
			CheckBox chbMoneyDowload;
			CheckBox chbMoneyUpload;
		}
