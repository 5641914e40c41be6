/*
 * Builds a scrollable home screen for a drawing viewer out of plain Android views. Each call to
 * render clears and rebuilds the whole content column from the recent entries, an optional resume
 * name and a busy flag. Every tappable element calls a method of the Actions callback, and while
 * busy those elements stay visible but are disabled and dimmed. Recent rows ask RecentPreviewStore
 * for thumbnails asynchronously. A generation counter, bumped by render, on detach and in
 * closePreviews, lets callbacks from an older render be ignored. Colors are read from AppTheme's
 * current palette as views are built, and the finished tree is passed to I18n.localize.
 */
package bg.zaldalix.viewer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/**
 * A ScrollView takes one direct child, so every element goes into the single vertical LinearLayout
 * held in content.
 */
final class HomeView extends ScrollView {
    private static final int ACCENT = 0xFF00AEEF;
    private static final int ON_ACCENT = 0xFF00273B;

    private final LinearLayout content;
    private final RecentPreviewStore previews;
    private final Actions actions;
    /**
     * Incremented by render, onDetachedFromWindow and closePreviews. Each preview callback
     * compares it with the value captured when its row was built, and does nothing once it has
     * moved on.
     */
    private int renderGeneration;

    private AppTheme.Palette palette() { return AppTheme.current(getContext()); }
    private int ink() { return palette().ink; }
    /**
     * Each color helper reads the palette again on every call. Views that are already built keep
     * their colors until render rebuilds them.
     */
    private int muted() { return palette().dark ? 0xFF9AABBA : 0xFF607184; }
    private int background() { return palette().dark ? 0xFF10171F : 0xFFF5F7FA; }
    private int card() { return palette().dark ? 0xFF1B2531 : 0xFFFFFFFF; }
    private int line() { return palette().dark ? 0xFF30404E : 0xFFDCE4EC; }

    /**
     * account, settings and newFile default to doing nothing, so an implementer must supply only
     * source, recent, remove and resume.
     */
    interface Actions {
        default void account() {}
        default void settings() {}
        default void newFile() {}
        void source(DrawingSource source);
        void recent(RecentDrawings.Entry entry);
        void remove(RecentDrawings.Entry entry);
        void resume();
    }

    HomeView(Context context, Actions actions) {
        super(context);
        this.actions = actions;
        previews = new RecentPreviewStore(context);
        // Fill viewport stretches the column to at least the screen height. This lets the weighted
        // spacer near the end of render push the credit line to the bottom when the content is
        // short.
        setFillViewport(true);
        setClipToPadding(false);
        setBackgroundColor(background());

        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setTag("home.studio");
        content.setPadding(dp(22), dp(14), dp(22), dp(24));
        addView(content, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. For example, 22 at density 2.75 is
     * 60.5, which rounds to 61.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps the column at about 620dp on wide screens, for example w = 1000px at density 1
        // gives max(22, (1000 - 620) / 2) = 190 per side. On narrow screens the 22dp minimum wins.
        // Once the view is sized, this replaces the padding set in the constructor.
        int side = Math.max(dp(22), (w - dp(620)) / 2);
        content.setPadding(side, dp(14), side, dp(24));
    }

    /**
     * Size is in sp. Dropping font padding makes the text height match the dp gaps around it. Bold
     * means the medium sans-serif face, not Typeface.BOLD.
     */
    private TextView text(String value, int sp, int color, boolean bold) {
        TextView v = new TextView(getContext());
        v.setText(value);
        v.setTextSize(sp);
        v.setTextColor(color);
        v.setIncludeFontPadding(false);
        if (bold) v.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return v;
    }

    private GradientDrawable surface(int color, int radius, boolean stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(radius));
        if (stroke) d.setStroke(dp(1), line());
        return d;
    }

    /**
     * Vertical spacing is a 1px-wide empty view of the given height, appended to the column at the
     * current position.
     */
    private void gap(int value) {
        content.addView(new View(getContext()), new LinearLayout.LayoutParams(1, dp(value)));
    }

    private void enabled(View view, boolean busy) {
        view.setEnabled(!busy);
        view.setAlpha(busy ? 0.50f : 1f);
    }

    private void clickable(View view, Runnable action, boolean busy) {
        view.setFocusable(true);
        view.setClickable(true);
        // The listener checks isEnabled again at click time, so the action never runs while the
        // view is disabled, even if a click is still delivered.
        view.setOnClickListener(ignored -> { if (view.isEnabled()) action.run(); });
        enabled(view, busy);
    }

