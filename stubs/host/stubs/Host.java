// Stand-in for the person at the device and for the device around the app:
// under Robolectric it shows the app's activities one over another as the system would, taps,
// drags, types and presses back on their windows, answers the system file picker (another
// program) with a file, records intents sent to other programs (share, view), and takes
// screenshots. It is the host's part only: the app's own behaviour stays in the app.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public final class Host {
	private static final String APP = "bg.zaldalix.viewer";
	private static final List<String> PICKERS = Arrays.asList(Intent.ACTION_OPEN_DOCUMENT,
			Intent.ACTION_CREATE_DOCUMENT, Intent.ACTION_OPEN_DOCUMENT_TREE);
	/** The app's activities, the shown one last; all below it are stopped. */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/** An activity started for a result: its caller and the request intent. */
	private final Map<ActivityController<?>, Object[]> callers = new HashMap<>();
	private final List<Intent> sent = new ArrayList<>();
	private int reported, printed, toasts;
	/** An error that reached the default handler: the app crashed (the device would end it). */
	private static volatile Throwable crash;
	private static boolean catching;
	private ActivityController<?> pickerCaller;
	private Intent picker;

	/** Starts MainActivity, with a VIEW intent for the file when path != null. */
	public static Host start(String drawingPathOrNull) {
		Intent intent = drawingPathOrNull == null ? new Intent(Intent.ACTION_MAIN)
				: new Intent(Intent.ACTION_VIEW, Uri.fromFile(file(drawingPathOrNull)));
		return start(intent.setClassName(APP, APP + ".MainActivity"));
	}

	/** Starts the activity the intent names (one of the app's). */
	public static Host start(Intent intent) {
		if (!catching) Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crash = error);
		catching = true;
		crash = null;
		Host host = new Host();
		DocumentTree.installGoogleDrive();
		host.open(intent, null);
		host.settle(30000);
		return host;
	}

	public Activity activity() { return stack.isEmpty() ? null : stack.get(stack.size() - 1).get(); }

	public List<Intent> sent() { return sent; }

	/** Performs one action line, lets the app settle and returns the report. */
	public String act(String line) {
		String[] w = line.trim().split("\\s+", 2);
		String arg = w.length > 1 ? w[1].trim() : "";
		String note = "";
		try {
			switch (w[0]) {
				case "tap": note = arg.matches("-?[\\d.]+\\s+-?[\\d.]+") ? gesture(numbers(arg), numbers(arg)) : click(arg, false); break;
				case "longpress": note = click(arg, true); break;
				case "drag": float[] p = numbers(arg); note = gesture(Arrays.copyOf(p, 2), Arrays.copyOfRange(p, 2, 4)); break;
				case "pinch": note = pinch(numbers(arg)); break;
				case "type": note = type(arg); break;
				case "back": note = back(); break;
				case "pick": note = pick(arg); break;
				case "shot": note = shot(arg); break;
				case "wait": idle(arg.isEmpty() ? 1000 : Long.parseLong(arg)); break;
				case "": case "#": break;
				default: note = "unknown action: " + w[0];
			}
			settle(30000);
		} catch (Throwable e) {
			// Errors of the host's own (nothing to tap, bad numbers) are reported; the app's are crashes.
			for (StackTraceElement f : e.getStackTrace())
				if (!f.getClassName().matches("(java|jdk|sun)\\..*")) {
					if (f.getClassName().equals(Host.class.getName())) note = "error: " + e.getMessage();
					else Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), e);
					break;
				}
		}
		if (crash != null) note = restart();
		return (note.isEmpty() ? "" : note + "\n") + report();
	}

	/** The app crashed: its activities end and, as a person would, the host starts it again. */
	private String restart() {
		String note = "crash: " + crash;
		for (StackTraceElement f : crash.getStackTrace())
			if (f.getClassName().startsWith(APP)) { note += " at " + f; break; }
		crash = null;
		for (int i = stack.size() - 1; i >= 0; i--)
			try { if (i == stack.size() - 1) stack.get(i).pause().stop(); stack.get(i).destroy(); } catch (Throwable ignored) { }
		stack.clear();
		callers.clear();
		picker = null;
		open(new Intent(Intent.ACTION_MAIN).setClassName(APP, APP + ".MainActivity"), null);
		settle(30000);
		return note + "\nthe app closed; the host started it again";
	}

	/** The texts on screen: the activity's window, then its dialogs and popups. */
	public String screen() {
		StringBuilder out = new StringBuilder();
		List<View> roots = roots();
		for (View root : roots) {
			List<String> texts = new ArrayList<>();
			texts(root, texts);
			out.append(root == roots.get(0) ? "window: " : isPopup(root) ? "popup: " : "dialog: ")
					.append(String.join(" | ", texts)).append('\n');
		}
		return out.toString();
	}

	private String report() {
		StringBuilder out = new StringBuilder();
		Activity shown = activity();
		out.append("activity: ").append(shown == null ? "(none)" : shown.getClass().getSimpleName()).append('\n');
		out.append(screen());
		if (ShadowToast.shownToastCount() > toasts) out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		toasts = ShadowToast.shownToastCount();
		if (picker != null) out.append("picker: ").append(picker.getAction()).append(" (answer with: pick <path>)\n");
		for (; reported < sent.size(); reported++) out.append("sent: ").append(describe(sent.get(reported))).append('\n');
		for (; printed < ShadowPrintManager.printed().size(); printed++)
			out.append("printed: ").append(ShadowPrintManager.printed().get(printed)).append('\n');
		return out.toString();
	}

	private static String describe(Intent intent) {
		StringBuilder out = new StringBuilder(String.valueOf(intent.getAction()));
		if (intent.getType() != null) out.append(" type=").append(intent.getType());
		if (intent.getData() != null) out.append(" data=").append(intent.getData());
		Object stream = intent.getExtras() == null ? null : intent.getExtras().get(Intent.EXTRA_STREAM);
		if (stream != null) out.append(" stream=").append(stream);
		if (intent.getStringExtra(Intent.EXTRA_TEXT) != null) out.append(" text=").append(intent.getStringExtra(Intent.EXTRA_TEXT));
		Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		if (inner != null) out.append(" [").append(describe(inner)).append(']');
		return out.toString();
	}

	// ---- windows and views

	/** The shown activity's window, then the windows it and they hold (dialogs, popups) in the
	 *  order they were added. */
	private List<View> roots() {
		List<View> all = new ArrayList<>();
		Activity shown = activity();
		if (shown == null) return all;
		View decor = shown.getWindow().getDecorView();
		all.add(decor);
		Set<Object> tokens = new HashSet<>(Arrays.asList(decor.getWindowToken(), shown.getWindow().getAttributes().token));
		tokens.remove(null);
		WindowManagerGlobal global = WindowManagerGlobal.getInstance();
		for (String name : global.getViewRootNames()) {
			View root = global.getRootView(name);
			if (root == null || root == decor || root.getVisibility() != View.VISIBLE
					|| !(root.getLayoutParams() instanceof WindowManager.LayoutParams)
					|| !tokens.contains(((WindowManager.LayoutParams) root.getLayoutParams()).token)) continue;
			all.add(root);
			tokens.add(root.getWindowToken());
		}
		return all;
	}

	/** The windows a finger reaches, topmost first: down to the first touch-modal one (a dialog);
	 *  a window that takes no focus (a field's error bubble) blocks nothing, as on a device. */
	private List<View> reachable() {
		List<View> out = new ArrayList<>(roots());
		Collections.reverse(out);
		for (int i = 0; i < out.size(); i++)
			if ((((WindowManager.LayoutParams) out.get(i).getLayoutParams()).flags
					& (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)) == 0)
				return out.subList(0, i + 1);
		return out;
	}

	private static boolean isPopup(View root) { return root.getClass().getName().contains("Popup"); }

	private static void texts(View view, List<String> out) {
		if (!view.isShown()) return;
		CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
		if (view instanceof EditText && text.length() == 0 && ((EditText) view).getHint() != null)
			text = "[" + ((EditText) view).getHint() + "]";
		if ((text == null || text.length() == 0) && !(view instanceof ViewGroup) && view.getContentDescription() != null)
			text = "(" + view.getContentDescription() + ")";
		String line = text == null ? "" : text.toString().replace('\n', ' ');
		if (!line.isEmpty()) out.add(line.length() > 300 ? line.substring(0, 300) + "…" : line);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
	}

	/** The first shown view, topmost window first, whose text or description is the label
	 *  (else contains it, ignoring case); one a finger presses itself first (a button), then one
	 *  inside something pressable (not a dialog's title), then any. */
	private View find(String label) {
		for (int pass = 0; pass < 6; pass++)
			for (View root : reachable()) {
				View found = find(root, label, pass >= 3, 2 - pass % 3);
				if (found != null) return found;
			}
		for (View root : roots())
			if (find(root, label, true, 0) != null) throw new IllegalArgumentException("\"" + label + "\" is under a dialog or popup (back closes it)");
		throw new IllegalArgumentException("nothing on screen reads \"" + label + "\"");
	}

	/** pressable: 2 the view itself takes the press, 1 it or a parent does, 0 any. */
	private static View find(View view, String label, boolean loose, int pressable) {
		if (!view.isShown()) return null;
		for (CharSequence value : new CharSequence[]{view instanceof TextView ? ((TextView) view).getText() : null,
				view.getContentDescription()}) {
			String s = value == null ? "" : value.toString().trim();
			if (s.isEmpty()) continue;
			if ((loose ? s.toLowerCase().contains(label.toLowerCase()) : s.equals(label)) && pressable(view, pressable)) return view;
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), label, loose, pressable);
				if (found != null) return found;
			}
		return null;
	}

	private static boolean pressable(View view, int level) {
		if (level == 0) return true;
		for (View v = view; v != null && (level == 1 || v == view); v = v.getParent() instanceof View ? (View) v.getParent() : null)
			if (v.isClickable() || v.isLongClickable() || v.getParent() instanceof AdapterView) return true;
		return false;
	}

	// ---- actions

	private String click(String label, boolean longPress) {
		View view = find(label);
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (longPress ? v.isLongClickable() : v.isClickable()) {
				if (!v.isEnabled()) return "\"" + label + "\" is disabled";
				if (longPress) v.performLongClick(); else v.performClick();
				return "";
			}
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				if (list instanceof Spinner) { list.performClick(); return ""; } // a tap on a spinner opens its list
				int position = list.getPositionForView(v);
				if (!longPress) list.performItemClick(v, position, list.getItemIdAtPosition(position));
				else if (list.getOnItemLongClickListener() != null)
					list.getOnItemLongClickListener().onItemLongClick(list, v, position, list.getItemIdAtPosition(position));
				return "";
			}
		}
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		float[] center = {at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
		return gesture(center, center);
	}

	/** One or two fingers (x, y pairs) go down at from, move to to in 10 steps and lift, on the
	 *  topmost window: a tap when they don't move. */
	private String gesture(float[] from, float[] to) {
		List<View> roots = roots();
		View root = roots.get(roots.size() - 1);
		int[] at = new int[2];
		root.getLocationOnScreen(at);
		int fingers = from.length / 2, second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		long down = SystemClock.uptimeMillis();
		float[] p = from.clone();
		send(root, down, MotionEvent.ACTION_DOWN, p, 1, at);
		if (fingers == 2) send(root, down, MotionEvent.ACTION_POINTER_DOWN | second, p, 2, at);
		for (int i = 1; i <= 10 && !Arrays.equals(from, to); i++) {
			idle(16);
			for (int k = 0; k < p.length; k++) p[k] = from[k] + (to[k] - from[k]) * i / 10;
			send(root, down, MotionEvent.ACTION_MOVE, p, fingers, at);
		}
		idle(50);
		if (fingers == 2) send(root, down, MotionEvent.ACTION_POINTER_UP | second, p, 2, at);
		send(root, down, MotionEvent.ACTION_UP, p, 1, at);
		return "";
	}

	private static void send(View root, long down, int action, float[] p, int fingers, int[] at) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
		for (int i = 0; i < fingers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = p[2 * i] - at[0];
			coords[i].y = p[2 * i + 1] - at[1];
			coords[i].pressure = coords[i].size = 1;
		}
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, fingers, properties, coords,
				0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
		root.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Two fingers on a diagonal through x y move apart (factor > 1) or together; the nearer
	 *  end is 80 dp from x y either way. */
	private String pinch(float[] p) {
		float d = 80 * activity().getResources().getDisplayMetrics().density, a = d * Math.max(1, 1 / p[2]), b = a * p[2];
		return gesture(new float[]{p[0] - a, p[1] - a, p[0] + a, p[1] + a}, new float[]{p[0] - b, p[1] - b, p[0] + b, p[1] + b});
	}

	private static float[] numbers(String arg) {
		String[] parts = arg.split("\\s+");
		float[] out = new float[parts.length];
		for (int i = 0; i < parts.length; i++) out[i] = Float.parseFloat(parts[i]);
		return out;
	}

	private String type(String text) {
		List<EditText> fields = new ArrayList<>();
		for (View root : reachable()) if (fields.isEmpty()) edits(root, fields);
		if (fields.isEmpty()) throw new IllegalStateException("no text field on screen");
		EditText field = fields.get(0);
		for (EditText f : fields) if (f.isFocused()) field = f;
		field.requestFocus();
		field.setText(text);
		field.setSelection(field.length());
		return "";
	}

	private static void edits(View view, List<EditText> out) {
		if (!view.isShown()) return;
		if (view instanceof EditText && view.isEnabled()) out.add((EditText) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) edits(((ViewGroup) view).getChildAt(i), out);
	}

	/** Back closes the picker, else goes to the topmost window as the key would. */
	private String back() {
		if (picker != null) return answer(Activity.RESULT_CANCELED, null);
		List<View> roots = roots();
		if (roots.isEmpty()) return "nothing shown";
		View root = roots.get(roots.size() - 1);
		long now = SystemClock.uptimeMillis();
		root.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		root.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
		return "";
	}

	/** Answers the pending system picker with the file (made first for a create request). */
	private String pick(String path) throws Exception {
		if (picker == null) throw new IllegalStateException("no picker is open");
		File file = file(path);
		if (Intent.ACTION_CREATE_DOCUMENT.equals(picker.getAction())) {
			file.getParentFile().mkdirs();
			file.createNewFile();
		}
		// A picker opened at a provider's root (EXTRA_INITIAL_URI) answers with that provider's document.
		Uri initial = picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI);
		Uri uri = Intent.ACTION_OPEN_DOCUMENT_TREE.equals(picker.getAction()) ? DocumentTree.uri(file)
				: initial != null ? DocumentsContract.buildDocumentUri(initial.getAuthority(), file.getAbsolutePath()) : Uri.fromFile(file);
		return answer(Activity.RESULT_OK, new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
				| Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
	}

	private String answer(int code, Intent data) {
		Intent request = picker;
		picker = null;
		if (stack.contains(pickerCaller)) shadowOf(pickerCaller.get()).receiveResult(request, code, data);
		return "";
	}

	/** Saves a PNG of the screen: the activity's window, then its dialogs and popups over it. */
	private String shot(String path) throws Exception {
		List<View> roots = roots();
		View base = roots.get(0);
		Bitmap bitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLACK);
		for (View root : roots) {
			WindowManager.LayoutParams params = root.getLayoutParams() instanceof WindowManager.LayoutParams
					? (WindowManager.LayoutParams) root.getLayoutParams() : null;
			if (params != null && (params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0)
				canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
			int[] at = new int[2];
			root.getLocationOnScreen(at);
			canvas.save();
			canvas.translate(at[0], at[1]);
			root.draw(canvas);
			canvas.restore();
		}
		File file = file(path);
		if (file.getParentFile() != null) file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
		return "saved " + file;
	}

	static File file(String path) {
		File file = new File(path);
		return file.isAbsolute() ? file : new File(System.getProperty("start.dir", "."), path).getAbsoluteFile();
	}

	// ---- the system's part: activities started and finished, background work

	/** Runs the main looper until the app is quiet (no app thread working, nothing to route)
	 *  for a few rounds, at most cap ms. While app threads work, and while the quiet time is only
	 *  waited out, the main looper's clock stands still (while working, for up to 2 s of real
	 *  time), so a slow machine does not make the person slower. */
	private void settle(long cap) {
		long start = System.currentTimeMillis(), end = start + cap, lastWork = start;
		// Quiet means three rounds and 100 ms of real time in which no app thread worked: work just
		// handed to an executor may take a moment to start on a loaded machine.
		for (int quiet = 0; (quiet < 3 || System.currentTimeMillis() - lastWork < 100) && System.currentTimeMillis() < end; ) {
			boolean busy = busy();
			if (busy ? System.currentTimeMillis() < start + 2000 : quiet >= 3) ShadowLooper.shadowMainLooper().idle();
			else ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(20));
			boolean moved = route();
			if (moved || busy) { quiet = 0; lastWork = System.currentTimeMillis(); } else quiet++;
			sleep(5);
		}
	}

	/** Lets ms pass, on the main looper's clock and in real time. */
	private void idle(long ms) {
		for (long left = ms; left > 0; left -= 20) {
			ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(Math.min(20, left)));
			route();
			sleep(Math.min(20, left));
		}
	}

	private static void sleep(long ms) {
		try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
	}

	/** True while a thread other than this one runs the app's code. */
	private static boolean busy() {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			Thread.State state = e.getKey().getState();
			if (e.getKey() == Thread.currentThread() || state != Thread.State.RUNNABLE && state != Thread.State.BLOCKED) continue;
			for (StackTraceElement f : e.getValue()) if (f.getClassName().startsWith(APP)) return true;
		}
		return false;
	}

	/** Takes the intents the app started and the activities that finished, as the system would. */
	private boolean route() {
		boolean moved = false;
		if (!stack.isEmpty()) {
			ShadowActivity shadow = shadowOf(activity());
			List<ShadowActivity.IntentForResult> started = new ArrayList<>();
			for (ShadowActivity.IntentForResult r; (r = shadow.getNextStartedActivityForResult()) != null; ) started.add(0, r);
			for (ShadowActivity.IntentForResult r : started) {
				moved = true;
				Intent intent = r.intent;
				if (intent.getComponent() != null && APP.equals(intent.getComponent().getPackageName()))
					open(intent, r.requestCode >= 0 ? stack.get(stack.size() - 1) : null);
				else if (PICKERS.contains(intent.getAction())) { picker = intent; pickerCaller = stack.get(stack.size() - 1); }
				else sent.add(intent);
			}
		}
		for (int i = stack.size() - 1; i >= 0; i--)
			if (stack.get(i).get().isFinishing()) { close(i); moved = true; }
		return moved;
	}

	private void open(Intent intent, ActivityController<?> caller) {
		Class<? extends Activity> type;
		try { type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class); }
		catch (ClassNotFoundException e) { throw new IllegalStateException("no activity " + intent.getComponent(), e); }
		int found = -1;
		for (int i = 0; i < stack.size(); i++) if (stack.get(i).get().getClass() == type) found = i;
		int top = stack.size() - 1;
		if (found >= 0 && ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || found == top && singleTop(intent))) {
			while (stack.size() > found + 1) close(stack.size() - 1, false);
			ActivityController<?> existing = stack.get(found);
			if (found != top) existing.restart();
			else existing.pause();
			existing.newIntent(intent).resume();
			return;
		}
		if (top >= 0) stack.get(top).pause();
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		if (top >= 0) stack.get(top).stop();
		stack.add(controller);
		if (caller != null) callers.put(controller, new Object[]{caller, intent});
	}

	private boolean singleTop(Intent intent) {
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) return true;
		try {
			return activity().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode
					== ActivityInfo.LAUNCH_SINGLE_TOP;
		} catch (Exception e) { return false; }
	}

	private void close(int index) { close(index, true); }

	/** Destroys the activity at index; the one below comes back and takes its result. */
	private void close(int index, boolean reveal) {
		boolean top = index == stack.size() - 1;
		ActivityController<?> controller = stack.remove(index);
		Activity gone = controller.get();
		if (top) controller.pause().stop();
		controller.destroy();
		Object[] to = callers.remove(controller);
		if (top && reveal && !stack.isEmpty()) stack.get(stack.size() - 1).restart();
		if (to != null && stack.contains(to[0]))
			shadowOf(((ActivityController<?>) to[0]).get()).receiveResult((Intent) to[1],
					shadowOf(gone).getResultCode(), shadowOf(gone).getResultIntent());
		if (top && reveal && !stack.isEmpty()) stack.get(stack.size() - 1).resume();
	}
}
