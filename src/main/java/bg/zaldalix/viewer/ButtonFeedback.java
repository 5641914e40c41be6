/*
 * Adds a ripple foreground with accent-colored hover and focus states to clickable views other
 * than EditText throughout a view tree. watch decorates the tree at once and registers a
 * global-layout listener that repeats the pass, so views added later are covered; apply walks the
 * tree recursively. Two weak sets record decorated views and watched roots, so repeat passes never
 * stack foregrounds or listeners.
 */
package bg.zaldalix.viewer;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** Theme-colored press ripple with hover and focus highlights. */
final class ButtonFeedback {
    /**
     * Set.add returns false for views already decorated, so each view is wrapped once. Weak keys
     * let discarded views be collected.
     */
    private static final Set<View> installed = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Set<View> watched = Collections.newSetFromMap(new WeakHashMap<>());

    /** Re-applies on every layout so views added later also get feedback. */
    static void watch(View root) {
        if (root == null) return;
        apply(root);
        // Only the first watch of a root adds a listener; later calls just run apply again.
        if (watched.add(root)) root.getViewTreeObserver().addOnGlobalLayoutListener(() -> apply(root));
    }
    static void apply(View v) {
        if (v.isClickable() && !(v instanceof EditText) && installed.add(v)) {
            // The accent is read once at install; views already in installed are not revisited
            // when the theme changes.
            int accent = AppTheme.current(v.getContext()).accent;
            float radius = 5 * v.getResources().getDisplayMetrics().density;
            // Hover and focus get a tinted, outlined surface; the resting state
            // stays transparent under the theme ripple.
            StateListDrawable surface = new StateListDrawable();
            // StateListDrawable uses the first matching entry, so hover wins over focus; the empty
            // state set matches anything else as the fallback.
            surface.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_hovered}, tint(accent, 0x30, radius));
            surface.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_focused}, tint(accent, 0x24, radius));
            surface.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
            GradientDrawable mask = new GradientDrawable();
            mask.setColor(Color.WHITE);
            mask.setCornerRadius(radius);
            // The ripple is the accent at alpha 0x44 while enabled and fully transparent
            // otherwise, so disabled views show no ripple.
            ColorStateList sheen = new ColorStateList(
                    new int[][]{new int[]{android.R.attr.state_enabled}, new int[]{}},
                    new int[]{(accent & 0x00FFFFFF) | 0x44000000, 0x00000000});
            Drawable content = new RippleDrawable(sheen, surface, mask);
            Drawable overlay = v.getForeground();
            // An existing foreground is kept underneath in a LayerDrawable instead of being
            // replaced.
            v.setForeground(overlay == null ? content : new LayerDrawable(new Drawable[]{overlay, content}));
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) apply(((ViewGroup) v).getChildAt(i));
    }
    /** Rounded accent fill with the given alpha and a translucent accent outline. */
    private static GradientDrawable tint(int accent, int alpha, float radius) {
        GradientDrawable d = new GradientDrawable();
        // Alpha 0x30 with accent 0xFF3366CC gives 0x303366CC. The 1-pixel outline uses the same
        // RGB at alpha 0x88.
        d.setColor((alpha << 24) | (accent & 0xFFFFFF));
        d.setCornerRadius(radius);
        d.setStroke(1, (accent & 0xFFFFFF) | 0x88000000);
        return d;
    }
}
