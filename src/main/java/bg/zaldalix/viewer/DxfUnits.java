/*
 * Reads the unit-related header variables of a text DXF file and passes them to DrawingUnits.parse
 * as a small JSON object. The reader walks group-code/value line pairs and stores each HEADER
 * variable in a map keyed by variable name and group code. It then picks out fixed entries and
 * converts angles and coordinates. A binary DXF yields null, and number or JSON errors surface as
 * IOException.
 */
package bg.zaldalix.viewer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DxfUnits {
    static DrawingUnits read(File file) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8), 65536)) {
            // The mark lets the first line be read again after the binary check, so a text file's
            // first group code is kept.
            reader.mark(32);
            String first = reader.readLine();
            if (first != null && first.startsWith("AutoCAD Binary DXF")) return null;
            reader.reset();
            Map<String, String> header = new HashMap<>();
            String section = "", variable = "";
            boolean nextSection = false;
            long bytes = 0;
            // Scans group code/value pairs until the HEADER section ends or another section starts.
            for (String code; (code = reader.readLine()) != null; ) {
                String value = reader.readLine();
                if (value == null) throw new IOException("Truncated DXF header");
                // Counts characters plus two for the line ending. The cap of 16L << 20, that is
                // 16,777,216, stops an endless header from filling memory.
                bytes += code.length() + value.length() + 2L;
                if (bytes > 16L << 20) throw new IOException("Oversized DXF header");
                code = code.trim();
                value = value.trim();
                if (code.equals("0")) {
                    if ((value.equals("ENDSEC") && section.equals("HEADER")) || value.equals("EOF")) break;
                    if (value.equals("SECTION")) nextSection = true;
                } else if (nextSection && code.equals("2")) {
                    // Only HEADER is collected. The first section with any other name ends the
                    // scan, so variables are read only when HEADER comes first.
                    if (!value.equals("HEADER")) break;
                    section = value;
                    nextSection = false;
                } else if (section.equals("HEADER")) {
                    // Group 9 names the variable, and its later pairs are stored as name:code, for
                    // example $INSUNITS:70. A repeated pair keeps its last value.
                    if (code.equals("9")) variable = value;
                    else if (!variable.isEmpty()) header.put(variable + ":" + code, value);
                }
            }
            JSONObject units = new JSONObject().put("version", 1);
            String[][] integers = {
                    {"insUnits", "$INSUNITS"}, {"linearFormat", "$LUNITS"}, {"linearPrecision", "$LUPREC"},
                    {"angularFormat", "$AUNITS"}, {"angularPrecision", "$AUPREC"}, {"clockwise", "$ANGDIR"},
                    {"unitMode", "$UNITMODE"}, {"measurement", "$MEASUREMENT"}, {"lightingUnits", "$LIGHTINGUNITS"}
            };
            for (String[] mapping : integers) {
                String value = header.get(mapping[1] + ":70");
                // A missing variable becomes -1, and a non-integer value throws
                // NumberFormatException, which the catch turns into IOException.
                units.put(mapping[0], value == null ? -1 : Integer.parseInt(value));
            }
            String base = header.get("$ANGBASE:50");
            // The file gives degrees, so 90 becomes about 1.5708 radians.
            if (base != null) units.put("angleBase", Math.toRadians(Double.parseDouble(base)));
            if (header.containsKey("$INSBASE:10")) {
                JSONArray coordinates = new JSONArray();
                for (int code : new int[]{10, 20, 30})
                    coordinates.put(Double.parseDouble(header.getOrDefault("$INSBASE:" + code, "0")));
                units.put("insertionBase", coordinates);
            }
            return DrawingUnits.parse(units.toString());
        } catch (JSONException | NumberFormatException error) {
            throw new IOException("Invalid DXF units header", error);
        }
    }
    private DxfUnits() {}
}
