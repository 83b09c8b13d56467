/*
 * Stand-in for the PLC (the device itself is not rebuilt): a paired device on Robolectric's
 * Bluetooth adapter that reads the frames the app writes on the SPP socket and answers them as the
 * PLC's Modbus ASCII protocol does (../shared/NOTES.md, "Frames"). Its screen is computed from what
 * it received: the last button mask and the number of reads answered. The icons follow the last
 * mask: button 1 lights the danger sign, button 2 the key, button 4 the screen, and buttons 5 and 6
 * pick the segment (5: 18, 6: 9, both: 36).
 */
package com.fensator.android.md.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

public class PlcStandIn extends Thread {
	public static final String ADDRESS = "00:11:22:33:44:55";
	public static final String NAME = "PLC";
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final int[] SEGMENTS = { 0, 9, 18, 36 };

	private final BluetoothDevice mDevice;
	/** answer, quiet or refuse; drop is a one-off that ends the link. */
	private volatile String mMode = "answer";
	private volatile boolean mDrop = false;
	private int mLastMask = 0;
	private int mReads = 0;

	public PlcStandIn(BluetoothAdapter adapter) {
		mDevice = adapter.getRemoteDevice(ADDRESS);
		shadowOf(mDevice).setName(NAME);
		shadowOf(mDevice).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Collections.singleton(mDevice));
		setDaemon(true);
	}

	public void command(String mode) {
		if (mode.equals("drop"))
			mDrop = true;
		else
			mMode = mode;
	}

	/**
	 * Robolectric hands every connection attempt the same socket until it is reset: the PLC takes
	 * that socket, serves it once the app has connected it, and resets it for the next attempt.
	 */
	public void run() {
		try {
			while (true) {
				BluetoothSocket socket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				while (!socket.isConnected() && !isClosed(socket)) {
					if (mMode.equals("refuse"))
						socket.close();
					Thread.sleep(5);
				}
				// while refusing, each attempt gets the closed socket and fails
				while (mMode.equals("refuse"))
					Thread.sleep(5);
				ShadowBluetoothDevice.reset();
				if (socket.isConnected())
					serve(socket);
			}
		} catch (IOException | InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private static boolean isClosed(BluetoothSocket socket) {
		return ReflectionHelpers.getField(shadowOf(socket), "state").toString().equals("CLOSED");
	}

	/** Answers the frames until the app closes the link or a drop is asked for. */
	private void serve(BluetoothSocket socket) throws IOException, InterruptedException {
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
		StringBuilder frame = new StringBuilder();
		mDrop = false;
		while (socket.isConnected() && !mDrop) {
			if (sink.available() == 0) {
				Thread.sleep(5);
				continue;
			}
			frame.append((char) sink.read());
			if (frame.charAt(frame.length() - 1) != '\n')
				continue;
			String answer = answer(frame.toString());
			frame.setLength(0);
			if (answer != null && mMode.equals("answer")) {
				feeder.write(answer.getBytes());
				feeder.flush();
			}
		}
		// the app's reading thread ends with the stream
		feeder.close();
	}

	private String answer(String frame) {
		if (frame.startsWith(":011000006C0002"))
			return ":011000006C000281\r\n";
		if (frame.startsWith(":011000006F4E01") && frame.length() == 21) {
			mLastMask = Integer.parseInt(frame.substring(15, 17), 16);
			return ":011000006F4E0131\r\n";
		}
		if (frame.startsWith(":010300006F004E"))
			return screen();
		return null;
	}

	/** The answer to a read: 78 data bytes, of which 0 to 71 are the four lines of 18 characters. */
	private String screen() {
		mReads++;
		StringBuilder keys = new StringBuilder("KEYS ");
		for (int button = 1; button <= 6; button++)
			keys.append((mLastMask & (64 >> button)) != 0 ? (char) ('0' + button) : '-');
		String text = String.format("%-18s%-18s%-18s%-18s", "PLC STAND-IN", "LAST MASK " + mLastMask,
				"READS " + mReads, keys);
		int[] data = new int[78];
		for (int i = 0; i < 72; i++)
			data[i] = text.charAt(i);
		data[73] = SEGMENTS[mLastMask & 3];
		data[75] = (mLastMask & 32) != 0 ? 0x10 : 0;
		data[76] = ((mLastMask & 16) != 0 ? 0x80 : 0) | ((mLastMask & 4) != 0 ? 0x01 : 0);
		StringBuilder hex = new StringBuilder("01034E");
		int sum = 0;
		for (int i = 0; i < hex.length(); i += 2)
			sum += Integer.parseInt(hex.substring(i, i + 2), 16);
		for (int b : data) {
			hex.append(String.format("%02X", b));
			sum += b;
		}
		return ":" + hex + String.format("%02X", -sum & 0xFF) + "\r\n";
	}
}
