/*
 * Builds an immutable description of the current display: form factor, model name, aspect, corner
 * rounding, fold state, rotation and cutout. `detect` gathers raw facts from the Android display,
 * window, inset and package APIs and hands them to `fromFacts`, which normalizes them into the
 * fields, so `fromFacts` can also be called directly with chosen facts. Missing or invalid facts
 * fall back to defaults rather than failing.
 */
package bg.zaldalix.viewer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.RoundedCorner;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import java.util.Locale;

/** Display facts about the current device. */
final class DeviceAppearance {
    enum Kind { PHONE, TABLET, FOLD, FLIP }

    final Kind kind;
    final String modelName;
    /**
     * Width over height, clamped to [0.35, 2.8].
     */
    final float aspect;
    /**
     * Corner radius as a fraction of the shorter side, clamped to [0.025, 0.24].
     */
    final float cornerFraction;
    /**
     * True only for a FOLD whose shorter side is at least 600 dp or a FLIP whose long-to-short
     * ratio exceeds 1.45.
     */
    final boolean expanded;
    /**
     * As given to `fromFacts`; `detect` passes `Display.getRotation` or 0.
     */
    final int rotation;
    /**
     * Null, or left, top, right, bottom as fractions of width and height, each within [0, 1].
     */
    final float[] cutout;

    private DeviceAppearance(Kind kind, String modelName, float aspect,
            float cornerFraction, boolean expanded, int rotation, float[] cutout) {
        this.kind = kind;
        this.modelName = modelName;
        this.aspect = aspect;
        this.cornerFraction = cornerFraction;
        this.expanded = expanded;
        this.rotation = rotation;
        this.cutout = cutout;
    }

    static String deviceName() {
        return name(Build.MANUFACTURER, Build.MODEL);
    }

    /**
     * Null, blank and any-case "unknown" become empty, so unset build fields drop out of names and
     * matching.
     */
    private static String clean(String value) {
        if (value == null) return "";
        final String trimmed = value.trim();
        return trimmed.isEmpty() || trimmed.equalsIgnoreCase("unknown") ? "" : trimmed;
    }

    /**
     * Model alone when it already begins with the vendor ignoring case, else capitalized vendor
     * plus model: ("maker", "Z 5") gives "Maker Z 5" and ("maker", "maker z5") gives "maker z5".
     * Without a model it is the vendor, or "Android" when both are empty.
     */
    private static String name(String manufacturer, String model) {
        final String vendor = clean(manufacturer);
        final String product = clean(model);
        if (product.isEmpty()) return vendor.isEmpty() ? "Android" : vendor;
        if (vendor.isEmpty() || product.toLowerCase(Locale.ROOT)
                .startsWith(vendor.toLowerCase(Locale.ROOT))) return product;
        return Character.toUpperCase(vendor.charAt(0)) + vendor.substring(1) + " " + product;
    }

