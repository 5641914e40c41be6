/*
 * Turns angles into display text in a user-selected unit: plain degrees, grad, radians,
 * degree-minute-second, or a surveyor's quadrant bearing. formatDegrees dispatches on the
 * validated unit and uses dms for both the DMS and the survey text. properties scans detail text
 * for labelled lines ending in deg and rewrites each value through formatDegrees.
 */
package bg.zaldalix.viewer;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Formatting for human-readable angular text. */
final class AngleUnits {
  static final String DEGREES = "degrees";
  static final String GRAD = "grad";
  static final String RAD = "rad";
  static final String DMS = "dms";
  static final String SURVEY = "survey";
  static final String FILE = "file";

  static String valid(String value) {
    // Any unknown value falls back to degrees.
    return GRAD.equals(value) || RAD.equals(value) || FILE.equals(value)
        || DMS.equals(value) || SURVEY.equals(value) ? value : DEGREES;
  }

  static String formatRadians(double radians, String unit) {
    return formatDegrees(Math.toDegrees(radians), unit);
  }

  static String formatDegrees(double degrees, String unit) {
    // Radians get six decimals by default; every other unit gets four.
    return formatDegrees(degrees, unit, RAD.equals(unit) ? 6 : 4);
  }

  static String formatDegrees(double degrees, String unit, int decimals) {
    String mode = valid(unit);
    // Decimals are clamped to the range 0 to 8.
    int d = Math.max(0, Math.min(8, decimals));
    if (DMS.equals(mode))
      return dms(degrees, d);
    if (SURVEY.equals(mode)) {
      // Exact cardinal directions are reported as a single letter; everything
      // else as a quadrant bearing.
      double a = ((degrees % 360.0) + 360.0) % 360.0;
      for (int i = 0; i <= 4; i++)
        if (Math.abs(a - i * 90) < 1e-10)
          return new String[] { "E", "N", "W", "S", "E" }[i];
      String ns = a < 180 ? "N" : "S";
      String ew = a < 90 || a >= 270 ? "E" : "W";
      // The bearing is the offset from the north or south axis: 30 gives N 60° E, 120 gives N 30°
      // W, 200 gives S 70° W, and 300 gives S 30° E.
      double angle = a < 90 ? 90 - a : a < 180 ? a - 90 : a < 270 ? 270 - a : a - 270;
      return ns + " " + dms(angle, d) + " " + ew;
    }
    double value = GRAD.equals(mode) ? degrees / 0.9
        : RAD.equals(mode) ? Math.toRadians(degrees) : degrees;
    String suffix = RAD.equals(mode) ? " rad" : GRAD.equals(mode) ? " grad" : "\u00B0";
    return String.format(Locale.ROOT, "%." + d + "f" + suffix,
        value == 0 ? 0.0 : value);
  }

  private static String dms(double degrees, int decimals) {
    // Normalize to the displayed increment before splitting. This makes 0.9999995
    // degrees report as exactly 1d00'00" at six digits and never emits the
    // invalid 59.9999999" token at seven digits.
    double scale = decimals == 0 ? 3600.0 : decimals <= 2 ? 60.0
        : Math.pow(10.0, -Math.max(0, decimals - 4));
    double units = Math.rint(Math.abs(degrees) * 3600.0 / scale);
    double rounded = units * scale;
    long whole = (long) (rounded / 3600.0);
    double remainder = rounded - whole * 3600L;
    long minutes = (long) (remainder / 60.0);
    double seconds = remainder - minutes * 60L;
    // The U+2212 minus appears only when the rounded value is nonzero, so tiny negatives print
    // unsigned.
    String sign = degrees < 0 && rounded != 0 ? "\u2212" : "";
    if (decimals == 0)
      return sign + whole + "\u00B0";
    if (decimals <= 2)
      return String.format(Locale.ROOT, "%s%d\u00B0%02d\u2032",
          sign, whole, minutes);
    // Beyond four decimals, seconds get width decimals - 1 with decimals - 4 fraction digits, so
    // six decimals print like 05.25″; otherwise seconds are two whole digits.
    return String.format(Locale.ROOT, "%s%d\u00B0%02d\u2032%0"
        + (decimals > 4 ? decimals - 1 : 2) + "."
        + Math.max(0, decimals - 4) + "f\u2033",
        sign, whole, minutes, seconds);
  }

  /**
   * Matches a whole line such as "Rotation: -12.5 deg", optionally followed by a carriage return,
   * and captures the label and the number.
   */
  private static final Pattern PROPERTY =
      Pattern.compile(
      "(?m)^(Angle|Rotation|Start angle|End angle|Oblique angle|Hatch angle): "
      + "([+-]?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)(?:[eE][+-]?[0-9]+)?)"
      + " deg(?=\\r?$)");

  /** Rewrites angular property lines, given in degrees, in the chosen unit. */
  static String properties(String details, String angleUnit) {
    if (details == null || details.isEmpty()) return details;
    Matcher matcher = PROPERTY.matcher(details);
    StringBuffer converted = new StringBuffer();
    while (matcher.find()) {
      double degrees = Double.parseDouble(matcher.group(2));
      // Numbers that parse to infinity keep the original line. quoteReplacement makes any $ or
      // backslash in the replacement literal.
      String replacement = Double.isFinite(degrees)
          ? matcher.group(1) + ": "
              + formatDegrees(degrees, angleUnit)
          : matcher.group();
      matcher.appendReplacement(converted,
          Matcher.quoteReplacement(replacement));
    }
    matcher.appendTail(converted);
    return converted.toString();
  }
}
