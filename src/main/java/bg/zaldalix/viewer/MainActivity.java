/*
 * An Android activity that shows either a home list of recent drawings or a CAD viewer, both
 * stacked in one root layout with only their visibility switched. Opening a drawing builds a
 * Document on a single worker thread and hands it to the UI thread. A serial counter drops any
 * result that a newer load, a reread or a close has overtaken. Edits and layer states are kept in
 * the document's snapshot, which is copied for saves, exports and prints. dirty() compares the
 * drawing's edit revision with the revision recorded at the last read or save. Display and snap
 * settings are stored as one JSON string in the activity's preferences.
 */
package bg.zaldalix.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.DocumentsContract;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.BitSet;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The start screen and the drawing viewer. Home lists recent drawings and sources; the viewer
 * stacks the CadView, its text overlay and the glass tool bars. Reads and writes run on one worker
 * thread, so a save never overlaps a read.
 */
public final class MainActivity extends Activity implements HomeView.Actions, CadView.CommandListener,
		CadProperties.Editor, OneDriveAutoSave.Host, ViewerMenus.Navigation {
	/**
	 * Request codes for startActivityForResult; onActivityResult dispatches on them, and
	 * saveFormat carries the chosen format across a SAVE_AS or ONEDRIVE_SAVE round trip.
	 */
	private static final int OPEN = 1, ONEDRIVE = 2, SAVE_AS = 3, ONEDRIVE_SAVE = 4, XREF = 5;
	/**
	 * Parallel to TYPES: index i of the Save As list selects FORMATS[i] and TYPES[i]. share()
	 * finds the type through the index of format(name) in this array; format() only returns
	 * members of this array, so that index is never -1.
	 */
	private static final String[] FORMATS = {"dwg", "dxf", "zaldalix"};
	private static final String[] TYPES = {"image/vnd.dwg", "image/vnd.dxf", "application/octet-stream"};

	/**
	 * One thread runs loads, rereads, property work, exports and layout prints in the order they
	 * are queued. A save therefore sees the snapshot as it stood when it was queued, and onDestroy
	 * can queue the last close after all pending work.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final CadClipboard clipboard = new CadClipboard();
	/**
	 * Holds property descriptions keyed by drawing data, selection and vertex, so describe() can
	 * answer from memory without a worker round trip.
	 */
	private final PropertyCache properties = new PropertyCache();
	/**
	 * Replaced whole on each settings change; CadView receives display.copy() rather than this
	 * object.
	 */
	private DisplaySettings display = new DisplaySettings();
	private SnapSettings snaps = new SnapSettings();
	private SharedPreferences prefs;
	private RecentPreviewStore previews;
	private OneDriveSession cloud;
	private OneDriveAutoSave autosave;
	private SettingsStyle style;
	private FrameLayout root;
	private HomeView home;
	private FrameLayout viewer;
	private CadView cadView;
	private CadView.TextOverlay overlay;
	private GlassChrome glass;
	private TextView title, cloudStatus, status;
	private ToolButton mode;
	private SaveNotice notice;
	private PopupWindow panel;
	private Document doc;
	/**
	 * Only the most recently submitted describe or apply task; cancel() interrupts that one and no
	 * earlier task.
	 */
	private Future<?> propertyTask;
	/**
	 * commandText comes from CadView's status callback and selectionText from its selection
	 * listener; the status line shows commandText when it is non-empty, otherwise selectionText.
	 */
	private String commandText = "", selectionText = "", saveFormat;
	/**
	 * loading is true from the start of a load or reread until its result or error reaches the UI
	 * thread. saving blocks a second export while one is on the worker. destroyed stops late
	 * worker callbacks from touching views.
	 */
	private boolean loading, saving, selectMode = true, orbit, destroyed;
	/**
	 * Incremented by every load and reread, and also by closeFile and onDestroy. Each worker
	 * result carries the value it started with and is dropped if serial has moved on. Example:
	 * open A (serial 1), then open B (serial 2); A's result arrives with request 1 and is closed
	 * unused.
	 */
	private int serial;

	/** One opened drawing: where it came from, its source snapshot and the data shown. */
	private static final class Document {
		/**
		 * uri is null for a new, unsaved drawing; tree is the folder granted for external
		 * references, or null.
		 */
		Uri uri, tree;
		String name;
		XrefFiles xref;
		DrawingProject.Snapshot snap;
		NativeCad.Resolver resolver;
		DrawingData data;
		LayoutPreviewLoader loader;
		/**
		 * editRevision at the last read or save. Long.MIN_VALUE is used to force dirty(), since a
		 * real revision is not expected to equal it.
		 */
		long savedRevision;

		/** The loader finishes its queued previews before the snapshot and copies go. */
		void close() {
			// Closing the snapshot before the preview loader has finished would pull files out
			// from under its queued previews, so the close is passed to the loader as a
			// continuation.
			Runnable owned = () -> { snap.close(); if (xref != null) xref.close(); };
			if (loader != null) loader.closeThen(owned); else owned.run();
		}
	}

	/**
	 * attachBaseContext runs before onCreate, so every resource lookup of the activity already
	 * goes through the I18n-wrapped context.
	 */
	@Override protected void attachBaseContext(Context base) { super.attachBaseContext(I18n.wrap(base)); }

	@Override
	public void onCreate(Bundle saved) {
		// Crash reporting is installed first so failures during theme setup and view building are
		// recorded. The theme is applied before super.onCreate, the point where the window's style
		// is read.
		CrashReports.install(this);
		AppTheme.apply(this);
		super.onCreate(saved);
		prefs = getSharedPreferences("MainActivity", MODE_PRIVATE);
		loadSettings();
		previews = new RecentPreviewStore(this);
		// The session calls updateStatus whenever its state changes, which refreshes the cloud
		// line under the title.
		cloud = new OneDriveSession(this, this::updateStatus);
		autosave = new OneDriveAutoSave(this);
		// Views must exist before handle(), because opening a drawing writes to the status line
		// and to cadView.
		build();
		// Posted, so the report dialog opens over the activity's window rather than before it.
		root.post(() -> CrashReports.showPending(this));
		handle(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent() in step with the intent being handled, here and after a
		// later recreation.
		setIntent(intent);
		handle(intent);
	}

	private void handle(Intent intent) {
		// An intent with data opens that drawing. Without data, home is shown only when explicitly
		// asked for or when nothing is open; otherwise the current viewer stays as it is.
		if (intent.getData() != null) open(intent.getData(), null);
		else if (intent.getBooleanExtra("show_home", false) || doc == null) showHome();
	}

	// ---- Screen ----

	private void build() {
		// The stage label names the step for crash reports; any failure below is reported under
		// it.
		CrashReports.stage("Екран");
		// build() also runs from rebuild(). The old CadView's camera is captured here and restored
		// once the new view has the drawing again (the restore step near the end).
		CadView.ViewState state = cadView == null ? null : cadView.snapshot();
		// The previous chrome and home previews are closed before their views are replaced, so
		// they do not keep running detached.
		if (glass != null) glass.close();
		if (home != null) home.closePreviews();
		style = new SettingsStyle(this);
		getWindow().setStatusBarColor(style.page);
		getWindow().setNavigationBarColor(style.page);
		root = new FrameLayout(this);
		root.setTag("main.root");
		root.setFitsSystemWindows(true);
		root.setBackgroundColor(style.page);
		viewer = new FrameLayout(this);
		viewer.setTag("viewer");
		cadView = new CadView(this);
		overlay = new CadView.TextOverlay(this, cadView);
		glass = new GlassChrome(cadView, overlay);
		cadView.setCommandListener(this);
		// The listener translates the mixed-values marker in the summary. It clears commandText
		// unless a draw or measure session is running, so a stale command prompt does not hide the
		// new selection; during drawing or measuring the prompt keeps priority.
		cadView.setSelectionListener(summary -> { selectionText = summary == null ? "" : summary.replace("Различни стойности", t("Различни стойности")); if (!cadView.isDrawing() && !cadView.isMeasuring()) commandText = ""; updateStatus(); });
		// Each CadView repaint also redraws the text overlay and asks the glass chrome to refresh
		// its blurred backdrop.
		cadView.setRepaint(() -> { overlay.invalidate(); glass.request(); });
		// CadView asks this before editing; see readOnly() for when a document counts as
		// read-only.
		cadView.setReadOnlyCheck(this::readOnly);
		cadView.setClipboard(clipboard);
		cadView.setDisplaySettings(display.copy());
		cadView.setSnapSettings(snaps.copy());
		cadView.setSelectMode(selectMode);
		cadView.setRotate(orbit);
		// -1 is MATCH_PARENT: the drawing and its overlay fill the whole viewer, and the bars
		// float above them.
		viewer.addView(cadView, new FrameLayout.LayoutParams(-1, -1));
		viewer.addView(overlay, new FrameLayout.LayoutParams(-1, -1));

		LinearLayout top = style.row();
		top.setPadding(dp(4), dp(2), dp(4), dp(2));
		// The Home button only switches screens; the open document and its state remain in place.
		top.addView(tool("home", "Home", this::showHome), new LinearLayout.LayoutParams(dp(64), dp(52)));
		LinearLayout names = style.vertical();
		title = style.literal(doc == null ? "" : doc.name, 15, false);
		title.setTag("viewer.title"); title.setMaxLines(1); title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		cloudStatus = style.literal("", 11, true); cloudStatus.setLines(1);
		status = style.literal("", 12, true);
		// Fixed heights: a bar that grew with its text would move the drawing under the finger.
		status.setTag("viewer.status"); status.setLines(2); status.setEllipsize(TextUtils.TruncateAt.END);
		status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		names.addView(title); names.addView(cloudStatus); names.addView(status);
		top.addView(names, new LinearLayout.LayoutParams(0, -2, 1));
		top.addView(tool("file", "File", () -> fileMenu()), new LinearLayout.LayoutParams(dp(64), dp(52)));
		// glass.wrap returns the frame that draws the glass background, and that frame is the one
		// positioned; the layout listener reads its bottom edge.
		FrameLayout topPanel = glass.wrap(top, "viewer.top");
		FrameLayout.LayoutParams topParams = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
		topParams.setMargins(dp(8), dp(8), dp(8), 0);
		viewer.addView(topPanel, topParams);

		LinearLayout tools = style.row();
		tools.setPadding(dp(4), dp(2), dp(4), dp(2));
		add(tools, tool("properties", "Properties", () -> open(ViewerMenus.PROPERTIES)));
		add(tools, tool("views", "Views", () -> open(ViewerMenus.VIEWS)));
		add(tools, tool("layers", "Layers", () -> open(ViewerMenus.LAYERS)));
		add(tools, tool("blocks", "Blocks", () -> open(ViewerMenus.BLOCKS)));
		add(tools, tool("space", "Model / Layout", () -> open(ViewerMenus.SPACES)));
		// Kept in a field because toggleMode changes this button's label, description and icon in
		// place.
		mode = tool(selectMode ? "select" : "pan", selectMode ? "Select" : "Pan", this::toggleMode);
		add(tools, mode);
		add(tools, tool("snaps", "Object Snap", this::snapMenu));
		add(tools, tool("close", "Esc", this::escape));
		add(tools, tool("fit", "Fit", () -> cadView.fit()));
		add(tools, tool("undo", "Undo", () -> cadView.undo()));
		add(tools, tool("redo", "Redo", () -> cadView.redo()));
		add(tools, tool("draw", "Draw", this::drawMenu));
		add(tools, tool("measure", "Measure", this::measureMenu));
		add(tools, tool("move", "Edit", this::editMenu));
		add(tools, tool("xref", "References", this::references));
		add(tools, tool("settings", "Settings", () -> settings(true)));
		// Sixteen buttons at 76dp each need 1216dp, wider than a phone screen, so the row scrolls
		// sideways with its scrollbar hidden.
		HorizontalScrollView scroll = new HorizontalScrollView(this);
		scroll.setHorizontalScrollBarEnabled(false);
		scroll.addView(tools);
		FrameLayout bottomPanel = glass.wrap(scroll, "viewer.tools");
		FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
		bottomParams.setMargins(dp(8), 0, dp(8), dp(8));
		viewer.addView(bottomPanel, bottomParams);
		notice = new SaveNotice(this);
		FrameLayout.LayoutParams noticeParams = new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER);
		noticeParams.setMargins(dp(16), 0, dp(16), 0);
		viewer.addView(notice, noticeParams);
		// Fit and the HUD keep clear of the two bars once their heights are known.
		viewer.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
			// The insets are the space the two bars cover. Example: a top panel whose bottom is at
			// 96px and a bottom panel whose top is at 720px in an 800px viewer give insets of 96
			// and 80.
			cadView.setContentInsets(topPanel.getBottom(), viewer.getHeight() - bottomPanel.getTop());
			overlay.setHudTopInset(topPanel.getBottom());
		});

		home = new HomeView(this, this);
		// Home is added after the viewer and so lies above it; screens are switched only through
		// visibility, never by removing views.
		root.addView(viewer, new FrameLayout.LayoutParams(-1, -1));
		root.addView(home, new FrameLayout.LayoutParams(-1, -1));
		setContentView(root);
		// A rebuild carries the open drawing into the new CadView and then puts back the camera
		// captured at the start.
		if (doc != null) {
			cadView.setDrawing(doc.data);
			if (state != null) cadView.restore(state);
		}
		// Localization and press feedback are applied once the whole tree exists, so they reach
		// every view added above.
		I18n.localize(root);
		ButtonFeedback.watch(root);
		if (doc == null) showHome(); else showViewer();
	}

	/** Display and snap settings live only here, so they are kept in the activity's preferences. */
	private void loadSettings() {
		try {
			// With no stored value the text "{}" is parsed, and each opt call falls back to the
			// current default. A missing key also keeps its default, so settings added later read
			// cleanly from older stored JSON.
			JSONObject o = new JSONObject(prefs.getString("settings", "{}"));
			display.modelColor = o.optInt("model", display.modelColor);
			display.paperColor = o.optInt("paper", display.paperColor);
			display.surroundColor = o.optInt("surround", display.surroundColor);
			display.gridEnabled = o.optBoolean("grid", display.gridEnabled);
			display.visualStyle = o.optInt("style", display.visualStyle);
			display.angleUnit = o.optString("angle", display.angleUnit);
			display.lengthUnit = o.optInt("length", display.lengthUnit);
			display.lengthPrecision = o.optInt("lengthPrecision", display.lengthPrecision);
			display.anglePrecision = o.optInt("anglePrecision", display.anglePrecision);
			display.angleDirection = o.optInt("direction", display.angleDirection);
			snaps.enabled = o.optBoolean("snap", snaps.enabled);
			snaps.mask = o.optInt("snaps", snaps.mask);
			display = display.copy();
		} catch (JSONException ignored) {
			// Unreadable settings give the defaults.
		}
	}

	private void storeSettings() {
		try {
			// Keys here must match the ones read in loadSettings, or a value saved under one name
			// would never be read back.
			prefs.edit().putString("settings", new JSONObject().put("model", display.modelColor)
					.put("paper", display.paperColor).put("surround", display.surroundColor)
					.put("grid", display.gridEnabled).put("style", display.visualStyle).put("angle", display.angleUnit)
					.put("length", display.lengthUnit).put("lengthPrecision", display.lengthPrecision)
					.put("anglePrecision", display.anglePrecision).put("direction", display.angleDirection)
					.put("snap", snaps.enabled).put("snaps", snaps.mask).toString()).apply();
		} catch (JSONException ignored) {
			// Only finite numbers, booleans and strings are put.
		}
	}

	/**
	 * Converts density-independent pixels to pixels through ViewerMenus.dp.
	 */
	private int dp(int value) { return ViewerMenus.dp(this, value); }
	private String t(String value) { return I18n.t(this, value); }

	/**
	 * Builds one tool-bar button: translated label and description, a 22dp icon in the ink colour,
	 * the glass button background, and a click that runs action.
	 */
	private ToolButton tool(String icon, String label, Runnable action) {
		ToolButton button = new ToolButton(this);
		button.setText(t(label));
		button.setContentDescription(t(label));
		button.setTextSize(11);
		button.setAllCaps(false);
		button.setTextColor(style.palette.ink);
		UiIcon drawable = new UiIcon(icon, style.palette.ink);
		drawable.setBounds(0, 0, dp(22), dp(22));
		button.icon(drawable, true);
		button.setBackground(GlassChrome.button(this, false));
		// The click ignores the view and runs the action; each tool's own method decides whether
		// it applies in the current state.
		button.setOnClickListener(view -> action.run());
		return button;
	}

	private void add(LinearLayout bar, View button) {
		// Every tool in the bottom row gets the same 76 by 60dp cell.
		bar.addView(button, new LinearLayout.LayoutParams(dp(76), dp(60)));
	}

	private void showHome() {
		dismissPanel();
		// Recents are decoded from preferences each time, so an entry added by remember() or
		// removed by remove() shows on the next render.
		RecentDrawings recents = RecentDrawings.decode(prefs.getString("recents", null));
		// Passing the open document's name and the loading flag lets home offer a way back to the
		// viewer.
		home.render(recents.entries(), doc == null ? null : doc.name, loading);
		ButtonFeedback.watch(home);
		viewer.setVisibility(View.GONE);
		home.setVisibility(View.VISIBLE);
	}

	private void showViewer() {
		home.setVisibility(View.GONE);
		viewer.setVisibility(View.VISIBLE);
		updateStatus();
	}

	private void updateStatus() {
		if (status == null || destroyed) return;
		// Documents with no place, such as a new drawing, show no cloud line at all.
		String cloudText = doc == null || doc.uri == null ? "" : cloud.status();
		cloudStatus.setText(t(cloudText));
		cloudStatus.setVisibility(cloudText.isEmpty() ? View.INVISIBLE : View.VISIBLE);
		String line = commandText.isEmpty() ? selectionText : commandText;
		// While loading, the loading text replaces both the command and the selection text.
		if (loading) line = t("Loading drawing…");
		status.setText(t(line));
		// A trailing dot after the name marks unsaved edits, using the same test as the auto-save.
		if (doc != null) title.setText(doc.name + (dirty() ? " •" : ""));
	}

	private void message(String heading, String text) {
		new UiDialogs(this).setTitle(heading).setMessage(text == null ? "" : text)
				.setPositiveButton("Close", null).show();
	}

	/**
	 * Some exceptions carry no message; the class's simple name then keeps a dialog from being
	 * blank.
	 */
	private static String reason(Throwable error) {
		return error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
	}

	/**
	 * A new drawing, whose uri is null, is never read-only here; for any other document the
	 * OneDrive session decides through writable().
	 */
	private boolean readOnly() { return doc != null && doc.uri != null && !cloud.writable(doc.uri); }

	// ---- Home actions ----

	@Override public void account() {
		startActivity(new Intent(this, OneDriveActivity.class).putExtra("accounts_only", true));
	}

	@Override public void settings() { settings(false); }

	@Override public void newFile() {
		// A blank DXF in a cache folder of its own; the snapshot owns that folder and deletes it
		// on close. Saving it goes through Save As, since it has no place yet.
		try {
			// A random folder name keeps two new drawings from sharing a folder. The snapshot
			// later deletes the folder as a whole.
			File folder = new File(getCacheDir(), "new-" + UUID.randomUUID());
			// mkdirs returns false if the folder could not be created; it is reported the same way
			// as a failed write.
			if (!folder.mkdirs()) throw new IOException("Cannot create the drawing cache");
			File file = new File(folder, t("Drawing") + ".dxf");
			try (OutputStream out = new FileOutputStream(file)) {
				// The text is encoded as US-ASCII, so the file contains only the bytes of this
				// literal.
				out.write(("0\nSECTION\n2\nHEADER\n9\n$INSUNITS\n70\n4\n0\nENDSEC\n"
						+ "0\nSECTION\n2\nENTITIES\n0\nENDSEC\n0\nEOF\n").getBytes(StandardCharsets.US_ASCII));
			}
			// No uri and no tree: load() takes the generated-file path, so no XREF copy is made
			// and the snapshot owns the folder.
			load(null, file.getName(), null, file);
		} catch (IOException e) {
			message("Drawing could not be opened", reason(e));
		}
	}

	@Override public void source(DrawingSource source) {
		// OneDrive has its own browsing activity; every other source goes through the system
		// document picker.
		if (source == DrawingSource.ONEDRIVE) {
			startActivityForResult(new Intent(this, OneDriveActivity.class), ONEDRIVE);
			return;
		}
		pick(source);
	}

	/** The system picker, opened at the source's first root when its provider is installed. */
	private void pick(DrawingSource source) {
		// The true flag is passed on to DocumentSources.find; the roots it returns decide where
		// the picker starts.
		DocumentSources.Locations found = DocumentSources.find(this, source, true);
		// This device is always offered by the picker itself.
		if (!found.installed && source != DrawingSource.DEVICE) {
			message(source.title, I18n.format(this, "{0} is not installed on this device.", source.title));
			return;
		}
		// The picker accepts any MIME type. The flags ask for a persistable read and write grant,
		// so a recent entry can be reopened in a later run.
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
				.setType("*/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
						| Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		// Only the first root is used as the starting location; with no roots the picker opens at
		// its own default.
		if (!found.roots.isEmpty()) intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, found.roots.get(0).document);
		try { startActivityForResult(intent, OPEN); }
		catch (ActivityNotFoundException e) { message(source.title, reason(e)); }
	}

	@Override public void recent(RecentDrawings.Entry entry) {
		// The recent entry stores its XREF folder as a string; a null string means there is no
		// folder.
		open(Uri.parse(entry.uri), entry.tree == null ? null : Uri.parse(entry.tree));
	}

	@Override public void remove(RecentDrawings.Entry entry) {
		// The removal is written straight to preferences, and home is rendered again from that
		// stored list.
		RecentDrawings recents = RecentDrawings.decode(prefs.getString("recents", null));
		recents.remove(entry.uri);
		prefs.edit().putString("recents", recents.encode()).apply();
		showHome();
	}

	@Override public void resume() { if (doc != null) showViewer(); }

	@Override
	protected void onActivityResult(int request, int result, Intent intent) {
		super.onActivityResult(request, result, intent);
		// OneDrive answers RESULT_FIRST_USER for "Open using the OneDrive app": its documents
		// provider then.
		if (request == ONEDRIVE && result == RESULT_FIRST_USER) { pick(DrawingSource.ONEDRIVE); return; }
		// A cancelled request, or one with no result data, does nothing.
		Uri chosen = intent == null ? null : intent.getData();
		if (result != RESULT_OK || chosen == null) return;
		// Only picker results are persisted here. OneDrive results come from the app's own
		// activity and are opened directly.
		if (request == OPEN || request == SAVE_AS) persist(chosen, Intent.FLAG_GRANT_READ_URI_PERMISSION
				| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		if (request == OPEN || request == ONEDRIVE) open(chosen, null);
		else if (request == XREF && doc != null && doc.uri != null) {
			persist(chosen, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			open(doc.uri, chosen);
		} else if (request == SAVE_AS || request == ONEDRIVE_SAVE) saveTo(chosen, saveFormat, true, true);
	}

	/** Some providers give no persistable grant; the one-time grant still serves this run. */
	private void persist(Uri uri, int flags) {
		// Read and write are asked for first; if the provider refuses, a read-only grant is tried,
		// and a second refusal is ignored.
		try { getContentResolver().takePersistableUriPermission(uri, flags); }
		catch (SecurityException e) {
			try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); }
			catch (SecurityException ignored) { }
		}
	}

	// ---- Opening ----

	private void open(Uri uri, Uri tree) {
		// The display name decides whether the PDF reader or the CAD loader handles the file.
		String name = PdfFiles.name(this, uri);
		// PDFs have their own reader, which records them in recents itself.
		if (PdfFiles.matches(this, uri, name)) { startActivity(PdfFiles.intent(this, uri, name)); return; }
		// The uri and tree are read from their provider; the generated file is null for every path
		// except newFile.
		load(uri, name, tree, null);
	}

	/** Reads uri, or the generated file of a new drawing, on the worker and shows it. */
	private void load(Uri uri, String name, Uri tree, File generated) {
		// Any open panel belongs to the previous document, so it is closed before loading begins.
		dismissPanel();
		int request = ++serial;
		loading = true;
		// The viewer is shown at once, so the loading text and progress percentages are visible
		// during the read.
		showViewer();
		worker.execute(() -> {
			Document next = new Document();
			next.uri = uri; next.tree = tree; next.name = name;
			try {
				CrashReports.stage("Отваряне на " + name);
				// Picked files are read through an XREF copier rooted at the tree; a generated
				// file has no references and gets none.
				next.xref = generated == null ? new XrefFiles(this, tree) : null;
				File source = generated != null ? generated : next.xref.root(uri, name);
				// There are three snapshot paths: a generated file becomes an owned source; a
				// project file is unpacked into the cache; any other file is copied by the XREF
				// copier together with the references it has found.
				boolean project = DrawingProject.isProject(name);
				DrawingProject.Snapshot snap = generated != null
						? DrawingProject.ownedSource(generated, name, generated.getParentFile())
						: project ? DrawingProject.read(source, getCacheDir()) : next.xref.snapshot(source, name);
				next.snap = snap;
				// Projects and new drawings resolve references from their own snapshot; picked
				// drawings resolve them through the XREF copier.
				NativeCad.Resolver fallback = next.xref == null || project ? snap::resolve : next.xref;
				next.resolver = CadReadSource.prepare(this, snap, fallback, this::progress);
				next.data = read(snap, next.resolver);
				// The snapshot lists only the references copied so far; the read has copied the rest.
				if (next.xref != null && !project) snap.references.putAll(next.xref.snapshot(source, name).references);
				// A local OneDrive copy that has not reached OneDrive is unsaved, so the auto-save uploads it.
				next.savedRevision = OneDriveProvider.hasPending(this, uri) ? Long.MIN_VALUE : next.data.editRevision;
				// Only the UI thread may change doc, so the finished Document is passed there with
				// the request number it began with.
				runOnUiThread(() -> loaded(request, next));
			} catch (Exception | OutOfMemoryError e) {
				// loaded() never sees a failed Document, so its snapshot and copies are closed
				// here.
				if (next.snap != null) next.snap.close();
				if (next.xref != null) next.xref.close();
				runOnUiThread(() -> {
					// A failure from a superseded or destroyed load is dropped silently, leaving
					// the newer state alone.
					if (destroyed || request != serial) return;
					loading = false;
					updateStatus();
					message("Drawing could not be opened", name + "\n" + reason(e));
					// When a document was already open, it stays on screen; only with nothing open
					// does the user return home.
					if (doc == null) showHome();
				});
			}
		});
	}

	private void progress(int percent, String phase) {
		// Progress is posted from the worker and written only while loading is still true, so a
		// late report cannot overwrite the status after the read has finished.
		runOnUiThread(() -> { if (status != null && loading) status.setText(t(phase) + " " + percent + "%"); });
	}

	/** Reads the snapshot's active space with its saved layer states and edits. */
	private DrawingData read(DrawingProject.Snapshot snap, NativeCad.Resolver resolver) throws IOException {
		// The source path is taken before the lock; the maps are then read under it.
		String path = snap.readSource().getAbsolutePath();
		String[] layers;
		String edits;
		// keep() changes these maps on the UI thread while reads run on the worker, so both sides
		// take the snapshot's lock.
		synchronized (snap) {
			layers = snap.layersBySpace.get(snap.activeSpace);
			edits = snap.editsBySpace.get(snap.activeSpace);
		}
		CrashReports.stage("Четене на чертежа");
		// A plain read is used only for space "0" with no saved layer states; any other space, or
		// saved states, goes through readConfigured, which receives an empty array when there are
		// no states.
		DrawingData data = layers == null && "0".equals(snap.activeSpace)
				? NativeCad.read(path, this::progress, resolver)
				: NativeCad.readConfigured(path, this::progress, resolver, snap.activeSpace,
						layers == null ? new String[0] : layers);
		// NativeCad may report failure by returning null; that is turned into an IOException so
		// the callers' error dialogs handle it.
		if (data == null) throw new IOException("The drawing could not be read.");
		// Saved edits are replayed on every read, so a reread after a layer or space change keeps
		// the user's changes.
		if (edits != null && !edits.isEmpty()) DrawingEdits.replayEdits(data, edits);
		CrashReports.stage("Шрифтове");
		DrawingFonts.load(this, data, resolver, path);
		// A failure to read the units does not stop the drawing from opening; the message is kept
		// in unitsReadError instead.
		try {
			data.units = CadExport.readUnits(this, snap).lighting(data.lightingUnits);
		} catch (IOException | RuntimeException e) {
			data.unitsReadError = reason(e);
		}
		return data;
	}

	private void loaded(int request, Document next) {
		// A Document that lost the race to a newer load or to onDestroy is closed here, since
		// nothing else holds it.
		if (destroyed || request != serial) { next.close(); return; }
		CrashReports.stage("Показване на чертежа");
		// The previous document is closed only now, so a failed load leaves it open and still
		// shown.
		if (doc != null) doc.close();
		doc = next;
		loading = false;
		commandText = ""; selectionText = "";
		cadView.setDrawing(next.data);
		// The loader is created after the data is shown. Document.close waits for it, so it must
		// exist before the next close.
		next.loader = new LayoutPreviewLoader(this, next.snap);
		// A new drawing has no uri, so it is neither watched nor added to recents until Save As
		// gives it a place.
		if (next.uri != null) {
			cloud.watch(next.uri);
			remember(next);
		}
		// Auto-save runs only for OneDrive documents; an empty item string disables it for all
		// others.
		autosave.configure(next.uri != null && OneDriveProvider.is(next.uri) ? next.uri.toString() : "", true);
		// Reporting a change right away lets a document whose savedRevision is Long.MIN_VALUE (an
		// unsent local copy) be uploaded without waiting for an edit.
		autosave.changed();
		notice.reset();
		// Missing fonts are reported in the notice, with an action that opens the drafting
		// settings.
		if (next.data.missingFonts.length > 0) notice.showFonts(next.data.missingFonts, () -> settings(true));
		showViewer();
	}

	/** Puts the document, which has a place, first in the recents with a preview of its drawing. */
	private void remember(Document d) {
		RecentDrawings recents = RecentDrawings.decode(prefs.getString("recents", null));
		// opened() puts the entry first; the preview is then captured against the updated entry
		// list.
		recents.opened(new RecentDrawings.Entry(d.uri.toString(), d.name,
				d.tree == null ? null : d.tree.toString(), DocumentSources.sourceOf(this, d.uri)));
		prefs.edit().putString("recents", recents.encode()).apply();
		previews.capture(d.uri.toString(), d.data, display, recents.entries(), null);
	}

	/** Stores the active space's edits and layer states in the snapshot, for saves and re-reads. */
	private void keep(String[] layers) {
		// The caller must have an open document; keep() assumes doc and its snapshot are set.
		DrawingData data = doc.data;
		synchronized (doc.snap) {
			// With no edits the key is removed, so a later read of this space starts from the file
			// alone.
			if (data.hasEdits()) doc.snap.editsBySpace.put(data.activeSpace, DrawingEdits.serializeEdits(data));
			else doc.snap.editsBySpace.remove(data.activeSpace);
			// null stores the drawing's current layer states, a non-empty array stores that array,
			// and an empty array removes the entry. After removal, read() falls back to the
			// drawing's own states, or to the plain read for space "0".
			if (layers == null || layers.length > 0) doc.snap.layersBySpace.put(data.activeSpace,
					layers == null ? data.layerStates() : layers);
			else doc.snap.layersBySpace.remove(data.activeSpace);
		}
	}

	/** Reads the document again, after a change of space or layer states. */
	private void reread(boolean keepView) {
		// The document, the camera and the dirty flag are captured on the UI thread, before the
		// worker starts.
		Document current = doc;
		CadView.ViewState view = cadView.snapshot();
		boolean wasDirty = dirty();
		int request = ++serial;
		loading = true;
		updateStatus();
		worker.execute(() -> {
			try {
				DrawingData data = read(current.snap, current.resolver);
				runOnUiThread(() -> {
					// The extra check on current drops a result whose document has been closed or
					// replaced while the read ran.
					if (destroyed || request != serial || current != doc) return;
					loading = false;
					current.data = data;
					// The replayed data's editRevision may not match the old one, so a document
					// that was dirty is marked dirty again with Long.MIN_VALUE; a clean one takes
					// the new revision as saved.
					current.savedRevision = wasDirty ? Long.MIN_VALUE : data.editRevision;
					cadView.setDrawing(data);
					if (keepView) cadView.restore(view);
					updateStatus();
				});
			} catch (Exception | OutOfMemoryError e) {
				runOnUiThread(() -> {
					// An error from a stale reread is ignored. On a shown error the previous data
					// stays on screen.
					if (destroyed || request != serial) return;
					loading = false;
					updateStatus();
					message("Drawing could not be read", reason(e));
				});
			}
		});
	}

	private void space(String id) {
		// Choosing the space already shown does nothing.
		if (doc == null || id.equals(doc.data.activeSpace)) return;
		// The outgoing space's edits and layers are stored under its own id before activeSpace
		// changes; after the change they would be filed under the new space.
		keep(null);
		synchronized (doc.snap) { doc.snap.activeSpace = id; }
		// The camera is not restored, because it belongs to the space being left.
		reread(false);
	}

	/** An empty array restores the drawing's own layer states. */
	private void layers(String[] states) {
		if (doc == null) return;
		dismissPanel();
		// The states are stored first, then the drawing is read again with them while the camera
		// is kept.
		keep(states);
		reread(true);
	}

	// ---- Panels ----

	@Override
	public void open(int index) {
		dismissPanel();
		// Panels need loaded data, so none opens with no document or during a load.
		if (doc == null || loading) return;
		DrawingData data = doc.data;
		// Only the blocks panel uses this, and it withholds insertion from read-only documents.
		boolean editable = !readOnly();
		if (index == ViewerMenus.PROPERTIES) panel = ViewerMenus.properties(root, doc.name, data, this,
				cadView.selection(), new DrawingFormat(data.units, display), this);
		else if (index == ViewerMenus.VIEWS) panel = ViewerMenus.views(root, this, cadView::top, cadView::front,
				cadView::iso, orbit, value -> { orbit = value; cadView.setRotate(value); }, display.visualStyle,
				value -> { display.visualStyle = value; cadView.setDisplaySettings(display.copy()); storeSettings(); });
		else if (index == ViewerMenus.LAYERS) panel = ViewerMenus.layers(root, data, this::layers, this,
				cadView.selectedLayers());
		else if (index == ViewerMenus.BLOCKS) panel = BlockLibraryMenus.open(root, data, this::selectBlock, this,
				editable ? this::insertBlock : null, editable);
		else {
			// The loader gets the current data and display before the spaces panel asks it for
			// layout previews.
			doc.loader.bind(data, display);
			panel = ViewerMenus.spaces(root, data, this::space, this, doc.loader, display,
					space -> layout(space, false), space -> layout(space, true));
		}
	}

	private void dismissPanel() {
		// The field is cleared even when no popup is open, and sheets opened by ViewerMenus are
		// closed as well.
		if (panel != null) panel.dismiss();
		panel = null;
		ViewerMenus.dismissSheets();
	}

	private void selectBlock(int block) {
		dismissPanel();
		cadView.selectBlock(block);
	}

	/**
	 * Inserts block i. beginInsert takes a drawing of exactly one object: here the block's preview
	 * lines (x1, y1, x2, y2, colour) laid out as compact lines (two xyz points, colour, owner 0).
	 */
	private void insertBlock(int i) {
		dismissPanel();
		DrawingData data = doc.data;
		// A block index past the previews, or a null preview, gives an empty float array and so an
		// empty outline.
		float[] preview = i < data.blockPreviews.length && data.blockPreviews[i] != null ? data.blockPreviews[i] : new float[0];
		// Each 5-float line becomes 8 floats. Example: 10 floats give 2 lines and a 16-float
		// array. A trailing partial record is dropped by the integer division and by the loop
		// bound from + 4 < length.
		float[] lines = new float[preview.length / 5 * 8];
		// Both z values (to + 2, to + 5) and the owner (to + 7) stay 0, the array's initial value,
		// so every line belongs to the single object 0.
		for (int from = 0, to = 0; from + 4 < preview.length; from += 5, to += 8) {
			lines[to] = preview[from]; lines[to + 1] = preview[from + 1];
			lines[to + 3] = preview[from + 2]; lines[to + 4] = preview[from + 3];
			lines[to + 6] = preview[from + 4];
		}
		// A drawing with no other geometry and one object labelled with the block name; its lines
		// come only from compactLines.
		DrawingData block = new DrawingData(new float[0], new float[0], new String[0], new float[0],
				new String[]{"Block: " + data.blockNames[i]}, data.blockNames[i]);
		block.compactLines = lines;
		// The host drawing's insertion units are carried along so CadView can scale the insert
		// against them.
		block.blockInsertionUnits = data.blockInsertionUnits;
		showViewer();
		cadView.beginInsert(block, data.blockNames[i], data.blockIds[i]);
	}

	private void settings(boolean drafting) {
		dismissPanel();
		DrawingData data = doc == null ? null : doc.data;
		// Four callbacks follow: display settings, snap settings, theme mode and language. The
		// last two rebuild the whole screen.
		panel = SettingsMenus.open(root, display, snaps, drafting, value -> {
			display = value.copy();
			cadView.setDisplaySettings(display.copy());
			storeSettings();
		}, this::snapsChanged, value -> {
			AppTheme.setMode(this, value);
			// A theme change rebuilds every view, because colours are read from the style when
			// views are created.
			rebuild();
		}, code -> {
			I18n.setCode(this, code);
			rebuild();
		}, data == null ? DrawingUnits.UNKNOWN : data.units, data == null ? "" : data.annotationScale,
				doc == null ? "" : doc.name);
	}

	/**
	 * The activity keeps its own copy and gives CadView another, then persists both settings
	 * together.
	 */
	private void snapsChanged(SnapSettings value) {
		snaps = value.copy();
		cadView.setSnapSettings(snaps.copy());
		storeSettings();
	}

	private void snapMenu() {
		dismissPanel();
		panel = ViewerMenus.snaps(root, snaps, this::snapsChanged);
	}

	/** Theme or language changed: the views are built again and the drawing carried over. */
	private void rebuild() {
		// The visible screen is noted first, because build() ends on home or viewer depending only
		// on whether a document is open.
		boolean atHome = home.getVisibility() == View.VISIBLE;
		dismissPanel();
		// The theme is applied to the activity before build() creates a SettingsStyle from it.
		AppTheme.apply(this);
		build();
		if (atHome) showHome(); else showViewer();
	}

	private void references() {
		dismissPanel();
		if (doc == null) return;
		// The panel's action asks for a folder; the XREF result then reopens the current document
		// with it.
		panel = ReferencePanel.open(root, doc.data.references, () -> {
			dismissPanel();
			try {
				startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(
						Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), XREF);
			} catch (ActivityNotFoundException e) {
				message("XREF folder", reason(e));
			}
		});
	}

	// ---- Commands ----

	private void toggleMode() {
		// The flag, the view's mode, the label and the icon are all switched together, so the
		// button always names the mode that is active.
		selectMode = !selectMode;
		cadView.setSelectMode(selectMode);
		mode.setText(t(selectMode ? "Select" : "Pan"));
		mode.setContentDescription(mode.getText());
		UiIcon drawable = new UiIcon(selectMode ? "select" : "pan", style.palette.ink);
		drawable.setBounds(0, 0, dp(22), dp(22));
		mode.icon(drawable, true);
	}

	private void escape() {
		// Escape first closes any panel, then lets CadView cancel its current operation.
		dismissPanel();
		cadView.escape();
	}

	/** A small popup of labelled actions above the tool bar. */
	private void menu(String heading, String[] labels, String[] icons, Runnable[] actions) {
		dismissPanel();
		// Menus need a loaded document; during a load nothing opens.
		if (doc == null || loading) return;
		LinearLayout content = style.vertical();
		content.setPadding(dp(8), dp(8), dp(8), dp(8));
		content.setBackground(style.shape(style.card, 16, true));
		content.addView(style.literal(t(heading), 16, false));
		// The popup is focusable, so a touch outside or Back closes it instead of reaching the
		// drawing.
		PopupWindow popup = new PopupWindow(content, dp(260), WindowManager.LayoutParams.WRAP_CONTENT, true);
		for (int i = 0; i < labels.length; i++) {
			// A null action hides its row, which is how each menu shows only the commands
			// available in the current state.
			if (actions[i] == null) continue;
			Runnable action = actions[i];
			ToolButton item = new ToolButton(this);
			item.setText(t(labels[i]));
			item.setTextColor(style.palette.ink);
			item.setAllCaps(false);
			UiIcon icon = new UiIcon(icons[i], style.palette.muted);
			icon.setBounds(0, 0, dp(20), dp(20));
			item.icon(icon, false);
			item.setBackground(GlassChrome.button(this, false));
			// The popup closes before the action runs, so an action that opens another panel is
			// not closed with it.
			item.setOnClickListener(view -> { popup.dismiss(); action.run(); });
			content.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46)));
		}
		// A transparent background lets the rounded card show through, and it is what outside
		// touches need to dismiss the popup.
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popup.setElevation(dp(8));
		popup.setOutsideTouchable(true);
		popup.showAtLocation(root, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, dp(80));
		// Stored as the panel, so dismissPanel and Back close it like any other.
		panel = popup;
		ButtonFeedback.watch(content);
	}

	private void drawMenu() {
		boolean drawing = cadView.isDrawing();
		String[] labels = {"Line", "Circle", "Polyline", "Text", "MText", "Rectangle", "Arc",
				"Done", "Close", "Undo point"};
		String[] icons = {"line", "circle", "polyline", "text", "mtext", "rectangle", "arc", "check", "polyline", "undo"};
		Runnable[] actions = new Runnable[labels.length];
		// Each of the first seven labels is turned into a draw kind once; each lambda captures its
		// own kind.
		for (int i = 0; i < 7; i++) { int kind = DrawSession.kind(labels[i]); actions[i] = () -> cadView.beginDraw(kind); }
		// Done, Close and Undo point appear only while drawing and only when CadView says the step
		// is possible.
		if (drawing && cadView.canFinishDraw()) actions[7] = () -> cadView.finishDraw(false);
		if (drawing && cadView.canCloseDraw()) actions[8] = () -> cadView.finishDraw(true);
		if (drawing && cadView.canBackDraw()) actions[9] = cadView::backDraw;
		menu("Draw", labels, icons, actions);
	}

	private void measureMenu() {
		boolean measuring = cadView.isMeasuring();
		// The three measure kinds are always offered; Done and Undo point only in a measuring
		// session that allows them.
		menu("Measure", new String[]{"Distance", "Angle", "Area", "Done", "Undo point"},
				new String[]{"measure", "angle", "area", "check", "undo"}, new Runnable[]{
						() -> cadView.beginMeasure(MeasurementSession.DISTANCE),
						() -> cadView.beginMeasure(MeasurementSession.ANGLE),
						() -> cadView.beginMeasure(MeasurementSession.AREA),
						measuring && cadView.canFinishMeasure() ? cadView::finishMeasure : null,
						measuring && cadView.canBackMeasure() ? cadView::backMeasure : null});
	}

	private void editMenu() {
		// Four transforms share beginTransform(scale, reference): Rotate (false, false), Scale
		// (true, false), and the two reference variants with true as the second argument.
		menu("Edit", new String[]{"Move", "Copy", "Cut", "Paste", "Delete", "Rotate", "Scale",
						"Rotate by reference", "Scale by reference"},
				new String[]{"move", "copy", "cut", "paste", "delete", "rotate", "fit", "rotate", "fit"},
				new Runnable[]{cadView::beginMove, () -> cadView.beginCopy(false), () -> cadView.beginCopy(true),
						cadView.hasClipboard() ? cadView::beginPaste : null, cadView::deleteSelection,
						() -> cadView.beginTransform(false, false), () -> cadView.beginTransform(true, false),
						() -> cadView.beginTransform(false, true), () -> cadView.beginTransform(true, true)});
	}

	private void fileMenu() {
		// Retry editing is offered only for OneDrive documents whose session reports that a retry
		// is possible.
		boolean cloudDocument = doc != null && doc.uri != null && OneDriveProvider.is(doc.uri);
		// Open returns home to choose another drawing; the current document stays open until a new
		// one loads.
		menu("File", new String[]{"Save", "Save As", "Save to OneDrive", "Share file", "Retry editing", "Open", "Close file"},
				new String[]{"save", "saveas", "microsoft", "share", "refresh", "open", "close"}, new Runnable[]{
						this::saveOrAsk, this::saveAs, () -> oneDriveSave(format(doc.name)), this::share,
						cloudDocument && cloud.canRetryEditing() ? cloud::retryEditing : null, this::showHome, this::closeFile});
	}

	private void closeFile() {
		// Incrementing serial makes any load or reread still running be discarded when it
		// finishes.
		serial++;
		loading = false;
		// Pending auto-save work is flushed while the document is still open.
		autosave.flush();
		if (doc != null) doc.close();
		doc = null;
		cadView.clearDrawing();
		// The session and auto-save are detached with null and an empty item, matching a document
		// that has no place.
		cloud.watch(null);
		autosave.configure("", false);
		showHome();
	}

	// ---- CadView callbacks ----

	@Override public void status(String text) {
		// A null text is stored as empty, so updateStatus falls back to the selection summary.
		commandText = text == null ? "" : text;
		updateStatus();
	}

	@Override public void changed() {
		// Each drawing change reaches the auto-save and refreshes the title's unsaved mark.
		autosave.changed();
		updateStatus();
	}

	@Override public void drawTextRequested(boolean multiline) {
		LinearLayout box = style.vertical();
		box.setPadding(dp(20), dp(8), dp(20), 0);
		EditText text = new EditText(this);
		text.setHint(t(multiline ? "MText" : "Text"));
		if (multiline) { text.setMinLines(3); text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE); }
		else text.setSingleLine();
		// The height field starts at CadView's default text height, rounded by number().
		EditText height = number(cadView.defaultDrawTextHeight());
		box.addView(text);
		box.addView(style.literal(t("Text height"), 12, true));
		box.addView(height);
		AlertDialog dialog = new UiDialogs(this).setTitle(multiline ? "MText" : "Text").setView(box)
				.setPositiveButton("OK", null).setNegativeButton("Cancel", null).create();
		// Cancelling, whether by Back, by touching outside or by the Cancel button below, ends the
		// text step in CadView.
		dialog.setOnCancelListener(ignored -> cadView.cancelDrawText());
		dialog.show();
		text.requestFocus();
		// The buttons are set after show(), the first point at which they exist. Replacing the
		// default listener keeps the dialog open when input is rejected.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> dialog.cancel());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
			double value;
			// A comma is read as the decimal point: "2,5" parses as 2.5.
			try { value = Double.parseDouble(height.getText().toString().trim().replace(',', '.')); }
			catch (NumberFormatException e) { height.setError(t("Enter a number.")); return; }
			// false keeps the prompt open; CadView has put the reason on the status line.
			if (cadView.acceptDrawText(text.getText().toString(), value)) dialog.dismiss();
			else text.setError(commandText);
		});
	}

	/**
	 * A typed scale factor or angle (in degrees) for Scale and Rotate. With a reference, the value
	 * can also be picked in the drawing; askAngle asks first for the reference angle.
	 */
	@Override public void transformInput(boolean scale, boolean reference, boolean askAngle) {
		// number() gives a typed field; its text is cleared so the hint shows instead of a
		// starting value.
		EditText value = number(scale ? 1 : 0);
		value.setText("");
		value.setHint(t(scale ? "Scale factor" : "Angle (°)"));
		String heading = askAngle ? "Reference angle" : scale ? "Scale" : "Rotate";
		AlertDialog.Builder builder = new UiDialogs(this).setTitle(heading).setView(value)
				.setPositiveButton("OK", null).setNegativeButton("Cancel", null);
		// The neutral button exists only for reference transforms, so its listener is set only
		// then.
		if (reference) builder.setNeutralButton("Pick in drawing", null);
		AlertDialog dialog = builder.create();
		dialog.setOnCancelListener(ignored -> cadView.cancelTransform());
		dialog.show();
		value.requestFocus();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> dialog.cancel());
		if (reference) dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> {
			dialog.dismiss();
			if (askAngle) cadView.pickReferenceAngle(); else cadView.pickTransformTarget();
		});
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
			try {
				// Angles are typed in degrees and passed on in radians: 90 becomes about 1.5708.
				// Scale factors pass through unchanged.
				double typed = Double.parseDouble(value.getText().toString().trim().replace(',', '.'));
				if (!scale) typed = Math.toRadians(typed);
				if (askAngle) cadView.enterReferenceAngle(typed); else cadView.acceptTransformValue(typed);
				dialog.dismiss();
			} catch (IllegalArgumentException e) {
				value.setError(t(e instanceof NumberFormatException ? "Enter a number." : reason(e)));
			}
		});
	}

	private EditText number(double initial) {
		EditText field = new EditText(this);
		field.setSingleLine();
		field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
				| InputType.TYPE_NUMBER_FLAG_SIGNED);
		// new BigDecimal(double) holds the exact binary value, so it is rounded to six significant
		// digits: 0.1 becomes 0.100000 and then "0.1". toPlainString avoids exponents, so 100
		// shows as "100", not "1E+2".
		field.setText(new java.math.BigDecimal(initial).round(new java.math.MathContext(6)).stripTrailingZeros().toPlainString());
		return field;
	}

	// ---- Properties ----

	@Override public void describe(BitSet selected, int vertex, CadProperties.Result<JSONObject> result) {
		DrawingData data = doc.data;
		// A cache hit answers at once on the UI thread, with no worker round trip.
		JSONObject cached = properties.get(data, selected, vertex);
		if (cached != null) { result.success(cached); return; }
		// forSave runs on the UI thread, so the current edits reach the snapshot before the worker
		// reads it.
		DrawingProject.Snapshot snap = forSave();
		propertyTask = worker.submit(() -> {
			try {
				JSONObject value = CadProperties.describe(this, snap, data, selected, vertex);
				// The cache is filled from the worker; later requests for the same selection and
				// vertex skip the work.
				properties.put(data, selected, vertex, value);
				runOnUiThread(() -> result.success(value));
			} catch (Exception e) {
				runOnUiThread(() -> result.failure(reason(e)));
			}
		});
	}

	@Override public void apply(BitSet selected, JSONObject edit, CadProperties.Result<BitSet> result) {
		DrawingData data = doc.data;
		DrawingProject.Snapshot snap = forSave();
		// CadView is told a change is pending; propertiesApplied or propertyChangeFailed ends that
		// state on the UI thread.
		cadView.beginPropertyChange();
		propertyTask = worker.submit(() -> {
			try {
				CadProperties.Prepared prepared = CadProperties.prepare(this, snap, data, selected, edit);
				BitSet owners = DrawingEdits.properties(data, selected, prepared.keys, prepared.patch, prepared.geometry);
				runOnUiThread(() -> cadView.propertiesApplied(owners, () -> result.success(owners)));
			} catch (Exception e) {
				runOnUiThread(() -> { cadView.propertyChangeFailed(); result.failure(reason(e)); });
			}
		});
	}

	@Override public void cancel() {
		// Only the most recent property task is cancelled, with interruption.
		if (propertyTask != null) propertyTask.cancel(true);
	}

	// ---- Saving ----

	private interface Delivery { void send(File file) throws Exception; }

	/**
	 * The extension picks the format. Example: "Plan.DWG" gives "dwg", while "plan.dwf", a name
	 * without a dot, or null gives "dxf".
	 */
	private static String format(String name) {
		String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
		for (String format : FORMATS) if (lower.endsWith("." + format)) return format;
		return "dxf";
	}

	/**
	 * Only the last extension is removed: "a.b.dxf" gives "a.b". A dot at index 0, as in ".dxf",
	 * leaves the name unchanged.
	 */
	private static String base(String name) {
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/** A copy of the snapshot with the current edits and layer states, safe to write elsewhere. */
	private DrawingProject.Snapshot forSave() {
		// keep(null) stores the current edits and layer states before the copy is taken.
		keep(null);
		return DrawingProject.forSave(doc.snap);
	}

	/**
	 * True after any edit since the last save or read, and while savedRevision is forced to
	 * Long.MIN_VALUE.
	 */
	@Override public boolean dirty() { return doc != null && doc.data.editRevision != doc.savedRevision; }

	/**
	 * Auto-save may run only when a document is open and no load, save or CadView edit is in
	 * progress.
	 */
	@Override public boolean ready() { return doc != null && !loading && !saving && !cadView.isEditing(); }

	/** The OneDrive auto-save writes the drawing back to its item. */
	@Override public void save() {
		// Auto-saves go back to the same OneDrive item, with no Save As step and no failure
		// dialog.
		if (doc != null && doc.uri != null && OneDriveProvider.is(doc.uri)) saveTo(doc.uri, format(doc.name), false, false);
	}

	/** Saves in place when the file has a place and can be written; otherwise Save As. */
	private void saveOrAsk() {
		if (doc == null) return;
		// Save As is used for a document with no place, for a file: path that cannot be written,
		// and for a document readOnly() rejects; && binds tighter than ||, so the canWrite test
		// applies only to file: uris.
		if (doc.uri == null || "file".equals(doc.uri.getScheme()) && !new File(doc.uri.getPath()).canWrite()
				|| readOnly()) saveAs();
		else saveTo(doc.uri, format(doc.name), false, true);
	}

	private void saveAs() {
		if (doc == null) return;
		// Row order matches FORMATS, so the chosen row indexes both FORMATS and TYPES.
		String[] labels = {"DWG", "DXF", t("ZaldaLix project (.zaldalix)")};
		new UiDialogs(this).setTitle("Save As").setItems(labels, (dialog, which) -> {
			// The format is stored because the picker's result arrives later, in onActivityResult.
			saveFormat = FORMATS[which];
			Intent request = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
					.setType(TYPES[which]).putExtra(Intent.EXTRA_TITLE, base(doc.name) + "." + saveFormat)
					.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try { startActivityForResult(request, SAVE_AS); }
			catch (ActivityNotFoundException e) { notice.showResult(false, doc.name, null); }
		}).setNegativeButton("Cancel", null).show();
	}

	private void oneDriveSave(String format) {
		if (doc == null) return;
		// OneDriveActivity gets the file name and extension; its result comes back as
		// ONEDRIVE_SAVE.
		saveFormat = format;
		startActivityForResult(new Intent(this, OneDriveActivity.class).putExtra("save", true)
				.putExtra("filename", base(doc.name) + "." + format).putExtra("extension", format), ONEDRIVE_SAVE);
	}

	/** Writes the drawing to target; a Save As target then becomes the document's place. A save
	 *  the user asked for shows its failure in a dialog; an automatic one in the notice alone. */
	private void saveTo(Uri target, String format, boolean becomes, boolean asked) {
		// The document is captured so the callback can tell whether it is still the one open.
		Document current = doc;
		if (current == null) return;
		export(format, file -> {
			// OneDrive items are uploaded directly; other targets are opened through the content
			// resolver in "wt" mode, which truncates before writing.
			if (OneDriveProvider.is(target)) OneDriveProvider.upload(this, target, file, null);
			else try (InputStream input = new FileInputStream(file);
					OutputStream output = getContentResolver().openOutputStream(target, "wt")) {
				if (output == null) throw new IOException("The destination is unavailable.");
				PdfFiles.copy(input, output);
			}
		}, (ok, error, revision) -> {
			boolean cloudTarget = OneDriveProvider.is(target);
			// Place and revision change only if the save succeeded and the same document is still
			// open.
			if (ok && current == doc) {
				if (becomes) {
					current.uri = target;
					String shown = PdfFiles.name(this, target);
					// When the name lookup returns "Document.pdf", the old base name and the
					// chosen format are used instead.
					current.name = shown.equals("Document.pdf") ? base(current.name) + "." + format : shown;
					cloud.watch(target);
					autosave.configure(cloudTarget ? target.toString() : "", true);
					remember(current);
				}
				// The revision captured when the save began is stored, so edits made during the
				// save still leave the document dirty.
				current.savedRevision = revision;
			}
			// Auto-save is told of every OneDrive outcome; whether a failure needs a new sign-in
			// is passed along.
			if (cloudTarget && ok) autosave.saved();
			else if (cloudTarget) autosave.failed(error instanceof MicrosoftSignIn.AccessRequired);
			notice.showResult(ok, current.name, null);
			// A failed save the user started gets a dialog as well as the notice.
			if (!ok && asked) message("Drawing not saved", reason(error));
			updateStatus();
		});
	}

	private void share() {
		if (doc == null) return;
		String format = format(doc.name);
		// The exported file is shared from the UI thread, with the MIME type that matches its
		// format.
		export(format, file -> runOnUiThread(() -> send(file, TYPES[java.util.Arrays.asList(FORMATS).indexOf(format)])),
				(ok, error, revision) -> { if (!ok) message("Share failed", reason(error)); });
	}

	private interface Finished { void done(boolean ok, Throwable error, long revision); }

	/** Writes the drawing as format into a share-cache file on the worker, then delivers it. */
	private void export(String format, Delivery delivery, Finished finished) {
		// A second export while one is running, or during a load, returns without calling
		// finished.
		if (doc == null || saving || loading) return;
		saving = true;
		// The snapshot copy, the revision and the name are all taken on the UI thread before the
		// worker starts.
		DrawingProject.Snapshot copy = forSave();
		long revision = doc.data.editRevision;
		String name = base(doc.name);
		notice.reset();
		worker.execute(() -> {
			Throwable failure = null;
			try {
				CrashReports.stage("Записване");
				// The file is created in the share cache, so the same file can be uploaded, copied
				// or shared.
				File file = LayoutShareProvider.create(this, name, format);
				CadExport.write(this, copy, file, format, null);
				delivery.send(file);
			} catch (Exception | OutOfMemoryError e) {
				failure = e;
			}
			// A final copy of the failure for the lambda below.
			Throwable error = failure;
			runOnUiThread(() -> {
				// saving is cleared even after destroy; only the callback is skipped then.
				saving = false;
				if (!destroyed) finished.done(error == null, error, revision);
			});
		});
	}

	private void send(File file, String type) {
		// Read access is granted through both the intent flag and the ClipData, which is what
		// carries the grant on to the chosen app.
		Uri grant = LayoutShareProvider.uri(file);
		Intent intent = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, grant)
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setClipData(ClipData.newUri(getContentResolver(), file.getName(), grant));
		try {
			startActivity(Intent.createChooser(intent, t("Share")).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
		} catch (ActivityNotFoundException e) {
			message("Share failed", reason(e));
		}
	}

	/** Prints or shares a layout as a one-page PDF drawn by the layout preview renderer. */
	private void layout(String space, boolean share) {
		if (doc == null) return;
		// The active space is set on the copy only, so the document's own snapshot and view do not
		// change.
		DrawingProject.Snapshot copy = forSave();
		copy.activeSpace = space;
		NativeCad.Resolver resolver = doc.resolver;
		int index = java.util.Arrays.asList(doc.data.spaceIds).indexOf(space);
		// The file and job name joins the base name with the layout's name: "Plan - Layout1". An
		// unknown id is used as it stands.
		String name = base(doc.name) + " - " + (index < 0 ? space : doc.data.spaceNames[index]);
		worker.execute(() -> {
			try {
				DrawingData data = read(copy, resolver);
				PrintAttributes.MediaSize size = PrintMedia.forDrawing(data, name);
				// If the paper's first size value is larger than its second, the page is turned to
				// landscape.
				if (data.paperSizeMM.length > 1 && data.paperSizeMM[0] > data.paperSizeMM[1]) size = size.asLandscape();
				// Mils are thousandths of an inch and a PDF point is 1/72 inch. Example: 8268 by
				// 11693 mils give 595 by 842 points.
				int width = Math.round(size.getWidthMils() * 72f / 1000), height = Math.round(size.getHeightMils() * 72f / 1000);
				// The bitmap is rendered at twice the page size and scaled down into the page
				// rectangle.
				Bitmap picture = new LayoutPreviewView.Renderer(this).bitmap(LayoutPreviewData.sample(data),
						display, width * 2, height * 2);
				File file = LayoutShareProvider.create(this, name);
				PdfDocument pdf = new PdfDocument();
				PdfDocument.Page page = pdf.startPage(new PdfDocument.PageInfo.Builder(width, height, 1).create());
				page.getCanvas().drawBitmap(picture, null, new Rect(0, 0, width, height), null);
				pdf.finishPage(page);
				// The PdfDocument is closed even when writing fails.
				try (OutputStream out = new FileOutputStream(file)) { pdf.writeTo(out); } finally { pdf.close(); }
				// A final copy of the possibly rotated size, for the lambda.
				PrintAttributes.MediaSize media = size;
				runOnUiThread(() -> {
					if (destroyed) return;
					// Share sends the PDF; print hands the same file to the print manager, with no
					// margins and in colour.
					if (share) { send(file, "application/pdf"); return; }
					PrintManager manager = (PrintManager) getSystemService(PRINT_SERVICE);
					manager.print(name, new PdfPrintAdapter(file, 1, name), new PrintAttributes.Builder()
							.setMediaSize(media).setMinMargins(PrintAttributes.Margins.NO_MARGINS)
							.setColorMode(PrintAttributes.COLOR_MODE_COLOR).build());
				});
			} catch (Exception | OutOfMemoryError e) {
				// Print and share failures are shown only while the activity is alive.
				runOnUiThread(() -> { if (!destroyed) message(share ? "Share failed" : "Print failed", reason(e)); });
			}
		});
	}

	// ---- Lifecycle ----

	@Override
	public void onBackPressed() {
		// Back first closes a panel, then cancels an edit, draw or measure session, then leaves
		// the viewer for home, and only then finishes the activity.
		if (panel != null && panel.isShowing()) dismissPanel();
		else if (viewer.getVisibility() == View.VISIBLE && (cadView.isEditing() || cadView.isDrawing()
				|| cadView.isMeasuring())) cadView.escape();
		else if (viewer.getVisibility() == View.VISIBLE) showHome();
		else super.onBackPressed();
	}

	/** Back from another screen (the PDF reader records its file): home shows the recents anew. */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Home is rendered again so recents changed by other screens show up.
		if (home.getVisibility() == View.VISIBLE) showHome();
	}

	@Override
	protected void onResume() {
		super.onResume();
		cadView.onResume();
	}

	@Override
	protected void onPause() {
		cadView.onPause();
		// Pending auto-save work is flushed whenever the activity is paused.
		autosave.flush();
		super.onPause();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Memory pressure is passed to the layout preview loader of the open document.
		if (doc != null && doc.loader != null) doc.loader.trim();
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// With theme mode 0, a system change that flips dark against the palette the views were
		// built with rebuilds the screen.
		if (AppTheme.mode(this) == 0 && AppTheme.current(this).dark != style.palette.dark) rebuild();
	}

	@Override
	protected void onDestroy() {
		// destroyed and the serial bump make every later worker callback return without touching
		// views.
		destroyed = true;
		serial++;
		dismissPanel();
		autosave.close();
		cloud.close();
		previews.close();
		home.closePreviews();
		glass.close();
		Document last = doc;
		doc = null;
		// The last document is closed on the worker, after every task queued before it. shutdown()
		// then lets those tasks finish without taking new ones.
		if (last != null) worker.execute(last::close);
		worker.shutdown();
		super.onDestroy();
	}
}
