/*
 * Runs the whole serial link against a simulated PLC. With a saved, paired address the main screen
 * connects at start, and each test serves screens and acknowledgements through AppFixture. The
 * tests check the text and icons shown, the button masks that the cycle sends for touches and the
 * menu, the resending of an unanswered button frame, and reconnection after unanswered frames or a
 * lost link.
 */
package com.fensator.android.md;

import static com.fensator.android.md.AppFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fensator.mdlite.R;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The link as MilleniumDisplay runs it: BluetoothSerialService, ServiceM3 and the handlers. */
@RunWith(RobolectricTestRunner.class)
public class SerialLinkTest {
	/**
	 * Seventy-two spaces and zero data bytes: a screen that keeps the text and clears every icon.
	 */
	private static final String BLANK = screen(" ".repeat(72), 0, 0, 0);
	private final AppFixture app = new AppFixture();

	@Before
	public void connectSavedPlc() throws Exception {
		app.bondedPlc(true);
		app.start();
		// Waits until the app has connected the first socket; the tests then serve frames on
		// app.socket.
		app.connected();
	}

	@After
	public void end() {
		app.finish();
	}

	private String line(int id) {
		return ((TextView) app.activity.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return app.activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private boolean masksAre(Integer... masks) {
		return app.masks.equals(List.of(masks));
	}

	@Test
	public void savedPlcIsConnectedAndItsScreenShown() {
		// Four lines of 18 characters, 72 in all, fill the text part of the screen answer.
		String text = "LINE ONE          LINE TWO          LINE THREE        LINE FOUR         ";
		// Segment 18, danger 0x10 and key screen 0x81 together turn on icons 6 to 9; the wait ends
		// once line four is shown.
		app.serve(screen(text, 18, 0x10, 0x81), () -> line(R.id.EditText04).equals("LINE FOUR         "));
		// The first frame after connecting is the screen read.
		assertEquals(READ_SCREEN, app.frames.get(0));
		assertEquals("LINE ONE          ", line(R.id.EditText01));
		// The connected toast ends with the device's name.
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" PLC"));
		assertTrue(shown(R.id.imageView6) && shown(R.id.imageView7) && shown(R.id.imageView8) && shown(R.id.imageView9));

		// the cycle: de-inhibit, inhibit, read; a blank screen keeps the text, the icons follow it
		app.serve(BLANK, () -> !shown(R.id.imageView9));
		assertTrue(app.frames.containsAll(List.of(":011000006C00020F0072\r\n", ":011000006C00020E0073\r\n")));
		assertEquals("LINE THREE        ", line(R.id.EditText03));
		assertTrue(!shown(R.id.imageView6) && !shown(R.id.imageView7) && !shown(R.id.imageView8));
	}

	@Test
	public void touchesQueueMasksThatTheCycleSends() {
		View button1 = app.activity.findViewById(R.id.imageButton1);
		View button2 = app.activity.findViewById(R.id.imageButton2);
		View button5 = app.activity.findViewById(R.id.imageButton5);
		touch(MotionEvent.ACTION_DOWN, button2, null);
		// Button 2 alone gives mask 16.
		app.serve(BLANK, () -> masksAre(16));
		touch(MotionEvent.ACTION_POINTER_2_DOWN, button2, button5);
		// Adding button 5 gives 18, so button 5 is the bit worth 2.
		app.serve(BLANK, () -> masksAre(16, 18));
		// the first finger lifts while the second stays, then comes back as pointer 0 on button 1
		touch(MotionEvent.ACTION_POINTER_UP, button2, button5);
		touch(MotionEvent.ACTION_POINTER_DOWN, button1, button5);
		// After the first finger lifts, button 5 alone sends 2; with button 1 added the mask is
		// 34, so button 1 is worth 32.
		app.serve(BLANK, () -> masksAre(16, 18, 2, 34));
		// lifting the first finger releases its button; the last finger up releases all
		touch(MotionEvent.ACTION_UP, button1, null);
		app.serve(BLANK, () -> masksAre(16, 18, 2, 34, 2, 0));
	}

	@Test
	public void unansweredButtonFrameIsSentAgainWithTheSameMask() {
		View button1 = app.activity.findViewById(R.id.imageButton1);
		touch(MotionEvent.ACTION_DOWN, button1, null);
		touch(MotionEvent.ACTION_UP, button1, null);
		// The first button frame gets no answer, so the same mask 32 has to be sent a second time.
		app.unansweredButtons = 1;
		app.serve(BLANK, () -> masksAre(32, 32, 0, 0));
	}

	@Test
	public void escOkQueuesTenNinesThenZero() {
		app.shadow().clickMenuItem(R.id.doublebutton);
		// The Esc/Ok menu item queues mask 9 ten times, then a release with 0.
		app.serve(BLANK, () -> masksAre(9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 0));
	}

	@Test
	public void threeUnansweredFramesReconnectTheSavedPlc() throws Exception {
		// A null screen leaves every frame unanswered; the wait ends when the app closes the
		// socket.
		app.serve(null, () -> !app.socket.isConnected());
		// Four reads, all unanswered, go out before the link is dropped.
		assertEquals(Collections.nCopies(4, READ_SCREEN), app.frames);
		// A new socket connecting shows that the app reconnected to the saved address without the
		// device list.
		app.connected();
	}

	@Test
	public void lostLinkReconnectsTheSavedPlc() throws Exception {
		// Closing the feeder ends the stream that the link thread reads, which counts as a lost
		// link and sets the reconnect flag.
		shadowOf(app.socket).getInputStreamFeeder().close();
		app.connected();
	}
}
