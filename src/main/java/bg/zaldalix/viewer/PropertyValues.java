/*
 * Converts between stored JSON property values and the text a user sees or types. display picks a
 * formatting route from the property's "kind" and falls back to a plain decimal. numeric goes the
 * other way: it normalises the input, then parses it either as an angle or as a length. Angles go
 * through angle(), which handles compass, quadrant, grad, radian and degree–minute–second forms.
 * Lengths go through length(), then fraction(), then decimal(). Every parse failure surfaces to
 * the caller as IllegalArgumentException, since NumberFormatException extends it.
 */
package bg.zaldalix.viewer;

import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Conversion helpers for human-entered property values. */
final class PropertyValues {
  static String display(JSONObject property, DrawingFormat format) {
    Object value = property.opt("value");
    // A missing, JSON-null or "mixed" value shows the shared placeholder text instead of any one
    // value.
    if (value == null || value == JSONObject.NULL || property.optBoolean("mixed")) {
      return "Различни стойности";
    } else if (value instanceof Number) {
      double number = ((Number) value).doubleValue();
      String kind = property.optString("kind");
      // Stored angles are radians, so they are converted to degrees before the format lays them
      // out as absolute directions.
      if (kind.equals("angle")) return format.absoluteAngle(Math.toDegrees(number));
      if (kind.equals("relativeAngle")) return format.angle(number);
      if (kind.equals("length")) return format.length(number);
      if (kind.equals("integer")) return Long.toString((long) number);
      if (kind.equals("bool")) return number == 0.0 ? "No" : "Yes";
      if (kind.equals("enum")) {
        JSONArray options = property.optJSONArray("options");
        if (options != null)
          for (int i = 0; i < options.length(); i++)
            if (PropertyEditorDialog.same(options.optJSONObject(i).opt("value"), value))
              return options.optJSONObject(i).optString("label");
      }
      // Unknown kinds, and enum values with no matching option, fall back to a plain decimal at
      // the length precision.
      return DrawingFormat.decimal(number, format.lengthPrecision());
    } else if (value instanceof Boolean) return (Boolean) value ? "Yes" : "No";
    return value.toString();
  }

  static double numeric(String input, String kind, DrawingFormat format) {
    // The Unicode minus sign is mapped to an ASCII hyphen so the parsers below see one sign
    // character.
    String value = input.trim().replace('−', '-');
    double result =
        kind.equals("angle") || kind.equals("relativeAngle")
            ? Math.toRadians(angle(value, format.angleUnit()))
            : length(value);
    // Only absolute angles are shifted by the angle base and mirrored when the drawing is
    // clockwise; relative angles stay as typed.
    if (kind.equals("angle"))
      result =
          (Double.isFinite(format.units.angleBase) ? format.units.angleBase : 0.0)
              + (format.clockwise() ? -result : result);
    if (!Double.isFinite(result) || Math.abs(result) > 1e18)
      throw new IllegalArgumentException("Enter a finite value within the supported range.");
    return result;
  }

  private static double decimal(String value) {
    value = value.trim();
    // Accept a single decimal comma when no dot is present.
    if (value.indexOf('.') < 0 && value.indexOf(',') == value.lastIndexOf(','))
      value = value.replace(',', '.');
    return Double.parseDouble(value);
  }

  private static double length(String input) {
    String value = input.replace('′', '\'').replace('″', '"');
    int apostrophe = value.indexOf('\'');
    boolean negative = value.startsWith("-");
    if (negative) value = value.substring(1);
    double sign = negative ? -1 : 1;
    if (apostrophe >= 0) {
      // Architectural syntax (5' 10 3/4"); a leading dash in the inches is a separator.
      int second = value.indexOf('\'');
      double feet = decimal(value.substring(0, second));
      String inchesText = value.substring(second +1).replace("\"", "").trim();
      if (inchesText.startsWith("-")) inchesText = inchesText.substring(1);
      // Example: "5' 10 3/4\"" gives feet 5 and inches "10 3/4", which fraction turns into 10.75,
      // so the result is 60 + 10.75 = 70.75 inches.
      return sign * (feet * 12 + (inchesText.isEmpty() ? 0 : fraction(inchesText)));
    }
    return sign * fraction(value.replace("\"", ""));
  }

  private static double fraction(String text) {
    String[] parts = text.trim().split("\\s+");
    // A mixed number "10 3/4" is split at whitespace and its two parts are summed. Three or more
    // parts are rejected.
    if (parts.length == 2) return decimal(parts[0]) + fraction(parts[1]);
    if (parts.length != 1) throw new NumberFormatException();
    int slash = text.indexOf('/');
    if (slash < 0) return decimal(text);
    double denominator = decimal(text.substring(slash + 1));
    if (denominator <= 0) throw new NumberFormatException();
    return decimal(text.substring(0, slash)) / denominator;
  }

  private static double angle(String input, String unit) {
    String value = input.trim().toUpperCase(Locale.ROOT);
    if (Arrays.asList("N", "E", "S", "W").contains(value))
      return value.equals("E") ? 0 : value.equals("N") ? 90 : value.equals("W") ? 180 : 270;
    Matcher quadrant = Pattern.compile("^([NS])\\s*(.*?)\\s*([EW])$").matcher(value);
    if (quadrant.matches()) {
      double amount = angle(quadrant.group(2), "dms");
      if (amount < 0 || amount > 90) throw new NumberFormatException();
      if (quadrant.group(1).equals("N"))
        return quadrant.group(3).equals("E") ? 90 - amount : 90 + amount;
      return quadrant.group(3).equals("E") ? 270 + amount : 270 - amount;
    }
    // GRAD is tested before RAD because "GRAD" also ends with "RAD". For example, "100GRAD" gives
    // 90 degrees.
    if (value.endsWith("GRAD"))
      return decimal(value.substring(0, value.length() - 4)) * 0.9;
    if (value.endsWith("RAD"))
      return Math.toDegrees(decimal(value.substring(0, value.length() - 3)));
    value = value.replace('′', '\'').replace('″', '"');
    Matcher dms =
        Pattern.compile(
                "^([+-]?[0-9]+(?:[.,][0-9]+)?)°(?:\\s*([0-9]+(?:[.,][0-9]+)?)')?(?:\\s*([0-9]+(?:[.,][0-9]+)?)\")?$")
            .matcher(value);
    if (dms.matches()) {
      double degrees = decimal(dms.group(1));
      double minutes = dms.group(2) == null ? 0 : decimal(dms.group(2));
      double seconds = dms.group(3) == null ? 0 : decimal(dms.group(3));
      if (minutes >= 60 || seconds >= 60) throw new NumberFormatException();
      // The sign applies to the whole value, so "-12°30'" gives −12.5, not −11.5.
      return (dms.group(1).startsWith("-") ? -1 : 1)
          * (Math.abs(degrees) + minutes / 60 + seconds / 3600);
    }
    double number = decimal(value);
    // A bare number is read in the drawing's angle unit. Quadrant amounts pass "dms", so theirs
    // are taken as degrees.
    return "rad".equals(unit) ? Math.toDegrees(number) : "grad".equals(unit) ? number * .9 : number;
  }
}
