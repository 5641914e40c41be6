/*
 * Holds the drawing-unit settings read from version-1 units JSON. Each integer is checked against
 * its range and becomes -1 when it is missing or out of range. It formats angles, unit suffixes
 * and a translated table of rows built through I18n.t. Instances are immutable, so lighting
 * returns a rebuilt copy instead of changing the object.
 */
package bg.zaldalix.viewer;

import android.content.Context;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DrawingUnits {
    final boolean known;
    final int insertion;
    final int linearFormat;
    final int linearPrecision;
    final int angularFormat;
    final int angularPrecision;
    final int clockwise;
    final double angleBase;
    final double[] insertionBase;
    final int unitMode;
    final int measurement;
    final int lighting;

    /**
     * Indexed by the insertion-units code, 0–24, the same range the constructor accepts. SYMBOLS
     * uses the same indexes, with index 0 left empty.
     */
    static final String[] NAMES = {
            "Unitless", "Inches", "Feet", "Miles", "Millimeters", "Centimeters",
            "Meters", "Kilometers", "Microinches", "Mils", "Yards", "Angstroms",
            "Nanometers", "Micrometers", "Decimeters", "Decameters", "Hectometers",
            "Gigameters", "Astronomical units", "Light years", "Parsecs",
            "US survey feet", "US survey inches", "US survey yards",
            "US survey miles"
    };
    static final String[] SYMBOLS = {"", "in", "ft", "mi", "mm", "cm", "m", "km",
            "µin", "mil", "yd", "Å", "nm", "µm", "dm", "dam", "hm", "Gm", "au",
            "ly", "pc",
            "ft (US survey)", "in (US survey)", "yd (US survey)",
            "mi (US survey)"};

    /**
     * All integers are -1, angleBase is NaN, insertionBase is null and known is false.
     */
    static final DrawingUnits UNKNOWN = new DrawingUnits(null);

    private DrawingUnits(JSONObject o) {
        known = o != null;
        insertion = number(o, "insUnits", 0, 24);
        linearFormat = number(o, "linearFormat", 1, 5);
        linearPrecision = number(o, "linearPrecision", 0, 8);
        angularFormat = number(o, "angularFormat", 0, 4);
        angularPrecision = number(o, "angularPrecision", 0, 8);
        clockwise = number(o, "clockwise", 0, 1);
        unitMode = number(o, "unitMode", 0, 1);
        measurement = number(o, "measurement", 0, 1);
        lighting = number(o, "lightingUnits", 0, 2);
        // A missing angleBase stays NaN, which rows reports as "Not specified". Missing entries in
        // insertionBase also become NaN.
        angleBase = o == null ? Double.NaN : o.optDouble("angleBase", Double.NaN);
        JSONArray base = o == null ? null : o.optJSONArray("insertionBase");
        insertionBase = base == null ? null : new double[]{
                base.optDouble(0, Double.NaN), base.optDouble(1, Double.NaN),
                base.optDouble(2, Double.NaN)
        };
    }

    static DrawingUnits parse(String json) throws IOException {
        try {
            JSONObject o = new JSONObject(json);
            // optInt returns 0 when the key is absent, so a missing version is rejected too. The
            // JSONException is then wrapped into an IOException.
            if (o.optInt("version") != 1) {
                throw new JSONException("Unknown units metadata version");
            }
            return new DrawingUnits(o);
        } catch (JSONException e) {
            throw new IOException("Cannot read drawing units", e);
        }
    }

    DrawingUnits lighting(int code) {
        // The code is applied only when it is non-negative and the file gave no lighting units.
        // Rebuilding through JSON runs the constructor's range check again, so a code of 5 still
        // ends up as -1.
        if (code < 0 || lighting >= 0) return this;
        try {
            JSONObject o = new JSONObject();
            o.put("insUnits", insertion).put("linearFormat", linearFormat)
                    .put("linearPrecision", linearPrecision)
                    .put("angularFormat", angularFormat)
                    .put("angularPrecision", angularPrecision)
                    .put("clockwise", clockwise).put("angleBase", Double.isNaN(angleBase) ? null : (Object) angleBase)
                    .put("unitMode", unitMode).put("measurement", measurement)
                    .put("lightingUnits", code);
            if (insertionBase != null)
                o.put("insertionBase", new JSONArray(insertionBase));
            return new DrawingUnits(o);
        } catch (JSONException e) {
            return this;
        }
    }

    static double insertionScale(int source, int target) {
        // Unitless (0) and unknown codes give a factor of 1. For example, insertionScale(2, 4)
        // converts feet to millimeters: 0.3048 / 0.001 = 304.8.
        if (source <= 0 || source >= METERS.length || target <= 0 ||
                target >= METERS.length) return 1;
        return METERS[source] / METERS[target];
    }

    private static final double[] METERS = {
            0, 0.0254, 0.3048, 1609.344, 0.001, 0.01, 1, 1000, 2.54e-8,
            2.54e-5, 0.9144, 1e-10, 1e-9, 1e-6, 0.1, 10, 100, 1e9,
            1.495978707e11, 9.4607304725808e15, 3.085677581491367e16,
            0.3048006096012192, 0.0254000508001016, 0.9144018288036576, 1609.3472186944373
    };

    private static int number(JSONObject o, String n, int min, int max) {
        int v = o == null ? -1 : o.optInt(n, -1);
        return v >= min && v <= max ? v : -1;
    }

    String angleUnit() {
        // Formats 0 and -1 both fall back to "degrees".
        return angularFormat == 1 ? "dms" : angularFormat == 2 ? "grad" :
                angularFormat == 3 ? "rad" : angularFormat == 4 ? "survey" : "degrees";
    }

    String angleUnit(String unit) {
        // "file" means the drawing's own angle format is used.
        return "file".equals(unit) ? angleUnit() : unit;
    }

    String angleName(Context context) {
        return label(context, new String[]{
                "Decimal degrees", "Degrees/minutes/seconds", "Grads", "Radians",
                "Surveyor's units"
        }, angularFormat);
    }

    String angle(double radians, String unit) {
        if ("file".equals(unit)) {
            // When the file gives no precision, 4 decimals are used.
            int precision = angularPrecision < 0 ? 4 : angularPrecision;
            return AngleUnits.formatDegrees(Math.toDegrees(radians), angleUnit(),
                    precision);
        }
        return AngleUnits.formatRadians(radians, unit);
    }

    String suffix(Context context, int units, boolean area) {
        // A negative units argument falls back to the drawing's insertion units. Unitless and
        // unknown units get the generic translated label, while units -1 with insertion 4 and area
        // set give "mm²".
        int value = units >= 0 ? units : insertion;
        return value > 0 && value < SYMBOLS.length ? SYMBOLS[value] +
                (area ? "²" : "") : I18n.t(context, area ? "drawing units²" : "drawing units");
    }

    String unitName(Context context) {
        return I18n.t(context, insertion < 0 ? "Not specified" : NAMES[insertion]);
    }

    LinkedHashMap<String, String> rows(Context context) {
        LinkedHashMap<String, String> rows = new LinkedHashMap<>();
        rows.put("Insertion scale", unitName(context));
        // The linear format is stored as 1–5, so 1 is subtracted to get the label index. A value
        // of -1 becomes -2, which reads as "Not specified".
        rows.put("Length format", label(context, new String[]{
                "Scientific", "Decimal", "Engineering", "Architectural", "Fractional"
        }, linearFormat - 1));
        rows.put("Length precision", precision(linearPrecision, false));
        rows.put("Angle format", label(context, new String[]{
                "Decimal degrees", "Degrees/minutes/seconds", "Grads", "Radians",
                "Surveyor's units"
        }, angularFormat));
        rows.put("Angle precision", precision(angularPrecision, true));
        rows.put("Positive angles", label(context, new String[]{
                "Counterclockwise", "Clockwise"
        }, clockwise));
        rows.put("Base angle / direction", Double.isFinite(angleBase) ?
                AngleUnits.formatRadians(angleBase, "degrees") :
                I18n.t(context, "Not specified"));
        rows.put("Insertion base", insertionBase == null ?
                I18n.t(context, "Not specified") :
                String.format(Locale.ROOT, "X=%.6f, Y=%.6f, Z=%.6f",
                        insertionBase[0], insertionBase[1], insertionBase[2]));
        rows.put("Lighting units", label(context, new String[]{
                "Generic", "International (SI)", "American"
        }, lighting));
        rows.put("Measurement system", label(context, new String[]{
                "English / imperial", "Metric"
        }, measurement));
        rows.put("Unit mode", unitMode < 0 ? I18n.t(context, "Not specified") :
                Integer.toString(unitMode));
        return rows;
    }

    private String precision(int value, boolean angular) {
        if (value < 0) return "—";
        if (!angular && (linearFormat == 4 || linearFormat == 5)) {
            // Linear formats 4 and 5 show precision as a power-of-two denominator: precision 3
            // gives "1/8".
            return "1/" + (1 << value);
        }
        return Integer.toString(value);
    }

    private static String label(Context context, String[] names, int value) {
        return I18n.t(context, value >= 0 && value < names.length ?
                names[value] : "Not specified");
    }
}
