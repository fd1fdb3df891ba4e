/*
 * Sends a byte buffer to a printer in an AsyncTask, writing either to a file, a TCP socket or a
 * Bluetooth RFCOMM socket, depending on the port type in the SetupPrint. doInBackground first
 * calls openPrinter, which sets streamOut. It then writes the buffer in chunks and can repeat the
 * whole print after asking the user. closePrinter releases the stream and sockets. closePrinter is
 * reached from the worker's finally block, from dialog cancellation and from onCancelled, so it is
 * synchronized and nulls each field after closing it. The worker and the UI thread share strMsg
 * and two volatile flags that pass the user's repeat answer back to the worker.
 */
package cz.zenrario.mobiles3;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;

class TaskPrint extends AsyncTask<Void, Integer, Void>
{
	//-----------------------------------------------------------------------------------------//
	static final int ERR_OPEN = -1;
	static final int ERR_PRINT = -2;
	static final int OPENING = 1;
	static final int PRINTING = 2;
	static final int FINISH = 3;
	static final int ASKREPEAT = 4;
	static final UUID BT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); // Well known SPP UUID
	
	//-----------------------------------------------------------------------------------------//
	private static boolean btPrefferVer1 = true;
	
	//-----------------------------------------------------------------------------------------//
	private ProgressDialog dlgProg = null;
	private OutputStream streamOut = null;
	private Socket cliSocket = null;
	private BluetoothSocket btSocket = null;
	private String strMsg = "";
	/**
	 * Set on the UI thread by the question's positive button and read by the worker after the
	 * question closes.
	 */
	private volatile boolean printRepeat = false;
	/**
	 * Set when the question dialog is dismissed, whatever the answer. The worker polls it to know
	 * the user has replied.
	 */
	private volatile boolean questionDone = false;
	private Context context = null;
	private SetupPrint setup = null;
	private byte[] data = null;
	
	//-----------------------------------------------------------------------------------------//
	public TaskPrint(Context context, SetupPrint setup, byte[] data)
	{
		this.context = context;
		this.setup = setup;
		this.data = data;
	}
	
	//-----------------------------------------------------------------------------------------//
	@Override
	protected Void doInBackground(Void... params) 
	{
		int pos=0, len;
		
		try
		{
			// openPrinter has already shown its own error when it returns false, so the task just
			// ends.
			if (!openPrinter()) return null;
			
			printRepeat = false;
			for (;;)
			{
				pos = 0;
				while (pos<this.data.length)
				{
					// Writes in chunks of at most 2048 bytes and pauses 150 ms after each. For
					// example, 5000 bytes go out as 2048, 2048 and 904, and the message shows 40%,
					// 81% and 100%, because integer division truncates.
					len = Math.min((1 << 11), this.data.length - pos);
					streamOut.write(this.data, pos, len); pos += len;
					synchronized (strMsg) {strMsg = String.format("%s \n%d %%", context.getString(R.string.msgPrinting), (pos * 100 / this.data.length));}
					publishProgress(PRINTING);
					Thread.sleep(150, 0);
				}
				streamOut.flush();
				
				//----------------------------------------//
				printRepeat = false;
				// Without the setup option the loop always runs once. With it, the worker blocks,
				// polling every 100 ms, until the dialog shown by ASKREPEAT is dismissed.
				if (setup.askPrintRepeat)
				{
					questionDone = false;
					publishProgress(ASKREPEAT);
					while (!questionDone) Thread.sleep(100);
				}
				// printRepeat was reset before the question, so only a positive click during this
				// round causes another print.
				if (!printRepeat) break;
				//----------------------------------------//
			}

			//----------------------------------------------//
			publishProgress(FINISH);
			//----------------------------------------------//
		}
		catch (Exception ex)
		{
			synchronized (strMsg) {strMsg = "" + ex.getMessage();}
			publishProgress(ERR_PRINT);
		}
		finally
		{
			// Runs on success, error and cancellation alike. Exceptions are swallowed so the task
			// still finishes.
			try {closePrinter();} catch (Exception ex) {}
		}
		
		return null;
	}
	
	//-----------------------------------------------------------------------------------------//
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	
		dlgProg = ProgressDialog.show(context, context.getString(R.string.app_name), context.getString(R.string.labelPrinting), true, true);
		dlgProg.setOnCancelListener(new DialogInterface.OnCancelListener() 
		{
			public void onCancel(DialogInterface dialog) 
			{
				// Closing the printer here, on the UI thread, interrupts a worker that is blocked
				// writing or connecting, and the worker then ends through its catch block.
				cancel(true); closePrinter();
			}
			
		});
		dlgProg.setOnDismissListener(new DialogInterface.OnDismissListener() 
		{
			public void onDismiss(DialogInterface dialog) 
			{
				// Clears the keep-screen-on flag that onPreExecute added, however the dialog is
				// closed.
				if (context instanceof Activity) ((Activity)context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);			
			}
		});
		if (context instanceof Activity) ((Activity)context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);			
	}
	
	//-----------------------------------------------------------------------------------------//
	@Override
	protected void onPostExecute(Void result)	
	{
		if (dlgProg!=null && dlgProg.isShowing()) dlgProg.dismiss();
	}
	
	//-----------------------------------------------------------------------------------------//
	@Override
	protected void onCancelled()
	{
		super.onCancelled();		
		closePrinter();
	}
	
	//-----------------------------------------------------------------------------------------//
	@Override
	protected void onProgressUpdate(Integer... values)
	{
		// After cancellation no further messages or questions appear. An ASKREPEAT dropped here is
		// never shown, so the worker depends on the closed stream to stop.
		if (values==null || values.length<1 || isCancelled()) {super.onProgressUpdate(values); return;}
		
		switch (values[0])
		{
			case ERR_OPEN: 		synchronized (strMsg) {GM.ShowError(context, String.format("%s\n\n%s", context.getString(R.string.errOpenPrn), strMsg));} break;
			case ERR_PRINT: 	synchronized (strMsg) {GM.ShowError(context, String.format("%s\n\n%s", context.getString(R.string.errPrint), strMsg));} break;
			case OPENING: 		dlgProg.setMessage(context.getString(R.string.msgPrinterOpening)); break;
			case PRINTING: 		synchronized (strMsg) {dlgProg.setMessage(strMsg);} break;
			case ASKREPEAT: 	
				GM.ShowQuestion(context, context.getString(R.string.msgConfirmPrintRetry), 
						new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {printRepeat = true;}},
						null, new DialogInterface.OnDismissListener() {public void onDismiss(DialogInterface dialog) {questionDone = true;}});
				break;
		}
	}

	//-----------------------------------------------------------------------------------------//
	private void connectBT(BluetoothAdapter ba, BluetoothDevice btDevice, boolean version1) throws Exception
	{
		// version1 chooses a socket to the SPP service UUID. The other kind uses a fixed RFCOMM
		// channel found by reflection. BTsecure chooses the secure or insecure variant in both
		// cases.
		if (version1)
		{
			// Socket to the SPP service record
			if (setup.BTsecure) btSocket = btDevice.createRfcommSocketToServiceRecord(BT_UUID);
			else btSocket = (BluetoothSocket) btDevice.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", new Class[]{UUID.class}).invoke(btDevice, BT_UUID);
		}
		else
		{
			// Socket to a fixed RFCOMM channel
			Method m;
			if (setup.BTsecure) m = btDevice.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
            else m = btDevice.getClass().getMethod("createInsecureRfcommSocket", new Class[]{int.class});
			btSocket = (BluetoothSocket) m.invoke(btDevice, 1); // channel 1
		}
		
		// Cancel discovery before connecting.
		ba.cancelDiscovery();
        // Blocks until the connection succeeds or throws. The exception goes to openPrinter's
        // retry loop.
        btSocket.connect();
	}
	
	//-----------------------------------------------------------------------------------------//
	boolean openPrinter()
	{
		int tries; 
		boolean version1;
		File root, f;
		Socket socket;
		BluetoothAdapter ba;
		BluetoothDevice btDevice;
		
		// Every false return from this method is preceded by an ERR_OPEN update with strMsg set.
		publishProgress(OPENING);
		
		try
		{
			switch (this.setup.portType)
			{
				case PortType.FILE:		
					root = Environment.getExternalStorageDirectory();
					// FileOutputStream replaces any existing Print.prn in the external storage
					// root.
					if (!root.canWrite()) {synchronized (strMsg) {strMsg = String.format("Cannot write file to storage card root (%s)!", root.toString());} publishProgress(ERR_OPEN); return false;}
					f = new File(root, "Print.prn");
					streamOut = new FileOutputStream(f);
					break;
					
				case PortType.IP:	
					socket = new Socket();					
					// The connect call has no timeout argument, so this thread waits until the OS
					// completes or refuses the connection.
					socket.connect(new InetSocketAddress(this.setup.IPaddr, this.setup.IPport));
					cliSocket = socket;
					streamOut = cliSocket.getOutputStream();
					break;
					
				case PortType.BT:
					// Gives the worker thread a Looper before the Bluetooth adapter is used, if it
					// has none yet.
					if (Looper.myLooper()==null) Looper.prepare(); 
					ba = BluetoothAdapter.getDefaultAdapter();
					// A missing or disabled adapter and a malformed address each fail at once,
					// with no retries.
					if (ba==null) {synchronized (strMsg) {strMsg = context.getString(R.string.errBluetooth);} publishProgress(ERR_OPEN); return false;}
					if (!ba.isEnabled()) {synchronized (strMsg) {strMsg = context.getString(R.string.errBluetooth);} publishProgress(ERR_OPEN); return false;}
					if (!BluetoothAdapter.checkBluetoothAddress(setup.BTaddr)) {synchronized (strMsg) {strMsg = context.getString(R.string.errBluetoothDevice);} publishProgress(ERR_OPEN); return false;}
					btDevice = ba.getRemoteDevice(setup.BTaddr);
					
					version1 = true;
					// Makes up to five attempts, tries 0 to 4, alternating between the two socket
					// kinds. When the stored preference is version1, tries 0, 2 and 4 use it.
					// Otherwise tries 1 and 3 do.
					for (tries=0; ; tries++) 
					{
						try
						{
							synchronized (strMsg) {strMsg = String.format("%s - %d/%d", context.getString(R.string.msgPrinterOpening), tries+1, 5);}
							publishProgress(PRINTING);

							// Closes a socket left by a failed attempt before a new one is
							// created.
							if (btSocket!=null) {try {btSocket.close();} catch (Exception e2) {} btSocket = null;}

							version1 = (btPrefferVer1 ? (tries % 2 == 0) : (tries % 2 != 0)); 
							connectBT(ba, btDevice, version1);					
							btPrefferVer1 = version1;
							
							break; // connected OK
						}
						catch (Exception ex) 
						{
							// Sleep a moment...
							if (tries>=4) throw ex; // give up
							// Waits 1.5 s between attempts. The fifth failure is rethrown to the
							// outer catch, which reports ERR_OPEN.
							Thread.sleep(1500);
						}
					}
					streamOut = btSocket.getOutputStream();
					break;
					
				default: 
					// Any port type other than FILE, IP or BT ends here.
					synchronized (strMsg) {strMsg = String.format("Internal ERROR: unsupported port type required (%d)!", this.setup.portType);} 
					publishProgress(ERR_OPEN); 
					return false;
			}
		}
		catch (Exception ex) 
		{
			synchronized (strMsg) {strMsg = "" + ex.getMessage();}
			publishProgress(ERR_OPEN);
			return false;
		}
		
		return true;
	}

	//-----------------------------------------------------------------------------------------//
	synchronized void closePrinter()
	{
		// Each resource is closed independently, so a failure on one does not skip the others.
		// Nulling them makes repeated calls do nothing.
		if (streamOut!=null) try {streamOut.flush(); streamOut.close();} 
			catch (IOException exc) {synchronized (strMsg) {strMsg = "Closing printer stream failed!\n" + exc.getMessage();} publishProgress(ERR_PRINT);}
		streamOut = null;
	
		if (cliSocket!=null) try {cliSocket.close();} catch (IOException exc) {synchronized (strMsg) {strMsg = "Closing printer socket failed!\n" + exc.getMessage();} publishProgress(ERR_PRINT);}
		cliSocket = null;

		if (btSocket!=null) {try {btSocket.close();} catch (IOException exc) {synchronized (strMsg) {strMsg = "Closing printer bluetooth failed!\n" + exc.getMessage();} publishProgress(ERR_PRINT);}} 
		btSocket = null;
	}
	
	//-----------------------------------------------------------------------------------------//
}
