package com.fensator.android.md;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import com.fensator.android.md.stubs.ConsoleHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Starts MilleniumDisplay as Android does, behind its licence dialog, and plays the PLC on the
 * socket that Robolectric's Bluetooth shadows hand to the app.
 */
class AppFixture {
	static final String PLC = "00:11:22:33:44:55";
	static final String READ_SCREEN = ":010300006F004E3F\r\n";
	static final String ACK_INHIBE = ":011000006C000281\r\n";
	static final String ACK_BUTTON = ":011000006F4E0131\r\n";

	final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	ActivityController<MilleniumDisplay> controller;
	MilleniumDisplay activity;
	BluetoothSocket socket;
	final List<String> frames = new ArrayList<>();
	final List<Integer> masks = new ArrayList<>();
	/** How many of the next button frames go unanswered. */
	int unansweredButtons = 0;
	private final StringBuilder pending = new StringBuilder();

	AppFixture() {
		shadowOf(adapter).setEnabled(true);
	}

	/** A paired PLC; with save, the address of an earlier session's pick. */
	void bondedPlc(boolean save) {
		BluetoothDevice device = adapter.getRemoteDevice(PLC);
		shadowOf(device).setName("PLC");
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		if (save)
			prefs().edit().putString("DerniereAdresse", PLC).commit();
	}

	android.content.SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(MilleniumDisplay.PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** Starts the main screen and accepts the licence. */
	void start() {
		controller = Robolectric.buildActivity(MilleniumDisplay.class).setup();
		activity = controller.get();
		clickDialog(AlertDialog.BUTTON_POSITIVE);
	}

	void clickDialog(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	ShadowActivity shadow() {
		return shadowOf(activity);
	}

	/** The intent of the device list that the activity started, as Android would deliver it. */
	Intent deviceListIntent() {
		ShadowActivity.IntentForResult started = shadow().getNextStartedActivityForResult();
		assertTrue(started.intent.getComponent().getClassName().endsWith("DeviceListActivity"));
		return started.intent;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 8000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			pause(5);
			idle();
		}
	}

	/** The socket that the next connection attempt gets. */
	static BluetoothSocket socket() throws IOException {
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PLC)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
	}

	/** Waits for the app to connect the socket, which the PLC then serves; the next attempt gets a new one. */
	void connected() throws IOException {
		socket = socket();
		waitFor(socket::isConnected);
		ShadowBluetoothDevice.reset();
		frames.clear();
	}

	/**
	 * Plays the PLC until the condition holds: answers each frame that the app writes, a read with
	 * the screen (no answer at all while it is null), and records the frames and button masks.
	 */
	void serve(String screen, BooleanSupplier until) {
		waitFor(() -> {
			try {
				InputStream sink = shadowOf(socket).getOutputStreamSink();
				while (sink.available() > 0) {
					pending.append((char) sink.read());
					if (pending.charAt(pending.length() - 1) == '\n')
						answer(pending.toString(), screen);
				}
			} catch (IOException e) {
				throw new AssertionError(e);
			}
			return until.getAsBoolean();
		});
	}

	private void answer(String frame, String screen) throws IOException {
		pending.setLength(0);
		frames.add(frame);
		if (screen == null)
			return;
		String reply = frame.equals(READ_SCREEN) ? screen : ACK_INHIBE;
		if (frame.startsWith(":011000006F4E01")) {
			assertEquals(lrc(frame.substring(1, 17)), frame.substring(17, 19));
			masks.add(Integer.parseInt(frame.substring(15, 17), 16));
			if (unansweredButtons-- > 0)
				return;
			reply = ACK_BUTTON;
		}
		shadowOf(socket).getInputStreamFeeder().write(reply.getBytes());
		shadowOf(socket).getInputStreamFeeder().flush();
	}

	/** A 167-character screen answer: 72 characters of text, then data bytes 72 to 77. */
	static String screen(String text, int segment, int danger, int keyScreen) {
		int[] data = new int[78];
		for (int i = 0; i < 72; i++)
			data[i] = text.charAt(i);
		data[73] = segment;
		data[75] = danger;
		data[76] = keyScreen;
		StringBuilder frame = new StringBuilder("0103");
		frame.append(String.format("%02X", data.length));
		for (int b : data)
			frame.append(String.format("%02X", b));
		return ":" + frame + lrc(frame.toString()) + "\r\n";
	}

	/** The Modbus ASCII LRC of the hex digits: the two's complement of their bytes' sum. */
	static String lrc(String hex) {
		int sum = 0;
		for (int i = 0; i < hex.length(); i += 2)
			sum += Integer.parseInt(hex.substring(i, i + 2), 16);
		return String.format("%02X", -sum & 0xFF);
	}

	/** A touch as the host delivers it, then the main looper runs. */
	static void touch(int action, View first, View second) {
		ConsoleHost.touch(action, first, second);
		idle();
	}

	/** Ends the activity and lets its last frame timer run out while the link is down. */
	void finish() {
		controller.pause().stop().destroy();
		pause(600);
		idle();
	}

	/** Real time passes for the threads and timers (Robolectric's SystemClock.sleep only moves its clock). */
	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