    static DeviceAppearance fromFacts(String manufacturer, String model,
            boolean hasHinge, int widthPixels, int heightPixels, float density,
            int rotation, Rect cutoutPixels, float displayCornerRadius) {
        // Non-positive sizes fall back to 1080×2160 and a bad density to 3, so the ratios below
        // never divide by zero.
        final boolean validSize = widthPixels > 0 && heightPixels > 0;
        final int width = validSize ? widthPixels : 1080;
        final int height = validSize ? heightPixels : 2160;
        final float safeDensity = Float.isFinite(density) && density > 0f
                ? density : 3f;
        final String hardware = (clean(manufacturer) + " " + clean(model))
                .toLowerCase(Locale.ROOT);
        // Flip is matched first and implies fold, so a flip never becomes FOLD.
        final boolean flip = hardware.contains("flip") || hardware.contains("razr")
                || hardware.contains("sm-f7");
        final boolean fold = hasHinge || flip || hardware.contains("fold")
                || hardware.contains("surface duo") || hardware.contains("sm-f9")
                || hardware.contains("mix fold") || hardware.contains("find n");
        // The shorter side in dp separates tablet from phone: 1080 px at density 3 is 360 dp, a
        // PHONE; 1600 px at density 2 is 800 dp, a TABLET.
        final float shortDp = Math.min(width, height) / safeDensity;
        final Kind kind = flip ? Kind.FLIP
                : fold ? Kind.FOLD : shortDp >= 600f ? Kind.TABLET : Kind.PHONE;
        final boolean expanded = kind == Kind.FOLD ? shortDp >= 600f
                : kind == Kind.FLIP
                        && (float) Math.max(width, height) / Math.min(width, height) > 1.45f;
        // A reported radius is scaled by the shorter side, so 120 px on 1080 px gives 0.111;
        // without one, tablets get 0.08 and other kinds 0.15.
        final float corner = Math.max(0.025f, Math.min(0.24f,
                Float.isFinite(displayCornerRadius) && displayCornerRadius > 0f
                        ? displayCornerRadius / Math.min(width, height)
                        : kind == Kind.TABLET ? 0.08f : 0.15f));
        final float[] cutout;
        // Cutouts that are empty or lie wholly off screen are dropped; the rest are clamped to the
        // screen before normalizing.
        if (cutoutPixels == null || cutoutPixels.isEmpty()
                || cutoutPixels.left >= width || cutoutPixels.top >= height
                || cutoutPixels.right <= 0 || cutoutPixels.bottom <= 0) cutout = null;
        else cutout = new float[] {
                Math.max(0, cutoutPixels.left) / (float) width,
                Math.max(0, cutoutPixels.top) / (float) height,
                Math.min(width, cutoutPixels.right) / (float) width,
                Math.min(height, cutoutPixels.bottom) / (float) height,
        };
        // Aspect for 1080×2160 is 0.5.
        return new DeviceAppearance(kind, name(manufacturer, model),
                Math.max(0.35f, Math.min(2.8f, width / (float) height)),
                corner, expanded, rotation, cutout);
    }

    static DeviceAppearance detect(View view) {
        final Context context = view.getContext();
        // A copy, so getRealMetrics below fills this object and not the resources' shared metrics.
        final DisplayMetrics metrics = new DisplayMetrics();
        metrics.setTo(context.getResources().getDisplayMetrics());
        int width = metrics.widthPixels, height = metrics.heightPixels;
        int rotation = 0;
        boolean hinge = false;
        Rect cutout = null;
        float corner = 0f;
        try {
            final WindowManager manager = (WindowManager)
                    context.getSystemService(Context.WINDOW_SERVICE);
            if (manager != null) {
                Display display = view.getDisplay();
                // A view not yet attached has no display, so the window manager's default display
                // is used.
                if (display == null) display = manager.getDefaultDisplay();
                if (display != null) {
                    display.getRealMetrics(metrics);
                    rotation = display.getRotation();
                    width = metrics.widthPixels;
                    height = metrics.heightPixels;
                }
                WindowInsets insets = view.getRootWindowInsets();
                // On API 30+, the maximum window bounds and their insets replace the real-metrics
                // size and the view's insets.
                if (Build.VERSION.SDK_INT >= 30) {
                    final WindowMetrics windowMetrics = manager.getMaximumWindowMetrics();
                    final Rect bounds = windowMetrics.getBounds();
                    if (!bounds.isEmpty()) {
                        width = bounds.width();
                        height = bounds.height();
                    }
                    insets = windowMetrics.getWindowInsets();
                }
                if (Build.VERSION.SDK_INT >= 28 && insets != null) {
                    final DisplayCutout displayCutout = insets.getDisplayCutout();
                    // Of several cutouts, the one with the largest area is kept.
                    if (displayCutout != null) for (Rect rect
                            : displayCutout.getBoundingRects()) {
                        if (!rect.isEmpty() && (cutout == null
                                || rect.width() * rect.height()
                                > cutout.width() * cutout.height()))
                            cutout = new Rect(rect);
                    }
                }
                if (Build.VERSION.SDK_INT >= 31 && insets != null) {
                    // Only the top-left radius is read and used for every corner.
                    final RoundedCorner rounded = insets.getRoundedCorner(
                            RoundedCorner.POSITION_TOP_LEFT);
                    if (rounded != null) corner = rounded.getRadius();
                }
            }
            // The hinge-angle sensor feature marks a foldable even when the model name does not.
            hinge = context.getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_SENSOR_HINGE_ANGLE);
        } catch (RuntimeException | LinkageError ignored) {
            // Display APIs may be unavailable; use the facts gathered so far.
        }
        // Density comes from whichever metrics were filled last: the real metrics when a display
        // was found, else the resources' copy.
        return fromFacts(Build.MANUFACTURER, Build.MODEL, hinge, width, height,
                metrics.density, rotation, cutout, corner);
    }
}