    private ImageButton icon(String name, String label, String tag, Runnable action, boolean busy) {
        // The "account" icon name selects the MicrosoftAccountButton subclass; every other name
        // gets a plain ImageButton.
        ImageButton b = "account".equals(name)
            ? new MicrosoftAccountButton(getContext())
            : new ImageButton(getContext());
        b.setImageDrawable(new UiIcon(name, muted()));
        b.setScaleType(ImageView.ScaleType.FIT_CENTER);
        b.setPadding(dp(12), dp(12), dp(12), dp(12));
        b.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        b.setContentDescription(label);
        b.setTag(tag);
        clickable(b, action, busy);
        return b;
    }

    private void header(boolean busy) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView brand = text("ZaldaLix", 21, ink(), true);
        SpannableString branded = new SpannableString("ZaldaLix");
        // Characters 5 to 8 (end exclusive) are "Lix", so only that part takes the accent; this
        // breaks if the brand text changes length.
        branded.setSpan(new ForegroundColorSpan(ACCENT), 5, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        brand.setText(branded);
        I18n.keep(brand);
        // Zero width with weight 1 makes the brand take all the space left after the two fixed
        // 44dp icons.
        row.addView(brand, new LinearLayout.LayoutParams(0, dp(48), 1));
        brand.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(icon("account", "Microsoft account", "home.account", actions::account, busy),
            new LinearLayout.LayoutParams(dp(44), dp(44)));
        row.addView(icon("settings-sliders", "Application settings", "home.settings", actions::settings, busy),
            new LinearLayout.LayoutParams(dp(44), dp(44)));
        content.addView(row);
        gap(25);
    }

