/*
 * Builds the viewer's settings popup, a page with two tabs (drawing and application) whose body is
 * cleared and rebuilt by render() on each tab switch and after most changes. The static open
 * overloads fill in default arguments and construct a Page, returning that page's PopupWindow.
 * Page edits its own copies of the display and snap settings from widget listeners and passes a
 * copy to the caller's consumers after each edit, so changes apply at once with no separate save
 * step. Language and colour pickers open as sheets or dialogs that are recorded in a list, and an
 * account-preference listener is registered at construction; dismissing the popup unregisters the
 * listener and closes any dialog still showing.
 */
package bg.zaldalix.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

final class SettingsMenus {
    /**
     * Shorter overloads chain down to the full one with null callbacks, DrawingUnits.UNKNOWN and
     * empty strings; a null modeChanged or languageChanged makes the page apply theme or language
     * changes itself.
     */
    static PopupWindow open(View anchor, DisplaySettings display, SnapSettings snaps, boolean drafting, Consumer<DisplaySettings> displayChanged, Consumer<SnapSettings> snapChanged) {
        return open(anchor, display, snaps, drafting, displayChanged, snapChanged, null);
    }

    static PopupWindow open(View anchor, DisplaySettings display, SnapSettings snaps, boolean drafting, Consumer<DisplaySettings> displayChanged, Consumer<SnapSettings> snapChanged, IntConsumer modeChanged) {
        return open(anchor, display, snaps, drafting, displayChanged, snapChanged, modeChanged, null);
    }

    static PopupWindow open(View anchor, DisplaySettings display, SnapSettings snaps, boolean drafting, Consumer<DisplaySettings> displayChanged, Consumer<SnapSettings> snapChanged, IntConsumer modeChanged, Consumer<String> languageChanged) {
        return open(anchor, display, snaps, drafting, displayChanged, snapChanged, modeChanged, languageChanged, DrawingUnits.UNKNOWN);
    }

    static PopupWindow open(View anchor, DisplaySettings display, SnapSettings snaps, boolean drafting, Consumer<DisplaySettings> displayChanged, Consumer<SnapSettings> snapChanged, IntConsumer modeChanged, Consumer<String> languageChanged, DrawingUnits fileUnits) {
        return open(anchor, display, snaps, drafting, displayChanged, snapChanged, modeChanged, languageChanged, fileUnits, "", "");
    }

    /**
     * Constructing the Page builds and renders the whole popup content, so the returned popup
     * already holds the page for whichever tab drafting selects.
     */
    static PopupWindow open(View anchor, DisplaySettings display, SnapSettings snaps, boolean drafting, Consumer<DisplaySettings> displayChanged, Consumer<SnapSettings> snapChanged, IntConsumer modeChanged, Consumer<String> languageChanged, DrawingUnits fileUnits, String annotationScale, String drawingName) {
        return new Page(anchor, display, snaps, drafting, displayChanged, snapChanged, modeChanged, languageChanged, fileUnits, annotationScale, drawingName).menu.popup;
    }

    /**
     * Used wherever settings leave the page, so consumers receive the result of copy() rather than
     * the page's working instance, which later edits keep changing.
     */
    private static DisplaySettings copy(DisplaySettings source) {
        return source.copy();
    }

    /**
     * Masks off the alpha byte before formatting: 0xff1b2538 becomes "#1B2538". Locale.ROOT keeps
     * the hex digits ASCII whatever the device locale is.
     */
    private static String hex(int color) {
        return String.format(Locale.ROOT, "#%06X", color & 0xffffff);
    }

    /**
     * Round colour dot with a 1px light-grey outline, so a white or very pale colour still shows
     * an edge against a light card.
     */
    private static GradientDrawable swatch(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        d.setStroke(1, 0xffc9d0d4);
        return d;
    }

    /**
     * Holds the state of one open settings popup; it is rebuilt from scratch by render() and lives
     * until the popup is dismissed.
     */
    private static final class Page {
        /**
         * Index 0 is the drawing tab and index 1 the application tab, matching the t loop in the
         * constructor and the i loop in render().
         */
        final LinearLayout[] tabs = new LinearLayout[2];
        final TextView[] tabNames = new TextView[2];
        final ViewerMenus.Menu menu;
        final Context c;
        final SettingsStyle s;
        final DisplaySettings display;
        final SnapSettings snaps;
        final DrawingUnits fileUnits;
        final String annotationScale, drawingName;
        final Consumer<DisplaySettings> displayChanged;
        final Consumer<SnapSettings> snapChanged;
        final IntConsumer modeChanged;
        final Consumer<String> languageChanged;
        /**
         * drafting picks the tab to render, snapDetail swaps the drawing tab for the object-snap
         * list, and accountRefresh stops several account changes in a row from queueing more than
         * one render.
         */
        boolean drafting, snapDetail, accountRefresh;
        final SharedPreferences accountPrefs;
        final SharedPreferences.OnSharedPreferenceChangeListener accountListener;
        /**
         * Both point into the current body only; render() sets them to null before rebuilding, and
         * only the drafting and snap pages set them again.
         */
        SettingsStyle.DimensionPreview preview;
        TextView snapCount;
        /**
         * Sheets and dialogs opened from this page; the popup's dismiss listener closes those
         * still showing so none outlives the popup.
         */
        final ArrayList<Dialog> childDialogs = new ArrayList<>();

