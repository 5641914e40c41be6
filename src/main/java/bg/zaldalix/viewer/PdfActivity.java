/*
 * Reads one PDF from the launching intent's URI and shows it a page at a time, with previous and
 * next buttons, a page gallery, and a file menu for share, print, save as, open and close. Each
 * piece of PDF work is queued on the worker executor and posts its result back with runOnUiThread.
 * A cancelled flag and a page serial counter let every callback drop results that arrive after
 * destruction or after a newer page request. The document field is only read and written on the UI
 * thread, while the volatile opened field hands the source to the closing task.
 */
package bg.zaldalix.viewer;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Full-screen PDF reader for one document.  Every open, render, save, and close runs on a single
 * worker thread, so rendering never blocks touch dispatch.
 */
public final class PdfActivity extends Activity {
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult: COPY for the save-as
	 * picker, OPEN for the open picker.
	 */
	private static final int COPY = 1;
	private static final int OPEN = 2;

	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * Set once, in onDestroy; worker tasks and UI callbacks check it so nothing touches views or
	 * the source afterwards.
	 */
	private final AtomicBoolean cancelled = new AtomicBoolean();
	/**
	 * Bumped by each showPage call and in onDestroy; a render task whose captured serial no longer
	 * matches is stale and is skipped.
	 */
	private volatile int pageSerial;
	/**
	 * Written on the worker as soon as opening succeeds, even if the activity is already
	 * cancelled, so the close task queued in onDestroy can still reach it.
	 */
	private volatile PdfSource opened;
	/**
	 * Current pages dialog; thumbnail tasks compare it against their own dialog on the worker
	 * thread.
	 */
	private volatile Dialog gallery;

	private Uri uri;
	private String name;
	/**
	 * Null while loading or after a failed open, which keeps the page controls disabled.
	 */
	private PdfSource document;
	/**
	 * Zero-based; shown to the user as page + 1.
	 */
	private int page;
	private SettingsStyle style;
	private LinearLayout root;
	private PdfPageView paper;
	private TextView cloudStatus;
	private TextView status;
	private Button pages;
	private ImageButton previous;
	private ImageButton next;
	private ProgressBar progress;
	private SaveNotice notice;
	private OneDriveSession cloudSession;
	private PopupWindow fileMenu;
	private RecentPreviewStore previews;
	/**
	 * Ensures the recents entry and preview are written only once, from the first page shown
	 * successfully.
	 */
	private boolean remembered;
	/**
	 * True while a save-as copy or share/print export runs; blocks another from starting and greys
	 * those file menu items.
	 */
	private boolean copying;

	@Override protected void attachBaseContext(Context base) { super.attachBaseContext(I18n.wrap(base)); }

	@Override
	public void onCreate(Bundle saved) {
		// Applied before super.onCreate so the window is created with the chosen theme.
		AppTheme.apply(this);
		super.onCreate(saved);
		uri = getIntent().getData();
		// The restored index may be out of range; it is clamped once the page count is known.
		page = saved == null ? 0 : saved.getInt("page", 0);
		build();
		if (saved != null) paper.restore(saved.getFloatArray("view"));
		// With no URI nothing is opened, and document stays null, so the controls stay disabled.
		if (uri == null) { failure(new IOException("PDF is unavailable")); return; }
		cloudSession = new OneDriveSession(this, this::updateCloudStatus);
		cloudSession.watch(uri);
		updateCloudStatus();
		previews = new RecentPreviewStore(this);
		progress.setVisibility(View.VISIBLE);
		paper.loading(t("Loading PDF…"));
		worker.execute(() -> {
			try {
				// A non-empty "filename" extra wins; a missing or empty one falls back to the name
				// resolved from the URI.
				String requested = getIntent().getStringExtra("filename");
				String detected = requested != null && !requested.isEmpty() ? requested : PdfFiles.name(this, uri);
				PdfSource value = PdfSource.open(this, uri, cancelled);
				// Stored before posting, so the source is closed in onDestroy even when the UI
				// callback below returns early.
				opened = value;
				runOnUiThread(() -> {
					if (cancelled.get()) return;
					document = value;
					name = detected;
					((TextView) root.findViewWithTag("pdf.filename")).setText(name);
					// Clamps the page: a restored index 7 in a 5-page PDF becomes 4; with 0 pages
					// it becomes 0, which showPage then rejects.
					showPage(Math.max(0, Math.min(page, value.count - 1)));
				});
			} catch (Exception | OutOfMemoryError e) {
				// OutOfMemoryError is caught too, so a huge PDF is reported as an open failure
				// rather than escaping the task.
				runOnUiThread(() -> { if (!cancelled.get()) failure(e); });
			}
		});
	}

