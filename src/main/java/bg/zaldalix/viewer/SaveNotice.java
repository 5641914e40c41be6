/*
 * A banner that slides and fades in with success or failure colours. It hides itself after 5.5 s
 * only on success, and failures stay until closed or clicked. Clicking runs the supplied open
 * action, or dismisses the banner when there is none. The revision counter is bumped by show,
 * dismiss and reset, so a fade-out that finishes late cannot hide a banner shown after it started.
 */
package bg.zaldalix.viewer;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Non-modal save status banner. */
final class SaveNotice extends LinearLayout {
    private final TextView title;
    private final TextView filename;
    private final ImageButton close;
    /**
     * A single Runnable instance is used, so removeCallbacks cancels exactly the auto-hide that
     * was posted.
     */
    private final Runnable hide = this::dismiss;
    private int revision;

    SaveNotice(Context context) {
        super(context);
        setTag("save.notice");
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(14), dp(9), dp(4), dp(9));
        setElevation(dp(12));
        setVisibility(GONE);
        // Content changes are announced by accessibility services without interrupting current
        // speech.
        setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);

        LinearLayout text = new LinearLayout(context);
        text.setOrientation(VERTICAL);
        title = new TextView(context);
        title.setTag("save.notice.title");
        title.setTextSize(15);
        title.setTypeface(null, Typeface.BOLD);
        filename = new TextView(context);
        filename.setTag("save.notice.filename");
        filename.setTextSize(12);
        filename.setMaxLines(2);
        filename.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(title);
        text.addView(filename);
        // Zero width with weight 1 gives the text column all space left beside the 44 dp close
        // button.
        addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        close = ViewerMenus.icon(context, "close", I18n.t(context, "Затвори"));
        close.setOnClickListener(view -> dismiss());
        addView(close, new LayoutParams(dp(44), dp(44)));
    }

    void showResult(boolean success, String uri, Runnable open) {
        show(success, uri, open, success ? "Drawing saved" : "Drawing not saved");
    }

    /** Shows the result of saving a file. */
    void showFileResult(boolean success, String uri, Runnable open) {
        show(success, uri, open, success ? "File saved" : "File not saved");
    }

    private void show(boolean success, String uri, Runnable open, String titleKey) {
        // Invalidates any running dismiss animation's end action and cancels a pending auto-hide.
        // This keeps an earlier timer or fade from hiding the new message.
        revision++;
        removeCallbacks(hide);
        animate().cancel();
        boolean dark = AppTheme.current(getContext()).dark;
        // The accent is used for the title, filename and close icon. Each of the four
        // success/theme combinations gets its own colour.
        int accent = success
                ? (dark ? 0xffdcffeb : 0xff15452e)
                : (dark ? 0xffffe1e5 : 0xff781c2a);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(8));
        background.setColor(success
                ? (dark ? 0xff174534 : 0xffe2f6eb)
                : (dark ? 0xff55242a : 0xffffe6e8));
        background.setStroke(dp(1), success ? 0xff389c70 : 0xffcb4b5c);
        setBackground(background);
        title.setText(I18n.t(getContext(), titleKey));
        title.setTextColor(accent);
        filename.setText(uri == null ? "" : uri);
        filename.setTextColor(accent);
        close.setImageDrawable(new UiIcon("close", accent));
        // The description is rebuilt for every message so accessibility reads the current title
        // and filename.
        setContentDescription(title.getText() + ". " + filename.getText());
        setOnClickListener(view -> {
            if (open != null) open.run();
            else dismiss();
        });

        setVisibility(VISIBLE);
        // Starts transparent and 14 dp higher, then animates down into place over 180 ms.
        setAlpha(0f);
        setTranslationY(-dp(14));
        animate().translationY(0).alpha(1).setDuration(180).start();
        ButtonFeedback.apply(this);
        if (success) postDelayed(hide, 5500);
    }

    void dismiss() {
        removeCallbacks(hide);
        // If the banner is already hidden, only the timer is cancelled.
        if (getVisibility() != VISIBLE) return;
        int token = ++revision;
        animate().cancel();
        animate().alpha(0).translationY(-dp(14)).setDuration(160)
                .withEndAction(() -> {
                    // Hides only if no show, dismiss or reset happened during the 160 ms fade.
                    if (token == revision) setVisibility(GONE);
                })
                .start();
    }

    void showFonts(String[] names, Runnable openSettings) {
        // Shown as a failure so it never auto-hides. Its title is then replaced, and the content
        // description is recomputed because showResult built it from the save title.
        showResult(false, TextUtils.join(", ",
                DrawingFonts.replacements(names)), openSettings);
        title.setText(I18n.t(getContext(), "Font substitutions"));
        setContentDescription(title.getText() + ". " + filename.getText());
    }

    void reset() {
        // Hides immediately with no animation and restores the alpha and offset a fade-out may
        // have left.
        revision++;
        removeCallbacks(hide);
        animate().cancel();
        setVisibility(GONE);
        setAlpha(1f);
        setTranslationY(0f);
    }

    @Override protected void onDetachedFromWindow() {
        // Stops the timer and animation once the view leaves the window.
        removeCallbacks(hide);
        animate().cancel();
        super.onDetachedFromWindow();
    }

    private int dp(int value) { return ViewerMenus.dp(getContext(), value); }
}
