/*
 * Shows a bottom sheet that lists the layer options from a property field's "options" array, lets
 * the user filter them by label, and applies the one that is tapped. The constructor does all the
 * work: it copies and sorts the options into all, mirrors them into visible, builds the header,
 * search box, list and Cancel footer, then shows the dialog and sizes its window, so creating an
 * instance is what opens the picker. Each search keystroke refills visible from all and notifies
 * the Adapter, which binds Row views from visible. A tapped Row dismisses the dialog and, unless
 * the choice matches the field's current value, passes it to PropertyEditorDialog.send with the
 * apply callback.
 */
package bg.zaldalix.viewer;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Bottom-sheet picker for layer properties. */
final class PropertyLayerPicker {
	final Context context;
	final SettingsStyle ui;
	final JSONObject field;
	final DrawingData data;
	final Consumer<JSONObject> apply;
	final Dialog dialog;
	/**
	 * Every option object from the field, sorted once by label; the filter reads from this list
	 * and never changes it.
	 */
	final ArrayList<JSONObject> all = new ArrayList<JSONObject>();
	/**
	 * The filtered subset that the Adapter shows; it starts as a copy of all and is rebuilt on
	 * each search change.
	 */
	final ArrayList<JSONObject> visible = new ArrayList<JSONObject>();
	final Adapter adapter = new Adapter();

	PropertyLayerPicker(Context context, JSONObject field,
			DrawingData data, Consumer<JSONObject> apply) {
		this.context = context;
		this.ui = new SettingsStyle(context);
		this.field = field;
		this.data = data;
		this.apply = apply;
		// Entries of "options" that are not JSON objects are skipped, so a missing array gives an
		// empty list.
		JSONArray options = field.optJSONArray("options");
		if (options != null) {
			for (int i = 0; i < options.length(); ++i) {
				JSONObject option = options.optJSONObject(i);
				if (option != null) all.add(option);
			}
		}
		// Labels are ordered with a Collator for the first configured locale rather than by plain
		// string order, so accented and mixed-case labels sort as that locale expects.
		final Collator labelOrder = Collator.getInstance(
				context.getResources().getConfiguration().getLocales().get(0));
		all.sort((left, right) -> labelOrder.compare(
				left.optString("label"), right.optString("label")));
		visible.addAll(all);

		// The dialog theme follows the app's dark flag so the stock window matches the sheet's
		// palette.
		dialog = new Dialog(context, AppTheme.current(context).dark
				? android.R.style.Theme_Material_NoActionBar
				: android.R.style.Theme_Material_Light_NoActionBar);
		LinearLayout root = ui.vertical();
		root.setTag("property.layer.picker");
		root.setBackground(ui.shape(ui.page, 20, false));
		root.setClipToOutline(true);

		LinearLayout header = new LinearLayout(context);
		header.setGravity(Gravity.CENTER_VERTICAL);
		ui.toolbar(header, "Select layer", ViewerMenus.icon(context, "close", "Close"));
		// The close handler is attached to the last child that ui.toolbar added to the header, so
		// this line depends on the toolbar putting the close icon last.
		header.getChildAt(header.getChildCount() - 1).setOnClickListener(v -> dialog.dismiss());
		root.addView(header);

		EditText search = new EditText(context);
		search.setTag("property.layer.search");
		search.setHint(I18n.t(context, "Search layers"));
		search.setTextColor(ui.palette.ink);
		search.setHintTextColor(ui.palette.muted);
		search.setTextSize(15);
		search.setSingleLine(true);
		search.setPadding(ui.dp(14), 0, ui.dp(14), 0);
		search.setBackground(ui.shape(ui.soft, 11, false));
		UiIcon searchIcon = new UiIcon("search", ui.palette.muted);
		searchIcon.setBounds(0, 0, ui.dp(20), ui.dp(20));
		search.setCompoundDrawablesRelative(searchIcon, null, null, null);
		search.setCompoundDrawablePadding(ui.dp(10));
		LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(
				-1, ui.dp(50));
		searchParams.setMargins(ui.dp(16), ui.dp(4), ui.dp(16), ui.dp(12));
		root.addView(search, searchParams);
		I18n.keep(search);

		FrameLayout listArea = new FrameLayout(context);
		ListView list = new ListView(context);
		list.setTag("property.layer.list");
		list.setDivider(null);
		list.setDividerHeight(0);
		list.setSelector(new ColorDrawable(Color.TRANSPARENT));
		list.setPadding(ui.dp(16), 0, ui.dp(16), ui.dp(16));
		list.setClipToPadding(false);
		list.setAdapter(adapter);
		listArea.addView(list, new FrameLayout.LayoutParams(-1, -1));
		TextView empty = ui.text("No layers found", 15, true);
		empty.setTag("property.layer.empty");
		empty.setGravity(Gravity.CENTER);
		listArea.addView(empty, new FrameLayout.LayoutParams(-1, -1));
		// The empty label shares the frame with the list, and ListView shows it only while the
		// adapter reports zero items, for example when no label contains the search text.
		list.setEmptyView(empty);
		root.addView(listArea, new LinearLayout.LayoutParams(-1, 0, 1));

		LinearLayout footer = ui.vertical();
		footer.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(12));
		footer.addView(ui.action("Cancel", "property.layer.cancel", false,
				dialog::dismiss), new LinearLayout.LayoutParams(-1, -2));
		root.addView(footer);

