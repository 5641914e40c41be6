/*
 * Builds the Views popup menu: three orientation buttons, a one-finger orbit switch, and a
 * visual-style selector that opens a grid gallery of styles. open constructs a Page and hands back
 * only its popup, and choices reach the caller through the callbacks passed in. Orientation taps
 * close the menu and then run their action. Picking a gallery cell records the index, notifies
 * styleChanged, rebuilds the selector and closes the gallery. Closing the menu also closes any
 * open gallery, and OrientationPreview draws the small icons on the orientation buttons.
 */
package bg.zaldalix.viewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

final class ViewsMenus {
    /**
     * The Page stays reachable through the listeners it registers on its views and popup, so only
     * the popup needs returning.
     */
    static PopupWindow open(View anchor, ViewerMenus.Navigation navigation, Runnable top, Runnable front,
        Runnable isometric, boolean orbit, Consumer<Boolean> orbitChanged,
        int style, IntConsumer styleChanged) {
        return new Page(anchor, navigation, top, front, isometric, orbit, orbitChanged, style, styleChanged).menu.popup;
    }

    /**
     * Owns the menu's views plus the current style index and the gallery popup, which the click
     * handlers read and replace.
     */
    static final class Page {
        final ViewerMenus.Menu menu;
        final SettingsStyle ui;
        final IntConsumer change;
        final LinearLayout selector;
        /**
         * Stays a valid index into VisualStyle.NAMES: the constructor clamps it, and the gallery
         * assigns only indices below NAMES.length.
         */
        int selected;
        /**
         * Null until the gallery is first opened; each opening replaces it with a new popup.
         */
        PopupWindow gallery;

        Page(View anchor, ViewerMenus.Navigation nav, Runnable top, Runnable front, Runnable iso,
            boolean orbit, Consumer<Boolean> orbitChanged, int style, IntConsumer styleChanged) {
            // An out-of-range style falls back to WIREFRAME_2D, so the NAMES lookup in
            // updateSelector cannot overrun.
            selected = VisualStyle.valid(style);
            change = styleChanged;
            menu = new ViewerMenus.Menu(anchor, "Views", ViewerMenus.VIEWS, nav);
            ui = new SettingsStyle(menu.c);
            menu.root.setBackgroundColor(ui.page);
            menu.body.setPadding(ui.dp(16), ui.dp(4), ui.dp(16), ui.dp(20));
            menu.body.setTag("views.content");

            ui.heading(menu.body, "Orientation", "views");
            LinearLayout orientation = ui.card("views.orientation.card");
            LinearLayout row = new LinearLayout(menu.c);
            String[] names = {"Top", "Front", "Isometric"};
            Runnable[] targets = {top, front, iso};
            for (int i = 0; i < 3; i++) {
                // Copied into a local so each click lambda captures its own action; the loop
                // counter is not effectively final.
                Runnable target = targets[i];
                LinearLayout button = ui.vertical();
                button.setTag("views.orientation." + i);
                button.setGravity(Gravity.CENTER);
                button.setPadding(ui.dp(4), ui.dp(12), ui.dp(4), ui.dp(10));
                button.setBackground(ui.shape(ui.soft, 11, false));
                button.addView(new OrientationPreview(menu.c, i), new LinearLayout.LayoutParams(ui.dp(58), ui.dp(46)));
                TextView name = ui.text(names[i], 13, false);
                name.setGravity(Gravity.CENTER);
                name.setMaxLines(2);
                button.addView(name, new LinearLayout.LayoutParams(-1, ui.dp(34)));
                // Zero width with weight 1 splits the row into three equal buttons, with an 8dp
                // gap before the second and third.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
                if (i > 0) params.setMarginStart(ui.dp(8));
                row.addView(button, params);
                // The menu is dismissed before the action runs, so the view change happens with
                // the menu already closing.
                ui.clickable(button, () -> {
                    menu.popup.dismiss();
                    target.run();
                });
            }
            orientation.addView(row);
            ui.line(orientation);
            Switch orbitSwitch = new Switch(menu.c);
            orbitSwitch.setTag("views.orbit");
            orbitSwitch.setText(I18n.t(menu.c, "Orbit with one finger"));
            orbitSwitch.setTextColor(ui.palette.ink);
            orbitSwitch.setTextSize(14);
            orbitSwitch.setMinimumHeight(ui.dp(58));
            orbitSwitch.setChecked(orbit);
            // Every toggle is forwarded at once; the page keeps no copy of the orbit state.
            orbitSwitch.setOnCheckedChangeListener((view, checked) -> orbitChanged.accept(checked));
            orientation.addView(orbitSwitch, new LinearLayout.LayoutParams(-1, -2));
            ui.add(menu.body, orientation, 10);

            ui.heading(menu.body, "Visual style", "settings-sliders");
            LinearLayout styleCard = ui.card("views.style.card");
            selector = ui.row();
            selector.setTag("views.style.selector");
            styleCard.addView(selector);
            ui.add(menu.body, styleCard, 10);
            // Must run after selector is created, since it fills that row; it is called again
            // after each gallery pick.
            updateSelector();
            ui.clickable(selector, this::showGallery);
            TextView note = ui.text("Styles use available surfaces. Objects with edge-only geometry remain wireframe.", 12, true);
            note.setPadding(ui.dp(4), ui.dp(12), ui.dp(4), ui.dp(4));
            menu.body.addView(note);

            Button done = ui.action("Done", "views.done", true, () -> menu.popup.dismiss());
            menu.footer.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(12));
            menu.footer.setBackgroundColor(ui.page);
            menu.footer.addView(done, new LinearLayout.LayoutParams(-1, -2));
            // Ties the gallery's lifetime to the menu, so the gallery cannot be left showing after
            // its anchor closes.
            menu.popup.setOnDismissListener(() -> {
                if (gallery != null) gallery.dismiss();
            });
            // Runs once the body and footer are fully built, so it covers every view added above.
            I18n.localize(menu.root);
            ButtonFeedback.watch(menu.root);
        }

