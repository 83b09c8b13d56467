/*
 * Drives DeviceListActivity from a fresh start with a paired PLC but no saved address, so
 * MilleniumDisplay opens the list itself. Each test builds the list from that request intent, acts
 * on it, then passes the list's result code and intent back through returnResult. It then checks
 * what the main screen does with them: connect and save the address, try again after a failed
 * connect, offer pairing, show a renamed device, or offer to quit.
 */
package com.fensator.android.md;

import static com.fensator.android.md.AppFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fensator.mdlite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** DeviceListActivity, opened by MilleniumDisplay at the first start, and its results. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
	private final AppFixture app = new AppFixture();
	private Intent request;
	private DeviceListActivity list;

	@Before
	public void openTheList() {
		// False saves no address, so start() leaves the main screen asking for a device, and
		// deviceListIntent then finds that request.
		app.bondedPlc(false);
		app.start();
		request = app.deviceListIntent();
		// The list is built from the very intent the activity started, so receiveResult can later
		// match that request.
		list = Robolectric.buildActivity(DeviceListActivity.class, request).setup().get();
	}

	@After
	public void end() {
		app.finish();
	}

	private ListView listView(int id) {
		return list.findViewById(id);
	}

	private String row(int id) {
		return ((TextView) listView(id).getChildAt(0)).getText().toString();
	}

	private void tapRow(int id) {
		shadowOf(listView(id)).performItemClick(0);
		idle();
	}

	/** Hands the list's result to the main screen, as Android does when the list finishes. */
	private void returnResult() {
		// Finishing the list alone does not reach the main screen here; receiveResult hands the
		// code and intent to it as the answer to request.
		app.shadow().receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		idle();
	}

	private String dialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	private void rename(String name) {
		ListView paired = listView(R.id.paired_devices);
		// The listener is called directly on the first row, the only paired device, which opens
		// the rename dialog as the latest dialog.
		paired.getOnItemLongClickListener().onItemLongClick(paired, paired.getChildAt(0), 0, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.rd_editText)).setText(name);
		dialog.findViewById(R.id.rd_button_ok).performClick();
		idle();
	}

	/** Picks the paired PLC and answers the first read, which brings the "connected to" toast. */
	private String connectedToast() throws Exception {
		tapRow(R.id.paired_devices);
		returnResult();
		app.connected();
		// A blank screen is enough, since the wait only needs the first read answered; it ends
		// once any toast has been shown.
		app.serve(screen(" ".repeat(72), 0, 0, 0), () -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void pickedPairedDeviceIsSavedAndConnected() throws Exception {
		assertEquals("PLC\n" + PLC, row(R.id.paired_devices));
		tapRow(R.id.paired_devices);
		assertEquals(PLC, shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
		returnResult();
		// The main screen keeps the picked address under this key, which SerialLinkTest relies on
		// to connect at start without the list.
		assertEquals(PLC, app.prefs().getString("DerniereAdresse", null));
		app.connected();
	}

	@Test
	public void failedConnectToThePickedDeviceIsTriedAgain() throws Exception {
		// Closing beforehand the socket that the next attempt gets makes the app's connect fail.
		socket().close();
		tapRow(R.id.paired_devices);
		returnResult();
		// String.valueOf turns a missing toast into "null", so the check simply waits instead of
		// failing while no toast has been shown.
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("PLEASE RETRY"));
		// After the failure the main screen opens the device list again for another pick;
		// deviceListIntent asserts that.
		app.deviceListIntent();
	}

	@Test
	public void foundUnpairedDeviceLeadsToThePairingDialog() {
		list.findViewById(R.id.button_scan).performClick();
		assertEquals(list.getString(R.string.scanning), list.getTitle());
		BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
		shadowOf(other).setName("Other");
		// Other was never bonded, so the receiver adds it to the new devices list.
		list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
		list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
		assertEquals(list.getString(R.string.select_device), list.getTitle());
		assertEquals("Other\n66:77:88:99:AA:BB", row(R.id.new_devices));
		tapRow(R.id.new_devices);
		assertEquals(1, shadowOf(list).getResultCode());
		returnResult();
		// Result code 1 tells the main screen that the picked device is not paired, and it answers
		// with the pairing dialog.
		assertEquals(list.getString(R.string.bt_pairing_title), dialogTitle());
	}

	@Test
	public void renamedDeviceIsNamedSoWhenConnected() throws Exception {
		rename("Press line");
		assertEquals("Press line\n" + PLC, row(R.id.paired_devices));
		assertEquals(list.getString(R.string.connected_to) + " Press line", connectedToast());
	}

	@Test
	public void emptyRenameBringsBackTheDeviceName() throws Exception {
		rename("Press line");
		rename("");
		// An empty name removes the key rather than storing an empty string, so the device's own
		// name is used again.
		assertFalse(app.prefs().contains(PLC));
		assertEquals(list.getString(R.string.connected_to) + " PLC", connectedToast());
	}

	@Test
	public void exitAndBackWithoutASavedDeviceOfferToQuit() {
		list.findViewById(R.id.button_dl_exit).performClick();
		assertEquals(MilleniumDisplay.RESULTCODE_FINISH_DEVICELIST, shadowOf(list).getResultCode());
		returnResult();
		// With no saved address to fall back to, leaving the list offers to quit.
		assertEquals(list.getString(R.string.exit_title), dialogTitle());

		list = Robolectric.buildActivity(DeviceListActivity.class, request).setup().get();
		// Back returns the RESULT_CANCELED set at creation, which must lead to the same exit
		// dialog.
		list.onBackPressed();
		// The earlier exit dialog is cleared, so the title checked below can only come from a new
		// dialog.
		ShadowAlertDialog.reset();
		returnResult();
		assertEquals(list.getString(R.string.exit_title), dialogTitle());
	}
}
