/*
 * Shows the About dialog with the app name followed by either a DEMO suffix or the installed
 * version name. Taps on the title and the image are recorded, and one fixed five-tap sequence
 * opens ActSqlManager and closes the dialog.
 */
package cz.zenrario.mobiles3;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class DlgAbout extends Dialog {

	public DlgAbout(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.about);
		String s = getContext().getString(R.string.app_name);
		try {
			if (CoApp.isDemoVersion())
				s += " - DEMO";
			else {
				PackageInfo pi = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
				s = String.format("%s, v.%s", s, pi.versionName);
			}
		}
		catch (Exception e)
		{}
		// If the package lookup throws, the title shows the plain app name.
		final TextView tvTitle = (TextView) findViewById(R.id.tvTitle); 
		tvTitle.setText(s);
		tvTitle.setOnClickListener(onSqlClick);
		findViewById(R.id.tvImg).setOnClickListener(onSqlClick);
	}
	
	// Last five clicked view ids; a fixed tap sequence opens the SQL manager.
	private int sqlClick[] = new int[5];
	private View.OnClickListener onSqlClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Shifts the history left, dropping the oldest tap, so the newest id lands in the last
			// slot.
			for (int i = 0; i < sqlClick.length-1; i++)
				sqlClick[i] = sqlClick[i+1];
			sqlClick[sqlClick.length-1] = v.getId();
			// The sequence must be title, title, image, title, image; the array starts as zeros,
			// so nothing matches before five taps.
			if (sqlClick[0] == R.id.tvTitle && sqlClick[1] == R.id.tvTitle && sqlClick[2] == R.id.tvImg && 
				sqlClick[3] == R.id.tvTitle && sqlClick[4] == R.id.tvImg) {
				getContext().startActivity(new Intent(getContext().getApplicationContext(), ActSqlManager.class));
				dismiss();
			}
		}
	};
}
