/*
 * Holds the viewer's display choices, with a copy that normalizes the visual style and angle unit,
 * and picks black or white to contrast with a colour.
 */
package bg.zaldalix.viewer;

import android.graphics.Color;

final class DisplaySettings {
    int modelColor = Color.BLACK;
    int paperColor = Color.WHITE;
    int surroundColor = Color.GRAY;
    boolean gridEnabled;
    int visualStyle = 0;
    String angleUnit = "file";
    int lengthUnit = -1;
    int lengthPrecision = -1;
    int anglePrecision = -1;
    int angleDirection = -1;

    /**
     * visualStyle and angleUnit pass through their valid checks here, while every other field is
     * copied unchanged.
     */
    DisplaySettings copy() {
        DisplaySettings copy = new DisplaySettings();
        copy.modelColor = modelColor;
        copy.paperColor = paperColor;
        copy.surroundColor = surroundColor;
        copy.gridEnabled = gridEnabled;
        copy.visualStyle = VisualStyle.valid(visualStyle);
        copy.angleUnit = AngleUnits.valid(angleUnit);
        copy.lengthUnit = lengthUnit;
        copy.lengthPrecision = lengthPrecision;
        copy.anglePrecision = anglePrecision;
        copy.angleDirection = angleDirection;
        return copy;
    }
    /**
     * Weighted brightness on a 0..255 scale, with alpha ignored: pure green scores 182 and gets
     * black, pure red scores 54 and gets white.
     */
    static int contrast(int color) {
        double brightness = 0.2126 * Color.red(color) + 0.7152 * Color.green(color)
                + 0.0722 * Color.blue(color);
        return brightness > 140 ? Color.BLACK : Color.WHITE;
    }
}
