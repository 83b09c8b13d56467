package com.fensator.android.md;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fensator.mdlite.R;

/**
 * Lists the paired devices and, after a scan, the other devices found. A tap on a paired device
 * returns RESULT_OK with its address; a tap on a found device returns 1, as it is not paired yet.
 * A long press on a paired device renames it: the name is kept in PREFS_NAME under its address.
 */
public class DeviceListActivity extends Activity {

	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mPairedDevicesArrayAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);

		// Back returns RESULT_CANCELED
		setResult(RESULT_CANCELED);

		findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doDiscovery();
			}
		});
		findViewById(R.id.button_dl_exit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(MilleniumDisplay.RESULTCODE_FINISH_DEVICELIST);
				finish();
			}
		});

		mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(mPairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				String address = addressOf(v);
				if (address != null) {
					mBtAdapter.cancelDiscovery();
					Intent intent = new Intent();
					intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
		pairedListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				String address = addressOf(v);
				if (address != null)
					showRenameDialog(address);
				return address != null;
			}
		});

		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (addressOf(v) != null) {
					mBtAdapter.cancelDiscovery();
					setResult(1);
					finish();
				}
			}
		});

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, filter);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		showPairedDevices();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	/**
	 * Lists each paired device as its name, or the name given by a rename, over its address.
	 */
	private void showPairedDevices() {
		SharedPreferences names = getSharedPreferences(MilleniumDisplay.PREFS_NAME, 0);
		mPairedDevicesArrayAdapter.clear();
		for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
			mPairedDevicesArrayAdapter.add(names.getString(device.getAddress(), device.getName())
					+ "\n" + device.getAddress());
		}
		if (mPairedDevicesArrayAdapter.isEmpty())
			mPairedDevicesArrayAdapter.add(getString(R.string.none_paired));
	}

	/**
	 * The address on a device row's last line, or null for a row such as none_paired.
	 */
	private String addressOf(View row) {
		String text = ((TextView) row).getText().toString();
		String address = text.substring(text.lastIndexOf('\n') + 1);
		return BluetoothAdapter.checkBluetoothAddress(address) ? address : null;
	}

	private void doDiscovery() {
		setTitle(R.string.scanning);
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
		mNewDevicesArrayAdapter.clear();

		if (mBtAdapter.isDiscovering())
			mBtAdapter.cancelDiscovery();
		mBtAdapter.startDiscovery();
	}

	/**
	 * OK stores the typed name under the address, or removes it when empty; Cancel changes nothing.
	 */
	private void showRenameDialog(final String address) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.rename_device);
		dialog.setTitle(R.string.rename_dialog_title);
		final EditText name = (EditText) dialog.findViewById(R.id.rd_editText);

		dialog.findViewById(R.id.rd_button_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences.Editor editor = getSharedPreferences(MilleniumDisplay.PREFS_NAME, 0).edit();
				if (name.getText().length() == 0)
					editor.remove(address);
				else
					editor.putString(address, name.getText().toString());
				editor.commit();
				showPairedDevices();
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.rd_button_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	// Adds each device found that is not paired, and tells when the scan is over
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device.getBondState() != BluetoothDevice.BOND_BONDED)
					mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
				setTitle(R.string.select_device);
				if (mNewDevicesArrayAdapter.isEmpty())
					mNewDevicesArrayAdapter.add(getString(R.string.none_found));
			}
		}
	};
}