    private View sourceCard(String title, String summary, DrawingSource source, boolean busy) {
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setTag("home.source." + source.id);
        card.setPadding(dp(5), dp(14), dp(5), dp(12));
        card.setMinimumHeight(dp(108));
        card.setBackground(surface(card(), 16, true));
        // Clipping to the outline keeps the children inside the rounded 16dp corners of the
        // background.
        card.setClipToOutline(true);
        card.addView(new SourceIcon(getContext(), source),
            new LinearLayout.LayoutParams(dp(48), dp(42)));
        LinearLayout labels = new LinearLayout(getContext());
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.setPadding(0, dp(10), 0, 0);
        TextView name = text(title, 12, ink(), false);
        name.setGravity(Gravity.CENTER);
        name.setMaxLines(3);
        labels.addView(name, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        card.addView(labels, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        // The summary is never displayed on the card. It reaches users only through this
        // description, after both strings pass through I18n.t.
        card.setContentDescription(I18n.t(getContext(), title) + ". " + I18n.t(getContext(), summary));
        clickable(card, () -> actions.source(source), busy);
        return card;
    }

    private void sources(boolean busy) {
        content.addView(text("Open from", 16, ink(), true));
        gap(12);
        LinearLayout row = new LinearLayout(getContext());
        row.setTag("home.sources");
        row.setOrientation(LinearLayout.HORIZONTAL);
        // With baseline alignment off, cards whose titles wrap to different line counts are not
        // shifted vertically against each other.
        row.setBaselineAligned(false);
        // These three arrays are parallel: index i of each describes the same card, so they must
        // keep the same length and order.
        DrawingSource[] sources = {
            DrawingSource.ONEDRIVE, DrawingSource.GOOGLE, DrawingSource.DEVICE};
        String[] names = {"OneDrive", "Google Drive", "This device"};
        String[] descriptions = {
            "Файлове от Microsoft",
            "Файлове от Google",
            "Вътрешна памет, SD карта и Downloads"
        };
        for (int i = 0; i < sources.length; i++) {
            // Zero width with weight 1 gives each card an equal share of the row, and MATCH_PARENT
            // height makes each card as tall as the row. Only cards after the first get the 10dp
            // start margin.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            if (i > 0) params.setMarginStart(dp(10));
            row.addView(sourceCard(names[i], descriptions[i], sources[i], busy),
                params);
        }
        content.addView(row, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void recentOptions(View anchor, RecentDrawings.Entry entry) {
        // A disabled anchor, as happens while busy, opens no menu.
        if (!anchor.isEnabled()) return;
        PopupMenu menu = new PopupMenu(getContext(), anchor);
        menu.getMenu().add(I18n.t(getContext(), "Remove from recents"))
            .setOnMenuItemClickListener(ignored -> {
                actions.remove(entry);
                return true;
            });
        menu.show();
    }

    /**
     * Builds one card per entry. Tapping the preview, labels, arrow or row calls actions.recent. A
     * long press on the row, labels or preview offers removal. The preview shows a placeholder
     * icon until the store delivers a bitmap.
     */
    private void recent(RecentDrawings.Entry entry, boolean busy, int generation) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setTag("home.recent." + entry.uri);
        row.setPadding(dp(10), dp(10), dp(6), dp(10));
        row.setMinimumHeight(dp(86));
        row.setBackground(surface(card(), 16, true));
        row.setClipToOutline(true);
        row.setContentDescription(I18n.format(getContext(), "Open drawing: {0}", entry.name));

        ImageView preview = new ImageView(getContext());
        preview.setTag(entry.uri);
        preview.setImageDrawable(new UiIcon("space", muted()));
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setBackground(surface(background(), 8, false));
        preview.setClipToOutline(true);
        // The preview is hidden from accessibility because the row already carries a spoken
        // description of the drawing.
        preview.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(dp(76), dp(62));
        previewParams.setMarginEnd(dp(12));
        row.addView(preview, previewParams);
        clickable(preview, () -> actions.recent(entry), busy);
        // The generation token drops previews that arrive after a newer render.
        previews.load(entry.uri, bitmap -> {
            // A null bitmap leaves the placeholder icon in place.
            if (generation == renderGeneration && bitmap != null) preview.setImageBitmap(bitmap);
        });

        LinearLayout labels = new LinearLayout(getContext());
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = text(entry.name, 15, ink(), true);
        I18n.keep(name);
        name.setMaxLines(2);
        name.setEllipsize(android.text.TextUtils.TruncateAt.END);
        labels.addView(name);
        // A suffix is appended to the source title only when entry.tree is non-null.
        TextView source = text(entry.source.title +
            (entry.tree == null ? "" : " · XREF папка"), 12, muted(), false);
        source.setPadding(0, dp(5), 0, 0);
        labels.addView(source);
        clickable(labels, () -> actions.recent(entry), busy);
        row.addView(labels, new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        row.addView(icon("forward", I18n.format(getContext(), "Open drawing: {0}", entry.name), "home.open." + entry.uri, () -> actions.recent(entry), busy),
            new LinearLayout.LayoutParams(dp(36), dp(48)));
        // The row gets the same action so that taps on its padding also open the drawing. Taps on
        // a clickable child are handled by that child.
        clickable(row, () -> actions.recent(entry), busy);
        // clickable guards only clicks, so each long-press listener checks isEnabled itself.
        // Returning false while disabled leaves the long press unhandled.
        row.setOnLongClickListener(v -> {
            if (!v.isEnabled()) return false;
            recentOptions(v, entry);
            return true;
        });
        labels.setOnLongClickListener(v -> {
            if (!v.isEnabled()) return false;
            recentOptions(v, entry);
            return true;
        });
        preview.setOnLongClickListener(v -> {
            if (!v.isEnabled()) return false;
            recentOptions(v, entry);
            return true;
        });
        content.addView(row, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        gap(10);
    }

    void render(List<RecentDrawings.Entry> recents, String resumeName, boolean busy) {
        // Pre-incrementing gives this render a new token that callbacks from earlier renders no
        // longer match.
        int generation = ++renderGeneration;
        previews.retain(recents);
        // The background is set again here because the palette may have changed since the
        // constructor ran.
        setBackgroundColor(background());
        // Nothing survives between renders: every view, listener and preview request is created
        // anew below.
        content.removeAllViews();
        header(busy);

        TextView space = text(
            I18n.t(getContext(), "Your workspace")
                .toUpperCase(getResources().getConfiguration().getLocales().get(0)),
            11, muted(), true);
        I18n.keep(space);
        if (!I18n.isRtl(getContext())) space.setLetterSpacing(0.13f);
        content.addView(space);
        gap(10);
        String headlineText = I18n.t(getContext(), "Start something precise.");
        // English uses a fixed two-line headline.
        if ("en".equals(I18n.effectiveCode(getContext()))) {
            headlineText = "Start something\nprecise.";
        }
        TextView headline = text(headlineText, 29, ink(), true);
        headline.setTag("home.headline");
        headline.setLetterSpacing(-0.025f);
        I18n.keep(headline);
        content.addView(headline);
        gap(24);

        // After each layout, recomputes the horizontal padding so the icon and text sit centered
        // together. The padding is (width - text width - 28dp) / 2, at least 18dp, where 28dp
        // covers the 20dp icon and the 8dp gap. For example, width 400px, text 100px at density 1
        // gives (400 - 100 - 28) / 2 = 136. Setting padding requests another layout, so it is
        // applied only when it differs.
        Button create = new Button(getContext()) {
            @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);
                int side = Math.max(dp(18), (getWidth() - (int) Math.ceil(
                    getPaint().measureText(getText().toString())) - dp(28)) / 2);
                if (getPaddingStart() != side || getPaddingEnd() != side)
                    setPaddingRelative(side, dp(12), side, dp(12));
            }
        };
        create.setText("New file");
        create.setTag("new.file");
        create.setAllCaps(false);
        create.setTextSize(15);
        create.setLetterSpacing(0);
        create.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        create.setMinHeight(dp(56));
        create.setTextColor(ON_ACCENT);
        create.setBackground(surface(ACCENT, 16, false));
        // Removing the state list animator and the elevation keeps the button flat instead of
        // raising a shadow when pressed.
        create.setStateListAnimator(null);
        create.setElevation(0);
        create.setPadding(dp(18), dp(12), dp(18), dp(12));
        UiIcon plus = new UiIcon("plus", ON_ACCENT);
        // setCompoundDrawablesRelative uses the drawable's own bounds, so they must be set here or
        // the icon would not appear at 20dp.
        plus.setBounds(0, 0, dp(20), dp(20));
        create.setCompoundDrawablesRelative(plus, null, null, null);
        create.setCompoundDrawablePadding(dp(8));
        clickable(create, actions::newFile, busy);
        content.addView(create, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Only null hides the resume link; an empty name still shows it with an empty name.
        if (resumeName != null) {
            gap(10);
            TextView resume = text(
                I18n.format(getContext(), "Continue with {0}", resumeName),
                14, ACCENT, true);
            I18n.keep(resume);
            resume.setTag("home.resume");
            resume.setGravity(Gravity.CENTER);
            resume.setPadding(dp(10), dp(12), dp(10), dp(12));
            resume.setMinimumHeight(dp(48));
            clickable(resume, actions::resume, busy);
            content.addView(resume);
        }

        gap(26);
        sources(busy);
        // While busy, a spinner and a waiting message appear below the source cards.
        if (busy) {
            gap(14);
            LinearLayout progress = new LinearLayout(getContext());
            progress.setGravity(Gravity.CENTER_VERTICAL);
            progress.addView(new ProgressBar(getContext()),
                new LinearLayout.LayoutParams(dp(24), dp(24)));
            TextView waiting = text("Моля, изчакай…", 14, muted(), false);
            waiting.setPadding(dp(10), 0, 0, 0);
            progress.addView(waiting);
            content.addView(progress);
        }

        gap(26);
        LinearLayout recentHeader = new LinearLayout(getContext());
        recentHeader.setGravity(Gravity.CENTER_VERTICAL);
        recentHeader.addView(text("Recent drawings", 16, ink(), true),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView limit = text("Last opened", 12, muted(), false);
        limit.setPadding(dp(8), 0, 0, 0);
        recentHeader.addView(limit);
        content.addView(recentHeader);
        gap(12);

        // recents must not be null. An empty list shows a placeholder card instead of rows.
        if (recents.isEmpty()) {
            LinearLayout empty = new LinearLayout(getContext());
            empty.setTag("home.empty");
            empty.setOrientation(LinearLayout.VERTICAL);
            empty.setPadding(dp(18), dp(22), dp(18), dp(22));
            empty.setBackground(surface(card(), 16, true));
            empty.addView(text("No recent drawings", 15, ink(), true));
            TextView explanation = text("Последните 3 успешно отворени чертежа ще се появят тук.", 14, muted(), false);
            explanation.setPadding(0, dp(8), 0, 0);
            empty.addView(explanation);
            content.addView(empty);
        }
        // Rows appear in list order, and each gets this render's generation for its preview
        // callback.
        for (RecentDrawings.Entry entry : recents) recent(entry, busy, generation);

        gap(24);
        // This zero-height spacer with weight 1 absorbs the extra height from fill viewport, so
        // the credit sits at the bottom of short content.
        content.addView(new View(getContext()),
            new LinearLayout.LayoutParams(1, 0, 1));
        String version = "";
        // If the package lookup fails or versionName is null, the credit shows the name without a
        // version.
        try {
            PackageInfo info = getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0);
            if (info.versionName != null) version = " · " + info.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {}
        TextView credit = text("ZaldaLix" + version, 11, muted(), false);
        I18n.keep(credit);
        credit.setGravity(Gravity.CENTER);
        credit.setPadding(0, dp(8), 0, 0);
        content.addView(credit);
        // Called last so that it sees every view added during this render.
        I18n.localize(this);
    }

    @Override protected void onDetachedFromWindow() {
        // Bumping the token on detach makes pending preview callbacks skip views that are no
        // longer on screen.
        renderGeneration++;
        super.onDetachedFromWindow();
    }

    /**
     * The token is bumped first, so no pending callback updates a preview after the store is
     * closed.
     */
    void closePreviews() {
        renderGeneration++;
        previews.close();
    }
}