	/**
	 * Builds the whole view tree and runs again on a theme change, replacing root, paper and every
	 * control field.
	 */
	private void build() {
		style = new SettingsStyle(this);
		getWindow().setStatusBarColor(style.page);
		getWindow().setNavigationBarColor(style.page);
		root = style.vertical();
		root.setTag("pdf.reader");
		root.setFitsSystemWindows(true);
		root.setBackgroundColor(style.page);
		LinearLayout bar = style.row();
		bar.setMinimumHeight(dp(64));
		bar.setPadding(dp(6), dp(4), dp(4), dp(4));
		bar.addView(icon("back", "Back", "pdf.back", () -> finish()), new LinearLayout.LayoutParams(dp(40), dp(48)));
		LinearLayout names = style.vertical();
		// On the first build name is still null, so the intent's extra is shown; a rebuild uses
		// the resolved name.
		TextView filename = style.literal(name == null ? getIntent().getStringExtra("filename") : name, 16, false);
		filename.setTag("pdf.filename"); filename.setMaxLines(2); filename.setEllipsize(TextUtils.TruncateAt.END);
		names.addView(filename);
		cloudStatus = style.literal("", 11, true);
		names.addView(cloudStatus);
		// On the first build cloudSession is still null, so the empty status line starts hidden.
		updateCloudStatus();
		TextView mode = style.literal("PDF · " + t("Paper space"), 11, true); mode.setTag("pdf.mode");
		names.addView(mode);
		bar.addView(names, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		root.addView(bar);
		notice = new SaveNotice(this);
		root.addView(notice);
		progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		progress.setIndeterminate(true); progress.setVisibility(View.GONE);
		root.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3)));
		paper = new PdfPageView(this, this::detail);
		// Height 0 with weight 1 gives the page view all the space left between the bars.
		root.addView(paper, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		status = style.literal("", 12, true); status.setTag("pdf.status");
		status.setPadding(dp(16), dp(6), dp(16), dp(4)); status.setMaxLines(2);
		status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		root.addView(status);
		LinearLayout actions = style.row();
		actions.setPadding(dp(6), 0, dp(6), dp(4));
		actions.addView(icon("file", "File", "pdf.file", () -> showFileMenu(actions)), new LinearLayout.LayoutParams(dp(48), dp(52)));
		previous = icon("up", "Previous page", "pdf.previous", () -> showPage(page - 1));
		next = icon("down", "Next page", "pdf.next", () -> showPage(page + 1));
		actions.addView(previous, new LinearLayout.LayoutParams(dp(48), dp(52)));
		pages = style.action("Pages", "pdf.pages", false, this::pages);
		pages.setTextSize(12); pages.setMaxLines(2); actions.addView(pages, new LinearLayout.LayoutParams(0, dp(48), 1));
		actions.addView(next, new LinearLayout.LayoutParams(dp(48), dp(52)));
		actions.addView(icon("fit", "Fit", "pdf.fit", () -> paper.fit()), new LinearLayout.LayoutParams(dp(48), dp(52)));
		actions.addView(icon("close", "Esc", "pdf.escape", this::escape), new LinearLayout.LayoutParams(dp(48), dp(52)));
		root.addView(actions);
		setContentView(root);
		// Runs before any document exists, so navigation starts disabled.
		controls();
		ButtonFeedback.watch(root);
	}

	private int dp(int value) { return ViewerMenus.dp(this, value); }
	private String t(String value) { return I18n.t(this, value); }

	private ImageButton icon(String name, String label, String tag, Runnable action) {
		ImageButton button = ViewerMenus.icon(this, name, t(label));
		button.setTag(tag);
		if (Build.VERSION.SDK_INT >= 26) button.setTooltipText(t(label));
		button.setOnClickListener(view -> action.run());
		return button;
	}

	/**
	 * Disabled buttons are drawn at 30% opacity.
	 */
	private void enabled(ImageButton button, boolean value) { button.setEnabled(value); button.setAlpha(value ? 1f : .3f); }

	private void updateCloudStatus() {
		// Does nothing before the status view exists; an empty status hides the line.
		if (cloudStatus == null) return;
		String value = cloudSession == null ? "" : cloudSession.status();
		cloudStatus.setText(t(value));
		cloudStatus.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
	}

	private void controls() {
		// Inactive while loading, after an open failure, or once cancelled.
		boolean active = document != null && !cancelled.get();
		enabled(previous, active && page > 0);
		// Short-circuit keeps document.count from being read while document is null.
		enabled(next, active && page < document.count - 1);
		pages.setEnabled(active);
		pages.setText(active ? I18n.format(this, "Page {0} of {1}",
				Integer.toString(page + 1), Integer.toString(document.count)) : t("Pages"));
	}

	private void showPage(int requested) {
		// Out-of-range requests are ignored, so previous on page 0 or next on the last page does
		// nothing.
		if (document == null || requested < 0 || requested >= document.count || cancelled.get()) return;
		page = requested;
		// Example: tapping next twice quickly gives serials 5 and 6; task 5 then sees pageSerial 6
		// and returns without rendering.
		int serial = ++pageSerial;
		PdfSource source = document;
		controls();
		progress.setVisibility(View.VISIBLE);
		paper.loading(t("Loading PDF…"));
		worker.execute(() -> {
			if (cancelled.get() || serial != pageSerial) return;
			try {
				PdfSource.PageInfo info = source.info(requested);
				// The preview is bounded to 1200 × 1600; sharper regions come later as detail
				// tiles.
				Bitmap preview = source.preview(requested, 1200, 1600);
				runOnUiThread(() -> {
					if (cancelled.get() || source != document || serial != pageSerial) return;
					progress.setVisibility(View.GONE);
					paper.show(info, preview);
					status.setText(info.size() + " · " + info.width + " × " + info.height + " pt");
					controls();
					remember(preview);
				});
			} catch (Exception | OutOfMemoryError e) {
				runOnUiThread(() -> { if (!cancelled.get() && serial == pageSerial) failure(e); });
			}
		});
	}

	/**
	 * Called back by the page view when it wants a sharper tile; the task is skipped if the view's
	 * revision has moved on since the request.
	 */
	private void detail(int requested, long revision, PdfViewport.Tile tile) {
		PdfSource source = document;
		if (source == null || cancelled.get()) return;
		worker.execute(() -> {
			if (cancelled.get() || paper.revision != revision) return;
			try {
				Bitmap image = source.detail(requested, tile);
				runOnUiThread(() -> {
					// The tile is recycled when the activity is gone, since no view will take it.
					if (cancelled.get()) { image.recycle(); return; }
					paper.accept(requested, revision, tile, image);
				});
			} catch (RuntimeException | OutOfMemoryError ignored) {
				// The fit preview remains visible; a failed optional tile is not a document failure.
			}
		});
	}

	/**
	 * Adds or refreshes this document in the shared recents list, then stores the shown preview
	 * for it.
	 */
	private void remember(Bitmap preview) {
		if (remembered || name == null) return;
		remembered = true;
		// Uses the preferences file named "MainActivity", so the entry shows up in that screen's
		// recent list.
		SharedPreferences recents = getSharedPreferences("MainActivity", MODE_PRIVATE);
		RecentDrawings store = RecentDrawings.decode(recents.getString("recents", null));
		store.opened(new RecentDrawings.Entry(uri.toString(), name, null, DocumentSources.sourceOf(this, uri)));
		recents.edit().putString("recents", store.encode()).apply();
		previews.captureBitmap(uri.toString(), preview, store.entries(), null);
	}

	/**
	 * A password-protected PDF gets its own message; the dialog adds the exception text on a
	 * second line when there is one.
	 */
	private void failure(Throwable error) {
		progress.setVisibility(View.GONE);
		String message = t("PDF could not be opened.");
		if (error instanceof PdfSource.PasswordProtected) message = t("This PDF is password-protected.");
		status.setText(message);
		paper.loading(message);
		// After an open failure document is null, so navigation is disabled; after a page failure
		// it stays usable.
		controls();
		new UiDialogs(this).setTitle("PDF").setMessage(message + "\n" +
				(error.getMessage() == null ? "" : error.getMessage())).setPositiveButton("Close", null).show();
	}

	private void pages() {
		if (document == null || cancelled.get()) return;
		// The dismiss listener checks identity, so a late dismissal of the older dialog cannot
		// clear the newer one stored below.
		if (gallery != null) gallery.dismiss();
		Dialog dialog = new Dialog(this, style.palette.dark ? android.R.style.Theme_Material_NoActionBar
				: android.R.style.Theme_Material_Light_NoActionBar);
		gallery = dialog;
		dialog.setOnDismissListener(value -> { if (gallery == dialog) gallery = null; });
		LinearLayout content = style.vertical();
		content.setBackgroundColor(style.page);
		LinearLayout top = style.row();
		style.toolbar(top, "Pages", icon("close", "Close", "pdf.pages.close", dialog::dismiss));
		content.addView(top);
		ListView list = new ListView(this);
		list.setTag("pdf.page.list");
		list.setDivider(new ColorDrawable(Color.TRANSPARENT));
		list.setDividerHeight(dp(10));
		list.setPadding(dp(12), 0, dp(12), dp(16));
		list.setClipToPadding(false);
		list.setAdapter(new PageAdapter(dialog));
		list.setOnItemClickListener((parent, view, position, id) -> { dialog.dismiss(); showPage(position); });
		content.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		dialog.setContentView(content);
		dialog.show();
		Window window = dialog.getWindow();
		if (window != null) {
			window.setBackgroundDrawableResource(android.R.color.transparent);
			window.setGravity(Gravity.BOTTOM);
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
					Math.max(dp(180), getResources().getDisplayMetrics().heightPixels * 3 / 4));
		}
		// Scrolls the list to the current page.
		list.setSelection(page);
		ButtonFeedback.watch(content);
	}

	private void showFileMenu(View anchor) {
		// Closes any menu or gallery first, so only one popup is open.
		escape();
		LinearLayout content = style.vertical();
		content.setPadding(dp(8), dp(8), dp(8), dp(8));
		content.setBackground(style.shape(style.card, 16, true));
		content.addView(style.literal(t("File"), 16, false));
		// Share, print and save as need an open document and no running copy; open and close are
		// always offered.
		boolean available = document != null && !copying;
		addFileAction(content, "Share file", "share", () -> export(true), available);
		addFileAction(content, "Print", "print", () -> export(false), available);
		addFileAction(content, "Save As", "saveas", this::saveCopy, available);
		addFileAction(content, "Open", "folder", this::openFile, true);
		addFileAction(content, "Close file", "close", this::home, true);
		// Measured at the fixed 240dp width so its height is known before showing.
		content.measure(View.MeasureSpec.makeMeasureSpec(dp(240), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.UNSPECIFIED);
		fileMenu = new PopupWindow(content, dp(240), WindowManager.LayoutParams.WRAP_CONTENT, true);
		fileMenu.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		fileMenu.setElevation(dp(8));
		fileMenu.setOutsideTouchable(true);
		// The negative offset, anchor height plus menu height plus 6dp, places the menu above the
		// action bar instead of below it.
		fileMenu.showAsDropDown(anchor, 0, -anchor.getHeight() - content.getMeasuredHeight() - dp(6), Gravity.START);
		ButtonFeedback.watch(content);
	}

	private void addFileAction(LinearLayout content, String label, String iconName, Runnable action,
						   boolean available) {
		ToolButton item = new ToolButton(this);
		item.setText(t(label));
		item.setTextColor(style.palette.ink);
		item.setAllCaps(false);
		UiIcon icon = new UiIcon(iconName, style.palette.muted);
		icon.setBounds(0, 0, dp(20), dp(20));
		item.icon(icon, false);
		item.setBackground(GlassChrome.button(this, false));
		item.setEnabled(available);
		// The popup is closed before the action starts its picker or dialog.
		item.setOnClickListener(view -> { escape(); action.run(); });
		content.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46)));
	}

	private void escape() {
		if (fileMenu != null) { fileMenu.dismiss(); fileMenu = null; }
		if (gallery != null) gallery.dismiss();
	}

	private void openFile() {
		startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
				.setType("*/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
				| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), OPEN);
	}

	private void saveCopy() {
		if (document == null || copying) return;
		Intent request = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
				.setType("application/pdf").putExtra(Intent.EXTRA_TITLE, PdfFiles.pdfName(name))
				.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		try { startActivityForResult(request, COPY); }
		catch (ActivityNotFoundException e) { notice.showFileResult(false, name, null); }
	}

	@Override protected void onActivityResult(int request, int resultCode, Intent data) {
		super.onActivityResult(request, resultCode, data);
		if (request == OPEN && resultCode == RESULT_OK && data != null && data.getData() != null) {
			Uri chosen = data.getData();
			// If the read permission cannot be persisted, the URI is still passed on with a read
			// grant.
			try { getContentResolver().takePersistableUriPermission(chosen,
					Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (SecurityException ignored) { }
			// The chosen file goes to the main screen; CLEAR_TOP and SINGLE_TOP reuse its existing
			// instance, and this reader finishes.
			startActivity(new Intent(this, MainActivity.class).setData(chosen).addFlags(
					Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_GRANT_READ_URI_PERMISSION));
			finish();
			return;
		}
		// Requires document because the copy reads from its file.
		if (request == COPY && resultCode == RESULT_OK && data != null && data.getData() != null && document != null) {
			Uri target = data.getData();
			copying = true; controls();
			PdfSource source = document;
			worker.execute(() -> {
				try (InputStream input = new FileInputStream(source.file);
					   OutputStream output = getContentResolver().openOutputStream(target, "wt")) {
					// openOutputStream can return null; that is treated as a failed save.
					if (output == null) throw new IOException("PDF destination is unavailable");
					PdfFiles.copy(input, output);
					runOnUiThread(() -> {
						if (cancelled.get()) return;
						copying = false; controls();
						notice.showFileResult(true, name, null);
					});
				} catch (Exception e) {
					runOnUiThread(() -> {
						// After destruction the result is dropped without touching views.
						if (cancelled.get()) return;
						copying = false; controls();
						notice.showFileResult(false, name, null);
					});
				}
			});
		}
	}

	/**
	 * Copies the PDF into a file made by LayoutShareProvider on the worker, then sends or prints
	 * that copy on the UI thread.
	 */
	private void export(boolean share) {
		if (document == null || copying) return;
		copying = true; controls();
		PdfSource source = document;
		worker.execute(() -> {
			try {
				// When PdfFiles.named accepts the name, its last four characters are dropped;
				// "plan.pdf" becomes "plan".
				String visible = PdfFiles.named(name) ? name.substring(0, name.length() - 4) : name;
				File output = LayoutShareProvider.create(this, visible);
				try (InputStream input = new FileInputStream(source.file);
					   OutputStream destination = new FileOutputStream(output)) {
					PdfFiles.copy(input, destination);
				}
				// Read on the worker; only the print path uses it, for the paper size.
				PdfSource.PageInfo info = source.info(page);
				runOnUiThread(() -> {
					if (cancelled.get()) return;
					copying = false; controls();
					try {
						if (share) {
							Uri grant = LayoutShareProvider.uri(output);
							Intent intent = new Intent(Intent.ACTION_SEND).setType("application/pdf")
									.putExtra(Intent.EXTRA_STREAM, grant)
									.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							// ClipData carries the URI as well as EXTRA_STREAM, so the read grant
							// reaches the receiving app.
							intent.setClipData(ClipData.newUri(getContentResolver(), name, grant));
							startActivity(Intent.createChooser(intent, t("Share")).addFlags(
									Intent.FLAG_GRANT_READ_URI_PERMISSION));
						} else {
							PrintManager manager = (PrintManager) getSystemService(PRINT_SERVICE);
							if (manager == null) throw new IllegalStateException("Printing is unavailable");
							manager.print(name, new PdfPrintAdapter(output, source.count, name),
									new PrintAttributes.Builder()
											.setMediaSize(PrintMedia.forSize(info.width * 25.4f / 72,
													info.height * 25.4f / 72, name))
											.setMinMargins(PrintAttributes.Margins.NO_MARGINS)
											.setColorMode(PrintAttributes.COLOR_MODE_COLOR).build());
						}
					} catch (RuntimeException e) {
						// copying is already cleared here, so a failed chooser or print start only
						// shows this dialog.
						new UiDialogs(this).setTitle(share ? "Share failed" : "Print failed")
								.setMessage(e.getMessage()).setPositiveButton("Close", null).show();
					}
				});
			} catch (Exception e) {
				runOnUiThread(() -> {
					if (cancelled.get()) return;
					copying = false; controls();
					// A failed copy or page read clears copying and reports the error.
					new UiDialogs(this).setTitle(share ? "Share failed" : "Print failed")
							.setMessage(e.getMessage()).setPositiveButton("Close", null).show();
				});
			}
		});
	}

	/**
	 * Returns to the main screen's home view, reusing its instance, and closes this reader.
	 */
	private void home() {
		startActivity(new Intent(this, MainActivity.class).putExtra("show_home", true).addFlags(
				Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		if (gallery != null) gallery.dismiss();
		// Only when the theme follows the system (mode 0) and light/dark changed: the views are
		// rebuilt, zoom and position carried over, and the page rendered again.
		if (AppTheme.mode(this) == 0 && AppTheme.current(this).dark != style.palette.dark) {
			float[] state = paper.state();
			build();
			paper.restore(state);
			// Bumps the serial too, so a render started for the old page view is dropped.
			if (document != null) showPage(page);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle saved) {
		super.onSaveInstanceState(saved);
		// Read back in onCreate for the page and the view state.
		saved.putInt("page", page);
		saved.putFloatArray("view", paper.state());
	}

	@Override
	protected void onDestroy() {
		// Order matters: the flag stops tasks and callbacks, the serial bump voids pending
		// renders, and the close task is queued behind earlier work before shutdown, which still
		// runs queued tasks.
		cancelled.set(true);
		pageSerial++;
		escape();
		if (cloudSession != null) cloudSession.close();
		if (previews != null) previews.close();
		worker.execute(() -> { PdfSource value = opened; if (value != null) value.close(); });
		worker.shutdown();
		super.onDestroy();
	}

	/**
	 * Holds the views of one gallery row for reuse; page is volatile because worker tasks read it.
	 */
	private static final class PageRow {
		LinearLayout root;
		ImageView image;
		TextView title;
		TextView size;
		volatile int page;
	}

	private final class PageAdapter extends BaseAdapter {
		private final Dialog owner;

		PageAdapter(Dialog owner) { this.owner = owner; }

		/**
		 * Safe to read because the gallery only opens once a document is set.
		 */
		@Override public int getCount() { return document.count; }
		@Override public Object getItem(int position) { return position; }
		@Override public long getItemId(int position) { return position; }

		@Override
		public View getView(int position, View reuse, ViewGroup parent) {
			PageRow row;
			// Reuses only rows this adapter built, recognised by their PageRow tag.
			if (reuse instanceof LinearLayout && reuse.getTag() instanceof PageRow) row = (PageRow) reuse.getTag();
			else {
				row = new PageRow();
				row.root = style.row();
				row.root.setPadding(dp(10), dp(8), dp(10), dp(8));
				row.image = new ImageView(PdfActivity.this);
				row.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
				row.root.addView(row.image, new LinearLayout.LayoutParams(dp(88), dp(76)));
				LinearLayout text = style.vertical();
				text.setPadding(dp(12), 0, dp(8), 0);
				row.title = style.literal("", 15, false);
				row.size = style.literal("", 12, true);
				text.addView(row.title);
				text.addView(row.size);
				row.root.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
				row.root.setTag(row);
			}
			// Updated on every bind; thumbnail tasks compare it so a recycled row never shows
			// another page's image.
			row.page = position;
			row.title.setText(t("Page") + " " + (position + 1) + (position == page ? "  ✓" : ""));
			row.root.setContentDescription(row.title.getText());
			row.root.setBackground(style.shape(position == page ? style.palette.pale : style.card, 12, true));
			row.size.setText("");
			// Placeholder icon until the thumbnail arrives.
			row.image.setImageDrawable(new UiIcon("pages", style.palette.muted));
			PdfSource source = document;
			PageRow captured = row;
			worker.execute(() -> {
				// Skips rendering if the row was rebound or this gallery was replaced or
				// dismissed.
				if (cancelled.get() || captured.page != position || gallery != owner) return;
				try {
					PdfSource.PageInfo info = source.info(position);
					// Rendered at the pixel size of the 88 × 76 dp image slot.
					Bitmap thumbnail = source.preview(position, dp(88), dp(76));
					runOnUiThread(() -> {
						// Checked again on the UI thread, since the dialog may have closed during
						// rendering.
						if (cancelled.get() || captured.page != position || !owner.isShowing()) return;
						captured.image.setImageBitmap(thumbnail);
						captured.size.setText(info.size());
					});
				} catch (RuntimeException | OutOfMemoryError ignored) { }
			});
			return row.root;
		}
	}
}