		search.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence text, int start,
					int count, int after) { }
			@Override public void onTextChanged(CharSequence text, int start,
					int before, int count) {
				// Matching is a case-insensitive substring test on trimmed text: typing "  Wall "
				// finds both "Walls" and "Outer wall". An empty needle matches every label and
				// restores the full list.
				String needle = text.toString().trim().toLowerCase(Locale.ROOT);
				visible.clear();
				for (JSONObject option : all) {
					if (option.optString("label").toLowerCase(Locale.ROOT)
							.contains(needle)) visible.add(option);
				}
				adapter.notifyDataSetChanged();
			}
			@Override public void afterTextChanged(Editable editable) { }
		});
		// Padding the root by the side and bottom system insets keeps the list and the Cancel
		// button clear of the navigation bars while the sheet spans the screen width.
		root.setOnApplyWindowInsetsListener((view, insets) -> {
			root.setPadding(insets.getSystemWindowInsetLeft(), 0,
					insets.getSystemWindowInsetRight(),
					insets.getSystemWindowInsetBottom());
			return insets;
		});
		dialog.setContentView(root);
		ViewerMenus.track(dialog);
		dialog.show();
		// The window settings are applied after show(), once the dialog window exists. The
		// background is cleared so the rounded root is the visible shape.
		Window window = dialog.getWindow();
		if (window != null) {
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			window.setDimAmount(.50f);
			window.setGravity(Gravity.BOTTOM);
			boolean landscape = context.getResources().getConfiguration().orientation
					== Configuration.ORIENTATION_LANDSCAPE;
			// The height is a fraction of the display. On a 2000-pixel-tall portrait screen it is
			// 2000 * 80 / 100 = 1600 pixels; in landscape it is 95 percent.
			int height = context.getResources().getDisplayMetrics().heightPixels
					* (landscape ? 95 : 80) / 100;
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, height);
			// The keyboard stays hidden when the sheet opens. Once the user taps the search box,
			// the window resizes instead of being covered.
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
					| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
		// Focusing the root rather than the search box keeps the keyboard from appearing until the
		// user asks for it.
		root.requestFocus();
	}

	/**
	 * Serves visible by position. Item ids are positions, so they change whenever the filter
	 * changes.
	 */
	final class Adapter extends BaseAdapter {
		@Override public int getCount() { return visible.size(); }
		@Override public Object getItem(int position) { return visible.get(position); }
		@Override public long getItemId(int position) { return position; }
		@Override public View getView(int position, View reuse, ViewGroup parent) {
			// A recycled view is reused only if it is a Row. bind then rewrites every piece of row
			// state, including the click handler, so nothing from the previous option carries
			// over.
			Row row = reuse instanceof Row ? (Row) reuse : new Row();
			row.bind(visible.get(position));
			return row;
		}
	}

	/**
	 * One list entry: a card with a colour swatch or layer icon, the label, an optional line of
	 * layer states and a check mark for the current value. The bottom padding spaces the cards
	 * apart.
	 */
	final class Row extends FrameLayout {
		final LinearLayout card = ui.row();
		final ImageView swatch = new ImageView(context);
		final TextView name = ui.literal("", 15, false);
		final TextView detail = ui.text("", 12, true);
		final TextView check = ui.literal("", 20, false);
		Row() {
			super(context);
			setPadding(0, 0, 0, ui.dp(8));
			card.setPadding(ui.dp(14), ui.dp(10), ui.dp(12), ui.dp(10));
			card.setMinimumHeight(ui.dp(64));
			LinearLayout.LayoutParams swatchParams = new LinearLayout.LayoutParams(
					ui.dp(22), ui.dp(22));
			swatchParams.setMarginEnd(ui.dp(14));
			card.addView(swatch, swatchParams);

			LinearLayout text = ui.vertical();
			name.setMaxLines(2);
			name.setEllipsize(android.text.TextUtils.TruncateAt.END);
			text.addView(name);
			detail.setMaxLines(2);
			detail.setPadding(0, ui.dp(3), 0, 0);
			text.addView(detail);
			card.addView(text, new LinearLayout.LayoutParams(
					0, -2, 1));
			check.setTextColor(ui.palette.accent);
			check.setGravity(Gravity.CENTER);
			card.addView(check, new LinearLayout.LayoutParams(ui.dp(28), ui.dp(36)));
			addView(card, new FrameLayout.LayoutParams(-1, -2));
		}

		void bind(JSONObject option) {
			String label = option.optString("label");
			Object value = option.opt("value");
			// An option counts as current only when the field is not mixed and its value equals
			// the field's value under PropertyEditorDialog.same. With a mixed field, no row is
			// marked.
			boolean current = !field.optBoolean("mixed")
					&& PropertyEditorDialog.same(value, field.opt("value"));
			setTag("property.layer.choice." + label);
			setSelected(current);
			name.setText(label);
			check.setText(current ? "✓" : "");
			card.setBackground(ui.shape(current ? ui.palette.pale : ui.card,
					13, !current));
			// The label is matched exactly against the drawing's layer names to find its colour
			// and flags; -1 means there was no match or no drawing data.
			int layerIndex = -1;
			if (data != null) {
				for (int i = 0; i < data.layerNames.length; ++i) {
					if (data.layerNames[i].equals(label)) { layerIndex = i; break; }
				}
			}
			ArrayList<String> facts = new ArrayList<String>();
			if (layerIndex >= 0) {
				int encoded = data.layerColors[layerIndex];
				// A negative stored colour is an index for CadText.aci, offset by one, so -1 looks
				// up 0 and -8 looks up 7. Any other value is used as RGB, and the swatch forces
				// full alpha.
				int rgb = encoded < 0 ? CadText.aci(-encoded - 1) : encoded;
				GradientDrawable swatchShape = new GradientDrawable();
				swatchShape.setShape(GradientDrawable.OVAL);
				swatchShape.setColor(0xff000000 | rgb);
				swatchShape.setStroke(ui.dp(1), ui.palette.line);
				swatch.setImageDrawable(swatchShape);
				// Each set flag bit adds one localised fact, in the order current, off, frozen,
				// locked, joined for example as "Current drawing layer · Locked".
				int flags = data.layerFlags[layerIndex];
				if ((flags & LayerEditor.CURRENT) != 0) facts.add(I18n.t(context, "Current drawing layer"));
				if ((flags & LayerEditor.OFF) != 0) facts.add(I18n.t(context, "Off"));
				if ((flags & LayerEditor.FROZEN) != 0) facts.add(I18n.t(context, "Frozen"));
				if ((flags & LayerEditor.LOCK) != 0) facts.add(I18n.t(context, "Locked"));
			} else {
				// Options that are not known layers get a generic layers icon and no facts.
				swatch.setImageDrawable(new UiIcon("layers", ui.palette.muted));
			}
			detail.setText(android.text.TextUtils.join(" · ", facts));
			detail.setVisibility(facts.isEmpty() ? GONE : VISIBLE);
			// The description repeats the check mark and the facts so that screen readers hear the
			// same state the row shows.
			setContentDescription(label + (current ? " · ✓" : "")
					+ (facts.isEmpty() ? "" : " · " + detail.getText()));
			// The sheet is dismissed before anything else, so it closes whether or not a change is
			// applied. The current-value test is repeated at tap time against the field's value.
			ui.clickable(this, () -> {
				dialog.dismiss();
				// Picking the layer that is already set changes nothing.
				if (!field.optBoolean("mixed")
						&& PropertyEditorDialog.same(value, field.opt("value"))) return;
				PropertyEditorDialog.send(field, value, apply);
			});
		}
	}
}
