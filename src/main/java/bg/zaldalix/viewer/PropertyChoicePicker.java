/*
 * Shows a property's choices in a bottom sheet and sends the tapped one back through the apply
 * callback. Enum fields list their "options" entries; bool fields get a fixed No/Yes pair. The
 * full option list stays in `all`, while the list shows `visible` through `adapter`. A search box,
 * added only for long lists, refills `visible` on each edit. Each tap closes the sheet and passes
 * the choice to `PropertyEditorDialog.send`, unless that choice is already the field's single
 * current value.
 */
package bg.zaldalix.viewer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PropertyChoicePicker {
    final StudioSheet sheet;
    final JSONObject field;
    final Consumer<JSONObject> apply;
    /**
     * When true, option labels are shown exactly as stored; otherwise they go through `I18n.t`.
     */
    final boolean source;
    /**
     * `all` keeps every parsed option in order, and `visible` is the subset the adapter reads.
     * `visible` starts equal to `all` and is rebuilt on each search change.
     */
    final ArrayList<JSONObject> all = new ArrayList<>(), visible = new ArrayList<>();
    final Adapter adapter = new Adapter();

    PropertyChoicePicker(Context c, JSONObject field, Consumer<JSONObject> apply) {
        this.field = field;
        this.apply = apply;
        String name = field.optString("name");
        source = java.util.Arrays.asList("Layer", "Style", "Linetype").contains(name);
        JSONArray choices = field.optJSONArray("options");
        // Any "options" array on a bool field is replaced, so the chosen value sent is a real
        // Boolean, false or true, not a string.
        if (field.optString("kind").equals("bool")) {
            choices = new JSONArray();
            try {
                choices.put(new JSONObject().put("label", "No").put("value", false));
                choices.put(new JSONObject().put("label", "Yes").put("value", true));
            } catch (JSONException invalid) { throw new IllegalArgumentException(invalid); }
        }
        // A missing options array leaves the list empty, and non-object entries are skipped.
        // Positions in `visible` therefore need not match positions in the JSON array.
        if (choices != null) for (int i = 0; i < choices.length(); i++) {
            JSONObject option = choices.optJSONObject(i);
            if (option != null) all.add(option);
        }
        visible.addAll(all);
        sheet = new StudioSheet(c, name, "property.choices", true);
        SettingsStyle ui = sheet.ui;
        LinearLayout root = ui.vertical();
        sheet.content.addView(root, new FrameLayout.LayoutParams(-1, -1));

        // With eight or fewer options there is no search box, and `visible` stays identical to
        // `all`.
        if (all.size() > 8) {
            EditText search = new EditText(c);
            search.setTag("property.choice.search");
            search.setSingleLine(true);
            search.setHint(I18n.t(c, "Search"));
            search.setTextColor(ui.palette.ink);
            search.setHintTextColor(ui.palette.muted);
            search.setTextSize(15);
            search.setPadding(ui.dp(14), 0, ui.dp(14), 0);
            search.setBackground(ui.shape(ui.soft, 11, false));
            I18n.keep(search);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, ui.dp(50));
            params.setMargins(ui.dp(16), ui.dp(4), ui.dp(16), ui.dp(12));
            root.addView(search, params);
            search.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence text, int s, int n, int a) {}
                @Override public void onTextChanged(CharSequence text, int s, int before, int count) {
                    // Matching runs against the displayed (possibly translated) label. An empty or
                    // all-space query matches every option, because `contains("")` is true. For
                    // example, " LAY " becomes "lay".
                    String query = text.toString().trim().toLowerCase(Locale.ROOT);
                    visible.clear();
                    for (JSONObject choice : all) if (label(choice).toLowerCase(Locale.ROOT).contains(query)) visible.add(choice);
                    // Without this notify, the ListView keeps the old count and may index past the
                    // end of the shrunken `visible`.
                    adapter.notifyDataSetChanged();
                }
                @Override public void afterTextChanged(Editable text) {}
            });
        }

        FrameLayout list = new FrameLayout(c);
        ListView options = new ListView(c);
        options.setTag("property.choice.list");
        options.setDivider(null);
        options.setSelector(new ColorDrawable(Color.TRANSPARENT));
        options.setPadding(ui.dp(16), 0, ui.dp(16), ui.dp(8));
        options.setClipToPadding(false);
        options.setAdapter(adapter);
        list.addView(options, new FrameLayout.LayoutParams(-1, -1));
        // ListView shows this view only when the adapter count is zero, which is when a search
        // matches nothing.
        TextView empty = ui.text("No results", 15, true);
        empty.setTag("property.choice.empty");
        empty.setGravity(Gravity.CENTER);
        list.addView(empty, new FrameLayout.LayoutParams(-1, -1));
        options.setEmptyView(empty);
        // Zero height with weight 1 lets the list take all space left below the optional search
        // box.
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        sheet.actions("property.cancel", null, null);
        sheet.show();
        // Focus is moved to the root after showing, so the search field does not start out
        // focused.
        root.setFocusableInTouchMode(true);
        root.requestFocus();
    }

    String label(JSONObject option) {
        String value = option.optString("label");
        return source ? value : I18n.t(sheet.c, value);
    }

    final class Adapter extends BaseAdapter {
        @Override public int getCount() { return visible.size(); }
        @Override public Object getItem(int position) { return visible.get(position); }
        /**
         * IDs are positions in the filtered list, so the same option gets a different ID after a
         * search.
         */
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View cell, ViewGroup parent) {
            // Recycled rows are rebound in full, so `bind` must reset every piece of per-choice
            // state.
            Row row = cell instanceof Row ? (Row) cell : new Row();
            row.bind(visible.get(position));
            return row;
        }
    }

    final class Row extends FrameLayout {
        final LinearLayout card, labels;
        final TextView title, check;
        final ImageView sample;

        Row() {
            super(sheet.c);
            SettingsStyle ui = sheet.ui;
            setPadding(0, 0, 0, ui.dp(8));
            card = ui.row();
            card.setPadding(ui.dp(14), ui.dp(10), ui.dp(12), ui.dp(10));
            card.setMinimumHeight(ui.dp(64));
            labels = ui.vertical();
            title = ui.literal("", 15, false);
            title.setMaxLines(3);
            title.setEllipsize(TextUtils.TruncateAt.END);
            labels.addView(title);
            sample = new ImageView(sheet.c);
            sample.setScaleType(ImageView.ScaleType.FIT_XY);
            labels.addView(sample, new LinearLayout.LayoutParams(ui.dp(120), ui.dp(28)));
            card.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
            check = ui.literal("", 20, false);
            check.setTextColor(ui.palette.accent);
            check.setGravity(Gravity.CENTER);
            card.addView(check, new LinearLayout.LayoutParams(ui.dp(28), ui.dp(36)));
            addView(card, new FrameLayout.LayoutParams(-1, -2));
        }

        void bind(JSONObject choice) {
            SettingsStyle ui = sheet.ui;
            String value = choice.optString("label");
            String name = field.optString("name");
            Object raw = choice.opt("value");
            // A mixed field never marks any row selected. `same` compares numbers by value, so a
            // raw 1 matches a field value of 1.0.
            boolean selected = !field.optBoolean("mixed") && PropertyEditorDialog.same(raw, field.opt("value"));
            // The tag uses the raw label, so it stays the same regardless of translation.
            setTag("property.choice." + value);
            setSelected(selected);
            title.setText(label(choice));
            check.setText(selected ? "\u2713" : "");
            card.setBackground(ui.shape(selected ? ui.palette.pale : ui.card, 13, !selected));
            // The sample is hidden first because a recycled row may still show a previous choice's
            // sample.
            sample.setVisibility(GONE);
            if (name.equals("Linetype")) {
                sample.setImageDrawable(LineStyleSample.type(sheet.c, value));
                sample.setVisibility(VISIBLE);
            } else if (name.equals("Lineweight") && raw instanceof Number) {
                double number = ((Number) raw).doubleValue();
                // Non-negative lineweights are divided by 100 before drawing, so 25 becomes 0.25;
                // negative values pass through unchanged.
                sample.setImageDrawable(LineStyleSample.weight(sheet.c, number >= 0 ? number / 100 : number));
                sample.setVisibility(VISIBLE);
            }
            setContentDescription(title.getText() + (selected ? " · ✓" : ""));
            // The click handler is replaced on every bind, so it always captures the raw value of
            // the choice currently shown.
            ui.clickable(this, () -> {
                sheet.dialog.dismiss();
                // The sheet closes either way. Tapping the already-selected value sends nothing,
                // but on a mixed field any tap sends the edit.
                if (!field.optBoolean("mixed") && PropertyEditorDialog.same(raw, field.opt("value"))) return;
                PropertyEditorDialog.send(field, raw, apply);
            });
        }
    }
}
