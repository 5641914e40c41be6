/*
 * Turns raw drawing numbers into display text for lengths, areas and angles. User display settings
 * come first, then the drawing's own unit settings, then fixed fallbacks. property and properties
 * rewrite "Name: value" lines of an info text, but only for known length, angle or point names.
 */
package bg.zaldalix.viewer;

import android.content.Context;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DrawingFormat {
    private static final String NUM = "[+-]?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)(?:[eE][+-]?[0-9]+)?";
    /**
     * The whole value must be one number, optionally followed by " deg" or " mm", which lands in
     * group 2.
     */
    private static final Pattern NUMBER = Pattern.compile("^(" + NUM + ")(?: (deg|mm))?$");
    private static final Pattern XYZ = Pattern.compile("([XYZ]=)(" + NUM + ")");
    private static final Set<String> ANGLES = new HashSet<>(Arrays.asList("Angle", "Rotation", "Start angle", "End angle", "Oblique angle", "Hatch angle"));
    private static final Set<String> LENGTHS = new HashSet<>(Arrays.asList("Length", "Radius", "Diameter", "Circumference", "Arc length", "Area", "Elevation", "Thickness", "Text height", "Defined width", "Defined height", "Actual width", "Actual height", "Start segment width", "End segment width", "Global width", "Row spacing", "Column spacing", "Line space distance"));
    final DrawingUnits units; final DisplaySettings settings;
    /**
     * Null arguments become DrawingUnits.UNKNOWN and default DisplaySettings, so no later method
     * checks for null.
     */
    DrawingFormat(DrawingUnits units, DisplaySettings settings) {this.units = units == null ? DrawingUnits.UNKNOWN : units; this.settings = settings == null ? new DisplaySettings() : settings;}
    int lengthPrecision() { return precision(settings.lengthPrecision, units.linearPrecision, 6); }
    int anglePrecision() { return precision(settings.anglePrecision, units.angularPrecision, "rad".equals(angleUnit()) ? 6 : 4); }
    /**
     * A negative setting defers to the drawing; only 1 means clockwise.
     */
    boolean clockwise() { return (settings.angleDirection >= 0 ? settings.angleDirection : units.clockwise) == 1; }
    String angleUnit() { return units.angleUnit(settings.angleUnit); }
    String length(double value) {
        int p = lengthPrecision();
        // The zero test maps -0.0 to 0.0 so no sign is printed.
        if (units.linearFormat == 1) return String.format(Locale.ROOT, "%." + p + "E", value == 0 ? 0.0 : value);
        if (units.linearFormat == 4 || units.linearFormat == 5) return fractional(value, p, units.linearFormat == 4);
        if (units.linearFormat == 3) {
            // The inch part is rounded first so that a carry reaches the feet: 35.999 at precision
            // 2 gives "3′-0.00″", not "2′-12.00″".
            double a = Math.abs(value), f = Math.floor(a / 12), in = Double.parseDouble(decimal(a - 12 * f, p));
            if (in >= 12) { f++; in = 0; }
            return (value < 0 && (f > 0 || in > 0) ? "−" : "") + (long) f + "′-" + decimal(in, p) + "″";
        }
        return decimal(value, p);
    }
    String area(double value) { return units.linearFormat == 1 ? String.format(Locale.ROOT, "%." + lengthPrecision() + "E", value == 0 ? 0.0 : value) : decimal(value, lengthPrecision()); }
    static String decimal(double v, int p) { return String.format(Locale.ROOT, "%." + p + "f", clean(v, p)); }
    /**
     * Values that round to zero become exact 0, so -0.004 at p = 2 prints "0.00", not "-0.00".
     */
    private static double clean(double v, int p) { return Math.abs(v) < Math.pow(10, -p) * .5 ? 0 : v; }
    private static String fractional(double value, int precision, boolean architectural) {
        // For 14.75 architectural at precision 4: den 16 and num 236 give whole 14 and f 12, which
        // is 1 foot 2, and 12/16 reduces to 3/4, giving "1′-2 3/4″".
        long den = 1L << precision, num = Math.round(Math.abs(value) * den);
        long whole = num / den, f = num % den, feet = architectural ? whole / 12 : 0;
        if (architectural) whole %= 12;
        while (f > 0 && f % 2 == 0 && den > 1) { f /= 2; den /= 2; }
        String part = Long.toString(whole) + (f > 0 ? " " + f + "/" + den : "");
        return (value < 0 && num > 0 ? "−" : "") + (architectural ? feet + "′-" : "") + part + (architectural ? "″" : "");
    }
    String suffix(Context c, boolean marker) { return units.suffix(c, settings.lengthUnit, marker); }
    String angle(double radians) { return AngleUnits.formatDegrees(Math.toDegrees(radians), angleUnit(), anglePrecision()); }
    /**
     * Measures from the drawing's base angle in its direction and wraps into 0..360: with base 90
     * counter-clockwise, 45 gives 315.
     */
    String absoluteAngle(double degrees) { double base = Double.isFinite(units.angleBase) ? Math.toDegrees(units.angleBase) : 0, delta = clockwise() ? base - degrees : degrees - base; return AngleUnits.formatDegrees(((delta % 360) + 360) % 360, angleUnit(), anglePrecision()); }
    String property(String name, String raw) {
        if (raw == null) return "";
        Matcher m = NUMBER.matcher(raw);
        if (m.matches()) {
            // "1e999" matches but parses to infinity, which the next check returns unchanged.
            double v; try { v = Double.parseDouble(m.group(1)); } catch (NumberFormatException e) { return raw; }
            if (!Double.isFinite(v)) return raw;
            // The oblique angle is formatted as a plain angle, and other angles relative to the
            // base angle.
            if (ANGLES.contains(name) && "deg".equals(m.group(2))) return name.equals("Oblique angle") ? angle(Math.toRadians(v)) : absoluteAngle(v);
            // A " mm" tag is dropped and the number is formatted as it stands.
            if (LENGTHS.contains(name) || name.matches("(?:Start|End|Center|Position|Delta|Vertex|Insertion|Alignment) [XYZ]")) return name.equals("Area") ? area(v) : length(v);
        }
        if (name.equals("Базова точка") || name.equals("Base point") || name.equals("Insertion base")) {
            // Each X=, Y= or Z= number is reformatted in place; quoteReplacement keeps the output
            // from being read as group references.
            Matcher xyz = XYZ.matcher(raw); StringBuffer out = new StringBuffer();
            while (xyz.find()) xyz.appendReplacement(out, Matcher.quoteReplacement(xyz.group(1) + length(Double.parseDouble(xyz.group(2)))));
            xyz.appendTail(out); return out.toString();
        }
        return raw;
    }
    String properties(String info) {
        // The -1 limit keeps trailing empty lines, so the line count survives the rejoin.
        if (info == null || info.isEmpty()) return info; String[] lines = info.split("\n", -1);
        // Lines without a colon, or with one in first position, are left unchanged.
        for (int i = 0; i < lines.length; i++) { int c = lines[i].indexOf(':'); if (c > 0) lines[i] = lines[i].substring(0, c) + ": " + property(lines[i].substring(0, c), lines[i].substring(c + 1).trim()); }
        return TextUtils.join("\n", lines);
    }
    /**
     * For example, (-1, 3, 6) gives 3 and (9, 12, 6) gives 6.
     */
    static int precision(int explicit, int drawingValue, int fallback) {
        return explicit >= 0 && explicit <= 8 ? explicit : drawingValue >= 0 && drawingValue <= 8 ? drawingValue : fallback;
    }
}
