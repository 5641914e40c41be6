/*
 * Chooses a print media size to match a drawing's paper size in millimetres. A size within 0.6 mm
 * of one of the listed ISO A, Letter, Legal or Tabloid sheets maps to that sheet, in portrait or
 * landscape. Any other size in range becomes a custom size in thousandths of an inch, and missing
 * or out-of-range sizes fall back to A4.
 */
package bg.zaldalix.viewer;

import android.print.PrintAttributes;

final class PrintMedia {
    private static final PrintAttributes.MediaSize[] STANDARD = {
        PrintAttributes.MediaSize.ISO_A0, PrintAttributes.MediaSize.ISO_A1, PrintAttributes.MediaSize.ISO_A2,
        PrintAttributes.MediaSize.ISO_A3, PrintAttributes.MediaSize.ISO_A4, PrintAttributes.MediaSize.ISO_A5,
        PrintAttributes.MediaSize.ISO_A6, PrintAttributes.MediaSize.ISO_A7, PrintAttributes.MediaSize.ISO_A8,
        PrintAttributes.MediaSize.ISO_A9, PrintAttributes.MediaSize.ISO_A10, PrintAttributes.MediaSize.NA_LETTER,
        PrintAttributes.MediaSize.NA_LEGAL, PrintAttributes.MediaSize.NA_TABLOID
    };

    static PrintAttributes.MediaSize forDrawing(DrawingData drawing, String title) {
        // Fewer than two dimensions means there is no usable size.
        return drawing.paperSizeMM.length < 2
            ? PrintAttributes.MediaSize.ISO_A4
            : forSize(drawing.paperSizeMM[0], drawing.paperSizeMM[1], title);
    }

    static PrintAttributes.MediaSize forSize(float width, float height, String title) {
        // Non-finite values, or dimensions outside 1 to 20000 mm, fall back to A4.
        if (!Float.isFinite(width) || !Float.isFinite(height)
            || width < 1 || height < 1 || width > 20000 || height > 20000) return PrintAttributes.MediaSize.ISO_A4;
        for (PrintAttributes.MediaSize standard : STANDARD) {
            PrintAttributes.MediaSize portrait = standard.asPortrait();
            // Mils are thousandths of an inch, so 8000 mils becomes 203.2 mm.
            float pw = portrait.getWidthMils() * 25.4f / 1000f, ph = portrait.getHeightMils() * 25.4f / 1000f;
            // Both sides must lie within 0.6 mm. A 297×210 request fails A3 and matches A4 with
            // its sides swapped, so landscape A4 is returned.
            if (Math.abs(width - pw) < .6f && Math.abs(height - ph) < .6f) return portrait;
            if (Math.abs(width - ph) < .6f && Math.abs(height - pw) < .6f) return standard.asLandscape();
        }
        String label = title == null || title.isEmpty() ? "ZaldaLix" : title;
        // Every custom size shares this id. Millimetres are converted to mils, rounded, and kept
        // at least 1, so 100 mm becomes 3937.
        return new PrintAttributes.MediaSize("zaldalix-source-paper", label,
            Math.max(1, Math.round(width * 1000f / 25.4f)), Math.max(1, Math.round(height * 1000f / 25.4f)));
    }

    private PrintMedia() {}
}