        Page(View anchor, DisplaySettings display, SnapSettings snaps, boolean drafting, Consumer<DisplaySettings> displayChanged, Consumer<SnapSettings> snapChanged, IntConsumer modeChanged, Consumer<String> languageChanged, DrawingUnits fileUnits, String annotationScale, String drawingName) {
            menu = new ViewerMenus.Menu(anchor, "Настройки", -1, null);
            c = menu.c;
            s = new SettingsStyle(c);
            // Working copies: widgets change these fields directly, and the caller only sees the
            // values through displayChanged and snapChanged.
            this.display = copy(display);
            this.snaps = snaps.copy();
            this.drafting = drafting;
            // Null arguments are normalised here so later code can read fileUnits fields and call
            // isEmpty() without null checks.
            this.fileUnits = fileUnits == null ? DrawingUnits.UNKNOWN : fileUnits;
            this.annotationScale = annotationScale == null ? "" : annotationScale;
            this.drawingName = drawingName != null ? drawingName : "";
            this.displayChanged = displayChanged;
            this.snapChanged = snapChanged;
            this.modeChanged = modeChanged;
            this.languageChanged = languageChanged;
            menu.root.setBackgroundColor(s.page);
            menu.body.setPadding(s.dp(16), s.dp(4), s.dp(16), s.dp(20));
            menu.body.setTag("settings.content");
            LinearLayout tabBar = new LinearLayout(c);
            tabBar.setPadding(s.dp(16), s.dp(4), s.dp(16), s.dp(12));
            // Builds both tabs in one loop. isDrawing is captured per tab so its click sets
            // drafting, leaves snap detail and re-renders the matching page.
            for (int t = 0; t < 2; t++) {
                boolean isDrawing = t == 0;
                LinearLayout tab = s.vertical();
                tab.setGravity(Gravity.CENTER);
                tab.setTag(isDrawing ? "settings.tab.drawing" : "settings.tab.application");
                TextView tabName = s.text(isDrawing ? "Чертане" : "Приложение", 15, false);
                tabName.setGravity(Gravity.CENTER);
                tab.addView(tabName, new LinearLayout.LayoutParams(-1, -2));
                tab.setPadding(s.dp(8), s.dp(12), s.dp(8), s.dp(12));
                tab.setMinimumHeight(s.dp(48));
                tab.setOnClickListener(v -> {
                    this.drafting = isDrawing;
                    snapDetail = false;
                    render();
                });
                tabs[t] = tab;
                tabNames[t] = tabName;
                // Zero width with weight 1 splits the bar evenly between the two tabs, and the
                // second gets a start margin as the gap.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
                if (t == 1) lp.setMarginStart(s.dp(6));
                tabBar.addView(tab, lp);
            }
            // Inserted at index 1 so the tab bar sits just below the toolbar, which render()
            // expects to find at child 0 of the root.
            menu.root.addView(tabBar, 1);
            menu.footer.setPadding(s.dp(16), s.dp(8), s.dp(16), s.dp(8));
            menu.footer.setBackgroundColor(s.page);
            Button restore = s.action("Възстанови", "settings.restore", false, this::restore);
            // Done only dismisses, because every change has already been delivered through the
            // consumers as it was made.
            Button done = s.action("Готово", "settings.done", true, () -> menu.popup.dismiss());
            menu.footer.addView(restore, new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout.LayoutParams doneLp = new LinearLayout.LayoutParams(0, -2, 1);
            doneLp.setMarginStart(s.dp(10));
            menu.footer.addView(done, doneLp);
            accountPrefs = c.getSharedPreferences("onedrive-account", Context.MODE_PRIVATE);
            // Re-render the application page when the signed-in account changes.
            accountListener = (prefs, key) -> {
                // A null key is treated as relevant (Android passes null when the preferences are
                // cleared); any key other than "active" or "label" is ignored.
                if (key != null && !"active".equals(key) && !"label".equals(key)) return;
                // Only the application tab shows account data. The flag lets one posted render
                // absorb a burst of key changes, and the posted task checks again that the popup
                // is still showing and the tab has not switched.
                if (!this.drafting && !accountRefresh) {
                    accountRefresh = true;
                    menu.body.post(() -> {
                        accountRefresh = false;
                        if (menu.popup.isShowing() && !this.drafting) render();
                    });
                }
            };
            accountPrefs.registerOnSharedPreferenceChangeListener(accountListener);
            // Cleanup on dismiss: removes the listener so it does not keep the page alive, then
            // closes child dialogs that are still open.
            menu.popup.setOnDismissListener(() -> {
                accountPrefs.unregisterOnSharedPreferenceChangeListener(accountListener);
                for (Dialog dialog : childDialogs) if (dialog.isShowing()) dialog.dismiss();
                childDialogs.clear();
            });
            render();
        }

        /**
         * Restyles the toolbar and tabs for the current tab, then empties the body and rebuilds
         * one of three pages: drawing, object-snap detail or application.
         */
        void render() {
            LinearLayout toolbar = (LinearLayout) menu.root.getChildAt(0);
            // The close button is taken from the toolbar's last child, or from its first child
            // when the last child is not an ImageButton.
            View close = toolbar.getChildAt(toolbar.getChildCount() - 1);
            if (!(close instanceof ImageButton)) close = toolbar.getChildAt(0);
            s.toolbar(toolbar, drafting ? "Drawing settings" : "Application settings", close);
            for (int i = 0; i < 2; i++) {
                // Tab i is current when drafting matches i == 0, e.g. drafting false makes tab 1
                // (application) current.
                boolean current = drafting == (i == 0);
                tabs[i].setSelected(current);
                tabs[i].setBackground(s.shape(current ? s.palette.pale : s.card, 10, !current));
                tabNames[i].setTextColor(current ? s.palette.accent : s.palette.muted);
            }
            // Clearing the body discards the old preview and badge views, so their fields are
            // reset before the page builders set them again.
            menu.body.removeAllViews();
            preview = null;
            snapCount = null;
            if (drafting) {
                if (snapDetail) snapOptions();
                else drafting();
            } else application();
            // Returns the scroll view to the top so a rebuilt page does not open at the old page's
            // scroll offset.
            if (menu.body.getParent() instanceof ScrollView) ((ScrollView) menu.body.getParent()).scrollTo(0, 0);
            // Runs after the body is rebuilt so the newly created views are included.
            I18n.localize(menu.root);
            ButtonFeedback.watch(menu.root);
        }

        /**
         * Sends a copy to the caller and then redraws the dimension preview, which reads the same
         * display instance; preview is null on pages that don't build one.
         */
        void displayChanged() {
            displayChanged.accept(copy(display));
            if (preview != null) preview.update();
        }

        /**
         * Builds the drawing tab: optional drawing name, a dimension preview, the units card,
         * object-snap and grid card, and an annotation-scale card when a scale was given.
         */
        void drafting() {
            if (!drawingName.isEmpty()) {
                TextView name = s.literal(drawingName, 13, true);
                name.setTag("settings.drawing.name");
                name.setPadding(0, s.dp(8), 0, s.dp(12));
                menu.body.addView(name);
            }
            preview = new SettingsStyle.DimensionPreview(c, fileUnits, display);
            menu.body.addView(preview);
            s.heading(menu.body, "Units & precision", "measure");
            LinearLayout units = s.card("settings.units.card");
            s.add(menu.body, units, 10);
            ArrayList<String> lengthUnits = new ArrayList<>();
            // Entry 0 stands for the drawing's own unit and the DrawingUnits.NAMES follow in
            // order, so spinner position i maps to lengthUnit i - 1; lengthUnit 2 shows position 3
            // and -1 shows "From drawing".
            lengthUnits.add(I18n.format(c, "From drawing ({0})", fileUnits.insertion == 0 ? I18n.t(c, "drawing units") : fileUnits.unitName(c)));
            for (String name : DrawingUnits.NAMES) lengthUnits.add(I18n.t(c, name.equals("Unitless") ? "drawing units" : name));
            selection(units, "Length units", "length.units", lengthUnits, display.lengthUnit + 1,
                    i -> { display.lengthUnit = i - 1; displayChanged(); });
            precision(units, "Length precision", "length.precision", display.lengthPrecision,
                    fileUnits.linearPrecision, v -> { display.lengthPrecision = v; displayChanged(); });
            // Positions follow the fixed key list "file", "degrees", "grad", "rad", "dms",
            // "survey". An angleUnit not in that list gives indexOf -1, which selection() clamps
            // to position 0, "From drawing".
            selection(units, "Angle units", "angle.units", Arrays.asList(
                    I18n.format(c, "From drawing ({0})", fileUnits.angleName(c)), I18n.t(c, "Degrees (\u00b0)"), I18n.t(c, "Grads (grad)"),
                    I18n.t(c, "Radians (rad)"), I18n.t(c, "Degrees/minutes/seconds"), I18n.t(c, "Surveyor's units")),
                    Arrays.asList("file", "degrees", "grad", "rad", "dms", "survey").indexOf(display.angleUnit),
                    i -> { display.angleUnit = new String[]{"file", "degrees", "grad", "rad", "dms", "survey"}[i]; displayChanged(); });
            precision(units, "Angle precision", "angle.precision", display.anglePrecision,
                    fileUnits.angularPrecision, v -> { display.anglePrecision = v; displayChanged(); });
            // angleDirection -1 means from the drawing, 0 counterclockwise and 1 clockwise, again
            // offset by one against the spinner position. The drawing entry reads
            // fileUnits.clockwise: 1 clockwise, 0 counterclockwise, any other value "Not
            // specified".
            selection(units, "Positive angles", "angle.direction", new ArrayList<>(Arrays.asList(
                    I18n.format(c, "From drawing ({0})", I18n.t(c, fileUnits.clockwise == 1 ? "Clockwise" : fileUnits.clockwise == 0 ? "Counterclockwise" : "Not specified")),
                    I18n.t(c, "Counterclockwise"),
                    I18n.t(c, "Clockwise"))), display.angleDirection + 1,
                    i -> { display.angleDirection = i - 1; displayChanged(); });
            TextView note = s.text("Used throughout Properties and Measure. Unit changes label drawing coordinates without rescaling geometry.", 12, true);
            note.setPadding(s.dp(2), s.dp(10), s.dp(2), 0);
            menu.body.addView(note);
            LinearLayout drawing = s.card("settings.drafting.card");
            s.add(menu.body, drawing, 16);
            // Tapping this row sets snapDetail and re-renders, which swaps the drawing page for
            // the snap list.
            LinearLayout snapRow = s.row();
            snapRow.setTag("settings.snaps.open");
            snapRow.addView(s.labels("Object snaps", snapSummary()), new LinearLayout.LayoutParams(0, -2, 1));
            snapCount = s.badge(snapStatus());
            snapCount.setTag("settings.snap.count");
            snapRow.addView(snapCount);
            s.arrow(snapRow);
            s.clickable(snapRow, () -> { snapDetail = true; render(); });
            drawing.addView(snapRow);
            s.line(drawing);
            Switch adaptive = new Switch(c);
            adaptive.setText(I18n.t(c, "Adaptive grid"));
            adaptive.setTag("display.grid");
            adaptive.setTextSize(15);
            adaptive.setTextColor(s.palette.ink);
            adaptive.setMinimumHeight(s.dp(58));
            adaptive.setChecked(display.gridEnabled);
            // The grid switch writes straight into the working copy and publishes it; the grid
            // needs no other widget refreshed.
            adaptive.setOnCheckedChangeListener((b, v) -> { display.gridEnabled = v; displayChanged(); });
            drawing.addView(adaptive, new LinearLayout.LayoutParams(-1, -2));
            TextView hint = s.text("Faint lines \u00b7 Off by default", 12, true);
            hint.setPadding(0, 0, 0, s.dp(10));
            drawing.addView(hint);
            // The annotation scale card is read-only and is left out when no scale string was
            // passed in.
            if (!annotationScale.isEmpty()) {
                LinearLayout scale = s.card("settings.annotation.card");
                s.valueRow(scale, "Annotation scale", annotationScale);
                s.add(menu.body, scale, 16);
            }
        }

        /**
         * Counts the set bits of the mask, e.g. a mask with three type bits set gives "3 active";
         * while snapping is disabled it shows "Off" whatever the mask holds.
         */
        String snapStatus() {
            return snaps.enabled ? I18n.format(c, "{0} active", Integer.bitCount(snaps.mask)) : I18n.t(c, "Off");
        }

        /**
         * Lists the names of the set types in SnapSettings.TYPES order and shows at most the first
         * two, adding an ellipsis after them when more are set: three set gives "A, B…". No set
         * type gives the fixed fallback text.
         */
        String snapSummary() {
            ArrayList<String> list = new ArrayList<>();
            for (int i = 0; i < SnapSettings.TYPES.length; i++) if ((snaps.mask & SnapSettings.TYPES[i]) != 0) list.add(I18n.t(c, SnapSettings.NAMES[i]));
            if (list.isEmpty()) {
                return I18n.t(c, "\u041d\u0438\u0442\u043e \u0435\u0434\u0438\u043d");
            }
            return TextUtils.join(", ", list.subList(0, Math.min(2, list.size()))) + (list.size() > 2 ? "…" : "");
        }

        /**
         * Snap detail page: back button, count badge, master switch, All/None buttons and a
         * two-column grid with one checkbox per type in SnapSettings.TYPES.
         */
        void snapOptions() {
            LinearLayout head = s.row();
            head.addView(s.action("Back", "settings.snaps.back", false, () -> { snapDetail = false; render(); }));
            TextView title = s.text("Object snaps", 18, false);
            title.setPadding(s.dp(12), 0, 0, 0);
            head.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
            snapCount = s.badge(snapStatus());
            snapCount.setTag("settings.snap.count");
            head.addView(snapCount);
            menu.body.addView(head);
            LinearLayout card = s.card("settings.snaps.card");
            s.add(menu.body, card, 14);
            Switch master = new Switch(c);
            master.setText(I18n.t(c, "Object Snap"));
            master.setTextColor(s.palette.ink);
            master.setTextSize(16);
            master.setTag("snaps.enabled");
            master.setMinimumHeight(s.dp(56));
            master.setChecked(snaps.enabled);
            card.addView(master, new LinearLayout.LayoutParams(-1, -2));
            LinearLayout actions = new LinearLayout(c);
            Button all = s.action("Всички", "snaps.all", false, () -> setSnapMask(true));
            Button none = s.action("Нито един", "snaps.none", false, () -> setSnapMask(false));
            actions.addView(all, new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout.LayoutParams noneLp = new LinearLayout.LayoutParams(0, -2, 1);
            noneLp.setMarginStart(s.dp(8));
            actions.addView(none, noneLp);
            card.addView(actions);
            ArrayList<CheckBox> boxes = new ArrayList<>();
            // Steps two types at a time; the inner bound on i + j leaves a single box in the last
            // row when the type count is odd.
            for (int i = 0; i < SnapSettings.TYPES.length; i += 2) {
                LinearLayout row = new LinearLayout(c);
                for (int j = 0; j < 2 && i + j < SnapSettings.TYPES.length; j++) {
                    int type = SnapSettings.TYPES[i + j];
                    CheckBox box = new CheckBox(c);
                    box.setTag("snap." + type);
                    box.setText(I18n.t(c, SnapSettings.NAMES[i + j]));
                    box.setTextSize(13);
                    box.setTextColor(s.palette.ink);
                    box.setButtonTintList(ColorStateList.valueOf(s.palette.accent));
                    SnapIcon icon = new SnapIcon(type, s.palette.muted);
                    icon.setBounds(0, 0, s.dp(18), s.dp(18));
                    box.setCompoundDrawablesRelative(icon, null, null, null);
                    box.setCompoundDrawablePadding(s.dp(5));
                    box.setPadding(0, s.dp(8), s.dp(3), s.dp(8));
                    box.setMinimumHeight(s.dp(60));
                    // Each box shows its own bit of the mask and is disabled and faded to 45%
                    // opacity while the master switch is off.
                    box.setChecked((snaps.mask & type) != 0);
                    box.setEnabled(snaps.enabled);
                    box.setAlpha(snaps.enabled ? 1f : .45f);
                    // Sets or clears just this type's bit, publishes a copy and updates the badge
                    // in place without re-rendering, so the tapped box keeps its state and focus.
                    box.setOnCheckedChangeListener((b, v) -> {
                        snaps.mask = v ? snaps.mask | type : snaps.mask & ~type;
                        snapChanged.accept(snaps.copy());
                        snapCount.setText(snapStatus());
                    });
                    row.addView(box, new LinearLayout.LayoutParams(0, -2, 1));
                    boxes.add(box);
                }
                card.addView(row);
            }
            // Registered after the loop so it reaches every box. It changes only enabled, keeping
            // the mask, so the same types come back when snapping is turned on again.
            master.setOnCheckedChangeListener((b, v) -> {
                snaps.enabled = v;
                for (CheckBox box : boxes) {
                    box.setEnabled(v); box.setAlpha(v ? 1f : .45f);
                }
                snapChanged.accept(snaps.copy()); snapCount.setText(snapStatus());
            });
            TextView hint = s.text("Избраните снапове действат в режим Select. В Pan са изключени.", 12, true);
            hint.setPadding(0, s.dp(12), 0, s.dp(6));
            menu.body.addView(hint);
            menu.body.addView(s.text("Перпендикулярът използва последната прихваната точка за опора.", 12, true));
        }

        /**
         * Rebuilds the mask from zero, either every type bit or none. The page is then re-rendered
         * rather than each box being re-checked, which would fire every box's listener and publish
         * once per box.
         */
        void setSnapMask(boolean all) {
            snaps.mask = 0;
            if (all) for (int type : SnapSettings.TYPES) snaps.mask |= type;
            snapChanged.accept(snaps.copy());
            render();
        }

        /**
         * Adds a labelled spinner row to parent, with a divider above it unless it is the first
         * row. changed receives the new position only when the user picks a different item.
         */
        void selection(LinearLayout parent, String name, String tag, List<String> values, int selected, IntConsumer changed) {
            if (parent.getChildCount() > 0) s.line(parent);
            LinearLayout row = s.row();
            row.setPadding(0, s.dp(8), 0, s.dp(8));
            row.addView(s.text(name, 13, true), new LinearLayout.LayoutParams(0, -2, .36f));
            Spinner spinner = new Spinner(c);
            spinner.setTag(tag);
            spinner.setContentDescription(I18n.t(c, name));
            // The adapter only restyles the stock spinner rows: the drop-down rows get larger text
            // and padding, and the closed view wraps to at most three lines with room left for the
            // arrow.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(c, android.R.layout.simple_spinner_item, values) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                    view.setTextColor(s.palette.ink);
                    view.setBackgroundColor(s.card);
                    view.setTextSize(15);
                    view.setSingleLine(false);
                    view.setPadding(s.dp(14), s.dp(12), s.dp(14), s.dp(12));
                    I18n.keep(view);
                    return view;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView view = (TextView) super.getView(position, convertView, parent);
                    view.setTextColor(s.palette.ink);
                    view.setTextSize(13);
                    view.setSingleLine(false);
                    view.setMaxLines(3);
                    view.setMinimumHeight(s.dp(44));
                    view.setGravity(Gravity.CENTER_VERTICAL);
                    view.setPadding(s.dp(10), s.dp(6), s.dp(28), s.dp(6));
                    I18n.keep(view);
                    return view;
                }
            };
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setBackground(s.shape(s.card, 9, true));
            spinner.setPopupBackgroundDrawable(s.shape(s.card, 12, true));
            // Clamps the requested position into range: -1 becomes 0, a position past the end
            // becomes the last item, and an empty list also gives 0.
            spinner.setSelection(Math.max(0, Math.min(values.size() - 1, selected)));
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // Starts from the current selection because Spinner reports the initial selection
                // through onItemSelected after layout; comparing with previous keeps that report
                // from reaching changed.
                int previous = spinner.getSelectedItemPosition();
                @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position != previous) { previous = position; changed.accept(position); }
                }
                @Override public void onNothingSelected(AdapterView<?> parent) {}
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, .64f);
            params.setMarginStart(s.dp(10));
            row.addView(spinner, params);
            parent.addView(row);
        }

        /**
         * Entry 0 is "From drawing", showing filePrecision or "Not specified" when it is negative,
         * and entries 1 to 9 show 0 to 8 decimal places. Stored precision p maps to position p +
         * 1, so -1 selects "From drawing" and 3 selects "0.000".
         */
        void precision(LinearLayout parent, String name, String tag, int selected, int filePrecision, IntConsumer changed) {
            ArrayList<String> values = new ArrayList<>();
            values.add(I18n.format(c, "From drawing ({0})", filePrecision < 0 ? I18n.t(c, "Not specified") : Integer.toString(filePrecision)));
            for (int i = 0; i <= 8; i++) {
                // An array of i NUL characters is turned into i zeros, e.g. i = 2 gives "0.00".
                values.add(i == 0 ? "0" : "0." + new String(new char[i]).replace('\0', '0'));
            }
            selection(parent, name, tag, values, selected + 1, v -> changed.accept(v - 1));
        }

        /**
         * Builds the application tab: account card, theme choice, model and paper background
         * colours, language and the app version.
         */
        void application() {
            LinearLayout account = s.card("settings.microsoft.account");
            LinearLayout accountRow = s.row();
            accountRow.setMinimumHeight(s.dp(70));
            MicrosoftAccountButton accountIcon = new MicrosoftAccountButton(c);
            accountIcon.setBackgroundColor(Color.TRANSPARENT);
            accountIcon.setTag("settings.microsoft.avatar");
            accountIcon.setContentDescription(I18n.t(c, "Microsoft account"));
            // Both the avatar and the whole card open the accounts screen in accounts-only mode;
            // the account listener re-renders this tab when the sign-in state it shows changes.
            Runnable openAccounts = () -> c.startActivity(new Intent(c, OneDriveActivity.class).putExtra("accounts_only", true));
            accountIcon.setOnClickListener(v -> openAccounts.run());
            accountRow.addView(accountIcon, new LinearLayout.LayoutParams(s.dp(48), s.dp(48)));
            // An empty active id counts as signed out. The stored label is shown only when signed
            // in and non-empty; otherwise the generic title appears.
            boolean signedOut = new MicrosoftSignIn(c).activeId().isEmpty();
            String accountName = MicrosoftSignIn.accountLabel(c);
            LinearLayout accountLabels = s.vertical();
            accountLabels.setPadding(s.dp(12), 0, 0, 0);
            accountLabels.addView(signedOut || accountName.isEmpty() ? s.text("Microsoft account", 15, false) : s.literal(accountName, 15, false));
            accountLabels.addView(s.text(signedOut ? "Not signed in" : "Connected", 12, true));
            accountRow.addView(accountLabels, new LinearLayout.LayoutParams(0, -2, 1));
            s.arrow(accountRow);
            s.clickable(account, openAccounts);
            account.addView(accountRow);
            menu.body.addView(account);
            s.heading(menu.body, "Menu appearance", "settings");
            LinearLayout appearance = s.card("settings.appearance.card");
            RadioGroup group = new RadioGroup(c);
            group.setOrientation(LinearLayout.HORIZONTAL);
            // Parallel arrays: caption, icon kind and theme mode per option, so Light is mode 1,
            // Dark 2 and System 0.
            String[] captions = {"Light", "Dark", "System"};
            String[] kinds = {"light", "dark", "device"};
            int[] modes = {1, 2, 0};
            for (int i = 0; i < modes.length; i++) {
                int mode = modes[i];
                RadioButton option = new RadioButton(c);
                option.setTag("theme." + mode);
                option.setId(View.generateViewId());
                option.setButtonDrawable(null);
                option.setGravity(Gravity.CENTER);
                option.setText(I18n.t(c, captions[i]));
                option.setTextSize(13);
                option.setTextColor(s.palette.ink);
                option.setPadding(s.dp(4), s.dp(12), s.dp(4), s.dp(12));
                boolean selected = AppTheme.mode(c) == mode;
                option.setChecked(selected);
                option.setBackground(s.shape(selected ? s.palette.pale : s.card, 11, true));
                UiIcon icon = new UiIcon(kinds[i], selected ? s.palette.accent : s.palette.muted);
                icon.setBounds(0, 0, s.dp(24), s.dp(24));
                option.setCompoundDrawables(null, icon, null, null);
                option.setCompoundDrawablePadding(s.dp(6));
                // Tapping the current mode does nothing. Otherwise the popup is dismissed before
                // the mode is applied, either through the caller's callback or by AppTheme
                // directly when none was given.
                option.setOnClickListener(v -> {
                    if (AppTheme.mode(c) == mode) return;
                    menu.popup.dismiss();
                    if (modeChanged != null) modeChanged.accept(mode);
                    else AppTheme.setMode(c, mode);
                });
                RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(0, -2);
                lp.weight = 1;
                lp.setMargins(s.dp(3), s.dp(8), s.dp(3), s.dp(8));
                group.addView(option, lp);
            }
            appearance.addView(group, new LinearLayout.LayoutParams(-1, -2));
            s.add(menu.body, appearance, 10);
            s.heading(menu.body, "Drawing backgrounds", "color");
            LinearLayout drawingColors = s.card("settings.backgrounds.card");
            // Each row opens the colour sheet for its space; the sample tiles below show both
            // current colours next to each other.
            backgroundRow(drawingColors, "Model space", display.modelColor, () -> chooseColor(true));
            s.line(drawingColors);
            backgroundRow(drawingColors, "Paper space", display.paperColor, () -> chooseColor(false));
            LinearLayout colorPreview = new LinearLayout(c);
            colorPreview.addView(new SettingsStyle.SpaceSample(c, display.modelColor, "Model space"), new LinearLayout.LayoutParams(0, s.dp(58), 1));
            LinearLayout.LayoutParams paperSample = new LinearLayout.LayoutParams(0, s.dp(58), 1);
            paperSample.setMarginStart(s.dp(8));
            colorPreview.addView(new SettingsStyle.SpaceSample(c, display.paperColor, "Paper space"), paperSample);
            s.add(drawingColors, colorPreview, 6);
            drawingColors.setPadding(s.dp(14), s.dp(4), s.dp(14), s.dp(14));
            s.add(menu.body, drawingColors, 10);
            s.heading(menu.body, "Application language", "language");
            LinearLayout language = s.card("settings.language.card");
            LinearLayout languageRow = s.row();
            languageRow.addView(s.text("Language", 15, false), new LinearLayout.LayoutParams(0, -2, 1));
            TextView selectedLanguage = s.literal(I18n.selectedName(c), 14, false);
            selectedLanguage.setGravity(Gravity.END);
            languageRow.addView(selectedLanguage, new LinearLayout.LayoutParams(0, -2, 1));
            s.arrow(languageRow);
            s.clickable(languageRow, this::chooseLanguage);
            language.addView(languageRow);
            String recommended = I18n.recommended(c);
            Button useRecommended = ViewerMenus.button(c, I18n.format(c, "Recommended — {0}", I18n.languageName(c, recommended)), () -> setLanguage(recommended));
            useRecommended.setTag("settings.language.recommended");
            useRecommended.setTextSize(12);
            useRecommended.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            useRecommended.setMinimumHeight(s.dp(44));
            useRecommended.setBackgroundColor(Color.TRANSPARENT);
            language.addView(useRecommended, new LinearLayout.LayoutParams(-1, -2));
            s.add(menu.body, language, 10);
            s.heading(menu.body, "About", "info");
            LinearLayout about = s.card("settings.about.card");
            // The dash remains when the package lookup fails; the build label comes from the
            // debuggable flag of the installed app.
            String version = "—";
            try {
                version = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            String build = (c.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? "Debug" : "Release";
            TextView versionText = s.literal(I18n.format(c, "Version {0}", version) + " · " + build, 15, false);
            versionText.setTag("app.version");
            versionText.setPadding(0, s.dp(16), 0, s.dp(16));
            about.addView(versionText);
            s.add(menu.body, about, 10);
        }

        /**
         * Closes the popup first, then hands the code to the caller, or stores it and recreates
         * the hosting activity so the new language takes effect. A context that is not an Activity
         * only gets the stored code.
         */
        void setLanguage(String code) {
            menu.popup.dismiss();
            if (languageChanged != null) languageChanged.accept(code);
            else {
                I18n.setCode(c, code);
                if (c instanceof Activity) ((Activity) c).recreate();
            }
        }

        /**
         * Row showing the colour's name, swatch and hex code; the content description repeats the
         * hex value for screen readers.
         */
        void backgroundRow(LinearLayout parent, String name, int color, Runnable choose) {
            LinearLayout row = s.row();
            row.addView(s.text(name, 15, false), new LinearLayout.LayoutParams(0, -2, 1));
            ImageView swatchView = new ImageView(c);
            swatchView.setImageDrawable(swatch(color));
            row.addView(swatchView, new LinearLayout.LayoutParams(s.dp(27), s.dp(27)));
            TextView value = s.literal(hex(color), 12, true);
            value.setPadding(s.dp(9), 0, 0, 0);
            row.addView(value);
            s.arrow(row);
            row.setContentDescription(I18n.format(c,"Цвят на {0}: {1}", I18n.t(c, name), hex(color)));
            s.clickable(row, choose);
            parent.addView(row);
        }

        /**
         * Language sheet: recommended and system entries at the top, then a search field over the
         * language list sorted by name.
         */
        void chooseLanguage() {
            ViewerMenus.Sheet sheet = new ViewerMenus.Sheet(c, I18n.t(c, "Application language"));
            String recommended = I18n.recommended(c);
            languageChoice(sheet, recommended, I18n.format(c, "Recommended — {0}", I18n.languageName(c, recommended)));
            languageChoice(sheet, "system", I18n.t(c, "System language"));
            ViewerMenus.divider(sheet.body);
            EditText search = new EditText(c);
            search.setSingleLine(true);
            search.setTextColor(ViewerMenus.ink(c));
            search.setHintTextColor(ViewerMenus.muted(c));
            search.setHint(I18n.t(c, "Search languages"));
            search.setBackgroundTintList(ColorStateList.valueOf(ViewerMenus.accent(c)));
            LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(-1, ViewerMenus.dp(c, 48));
            searchParams.setMargins(ViewerMenus.dp(c, 22), ViewerMenus.dp(c, 8), ViewerMenus.dp(c, 22), ViewerMenus.dp(c, 8));
            sheet.body.addView(search, searchParams);
            LinearLayout options = ViewerMenus.vertical(c);
            sheet.body.addView(options);
            ArrayList<I18n.Language> languages = new ArrayList<>(I18n.languages(c));
            // Sorted case-insensitively by displayed name, so the list order follows what the user
            // reads and not the language codes.
            languages.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
            // Rebuilds the option list on every call. A language matches when the trimmed,
            // lowercased query appears in its name, English name or code, and an empty query
            // matches all since contains("") is true.
            Runnable refresh = () -> {
                options.removeAllViews();
                String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
                for (I18n.Language item : languages) {
                    String haystack = (item.name + " " + item.englishName + " " + item.code).toLowerCase(Locale.ROOT);
                    if (haystack.contains(query)) languageChoice(sheet, options, item.code, item.name);
                }
            };
            search.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
                @Override public void onTextChanged(CharSequence s, int a, int b, int c) { refresh.run(); }
                @Override public void afterTextChanged(Editable s) { }
            });
            refresh.run();
            TextView privacy = ViewerMenus.label(c, I18n.t(c, "The recommendation uses your mobile network country, then your system region or time zone. It does not change your chosen language."), 12);
            privacy.setPadding(ViewerMenus.dp(c, 22), ViewerMenus.dp(c, 14), ViewerMenus.dp(c, 22), ViewerMenus.dp(c, 14));
            sheet.body.addView(privacy);
            // Recorded so dismissing the settings popup also closes this sheet; localization runs
            // after show() so the sheet's views exist.
            childDialogs.add(sheet.dialog);
            sheet.show();
            I18n.localize(sheet.root);
        }

        void languageChoice(ViewerMenus.Sheet sheet, String code, String name) {
            languageChoice(sheet, sheet.body, code, name);
        }

        /**
         * Each option is a standalone RadioButton outside any RadioGroup, so its check comes only
         * from comparing with the current code, and the recommended entry and its list entry can
         * both appear checked.
         */
        void languageChoice(ViewerMenus.Sheet sheet, LinearLayout parent, String code, String name) {
            RadioButton option = I18n.keep(new RadioButton(c));
            option.setText(name);
            option.setTextColor(ViewerMenus.ink(c));
            option.setTextSize(16);
            option.setButtonTintList(ColorStateList.valueOf(ViewerMenus.accent(c)));
            option.setPadding(ViewerMenus.dp(c, 22), ViewerMenus.dp(c, 12), ViewerMenus.dp(c, 22), ViewerMenus.dp(c, 12));
            option.setChecked(I18n.code(c).equals(code));
            option.setTag("language." + code);
            // Closes the sheet and the popup before applying, since applying may recreate the
            // activity.
            option.setOnClickListener(v -> {
                sheet.dialog.dismiss();
                menu.popup.dismiss();
                if (languageChanged != null) languageChanged.accept(code);
                else {
                    I18n.setCode(c, code);
                    if (c instanceof Activity) ((Activity) c).recreate();
                }
            });
            parent.addView(option, new LinearLayout.LayoutParams(-1, -2));
        }

        /**
         * Resets only the visible tab. Drawing restores default snaps and sets every unit and
         * precision field to "from drawing" with the grid off; application restores the three
         * background colours from a fresh DisplaySettings. Each part publishes once, then the page
         * rebuilds to show the new values.
         */
        void restore() {
            if (drafting) {
                SnapSettings defaults = new SnapSettings();
                snaps.mask = defaults.mask; snaps.enabled = defaults.enabled;
                snapChanged.accept(snaps.copy());
                display.gridEnabled = false;
                display.angleUnit = "file"; display.angleDirection = -1;
                display.anglePrecision = display.lengthPrecision = display.lengthUnit = -1;
                displayChanged.accept(copy(display));
            } else {
                DisplaySettings defaults = new DisplaySettings();
                display.modelColor = defaults.modelColor; display.paperColor = defaults.paperColor;
                display.surroundColor = defaults.surroundColor;
                displayChanged.accept(copy(display));
            }
            render();
        }

        /**
         * Publishes the new colour and re-renders so the row swatch, hex text and space samples
         * show it.
         */
        void changeColor(boolean model, int color) {
            if (model) display.modelColor = color; else display.paperColor = color;
            displayChanged.accept(copy(display)); render();
        }

        void chooseColor(boolean model) {
            String spaceName = I18n.t(c, model ? "Model space" : "Paper space");
            int initial = model ? display.modelColor : display.paperColor;
            ViewerMenus.Sheet sheet = new ViewerMenus.Sheet(c, I18n.format(c, "{0} · цвят на фона", spaceName));
            sheet.body.addView(ViewerMenus.section(c, "Избери цвят"));
            // Twelve colours in rows of three; names must stay parallel to palette and the length
            // a multiple of three, or the cell loop indexes past the end.
            int[] palette = {0xff000000, 0xff06090d, 0xffffffff, 0xff202124, 0xff888888, 0xffdddddd, 0xff102030, 0xff1b2538,
                    0xff0d47a1, 0xffdcecf4, 0xfffffbea, 0xffedf6ed};
            String[] names = {"Черно", "Тъмно", "Бяло", "Графит", "Сиво", "Светлосиво", "Тъмносиньо", "Нощно синьо", "Синьо", "Светлосиньо", "Кремаво", "Светлозелено"};
            for (int row = 0; row < palette.length; row += 3) {
                LinearLayout line = new LinearLayout(c);
                line.setPadding(ViewerMenus.dp(c, 16), ViewerMenus.dp(c, 4), ViewerMenus.dp(c, 16), ViewerMenus.dp(c, 4));
                for (int cell = 0; cell < 3; cell++) {
                    int color = palette[row + cell];
                    final String colorName = names[row + cell];
                    LinearLayout tile = ViewerMenus.vertical(c);
                    tile.setGravity(Gravity.CENTER);
                    GradientDrawable frame = new GradientDrawable();
                    // Only the tile equal to the current colour, alpha included, gets the pale
                    // fill and accent border.
                    frame.setColor(color == initial ? ViewerMenus.pale(c) : ViewerMenus.bg(c));
                    frame.setStroke(ViewerMenus.dp(c, 1), color == initial ? ViewerMenus.accent(c) : ViewerMenus.bg(c));
                    tile.setBackground(frame);
                    ImageView swatchTile = new ImageView(c);
                    swatchTile.setImageDrawable(swatch(color));
                    tile.addView(swatchTile, new LinearLayout.LayoutParams(ViewerMenus.dp(c, 28), ViewerMenus.dp(c, 28)));
                    TextView tileName = ViewerMenus.label(c, colorName, 12);
                    tileName.setGravity(Gravity.CENTER);
                    tile.addView(tileName, new LinearLayout.LayoutParams(-1, ViewerMenus.dp(c, 32)));
                    tile.setContentDescription(I18n.t(c, colorName) + " " + hex(color));
                    // A tile tap closes the sheet and applies the colour at once; there is no
                    // confirm step.
                    tile.setOnClickListener(v -> {
                        sheet.dialog.dismiss(); changeColor(model, color);
                    });
                    line.addView(tile, new LinearLayout.LayoutParams(0, ViewerMenus.dp(c, 84), 1));
                }
                sheet.body.addView(line);
            }
            // The custom entry receives the sheet so a valid hex value can close it together with
            // its own dialog.
            sheet.body.addView(ViewerMenus.button(c, "Друг цвят · #RRGGBB", () -> customColor(model, sheet, initial)));
            childDialogs.add(sheet.dialog);
            sheet.show();
        }

        /**
         * Dialog for entering a hex colour, prefilled with the current colour as #RRGGBB and
         * selected on focus so typing replaces it.
         */
        void customColor(boolean model, ViewerMenus.Sheet sheet, int initial) {
            EditText input = new EditText(c);
            input.setSingleLine(true);
            input.setTextColor(ViewerMenus.ink(c));
            input.setBackgroundTintList(ColorStateList.valueOf(ViewerMenus.accent(c)));
            input.setText(hex(initial));
            input.setSelectAllOnFocus(true);
            LinearLayout box = ViewerMenus.vertical(c);
            box.setPadding(ViewerMenus.dp(c, 22), ViewerMenus.dp(c, 12), ViewerMenus.dp(c, 22), 0);
            box.addView(input);
            AlertDialog dialog = new UiDialogs(c)
                    .setTitle("Цвят #RRGGBB").setView(box)
                    .setPositiveButton("Готово", null).setNegativeButton("Отказ", null).create();
            // The positive button's listener is replaced once the dialog shows, so invalid input
            // keeps the dialog open; the stock button would dismiss it.
            dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                String value = input.getText().toString().trim();
                // Accepts exactly six hex digits with an optional leading '#'. "1b2538" gives
                // 0xff1b2538, with alpha forced opaque, while eight-digit values are rejected.
                if (!value.matches("#?[a-fA-F0-9]{6}")) { input.setError(I18n.t(c, "Въведи #RRGGBB")); return; }
                int color = 0xff000000 | Integer.parseInt(value.replace("#", ""), 16);
                dialog.dismiss(); sheet.dialog.dismiss(); changeColor(model, color);
            }));
            // Recorded with the page's child dialogs so it closes with the popup, and passed to
            // ViewerMenus.track before showing.
            childDialogs.add(dialog);
            ViewerMenus.track(dialog); dialog.show();
        }

    }
}