        /**
         * Clears and rebuilds the selector row from selected each time: the preview, the name
         * labels, the chevron and the spoken description. The removeAllViews call keeps repeated
         * calls from stacking duplicates.
         */
        void updateSelector() {
            selector.removeAllViews();
            VisualStylePreview active = new VisualStylePreview(menu.c, selected);
            active.setBackground(ui.shape(ui.soft, 9, false));
            active.setClipToOutline(true);
            selector.addView(active, new LinearLayout.LayoutParams(ui.dp(76), ui.dp(58)));
            LinearLayout text = ui.labels(VisualStyle.NAMES[selected], "Select a visual style");
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
            textParams.setMarginStart(ui.dp(12));
            selector.addView(text, textParams);
            android.widget.ImageView chevron = new android.widget.ImageView(menu.c);
            chevron.setImageDrawable(new UiIcon("collapse", ui.palette.muted));
            selector.addView(chevron, new LinearLayout.LayoutParams(ui.dp(22), ui.dp(22)));
            selector.setContentDescription(I18n.t(menu.c, "Visual style") + ": " + I18n.t(menu.c, VisualStyle.NAMES[selected]));
            selector.setSelected(true);
        }

        /**
         * Acts as a toggle: a tap while the gallery is showing closes it instead of opening a
         * second one.
         */
        void showGallery() {
            if (gallery != null && gallery.isShowing()) {
                gallery.dismiss();
                return;
            }
            // Before layout, the menu width is 0, which makes available negative; the clamp below
            // then raises it to 240dp.
            int available = Math.min(menu.root.getWidth() - ui.dp(32),
                menu.c.getResources().getDisplayMetrics().widthPixels - ui.dp(32));
            int width = Math.min(ui.dp(720), Math.max(ui.dp(240), available));
            // About one column per 100dp, held between 3 and 6. Example: a 400dp width gives 4
            // columns, so the 10 styles fill rows of 4, 4 and 2.
            int columns = Math.max(3, Math.min(6, width / ui.dp(100)));
            LinearLayout grid = ui.vertical();
            grid.setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8));
            grid.setTag("views.style.gallery");
            grid.setBackground(ui.shape(ui.card, 16, true));
            for (int start = 0; start < VisualStyle.NAMES.length; start += columns) {
                LinearLayout row = new LinearLayout(menu.c);
                for (int column = 0; column < columns; column++) {
                    int index = start + column;
                    // Empty weighted views pad the last row, so its cells keep the same width as
                    // full rows. In the 4-column example, two spacers follow the last two styles.
                    if (index >= VisualStyle.NAMES.length) {
                        row.addView(new View(menu.c), new LinearLayout.LayoutParams(0, ui.dp(110), 1));
                        continue;
                    }
                    LinearLayout cell = ui.vertical();
                    cell.setGravity(Gravity.CENTER);
                    cell.setTag("views.style." + index);
                    cell.setSelected(selected == index);
                    cell.setContentDescription(I18n.t(menu.c, VisualStyle.NAMES[index])
                        + (selected == index ? " · ✓" : ""));
                    cell.setPadding(ui.dp(5), ui.dp(7), ui.dp(5), ui.dp(5));
                    cell.setBackground(ui.shape(selected == index ? ui.palette.pale : ui.card, 10,
                        selected == index));
                    VisualStylePreview preview = new VisualStylePreview(menu.c, index);
                    preview.setBackground(ui.shape(ui.soft, 7, false));
                    preview.setClipToOutline(true);
                    cell.addView(preview, new LinearLayout.LayoutParams(ui.dp(57), ui.dp(57)));
                    TextView name = ui.text(VisualStyle.NAMES[index], 11, false);
                    name.setTextColor(selected == index ? ui.palette.accent : ui.palette.ink);
                    name.setGravity(Gravity.CENTER);
                    name.setMaxLines(2);
                    name.setEllipsize(android.text.TextUtils.TruncateAt.END);
                    cell.addView(name, new LinearLayout.LayoutParams(-1, ui.dp(36)));
                    row.addView(cell, new LinearLayout.LayoutParams(0, ui.dp(110), 1));
                    // Updates the state and notifies the caller before rebuilding the selector,
                    // then closes the gallery that holds this cell.
                    ui.clickable(cell, () -> {
                        selected = index;
                        change.accept(index);
                        updateSelector();
                        gallery.dismiss();
                    });
                }
                grid.addView(row);
            }
            ScrollView scroll = new ScrollView(menu.c);
            scroll.setFillViewport(false);
            scroll.addView(grid);
            scroll.setBackground(ui.shape(ui.card, 16, true));
            scroll.setClipToOutline(true);
            // Ceiling division: 10 styles in 4 columns gives 3 rows.
            int rows = (VisualStyle.NAMES.length + columns - 1) / columns;
            // Enough height for every row of 110dp plus 16dp of padding, capped at half the screen
            // height. Example: 3 rows ask for 346dp, and the ScrollView scrolls when the cap is
            // lower.
            int height = Math.min(ui.dp(rows * 110 + 16),
                menu.c.getResources().getDisplayMetrics().heightPixels / 2);
            // Focusable, so it takes touches and back presses; with outside touches enabled,
            // tapping elsewhere dismisses it.
            gallery = new PopupWindow(scroll, width, height, true);
            gallery.setBackgroundDrawable(ui.shape(ui.card, 16, true));
            gallery.setOutsideTouchable(true);
            gallery.setElevation(ui.dp(12));
            // Drops 8dp below the selector and shifts 14dp to the start, lining up with the card's
            // edge.
            gallery.showAsDropDown(selector, -ui.dp(14), ui.dp(8), Gravity.START);
            ButtonFeedback.watch(scroll);
        }
    }

    // Small line drawing of each orientation choice.
    static final class OrientationPreview extends View {
        /**
         * 0, 1 and 2 follow the Top, Front, Isometric order of the Page loop that creates the
         * previews.
         */
        final int kind;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        OrientationPreview(Context context, int kind) {
            super(context);
            this.kind = kind;
            // Hidden from accessibility because the text label beside it in the same button
            // already names the choice.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        /**
         * Takes flat x, y pairs and strokes one open polyline through them, building a new Path on
         * each call.
         */
        void line(Canvas canvas, float... p) {
            android.graphics.Path path = new android.graphics.Path();
            path.moveTo(p[0], p[1]);
            for (int i = 2; i < p.length; i += 2) path.lineTo(p[i], p[i + 1]);
            canvas.drawPath(path, paint);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            // Fits a 60 by 46 design box into the view with uniform scaling and centres it. The
            // save and restore calls undo this transform.
            float scale = Math.min(getWidth() / 60f, getHeight() / 46f);
            canvas.translate((getWidth() - 60f * scale) / 2f, (getHeight() - 46f * scale) / 2f);
            canvas.scale(scale, scale);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.3f);
            paint.setColor(AppTheme.current(getContext()).muted);
            // Isometric draws a cube outline: the top rhombus, the outer sides, and the front
            // vertical edge.
            if (kind == 2) {
                line(canvas, 10, 15, 30, 5, 50, 15, 30, 26, 10, 15, 10, 34, 30, 44, 50, 34, 50, 15);
                line(canvas, 30, 26, 30, 44);
            } else {
                canvas.drawRect(11, 6, 49, 39, paint);
                // Top and Front share a framed rectangle with a vertical divider; only the height
                // of the horizontal line differs.
                int horizon = kind == 0 ? 16 : 31;
                line(canvas, 11, horizon, 49, horizon);
                line(canvas, 25, 6, 25, 39);
            }
            // An accent L in the lower-left corner of every preview marks the axes.
            paint.setColor(AppTheme.current(getContext()).accent);
            line(canvas, 6, 40, 6, 25);
            line(canvas, 6, 40, 21, 40);
            canvas.restore();
        }
    }
}
