/*
 * Checks MilleniumDisplay apart from the serial link: the licence dialog at start and what
 * accepting or refusing it stores, and the reactions to missing, disabled and slowly enabling
 * Bluetooth. It also covers the buttons and menu items the Lite edition turns off, the vibrate
 * preference read again on resume, the one-time scaling of the layout on first focus, and the
 * About screen. Most tests start through AppFixture, which accepts the licence; the refusal test
 * builds the activity itself so that the licence dialog stays open.
 */
package com.fensator.android.md;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.fensator.mdlite.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Start, licence, Bluetooth state, Lite edition, preferences, About and scaling. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * The fixture turns the adapter on; tests that need it off or missing change that before
	 * start.
	 */
	private final AppFixture app = new AppFixture();

	private String dialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	private String string(int id) {
		return app.activity.getString(id);
	}

	@Test
	public void aboutShowsItsThreeLinesAndALink() {
		About about = Robolectric.setupActivity(About.class);
		TextView text = about.findViewById(R.id.textViewAbout);
		for (int id : new int[] { R.string.about_message_l1, R.string.about_message_l2, R.string.about_message_l3 })
			assertTrue(text.getText().toString().contains(about.getString(id)));
		// A URL span in the text together with LinkMovementMethod is what makes the link tappable.
		URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
		assertEquals("http://www.maker.example", links[0].getURL());
		assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
	}

	@Test
	public void refusingTheLicenceFinishes() {
		// Built without app.start(), which would press the positive button, so the licence dialog
		// is still up for the refusal.
		app.controller = Robolectric.buildActivity(MilleniumDisplay.class).setup();
		app.activity = app.controller.get();
		assertEquals(string(R.string.license_title), dialogTitle());
		app.clickDialog(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(app.activity.isFinishing());
		// The default true comes back, so refusing stores nothing and the licence is asked again
		// at the next start.
		assertTrue(app.prefs().getBoolean("App_first_open", true));
	}

	@Test
	public void acceptedLicenceIsStoredAndMissingBluetoothFinishes() {
		// Set before start, which both accepts the licence and reaches the Bluetooth check.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		app.start();
		assertFalse(app.prefs().getBoolean("App_first_open", true));
		assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
		assertTrue(app.activity.isFinishing());
	}

	@Test
	public void bluetoothOffOffersEnablingAndExitEndsAfterTheCancelledDialog() {
		shadowOf(app.adapter).setEnabled(false);
		app.start();
		assertEquals(string(R.string.title_connection), dialogTitle());
		// Declining to enable Bluetooth leads to a second dialog; confirming that one finishes the
		// activity.
		app.clickDialog(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(string(R.string.bt_request_title), dialogTitle());
		app.clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(app.activity.isFinishing());
	}

	/** An adapter that is turning on after enable(), as a real one is for a while. */
	@Implements(BluetoothAdapter.class)
	public static class AdapterTurningOn extends ShadowBluetoothAdapter {
		/**
		 * enable() only moves the adapter to TURNING_ON and reports success, so it is not on until
		 * the test thread sets STATE_ON.
		 */
		@Implementation
		protected boolean enable() {
			setState(BluetoothAdapter.STATE_TURNING_ON);
			return true;
		}
	}

	@Test
	@Config(shadows = AdapterTurningOn.class)
	public void enablingBluetoothOpensTheDeviceListOnceItIsOn() {
		shadowOf(app.adapter).setEnabled(false);
		app.start();
		// This thread turns the adapter on after half a second of real time, while the main thread
		// has already returned from the click.
		new Thread(() -> {
			AppFixture.pause(500);
			shadowOf(app.adapter).setState(BluetoothAdapter.STATE_ON);
		}).start();
		app.clickDialog(AlertDialog.BUTTON_POSITIVE);
		// the screen is not held: the progress dialog shows while the adapter turns on
		assertEquals(BluetoothAdapter.STATE_TURNING_ON, app.adapter.getState());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNull(app.shadow().peekNextStartedActivityForResult());
		// waitFor sleeps and runs the looper until the background thread has set STATE_ON.
		AppFixture.waitFor(app.adapter::isEnabled);
		// Moves the main looper's clock on by 100 ms so that tasks delayed up to then run; only
		// then has the device list been started.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		app.deviceListIntent();
	}

	@Test
	public void liteDisablesButtons3And6AndEscOk() {
		app.start();
		assertTrue(app.activity.findViewById(R.id.imageButton1).isEnabled());
		assertFalse(app.activity.findViewById(R.id.imageButton3).isEnabled());
		assertFalse(app.activity.findViewById(R.id.imageButton6).isEnabled());
		// The options menu is opened so its items can be invoked: in Lite the Esc/Ok item,
		// doublebutton, is refused while About is handled.
		app.activity.findViewById(R.id.menu).performClick();
		Window window = app.activity.getWindow();
		assertFalse(window.performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.doublebutton, 0));
		assertTrue(window.performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.about, 0));
	}

	/** Clicks the vibrate box, returns to the main screen and touches button 1. */
	private boolean vibratesAfterClickingTheBox(boolean checkedBefore) {
		TermPreferences preferences = Robolectric.setupActivity(TermPreferences.class);
		assertEquals(checkedBefore, ((CheckBoxPreference) preferences.findPreference("vibrate")).isChecked());
		ListView list = preferences.getListView();
		// Position 0 is the vibrate box, so each call toggles it.
		list.performItemClick(null, 0, 0);
		// Pause and resume make the activity read the preference again.
		app.controller.pause().resume();
		Vibrator vibrator = (Vibrator) app.activity.getSystemService(Context.VIBRATOR_SERVICE);
		// Earlier vibration is cleared, so only the touch below counts.
		shadowOf(vibrator).reset();
		AppFixture.touch(MotionEvent.ACTION_DOWN, app.activity.findViewById(R.id.imageButton1), null);
		// Only a 40 ms vibration counts, the length expected for a button press.
		return shadowOf(vibrator).isVibrating() && shadowOf(vibrator).getMilliseconds() == 40;
	}

	@Test
	public void vibratePreferenceIsReadBackOnResume() {
		app.start();
		// The box starts checked, so the first click turns vibration off and the second turns it
		// back on.
		assertFalse(vibratesAfterClickingTheBox(true));
		assertTrue(vibratesAfterClickingTheBox(false));
	}

	@Test
	public void firstFocusScalesTheLayoutToTheContainer() {
		app.start();
		View root = app.activity.findViewById(R.id.RelativeLayout1);
		View container = app.activity.findViewById(R.id.container);
		int width = root.getLayoutParams().width;
		// The expected scale keeps the aspect ratio by taking the smaller ratio: a container twice
		// as wide and 1.5 times as high gives 1.5.
		float scale = Math.min((float) container.getWidth() / root.getWidth(),
				(float) container.getHeight() / root.getHeight());
		app.controller.windowFocusChanged(true);
		assertEquals((int) (width * scale), root.getLayoutParams().width);
		// Losing and regaining focus must not scale again, so the width stays at width times
		// scale, not times scale squared.
		app.controller.windowFocusChanged(false).windowFocusChanged(true);
		assertEquals((int) (width * scale), root.getLayoutParams().width);
	}
}
