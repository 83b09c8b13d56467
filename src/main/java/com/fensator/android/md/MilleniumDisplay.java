/*
 * Mirrors a remote four-line text display over Bluetooth and forwards button touches back to it.
 * The activity connects a BluetoothSerialService to a saved or user-chosen device. It decodes
 * incoming screen frames into four 18-character lines plus indicator images, and passes button
 * touches to ServiceM3 through its frame handler. Serial service events arrive on mHandlerBT,
 * which acknowledges each frame by posting MESSAGE_ACQ_OK or MESSAGE_ACQ_NOK to mHandlerTrame,
 * retries failed connections and reopens DeviceListActivity when none can be made. onCreate must
 * build mSerialService and mServiceM3 before onResume calls InitBluetooth; onPause, onStop and
 * onDestroy stop the service and set mdestroy. Dialogs cover the first-run licence, Bluetooth
 * enabling, pairing and exit, and the first window focus change scales the whole layout once.
 */
package com.fensator.android.md;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fensator.mdlite.R;

public class MilleniumDisplay extends Activity implements View.OnTouchListener,
		View.OnClickListener {

	// Debugging
	private static final String TAG = "MilleniumDisplay";
	private static final boolean D = true;

	/**
	 * Set after the first focus change so the layout is scaled only once; scaling again would
	 * multiply every size by scale a second time.
	 */
	private boolean scalingComplete = false;
	/**
	 * Smaller of the width and height ratios computed by scaleContents. It is static so the static
	 * scaleViewAndChildren can read it, and that method uses it for every dimension.
	 */
	static float scale;
	/**
	 * True until the first MESSAGE_READ after a connection shows the "connected to" toast.
	 * MESSAGE_TOAST and each stopping lifecycle method set it back, so the next connection shows
	 * the toast again.
	 */
	private boolean isConnectionToastRdy = true;
	/**
	 * Records that a connecting progress dialog was requested, so repeated connect attempts do not
	 * open a new ProgressDialog each time.
	 */
	private boolean isProgressDialogEnabled = false;
	/**
	 * Set when the Bluetooth-refused dialog is built; while it is true, InitBluetooth shows that
	 * dialog again instead of offering to enable Bluetooth.
	 */
	private boolean isBluetoothOff = false;
	/**
	 * True while the pairing dialog is pending; it suppresses the connected toast and keeps
	 * InitBluetooth from opening the progress dialog.
	 */
	private boolean isPairing = false;
	/**
	 * True while an exit dialog opened from the device list flow is pending, with the same
	 * suppression as isPairing.
	 */
	private boolean isExiting = false;
	/**
	 * Lets only the first state-4 message open the device list; later state-4 messages just stop
	 * the service.
	 */
	private boolean firstRun = true;
	private boolean mdestroy = false;
	/**
	 * True at the start of an automatic reconnect cycle. The error branch shows the toast and
	 * opens the progress dialog only while it is true, then clears it.
	 */
	private boolean FirstTry = true;
	/**
	 * Counts automatic reconnect attempts to mDerniereAdresse after connection errors, up to
	 * MAX_BT_CONNECT_TRY (20). It is reset on a successful connection or when the cap is reached.
	 */
	private int NbrBtConnectTry = 0;
	private static final int MAX_BT_CONNECT_TRY = 20;
	public static final String DEVICE_NAME = "device_name";
	public static final String DEVICE_ADDRESS = "device_address";
	/**
	 * Counts retries of a connection the user picked when the service reports no connection error.
	 * After 20 retries the next failure gives up and reopens the device list.
	 */
	public int nbrTry = 0;
	/**
	 * Set when a device is chosen in the device list; it selects the manual retry branch of
	 * MESSAGE_TOAST and is cleared once connected or after giving up.
	 */
	public boolean Click_connection = false;
	private ProgressDialog progressDialog;

	/**
	 * Set when the Connect menu item stops the service itself, so the disconnect message that
	 * follows does not open the device list a second time; that message clears it.
	 */
	private boolean callMenu;

	// Requests
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;

	// Message types and key names used by the Bluetooth Handler
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final String TOAST = "toast";
	private static final String VIBRATE = "vibrate";

	// Message types of the Bluetooth Handler and of the frame Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	/**
	 * Posted by onTouch to mHandlerTrame after each button event.
	 */
	public static final int TRAME_WRITE = 4;
	public static final int TRAME_READ = 5;

	/**
	 * Result code from the device list that leads straight to the exit dialog.
	 */
	public static final int RESULTCODE_FINISH_DEVICELIST = 255;

	// Name of the connected device
	private String mConnectedDeviceName = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Static so the progress dialog's button listeners can reach it through the class name;
	 * onCreate replaces it each time the activity is created.
	 */
	private static BluetoothSerialService mSerialService = null;
	private static ServiceM3 mServiceM3 = null;
	Handler mHandlerTrame;

	public static final String trameread = "com.fensator.android.md.trameread";
	public static final String tramewrite = "com.fensator.android.md.tramewrite";
	public static byte[] tramereadreponse = { 0 };
	byte[] bwrite;
	byte[] bread;
	private Button mButton1;
	private Button mButton2;
	private Button mButton3;
	private Button mButton4;
	private Button mButton5;
	private Button mButton6;
	/**
	 * Created in InitUI around the six buttons; onTouch passes every touch on those buttons to it.
	 */
	private static GestionBouton mGestionBouton = null;

	/**
	 * Taken from the options menu when it is first built and null until then; STATE_NONE resets
	 * its icon and title to the connect state.
	 */
	private MenuItem mMenuItemConnect = null;

	private TextView mTextLigne1;
	private TextView mTextLigne2;
	private TextView mTextLigne3;
	private TextView mTextLigne4;
	String tramereadstring;
	String tramewritestring;

	private ImageView mImageDanger;
	private ImageView mImageEcran;
	private ImageView mImageCle;
	private ImageView mImageSegment;

	String Slin1 = "00000000000000000000000000000000";
	String Slin2 = "00000000000000000000000000000000";
	String Slin3 = "00000000000000000000000000000000";
	String Slout1 = "00000000000000000000000000000000";
	String Slout2 = "00000000000000000000000000000000";
	String Slout3 = "00000000000000000000000000000000";

	/**
	 * onCreate loads it from PREFS_NAME, with "nothing" when no address was saved. That value
	 * fails checkBluetoothAddress, so the automatic reconnect branch skips it, and
	 * onActivityResult tests for it explicitly.
	 */
	private String mDerniereAdresse = "";
	private SharedPreferences mPrefs;

	public static final String PREFS_NAME = "MyPrefsFile";

	private Intent mDeviceListIntent;

	/**
	 * Last screen text that was not blank. A blank frame redraws the four lines from it, so it
	 * must hold at least 72 characters for substring(54, 72).
	 */
	private String SauveEcran = "                                                                                         ";

	/**
	 * The screen holds 72 characters, four lines of 18; index 73 of the decoded buffer carries the
	 * segment value.
	 */
	private int C_MAX_CHAR_DISPLAY_72 = 72;
	private int C_MAX_CHAR_DISPLAY_73 = 73;

	private String MES_ACQ_INHIBE = ":011000006C000281\r\n";
	private String MES_ACQ_BOUTON = ":011000006F4E0131\r\n";

	private TextView mPlus;
	private TextView mMoins;
	private TextView mESC;
	private TextView mOk;

	private TextView mA;
	private TextView mB;

	private Button mMenu;
	/**
	 * Guards InitBluetooth so its body runs only once until onStart or a successful enable request
	 * clears the flag.
	 */
	private boolean mEnablingBT ;   /* bluetooth off management */
	/**
	 * Vibrate preference, read in onCreate and onResume; it is static so other classes can read it
	 * through getVibrate.
	 */
	private static boolean mVibrate = true;
	private static final int DIALOG_FINISH_ID = 0;
	private static final int DIALOG_LICENCE_ID = 1;
	private static final int DIALOG_BTPAIRING_ID = 2;
	private static final int DIALOG_BTREQUESTCANCELED_ID = 3;
	private static final int DIALOG_FINISH_DEVICELIST_ID = 5;
	private static final int DIALOG_ENABLING_BT = 6 ;
	/**
	 * True when the app name contains "Lite"; it disables buttons 3 and 6 and the ESC/OK menu
	 * item.
	 */
	private static boolean isLiteVersion = false;
	/**
	 * Set by onBackPressed and cleared at the start of each onActivityResult. While it is set, the
	 * disconnect branch and the exit dialog's No button do not reopen the device list.
	 */
	private boolean backToMenu;

	/**
	 * Stores the address under "DerniereAdresse" in PREFS_NAME, where onCreate reads it back, and
	 * updates the in-memory copy so the retry logic uses it at once.
	 */
	private void saveAdress(String adress) {

		// We need an Editor object to make preference changes.
		// All objects are from android.context.Context
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("DerniereAdresse", adress);

		mDerniereAdresse = adress;

		// Commit the edits!
		editor.commit();

	}

	// The Handler that gets information back from the BluetoothService
	private final Handler mHandlerBT = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MESSAGE_STATE_CHANGE:
				// arg1 is the serial service state. STATE_CONNECTED marks a completed connection and
				// resets the retry counters. 4 is also posted by InitBluetooth when the saved device
				// is not bonded or its address is invalid.
				switch (msg.arg1) {
				// A successful connection ends both the automatic and the manual retry loops and
				// closes the progress dialog.
				case BluetoothSerialService.STATE_CONNECTED:

					FirstTry = true;
					mSerialService.setmConnectionError(false);

					NbrBtConnectTry = 0;
					Click_connection = false;

					if (progressDialog.isShowing() == true) {

						progressDialog.cancel();
						isProgressDialogEnabled = false;
					}
					break;
				case 4:
					if (mSerialService != null)
						mSerialService.stop();
					// Only the first state-4 message opens the device list, so repeated failures
					// of the saved address do not stack list activities.
					if (firstRun) {
						firstRun = false;
						// Launch the DeviceListActivity to see devices and do
						// scan
						startActivityForResult(mDeviceListIntent,
								REQUEST_CONNECT_DEVICE);
					}
					break;
				// An idle service puts the menu item back to its connect icon and title.
				case BluetoothSerialService.STATE_NONE:
					if (mMenuItemConnect != null) {
						mMenuItemConnect
								.setIcon(android.R.drawable.ic_menu_search);
						mMenuItemConnect.setTitle(R.string.connect);
					}
					break;
				}
				break;

			// Posted when a connection fails or is lost. The screen shows the disconnect text and
			// all six buttons are set to false. The connection error flag, Click_connection and
			// the lifecycle flags then decide between retrying and reopening the device list.
			case MESSAGE_TOAST:

				mTextLigne1.setText("                  ");
				mTextLigne2.setText("                  ");
				mTextLigne3.setText(R.string.disconnectl1);
				mTextLigne4.setText(R.string.disconnectl2);
				mGestionBouton.setBouton1(false);
				mGestionBouton.setBouton2(false);
				mGestionBouton.setBouton3(false);
				mGestionBouton.setBouton4(false);
				mGestionBouton.setBouton5(false);
				mGestionBouton.setBouton6(false);

				isConnectionToastRdy = true;
				// Connection error path: automatic reconnect to the saved address.
				if (mSerialService.ismConnectionError() == true) {

					if (FirstTry == true)
						Toast.makeText(getApplicationContext(),
								msg.getData().getString(TOAST), Toast.LENGTH_SHORT)
								.show();

					// Retry while the saved address is valid, this is either the first attempt or
					// the progress dialog is still open, and fewer than 20 attempts were made.
					// Example: after 20 failures NbrBtConnectTry is 20, so the test fails and the
					// else branch resets the counters and opens the device list.
					if (BluetoothAdapter
							.checkBluetoothAddress(mDerniereAdresse)
							&& (progressDialog.isShowing() == true || FirstTry == true)
							&& NbrBtConnectTry < MAX_BT_CONNECT_TRY) {

						if (FirstTry == true && isProgressDialogEnabled == false) {
							showProgressDialog();
							isProgressDialogEnabled = true;
						}

						BluetoothDevice device = mBluetoothAdapter
								.getRemoteDevice(mDerniereAdresse);
						mSerialService.connect(device);
						NbrBtConnectTry++;
					}

					else {
						Toast.makeText(getApplicationContext(),
								msg.getData().getString(TOAST), Toast.LENGTH_SHORT).show();
						NbrBtConnectTry = 0;
						FirstTry = true;

						if (progressDialog.isShowing() == true) {
							progressDialog.cancel();
							isProgressDialogEnabled = false;
						}

						if (mSerialService != null)
							mSerialService.stop();
						// Launch the DeviceListActivity to see devices and do
						// scan
						startActivityForResult(mDeviceListIntent,
								REQUEST_CONNECT_DEVICE);
					}
					// Later failures in the same cycle skip the toast and continue only while the
					// progress dialog stays open.
					FirstTry = false;
				}

				else{

					// Retry the connection chosen by the user
					if (Click_connection == true)
					{
						
						// Example: with nbrTry at 20, the next failure closes the dialog, shows
						// the message with "PLEASE RETRY", reopens the device list and resets the
						// count.
						if (nbrTry >= MAX_BT_CONNECT_TRY) {

							if (progressDialog.isShowing() == true) {
								progressDialog.cancel();
								isProgressDialogEnabled = false;
							}

							Toast.makeText(
									getApplicationContext(),
									msg.getData().getString(TOAST)
											+ "\n PLEASE RETRY",
									Toast.LENGTH_SHORT).show();
							Click_connection = false;
							startActivityForResult(mDeviceListIntent,
									REQUEST_CONNECT_DEVICE);
							nbrTry = 0;
						}
						else {
							nbrTry++;
							// mDerniereAdresse holds the device picked in the list, because
							// onActivityResult saved it before connecting.
							BluetoothDevice device = mBluetoothAdapter
									.getRemoteDevice(mDerniereAdresse);

							if (mSerialService != null) {

								if (isProgressDialogEnabled == false) {
									showProgressDialog();
									isProgressDialogEnabled = true;
								}

								mSerialService.connect(device);
							}
						}
					}
					
					else {

						// Neither retry applies. The device list reopens only while the activity
						// is in the foreground and the disconnect came from neither Back nor the
						// Connect menu item.
						if (progressDialog.isShowing() == true) {

							progressDialog.cancel();
							isProgressDialogEnabled = false;
						}

						// We close activity in case of press exit button
						if ((mdestroy == false) && (backToMenu == false)&& (callMenu == false)) {
							// Launch the DeviceListActivity to see devices and do
							// scan
							startActivityForResult(mDeviceListIntent,
									REQUEST_CONNECT_DEVICE);
						}
						// The Connect menu item's guard applies to one disconnect only.
						callMenu = false;
					}
				}
				
				break;
			// arg1 is the number of valid bytes in obj. The frame becomes a string of that length
			// and is classified by length alone: 19, 167 or anything else.
			case MESSAGE_READ:

				if ((isConnectionToastRdy == true) && (isPairing == false) 
					&& (isExiting == false)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.connected_to) + " "
									+ mConnectedDeviceName, Toast.LENGTH_SHORT)
							.show();
					isProgressDialogEnabled = false;

					isConnectionToastRdy = false;
				}

				byte[] readBuf = (byte[]) msg.obj;
				// Uses the platform default charset; the frames handled here are ASCII hex text.
				String strMsg = new String(readBuf, 0, msg.arg1);

				// 19 is the length of both acknowledgement strings: 17 characters plus CR LF. A
				// recognised acknowledgement sends MESSAGE_ACQ_OK to the frame handler; any other
				// 19-character frame sends MESSAGE_ACQ_NOK.
				if (msg.arg1 == 19) {
					if (strMsg.compareTo(MES_ACQ_INHIBE) == 0) {

						mHandlerTrame.obtainMessage(ServiceM3.MESSAGE_ACQ_OK, -1, -1, -1)
								.sendToTarget();
						Log.d(TAG,
								"Acquitement du message inhibition et desinihibition du chien de garde");

					} else if (strMsg.compareTo(MES_ACQ_BOUTON) == 0) {
						mHandlerTrame.obtainMessage(ServiceM3.MESSAGE_ACQ_OK, -1, -1, -1)
								.sendToTarget();
						Log.d(TAG, "Acquitement du message boutons");
					}

					else {
						mHandlerTrame.obtainMessage(ServiceM3.MESSAGE_ACQ_NOK, -1, -1, -1)
								.sendToTarget();
						Log.d(TAG, "MESSAGE_ACQ_NOK");
					}
				} else if (msg.arg1 == 167) // Acquitement lecture écran
				{
					Log.d(TAG, "Acquitement du message lecture ecran");

					mHandlerTrame.obtainMessage(ServiceM3.MESSAGE_ACQ_OK, -1, -1, -1).sendToTarget();
					String buf = new String();

					int nombreEspaces = 0;
					
					// Decodes two hex digits per character, from position 7 up to the last 11
					// characters. A 167-character frame gives i = 7, 9, ..., 155, which is 75
					// decoded characters; characters 0 to 71 are the four lines. Example: the pair
					// "41" gives 4*16+1 = 65, which is 'A'.
					for (int i = 7; i < strMsg.length() - 11; i += 2) {
						int value = HextoDec(strMsg.charAt(i)) * 16
								+ HextoDec(strMsg.charAt(i + 1));
						buf += (char) value;
						if (value == 32)// Space character
							nombreEspaces++;

					}

					// PosSegment is the decoded byte value at index 73, not a digit parsed from
					// text. Only 0, 9, 18 and 36 change the image; any other value leaves it as it
					// was.
					int PosSegment = buf.charAt(C_MAX_CHAR_DISPLAY_73);
					// These three bytes are read raw from the frame, past the decoded range, so
					// the bit tests below apply to character codes. Example: '1' (0x31) has bit 0
					// set and '0' (0x30) does not.
					int PosDanger = readBuf[157];
					int PosEcran = readBuf[160];
					int PosCle = readBuf[159];

					// A blank screen keeps the last displayed text
					if (nombreEspaces == C_MAX_CHAR_DISPLAY_72|| nombreEspaces == C_MAX_CHAR_DISPLAY_73) 
					{
						mTextLigne1.setText(SauveEcran.substring(0, 18));
						mTextLigne2.setText(SauveEcran.substring(18, 36));
						mTextLigne3.setText(SauveEcran.substring(36, 54));
						mTextLigne4.setText(SauveEcran.substring(54, 72));
					} 
					else 
					{
						mTextLigne1.setText(buf.substring(0, 18));
						mTextLigne2.setText(buf.substring(18, 36));
						mTextLigne3.setText(buf.substring(36, 54));
						mTextLigne4.setText(buf.substring(54, 72));
						// The whole decoded buffer is kept, but only characters 0 to 71 are read
						// back from it.
						SauveEcran = buf;
					}

					// display led danger level
					if ((PosDanger & 0x01) != 0) {
						mImageDanger.setVisibility(View.VISIBLE);
					} else {
						mImageDanger.setVisibility(View.INVISIBLE);
					}
					// display led allument ecran
					if ((PosEcran & 0x01) != 0) {
						mImageEcran.setVisibility(View.VISIBLE);
					} else {
						mImageEcran.setVisibility(View.INVISIBLE);
					}
					// display led key (PC mode)
					if ((PosCle & 0x08) != 0) {
						mImageCle.setVisibility(View.VISIBLE);
					} else {
						mImageCle.setVisibility(View.INVISIBLE);
					}

					switch (PosSegment) {
					case 0:
						mImageSegment.setVisibility(View.INVISIBLE);
						break;
					case 9:
						mImageSegment.setImageResource(R.drawable.camembert_3);
						mImageSegment.setVisibility(View.VISIBLE);
						break;
					case 18:
						mImageSegment.setImageResource(R.drawable.camembert_2);
						mImageSegment.setVisibility(View.VISIBLE);
						break;
					case 36:
						mImageSegment.setImageResource(R.drawable.camembert_1);
						mImageSegment.setVisibility(View.VISIBLE);
						break;
					}
				}

				else {
					// Frames of any other length are rejected so the frame handler can react to a
					// bad reply.
					mHandlerTrame.obtainMessage(ServiceM3.MESSAGE_ACQ_NOK, -1, -1, -1).sendToTarget();
				}

				break;

			// The display name is looked up in PREFS_NAME under the device address, falling back
			// to the name sent by the service, so a name stored under that address overrides it.
			// The frame handler then gets MESSAGE_ACQ_OK.
			case MESSAGE_DEVICE_NAME:
				// save the connected device's name
				if (progressDialog.isShowing() == true) {
					progressDialog.cancel();
					isProgressDialogEnabled = false;
				}

				SharedPreferences settings = getSharedPreferences(PREFS_NAME,
						0);

				mConnectedDeviceName = settings.getString(msg.getData()
						.getString(DEVICE_ADDRESS), msg.getData().getString(
						DEVICE_NAME));
				mHandlerTrame.obtainMessage(ServiceM3.MESSAGE_ACQ_OK, -1, -1, -1)
						.sendToTarget();

				break;

			}
		}
	};

	public Handler getHandlerBT() {
		return mHandlerBT;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		isLiteVersion = getString(R.string.app_name).contains("Lite");
		
		callMenu = false;
		
		mPrefs = PreferenceManager
				.getDefaultSharedPreferences(MilleniumDisplay.this);
		readPrefs();
		updatePrefs();

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mSerialService = new BluetoothSerialService(this, mHandlerBT);

		mServiceM3 = new ServiceM3(this, mSerialService, mGestionBouton);
		mHandlerTrame = mServiceM3.getHandlerTrame();
		
		/* Get the derniere adress used */
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		// "nothing" marks that no device was ever saved; onActivityResult compares against it.
		mDerniereAdresse = settings.getString("DerniereAdresse", "nothing");

		/* Initialize the Intent */
		mDeviceListIntent = new Intent(this, DeviceListActivity.class);

		InitUI();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (!scalingComplete) {
			scaleContents(findViewById(R.id.RelativeLayout1),
					findViewById(R.id.container));
			scalingComplete = true;
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Clears the guard so the InitBluetooth call in the following onResume runs its body
		// again.
		mEnablingBT = false;

	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		/* Send trame to m3 */
		mGestionBouton.GestionBoutonEvent(v, event);
		mHandlerTrame.obtainMessage(TRAME_WRITE, -1, -1,
				-1).sendToTarget();
		return true;
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		mdestroy = false;
		
		// The licence dialog's accept button stores App_first_open as false and calls
		// InitBluetooth, so later launches go straight to InitBluetooth.
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		// afin de tester si l'application est lancée pour la première fois ou
		// non
		if (!prefs.getBoolean("App_first_open", true)) {
			InitBluetooth();

		} else {
			this.showDialog(DIALOG_LICENCE_ID);

		}

		/* Get the vibrate preference */
		readPrefs();
		updatePrefs();

	}

	@Override
	public void onPause() {
		super.onPause();
		// While paused, the no-error disconnect branch does not reopen the device list; onResume
		// allows it again.
		mdestroy = true;
		isConnectionToastRdy = true;

		isProgressDialogEnabled = false;

		mSerialService.stop();
	}

	@Override
	public void onStop() {
		// Same reset as onPause, so each way of leaving the foreground leaves the service stopped
		// and the toast and progress flags ready for the next connection.
		super.onStop();
		mdestroy = true;

		isConnectionToastRdy = true;
		isProgressDialogEnabled = false;

		mSerialService.stop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mdestroy = true;
		isConnectionToastRdy = true;

		isProgressDialogEnabled = false;

		mSerialService.stop();
	}

	/* Menu configuration */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Items are taken by position in option_menu: 0 is the connect item and 3 the ESC/OK item,
		// so reordering the menu resource changes which items these refer to.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_menu, menu);
		mMenuItemConnect = menu.getItem(0);
		MenuItem mMenuItemEscOk = menu.getItem(3);
		
		// ESC/OK buttton disabled for Lite Version
		mMenuItemEscOk.setEnabled(!isLiteVersion);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.connect:
			// Launch the DeviceListActivity to see devices and do scan
			mSerialService.setmConnectionError(false);
			mSerialService.stop();
			startActivityForResult(mDeviceListIntent, REQUEST_CONNECT_DEVICE);
			callMenu = true;
			break;
		case R.id.preferences:
			doPreferences();
			break;
		case R.id.about: {
			Intent aboutIntent = new Intent(this, About.class);
			startActivity(aboutIntent);
			break;
		}
		case R.id.doublebutton:
			doublebutton();
			break;
		case R.id.quit:
			showDialog(DIALOG_FINISH_ID);
			break;
		}

		return true;
	}

	/**
	 * Queues ten writes of button code 9 followed by one of 0 through ServiceM3.writeBufferButton;
	 * the ESC/OK menu item calls it.
	 */
	private void doublebutton() {

		ServiceM3.writeBufferButton(9);
		ServiceM3.writeBufferButton(9);

		ServiceM3.writeBufferButton(9);
		ServiceM3.writeBufferButton(9);

		ServiceM3.writeBufferButton(9);
		ServiceM3.writeBufferButton(9);

		ServiceM3.writeBufferButton(9);
		ServiceM3.writeBufferButton(9);

		ServiceM3.writeBufferButton(9);
		ServiceM3.writeBufferButton(9);

		ServiceM3.writeBufferButton(0);
	}

	private void doPreferences() {
		startActivity(new Intent(this, TermPreferences.class));
	}

	/**
	 * Creates a fresh non-cancelable, indeterminate dialog on every call and stores it in
	 * progressDialog, which the handler checks with isShowing. The neutral button clears the
	 * connection error flag before stopping the service, so the disconnect that follows does not
	 * retry; the negative button ends the whole process.
	 */
	public void showProgressDialog() {

		progressDialog = new ProgressDialog(this);

		progressDialog.setButton(ProgressDialog.BUTTON_NEUTRAL,
				getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();

						// We cancel automatic reconnection
						if (MilleniumDisplay.mSerialService != null) {
							MilleniumDisplay.mSerialService
									.setmConnectionError(false);
							MilleniumDisplay.mSerialService.stop();
							progressDialog.cancel();
						}

					}
				});

		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
				getString(R.string.exit),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
						System.exit(0);
					}
				});

		progressDialog.setTitle(getString(R.string.connecting_title));
		progressDialog.setMessage(getString(R.string.connecting_text));
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		progressDialog.show();
	}

	/**
	 * Runs at most once per guard cycle. With Bluetooth disabled it shows the enabling dialog, or
	 * the refusal dialog after a refusal. With Bluetooth enabled and the service idle, it connects
	 * the saved device or posts state 4 so the handler opens the device list.
	 */
	public void InitBluetooth() {

		// We want to treat onActivityResult callback only once, so we check if
		// there is an enabling process started elsewhere
		if (!mEnablingBT) {
			mEnablingBT = true;

			// Bluetooth is supported but disabled
			if ((mBluetoothAdapter != null) && (!mBluetoothAdapter.isEnabled())) {

				if (!isBluetoothOff) {

					this.showDialog(DIALOG_ENABLING_BT);
				} else {

					this.showDialog(DIALOG_BTREQUESTCANCELED_ID);
				}
			}

			else/* Bluetooth enabled */
			{
				// A new connection starts only from an idle service (STATE_NONE). A bonded saved
				// device is connected directly; otherwise state 4 is posted so the handler opens
				// the device list.
				if (mBluetoothAdapter != null
						&& mSerialService.getState() == BluetoothSerialService.STATE_NONE) {

					BluetoothDevice device = null;

					try {

						device = mBluetoothAdapter
								.getRemoteDevice(mDerniereAdresse);

						// Only a bonded device is connected directly; the progress dialog is
						// skipped while the pairing or exit dialogs are pending, so they are not
						// covered.
						if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
							if ((isProgressDialogEnabled == false)
									&& (isPairing == false)
									&& (isExiting == false)) {
								showProgressDialog();
								isProgressDialogEnabled = true;
							}
							mSerialService.connect(device);
						} else {

							mHandlerBT
									.obtainMessage(
											MilleniumDisplay.MESSAGE_STATE_CHANGE,
											4,
											-1).sendToTarget();
						}

					} catch (IllegalArgumentException e) /*
					 * Case where
					 * devie address
					 * is null /
					 * incorrect
					 */
					{

						mHandlerBT.obtainMessage(MilleniumDisplay.MESSAGE_STATE_CHANGE,
								4, -1)
								.sendToTarget();
					}
				}
			}

			// If the adapter is null, then Bluetooth is not supported
			if (mBluetoothAdapter == null) {
				Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
				finish();
			}

			// Start the service if it is idle
			if (mSerialService != null
					&& mSerialService.getState() == BluetoothSerialService.STATE_NONE)
				mSerialService.start();
		}
	}


	/**
	 * Converts one hex digit to its value: characters up to '9' (0x39) subtract '0', and anything
	 * higher subtracts 'A' and adds 10. Examples: '7' gives 7 and 'C' gives 12.
	 */
	private byte HextoDec(char in) {
		byte result;

		if (in <= 0x39) {
			result = (byte) (in - 0x30);
		} else {
			result = (byte) ((in - 0x41) + 10);

		}

		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		backToMenu = false;

		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:
		case 5:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == RESULT_OK) {
				// Get the device MAC address
				String address = data.getExtras().getString(
						DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				// Get the BluetoothDevice object

				BluetoothDevice device = mBluetoothAdapter
						.getRemoteDevice(address);
				// Attempt to connect to the device
				if (isProgressDialogEnabled == false) {
					showProgressDialog();
					isProgressDialogEnabled = true;
				}

				Click_connection = true;
				saveAdress(address);
				mSerialService.connect(device);

			}

			else if (resultCode == 1) {

				isPairing = true;
				showDialog(DIALOG_BTPAIRING_ID);
			}

			else if (resultCode == RESULT_CANCELED) {

				// For RESULT_CANCELED, the saved device is reconnected if it is still bonded;
				// otherwise the user is offered to exit.
				if (mDerniereAdresse.equals("nothing") == false) {

					BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mDerniereAdresse);
					if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
						isExiting = true;
						showDialog(DIALOG_FINISH_DEVICELIST_ID);
					}

					else {
						if (BluetoothAdapter.checkBluetoothAddress(mDerniereAdresse)) {
							device = mBluetoothAdapter.getRemoteDevice(mDerniereAdresse);

							if (isProgressDialogEnabled == false) {
								showProgressDialog();
								isProgressDialogEnabled = true;
							}
							mSerialService.connect(device);
						}
					}
				} else {
					isExiting = true;
					showDialog(DIALOG_FINISH_DEVICELIST_ID);
				}
			} else if (resultCode == RESULTCODE_FINISH_DEVICELIST) {
				isExiting = true;
				showDialog(DIALOG_FINISH_DEVICELIST_ID);
			}
			break;

		case REQUEST_ENABLE_BT:
			// A refused enable request shows the final dialog, whose only button finishes the
			// activity; success clears the guard so InitBluetooth can run again.
			if (resultCode != RESULT_OK) {
				showDialog(DIALOG_BTREQUESTCANCELED_ID);
			} else if (resultCode == RESULT_OK) {
				mEnablingBT = false;
			}

			break;

		}
	}

	private void readPrefs() {
		// Reads from the default shared preferences and keeps the current value when the key is
		// missing.
		mVibrate = mPrefs.getBoolean(VIBRATE, mVibrate);
	}

	public static boolean getVibrate() {
		return mVibrate;
	}

	private void updatePrefs() {

		DisplayMetrics metrics = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(metrics);
	}

	public void onClick(View v) {
		// The on-screen menu button opens the same options menu as the hardware key.
		if (v == mMenu) {

			openOptionsMenu();
	
		}
	}

	/* Overload the Dialog button clic event */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		final int DialogId = id;
		
		switch (id) {
		case DIALOG_FINISH_ID:
		case DIALOG_FINISH_DEVICELIST_ID: {

			AlertDialog.Builder AppfinishDialog = new AlertDialog.Builder(this);
			AppfinishDialog
					.setMessage(R.string.exit_text)
					.setCancelable(false)
					.setTitle(R.string.exit_title)
					.setIcon(R.drawable.icon)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									isExiting = false;
									finish();
								}
							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								// Only the device-list variant reacts to No. It returns to the
								// device list unless the dialog came from the Back key, and then
								// the user stays on the display.
								public void onClick(DialogInterface dialog,
										int which) 
								{
									// Back to the Device List Activity when
									// exiting from it was refused

									if (DialogId == DIALOG_FINISH_DEVICELIST_ID) {
										isExiting = false;
										/* User CANCEL exit the applcation */
										if (backToMenu == false){
											if (mSerialService != null)
												mSerialService.stop();
											startActivityForResult(mDeviceListIntent,REQUEST_CONNECT_DEVICE);
										}

									}
								}
							});
			dialog = AppfinishDialog.create();
		}

			break;
		case DIALOG_LICENCE_ID: {
			AlertDialog.Builder LicenceDialog = new AlertDialog.Builder(this);
			LicenceDialog
					.setMessage(R.string.license_text)
					.setCancelable(false)
					.setTitle(R.string.license_title)
					.setIcon(R.drawable.icon)
					.setPositiveButton(R.string.btlicenseaccept,
							new DialogInterface.OnClickListener() {
								// Storing App_first_open as false makes later onResume calls skip
								// this dialog and go straight to InitBluetooth.
								public void onClick(DialogInterface dialog,
										int id) {
									getSharedPreferences(PREFS_NAME, 0)
											.edit()
											.putBoolean("App_first_open", false)
											.commit();
									InitBluetooth();
								}
							})
					.setNegativeButton(R.string.btlicensedenied,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							});
			dialog = LicenceDialog.create();
		}

			break;

		case DIALOG_BTPAIRING_ID: {
			try {
				AlertDialog.Builder BtPairingDialog = new AlertDialog.Builder(this);
				BtPairingDialog
						.setTitle(R.string.bt_pairing_title)
						.setMessage(getString(R.string.bt_pairing_text))
						.setCancelable(false)
						.setIcon(R.drawable.icon)
						.setPositiveButton(
								getString(R.string.bt_bluetooth_pairing),
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int id) {
										isPairing = false;
										startActivity(new Intent(
												android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));

									} // Bouton positif
								})
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

										// Cancelling pairing stops any connection attempt and goes
										// back to the device list for another choice.
										if (mSerialService != null)
											mSerialService.stop();
										isPairing = false;
										// Launch the DeviceListActivity to see
										// devices and do scan
										startActivityForResult(
												mDeviceListIntent,
												REQUEST_CONNECT_DEVICE);

									} // Bouton négatif
								});
				dialog = BtPairingDialog.create();
			} catch (Exception e) 
			{
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG);
			}
		}
			break;

		case DIALOG_BTREQUESTCANCELED_ID: {
			// Set only when this dialog is first built, because showDialog reuses a created
			// dialog.
			isBluetoothOff = true;

			AlertDialog.Builder BtRequestDialog = new AlertDialog.Builder(this);
			BtRequestDialog
					.setMessage(R.string.bt_request_text)
					.setCancelable(false)
					.setTitle(R.string.bt_request_title)
					.setIcon(R.drawable.icon)
					.setPositiveButton(R.string.ok,

							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									isBluetoothOff = false;
									finish(); /* stop use bluetooth off */
								}
							});
			dialog = BtRequestDialog.create();
		}
			break;

		case DIALOG_ENABLING_BT:
		{

			try {
				AlertDialog.Builder BtEnablingDialog = new AlertDialog.Builder(this);
				BtEnablingDialog
						.setTitle(R.string.title_connection)
						.setMessage(getString(R.string.text_connection))
						.setCancelable(false)
						.setIcon(R.drawable.icon)
						.setPositiveButton(
								getString(R.string.bt_connection_ok),
								new DialogInterface.OnClickListener() {

									// enable() only starts switching Bluetooth on, so the runnable
									// below waits for the adapter before opening the device list.
									public void onClick(DialogInterface dialog,int id) {

										// Enable BT if it is not enabled
										if (mBluetoothAdapter.isEnabled() == false) {
											mBluetoothAdapter.enable();
	        							}
	
	        							// Create a progess dialog 
	        							progressDialog = new ProgressDialog(MilleniumDisplay.this);
	        							progressDialog.setTitle(getString(R.string.connecting_bt_title));
	        							progressDialog.setMessage(getString(R.string.connecting_bt_text));
	        							progressDialog.setCancelable(false);
	        							progressDialog.setIndeterminate(true);

	        							// While BT is not enable, display progress dialog and look again in 100 ms //
	        							mHandlerBT.post(new Runnable() {
	        								// Polls every 100 ms on mHandlerBT, showing the
	        								// progress dialog until the adapter reports enabled.
	        								// Example: if enabling takes 1.5 s, the runnable runs
	        								// about 16 times before it cancels the dialog and
	        								// opens the device list.
	        								public void run() {
	        									if (mBluetoothAdapter.isEnabled() == false)
	        									{
	        										progressDialog.show();
	        										mHandlerBT.postDelayed(this, 100);
	        										return;
	        									}

	        									// Cancel progress dialog and lanch listview activity // 
	        									progressDialog.cancel();
	        									// Launch the DeviceListActivity to see devices and do scan //
	        									startActivityForResult(mDeviceListIntent,REQUEST_CONNECT_DEVICE);
	        								}
	        							});

									} // Bouton positif
								})
						.setNegativeButton(getString(R.string.bt_connection_exit),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
												int which) 
									{
					 					showDialog(DIALOG_BTREQUESTCANCELED_ID);
									} // Bouton négatif
								});
					dialog = BtEnablingDialog.create();
			} 
			catch (Exception e) 
			{
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG);
			}
			break;
		}

		}

		return dialog;
	}

	/**
	 * Binds the six touch buttons, the menu button, the four text lines and the four indicator
	 * images, and shows the connecting text until the first screen frame arrives.
	 */
	private void InitUI() {
		mButton1 = (Button) findViewById(R.id.imageButton1);
		mButton2 = (Button) findViewById(R.id.imageButton2);
		mButton3 = (Button) findViewById(R.id.imageButton3);
		mButton4 = (Button) findViewById(R.id.imageButton4);
		mButton5 = (Button) findViewById(R.id.imageButton5);
		mButton6 = (Button) findViewById(R.id.imageButton6);

		mMenu = (Button) findViewById(R.id.menu);
		mMenu.setOnClickListener(this);

		mButton1.setOnTouchListener(this);
		mButton2.setOnTouchListener(this);
		mButton3.setOnTouchListener(this);
		mButton4.setOnTouchListener(this);
		mButton5.setOnTouchListener(this);
		mButton6.setOnTouchListener(this);

		// Buttons disabled for Lite Version
		mButton3.setEnabled(!isLiteVersion);
		mButton6.setEnabled(!isLiteVersion);

		mTextLigne1 = (TextView) findViewById(R.id.EditText01);
		mTextLigne2 = (TextView) findViewById(R.id.EditText02);
		mTextLigne3 = (TextView) findViewById(R.id.EditText03);
		mTextLigne4 = (TextView) findViewById(R.id.EditText04);

		// The four display lines use the font bundled in assets; the four connecting lines are
		// shown until the first screen frame.
		Typeface fontFensator = Typeface.createFromAsset(getAssets(),
				"M3FensatorFont003.ttf");
		mTextLigne1.setTypeface(fontFensator);
		mTextLigne2.setTypeface(fontFensator);
		mTextLigne3.setTypeface(fontFensator);
		mTextLigne4.setTypeface(fontFensator);

		mTextLigne1.setText(R.string.connexionl1);
		mTextLigne2.setText(R.string.connexionl2);
		mTextLigne3.setText(R.string.connexionl3);
		mTextLigne4.setText(R.string.connexionl4);

		mImageSegment = (ImageView) findViewById(R.id.imageView6);
		mImageCle = (ImageView) findViewById(R.id.imageView9);
		mImageEcran = (ImageView) findViewById(R.id.imageView8);
		mImageDanger = (ImageView) findViewById(R.id.imageView7);

		mGestionBouton = new GestionBouton(this, mButton1, mButton2, mButton3,
				mButton4, mButton5, mButton6);

		// All indicators start hidden; each screen frame then shows or hides them from its status
		// bytes.
		mImageSegment.setVisibility(View.INVISIBLE);
		mImageCle.setVisibility(View.INVISIBLE);
		mImageEcran.setVisibility(View.INVISIBLE);
		mImageDanger.setVisibility(View.INVISIBLE);

		mImageCle.setImageResource(R.drawable.cle);
		mImageEcran.setImageResource(R.drawable.ecran);
		mImageDanger.setImageResource(R.drawable.panneau);

	}
	

	/********************** Resize of UI ********************/
	private void scaleContents(View rootView, View container) {
		// Compute the scaling ratio
		float xScale = (float) container.getWidth() / rootView.getWidth();
		float yScale = (float) container.getHeight() / rootView.getHeight();
		scale = Math.min(xScale, yScale);

		scaleViewAndChildren(rootView, xScale, yScale);
	}

	/**
	 * Recursively multiplies every fixed width, height, margin and padding by the static scale;
	 * the xscale and yscale arguments are only passed down. FILL_PARENT and WRAP_CONTENT are
	 * negative markers, so multiplying them would change their meaning.
	 */
	public static void scaleViewAndChildren(View root, float xscale,
			float yscale) {
		// Resize the view itself
		ViewGroup.LayoutParams layoutParams = root.getLayoutParams();

		if (layoutParams.width != ViewGroup.LayoutParams.FILL_PARENT
				&& layoutParams.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
			// The compound assignment converts the product back to int, dropping the fraction: 100
			// * 1.125 becomes 112.
			layoutParams.width *= scale;
		}

		if (layoutParams.height != ViewGroup.LayoutParams.FILL_PARENT
				&& layoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
			layoutParams.height *= scale;
		}

		if (layoutParams instanceof MarginLayoutParams) {
			MarginLayoutParams marginParams = (MarginLayoutParams) layoutParams;
			marginParams.leftMargin *= scale;
			marginParams.rightMargin *= scale;
			marginParams.topMargin *= scale;
			marginParams.bottomMargin *= scale;
		}

		root.setLayoutParams(layoutParams);

		// Resize the padding
		root.setPadding((int) (root.getPaddingLeft() * scale),
				(int) (root.getPaddingTop() * scale),
				(int) (root.getPaddingRight() * scale),
				(int) (root.getPaddingBottom() * scale));

		// Resize text size if there is any
		int TextSize = 40;
		int ButtonSize = 20;

		if ((root instanceof TextView) && (!(root instanceof Button))) {
			TextView textView = (TextView) root;
			Log
					.d("Calculator", "Scaling text size from "
							+ textView.getTextSize() + " scale " + scale);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TextSize);
			if (textView.getId() == R.id.EditText05
					|| textView.getId() == R.id.EditText06
					|| textView.getId() == R.id.EditText07
					|| textView.getId() == R.id.EditText08
					|| textView.getId() == R.id.EditText09
					|| textView.getId() == R.id.EditText10)
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ButtonSize);
		} else if (root instanceof Button) {
			Button button = (Button) root;
			button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ButtonSize);
		}

		// Scale all children
		if (root instanceof ViewGroup) {
			ViewGroup groupView = (ViewGroup) root;
			for (int cnt = 0; cnt < groupView.getChildCount(); ++cnt) {
				scaleViewAndChildren(groupView.getChildAt(cnt), xscale, yscale);
			}
		}
	}

	/*******************************************************/
	@Override
	public void onBackPressed() 
	{
		// Shows the exit dialog and sets backToMenu, so answering No keeps the user on the display
		// instead of reopening the device list.
		showDialog(DIALOG_FINISH_DEVICELIST_ID);
		backToMenu = true;
	}

}
