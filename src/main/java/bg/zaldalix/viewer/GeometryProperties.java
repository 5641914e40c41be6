/*
 * Rewrites property lines of the form "Label: number" so they describe a moved, rotated or scaled
 * object. transform rotates and translates X/Y/Z triples and shifts angle lines. scale multiplies
 * lengths and scales coordinates about a pivot. Both use replace-style substitution and format
 * values through number.
 */
package bg.zaldalix.viewer;

import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class GeometryProperties {
    private static final Pattern VECTOR = Pattern.compile(
            "(?m)^(Start|End|Center|Position|Delta|Normal|Vertex|Insertion|Alignment) X: ([^\\n]+)\\n\\1 Y: ([^\\n]+)\\n\\1 Z: ([^\\n]+)$"
    );
    private static final Pattern ANGLE = Pattern.compile("(?m)^(Angle|Start angle|End angle): ([-+0-9.eE]+) deg$");

    static String transform(String input, double c, double s, double tx, double ty, double tz, double degrees) {
        Matcher vectors = VECTOR.matcher(input);
        StringBuffer vectorOut = new StringBuffer();
        while (vectors.find()) {
            String label = vectors.group(1);
            double x = Double.parseDouble(vectors.group(2));
            double y = Double.parseDouble(vectors.group(3));
            double z = Double.parseDouble(vectors.group(4));
            // Delta and Normal are directions, so they are rotated but never translated.
            boolean delta = label.equals("Delta") || label.equals("Normal");
            vectors.appendReplacement(vectorOut, Matcher.quoteReplacement(
                    label + " X: " + number(c * x - s * y + (delta ? 0 : tx)) + "\n"
                            + label + " Y: " + number(s * x + c * y + (delta ? 0 : ty)) + "\n"
                            + label + " Z: " + number(z + (delta ? 0 : tz))
            ));
        }
        vectors.appendTail(vectorOut);
        Matcher angles = ANGLE.matcher(vectorOut);
        StringBuffer angleOut = new StringBuffer();
        while (angles.find()) {
            double angle = (Double.parseDouble(angles.group(2)) + degrees) % 360;
            // Keeps angles in [0, 360). For example, 350 + 20 gives 10, and -30 with no turn gives
            // 330.
            if (angle < 0) angle += 360;
            angles.appendReplacement(angleOut, Matcher.quoteReplacement(angles.group(1) + ": " + number(angle) + " deg"));
        }
        angles.appendTail(angleOut);
        return angleOut.toString();
    }

    static String scale(String input, double[] pivot) {
        double factor = pivot[3];
        // Area is scaled by the factor squared. With factor 2, an area of 3 becomes 12 and a
        // radius of 3 becomes 6.
        input = replace(Pattern.compile("(?m)^(Length|Radius|Diameter|Circumference|Arc length|Area|Thickness|Text height|Defined width|Defined height|Actual width|Actual height|Start segment width|End segment width|Global width|Row spacing|Column spacing|Line space distance|Scale [XYZ]): ([-+0-9.eE]+)$"), input,
                matcher -> matcher.group(1) + ": " + number(
                        Double.parseDouble(matcher.group(2)) * factor * (matcher.group(1).equals("Area") ? factor : 1)
                ));
        return replace(Pattern.compile("(?m)^((?:Start|End|Center|Position|Delta|Vertex|Insertion|Alignment) [XYZ]): ([-+0-9.eE]+)$"), input, matcher -> {
            String label = matcher.group(1);
            // The last letter picks the pivot index (X→0, Y→1, Z→2), and the point moves away from
            // the pivot by the factor. For example, pivot X 10, factor 2 and Start X 15 give 20.
            double base = label.startsWith("Delta") ? 0 : pivot[label.charAt(label.length() - 1) - 'X'];
            return label + ": " + number(base + (Double.parseDouble(matcher.group(2)) - base) * factor);
        });
    }

    private static String replace(Pattern pattern, String input, Function<Matcher, String> value) {
        Matcher matcher = pattern.matcher(input);
        StringBuffer output = new StringBuffer();
        while (matcher.find()) matcher.appendReplacement(output, Matcher.quoteReplacement(value.apply(matcher)));
        matcher.appendTail(output);
        return output.toString();
    }

    static String number(double value) {
        // Zeroes rounding noise and negative zero, so -0.0 and 1e-17 both print as
        // 0.00000000000000. Locale.ROOT fixes the decimal point.
        if (Math.abs(value) < 1e-12) value = 0;
        return String.format(Locale.ROOT, "%.15g", value);
    }
}
