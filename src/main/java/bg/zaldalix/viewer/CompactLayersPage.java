/*
 * Builds and runs a layers panel inside a ViewerMenus.Menu popup: a searchable, filterable list of
 * the layers held by a LayerEditor over DrawingData, plus a footer quick panel for one selected
 * layer. Every user action changes layer flags or the shared selected field through the editor and
 * then calls rebuild, which throws away and recreates all rows and the quick panel from the
 * editor's current state. The shared state is selected, selectedCounts and the search and filter
 * inputs. Edits stay in the editor until Apply or Restore passes a state array to actions.apply.
 */
package bg.zaldalix.viewer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class CompactLayersPage {
    /**
     * Popup shell whose root, body, footer and popup are rearranged and filled by the constructor.
     */
    final ViewerMenus.Menu menu;
    /**
     * Wraps the DrawingData. Its layers list is the single source that rebuild, toggleAll and
     * setSelectedCounts iterate.
     */
    final LayerEditor editor;
    final Context c;
    /**
     * Read once at construction. It decides which toggle control is shown, how the quick panel is
     * oriented and the list's bottom padding.
     */
    final boolean landscape;
    final EditText search;
    final Spinner filter;
    final ScrollView list;
    /**
     * rows holds one layer row plus a divider per matching layer and is emptied on every rebuild.
     * quick is the footer panel that buildQuick refills.
     */
    final LinearLayout rows, quick;
    final ImageButton headerAll;
    final Button all;
    final TextView total, selection;
    /**
     * Layer that is highlighted and shown in the quick panel. It may be null, and rebuild replaces
     * a null or DELETED value with a fallback.
     */
    LayerEditor.Layer selected;
    /**
     * Object counts keyed by layer name. It starts as an immutable empty map and setSelectedCounts
     * replaces it with its own copy.
     */
    Map<String, Integer> selectedCounts = Collections.emptyMap();
    /**
     * When null, rebuild and layerRow disable every editing control, so the panel is read-only.
     */
    private final ViewerMenus.LayerAction actions;

    /**
     * Builds the whole view tree once, wires the listeners, then calls rebuild to fill in the
     * layer-dependent parts.
     */
    CompactLayersPage(View parent, DrawingData data, ViewerMenus.LayerAction actions, ViewerMenus.Navigation nav) {
        menu = new ViewerMenus.Menu(parent, "Слоеве", ViewerMenus.LAYERS, nav);
        editor = new LayerEditor(data);
        c = menu.c;
        landscape = c.getResources().getConfiguration().orientation ==
                android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        // The menu body comes wrapped in a ScrollView. The body is unwrapped so that only the
        // inner list scrolls while the search and summary rows stay fixed.
        ScrollView legacy = (ScrollView) menu.body.getParent();
        int index = menu.root.indexOfChild(legacy);
        // The body has to be detached from its old parent before addView, because Android throws
        // IllegalStateException for a view that already has a parent.
        legacy.removeView(menu.body);
        menu.root.removeView(legacy);
        // Reusing the old index keeps the body at the same position among root's children. Height
        // 0 with weight 1 makes it fill the space left over.
        menu.root.addView(menu.body, index, new LinearLayout.LayoutParams(-1, 0, 1));

        /* Header actions go before the title bar's last child. */
        LinearLayout header = (LinearLayout) menu.root.getChildAt(0);
        ImageButton add = ViewerMenus.icon(c, "new",
                I18n.t(c, "New Layer"));
        add.setTag("layers.new.header");
        add.setOnClickListener(v -> newLayer());
        // Each insert goes at childCount minus 1, so the order ends up as new, all toggle,
        // settings, then the bar's original last child.
        header.addView(add, header.getChildCount() - 1, new LinearLayout.LayoutParams(
                ViewerMenus.dp(c, 44), ViewerMenus.dp(c, 48)));
        headerAll = ViewerMenus.icon(c, "off",
                I18n.t(c, "Turn all off"));
        headerAll.setTag("layers.all.header");
        headerAll.setOnClickListener(v -> toggleAll());
        headerAll.setVisibility(landscape ? View.VISIBLE : View.GONE);
        header.addView(headerAll, header.getChildCount() - 1, new LinearLayout
                .LayoutParams(ViewerMenus.dp(c, 44), ViewerMenus.dp(c, 48)));
        ImageButton edit = ViewerMenus.icon(c, "more",
                I18n.t(c, "Selected layer settings"));
        edit.setTag("layers.settings");
        edit.setOnClickListener(v -> settings());
        header.addView(edit, header.getChildCount() - 1, new LinearLayout
                .LayoutParams(ViewerMenus.dp(c, 44), ViewerMenus.dp(c, 48)));

        LinearLayout actionsRow = new LinearLayout(c);
        actionsRow.setGravity(Gravity.CENTER_VERTICAL);
        actionsRow.setPadding(ViewerMenus.dp(c, 14), ViewerMenus.dp(c, 4),
                ViewerMenus.dp(c, 12), ViewerMenus.dp(c, 2));
        Button create = flat("New Layer", this::newLayer);
        create.setTag("layers.new");
        create.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        // The plus icon gets explicit 19dp bounds because setCompoundDrawablesRelative draws a
        // drawable at its bounds, and a drawable with no bounds set would not show.
        android.graphics.drawable.Drawable plus = new UiIcon("new",
                ViewerMenus.accent(c));
        plus.setBounds(0, 0, ViewerMenus.dp(c, 19), ViewerMenus.dp(c, 19));
        create.setCompoundDrawablesRelative(plus, null, null, null);
        create.setCompoundDrawablePadding(ViewerMenus.dp(c, 6));
        actionsRow.addView(create, new LinearLayout.LayoutParams(0,
                ViewerMenus.dp(c, 44), 1));
        // Its label starts at "All off". rebuild replaces the text and description with "All on"
        // or "All off" each time.
        all = flat("All off", this::toggleAll);
        all.setTextSize(12);
        all.setTextColor(ViewerMenus.muted(c));
        all.setTag("layers.all");
        actionsRow.addView(all, new LinearLayout.LayoutParams(-2,
                ViewerMenus.dp(c, 44)));
        menu.body.addView(actionsRow);
        if (landscape) actionsRow.setVisibility(View.GONE);

        LinearLayout searchRow = new LinearLayout(c);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        searchRow.setPadding(ViewerMenus.dp(c, 12), 0,
                ViewerMenus.dp(c, 4), 0);
        searchRow.setBackground(new SettingsStyle(c).shape(
                new SettingsStyle(c).soft, 11, false));
        ImageView findIcon = new ImageView(c);
        findIcon.setImageDrawable(new UiIcon("search",
                ViewerMenus.muted(c)));
        findIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        searchRow.addView(findIcon, new LinearLayout.LayoutParams(
                ViewerMenus.dp(c, 20), ViewerMenus.dp(c, 20)));
        search = new EditText(c);
        search.setSingleLine();
        search.setTextSize(16);
        search.setTextColor(ViewerMenus.ink(c));
        search.setHintTextColor(ViewerMenus.muted(c));
        search.setHint(I18n.t(c, "Find a layer"));
        search.setContentDescription(I18n.t(c, "Find a layer"));
        search.setTag("layers.search");
        search.setBackgroundColor(Color.TRANSPARENT);
        search.setPadding(ViewerMenus.dp(c, 9), 0,
                ViewerMenus.dp(c, 5), 0);
        searchRow.addView(search, new LinearLayout.LayoutParams(0,
                ViewerMenus.dp(c, 48), 1));
        filter = new Spinner(c);
        filter.setTag("layers.filter");
        filter.setContentDescription(I18n.t(c, "Filter layers"));
        // The order of these entries is the contract with rebuild: position 0 shows all, 1 hides
        // layers with has(3), and 2 keeps only LOCK layers.
        ArrayAdapter<String> filters = new ArrayAdapter<>(c,
                android.R.layout.simple_spinner_item, new String[]{
                        I18n.t(c, "All"),
                        I18n.t(c, "Visible"),
                        I18n.t(c, "Locked")});
        filters.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        filter.setAdapter(filters);
        searchRow.addView(filter, new LinearLayout.LayoutParams(
                ViewerMenus.dp(c, 100), ViewerMenus.dp(c, 48)));
        LinearLayout.LayoutParams searchP = new LinearLayout.LayoutParams(
                -1, -2);
        searchP.setMargins(ViewerMenus.dp(c, 14), ViewerMenus.dp(c, 3),
                ViewerMenus.dp(c, 14), ViewerMenus.dp(c, 9));
        menu.body.addView(searchRow, searchP);

        LinearLayout summary = new LinearLayout(c);
        summary.setGravity(Gravity.CENTER_VERTICAL);
        summary.setPadding(ViewerMenus.dp(c, 18), 0,
                ViewerMenus.dp(c, 18), ViewerMenus.dp(c, 5));
        total = ViewerMenus.label(c, "", 12);
        total.setTextColor(ViewerMenus.muted(c));
        total.setTag("layers.total");
        I18n.keep(total);
        summary.addView(total, new LinearLayout.LayoutParams(0,
                ViewerMenus.dp(c, 24), 1));
        selection = ViewerMenus.label(c, "", 12);
        selection.setTag("layers.selection.count");
        selection.setTextColor(ViewerMenus.muted(c));
        selection.setMaxLines(2);
        I18n.keep(selection);
        summary.addView(selection, new LinearLayout.LayoutParams(-2, -2));
        menu.body.addView(summary);
        ViewerMenus.divider(menu.body);

        list = new ScrollView(c);
        list.setTag("panel.scroll");
        // Fill-viewport lets the rows column stretch to full height, so the centred "No matching
        // layers" text sits in a full-size area. With clip-to-padding off, rows scroll into the
        // portrait 12dp bottom padding.
        list.setFillViewport(true);
        list.setClipToPadding(false);
        list.setPadding(0, 0, 0, landscape ? 0 :
                ViewerMenus.dp(c, 12));
        rows = ViewerMenus.vertical(c);
        rows.setTag("layers.rows");
        list.addView(rows, new FrameLayout.LayoutParams(-1, -2));
        menu.body.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));

        // The footer is stacked vertically: a divider on top, then the quick panel that buildQuick
        // fills.
        menu.footer.setOrientation(LinearLayout.VERTICAL);
        menu.footer.setBackgroundColor(
                new SettingsStyle(c).page);
        ViewerMenus.divider(menu.footer);
        quick = ViewerMenus.vertical(c);
        quick.setTag("layers.quick");
        quick.setPadding(ViewerMenus.dp(c, 14), ViewerMenus.dp(c, 5),
                ViewerMenus.dp(c, 14), ViewerMenus.dp(c, 10));
        menu.footer.addView(quick);

        this.actions = actions;
        // These three controls live outside the rebuilt rows, so their enabled state is set here
        // once, from whether an action callback was supplied.
        ViewerMenus.actionEnabled(add, actions != null);
        ViewerMenus.actionEnabled(edit, actions != null);
        ViewerMenus.actionEnabled(create, actions != null);

        // Each edit to the search text rebuilds with the scroll reset to the top, because the set
        // of matching rows changes.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a,
                                                    int b, int n) { }
            @Override public void onTextChanged(CharSequence s, int a, int b,
                                                int n) { rebuild(true); }
            @Override public void afterTextChanged(Editable s) { }
        });
        filter.setOnItemSelectedListener(
                new android.widget.AdapterView.OnItemSelectedListener() {
                    // Starts at -1, so the first selection callback always rebuilds. Later
                    // callbacks that report the same position are ignored, which avoids rebuilding
                    // and resetting the scroll when nothing changed.
                    private int previous = -1;
                    @Override public void onItemSelected(
                            android.widget.AdapterView<?> p, View v,
                            int i, long id) {
                        if (previous != i) {
                            previous = i;
                            rebuild(true);
                        }
                    }
                    @Override public void onNothingSelected(
                            android.widget.AdapterView<?> p) { }
                });
        // The first fill. Selection falls back to the CURRENT layer here, because selected is
        // still null.
        rebuild();
        // The root takes focus in touch mode so the search EditText does not take focus when the
        // panel opens.
        menu.root.setFocusableInTouchMode(true);
        menu.root.requestFocus();
        ButtonFeedback.watch(menu.root);
    }

    /**
     * Builds a filled rounded rectangle. radius is in dp, and stroke adds a 1dp border in the
     * current theme's line colour.
     */
    private android.graphics.drawable.GradientDrawable rounded(int color,
                                                              int radius, boolean stroke) {
        android.graphics.drawable.GradientDrawable shape =
                new android.graphics.drawable.GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(ViewerMenus.dp(c, radius));
        if (stroke) shape.setStroke(ViewerMenus.dp(c, 1), AppTheme.current(c).line);
        return shape;
    }

    private android.graphics.drawable.GradientDrawable swatch(
            LayerEditor.Layer layer) {
        // OR-ing in 0xff000000 forces full alpha, so a layer colour such as 0x00FF0000 from rgb()
        // shows as opaque 0xFFFF0000 rather than invisible.
        return rounded(layer.rgb() | 0xff000000, 3, true);
    }

    /**
     * Makes a text-only button. text is a key passed through I18n.t, and removing the tint,
     * elevation, press animator and minimum widths lets the button shrink to its label plus 8dp of
     * padding on each side.
     */
    private Button flat(String text, Runnable action) {
        Button b = ViewerMenus.button(c, I18n.t(c, text), action);
        I18n.keep(b);
        b.setTextSize(13);
        b.setBackgroundTintList(null);
        b.setBackgroundColor(Color.TRANSPARENT);
        b.setElevation(0);
        b.setStateListAnimator(null);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setPadding(ViewerMenus.dp(c, 8), 0, ViewerMenus.dp(c, 8), 0);
        return b;
    }

    /**
     * Opens the name dialog for a new layer. Its callback selects the newest added layer and
     * refreshes the list so the new row shows up highlighted.
     */
    private void newLayer() {
        ViewerMenus.nameDialog(c, "Нов слой", "", editor, null, () -> {
            // The loop does not break, so the last layer with NEW and without DELETED becomes
            // the selection.
            for (LayerEditor.Layer layer : editor.layers)
                if (layer.has(LayerEditor.NEW) && !layer.has(LayerEditor.DELETED)) selected = layer;
            rebuild();
        });
    }

    /**
     * Tapping a row's text only moves the highlight. No flags change.
     */
    private void select(LayerEditor.Layer layer) {
        selected = layer;
        rebuild();
    }

    /**
     * Does nothing with no selection. The settings dialog gets rebuild as its callback so the row
     * and quick panel show whatever it changed.
     */
    private void settings() {
        if (selected == null) return;
        ViewerMenus.layerSettings(c, editor, selected, this::rebuild);
    }

    /**
     * Skips when there is no selection or the selected layer has has(96). Otherwise the editor
     * makes it the current layer, and the rebuild moves the "Current" label and disables Set
     * current.
     */
    private void makeCurrent() {
        if (selected == null || selected.has(96)) return;
        editor.current(selected);
        rebuild();
    }

    /**
     * Toggles every non-deleted layer in one go. The first loop decides the direction and the
     * second applies it.
     */
    private void toggleAll() {
        // Becomes true when any layer has neither has(96) nor has(3). Only that case makes the
        // second loop switch layers off.
        boolean anyOn = false;
        for (LayerEditor.Layer layer : editor.layers)
            if (!layer.has(96) && !layer.has(3)) anyOn = true;
        for (LayerEditor.Layer layer : editor.layers) {
            if (layer.has(LayerEditor.DELETED)) continue;
            // Layers carrying CURRENT always have OFF and FROZEN cleared, so the current layer
            // stays visible. The others get OFF set when anyOn is true, and all get OFF and FROZEN
            // cleared when it is false, which makes the button toggle between all off and all on.
            layer.flags = layer.has(LayerEditor.CURRENT) || !anyOn
                    ? layer.flags & ~3
                    : layer.flags | LayerEditor.OFF;
        }
        // The rebuild recomputes the button label from the new flags, so after turning everything
        // off it reads "All on".
        rebuild();
    }

    /**
     * Handles the per-row bulb button, which also selects the tapped layer.
     */
    private void visibility(LayerEditor.Layer layer) {
        selected = layer;
        // The layer with CURRENT can't be hidden from here. Only a toast is shown and its flags
        // are left alone.
        if (layer.has(LayerEditor.CURRENT)) {
            Toast.makeText(c, I18n.t(c,
                    "Избери друг текущ слой, за да изключиш този."),
                    Toast.LENGTH_SHORT).show();
        } else if (layer.has(LayerEditor.FROZEN))
            layer.flags &= ~3;
        else layer.toggle(LayerEditor.OFF);
        rebuild();
    }

    /**
     * Receives per-layer object counts and selects the non-deleted layer with the largest count.
     * counts must not be null, because the HashMap copy constructor throws on null.
     */
    void setSelectedCounts(Map<String, Integer> counts) {
        selectedCounts = new HashMap<>(counts);
        // Only counts strictly above best win, so ties keep the earlier layer. For {A:2, B:5, C:5}
        // in list order, B is selected. With an empty map, or all counts at zero, selected is left
        // unchanged.
        int best = 0;
        for (LayerEditor.Layer layer : editor.layers) {
            int count = selectedCounts.getOrDefault(layer.name, 0);
            if (count > best && !layer.has(LayerEditor.DELETED)) {
                best = count;
                selected = layer;
            }
        }
        rebuild();
    }

    /**
     * The public refresh keeps the current scroll position. Search and filter changes call the
     * private form with true to jump back to the top.
     */
    void rebuild() { rebuild(false); }

    private void rebuild(boolean resetScroll) {
        if (rows == null) return;
        // The offset is captured before the rows are removed, because clearing them changes the
        // scroll range.
        final int scroll = resetScroll ? 0 : list.getScrollY();
        // Falls back to the layer with CURRENT, or else the first layer without DELETED. If every
        // layer has DELETED, selected stays null and the quick panel shows "No layer selected".
        if (selected == null || selected.has(LayerEditor.DELETED)) {
            selected = null;
            for (LayerEditor.Layer layer : editor.layers) {
                if (layer.has(LayerEditor.DELETED)) continue;
                if (selected == null) selected = layer;
                if (layer.has(LayerEditor.CURRENT)) {
                    selected = layer;
                    break;
                }
            }
        }
        // Every row is created fresh, so each listener closes over its own layer and no view state
        // survives from before.
        rows.removeAllViews();
        // The query is trimmed and lower-cased with Locale.ROOT, like the names compared below. An
        // empty query matches every name, because contains("") is true.
        String query = search.getText().toString().trim()
                .toLowerCase(Locale.ROOT);
        int mode = filter.getSelectedItemPosition();
        // source counts the non-deleted layers and visible counts those that also pass the search
        // and filter. They feed the total label and the toggle's enabled state.
        int visible = 0, source = 0;
        boolean anyOn = false;
        for (LayerEditor.Layer layer : editor.layers) {
            if (layer.has(LayerEditor.DELETED)) continue;
            source++;
            // The CURRENT layer is left out because it can't be switched off. With A current and
            // visible and B and C off, anyOn is false and the button offers "All on".
            if (!layer.has(LayerEditor.CURRENT) && !layer.has(3)) anyOn = true;
            if (!layer.name.toLowerCase(Locale.ROOT).contains(query))
                continue;
            // Mode is the spinner position. 0 shows all, 1 hides layers with has(3), and 2 keeps
            // only layers with LOCK, shown as "Locked".
            if (mode == 1 && layer.has(3)) continue;
            if (mode == 2 && !layer.has(LayerEditor.LOCK)) continue;
            visible++;
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    -1, -2);
            p.setMargins(ViewerMenus.dp(c, 14), ViewerMenus.dp(c, 4),
                    ViewerMenus.dp(c, 14), 0);
            rows.addView(layerRow(layer), p);
            ViewerMenus.divider(rows);
        }
        if (visible == 0) {
            TextView empty = ViewerMenus.label(c,
                    I18n.t(c, "No matching layers"), 14);
            empty.setTextColor(ViewerMenus.muted(c));
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(ViewerMenus.dp(c, 20),
                    ViewerMenus.dp(c, 24), ViewerMenus.dp(c, 20),
                    ViewerMenus.dp(c, 24));
            rows.addView(empty, new LinearLayout.LayoutParams(-1, -2));
        }
        // With 7 non-deleted layers and 3 matching, this reads "3 of 7 layers". When nothing is
        // filtered out it reads "7 layers".
        total.setText(visible == source
                ? I18n.format(c, "{0} layers", visible)
                : I18n.format(c, "{0} of {1} layers", visible, source));
        // The total sums every count, including names that match no layer. For {A:2, B:3} it shows
        // "Selected objects: 5", and a total of 0 hides the label.
        int picked = 0;
        for (int n : selectedCounts.values()) picked += n;
        selection.setText(picked > 0
                ? I18n.format(c, "Selected objects: {0}", picked)
                : "");
        selection.setVisibility(picked > 0 ? View.VISIBLE : View.GONE);
        all.setText(I18n.t(c, anyOn ? "All off" : "All on"));
        all.setContentDescription(I18n.t(c,
                anyOn ? "Turn all off" : "Turn all on"));
        // Both toggle controls need an action callback and at least two non-deleted layers.
        ViewerMenus.actionEnabled(all, actions != null && source > 1);
        ViewerMenus.actionEnabled(headerAll,
                actions != null && source > 1);
        // The header icon copies the description just set on the portrait button, so both controls
        // announce the same action.
        headerAll.setContentDescription(all.getContentDescription());
        headerAll.setImageDrawable(new UiIcon(
                anyOn ? "off" : "bulb", ViewerMenus.muted(c)));
        buildQuick();
        // Runs after all views have been built, so localize reaches the freshly created rows and
        // quick panel.
        I18n.localize(menu.root);
        ButtonFeedback.apply(rows);
        ButtonFeedback.apply(quick);
        // The scroll is posted so it is applied after the rebuilt rows have gone through layout.
        list.post(() -> list.scrollTo(0, scroll));
    }

    /**
     * Builds one row, laid out as: visibility button, name and metadata block, lock button,
     * settings button. Tags include layer.id so each view can be found per layer.
     */
    private View layerRow(LayerEditor.Layer layer) {
        LinearLayout row = new LinearLayout(c);
        row.setTag("layer.row." + layer.id);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(ViewerMenus.dp(c, 6), ViewerMenus.dp(c, 2),
                ViewerMenus.dp(c, 6), ViewerMenus.dp(c, 2));
        row.setMinimumHeight(ViewerMenus.dp(c, 64));
        SettingsStyle st = new SettingsStyle(c);
        // The selected layer gets the pale palette fill and every other row gets the card colour,
        // which is the only highlight a row has.
        row.setBackground(st.shape(layer == selected ? st.palette.pale : st.card, 13, true));

        ImageButton visibility = ViewerMenus.icon(c,
                layer.has(3) ? "off" : "bulb",
                I18n.format(c, "Visibility: {0}", layer.name));
        visibility.setTag("layer.visibility." + layer.id);
        // The bulb's selected state and icon colour follow has(3): muted "off" when it is true,
        // inked "bulb" when it is false.
        visibility.setSelected(!layer.has(3));
        visibility.setImageDrawable(new UiIcon(
                layer.has(3) ? "off" : "bulb",
                layer.has(3)
                        ? ViewerMenus.muted(c) : ViewerMenus.ink(c)));
        visibility.setOnClickListener(v -> visibility(layer));
        ViewerMenus.actionEnabled(visibility, actions != null);
        row.addView(visibility, new LinearLayout.LayoutParams(
                ViewerMenus.dp(c, 44), ViewerMenus.dp(c, 48)));

        LinearLayout text = ViewerMenus.vertical(c);
        text.setTag("layer.select." + layer.id);
        text.setGravity(Gravity.CENTER_VERTICAL);
        text.setPadding(ViewerMenus.dp(c, 5), ViewerMenus.dp(c, 4),
                ViewerMenus.dp(c, 3), ViewerMenus.dp(c, 4));
        text.setMinimumHeight(ViewerMenus.dp(c, 48));
        text.setContentDescription(layer.name);
        text.setOnClickListener(v -> select(layer));
        // A long press is wired only when actions exist. It selects and rebuilds before opening
        // settings, so the row behind the dialog is already highlighted.
        if (actions != null) text.setOnLongClickListener(v -> {
            selected = layer;
            rebuild();
            settings();
            return true;
        });
        LinearLayout nameRow = new LinearLayout(c);
        nameRow.setGravity(Gravity.CENTER_VERTICAL);
        View color = new View(c);
        color.setTag("layer.swatch." + layer.id);
        color.setBackground(swatch(layer));
        color.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams colorP = new LinearLayout.LayoutParams(
                ViewerMenus.dp(c, 12), ViewerMenus.dp(c, 12));
        colorP.setMarginEnd(ViewerMenus.dp(c, 7));
        nameRow.addView(color, colorP);
        // The layer name is shown on one line and cut with an ellipsis at the end.
        TextView name = I18n.keep(ViewerMenus.label(c, layer.name, 16));
        name.setSingleLine();
        name.setEllipsize(android.text.TextUtils.TruncateAt.END);
        name.setTextColor(layer.has(3)
                ? ViewerMenus.muted(c) : ViewerMenus.ink(c));
        nameRow.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
        text.addView(nameRow);
        LinearLayout meta = new LinearLayout(c);
        meta.setGravity(Gravity.CENTER_VERTICAL);
        // A layer with CURRENT shows "Current" instead of its frozen state or object count.
        if (layer.has(LayerEditor.CURRENT)) metadata(meta, "Current", true);
        else metadata(meta, layer.has(LayerEditor.FROZEN) ? "Frozen"
                        : I18n.format(c, layer.uses == 1
                                ? "{0} object" : "{0} objects", layer.uses),
                false);
        // A selection count takes priority over the "Locked" tag, so a locked layer with selected
        // objects shows only the count.
        if (selectedCounts.containsKey(layer.name))
            metadata(meta, I18n.format(c, "Selected: {0}",
                    selectedCounts.get(layer.name)), true);
        else if (layer.has(LayerEditor.LOCK)) metadata(meta, "Locked", false);
        text.addView(meta);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));

        ImageButton lock = ViewerMenus.icon(c,
                layer.has(LayerEditor.LOCK) ? "lock" : "unlock",
                I18n.format(c, layer.has(LayerEditor.LOCK)
                        ? "Unlock layer: {0}" : "Lock layer: {0}", layer.name));
        lock.setTag("layer.lock." + layer.id);
        lock.setSelected(layer.has(LayerEditor.LOCK));
        lock.setImageDrawable(new UiIcon(
                layer.has(LayerEditor.LOCK) ? "lock" : "unlock",
                layer.has(LayerEditor.LOCK)
                        ? ViewerMenus.accent(c) : ViewerMenus.muted(c)));
        // The lock button selects the layer, toggles LOCK and rebuilds, so the icon, the "Locked"
        // tag and the Locked filter all update together.
        lock.setOnClickListener(v -> {
            selected = layer;
            layer.toggle(LayerEditor.LOCK);
            rebuild();
        });
        ViewerMenus.actionEnabled(lock, actions != null);
        row.addView(lock, new LinearLayout.LayoutParams(
                ViewerMenus.dp(c, 44), ViewerMenus.dp(c, 48)));
        ImageButton more = ViewerMenus.icon(c, "more",
                I18n.format(c, "Layer settings: {0}", layer.name));
        more.setTag("layer.settings." + layer.id);
        // Same order as the long press: select, rebuild, then open settings for this layer.
        more.setOnClickListener(v -> {
            selected = layer;
            rebuild();
            settings();
        });
        ViewerMenus.actionEnabled(more, actions != null);
        row.addView(more, new LinearLayout.LayoutParams(
                ViewerMenus.dp(c, 44), ViewerMenus.dp(c, 48)));
        return row;
    }

    /**
     * Adds one small single-line label to a row's metadata line. text goes through I18n.t, so it
     * can be a key such as "Current" or an already formatted string.
     */
    private void metadata(LinearLayout row, String text, boolean accent) {
        TextView label = ViewerMenus.label(c, I18n.t(c, text), 13);
        I18n.keep(label);
        label.setTextColor(accent ? ViewerMenus.accent(c)
                : ViewerMenus.muted(c));
        label.setSingleLine();
        label.setEllipsize(android.text.TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
        p.setMarginEnd(ViewerMenus.dp(c, 9));
        row.addView(label, p);
    }

    /**
     * Refills the footer for the current selection. It runs at the end of every rebuild, after the
     * fallback selection has been settled.
     */
    private void buildQuick() {
        quick.removeAllViews();
        // In landscape the state strip and the fields strip sit side by side with weights 1 and
        // 1.1. In portrait they stack at full width.
        quick.setOrientation(landscape ? LinearLayout.HORIZONTAL
                : LinearLayout.VERTICAL);
        LinearLayout state = new LinearLayout(c);
        state.setGravity(Gravity.CENTER_VERTICAL);
        quick.addView(state, landscape ? new LinearLayout.LayoutParams(
                0, ViewerMenus.dp(c, 48), 1) : new LinearLayout.LayoutParams(
                -1, ViewerMenus.dp(c, 44)));
        // With no selection there is no swatch, and the name reads "No layer selected".
        if (selected != null) {
            View color = new View(c);
            color.setBackground(swatch(selected));
            color.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams colorP =
                    new LinearLayout.LayoutParams(ViewerMenus.dp(c, 12),
                            ViewerMenus.dp(c, 12));
            colorP.setMarginEnd(ViewerMenus.dp(c, 8));
            state.addView(color, colorP);
        }
        LinearLayout stateText = ViewerMenus.vertical(c);
        TextView name = I18n.keep(ViewerMenus.label(c, selected == null
                ? I18n.t(c, "No layer selected") : selected.name, 14));
        name.setTag("layers.quick.name");
        name.setSingleLine();
        name.setEllipsize(android.text.TextUtils.TruncateAt.END);
        name.setTypeface(null, android.graphics.Typeface.BOLD);
        stateText.addView(name);
        TextView meta = ViewerMenus.label(c,
                I18n.t(c, selected != null && selected.has(LayerEditor.CURRENT)
                        ? "Current layer" : "Selected layer"), 12);
        meta.setTextColor(ViewerMenus.muted(c));
        stateText.addView(meta);
        state.addView(stateText, new LinearLayout.LayoutParams(0, -2, 1));
        // current is true only for a selected layer with CURRENT. Set current is then disabled and
        // its background drops the stroke.
        boolean current = selected != null && selected.has(LayerEditor.CURRENT);
        Button makeCurrent = flat(current
                ? "Current" : "Set current", this::makeCurrent);
        makeCurrent.setTag("layers.current");
        // Set current is enabled only with an action callback, a selection, and a selection that
        // is not already current.
        ViewerMenus.actionEnabled(makeCurrent, actions != null
                && selected != null && !current);
        makeCurrent.setSelected(current);
        makeCurrent.setTextSize(12);
        makeCurrent.setMaxWidth(ViewerMenus.dp(c, 96));
        makeCurrent.setMaxLines(2);
        makeCurrent.setEllipsize(android.text.TextUtils.TruncateAt.END);
        makeCurrent.setContentDescription(I18n.t(c, current
                ? "Current layer" : "Set current")
                + (selected == null ? "" : ": " + selected.name));
        // The first state set matches enabled buttons and the empty set matches everything else,
        // so enabled text is accent coloured and disabled text is muted.
        makeCurrent.setTextColor(new ColorStateList(new int[][]{{
                android.R.attr.state_enabled}, new int[0]}, new int[]{
                ViewerMenus.accent(c), ViewerMenus.muted(c)}));
        // A current layer gets a transparent button with no border, so it reads as a status label
        // rather than an action.
        makeCurrent.setBackground(rounded(current ? Color.TRANSPARENT
                : ViewerMenus.bg(c), 8, !current));
        LinearLayout.LayoutParams currentP =
                new LinearLayout.LayoutParams(-2, ViewerMenus.dp(c, 44));
        currentP.setMarginStart(ViewerMenus.dp(c, 5));
        state.addView(makeCurrent, currentP);

        ImageButton restore = ViewerMenus.icon(c, "undo",
                I18n.t(c, "Restore layer settings"));
        restore.setTag("layers.restore");
        // The popup is dismissed first, then the callback gets an empty state array.
        restore.setOnClickListener(v -> {
            menu.popup.dismiss();
            actions.apply(new String[0]);
        });
        ViewerMenus.actionEnabled(restore, actions != null);
        state.addView(restore, new LinearLayout.LayoutParams(
                ViewerMenus.dp(c, 40), ViewerMenus.dp(c, 44)));
        // Sends the editor's collected layer states to the callback, after dismissing the popup.
        Button apply = flat("Приложи", () -> {
            menu.popup.dismiss();
            actions.apply(editor.states());
        });
        apply.setTag("layers.apply");
        apply.setBackground(rounded(ViewerMenus.pale(c), 8, false));
        ViewerMenus.actionEnabled(apply, actions != null);
        state.addView(apply, new LinearLayout.LayoutParams(-2,
                ViewerMenus.dp(c, 40)));

        LinearLayout fields = new LinearLayout(c);
        fields.setGravity(Gravity.CENTER_VERTICAL);
        fields.setPadding(0, ViewerMenus.dp(c, 5), 0, 0);
        quick.addView(fields, landscape ? new LinearLayout.LayoutParams(
                0, -2, 1.1f) : new LinearLayout.LayoutParams(-1, -2));
        // Opens the colour chooser for the selected layer and rebuilds afterwards. With no
        // selection the tap does nothing.
        Button color = quickField("Color", () -> {
            if (selected != null) ViewerMenus.chooseColor(
                    c, editor, selected, this::rebuild);
        });
        color.setTag("layers.quick.color");
        LayerEditor.Layer layer = selected;
        if (layer != null) {
            android.graphics.drawable.GradientDrawable swatch = swatch(layer);
            swatch.setBounds(0, 0, ViewerMenus.dp(c, 12), ViewerMenus.dp(c, 12));
            color.setCompoundDrawablesRelative(swatch, null, null, null);
            color.setCompoundDrawablePadding(ViewerMenus.dp(c, 5));
        }
        addField(fields, color);
        // Shows the selected layer's linetype, or the key "Linetype" when nothing is selected.
        Button linetype = quickField(selected == null
                ? "Linetype" : selected.type, this::chooseType);
        linetype.setTag("layers.quick.type");
        I18n.keep(linetype);
        addField(fields, linetype);
        // LayerEditor.weight turns the selected layer's weight value into the button text.
        Button lineWeight = quickField(selected == null
                ? "Lineweight" : LayerEditor.weight(selected.weight),
                this::chooseWeight);
        lineWeight.setTag("layers.quick.weight");
        addField(fields, lineWeight);
        ImageButton more = ViewerMenus.icon(c, "settings",
                I18n.t(c, "Selected layer settings"));
        more.setTag("layers.quick.more");
        more.setOnClickListener(v -> settings());
        fields.addView(more, new LinearLayout.LayoutParams(
                ViewerMenus.dp(c, 40), ViewerMenus.dp(c, 44)));
        // This covers every child of the fields strip, including the settings icon, so none of
        // them work without both actions and a selection.
        for (int i = 0; i < fields.getChildCount(); i++)
            ViewerMenus.actionEnabled(fields.getChildAt(i),
                    actions != null && selected != null);
    }

    /**
     * A compact flat button with centred, single-line, ellipsized 12sp text on a bordered 8dp
     * rounded background.
     */
    private Button quickField(String text, Runnable action) {
        Button button = flat(text, action);
        button.setTextSize(12);
        button.setTextColor(ViewerMenus.ink(c));
        button.setGravity(Gravity.CENTER);
        button.setSingleLine();
        button.setEllipsize(android.text.TextUtils.TruncateAt.END);
        button.setBackground(rounded(ViewerMenus.bg(c), 8, true));
        return button;
    }

    /**
     * Each field gets weight 1 and a 6dp end margin, so the three field buttons split the width
     * left after the fixed 40dp settings icon.
     */
    private void addField(LinearLayout row, View view) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                0, ViewerMenus.dp(c, 44), 1);
        p.setMarginEnd(ViewerMenus.dp(c, 6));
        row.addView(view, p);
    }

    /**
     * Does nothing without a selection. The chooser gets rebuild as its callback so the quick
     * field shows the new linetype.
     */
    private void chooseType() {
        if (selected == null) return;
        ViewerMenus.chooseLinetype(c, selected,
                this::rebuild);
    }

    /**
     * Same pattern as chooseType, for the selected layer's lineweight.
     */
    private void chooseWeight() {
        if (selected == null) return;
        ViewerMenus.chooseLineweight(c, selected,
                this::rebuild);
    }
}
