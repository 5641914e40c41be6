/*
 * Builds DrawingUnits from single-quoted JSON and from small DXF files, and wraps them in
 * DrawingFormat with or without DisplaySettings. It checks the text given for lengths, angles,
 * property lines and unit rows. It also checks where the DXF header reader stops and the inputs
 * that make it fail.
 */
package bg.zaldalix.viewer;

import static org.junit.Assert.*;

import android.content.Context;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.io.*;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DrawingUnits, DrawingFormat, AngleUnits and DxfUnits: unit codes, formats, precision, angles. */
@RunWith(RobolectricTestRunner.class)
public class UnitsFormatTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The units JSON always carries version 1; passing null settings leaves the drawing's own
     * formats in force.
     */
    private static DrawingFormat format(String units, DisplaySettings settings) throws IOException {
        return new DrawingFormat(DrawingUnits.parse("{'version':1," + units + "}"), settings);
    }

    private static String length(int format, int precision, double value) throws IOException {
        return format("'linearFormat':" + format + ",'linearPrecision':" + precision, null).length(value);
    }

    @Test
    public void lengthFormatsAndPrecision() throws IOException {
        // Format 4 with precision 1 works in halves of an inch: 27.5 in is 2 ft 3.5 in, shown as
        // 2′-3 1/2″.
        assertEquals("2′-3 1/2″", length(4, 1, 27.5));
        // Format 5 with precision 4 allows sixteenths, yet 2.375 is written as 2 3/8, with a
        // Unicode minus sign.
        assertEquals("−2 3/8", length(5, 4, -2.375));
        // Engineering: inches that round up to 12 carry into the feet.
        assertEquals("2′-0.00″", length(3, 2, 23.9999));
        // A tiny negative value rounds to zero and loses its sign.
        assertEquals("0′-0.00″", length(3, 2, -1e-9));
        // Format 1 is scientific with the given three decimals: 1500 gives 1.500E+03.
        assertEquals("1.500E+03", length(1, 3, 1500));
        DisplaySettings settings = new DisplaySettings();
        settings.lengthPrecision = 9;
        DrawingFormat decimal = format("'linearFormat':2,'linearPrecision':3", settings);
        // With settings precision 9 the value still shows three decimals, as the drawing's
        // linearPrecision gives, and -0.0004 rounds to an unsigned 0.000.
        assertEquals("0.000", decimal.length(-0.0004));
        // The same DisplaySettings object is changed after the format was built; the properties
        // check below shows 2.46 as 2.5, so the format sees the change.
        settings.lengthPrecision = 1;
        // A decimal format with no linearPrecision reports 6 places.
        assertEquals(6, format("'linearFormat':2", null).lengthPrecision());
        // Only known keys are rewritten: the Length and Base point numbers are reformatted, the
        // Radius loses its "mm", and the line with an empty key and the Angle line pass through
        // unchanged.
        assertEquals("Layer: 0\nLength: 2.5\nBase point: X=1.0, Y=-0.5, Z=0.0\n: 7\nRadius: 2.0\nAngle: 30",
                decimal.properties("Layer: 0\nLength: 2.46\nBase point: X=1, Y=-0.5, Z=0\n: 7\nRadius: 2 mm\nAngle: 30"));
    }

    @Test
    public void anglesFollowBaseDirectionAndUnit() throws IOException {
        // With angleBase π/2 and clockwise 0, direction 0 is measured from +Y anticlockwise and
        // reads 270°; with clockwise 1 it reads 90°.
        String base = "'angleBase':" + Math.PI / 2 + ",'clockwise':";
        assertEquals("270.0000°", format(base + "0", null).absoluteAngle(0));
        assertEquals("90.0000°", format(base + "1", null).absoluteAngle(0));
        DisplaySettings ccw = new DisplaySettings();
        ccw.angleDirection = 0;
        // A settings angleDirection of 0 overrides the drawing's clockwise flag, so the result is
        // 270° again.
        assertEquals("270.0000°", format(base + "1", ccw).absoluteAngle(0));
        DrawingFormat f = format(base + "0", null);
        // Only a " deg" value of an angle name is converted; Oblique angle ignores the base.
        assertEquals("180.0000°", f.property("Rotation", "270 deg"));
        assertEquals("10.0000°", f.property("Oblique angle", "10 deg"));
        // 1e400 parses to infinity as a double, and such a value is left exactly as written.
        assertEquals("1e400 deg", f.property("Rotation", "1e400 deg"));
        // angularFormat 3 gives radians to four decimals: π becomes 3.1416 rad.
        assertEquals("3.1416 rad", format("'angularFormat':3", null).units.angle(Math.PI, "file"));

        // Survey bearings count from north toward east or west: 30° from east, anticlockwise, is N
        // 60° E.
        assertEquals("N 60°00′00″ E", AngleUnits.formatDegrees(30, "survey", 4));
        assertEquals("S", AngleUnits.formatDegrees(-90, "survey", 4));
        // A bearing exactly on an axis prints the bare letter; -1e-12 counts as zero and so as E.
        assertEquals("E", AngleUnits.formatDegrees(-1e-12, "survey", 4));
        // At six digits 0.9999995 rounds up, and the seconds carry into a whole degree.
        assertEquals("1°00′00.00″", AngleUnits.formatDegrees(0.9999995, "dms", 6));
        // Precision 2 stops at minutes: 12.5° is 12°30′.
        assertEquals("12°30′", AngleUnits.formatDegrees(12.5, "dms", 2));
        assertEquals("0°", AngleUnits.formatDegrees(-0.00001, "dms", 0));
        // An unknown unit name falls back to decimal degrees, and precision 12 shows only eight
        // places.
        assertEquals("1.50000000°", AngleUnits.formatDegrees(1.5, "bogus", 12));
        // 90° becomes 100 grad while the CRLF line end is kept; the infinite 1e999 and a value
        // followed by more text stay as they are.
        assertEquals("Angle: 100.0000 grad\r\nRotation: 1e999 deg\nHatch angle: 45 deg x",
                AngleUnits.properties("Angle: 90 deg\r\nRotation: 1e999 deg\nHatch angle: 45 deg x", "grad"));
    }

    @Test
    public void unitCodesRangesAndSuffixes() throws IOException {
        Context c = RuntimeEnvironment.getApplication();
        // English is set so that the suffix and row labels can be compared as plain text.
        I18n.setCode(c, "en");
        assertThrows(IOException.class, () -> DrawingUnits.parse("{'version':2}"));
        assertThrows(IOException.class, () -> DrawingUnits.parse("not json"));
        DrawingUnits u = DrawingUnits.parse("{'version':1,'insUnits':4,'linearFormat':0,"
                + "'linearPrecision':9,'lightingUnits':1}");
        assertEquals(4, u.insertion);
        // A linearFormat of 0 in the JSON is expected to read back as -1.
        assertEquals(-1, u.linearFormat);
        // In DXF $INSUNITS codes, 1 is inches and 4 is millimetres, so the scale is 25.4; a source
        // of 0 gives 1.
        assertEquals(25.4, DrawingUnits.insertionScale(1, 4), 1e-12);
        assertEquals(1, DrawingUnits.insertionScale(0, 4), 0);
        assertEquals("mm²", u.suffix(c, -1, true));
        assertEquals("drawing units", u.suffix(c, 0, false));
        // lighting returns the same object when lighting units are already set; when they are
        // absent, the result carries the new value, 2.
        assertSame(u, u.lighting(2));
        DrawingUnits unlit = DrawingUnits.parse("{'version':1,'insUnits':4}").lighting(2);
        assertEquals(2, unlit.lighting);
        DrawingUnits arch = DrawingUnits.parse("{'version':1,'linearFormat':4,'linearPrecision':3}");
        // Architectural format with precision 3 is listed under "Length precision" as 1/8.
        assertEquals("1/8", arch.rows(c).get("Length precision"));
    }

    private File dxf(String text) throws IOException {
        File f = folder.newFile();
        // Every space in the given text becomes a line break, so each group code and each value
        // lands on its own line.
        Files.write(f.toPath(), text.replace(' ', '\n').getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void dxfHeaderIsReadUntilItEnds() throws IOException {
        // $LUNITS sits in TABLES, after the HEADER's ENDSEC, and is never read, so linearFormat
        // stays -1; $ANGBASE 90 degrees becomes π/2 radians.
        DrawingUnits u = DxfUnits.read(dxf("0 SECTION 2 HEADER 9 $INSUNITS 70 4 9 $ANGBASE 50 90 "
                + "9 $AUNITS 70 3 0 ENDSEC 0 SECTION 2 TABLES 9 $LUNITS 70 2 0 ENDSEC 0 EOF"));
        assertEquals(4, u.insertion);
        assertEquals(Math.PI / 2, u.angleBase, 1e-12);
        assertEquals(-1, u.linearFormat);
        // Here the HEADER comes after CLASSES and reaches EOF without an ENDSEC, and insertion
        // stays -1.
        assertEquals(-1, DxfUnits.read(dxf("0 SECTION 2 CLASSES 0 ENDSEC 0 SECTION 2 HEADER 9 $INSUNITS 70 4 0 EOF")).insertion);
        File binary = folder.newFile();
        Files.write(binary.toPath(), "AutoCAD Binary DXF\r\n\u001a\0".getBytes(StandardCharsets.ISO_8859_1));
        // A binary DXF gives null rather than a units object or an exception.
        assertNull(DxfUnits.read(binary));
        // Two failing files: one cut off right after group code 70, and one holding a non-number
        // where code 70 needs an integer; both must throw IOException.
        File truncated = dxf("0 SECTION 2 HEADER 9 $INSUNITS 70"), text = dxf("0 SECTION 2 HEADER 9 $INSUNITS 70 x");
        assertThrows(IOException.class, () -> DxfUnits.read(truncated));
        assertThrows(IOException.class, () -> DxfUnits.read(text));
    }
}
