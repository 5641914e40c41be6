/*
 * Writes a small DXF into the app cache, reads it with NativeCad into DrawingData, and checks the
 * parsed objects, layers, blocks and bounds. The edit tests change the drawing through
 * DrawingEdits, or through CadProperties and then DrawingEdits. They serialize the edits into a
 * DrawingProject.Snapshot under space "0", write the snapshot with CadExport, and read the written
 * file back to compare. The DXF has six entities of different types on layers 0 and Walls, one Box
 * block, and a header that names Walls as the current layer.
 */
package bg.zaldalix.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.BitSet;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Read, move, recolour and save DXF through the native library's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NativeCadTest {
    /**
     * Entities 1A to 1F are a line, a circle, an arc, a polyline, a text and an insert of Box at
     * (50, 0). 1A, 1D and 1F lie on Walls and the rest on 0.
     */
    private static final String DXF = String.join("\n",
            "0", "SECTION", "2", "HEADER", "9", "$CLAYER", "8", "Walls", "9", "$INSUNITS", "70", "4",
            "9", "$HANDSEED", "5", "100", "0", "ENDSEC",
            "0", "SECTION", "2", "TABLES", "0", "TABLE", "2", "LAYER", "5", "2", "70", "2",
            "0", "LAYER", "5", "10", "2", "0", "70", "0", "62", "7", "6", "Continuous",
            "0", "LAYER", "5", "11", "2", "Walls", "70", "0", "62", "1", "6", "DASHED", "370", "25",
            "0", "ENDTAB", "0", "ENDSEC",
            "0", "SECTION", "2", "BLOCKS", "0", "BLOCK", "5", "20", "2", "Box", "70", "0",
            "10", "0", "20", "0", "30", "0", "0", "LINE", "5", "21", "8", "0",
            "10", "0", "20", "0", "30", "0", "11", "5", "21", "5", "31", "0", "0", "ENDBLK", "0", "ENDSEC",
            "0", "SECTION", "2", "ENTITIES",
            "0", "LINE", "5", "1A", "8", "Walls", "10", "0", "20", "0", "30", "0", "11", "10", "21", "0", "31", "0",
            "0", "CIRCLE", "5", "1B", "8", "0", "10", "20", "20", "5", "30", "0", "40", "5",
            "0", "ARC", "5", "1C", "8", "0", "10", "0", "20", "10", "30", "0", "40", "2", "50", "0", "51", "90",
            "0", "LWPOLYLINE", "5", "1D", "8", "Walls", "90", "3", "70", "0",
            "10", "30", "20", "0", "10", "40", "20", "0", "10", "40", "20", "10",
            "0", "TEXT", "5", "1E", "8", "0", "10", "0", "20", "20", "30", "0", "40", "2", "1", "Hello",
            "0", "INSERT", "5", "1F", "8", "Walls", "2", "Box", "10", "50", "20", "0", "30", "0",
            "0", "ENDSEC", "0", "EOF", "");

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes the text as UTF-8 into the cache directory, replacing any earlier file of that name.
     */
    private File file(String name, String text) throws IOException {
        File file = new File(context.getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Builds a selection holding only the given owner index, the form that the edit and property
     * calls take.
     */
    private static BitSet owner(int index) {
        BitSet set = new BitSet();
        set.set(index);
        return set;
    }

    /**
     * allBounds holds normalised coordinates. slot % 3 picks the x, y or z centre, and value *
     * worldScale + centre maps the value back to drawing units.
     */
    private static float world(DrawingData data, int slot) {
        double center = slot % 3 == 0 ? data.worldCenterX : slot % 3 == 1 ? data.worldCenterY : data.worldCenterZ;
        return (float) (data.allBounds[slot] * data.worldScale + center);
    }

    @Test
    public void readsObjectsLayersBlocksAndBounds() throws IOException {
        String path = file("plan.dxf", DXF).getPath();
        DrawingData data = NativeCad.read(path, null, null);
        // Handles come back in file order, one key per entity.
        assertArrayEquals(new String[] {"1A", "1B", "1C", "1D", "1E", "1F"}, data.objectKeys);
        String[] types = {"LINE", "CIRCLE", "ARC", "LWPOLYLINE", "TEXT", "INSERT"};
        // Each object description starts with its type name and a newline.
        for (int i = 0; i < types.length; i++) assertTrue(data.objects[i].startsWith(types[i] + "\n"));
        assertTrue(data.objects[0].contains("\nLayer: Walls\n"));
        assertTrue(data.objects[1].contains("\nRadius: 5.00000000000000\n"));
        assertEquals(1, data.texts.length);
        assertEquals("Hello", data.texts[0]);
        // There are two curve records of 20 floats each; the colour test reads float 11 of the
        // last record.
        assertEquals(2 * 20, data.curves.length);
        assertArrayEquals(new String[] {"0", "Walls"}, data.layerNames);
        // Walls is current because $CLAYER names it, and it plots; it is not off.
        assertEquals(LayerEditor.CURRENT | LayerEditor.PLOT, data.layerFlags[1]);
        assertEquals(-2, data.layerColors[1]);
        assertEquals("DASHED", data.layerTypes[1]);
        // Group code 370 holds lineweight in hundredths of a millimetre, so 25 becomes 0.25.
        assertEquals(0.25f, data.layerWeights[1], 1e-6f);
        // Each layer carries three entities: 1B, 1C and 1E on 0, and 1A, 1D and 1F on Walls.
        assertArrayEquals(new int[] {3, 3}, data.layerUses);
        assertArrayEquals(new String[] {"Box"}, data.blockNames);
        assertArrayEquals(new int[] {1, 1, 0}, data.blockStats);
        // Only the INSERT, at index 5, points at a block: Box at index 0.
        assertArrayEquals(new int[] {-1, -1, -1, -1, -1, 0}, data.ownerBlockIndices);
        // The minimum is (0, 0) because 1A starts at the origin and the circle at (20, 5) with
        // radius 5 reaches y 0. Slot 3, the maximum x, is 55: the Box line's end x of 5 plus the
        // insert at x 50.
        assertEquals(0, world(data, 0), 1e-3);
        assertEquals(0, world(data, 1), 1e-3);
        assertEquals(55, world(data, 3), 1e-3);
        // After the Walls state string is altered and the drawing is read again with it, every
        // line belongs to owner 1 or 2, the circle and arc on layer 0. The Walls LINE and INSERT
        // are flagged in hiddenPastedOwners, while the circle is not.
        String[] states = data.layerStates();
        states[1] = states[1].replaceFirst(";40;", ";41;");
        DrawingData off = NativeCad.readConfigured(path, null, null, "0", states);
        for (int line = 0; line < off.lineCount(); line++) assertTrue(off.lineOwner(line) == 1 || off.lineOwner(line) == 2);
        assertTrue(off.hiddenPastedOwners.get(0) && !off.hiddenPastedOwners.get(1) && off.hiddenPastedOwners.get(5));
    }

    @Test
    public void movedLineIsSavedAsDxf() throws IOException {
        File source = file("move.dxf", DXF), saved = new File(context.getCacheDir(), "moved.dxf");
        DrawingData data = NativeCad.read(source.getPath(), null, null);
        // The move offset is in normalised units, so dividing by worldScale moves 5 drawing units:
        // 1A's x runs 0 to 10 and becomes 5 to 15.
        DrawingEdits.move(data, owner(0), 5 / data.worldScale, 0, 0);
        DrawingProject.Snapshot snapshot = new DrawingProject.Snapshot(source, "move.dxf");
        // The edits travel in the snapshot under space "0", and CadExport applies them while
        // writing the source to moved.dxf.
        snapshot.editsBySpace.put("0", DrawingEdits.serializeEdits(data));
        CadExport.write(context, snapshot, saved, "dxf");
        DrawingData back = NativeCad.read(saved.getPath(), null, null);
        assertEquals(6, back.objects.length);
        assertTrue(back.objects[0], back.objects[0].contains("Start X: 5.00000000000000\n"));
        assertTrue(back.objects[0].contains("End X: 15.0000000000000\n"));
        // The circle's description is unchanged by the move.
        assertEquals(data.objects[1], back.objects[1]);
    }

    @Test
    public void colourChangeComesBackChanged() throws Exception {
        File source = file("colour.dxf", DXF), saved = new File(context.getCacheDir(), "coloured.dxf");
        DrawingData data = NativeCad.read(source.getPath(), null, null);
        DrawingProject.Snapshot snapshot = new DrawingProject.Snapshot(source, "colour.dxf");
        // The circle on layer 0 starts as ByLayer.
        JSONObject described = CadProperties.describe(context, snapshot, data, owner(1), 0);
        assertEquals("ByLayer", field(described, "Color").getString("value"));
        // A version-1 edit naming one field; ACI 3 is green in the AutoCAD colour index.
        JSONObject edit = new JSONObject("{\"version\":1,\"fields\":[{\"name\":\"Color\",\"value\":\"ACI 3\"}]}");
        // prepare returns the updated schema plus the keys, patch and geometry that
        // DrawingEdits.properties takes.
        CadProperties.Prepared prepared = CadProperties.prepare(context, snapshot, data, owner(1), edit);
        assertEquals("ACI 3", field(prepared.schema, "Color").getString("value"));
        // Applying the edit recolours the circle's curve record, so float 11 of the last 20 now
        // holds 0x00FF00.
        BitSet changed = DrawingEdits.properties(data, owner(1), prepared.keys, prepared.patch, prepared.geometry);
        assertEquals(0x00FF00, Math.round(data.curves[data.curves.length - 20 + 11]));
        // The saved file, read back, describes the circle as #00FF00, and exactly one owner
        // changed.
        snapshot.editsBySpace.put("0", DrawingEdits.serializeEdits(data));
        CadExport.write(context, snapshot, saved, "dxf");
        DrawingData back = NativeCad.read(saved.getPath(), null, null);
        assertTrue(back.objects[1], back.objects[1].contains("\nColor: #00FF00\n"));
        assertEquals(1, changed.cardinality());
    }

    /**
     * Finds the entry with the given name in the "fields" array; a name that is absent fails with
     * that name as the message.
     */
    private static JSONObject field(JSONObject result, String name) throws Exception {
        for (int i = 0; i < result.getJSONArray("fields").length(); i++)
            if (result.getJSONArray("fields").getJSONObject(i).getString("name").equals(name))
                return result.getJSONArray("fields").getJSONObject(i);
        throw new AssertionError(name);
    }

    @Test
    public void dwgIsRefused() throws IOException {
        // Sets up a tiny .dwg file to read from and a .dwg path to write to.
        File dwg = file("plan.dwg", "AC1032\0\0\0\0\0");
        File dxf = file("plan2.dxf", DXF), out = new File(context.getCacheDir(), "out.dwg");
        // Both directions must fail the same way: reading the .dwg into DXF, and writing the DXF
        // out as DWG.
        for (Object[] job : new Object[][] {{dwg, "dxf"}, {dxf, "dwg"}}) {
            try {
                CadExport.write(context, new DrawingProject.Snapshot((File) job[0], "plan"), out, (String) job[1]);
                fail();
            } catch (IOException error) {
                assertTrue(error.getMessage(), error.getMessage().contains("DWG drawings need the native CAD library"));
            }
        }
    }
}
