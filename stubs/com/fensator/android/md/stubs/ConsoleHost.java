/*
 * Stand-in for the Android host, for the parts that Robolectric leaves out: a console that starts
 * MilleniumDisplay under Robolectric beside the PLC stand-in, gives it window focus, starts the
 * activities that it asks for and hands their results back, runs the main looper between commands
 * and reads one command a line from standard input (README, "Try it"). Bluetooth is on; "off" or
 * "absent" as the first argument (mvn -q exec:java -Dexec.args=off) starts it so.
 */
package com.fensator.android.md.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fensator.android.md.About;
import com.fensator.android.md.DeviceListActivity;
import com.fensator.android.md.MilleniumDisplay;
import com.fensator.android.md.TermPreferences;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConsoleHost {

	public static void main(String[] args) {
		System.setProperty("host.bluetooth", args.length > 0 ? args[0] : "on");
		Result result = new JUnitCore().run(ConsoleHost.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** An activity on screen, with the request that started it (none for the main screen). */
	private static class Screen {
		final ActivityController<? extends Activity> controller;
		final ShadowActivity.IntentForResult request;
		boolean stopped = false;

		Screen(ActivityController<? extends Activity> controller, ShadowActivity.IntentForResult request) {
			this.controller = controller;
			this.request = request;
		}
	}

	private final List<Screen> mScreens = new ArrayList<>();
	private final BlockingQueue<String> mLines = new LinkedBlockingQueue<>();
	private PlcStandIn mPlc;
	private int mToastsShown = 0;

	@Test
	public void run() throws Exception {
		String bluetooth = System.getProperty("host.bluetooth", "on");
		if (bluetooth.equals("absent")) {
			ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		} else {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			shadowOf(adapter).setEnabled(bluetooth.equals("on"));
			mPlc = new PlcStandIn(adapter);
			mPlc.start();
		}
		Thread reader = new Thread(() -> {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				for (String line; (line = in.readLine()) != null;)
					mLines.put(line);
				mLines.put("quit");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		reader.setDaemon(true);
		reader.start();

		mScreens.add(new Screen(Robolectric.buildActivity(MilleniumDisplay.class).setup(), null));
		top().controller.windowFocusChanged(true);
		System.out.println("MilleniumDisplay started; commands: show, click NAME, longclick NAME, type NAME TEXT,"
				+ " down N [N], up N [N], menu NAME, back, found [ADDRESS NAME], plc quiet|answer|drop|refuse,"
				+ " wait MS, shot FILE, quit");
		while (!mScreens.isEmpty()) {
			String line = mLines.poll(10, TimeUnit.MILLISECONDS);
			if (line == null || line.trim().isEmpty()) {
				step();
				continue;
			}
			String[] command = split(line);
			System.out.println("> " + line.trim());
			if (command[0].equals("quit"))
				return;
			try {
				execute(command[0], command[1]);
			} catch (RuntimeException e) {
				System.out.println("error: " + e);
			}
			step();
		}
		printToasts();
		System.out.println("the app has finished");
	}

	/** The first word of a line and the rest, empty when there is none. */
	private static String[] split(String line) {
		String[] words = line.trim().split(" ", 2);
		return new String[] { words[0], words.length > 1 ? words[1] : "" };
	}

	private Screen top() {
		return mScreens.get(mScreens.size() - 1);
	}

	private Activity topActivity() {
		return top().controller.get();
	}

	/** Runs the main looper for 10 ms, then starts the activities asked for and ends finished ones. */
	private void step() {
		// Posted messages and delayed runnables run only during these 10 ms slices between and
		// after commands, unlike Android, whose main thread runs its looper all the time, so work
		// the app schedules waits until the next step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		ShadowActivity.IntentForResult started;
		while ((started = shadowOf(topActivity()).getNextStartedActivityForResult()) != null)
			start(started);
		while (!mScreens.isEmpty() && topActivity().isFinishing())
			finishTop();
	}

	private void start(ShadowActivity.IntentForResult started) {
		String name = started.intent.getComponent() == null ? "" : started.intent.getComponent().getClassName();
		Class<? extends Activity> type = name.equals(DeviceListActivity.class.getName()) ? DeviceListActivity.class
				: name.equals(About.class.getName()) ? About.class
				: name.equals(TermPreferences.class.getName()) ? TermPreferences.class : null;
		// An intent for an activity outside the app, such as a system Bluetooth request, is only
		// printed here and never sends a result back, unlike Android, which starts that activity
		// and delivers its result, at least RESULT_CANCELED, to the caller when it was started for
		// a result.
		if (type == null) {
			System.out.println("started outside the app: " + started.intent.getAction());
			return;
		}
		// the device list is a dialog: the screen below is only paused
		Screen below = top();
		below.controller.pause();
		if (type != DeviceListActivity.class) {
			below.controller.stop();
			below.stopped = true;
		}
		mScreens.add(new Screen(Robolectric.buildActivity(type, started.intent).setup(), started));
		top().controller.windowFocusChanged(true);
		System.out.println("started " + type.getSimpleName());
	}

	private void finishTop() {
		Screen done = mScreens.remove(mScreens.size() - 1);
		Activity activity = done.controller.get();
		done.controller.pause().stop().destroy();
		System.out.println(activity.getClass().getSimpleName() + " finished");
		if (mScreens.isEmpty())
			return;
		Screen below = top();
		if (done.request.requestCode >= 0)
			shadowOf(below.controller.get()).callOnActivityResult(done.request.requestCode,
					shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		if (below.stopped)
			below.controller.restart();
		below.stopped = false;
		below.controller.resume().windowFocusChanged(true);
	}

	private void execute(String command, String argument) throws Exception {
		switch (command) {
		case "show":
			show();
			break;
		case "click":
			click(argument, false);
			break;
		case "longclick":
			click(argument, true);
			break;
		case "type":
			String[] nameAndText = split(argument);
			((EditText) find(nameAndText[0])).setText(nameAndText[1]);
			break;
		case "down":
		case "up":
			touch(command, argument.split(" "));
			break;
		case "menu":
			if (!topActivity().getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id(argument), 0))
				System.out.println("menu item " + argument + " is disabled or missing");
			break;
		case "back":
			// Calls onBackPressed directly instead of delivering a back key event as a device
			// does, so onKeyDown, onKeyUp or dispatchKeyEvent overrides in the app never see this
			// back press.
			if (openDialog() != null)
				openDialog().onBackPressed();
			else
				topActivity().onBackPressed();
			break;
		case "found":
			found(argument);
			break;
		case "plc":
			mPlc.command(argument);
			break;
		case "wait":
			for (long end = System.currentTimeMillis() + Long.parseLong(argument); System.currentTimeMillis() < end;) {
				step();
				Thread.sleep(5);
			}
			break;
		case "shot":
			shot(argument);
			break;
		default:
			System.out.println("unknown command: " + command);
		}
	}

	/** The showing dialog of the activity on top, if any. */
	private Dialog openDialog() {
		Dialog open = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			Context context = dialog.getContext();
			while (!(context instanceof Activity) && context instanceof ContextWrapper)
				context = ((ContextWrapper) context).getBaseContext();
			if (dialog.isShowing() && context == topActivity())
				open = dialog;
		}
		return open;
	}

	private int id(String name) {
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.fensator.mdlite");
	}

	/** A view by id name, in the open dialog first, then on the screen. */
	private View find(String name) {
		Dialog dialog = openDialog();
		View view = dialog == null ? null : dialog.findViewById(id(name));
		view = view != null ? view : topActivity().findViewById(id(name));
		if (view == null)
			throw new IllegalArgumentException("no view " + name);
		return view;
	}

	/** A dialog button by its text, a view by its id name, or a list row by its text. */
	private void click(String name, boolean longClick) {
		Dialog dialog = openDialog();
		View root = dialog != null ? dialog.getWindow().getDecorView() : topActivity().getWindow().getDecorView();
		View view = byText(root, name);
		if (view == null && id(name) != 0)
			view = find(name);
		if (view == null)
			throw new IllegalArgumentException("nothing named " + name);
		if (view.getParent() instanceof ListView) {
			ListView list = (ListView) view.getParent();
			int position = list.getPositionForView(view);
			if (longClick)
				list.getOnItemLongClickListener().onItemLongClick(list, view, position, position);
			else
				list.performItemClick(view, position, position);
		} else if (longClick) {
			view.performLongClick();
		} else {
			view.performClick();
		}
	}

	/** A button or a list row whose text is, or starts with, the given text. */
	private View byText(View view, String text) {
		if ((view instanceof Button || view.getParent() instanceof ListView) && rowText(view).startsWith(text))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = byText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The texts in a view on one line, with a check box as [x] or [ ]. */
	private static String rowText(View view) {
		if (view instanceof CompoundButton)
			return ((CompoundButton) view).isChecked() ? "[x]" : "[ ]";
		if (view instanceof TextView)
			return ((TextView) view).getText().toString().replace('\n', ' ');
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String child = rowText(((ViewGroup) view).getChildAt(i));
				if (!child.isEmpty())
					text.append(text.length() > 0 ? " " : "").append(child);
			}
		return text.toString();
	}

	/** One finger on button N, or a second finger on the second button given. */
	private void touch(String command, String[] buttons) {
		View first = find("imageButton" + buttons[0]);
		View second = buttons.length > 1 ? find("imageButton" + buttons[1]) : null;
		int action = second == null ? (command.equals("down") ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP)
				: (command.equals("down") ? MotionEvent.ACTION_POINTER_2_DOWN : MotionEvent.ACTION_POINTER_2_UP);
		touch(action, first, second);
	}

	/**
	 * Delivers a touch to the first view as Android's input does: the first finger on its left part,
	 * the second, if any, on the second view's.
	 */
	public static void touch(int action, View first, View second) {
		int count = second == null ? 1 : 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		int[] at = new int[2];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			(i == 0 ? first : second).getLocationOnScreen(at);
			coords[i].x = at[0] + 5;
			coords[i].y = at[1] + 5;
		}
		// Down and event times are both 0 here, unlike device input, which stamps events with
		// uptime. The event also goes straight to the first view rather than through the window's
		// hit testing.
		first.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** A device found by the scan; without arguments, the end of the scan. */
	private void found(String argument) {
		Context context = RuntimeEnvironment.getApplication();
		if (argument.isEmpty()) {
			// Only the finished broadcast is sent here. No ACTION_DISCOVERY_STARTED comes first,
			// and the adapter's isDiscovering is left unchanged.
			context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
			return;
		}
		String[] addressAndName = split(argument);
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(addressAndName[0]);
		shadowOf(device).setName(addressAndName[1].isEmpty() ? null : addressAndName[1]);
		// This carries only EXTRA_DEVICE, unlike Android, whose ACTION_FOUND always also carries
		// EXTRA_CLASS and may carry EXTRA_NAME and EXTRA_RSSI. An empty name becomes null, as for
		// a device that reported no name.
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}

	private void show() {
		Activity activity = topActivity();
		System.out.println("screen " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
		describe(activity.getWindow().getDecorView());
		Dialog dialog = openDialog();
		if (dialog != null) {
			System.out.println("dialog:");
			describe(dialog.getWindow().getDecorView());
		}
		printToasts();
	}

	/** The toasts shown since the last call. */
	private void printToasts() {
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; mToastsShown < toasts.size(); mToastsShown++)
			System.out.println("  toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(mToastsShown)), "text"));
	}

	private void describe(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getChildCount(); i++)
				System.out.println("  row " + name + ": " + rowText(list.getChildAt(i)));
			return;
		}
		if (view instanceof Button) {
			System.out.println("  button " + name + " [" + ((Button) view).getText() + "]"
					+ (view.isPressed() ? " pressed" : "") + (view.isEnabled() ? "" : " disabled"));
		} else if (view instanceof TextView && (((TextView) view).length() > 0 || view instanceof EditText)) {
			System.out.println("  text " + name + ": |" + ((TextView) view).getText() + "|");
		} else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			System.out.println("  icon " + name);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				describe(((ViewGroup) view).getChildAt(i));
	}

	/** The window on top, with its open dialog in the middle, as a PNG. */
	private void shot(String file) throws Exception {
		View decor = topActivity().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		Dialog dialog = openDialog();
		if (dialog != null) {
			View window = dialog.getWindow().getDecorView();
			// The dialog is always drawn centred and straight over the screen, unlike Android,
			// which places it by its window gravity and by default dims the window behind it.
			canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + file);
	}
}
