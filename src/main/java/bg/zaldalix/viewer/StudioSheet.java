package bg.zaldalix.viewer;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * The bottom sheet PropertyLayerPicker builds inline: a themed dialog with a rounded page, a
 * toolbar with the title and a close button, the caller's content and a footer of actions. A tall
 * sheet takes 80% of the screen height (95% in landscape); otherwise it wraps its content.
 */
final class StudioSheet {
	final Context c;
	final SettingsStyle ui;
	final Dialog dialog;
	final FrameLayout content;
	private final boolean tall;
	private final LinearLayout root, footer;

	StudioSheet(Context c, String title, String tag, boolean tall) {
		this.c = c;
		this.ui = new SettingsStyle(c);
		this.tall = tall;
		dialog = new Dialog(c, AppTheme.current(c).dark
				? android.R.style.Theme_Material_NoActionBar
				: android.R.style.Theme_Material_Light_NoActionBar);
		root = ui.vertical();
		root.setTag(tag);
		root.setBackground(ui.shape(ui.page, 20, false));
		root.setClipToOutline(true);

		LinearLayout header = new LinearLayout(c);
		header.setGravity(Gravity.CENTER_VERTICAL);
		ui.toolbar(header, title, ViewerMenus.icon(c, "close", "Close"));
		// ui.toolbar adds the close icon as the header's last child.
		header.getChildAt(header.getChildCount() - 1).setOnClickListener(v -> dialog.dismiss());
		root.addView(header);

		content = new FrameLayout(c);
		root.addView(content, tall ? new LinearLayout.LayoutParams(-1, 0, 1)
				: new LinearLayout.LayoutParams(-1, -2));

		footer = ui.vertical();
		footer.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(12));
		root.addView(footer);
		// Only the side and bottom system insets are padded, because the sheet sits at the bottom.
		root.setOnApplyWindowInsetsListener((view, insets) -> {
			root.setPadding(insets.getSystemWindowInsetLeft(), 0,
					insets.getSystemWindowInsetRight(),
					insets.getSystemWindowInsetBottom());
			return insets;
		});
	}

	ScrollView scroll() {
		ScrollView scroll = new ScrollView(c);
		scroll.setClipToPadding(false);
		content.addView(scroll, new FrameLayout.LayoutParams(-1, tall ? -1 : -2));
		return scroll;
	}

	/**
	 * Cancel dismisses the sheet. Apply, when given, only runs apply; apply dismisses on success.
	 */
	void actions(String cancelTag, String applyTag, Runnable apply) {
		LinearLayout row = new LinearLayout(c);
		row.addView(ui.action("Cancel", cancelTag, false, dialog::dismiss),
				new LinearLayout.LayoutParams(0, -2, 1));
		if (applyTag != null) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
			params.setMarginStart(ui.dp(10));
			row.addView(ui.action("Apply", applyTag, true, apply), params);
		}
		footer.addView(row, new LinearLayout.LayoutParams(-1, -2));
	}

	void show() {
		dialog.setContentView(root);
		I18n.localize(root);
		ViewerMenus.track(dialog);
		dialog.show();
		// Window styling and size are applied after show().
		Window window = dialog.getWindow();
		if (window == null) return;
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.setDimAmount(.50f);
		window.setGravity(Gravity.BOTTOM);
		boolean landscape = c.getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_LANDSCAPE;
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, tall
				? c.getResources().getDisplayMetrics().heightPixels * (landscape ? 95 : 80) / 100
				: WindowManager.LayoutParams.WRAP_CONTENT);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}
}
