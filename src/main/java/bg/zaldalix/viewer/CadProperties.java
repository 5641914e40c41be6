/*
 * Builds JSON requests that make the native CAD writer read or change the properties of the
 * selected, unlocked objects, and turns its output into values the viewer can use. describe runs a
 * "properties" pass and returns the parsed field list. prepare runs a "property-update" pass,
 * splits the returned packet into a schema and a rendered drawing, reads that drawing back, maps
 * its objects to the source selection keys and packs the edited geometry into a Prepared value.
 * Both build their request from plan and selection, and both delete their cache temp files whether
 * they succeed or fail.
 */
package bg.zaldalix.viewer;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CadProperties {
    /**
     * Reports the outcome of asynchronous work either as a value or as a failure message.
     */
    interface Result<T> {
        void success(T value);

        void failure(String message);
    }

    /**
     * Contract for asynchronous editing: describe fetches fields for a selection and an optional
     * vertex, apply sends an edit and reports a selection back, and cancel does nothing unless it
     * is overridden.
     */
    interface Editor {
        void describe(BitSet selected, int vertex, Result<JSONObject> result);

        void apply(BitSet selected, JSONObject edit, Result<BitSet> result);

        default void cancel() {
        }
    }

    /**
     * Result of prepare: the source keys in render-object order, the edit as JSON text, the
     * re-rendered geometry under fresh copy keys, the returned schema and the vertex base that was
     * sent.
     */
    static final class Prepared {
        final String[] keys;
        final String patch;
        final CadClipboard.Placement geometry;
        final JSONObject schema;
        final int vertex;

        Prepared(String[] keys, String patch, CadClipboard.Placement geometry, JSONObject schema, int vertex) {
            this.keys = keys;
            this.patch = patch;
            this.geometry = geometry;
            this.schema = schema;
            this.vertex = vertex;
        }
    }

    /**
     * Builds the shared request body at version 1 from the snapshot's active space and the edit
     * and layer list of each space; describe and prepare then add a selection block to it.
     */
    static JSONObject plan(DrawingProject.Snapshot snapshot) throws JSONException {
        JSONObject request = new JSONObject();
        JSONObject edits = new JSONObject();
        JSONObject layers = new JSONObject();
        request.put("version", 1);
        request.put("activeSpace", snapshot.activeSpace);
        for (Map.Entry<String, String> edit : snapshot.editsBySpace.entrySet())
            edits.put(edit.getKey(), edit.getValue());
        for (Map.Entry<String, String[]> entry : snapshot.layersBySpace.entrySet())
            layers.put(entry.getKey(), new JSONArray(Arrays.asList(entry.getValue())));
        request.put("editsBySpace", edits);
        request.put("layersBySpace", layers);
        return request;
    }

    static String[] keys(DrawingData data, BitSet selected) throws IOException {
        // Rejects an empty selection or one of more than 10,000 objects before allocating, which
        // bounds the key array; for example, 3 set bits give a 3-element array.
        if (selected.isEmpty() || selected.cardinality() > 10_000)
            throw new IOException("Select between 1 and 10000 objects to edit properties.");
        String[] keys = new String[selected.cardinality()];
        int index = 0;
        // Set bits are visited in ascending order, so keys[index] follows object order and index
        // advances once per bit.
        for (int selectedIndex = selected.nextSetBit(0); selectedIndex >= 0;
             selectedIndex = selected.nextSetBit(selectedIndex + 1), index++) {
            // An index past the object array or on a locked object fails the whole call instead of
            // being skipped.
            if (selectedIndex >= data.objects.length || data.isLocked(selectedIndex))
                throw new IOException("Selected objects are locked or unavailable.");
            keys[index] = CadClipboard.key(data, selectedIndex);
        }
        return keys;
    }

    private static JSONObject selection(DrawingData data, BitSet selected, int vertexFieldBase)
            throws IOException, JSONException {
        // Selection block for the native writer: the active space, the checked keys and the vertex
        // field base.
        return new JSONObject().put("space", data.activeSpace)
                .put("keys", new JSONArray(Arrays.asList(keys(data, selected))))
                .put("vertex", vertexFieldBase);
    }

    static JSONObject describe(Context context, DrawingProject.Snapshot snapshot, DrawingData data,
                              BitSet selected, int vertexFieldBase) throws IOException {
        // The native writer fills this cache file, and the finally block deletes it on every path.
        File output = File.createTempFile("cad-properties-", ".json", context.getCacheDir());
        try {
            JSONObject request = plan(snapshot);
            request.put("selection", selection(data, selected, vertexFieldBase));
            NativeCad.writeCadWithBudget(snapshot.source.getAbsolutePath(), output.getAbsolutePath(),
                    request.toString(), CadExport.codec(context).getAbsolutePath(), "properties",
                    CadExport.memoryBudget(context));
            // The 2 MiB cap bounds memory and keeps the length within int range for the cast
            // below.
            if (output.length() > 2 * 1024 * 1024)
                throw new IOException("Property information is too large.");
            byte[] bytes = new byte[(int) output.length()];
            try (DataInputStream input = new DataInputStream(new FileInputStream(output))) {
                input.readFully(bytes);
            }
            JSONObject result = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            // Accepts only version 1 with at most 1,024 fields; a missing key raises
            // JSONException, which the catch below reports as the same IOException.
            if (result.getInt("version") != 1 || result.getJSONArray("fields").length() > 1_024)
                throw new IOException("Invalid property information.");
            return result;
        } catch (JSONException error) {
            throw new IOException("Invalid property information.", error);
        } finally {
            output.delete();
        }
    }

    static Prepared prepare(Context context, DrawingProject.Snapshot snapshot, DrawingData data,
                            BitSet selected, JSONObject edit) throws IOException {
        // Uses a vertex field base of 0.
        return prepare(context, snapshot, data, selected, edit, 0);
    }

    static Prepared prepare(Context context, DrawingProject.Snapshot snapshot, DrawingData data,
                            BitSet selected, JSONObject edit, int vertexFieldBase) throws IOException {
        // Holds the native packet; render receives the extracted drawing, and both are deleted in
        // finally, with render left null if creating it fails.
        File output = File.createTempFile("cad-property-update-", ".bin", context.getCacheDir());
        File render = null;
        try {
            try {
                render = File.createTempFile("cad-property-render-", ".dwg", context.getCacheDir());
                // Keys are taken before the native call because their order is later paired index
                // by index with renderKeys.
                String[] originalKeys = keys(data, selected);
                JSONObject request = plan(snapshot);
                request.put("selection", selection(data, selected, vertexFieldBase));
                request.put("propertyEdit", edit);
                NativeCad.writeCadWithBudget(snapshot.source.getAbsolutePath(),
                        output.getAbsolutePath(), request.toString(),
                        CadExport.codec(context).getAbsolutePath(), "property-update",
                        CadExport.memoryBudget(context));
                JSONObject schema;
                DrawingData renderData;
                // Packet: magic, JSON schema length, JSON schema, then the rendered drawing.
                try (DataInputStream result = new DataInputStream(new FileInputStream(output));
                     FileOutputStream out = new FileOutputStream(render)) {
                    if (result.readInt() != 0x53435031)
                        throw new IOException("Invalid property render packet");
                    // length + 8 must stay below the file size, so the 8 header bytes and the
                    // schema leave at least one drawing byte; for a 100-byte file the schema may
                    // be at most 91 bytes, and 8L keeps the sum from overflowing int.
                    int length = result.readInt();
                    if (length < 2 || length > 2 * 1024 * 1024
                            || length + 8L >= output.length())
                        throw new IOException("Invalid property information size");
                    byte[] json = new byte[length];
                    result.readFully(json);
                    schema = new JSONObject(new String(json, StandardCharsets.UTF_8));
                    if (schema.getInt("version") != 1
                            || schema.getJSONArray("fields").length() > 1_024) {
                        throw new IOException("Invalid property information");
                    }
                    // Copies the remaining bytes, which are the drawing, in 64 KiB chunks and
                    // checks for interruption between chunks so that a cancelled job stops early.
                    byte[] chunk = new byte[1 << 16];
                    for (int read; (read = result.read(chunk)) != -1; ) {
                        if (Thread.currentThread().isInterrupted())
                            throw new InterruptedIOException();
                        out.write(chunk, 0, read);
                    }
                }
                // The resolver replaces the temp render path with the source path, so references
                // resolve as they would for the original drawing.
                File renderFile = render;
                NativeCad.Resolver rendered = (type, path) -> snapshot.resolve(type,
                        renderFile.getAbsolutePath().equals(path)
                                ? snapshot.source.getAbsolutePath() : path);
                renderData = NativeCad.readPropertyRender(render.getAbsolutePath(), rendered,
                        schema.getString("renderSpace"), new String[0]);
                if (renderData == null)
                    throw new IOException("The edited object could not be drawn.");
                DrawingFonts.load(context, renderData, rendered, render.getAbsolutePath());
                JSONArray renderKeys = schema.getJSONArray("renderKeys");
                // The i-th render key maps to the i-th original key; if renderKeys is shorter, a
                // JSONException is raised and reported as an invalid edit.
                Map<String, String> keyMap = new HashMap<>();
                for (int i = 0; i < originalKeys.length; i++)
                    keyMap.put(renderKeys.getString(i), originalKeys[i]);
                BitSet renderSelection = new BitSet();
                List<String> sourceKeys = new ArrayList<>();
                // Keeps every render object whose key is in the map and collects its source key,
                // so sourceKeys and renderSelection stay in render order.
                for (int i = 0; i < renderData.objects.length; i++) {
                    String key = keyMap.get(CadClipboard.key(renderData, i));
                    if (key != null) {
                        renderSelection.set(i);
                        sourceKeys.add(key);
                    }
                }
                // The counts must agree, or the render cannot be tied back to the original
                // selection.
                if (sourceKeys.size() != originalKeys.length)
                    throw new IOException("The edited object could not be matched to its source.");
                // Gives each render block the id of the first source block with the same name, so
                // the geometry refers to blocks the open drawing knows; blocks with unmatched
                // names keep their render id.
                for (int i = 0; i < renderData.blockIds.length; i++) {
                    for (int j = 0; j < data.blockIds.length; j++) {
                        if (renderData.blockNames[i].equals(data.blockNames[j])) {
                            renderData.blockIds[i] = data.blockIds[j];
                            break;
                        }
                    }
                }
                String[] geometryKeys = new String[sourceKeys.size()];
                // A random prefix keeps each call's geometry keys apart from those of earlier
                // calls, producing copy:property:<uuid>:0, :1 and so on.
                String copyPrefix = "copy:property:" + UUID.randomUUID() + ":";
                for (int i = 0; i < geometryKeys.length; i++)
                    geometryKeys[i] = copyPrefix + i;
                return new Prepared(sourceKeys.toArray(new String[0]), edit.toString(),
                        CadClipboard.propertyGeometry(renderData, renderSelection,
                                geometryKeys), schema, vertexFieldBase);
            } catch (JSONException error) {
                throw new IOException("Invalid property edit.", error);
            }
        } finally {
            output.delete();
            if (render != null)
                render.delete();
        }
    }
}
