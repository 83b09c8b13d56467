package com.fensator.android.md;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Serial link to the PLC over Bluetooth (SPP). One thread per link connects the socket, then reads
 * it and hands each frame, up to and including LF, to the handler as MESSAGE_READ.
 */
public class BluetoothSerialService {

	private static final String TAG = "BluetoothSerialService";

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// States, as MESSAGE_STATE_CHANGE carries them in arg1
	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final Handler mHandler;
	private int mState = STATE_NONE;
	private boolean mConnectionError = false;
	/** The thread of the current attempt or link, null when idle. */
	private LinkThread mLinkThread = null;

	public BluetoothSerialService(Context context, Handler handler) {
		mHandler = handler;
	}

	public synchronized int getState() {
		return mState;
	}

	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(MilleniumDisplay.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized boolean ismConnectionError() {
		return mConnectionError;
	}

	public synchronized void setmConnectionError(boolean connectionError) {
		mConnectionError = connectionError;
	}

	/**
	 * The PLC is the server, so there is nothing to listen for: start only leaves the service idle.
	 */
	public synchronized void start() {
		stop();
	}

	/**
	 * Ends any attempt or link, then connects to the device in a new thread.
	 */
	public synchronized void connect(BluetoothDevice device) {
		Log.d(TAG, "connect to: " + device.getAddress());
		stop();
		mLinkThread = new LinkThread(device);
		setState(STATE_CONNECTING);
		mLinkThread.start();
	}

	/**
	 * Ends the attempt or link, if there is one, without setting the connection error flag.
	 */
	public synchronized void stop() {
		end(mLinkThread, "Device disconnected");
	}

	/**
	 * Ends the link after frames went unanswered; the flag makes the activity reconnect.
	 */
	public synchronized void errorstop() {
		mConnectionError = true;
		end(mLinkThread, "The device does not answer");
	}

	/**
	 * Sends the bytes on the open link; nothing is sent while not connected.
	 */
	public void write(byte[] out) {
		LinkThread link;
		synchronized (this) {
			if (mState != STATE_CONNECTED)
				return;
			link = mLinkThread;
		}
		link.write(out);
	}

	/**
	 * Ends the thread's attempt or link if it is still the current one: the socket is closed, the
	 * state is STATE_NONE and the activity gets MESSAGE_TOAST.
	 */
	private synchronized void end(LinkThread link, String toast) {
		if (link == null || link != mLinkThread)
			return;
		mLinkThread = null;
		link.close();
		setState(STATE_NONE);
		Message msg = mHandler.obtainMessage(MilleniumDisplay.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(MilleniumDisplay.TOAST, toast);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * Marks the link as connected and sends the device's name and address, which starts the
	 * frame cycle. Returns false when the attempt was ended meanwhile.
	 */
	private synchronized boolean connected(LinkThread link, BluetoothDevice device) {
		if (link != mLinkThread)
			return false;
		setState(STATE_CONNECTED);
		Message msg = mHandler.obtainMessage(MilleniumDisplay.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(MilleniumDisplay.DEVICE_NAME, device.getName());
		bundle.putString(MilleniumDisplay.DEVICE_ADDRESS, device.getAddress());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		return true;
	}

	/**
	 * A link lost without stop(): the flag makes the activity reconnect to the saved address.
	 */
	private synchronized void lost(LinkThread link) {
		if (link == mLinkThread) {
			mConnectionError = true;
			end(link, "Device connection was lost");
		}
	}

	private synchronized boolean isCurrent(LinkThread link) {
		return link == mLinkThread;
	}

	private class LinkThread extends Thread {
		private final BluetoothDevice mDevice;
		private volatile BluetoothSocket mSocket;
		private OutputStream mOutStream;

		public LinkThread(BluetoothDevice device) {
			mDevice = device;
		}

		public void run() {
			InputStream inStream;
			try {
				mSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				mSocket.connect();
				inStream = mSocket.getInputStream();
				mOutStream = mSocket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "connect failed", e);
				end(this, "Unable to connect device");
				return;
			}
			if (!connected(this, mDevice)) {
				close();
				return;
			}

			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			try {
				int b;
				while ((b = inStream.read()) != -1 && isCurrent(this)) {
					frame.write(b);
					if (b == '\n') {
						byte[] bytes = frame.toByteArray();
						mHandler.obtainMessage(MilleniumDisplay.MESSAGE_READ, bytes.length, -1, bytes)
								.sendToTarget();
						frame.reset();
					}
				}
			} catch (IOException e) {
				Log.e(TAG, "read failed", e);
			}
			lost(this);
		}

		public void write(byte[] buffer) {
			try {
				mOutStream.write(buffer);
				mOutStream.flush();
			} catch (IOException e) {
				Log.e(TAG, "write failed", e);
			}
		}

		public void close() {
			try {
				if (mSocket != null)
					mSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
		}
	}
}
