/*
 * Loads SetupPrint into a dialog with a printer tab and a page tab. Spinner positions are used as
 * the stored codes, so every list is built in the order of its code. updateData copies the
 * controls back into data. The OK button and the test button both call it, then either save and
 * close or print a test page. The OK handler is attached in onCreate instead of through setButton,
 * so input that fails validation leaves the dialog open.
 */
package cz.zenrario.mobiles3;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;

import java.util.ArrayList;

/**
 * Edits the SetupPrint printer and page settings. OK saves them after updateData passes; the test
 * button prints a test page with the unsaved values.
 */
class DlgSetupPrint extends AlertDialog {

	/**
	 * updateData writes into data field by field. After a failed check, data holds the values read
	 * up to that point, and nothing is saved.
	 */
	SetupPrint data = new SetupPrint();

	DlgSetupPrint(Context context) {
		super(context);

		data.load();

		setTitle(R.string.cmdSetupPrint);
		setCancelable(true);
		setIcon(R.drawable.ic_dialog_option);

		View vContent = ((Activity)context).getLayoutInflater().inflate(R.layout.setupprint, null);
		setView(vContent);
		// The window resizes for the keyboard, and the keyboard starts hidden.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Prazdny listener jen vytvori tlacitko, obsluhu nahradi onCreate
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.labelOk),
			new DialogInterface.OnClickListener() {
				// An AlertDialog closes itself after running a button listener set this way, so
				// this listener does nothing.
				public void onClick(DialogInterface dialog, int which) {}
			});

		// zalozky
		TabHost tabHost = (TabHost)vContent.findViewById(android.R.id.tabhost);
		// A TabHost taken from a layout needs setup() before tabs can be added.
		tabHost.setup();
		tabHost.addTab(tabHost.newTabSpec("prn")
			.setContent(R.id.tabPrn)
			.setIndicator(context.getString(R.string.labelPrinter), context.getResources().getDrawable(R.drawable.ic_tab_printer)));
		tabHost.addTab(tabHost.newTabSpec("page")
			.setContent(R.id.tabPage)
			.setIndicator(context.getString(R.string.labelPrnPage), context.getResources().getDrawable(R.drawable.ic_tab_page)));

		spPrinter = (Spinner)vContent.findViewById(R.id.spPrinter);
		spCodePage = (Spinner)vContent.findViewById(R.id.spCodePage);
		spPort = (Spinner)vContent.findViewById(R.id.spPort);
		tblIP = vContent.findViewById(R.id.tblIP);
		etIPaddr = (EditText)vContent.findViewById(R.id.etIPaddr);
		etIPport = (EditText)vContent.findViewById(R.id.etIPport);
		spBT = (Spinner)vContent.findViewById(R.id.spBT);
		chbBTsecure = (CheckBox)vContent.findViewById(R.id.chbBTsecure);
		chbAskPrintRepeat = (CheckBox)vContent.findViewById(R.id.chbAskPrintRepeat);
		spPaperSize = (Spinner)vContent.findViewById(R.id.spPaperSize);
		etPaperWidth = (EditText)vContent.findViewById(R.id.etPaperWidth);
		etPaperHeight = (EditText)vContent.findViewById(R.id.etPaperHeight);
		etMarginTop = (EditText)vContent.findViewById(R.id.etMarginTop);
		etMarginBottom = (EditText)vContent.findViewById(R.id.etMarginBottom);
		etMarginLeft = (EditText)vContent.findViewById(R.id.etMarginLeft);
		etMarginRight = (EditText)vContent.findViewById(R.id.etMarginRight);
		etLPI = (EditText)vContent.findViewById(R.id.etLPI);
		etDPI = (EditText)vContent.findViewById(R.id.etDPI);
		vContent.findViewById(R.id.btnTest).setOnClickListener(onBtnClick);

		// typ tiskarny, poradi podle PrinterType
		ArrayList<String> arr = new ArrayList<String>();
		arr.add(context.getString(R.string.labelNoPrint));
		arr.add("ESC/P (9 pin)");
		arr.add("ESC/P (24 pin)");
		arr.add("ESC/P2");
		arr.add("ESC/POS");
		arr.add("PCL5");
		arr.add("CPCL");
		arr.add("DPL");
		arr.add("ZPL");
		setAdapter(spPrinter, arr, data.prnType);

		// kodova stranka, 0 = bez diakritiky
		arr = new ArrayList<String>();
		arr.add(context.getString(R.string.labelNoDiacritics));
		// Starts at 1 because entry 0 is replaced by the localized "no diacritics" label.
		for (int i = 1; i < Printer.CODE_PAGES.length; i++)
			arr.add(Printer.CODE_PAGES[i]);
		setAdapter(spCodePage, arr, data.codePage);

		// port, poradi podle PortType
		arr = new ArrayList<String>();
		arr.add(context.getString(R.string.labelPrintToFile));
		arr.add(context.getString(R.string.labelPrintToIP));
		arr.add("Bluetooth");
		setAdapter(spPort, arr, data.portType);
		spPort.setOnItemSelectedListener(onPortSel);

		etIPaddr.setText(data.IPaddr);
		etIPport.setText(Integer.toString(data.IPport));

		// sparovana zarizeni Bluetooth
		ArrayList<SpinnerString> arrBT = new ArrayList<SpinnerString>();
		// -1 means no device matches the stored address.
		int selBT = -1;
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		if (bt != null) {
			for (BluetoothDevice dev : bt.getBondedDevices()) {
				// A device without a name is listed by its address. The stored value is the
				// address in both cases.
				arrBT.add(new SpinnerString(dev.getName() != null ? dev.getName() : dev.getAddress(), dev.getAddress()));
				// Addresses are compared ignoring case. A null BTaddr never matches.
				if (dev.getAddress().equalsIgnoreCase(data.BTaddr))
					selBT = arrBT.size() - 1;
			}
		}
		// ulozene zarizeni, ktere uz neni sparovane, zustane ve vyberu
		if (selBT < 0 && data.BTaddr != null && data.BTaddr.length() > 0) {
			arrBT.add(new SpinnerString(data.BTaddr, data.BTaddr));
			selBT = arrBT.size() - 1;
		}
		ArrayAdapter<SpinnerString> adBT = new ArrayAdapter<SpinnerString>(context, R.layout.rowspinner, arrBT);
		adBT.setDropDownViewResource(R.layout.rowspinner);
		spBT.setAdapter(adBT);
		if (selBT >= 0)
			spBT.setSelection(selBT);
		chbBTsecure.setChecked(data.BTsecure);
		chbAskPrintRepeat.setChecked(data.askPrintRepeat);
		// Sets the visibility from the stored port before the spinner reports its selection.
		updatePortCtrl(data.portType);

		// velikost papiru, poradi podle PaperSize
		arr = new ArrayList<String>();
		arr.add("Executive");
		arr.add("Letter");
		arr.add("Legal");
		arr.add("Ledger");
		arr.add("A4");
		arr.add("A5");
		arr.add(context.getString(R.string.labelPaperContinuous));
		arr.add(context.getString(R.string.labelPaperCustom));
		// A stored size outside the list leaves the spinner at its first entry.
		setAdapter(spPaperSize, arr, data.page.size);
		spPaperSize.setOnItemSelectedListener(onPaperSel);
		updatePageCtrl();

		etMarginTop.setText(GM.formatQty(data.marginTop));
		etMarginBottom.setText(GM.formatQty(data.marginBottom));
		etMarginLeft.setText(GM.formatQty(data.marginLeft));
		etMarginRight.setText(GM.formatQty(data.marginRight));
		etLPI.setText(Integer.toString(data.LPI));
		etDPI.setText(Integer.toString(data.DPI));
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Tlacitko existuje az po super.onCreate
		getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(onBtnClick);
	}

	/**
	 * A sel outside 0 to size - 1 leaves the spinner on its default position.
	 */
	private void setAdapter(Spinner sp, ArrayList<String> arr, int sel) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.rowspinner, arr);
		adapter.setDropDownViewResource(R.layout.rowspinner);
		sp.setAdapter(adapter);
		if (sel >= 0 && sel < arr.size())
			sp.setSelection(sel);
	}

	// IP adresa jen pro sit, zarizeni jen pro Bluetooth
	private void updatePortCtrl(int port) {
		// Printing to file hides both the IP table and the Bluetooth controls.
		tblIP.setVisibility(port == PortType.IP ? View.VISIBLE : View.GONE);
		spBT.setVisibility(port == PortType.BT ? View.VISIBLE : View.GONE);
		chbBTsecure.setVisibility(port == PortType.BT ? View.VISIBLE : View.GONE);
	}

	// Sirku lze menit u vlastniho a nekonecneho papiru, vysku jen u vlastniho
	private void updatePageCtrl() {
		// The shown width and height come from data.page, which setPageSize sets for a newly
		// chosen size.
		etPaperWidth.setText(GM.formatQty(data.page.width));
		etPaperHeight.setText(GM.formatQty(data.page.height));
		etPaperWidth.setEnabled(data.page.size == PaperSize.CUSTOM || data.page.size == PaperSize.CONTINUOUS);
		etPaperHeight.setEnabled(data.page.size == PaperSize.CUSTOM);
	}

	private AdapterView.OnItemSelectedListener onPortSel = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			updatePortCtrl(position);
		}
		public void onNothingSelected(AdapterView<?> parent) {}
	};

	private AdapterView.OnItemSelectedListener onPaperSel = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// The first report repeats the stored size. Skipping it keeps the loaded custom
			// dimensions instead of resetting them through setPageSize.
			if (position != data.page.size) {
				data.setPageSize(position);
				updatePageCtrl();
			}
		}
		public void onNothingSelected(AdapterView<?> parent) {}
	};

	private View.OnClickListener onBtnClick = new View.OnClickListener() {
		public void onClick(View v) {
			if (v == getButton(DialogInterface.BUTTON_POSITIVE)) {
				if (updateData()) {
					data.save();
					dismiss();
				}
			} else if (v.getId() == R.id.btnTest) {
				// test s neulozenym nastavenim
				if (updateData())
					CoPrint.printTestPage(getContext(), data);
			}
		}
	};

	/**
	 * Copies the fields into data and stops at the first invalid one after showing an error. The
	 * IP and Bluetooth fields are read only for their own port.
	 */
	private boolean updateData() {
		// getSelectedItemPosition returns -1 when nothing is selected.
		data.prnType = spPrinter.getSelectedItemPosition();
		if (data.prnType < 0) {
			GM.ShowError(getContext(), R.string.errSelPrinter);
			return false;
		}
		data.codePage = spCodePage.getSelectedItemPosition();
		// Printer.canSelect decides whether the code page fits the printer type.
		if ((data.codePage < 0) || !Printer.canSelect(data.prnType, data.codePage)) {
			GM.ShowError(getContext(), R.string.errSelEncoding);
			return false;
		}
		data.portType = spPort.getSelectedItemPosition();
		if (data.portType < 0) {
			GM.ShowError(getContext(), R.string.errSelPrnPort);
			return false;
		}
		if (data.portType == PortType.IP) {
			data.IPaddr = etIPaddr.getText().toString().trim();
			if (data.IPaddr.length() < 1) {
				GM.ShowError(getContext(), R.string.errEnterIPaddr);
				return false;
			}
			try {
				data.IPport = Integer.parseInt(etIPport.getText().toString().trim());
			} catch (NumberFormatException ex) {
				GM.ShowError(getContext(), ex, R.string.errEnterIPport);
				return false;
			}
		} else if (data.portType == PortType.BT) {
			SpinnerString dev = (SpinnerString)spBT.getSelectedItem();
			if (dev == null) {
				GM.ShowError(getContext(), R.string.errSelBluetooth);
				return false;
			}
			data.BTaddr = dev.value;
			data.BTsecure = chbBTsecure.isChecked();
		}
		data.askPrintRepeat = chbAskPrintRepeat.isChecked();

		try {
			// Width and height are read even when their fields are disabled. Those fields then
			// hold the values setPageSize gave them.
			data.page.size = spPaperSize.getSelectedItemPosition();
			data.page.width = GM.parseQty(etPaperWidth.getText().toString());
			data.page.height = GM.parseQty(etPaperHeight.getText().toString());
			data.marginTop = GM.parseQty(etMarginTop.getText().toString());
			data.marginBottom = GM.parseQty(etMarginBottom.getText().toString());
			data.marginLeft = GM.parseQty(etMarginLeft.getText().toString());
			data.marginRight = GM.parseQty(etMarginRight.getText().toString());
			data.LPI = Integer.parseInt(etLPI.getText().toString().trim());
			data.DPI = Integer.parseInt(etDPI.getText().toString().trim());
		} catch (Exception ex) {
			GM.ShowError(getContext(), ex, R.string.errEnterNumber);
			return false;
		}

		return true;
	}

	private Spinner spPrinter;
	private Spinner spCodePage;
	private Spinner spPort;
	private View tblIP;
	private EditText etIPaddr;
	private EditText etIPport;
	private Spinner spBT;
	private CheckBox chbBTsecure;
	private CheckBox chbAskPrintRepeat;
	private Spinner spPaperSize;
	private EditText etPaperWidth;
	private EditText etPaperHeight;
	private EditText etMarginTop;
	private EditText etMarginBottom;
	private EditText etMarginLeft;
	private EditText etMarginRight;
	private EditText etLPI;
	private EditText etDPI;
}
