/*
 * Builds the themed views of the settings screens. One instance reads the current palette once and
 * derives three backdrop colours from its dark flag, and its helpers build or attach rounded
 * cards, rows, labels, buttons and a header that all draw on those colours. Text helpers either
 * translate a key through I18n or show a raw value as it is. Callers typically create a card, fill
 * it with rows and dividers, then place it with add(), while toolbar() rebuilds a header in place.
 * Two nested views draw previews, one of dimension formatting with the grid and one of a colour
 * swatch with a caption.
 */
package bg.zaldalix.viewer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class SettingsStyle {
    final Context context;
    final AppTheme.Palette palette;
    /**
     * Screen backdrop colour, also used by toolbar(). card and soft are the card fill and the
     * preview fill; each is picked by palette.dark at construction, so a theme change needs a new
     * instance.
     */
    final int page;
    final int card;
    final int soft;

    SettingsStyle(Context context) {
        this.context = context;
        palette = AppTheme.current(context);
        page = palette.dark ? 0xFF111820 : 0xFFF3F6F9;
        card = palette.dark ? 0xFF1B2631 : 0xFFFFFFFF;
        soft = palette.dark ? 0xFF253443 : 0xFFEAF0F5;
    }

    int dp(int value) { return ViewerMenus.dp(context, value); }

    /**
     * Rounded fill used for cards, buttons, badges and the toolbar's trailing view. The radius is
     * in dp, and the optional stroke is 1dp in palette.line.
     */
    GradientDrawable shape(int color, int radius, boolean stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(radius));
        if (stroke) shape.setStroke(dp(1), palette.line);
        return shape;
    }

    TextView text(String value, int size, boolean muted) {
        TextView view = ViewerMenus.label(context, I18n.t(context, value), size);
        view.setTextColor(muted ? palette.muted : palette.ink);
        return view;
    }

    /**
     * Shows value as given: the view is built empty and the text is set afterwards, so the I18n.t
     * lookup that text() applies never sees value.
     */
    TextView literal(String value, int size, boolean muted) {
        TextView view = I18n.keep(text("", size, muted));
        view.setText(value);
        return view;
    }

    LinearLayout vertical() { return ViewerMenus.vertical(context); }

    LinearLayout card(String tag) {
        // The local name shadows the card colour field, which is why the background uses
        // this.card. The tag lets the card be found later.
        LinearLayout card = vertical();
        card.setTag(tag);
        card.setPadding(dp(14), dp(6), dp(14), dp(6));
        card.setBackground(shape(this.card, 16, true));
        return card;
    }

    void add(LinearLayout parent, View view, int topDp) {
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, so the child spans the parent
        // and topDp becomes its top margin.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(topDp);
        parent.addView(view, params);
    }

    void heading(LinearLayout parent, String title, String icon) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView image = new ImageView(context);
        image.setImageDrawable(new UiIcon(icon, palette.muted));
        row.addView(image, new LinearLayout.LayoutParams(dp(18), dp(18)));
        TextView label = text(title, 13, true);
        label.setPadding(dp(8), 0, 0, 0);
        // Zero width with weight 1 lets the label take all the width left after the 18dp icon.
        row.addView(label, new LinearLayout.LayoutParams(0, -2, 1f));
        add(parent, row, 18);
    }

    LinearLayout row() {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(58));
        return row;
    }

    LinearLayout labels(String title, String info) {
        LinearLayout labels = vertical();
        labels.addView(text(title, 15, false));
        // The subtitle is skipped for null or empty info, leaving only the 15sp title.
        if (info != null && !info.isEmpty()) {
            TextView subtitle = text(info, 12, true);
            subtitle.setPadding(0, dp(3), 0, 0);
            labels.addView(subtitle);
        }
        return labels;
    }

    void line(LinearLayout parent) { ViewerMenus.divider(parent); }

    Button action(String labelText, String tag, boolean primary, Runnable action) {
        Button button = new Button(context);
        button.setTag(tag);
        button.setAllCaps(false);
        button.setText(I18n.t(context, labelText));
        button.setTextSize(14);
        // Both minimum widths are cleared so a short label yields a narrow button; only the 48dp
        // minimum height remains.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinimumHeight(dp(48));
        button.setPadding(dp(12), dp(10), dp(12), dp(10));
        int textColor = primary ? DisplaySettings.contrast(palette.accent) : palette.ink;
        // The disabled state is listed first because a ColorStateList uses the first matching
        // entry; the empty set matches every other state and must stay last.
        button.setTextColor(new ColorStateList(
                new int[][] { new int[] { -android.R.attr.state_enabled }, new int[] {} },
                new int[] { palette.muted, textColor }));
        // Primary buttons fill with the accent and have no stroke; the others use the card fill
        // with the outline.
        button.setBackground(shape(primary ? palette.accent : card, 11, !primary));
        button.setOnClickListener(v -> action.run());
        ButtonFeedback.apply(button);
        return button;
    }

    TextView badge(String labelText) {
        TextView view = text(labelText, 12, false);
        view.setTextColor(palette.accent);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(9), dp(5), dp(9), dp(5));
        view.setBackground(shape(palette.pale, 8, false));
        return view;
    }

    ImageView chevron() {
        ImageView icon = new ImageView(context);
        icon.setImageDrawable(new UiIcon("forward", palette.muted));
        return icon;
    }

    void arrow(LinearLayout row) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(18), dp(18));
        params.setMarginStart(dp(8));
        row.addView(chevron(), params);
    }

    void clickable(View view, Runnable action) {
        view.setOnClickListener(v -> action.run());
        ButtonFeedback.apply(view);
    }

    void toolbar(LinearLayout toolbar, String title, View trailing) {
        boolean landscape = context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        // Old children are removed first, so calling this again, for example after rotation, does
        // not stack a second header.
        toolbar.removeAllViews();
        toolbar.setTag("panel.header");
        // Landscape trims the vertical padding to 4dp and the minimum height from 76dp to 52dp. It
        // also hides the brand line and shrinks the heading from 23 to 21.
        toolbar.setPadding(dp(18), dp(landscape ? 4 : 10), dp(14), dp(landscape ? 4 : 12));
        toolbar.setMinimumHeight(dp(landscape ? 52 : 76));
        toolbar.setBackgroundColor(page);

        LinearLayout labels = vertical();
        TextView brand = literal("ZaldaLix", 12, true);
        brand.setLetterSpacing(0.08f);
        // GONE rather than INVISIBLE, so the hidden line takes no space.
        brand.setVisibility(landscape ? View.GONE : View.VISIBLE);
        labels.addView(brand);
        TextView heading = text(title, landscape ? 21 : 23, false);
        heading.setPadding(0, landscape ? 0 : dp(3), 0, 0);
        labels.addView(heading);
        toolbar.addView(labels, new LinearLayout.LayoutParams(0, -2, 1f));

        trailing.setBackground(shape(card, 24, true));
        toolbar.addView(trailing, new LinearLayout.LayoutParams(dp(44), dp(44)));
    }

    void valueRow(LinearLayout card, String label, String value) {
        LinearLayout row = row();
        // Label and value each get half of the row through equal weights. The value is
        // right-aligned, selectable and not translated.
        row.addView(text(label, 14, true), new LinearLayout.LayoutParams(0, -2, 1f));
        TextView message = literal(value, 14, false);
        message.setGravity(Gravity.END);
        message.setTextIsSelectable(true);
        row.addView(message, new LinearLayout.LayoutParams(0, -2, 1f));
        card.addView(row);
    }

    /**
     * Sample of how dimensions look under the given units and display settings: a drawing of a
     * linear and an angular dimension, plus text that shows a fixed length and angle formatted by
     * DrawingFormat. The settings object is read on each draw and on update(), so after changing
     * it a caller calls update().
     */
    static final class DimensionPreview extends LinearLayout {
        final DrawingUnits units;
        final DisplaySettings settings;
        final SettingsStyle style;
        final View graphic;
        final TextView length;
        final TextView angle;

        DimensionPreview(Context context, DrawingUnits units, DisplaySettings settings) {
            super(context);
            this.units = units;
            this.settings = settings;
            style = new SettingsStyle(context);
            setOrientation(VERTICAL);
            setTag("settings.dimension.preview");
            setPadding(style.dp(12), style.dp(10), style.dp(12), style.dp(10));
            setBackground(style.shape(style.soft, 14, false));
            TextView title = style.text("Dimension preview", 12, true);
            addView(title);

            graphic = new View(context) {
                final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

                @Override protected void onDraw(Canvas canvas) {
                    // Worked numbers at density 2 on a 300px-wide view: the fixed 62dp height is
                    // 124px, so left is 28, right is 141 and the baseline y is 100.
                    float d = getResources().getDisplayMetrics().density;
                    float width = getWidth();
                    float height = getHeight();
                    float left = 14 * d;
                    float right = width * 0.47f;
                    float y = height - 12 * d;
                    paint.setStrokeWidth(d);
                    if (settings.gridEnabled) {
                        // Keeps the RGB of the muted colour and replaces its alpha byte with 0x20
                        // (& binds before |), giving a faint grid with an 18dp pitch.
                        paint.setColor(style.palette.muted & 0x00FFFFFF | 0x20000000);
                        for (float x = 0; x < width; x += 18 * d) {
                            canvas.drawLine(x, 0, x, height, paint);
                        }
                        for (float linePosition = 0; linePosition < height; linePosition += 18 * d) {
                            canvas.drawLine(0, linePosition, width, linePosition, paint);
                        }
                    }
                    paint.setColor(style.palette.ink);
                    // Ink bracket: two 20dp extension lines joined at their tops. The accent
                    // dimension line sits 12dp higher, with short slashes at both ends.
                    canvas.drawLine(left, y, left, y - 20 * d, paint);
                    canvas.drawLine(left, y - 20 * d, right, y - 20 * d, paint);
                    canvas.drawLine(right, y - 20 * d, right, y, paint);
                    paint.setColor(style.palette.accent);
                    canvas.drawLine(left, y - 32 * d, right, y - 32 * d, paint);
                    canvas.drawLine(left - 3 * d, y - 29 * d, left + 3 * d, y - 35 * d, paint);
                    canvas.drawLine(right - 3 * d, y - 29 * d, right + 3 * d, y - 35 * d, paint);

                    float arcX = width * 0.66f;
                    paint.setColor(style.palette.ink);
                    canvas.drawLine(arcX, y, width - 8 * d, y, paint);
                    canvas.drawLine(arcX, y, width - 18 * d, left, paint);
                    paint.setColor(style.palette.accent);
                    paint.setStyle(Paint.Style.STROKE);
                    float radius = 24 * d;
                    // Android measures arc angles clockwise from the positive x axis, so a start
                    // of -34 with a sweep of 34 draws the arc above the horizontal ray, ending on
                    // it.
                    canvas.drawArc(arcX - radius, y - radius, arcX + radius, y + radius, -34, 34, false, paint);
                    paint.setStyle(Paint.Style.FILL);
                }
            };
            addView(graphic, new LinearLayout.LayoutParams(-1, style.dp(62)));

            LinearLayout values = new LinearLayout(context);
            length = style.literal("", 14, false);
            length.setTag("settings.preview.length");
            angle = style.literal("", 14, false);
            angle.setTag("settings.preview.angle");
            angle.setGravity(Gravity.END);
            values.addView(length, new LinearLayout.LayoutParams(0, -2, 1f));
            values.addView(angle, new LinearLayout.LayoutParams(0, -2, 1f));
            addView(values);
            // Called last, after length and angle exist, to fill them with their first text.
            update();
        }

        void update() {
            DrawingFormat format = new DrawingFormat(units, settings);
            // Fixed sample values: 12.345678 shows the configured precision with the unit suffix,
            // and 30 shows the angle format.
            length.setText(format.length(12.345678) + " "
                    + format.suffix(getContext(), false));
            angle.setText(format.absoluteAngle(30));
            // Redraws the graphic so a grid toggle shows as well.
            graphic.invalidate();
        }
    }

    /**
     * Swatch of one background colour, with a frame outline and a caption drawn in
     * DisplaySettings.contrast of that colour.
     */
    static final class SpaceSample extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final int background;
        final String label;

        SpaceSample(Context context, int background, String label) {
            super(context);
            this.background = background;
            this.label = I18n.t(context, label);
            setContentDescription(this.label);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas) {
            float d = getResources().getDisplayMetrics().density;
            RectF bounds = new RectF(0, 0, getWidth(), getHeight());
            paint.setColor(background);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(bounds, 8 * d, 8 * d, paint);
            int contrast = DisplaySettings.contrast(background);
            // The outline uses the contrast colour with its alpha byte replaced by 0x66.
            paint.setColor(contrast & 0x00FFFFFF | 0x66000000);
            paint.setStrokeWidth(d);
            paint.setStyle(Paint.Style.STROKE);
            // For a 100x80 view the frame runs from (22, 17.6) to (78, 59.2), and the inner
            // divider sits at 42% of the frame width, at x 45.52.
            float left = getWidth() * 0.22f;
            float top = getHeight() * 0.22f;
            float width = getWidth() * 0.56f;
            float height = getHeight() * 0.52f;
            canvas.drawRect(left, top, left + width, top + height, paint);
            canvas.drawLine(left + width * 0.42f, top, left + width * 0.42f, top + height, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(contrast);
            // The caption is 12sp via scaledDensity, centred 9dp above the bottom edge.
            paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.DEFAULT);
            canvas.drawText(label, getWidth() / 2f, getHeight() - 9 * d, paint);
        }
    }

}
