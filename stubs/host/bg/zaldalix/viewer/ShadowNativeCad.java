package bg.zaldalix.viewer;

// Stands in for the native CAD library libzaldalix (the native methods of NativeCad) under
// Robolectric. It reads and writes plain ASCII DXF: model space and the layouts the file names,
// the LAYER table, blocks, and LINE, CIRCLE, ARC, LWPOLYLINE, TEXT, MTEXT and INSERT entities.
// DWG needs the native library: DWG input or output is refused with an IOException.

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeCad.class)
public class ShadowNativeCad {
    static final String DWG = "DWG drawings need the native CAD library (libzaldalix), which is not available here.";
    private static final List<String> TYPES =
            Arrays.asList("LINE", "CIRCLE", "ARC", "LWPOLYLINE", "TEXT", "MTEXT", "INSERT");
    private static final LinkedHashMap<String, Doc> CACHE = new LinkedHashMap<>();

    @Implementation protected static void __staticInitializer__() {}

    @Implementation public static DrawingData read(String path, NativeCad.Progress progress,
            NativeCad.Resolver resolver) throws IOException {
        return readConfigured(path, progress, resolver, "0", null);
    }

    /** The fourth argument is the space id, the fifth the LayerEditor states. */
    @Implementation public static DrawingData readConfigured(String path, NativeCad.Progress progress,
            NativeCad.Resolver resolver, String space, String[] states) throws IOException {
        if (progress != null) progress.progress(0, "read");
        DrawingData data = load(path, space, states);
        if (progress != null) progress.progress(100, "read");
        return data;
    }

    @Implementation public static DrawingData readMeshView(String path, float[] mvp, String space,
            String[] states) throws IOException {
        throw new IOException("Large meshes need the native CAD library (libzaldalix).");
    }

    @Implementation public static DrawingData readPropertyRender(String path, NativeCad.Resolver resolver,
            String space, String[] states) throws IOException {
        return load(path, space, states);
    }

    @Implementation public static DrawingData readThumbnail(String path, NativeCad.Resolver resolver,
            String space, String[] states) throws IOException {
        return load(path, space, states);
    }

    @Implementation public static void clearPropertyCache() { synchronized (CACHE) { CACHE.clear(); } }

    @Implementation public static String propertyCacheInfo() {
        synchronized (CACHE) { return CACHE.size() + " cached drawing(s)"; }
    }

    @Implementation public static void writeCad(String source, String output, String plan, String codec,
            String mode) throws IOException {
        writeCadWithBudget(source, output, plan, codec, mode, 0);
    }

    /** Arguments as callers pass them: source, output, plan JSON, codec path, mode, budget. */
    @Implementation public static void writeCadWithBudget(String source, String output, String planJson,
            String codec, String mode, long budget) throws IOException {
        if ("dwg".equals(mode)) throw new IOException(DWG);
        Doc doc = doc(source);
        try {
            JSONObject plan = new JSONObject(planJson);
            byte[] result;
            if ("dxf".equals(mode)) {
                result = dxf(doc, source, plan);
            } else if ("properties".equals(mode) || "property-update".equals(mode)) {
                JSONObject selection = plan.getJSONObject("selection");
                String space = selection.optString("space", "0");
                long[] seed = {doc.seed};
                Edited ed = edited(doc, source, plan, space, seed);
                JSONArray keys = selection.getJSONArray("keys");
                HashMap<String, Integer> at = owners(ed.data);
                List<List<Ent>> chosen = new ArrayList<>();
                for (int i = 0; i < keys.length(); i++) {
                    Integer owner = at.get(keys.getString(i));
                    if (owner == null || ed.data.deletedOwners.get(owner) || ed.recs[owner] == null)
                        throw new IOException("Selected objects are locked or unavailable.");
                    chosen.add(ed.recs[owner]);
                }
                int vertex = selection.optInt("vertex", 0);
                if ("properties".equals(mode)) {
                    result = new JSONObject().put("version", 1).put("fields", fields(doc, ed, chosen, vertex))
                            .toString().getBytes(StandardCharsets.UTF_8);
                } else {
                    result = render(doc, ed, space, chosen, plan.getJSONObject("propertyEdit"), vertex, seed);
                }
            } else {
                throw new IOException("Unsupported drawing operation: " + mode);
            }
            try (FileOutputStream out = new FileOutputStream(output)) { out.write(result); }
        } catch (JSONException | IllegalArgumentException error) {
            throw new IOException("Invalid drawing request: " + error.getMessage(), error);
        }
    }

    @Implementation public static boolean prepareLargeDxf(String cadPath, String dxfPath,
            NativeCad.Progress progress) { return false; }

    // ---- model -------------------------------------------------------------------------------

    /** One group code and its value. */
    static final class G {
        final int c; String v;
        G(int c, String v) { this.c = c; this.v = v; }
    }

    /** An entity: its group pairs after the type, and the token range it came from. */
    static final class Ent {
        String type, space;
        ArrayList<G> g = new ArrayList<>();
        int from = -1, to = -1;

        String s(int c) { for (G x : g) if (x.c == c) return x.v; return null; }
        double d(int c, double fallback) {
            String v = s(c);
            try { return v == null ? fallback : Double.parseDouble(v.trim()); }
            catch (NumberFormatException e) { return fallback; }
        }
        Ent copy() {
            Ent e = new Ent(); e.type = type; e.space = space; e.from = from; e.to = to;
            for (G x : g) e.g.add(new G(x.c, x.v));
            return e;
        }
        void set(int c, String v) {
            for (G x : g) if (x.c == c) { x.v = v; return; }
            int at = c == 5 ? 0 : g.size();
            if (c == 62 || c == 420 || c == 6 || c == 370)
                for (int i = 0; i < g.size(); i++) if (g.get(i).c == 8) at = i + 1;
            g.add(at, new G(c, v));
        }
        void remove(int c) { g.removeIf(x -> x.c == c); }
        String text() {
            StringBuilder b = new StringBuilder();
            for (G x : g) if (x.c == 3) b.append(x.v);
            return b.append(s(1) == null ? "" : s(1)).toString();
        }
    }

    static final class Layer {
        String id, name, type = "Continuous"; int flags = LayerEditor.PLOT, color = -8; double weight = -1;
        Layer copy() {
            Layer l = new Layer(); l.id = id; l.name = name; l.type = type; l.flags = flags;
            l.color = color; l.weight = weight; return l;
        }
    }

    static final class Block {
        String id, name, record; int flags, end; double bx, by, bz;
        final ArrayList<Ent> ents = new ArrayList<>();
    }

    static final class Space {
        String id, name, record; int end = -1, tab; boolean paper; double[] limits; float[] size;
    }

    static final class Doc {
        final ArrayList<G> t = new ArrayList<>();
        String clayer = "0", guid = "", modelRecord;
        int clayerToken = -1, seedToken = -1, layerFrom = -1, layerTo = -1, layerTable = -1, eof = -1;
        int entitiesEnd = -1, firstSection = -1;
        long seed = 1;
        final ArrayList<Layer> layers = new ArrayList<>();
        final LinkedHashMap<String, Block> blocks = new LinkedHashMap<>();
        final HashMap<String, String> fonts = new HashMap<>(), records = new HashMap<>();
        final ArrayList<String> ltypes = new ArrayList<>();
        final ArrayList<Ent> ents = new ArrayList<>();
        final ArrayList<Space> spaces = new ArrayList<>();
    }

    // ---- reading -----------------------------------------------------------------------------

    static Doc doc(String path) throws IOException {
        File file = new File(path);
        byte[] head = new byte[18];
        int n;
        try (InputStream in = new FileInputStream(file)) { n = Math.max(0, in.read(head)); }
        String start = new String(head, 0, n, StandardCharsets.ISO_8859_1);
        if (start.startsWith("AC")) throw new IOException(DWG);
        if (start.startsWith("AutoCAD Binary DXF"))
            throw new IOException("Binary DXF needs the native CAD library (libzaldalix).");
        String key = file.getAbsolutePath() + ":" + file.length() + ":" + file.lastModified();
        synchronized (CACHE) {
            Doc cached = CACHE.get(key);
            if (cached != null) return cached;
        }
        Doc doc = parse(file);
        synchronized (CACHE) {
            CACHE.put(key, doc);
            if (CACHE.size() > 8) CACHE.remove(CACHE.keySet().iterator().next());
        }
        return doc;
    }

    private static Doc parse(File file) throws IOException {
        Doc doc = new Doc();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file),
                StandardCharsets.UTF_8))) {
            for (String code; (code = in.readLine()) != null; ) {
                if (code.trim().isEmpty()) continue;
                String value = in.readLine();
                try { doc.t.add(new G(Integer.parseInt(code.trim()), value == null ? "" : value)); }
                catch (NumberFormatException e) { throw new IOException("Not an ASCII DXF drawing"); }
            }
        }
        ArrayList<G> t = doc.t;
        String section = "", table = "";
        Block block = null;
        ArrayList<Space> layouts = new ArrayList<>();
        for (int i = 0; i < t.size(); ) {
            int j = i + 1;
            while (j < t.size() && t.get(j).c != 0) j++;
            G x = t.get(i);
            String type = x.c == 0 ? x.v.trim() : "";
            Ent e = new Ent(); e.type = type; e.from = i; e.to = j;
            for (int k = i + 1; k < j; k++) e.g.add(t.get(k));
            for (G y : e.g) if (y.c == 5) doc.seed = Math.max(doc.seed, hex(y.v) + 1);
            if (type.equals("SECTION")) {
                section = String.valueOf(e.s(2)).trim();
                if (doc.firstSection < 0 && !section.equals("HEADER") && !section.equals("CLASSES"))
                    doc.firstSection = i;
                if (section.equals("HEADER")) for (int k = i + 1; k < j; k++) {
                    if (t.get(k).c != 9 || k + 1 >= j) continue;
                    String name = t.get(k).v.trim();
                    if (name.equals("$CLAYER")) { doc.clayerToken = k + 1; doc.clayer = t.get(k + 1).v.trim(); }
                    if (name.equals("$HANDSEED")) { doc.seedToken = k + 1; doc.seed = Math.max(doc.seed, hex(t.get(k + 1).v)); }
                    if (name.equals("$FINGERPRINTGUID")) doc.guid = t.get(k + 1).v.trim();
                }
            } else if (type.equals("ENDSEC")) {
                if (section.equals("ENTITIES")) doc.entitiesEnd = i;
                section = "";
            } else if (type.equals("EOF")) {
                doc.eof = i;
            } else if (section.equals("TABLES")) {
                if (type.equals("TABLE")) {
                    table = String.valueOf(e.s(2)).trim();
                    if (table.equals("LAYER")) doc.layerTable = i;
                } else if (type.equals("ENDTAB")) {
                    if (table.equals("LAYER") && doc.layerFrom < 0) doc.layerFrom = doc.layerTo = i;
                    table = "";
                } else if (type.equals("LAYER")) {
                    if (doc.layerFrom < 0) doc.layerFrom = i;
                    doc.layerTo = j;
                    Layer l = new Layer();
                    l.name = String.valueOf(e.s(2)).trim();
                    l.id = e.s(5) == null ? "layer:" + l.name : e.s(5).trim();
                    int aci = (int) e.d(62, 7), flags = (int) e.d(70, 0);
                    l.color = e.s(420) != null ? (int) e.d(420, 0) & 0xFFFFFF : -Math.abs(aci) - 1;
                    l.flags = (aci < 0 ? LayerEditor.OFF : 0) | ((flags & 1) != 0 ? LayerEditor.FROZEN : 0)
                            | ((flags & 4) != 0 ? LayerEditor.LOCK : 0)
                            | (e.d(290, 1) != 0 ? LayerEditor.PLOT : 0);
                    if (e.s(6) != null) l.type = e.s(6).trim();
                    double w = e.d(370, -3);
                    l.weight = w < 0 ? -1 : w / 100;
                    doc.layers.add(l);
                } else if (type.equals("LTYPE")) {
                    doc.ltypes.add(String.valueOf(e.s(2)).trim());
                } else if (type.equals("STYLE")) {
                    doc.fonts.put(String.valueOf(e.s(2)).trim().toUpperCase(Locale.ROOT),
                            e.s(3) == null || e.s(3).trim().isEmpty() ? null : e.s(3).trim());
                } else if (type.equals("BLOCK_RECORD")) {
                    doc.records.put(String.valueOf(e.s(2)).trim().toUpperCase(Locale.ROOT), String.valueOf(e.s(5)).trim());
                }
            } else if (section.equals("BLOCKS") && type.equals("BLOCK")) {
                block = new Block();
                block.name = String.valueOf(e.s(2)).trim();
                block.id = e.s(5) == null ? "block:" + block.name : e.s(5).trim();
                block.record = e.s(330) == null ? null : e.s(330).trim();
                block.flags = (int) e.d(70, 0);
                block.bx = e.d(10, 0); block.by = e.d(20, 0); block.bz = e.d(30, 0);
                doc.blocks.put(block.name.toUpperCase(Locale.ROOT), block);
            } else if (section.equals("BLOCKS") && type.equals("ENDBLK")) {
                if (block != null) block.end = i;
                block = null;
            } else if (section.equals("OBJECTS") && type.equals("LAYOUT")) {
                Space s = new Space();
                s.id = String.valueOf(e.s(5)).trim();
                boolean layout = false;
                double[] limits = new double[4];
                for (G y : e.g) {
                    if (y.c == 100) layout = y.v.trim().equals("AcDbLayout");
                    if (!layout) continue;
                    if (y.c == 1) s.name = y.v;
                    if (y.c == 71) s.tab = (int) num(y.v);
                    if (y.c == 330) s.record = y.v.trim();
                    if (y.c == 10) limits[0] = num(y.v);
                    if (y.c == 20) limits[1] = num(y.v);
                    if (y.c == 11) limits[2] = num(y.v);
                    if (y.c == 21) limits[3] = num(y.v);
                }
                if (limits[2] > limits[0] && limits[3] > limits[1]) s.limits = limits;
                if (e.d(44, 0) > 0 && e.d(45, 0) > 0) s.size = new float[] {(float) e.d(44, 0), (float) e.d(45, 0)};
                if (s.name != null && !s.name.equalsIgnoreCase("Model")) layouts.add(s);
            } else if ((section.equals("ENTITIES") || section.equals("BLOCKS") && block != null) && x.c == 0) {
                if (type.equals("INSERT") && e.d(66, 0) == 1) {
                    while (j < t.size() && !(t.get(j).c == 0 && t.get(j).v.trim().equals("SEQEND"))) j++;
                    while (++j < t.size() && t.get(j).c != 0) { }
                    e.to = j;
                }
                if (TYPES.contains(type)) {
                    if (block != null) block.ents.add(e);
                    else { e.space = e.d(67, 0) == 1 ? "paper:" + String.valueOf(e.s(330)).trim() : "0"; doc.ents.add(e); }
                }
            }
            i = j;
        }
        if (doc.eof < 0) doc.eof = t.size();
        doc.modelRecord = doc.records.get("*MODEL_SPACE");
        Space model = new Space();
        model.id = "0"; model.name = "Модел"; model.end = doc.entitiesEnd; model.record = doc.modelRecord;
        doc.spaces.add(model);
        layouts.sort((a, b) -> Integer.compare(a.tab, b.tab));
        String paperRecord = doc.records.get("*PAPER_SPACE");
        for (Space s : layouts) {
            doc.spaces.add(s);
            Block own = null;
            for (Block b : doc.blocks.values())
                if (s.record != null && (s.record.equals(b.record) || s.record.equals(doc.records.get(b.name.toUpperCase(Locale.ROOT)))))
                    own = b;
            if (own == null || own.name.equalsIgnoreCase("*Paper_Space")) {
                s.paper = true; s.end = doc.entitiesEnd;
                for (Ent e : doc.ents)
                    if (e.space.startsWith("paper:") && (e.space.equals("paper:" + s.record)
                            || s.record != null && s.record.equals(paperRecord) && e.space.equals("paper:null")))
                        e.space = s.id;
            } else {
                s.end = own.end;
                for (Ent e : own.ents) { e.space = s.id; doc.ents.add(e); }
                doc.blocks.remove(own.name.toUpperCase(Locale.ROOT));
            }
        }
        doc.blocks.keySet().removeIf(name -> name.startsWith("*MODEL_SPACE") || name.startsWith("*PAPER_SPACE"));
        doc.ents.sort((a, b) -> Integer.compare(a.from, b.from));
        return doc;
    }

    private static double num(String v) {
        try { return Double.parseDouble(v.trim()); } catch (NumberFormatException e) { return 0; }
    }

    private static long hex(String v) {
        try { return Long.parseLong(v.trim(), 16); } catch (NumberFormatException e) { return 0; }
    }

    /** The file's layers with the LayerEditor states applied; deleted layers left out. */
    static ArrayList<Layer> layers(Doc doc, String[] states) {
        ArrayList<Layer> out = new ArrayList<>();
        for (Layer l : doc.layers) out.add(l.copy());
        boolean current = false;
        if (states != null) for (String state : states) {
            String[] p = state.split(";", -1);
            if (p.length < 6) continue;
            Layer layer = null;
            for (Layer l : out) if (l.id.equals(p[0])) layer = l;
            int flags = Integer.parseInt(p[1]);
            if (layer == null) {
                if ((flags & LayerEditor.NEW) == 0) continue;
                layer = new Layer(); layer.id = p[0]; out.add(layer);
            }
            layer.flags = flags; layer.color = Integer.parseInt(p[2]);
            layer.name = unhex(p[3]); layer.type = unhex(p[4]); layer.weight = Double.parseDouble(p[5]);
            current |= (flags & LayerEditor.CURRENT) != 0;
        }
        out.removeIf(l -> (l.flags & LayerEditor.DELETED) != 0);
        if (!current) for (Layer l : out) if (l.name.equalsIgnoreCase(doc.clayer)) l.flags |= LayerEditor.CURRENT;
        return out;
    }

    private static String unhex(String value) {
        byte[] bytes = new byte[value.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static Space space(Doc doc, String id) throws IOException {
        if (id == null || id.isEmpty()) id = "0";
        for (Space s : doc.spaces) if (s.id.equals(id)) return s;
        throw new IOException("The drawing has no space " + id);
    }

    static DrawingData load(String path, String spaceId, String[] states) throws IOException {
        Doc doc = doc(path);
        Space space = space(doc, spaceId);
        Build b = new Build(doc, layers(doc, states));
        ArrayList<Ent> own = new ArrayList<>();
        for (Ent e : doc.ents) if (space.id.equals(e.space)) own.add(e);
        String[] objects = new String[own.size()], keys = new String[own.size()];
        int[] blockIndex = new int[own.size()], locked = new int[own.size()];
        int[] gripOffsets = new int[own.size() + 1];
        ArrayList<String> blockNames = new ArrayList<>();
        for (Block k : doc.blocks.values()) blockNames.add(k.name.toUpperCase(Locale.ROOT));
        for (int o = 0; o < own.size(); o++) {
            Ent e = own.get(o);
            Layer layer = b.layer(e, null);
            b.owner = o;
            objects[o] = describe(e, layer, doc);
            String handle = e.s(5) == null ? "" : e.s(5).trim();
            keys[o] = handle.isEmpty() ? "entity:" + e.from : handle;
            blockIndex[o] = e.type.equals("INSERT") ? blockNames.indexOf(String.valueOf(e.s(2)).trim().toUpperCase(Locale.ROOT)) : -1;
            locked[o] = (layer.flags & LayerEditor.LOCK) != 0 ? 1 : 0;
            b.uses[b.layers.indexOf(layer)]++;
            boolean shown = (layer.flags & (LayerEditor.OFF | LayerEditor.FROZEN)) == 0;
            if (shown) {
                b.ent(e, new double[] {1, 0, 0, 1, 0, 0, 1, 0}, null, -8, "Continuous", -1, 0);
                if (e.type.equals("LINE")) b.grips.add(e.d(10, 0), e.d(20, 0), e.d(30, 0), e.d(11, 0), e.d(21, 0), e.d(31, 0));
                if (e.type.equals("TEXT") || e.type.equals("MTEXT") || e.type.equals("INSERT")) {
                    boolean aligned = e.type.equals("TEXT") && (e.d(72, 0) != 0 || e.d(73, 0) != 0);
                    b.grips.add(e.d(aligned ? 11 : 10, 0), e.d(aligned ? 21 : 20, 0), e.d(aligned ? 31 : 30, 0));
                }
                if (e.type.equals("LWPOLYLINE")) for (double[] v : vertices(e)) b.grips.add(v[0], v[1], e.d(38, 0));
            }
            gripOffsets[o + 1] = b.grips.n;
            if (shown && e.type.equals("INSERT")) b.bases.add(e.d(10, 0), e.d(20, 0), e.d(30, 0));
            else b.bases.add(Double.NaN, Double.NaN, Double.NaN);
        }
        DrawingData data = b.finish(space, objects.length + " objects", objects);
        data.configureObjectKeys(keys);
        data.configureGrips(b.local(b.grips, 3, false), gripOffsets);
        String[] spaceIds = new String[doc.spaces.size()], spaceNames = new String[doc.spaces.size()];
        for (int i = 0; i < spaceIds.length; i++) { spaceIds[i] = doc.spaces.get(i).id; spaceNames[i] = doc.spaces.get(i).name; }
        int n = b.layers.size();
        String[] ids = new String[n], names = new String[n], details = new String[n], types = new String[n];
        int[] flags = new int[n], colors = new int[n];
        float[] weights = new float[n];
        for (int i = 0; i < n; i++) {
            Layer l = b.layers.get(i);
            ids[i] = l.id; names[i] = l.name; details[i] = ""; types[i] = l.type;
            flags[i] = l.flags; colors[i] = l.color; weights[i] = (float) l.weight;
        }
        data.configureCatalog(spaceIds, spaceNames, space.id, ids, names, details, flags, colors,
                b.local(b.bases, 3, false), locked, data.allBounds, data.fitBounds);
        data.configureLayerEditor(types, weights, Arrays.copyOf(b.uses, n), data.lineAppearance);
        int blocks = doc.blocks.size();
        String[] blockIds = new String[blocks], names2 = new String[blocks];
        int[] stats = new int[blocks * 3], previewFlags = new int[blocks];
        float[][] previews = new float[blocks][];
        int at = 0;
        for (Block k : doc.blocks.values()) {
            blockIds[at] = k.id; names2[at] = k.name;
            stats[at * 3] = k.ents.size();
            stats[at * 3 + 2] = (k.name.startsWith("*") ? 1 : 0) | ((k.flags & 4) != 0 ? 2 : 0) | ((k.flags & 8) != 0 ? 4 : 0);
            Build p = new Build(doc, b.layers);
            for (Ent e : k.ents) p.ent(e, new double[] {1, 0, 0, 1, -k.bx, -k.by, 1, -k.bz}, null, -8, "Continuous", -1, 1);
            int count = Math.min(p.lines.n / 11, 4096);
            previews[at] = new float[count * 5];
            for (int i = 0; i < count; i++) {
                double[] l = p.lines.v;
                float[] q = previews[at];
                q[i * 5] = (float) l[i * 11]; q[i * 5 + 1] = (float) l[i * 11 + 1];
                q[i * 5 + 2] = (float) l[i * 11 + 3]; q[i * 5 + 3] = (float) l[i * 11 + 4]; q[i * 5 + 4] = (float) l[i * 11 + 6];
            }
            previewFlags[at] = count == 0 ? 4 : p.texts.isEmpty() ? 0 : 1;
            at++;
        }
        ArrayList<String> order = new ArrayList<>(blockNames);
        for (Ent e : allEnts(doc)) if (e.type.equals("INSERT")) {
            int k = order.indexOf(String.valueOf(e.s(2)).trim().toUpperCase(Locale.ROOT));
            if (k >= 0) stats[k * 3 + 1]++;
        }
        data.configureBlockLibrary(blockIds, names2, stats, blockIndex);
        data.configureBlockPreviews(previews, previewFlags, new String[blocks][0], new String[blocks][0], new float[blocks][0]);
        data.configureReferences(new String[0], new String[0], new String[0], new int[0]);
        data.configureAnnotationScale("");
        DrawingUnits units = DxfUnits.read(new File(path));
        data.units = units == null ? DrawingUnits.UNKNOWN : units;
        data.blockInsertionUnits = Math.max(0, data.units.insertion);
        data.documentId = doc.guid;
        if (space.size != null) data.configurePaperSize(space.size[0], space.size[1]);
        DrawingEdits.rebuildBounds(data);
        return data;
    }

    private static ArrayList<Ent> allEnts(Doc doc) {
        ArrayList<Ent> all = new ArrayList<>(doc.ents);
        for (Block k : doc.blocks.values()) all.addAll(k.ents);
        return all;
    }

    static ArrayList<double[]> vertices(Ent e) {
        ArrayList<double[]> out = new ArrayList<>();
        for (int i = 0; i < e.g.size(); i++) {
            G x = e.g.get(i);
            if (x.c == 10) out.add(new double[] {num(x.v), 0, 0});
            else if (x.c == 20 && !out.isEmpty()) out.get(out.size() - 1)[1] = num(x.v);
            else if (x.c == 42 && !out.isEmpty()) out.get(out.size() - 1)[2] = num(x.v);
        }
        return out;
    }

    /** The object text the project reads: type, then Key: value lines in world units. */
    static String describe(Ent e, Layer layer, Doc doc) {
        StringBuilder b = new StringBuilder(e.type);
        line(b, "Handle", e.s(5) == null ? "" : e.s(5).trim());
        line(b, "Layer", layer.name);
        line(b, "Color", colorText(e));
        String type = e.s(6) == null ? "ByLayer" : e.s(6).trim();
        line(b, "Linetype", type.equalsIgnoreCase("BYLAYER") ? "ByLayer" : type.equalsIgnoreCase("BYBLOCK") ? "ByBlock" : type);
        double w = e.d(370, -1);
        line(b, "Lineweight", w == -1 ? "ByLayer" : w == -2 ? "ByBlock" : w < 0 ? "Default" : String.format(Locale.ROOT, "%.2f mm", w / 100));
        double r = e.d(40, 0);
        switch (e.type) {
            case "LINE":
                xyz(b, "Start", e.d(10, 0), e.d(20, 0), e.d(30, 0));
                xyz(b, "End", e.d(11, 0), e.d(21, 0), e.d(31, 0));
                double dx = e.d(11, 0) - e.d(10, 0), dy = e.d(21, 0) - e.d(20, 0), dz = e.d(31, 0) - e.d(30, 0);
                line(b, "Length", number(Math.sqrt(dx * dx + dy * dy + dz * dz)));
                line(b, "Angle", number((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360) + " deg");
                break;
            case "CIRCLE":
                xyz(b, "Center", e.d(10, 0), e.d(20, 0), e.d(30, 0));
                line(b, "Radius", number(r)); line(b, "Diameter", number(2 * r));
                line(b, "Circumference", number(2 * Math.PI * r)); line(b, "Area", number(Math.PI * r * r));
                break;
            case "ARC":
                xyz(b, "Center", e.d(10, 0), e.d(20, 0), e.d(30, 0));
                line(b, "Radius", number(r));
                line(b, "Start angle", number(e.d(50, 0)) + " deg"); line(b, "End angle", number(e.d(51, 0)) + " deg");
                line(b, "Arc length", number(r * Math.toRadians(sweep(e.d(50, 0), e.d(51, 0)))));
                break;
            case "LWPOLYLINE": {
                ArrayList<double[]> v = vertices(e);
                boolean closed = ((int) e.d(70, 0) & 1) != 0;
                double length = 0, area = 0;
                for (int i = 0; i < v.size() - (closed ? 0 : 1); i++) {
                    double[] p = v.get(i), q = v.get((i + 1) % v.size());
                    length += Math.hypot(q[0] - p[0], q[1] - p[1]);
                    area += p[0] * q[1] - q[0] * p[1];
                }
                line(b, "Vertices", Integer.toString(v.size()));
                line(b, "Closed", closed ? "Yes" : "No");
                line(b, "Length", number(length));
                if (closed) line(b, "Area", number(Math.abs(area) / 2));
                break;
            }
            case "TEXT":
            case "MTEXT": {
                boolean aligned = e.type.equals("TEXT") && (e.d(72, 0) != 0 || e.d(73, 0) != 0);
                line(b, "Text", e.text().replace("\n", "\\P"));
                String style = e.s(7) == null ? "Standard" : e.s(7).trim();
                line(b, "Style", style);
                String font = doc.fonts.get(style.toUpperCase(Locale.ROOT));
                if (font != null) line(b, "Font", font);
                line(b, "Text height", number(r));
                line(b, "Rotation", number(rotation(e)) + " deg");
                if (e.type.equals("TEXT")) line(b, "Width factor", number(e.d(41, 1)));
                xyz(b, "Position", e.d(aligned ? 11 : 10, 0), e.d(aligned ? 21 : 20, 0), e.d(aligned ? 31 : 30, 0));
                break;
            }
            case "INSERT":
                line(b, "Block", String.valueOf(e.s(2)).trim());
                xyz(b, "Position", e.d(10, 0), e.d(20, 0), e.d(30, 0));
                line(b, "Scale X", number(e.d(41, 1))); line(b, "Scale Y", number(e.d(42, 1))); line(b, "Scale Z", number(e.d(43, 1)));
                line(b, "Rotation", number(e.d(50, 0)) + " deg");
                b.append("\nБазова точка: X=").append(number(e.d(10, 0))).append(", Y=").append(number(e.d(20, 0)))
                        .append(", Z=").append(number(e.d(30, 0)));
                break;
        }
        return b.toString();
    }

    private static double rotation(Ent e) {
        if (e.type.equals("MTEXT") && e.s(11) != null) return Math.toDegrees(Math.atan2(e.d(21, 0), e.d(11, 1)));
        return e.d(50, 0);
    }

    private static double sweep(double start, double end) {
        double s = (end - start) % 360;
        return s <= 0 ? s + 360 : s;
    }

    private static String colorText(Ent e) {
        if (e.s(420) != null) return String.format(Locale.ROOT, "#%06X", (int) e.d(420, 0) & 0xFFFFFF);
        int aci = (int) e.d(62, 256);
        return aci == 256 ? "ByLayer" : aci == 0 ? "ByBlock" : String.format(Locale.ROOT, "#%06X", CadText.aci(aci));
    }

    private static void line(StringBuilder b, String key, String value) { b.append('\n').append(key).append(": ").append(value); }

    private static void xyz(StringBuilder b, String label, double x, double y, double z) {
        line(b, label + " X", number(x)); line(b, label + " Y", number(y)); line(b, label + " Z", number(z));
    }

    static String number(double value) {
        return String.format(Locale.ROOT, "%.15g", Math.abs(value) < 1e-12 ? 0 : value);
    }

    /** A growable double array. */
    static final class D {
        double[] v = new double[64]; int n;
        void add(double... values) {
            if (n + values.length > v.length) v = Arrays.copyOf(v, Math.max(v.length * 2, n + values.length));
            System.arraycopy(values, 0, v, n, values.length); n += values.length;
        }
    }

    /** Collects world geometry for owners, then builds the DrawingData in local coordinates. */
    static final class Build {
        final Doc doc; final List<Layer> layers; final int[] uses;
        final D lines = new D(), curves = new D(), text = new D(), layout = new D(), grips = new D(), bases = new D();
        final ArrayList<String> texts = new ArrayList<>(), fonts = new ArrayList<>();
        final ArrayList<Integer> styles = new ArrayList<>(), flags = new ArrayList<>(), ranges = new ArrayList<>();
        int owner;
        double cx, cy, cz, scale = 1;

        Build(Doc doc, List<Layer> layers) { this.doc = doc; this.layers = layers; uses = new int[layers.size() + 64]; }

        Layer layer(Ent e, Layer parent) {
            String name = e.s(8) == null ? "0" : e.s(8).trim();
            if (parent != null && name.equals("0")) return parent;
            int i = 0;
            for (Layer l : doc.layers) { if (l.name.equalsIgnoreCase(name)) break; i++; }
            String id = i < doc.layers.size() ? doc.layers.get(i).id : "layer:" + name;
            for (Layer l : layers) if (l.id.equals(id)) return l;
            Layer l = new Layer(); l.id = id; l.name = name;
            layers.add(l);
            return l;
        }

        void ent(Ent e, double[] m, Layer parent, int parentColor, String parentType, double parentWeight, int depth) {
            Layer layer = layer(e, parent);
            if (depth > 0 && (layer.flags & (LayerEditor.OFF | LayerEditor.FROZEN)) != 0) return;
            int color;
            if (e.s(420) != null) color = (int) e.d(420, 0) & 0xFFFFFF;
            else {
                int aci = (int) e.d(62, 256);
                color = aci == 256 ? layer.color : aci == 0 ? parentColor : -Math.abs(aci) - 1;
            }
            String type = e.s(6) == null || e.s(6).trim().equalsIgnoreCase("BYLAYER") ? layer.type
                    : e.s(6).trim().equalsIgnoreCase("BYBLOCK") ? parentType : e.s(6).trim();
            double w = e.d(370, -1), weight = w == -1 ? layer.weight : w == -2 ? parentWeight : w < 0 ? -1 : w / 100;
            int rgb = color < 0 ? CadText.aci(-color - 1) : color;
            double[] style = {rgb, color == -8 ? 1 : 0, weight, LayerEditor.pattern(type)};
            double z = e.d(30, 0);
            switch (e.type) {
                case "LINE":
                    line(m, e.d(10, 0), e.d(20, 0), z, e.d(11, 0), e.d(21, 0), e.d(31, 0), style);
                    break;
                case "CIRCLE":
                    curve(m, e.d(10, 0), e.d(20, 0), z, e.d(40, 0), 0, Math.PI * 2, style);
                    break;
                case "ARC":
                    curve(m, e.d(10, 0), e.d(20, 0), z, e.d(40, 0), Math.toRadians(e.d(50, 0)),
                            Math.toRadians(sweep(e.d(50, 0), e.d(51, 0))), style);
                    break;
                case "LWPOLYLINE": {
                    ArrayList<double[]> v = vertices(e);
                    double h = e.d(38, 0);
                    boolean closed = ((int) e.d(70, 0) & 1) != 0;
                    for (int i = 0; i + 1 < v.size() + (closed ? 1 : 0); i++) {
                        double[] p = v.get(i), q = v.get((i + 1) % v.size());
                        if (p[2] == 0) { line(m, p[0], p[1], h, q[0], q[1], h, style); continue; }
                        double angle = 4 * Math.atan(p[2]), chord = Math.hypot(q[0] - p[0], q[1] - p[1]);
                        double radius = chord / (2 * Math.sin(Math.abs(angle) / 2));
                        double mx = (p[0] + q[0]) / 2, my = (p[1] + q[1]) / 2, sag = radius * Math.cos(angle / 2);
                        double nx = -(q[1] - p[1]) / chord, ny = (q[0] - p[0]) / chord, sign = Math.signum(p[2]);
                        double ox = mx + nx * sag * sign, oy = my + ny * sag * sign;
                        double a0 = Math.atan2(p[1] - oy, p[0] - ox);
                        int steps = Math.max(4, (int) Math.ceil(Math.abs(angle) * 6));
                        for (int k = 0; k < steps; k++) {
                            double t0 = a0 + angle * k / steps, t1 = a0 + angle * (k + 1) / steps;
                            line(m, ox + radius * Math.cos(t0), oy + radius * Math.sin(t0), h,
                                    ox + radius * Math.cos(t1), oy + radius * Math.sin(t1), h, style);
                        }
                    }
                    break;
                }
                case "TEXT":
                case "MTEXT": {
                    boolean mtext = e.type.equals("MTEXT"), aligned = !mtext && (e.d(72, 0) != 0 || e.d(73, 0) != 0);
                    double h = e.d(40, 1), wf = mtext ? 1 : e.d(41, 1), rot = Math.toRadians(rotation(e));
                    double[] p = apply(m, e.d(aligned ? 11 : 10, 0), e.d(aligned ? 21 : 20, 0), e.d(aligned ? 31 : 30, 0));
                    double[] xa = linear(m, h * wf * Math.cos(rot), h * wf * Math.sin(rot));
                    double[] ya = linear(m, -h * Math.sin(rot), h * Math.cos(rot));
                    int parentRgb = parentColor < 0 ? CadText.aci(-parentColor - 1) : parentColor;
                    int layerRgb = layer.color < 0 ? CadText.aci(-layer.color - 1) : layer.color;
                    int just = mtext ? 0x100 | (int) e.d(71, 1) : ((int) e.d(73, 0) << 4) | (int) e.d(72, 0);
                    text.add(p[0], p[1], p[2], xa[0], xa[1], 0, ya[0], ya[1], 0,
                            (rgb >> 16 & 255) / 255.0, (rgb >> 8 & 255) / 255.0, (rgb & 255) / 255.0, just, owner);
                    layout.add(mtext ? e.d(41, 0) / h : 0, mtext ? e.d(44, 1) : 1, 0, layerRgb, parentRgb, h);
                    texts.add(e.text());
                    fonts.add(doc.fonts.get(String.valueOf(e.s(7)).trim().toUpperCase(Locale.ROOT)));
                    styles.add(mtext ? 4 : 0);
                    flags.add(color == -8 ? 1 : 0);
                    break;
                }
                case "INSERT": {
                    Block k = doc.blocks.get(String.valueOf(e.s(2)).trim().toUpperCase(Locale.ROOT));
                    if (k == null || depth > 16) break;
                    double r = Math.toRadians(e.d(50, 0)), sx = e.d(41, 1), sy = e.d(42, 1), sz = e.d(43, 1);
                    double a = Math.cos(r) * sx, b = -Math.sin(r) * sy, c = Math.sin(r) * sx, d = Math.cos(r) * sy;
                    double ex = e.d(10, 0) - a * k.bx - b * k.by, fy = e.d(20, 0) - c * k.bx - d * k.by;
                    double[] inner = {m[0] * a + m[1] * c, m[0] * b + m[1] * d, m[2] * a + m[3] * c, m[2] * b + m[3] * d,
                            m[0] * ex + m[1] * fy + m[4], m[2] * ex + m[3] * fy + m[5], m[6] * sz, m[6] * (z - sz * k.bz) + m[7]};
                    for (Ent child : k.ents) ent(child, inner, layer, color, type, weight, depth + 1);
                    break;
                }
            }
        }

        static double[] apply(double[] m, double x, double y, double z) {
            return new double[] {m[0] * x + m[1] * y + m[4], m[2] * x + m[3] * y + m[5], m[6] * z + m[7]};
        }

        static double[] linear(double[] m, double x, double y) {
            return new double[] {m[0] * x + m[1] * y, m[2] * x + m[3] * y};
        }

        void line(double[] m, double x0, double y0, double z0, double x1, double y1, double z1, double[] style) {
            double[] p = apply(m, x0, y0, z0), q = apply(m, x1, y1, z1);
            lines.add(p[0], p[1], p[2], q[0], q[1], q[2], style[0], style[1], owner, style[2], style[3]);
        }

        void curve(double[] m, double x, double y, double z, double r, double start, double span, double[] style) {
            double[] c = apply(m, x, y, z), u = linear(m, r, 0), v = linear(m, 0, r);
            curves.add(c[0], c[1], c[2], u[0], u[1], 0, v[0], v[1], 0, start, span, style[0], owner,
                    style[1] != 0 ? 2 : 0, 0, 0, 0, 0, style[2], style[3]);
            int steps = Math.max(12, (int) Math.ceil(Math.abs(span) * 12));
            ranges.add(lines.n / 11); ranges.add(steps);
            for (int i = 0; i < steps; i++) {
                double t0 = start + span * i / steps, t1 = start + span * (i + 1) / steps;
                lines.add(c[0] + u[0] * Math.cos(t0) + v[0] * Math.sin(t0), c[1] + u[1] * Math.cos(t0) + v[1] * Math.sin(t0), c[2],
                        c[0] + u[0] * Math.cos(t1) + v[0] * Math.sin(t1), c[1] + u[1] * Math.cos(t1) + v[1] * Math.sin(t1), c[2],
                        style[0], style[1], owner, style[2], style[3]);
            }
        }

        /** World values of stride-sized records made local; with vectors, slots 3..8 are axes. */
        float[] local(D values, int stride, boolean vectors) {
            float[] out = new float[values.n];
            double[] center = {cx, cy, cz};
            for (int i = 0; i < values.n; i++) {
                int slot = i % stride;
                out[i] = (float) (slot < 3 ? (values.v[i] - center[slot]) / scale
                        : vectors && slot < 9 ? values.v[i] / scale : values.v[i]);
            }
            return out;
        }

        DrawingData finish(Space space, String summary, String[] objects) {
            double[] lo = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
            double[] hi = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
            for (int i = 0; i < lines.n; i += 11) for (int p = 0; p < 2; p++) for (int a = 0; a < 3; a++) {
                lo[a] = Math.min(lo[a], lines.v[i + p * 3 + a]); hi[a] = Math.max(hi[a], lines.v[i + p * 3 + a]);
            }
            for (int i = 0; i < text.n; i += 14) for (int a = 0; a < 3; a++) {
                lo[a] = Math.min(lo[a], text.v[i + a]); hi[a] = Math.max(hi[a], text.v[i + a]);
            }
            if (space.limits != null) for (int p = 0; p < 2; p++) for (int a = 0; a < 2; a++) {
                lo[a] = Math.min(lo[a], space.limits[p * 2 + a]); hi[a] = Math.max(hi[a], space.limits[p * 2 + a]);
            }
            if (lo[0] <= hi[0]) {
                cx = (lo[0] + hi[0]) / 2; cy = (lo[1] + hi[1]) / 2; cz = (lo[2] + hi[2]) / 2;
                scale = Math.max(Math.max(hi[0] - lo[0], hi[1] - lo[1]), hi[2] - lo[2]) / 2;
                if (!(scale > 1e-9) || !Double.isFinite(scale)) scale = 1;
            }
            int count = lines.n / 11;
            float[] vertices = new float[count * 14], appearance = new float[count * 2];
            for (int i = 0; i < count; i++) {
                double[] l = lines.v;
                int b = i * 11, rgb = (int) l[b + 6];
                for (int p = 0; p < 2; p++) {
                    int o = i * 14 + p * 7;
                    vertices[o] = (float) ((l[b + p * 3] - cx) / scale);
                    vertices[o + 1] = (float) ((l[b + p * 3 + 1] - cy) / scale);
                    vertices[o + 2] = (float) ((l[b + p * 3 + 2] - cz) / scale);
                    vertices[o + 3] = (l[b + 7] != 0 ? -1 : 1) * (rgb >> 16 & 255) / 255f;
                    vertices[o + 4] = (rgb >> 8 & 255) / 255f;
                    vertices[o + 5] = (rgb & 255) / 255f;
                    vertices[o + 6] = (float) l[b + 8];
                }
                appearance[i * 2] = (float) l[b + 9];
                appearance[i * 2 + 1] = (float) l[b + 10];
            }
            int n = texts.size();
            int[] fontStyles = new int[n], textFlags = new int[n];
            float[] extras = new float[n * 4], widths = new float[n];
            for (int i = 0; i < n; i++) {
                fontStyles[i] = styles.get(i); textFlags[i] = flags.get(i); extras[i * 4 + 2] = 1; widths[i] = 1;
            }
            float[] curveData = local(curves, 20, true);
            DrawingData data = new DrawingData(vertices, new float[0], texts.toArray(new String[0]),
                    local(text, 14, true), fonts.toArray(new String[0]), fontStyles,
                    layoutFloats(), objects, summary);
            data.configureWorld(cx, cy, cz, scale);
            int[] r = new int[ranges.size()];
            for (int i = 0; i < r.length; i++) r[i] = ranges.get(i);
            data.configureGeometry(new float[0], curveData, r, extras);
            data.lineAppearance = appearance;
            float[] sheet = new float[0];
            if (space.limits != null) {
                float x0 = (float) ((space.limits[0] - cx) / scale), y0 = (float) ((space.limits[1] - cy) / scale);
                float x1 = (float) ((space.limits[2] - cx) / scale), y1 = (float) ((space.limits[3] - cy) / scale);
                sheet = new float[] {x0, y0, x1, y1, x0, y0, x1, y1};
            }
            data.configureDisplay(sheet, textFlags);
            data.configureTextStyleWidths(widths);
            return data;
        }

        private float[] layoutFloats() {
            float[] out = new float[layout.n];
            for (int i = 0; i < out.length; i++) out[i] = (float) layout.v[i];
            return out;
        }
    }

    // ---- edits -------------------------------------------------------------------------------

    /** One space read with the plan's layer states, its journal replayed, and each owner's records. */
    static final class Edited {
        DrawingData data; ArrayList<Layer> layers; List<Ent>[] recs;
    }

    private static String[] states(JSONObject plan, String space) throws JSONException {
        JSONObject all = plan.optJSONObject("layersBySpace");
        JSONArray list = all == null ? null : all.optJSONArray(space);
        if (list == null) return null;
        String[] out = new String[list.length()];
        for (int i = 0; i < out.length; i++) out[i] = list.getString(i);
        return out;
    }

    private static HashMap<String, Integer> owners(DrawingData data) {
        HashMap<String, Integer> at = new HashMap<>();
        for (int i = 0; i < data.objects.length; i++) at.put(CadClipboard.key(data, i), i);
        return at;
    }

    @SuppressWarnings("unchecked")
    static Edited edited(Doc doc, String path, JSONObject plan, String space, long[] seed)
            throws IOException, JSONException {
        Edited ed = new Edited();
        String[] states = states(plan, space);
        ed.layers = layers(doc, states);
        ed.data = load(path, space, states);
        int base = ed.data.objects.length;
        JSONObject edits = plan.optJSONObject("editsBySpace");
        String journal = edits == null ? "" : edits.optString(space, "");
        if (!journal.isEmpty()) DrawingEdits.replayEdits(ed.data, journal);
        DrawingData data = ed.data;
        ed.recs = new List[data.objects.length];
        ArrayList<Ent> own = new ArrayList<>();
        for (Ent e : doc.ents) if (space.equals(e.space)) own.add(e);
        for (int i = 0; i < base; i++) ed.recs[i] = new ArrayList<>(List.of(own.get(i).copy()));
        HashMap<String, Integer> at = owners(data);
        for (DrawingEdits.Operation op : data.editJournal) {
            if (op.type == 'P') {
                for (int i = 0; i < op.keys.length; i++) {
                    int owner = at.get(op.keys[i]);
                    ed.recs[owner] = fromPayload(op.placement, i, data.objects[owner], doc, space, seed);
                }
            } else if (op.type == 'E') {
                JSONObject patch = new JSONObject(op.propertyPatch);
                for (int i = 0; i < op.keys.length; i++) {
                    List<Ent> copy = new ArrayList<>();
                    for (Ent e : ed.recs[at.get(op.keys[i])]) copy.add(e.copy());
                    for (Ent e : copy) patch(e, patch);
                    ed.recs[at.get(op.placement.keys[i])] = copy;
                }
            } else if (op.type == 'M' || op.type == 'R' || op.type == 'S') {
                double[] v = op.values;
                double angle = op.type == 'R' ? v[3] : 0, k = op.type == 'S' ? v[3] : 1;
                double c = Math.cos(angle), s = Math.sin(angle);
                double tx = op.type == 'M' ? v[0] : v[0] - k * (c * v[0] - s * v[1]);
                double ty = op.type == 'M' ? v[1] : v[1] - k * (s * v[0] + c * v[1]);
                double tz = op.type == 'M' ? v[2] : op.type == 'S' ? v[2] * (1 - k) : 0;
                for (int o = op.owners.nextSetBit(0); o >= 0; o = op.owners.nextSetBit(o + 1))
                    if (ed.recs[o] != null) for (Ent e : ed.recs[o]) transform(e, c, s, k, tx, ty, tz);
            }
        }
        return ed;
    }

    /** Applies x' = k(cx − sy) + tx, y' = k(sx + cy) + ty, z' = kz + tz to one entity. */
    static void transform(Ent e, double c, double s, double k, double tx, double ty, double tz) {
        double degrees = Math.toDegrees(Math.atan2(s, c));
        boolean rotates = e.type.equals("ARC") || e.type.equals("TEXT") || e.type.equals("INSERT")
                || e.type.equals("MTEXT") && e.s(11) == null;
        for (int i = 0; i < e.g.size(); i++) {
            G x = e.g.get(i);
            boolean direction = e.type.equals("MTEXT") && x.c == 11;
            if ((x.c == 10 || x.c == 11) && i + 1 < e.g.size() && e.g.get(i + 1).c == x.c + 10) {
                double px = num(x.v), py = num(e.g.get(i + 1).v);
                x.v = number(direction ? c * px - s * py : k * (c * px - s * py) + tx);
                e.g.get(i + 1).v = number(direction ? s * px + c * py : k * (s * px + c * py) + ty);
                if (i + 2 < e.g.size() && e.g.get(i + 2).c == x.c + 20 && !direction)
                    e.g.get(i + 2).v = number(k * num(e.g.get(i + 2).v) + tz);
            } else if (x.c == 38 && e.type.equals("LWPOLYLINE")) {
                x.v = number(k * num(x.v) + tz);
            } else if (x.c == 40 || x.c == 41 && !e.type.equals("TEXT") || x.c == 42 && e.type.equals("INSERT")
                    || x.c == 43) {
                x.v = number(num(x.v) * k);
            } else if (x.c == 50 && rotates || x.c == 51 && e.type.equals("ARC")) {
                x.v = number(num(x.v) + degrees);
            }
        }
        if (e.type.equals("LWPOLYLINE") && e.s(38) == null && tz != 0) e.set(38, number(tz));
        if (rotates && e.s(50) == null && degrees != 0) e.set(50, number(degrees));
    }

    /** Applies a property edit {"version":1,"fields":[{name,value,vertex?}]} to one entity. */
    static void patch(Ent e, JSONObject edit) throws JSONException {
        JSONArray fields = edit.getJSONArray("fields");
        for (int i = 0; i < fields.length(); i++) {
            JSONObject f = fields.getJSONObject(i);
            String name = f.getString("name"), value = String.valueOf(f.get("value"));
            double d = f.optDouble("value", Double.NaN);
            boolean aligned = e.type.equals("TEXT") && (e.d(72, 0) != 0 || e.d(73, 0) != 0);
            switch (name) {
                case "Layer": e.set(8, value); break;
                case "Color":
                    e.remove(420); e.remove(62);
                    if (value.equals("ByBlock")) e.set(62, "0");
                    else if (value.startsWith("ACI ")) e.set(62, value.substring(4).trim());
                    else if (value.startsWith("#")) e.set(420, Integer.toString(Integer.parseInt(value.substring(1), 16)));
                    break;
                case "Linetype": e.set(6, value); break;
                case "Lineweight": e.set(370, Integer.toString((int) d)); break;
                case "Text": e.remove(3); e.set(1, value.replace("\n", e.type.equals("MTEXT") ? "\\P" : " ")); break;
                case "Text height": case "Radius": e.set(40, number(d)); break;
                case "Width factor": e.set(41, number(d)); break;
                case "Scale X": e.set(41, number(d)); break;
                case "Scale Y": e.set(42, number(d)); break;
                case "Scale Z": e.set(43, number(d)); break;
                case "Rotation": e.remove(11); e.remove(21); e.remove(31); e.set(50, number(Math.toDegrees(d))); break;
                case "Start angle": e.set(50, number(Math.toDegrees(d))); break;
                case "End angle": e.set(51, number(Math.toDegrees(d))); break;
                case "Closed": e.set(70, Integer.toString(((int) e.d(70, 0) & ~1) | (f.optBoolean("value") ? 1 : 0))); break;
                default:
                    String[] p = name.split(" ");
                    int axis = "XYZ".indexOf(p[p.length - 1]);
                    if (p.length != 2 || axis < 0) break;
                    if (p[0].equals("Vertex")) {
                        int want = f.optInt("vertex", 0), seen = -1;
                        for (G x : e.g) {
                            if (x.c == 10) seen++;
                            if (seen == want && x.c == 10 + axis * 10 && axis < 2) { x.v = number(d); break; }
                        }
                        break;
                    }
                    int code = p[0].equals("End") || p[0].equals("Position") && aligned ? 11 : 10;
                    e.set(code + axis * 10, number(d));
                    if (p[0].equals("Position") && aligned) e.set(10 + axis * 10, number(d));
            }
        }
    }

    /** DXF records for the n-th object of a pasted placement, in world units. */
    static List<Ent> fromPayload(CadClipboard.Placement placement, int n, String object, Doc doc, String space,
            long[] seed) {
        CadClipboard.Payload p = placement.data;
        String layer = SelectionSet.properties(object).getOrDefault("Layer", "0");
        List<Ent> out = new ArrayList<>();
        double k = p.scale;
        double[] o = {placement.x, placement.y, placement.z};
        if (p.insertBlockName != null && doc.blocks.containsKey(p.insertBlockName.toUpperCase(Locale.ROOT))) {
            Block b = doc.blocks.get(p.insertBlockName.toUpperCase(Locale.ROOT));
            Map<String, String> values = SelectionSet.properties(object);
            Ent e = entity("INSERT", layer, -1, false, space, doc, seed);
            e.g.add(new G(2, b.name));
            point(e, 10, o[0] + k * b.bx, o[1] + k * b.by, o[2] + k * b.bz);
            double sx = num(values.getOrDefault("Scale X", "1"));
            for (int a = 0; a < 3; a++)
                e.g.add(new G(41 + a, number(sx == 0 ? k : k * num(values.getOrDefault("Scale " + "XYZ".charAt(a), "1")) / sx)));
            out.add(e);
            return out;
        }
        ArrayList<double[]> chain = new ArrayList<>();
        int chainColor = 0; boolean chainAdaptive = false;
        java.util.HashSet<Integer> curveLines = new java.util.HashSet<>();
        for (int line : p.curveLines) curveLines.add(line);
        for (int i = 0; i < p.lines.length; i += 8) {
            if (Math.round(p.lines[i + 7]) != n || curveLines.contains(i / 8)) continue;
            double[] a = {p.lines[i] * k + o[0], p.lines[i + 1] * k + o[1], p.lines[i + 2] * k + o[2],
                    p.lines[i + 3] * k + o[0], p.lines[i + 4] * k + o[1], p.lines[i + 5] * k + o[2]};
            int color = Math.round(p.lines[i + 6]);
            chainAdaptive = color < 0; chainColor = color < 0 ? -color - 1 : color;
            chain.add(a);
        }
        boolean joined = chain.size() > 1;
        for (int i = 1; i < chain.size(); i++)
            joined &= Math.hypot(chain.get(i)[0] - chain.get(i - 1)[3], chain.get(i)[1] - chain.get(i - 1)[4]) < 1e-6 * Math.max(1, k);
        if (joined) {
            Ent e = entity("LWPOLYLINE", layer, chainColor, chainAdaptive, space, doc, seed);
            double[] first = chain.get(0), last = chain.get(chain.size() - 1);
            boolean closed = Math.hypot(first[0] - last[3], first[1] - last[4]) < 1e-6 * Math.max(1, k);
            e.g.add(new G(90, Integer.toString(chain.size() + (closed ? 0 : 1))));
            e.g.add(new G(70, closed ? "1" : "0"));
            e.g.add(new G(38, number(first[2])));
            for (double[] a : chain) { e.g.add(new G(10, number(a[0]))); e.g.add(new G(20, number(a[1]))); }
            if (!closed) { e.g.add(new G(10, number(last[3]))); e.g.add(new G(20, number(last[4]))); }
            out.add(e);
        } else for (double[] a : chain) {
            Ent e = entity("LINE", layer, chainColor, chainAdaptive, space, doc, seed);
            point(e, 10, a[0], a[1], a[2]); point(e, 11, a[3], a[4], a[5]);
            out.add(e);
        }
        for (int i = 0; i < p.curves.length; i += 20) {
            if (Math.round(p.curves[i + 12]) != n) continue;
            float[] q = p.curves;
            double r = Math.hypot(q[i + 3], q[i + 4]) * k, rot = Math.atan2(q[i + 4], q[i + 3]);
            double sign = Math.signum(q[i + 3] * q[i + 7] - q[i + 4] * q[i + 6]);
            boolean full = Math.abs(q[i + 10]) >= Math.PI * 2 - 1e-6;
            Ent e = entity(full ? "CIRCLE" : "ARC", layer, Math.round(q[i + 11]), ((int) q[i + 13] & 2) != 0, space, doc, seed);
            point(e, 10, q[i] * k + o[0], q[i + 1] * k + o[1], q[i + 2] * k + o[2]);
            e.g.add(new G(40, number(r)));
            if (!full) {
                double a0 = rot + sign * q[i + 9], a1 = rot + sign * (q[i + 9] + q[i + 10]);
                if (sign * q[i + 10] < 0) { double t = a0; a0 = a1; a1 = t; }
                e.g.add(new G(50, number(Math.toDegrees(a0)))); e.g.add(new G(51, number(Math.toDegrees(a1))));
            }
            out.add(e);
        }
        for (int i = 0; i < p.texts.length; i++) {
            float[] q = p.textData;
            int b = i * 14;
            if (Math.round(q[b + 13]) != n) continue;
            int rgb = (Math.round(q[b + 9] * 255) << 16) | (Math.round(q[b + 10] * 255) << 8) | Math.round(q[b + 11] * 255);
            boolean mtext = (p.styles[i] & 4) != 0;
            Ent e = entity(mtext ? "MTEXT" : "TEXT", layer, rgb, (p.flags[i] & 1) != 0, space, doc, seed);
            double h = Math.hypot(q[b + 6], q[b + 7]) * k, w = Math.hypot(q[b + 3], q[b + 4]) * k;
            point(e, 10, q[b] * k + o[0], q[b + 1] * k + o[1], q[b + 2] * k + o[2]);
            e.g.add(new G(40, number(h)));
            e.g.add(new G(1, p.texts[i]));
            e.g.add(new G(50, number(Math.toDegrees(Math.atan2(q[b + 4], q[b + 3])))));
            int just = Math.round(q[b + 12]);
            if (mtext) e.g.add(new G(71, Integer.toString(Math.max(1, just & 0xFF))));
            else {
                e.g.add(new G(41, number(h > 0 ? w / h : 1)));
                if (just != 0) {
                    point(e, 11, q[b] * k + o[0], q[b + 1] * k + o[1], q[b + 2] * k + o[2]);
                    e.g.add(new G(72, Integer.toString(just & 15))); e.g.add(new G(73, Integer.toString(just >> 4 & 15)));
                }
            }
            out.add(e);
        }
        return out;
    }

    private static Ent entity(String type, String layer, int rgb, boolean adaptive, String space, Doc doc, long[] seed) {
        Ent e = new Ent(); e.type = type; e.space = space;
        e.g.add(new G(5, Long.toHexString(seed[0]++).toUpperCase(Locale.ROOT)));
        for (Space s : doc.spaces) if (s.id.equals(space) && s.record != null) e.g.add(new G(330, s.record));
        e.g.add(new G(100, "AcDbEntity"));
        for (Space s : doc.spaces) if (s.id.equals(space) && s.paper) e.g.add(new G(67, "1"));
        e.g.add(new G(8, layer));
        if (adaptive) e.g.add(new G(62, "7"));
        else if (rgb >= 0) {
            int aci = -1;
            for (int i = 1; i < 256 && aci < 0; i++) if (CadText.aci(i) == rgb) aci = i;
            if (aci > 0) e.g.add(new G(62, Integer.toString(aci)));
            else e.g.add(new G(420, Integer.toString(rgb)));
        }
        return e;
    }

    private static void point(Ent e, int code, double x, double y, double z) {
        e.g.add(new G(code, number(x))); e.g.add(new G(code + 10, number(y))); e.g.add(new G(code + 20, number(z)));
    }

    // ---- writing -----------------------------------------------------------------------------

    private static void ser(StringBuilder out, List<Ent> rec) {
        for (Ent e : rec) {
            out.append("0\n").append(e.type).append('\n');
            for (G x : e.g) out.append(x.c).append('\n').append(x.v).append('\n');
        }
    }

    /** The whole drawing with each space's edits and the active space's layer states applied. */
    private static byte[] dxf(Doc doc, String path, JSONObject plan) throws IOException, JSONException {
        HashMap<Integer, StringBuilder> replace = new HashMap<>(), append = new HashMap<>();
        JSONObject edits = plan.optJSONObject("editsBySpace");
        String active = plan.optString("activeSpace", "0");
        String[] states = states(plan, active);
        ArrayList<Layer> layers = layers(doc, states != null ? states : states(plan, "0"));
        long[] seed = {doc.seed};
        if (edits != null) for (java.util.Iterator<String> it = edits.keys(); it.hasNext(); ) {
            String space = it.next();
            if (!edits.optString(space).isEmpty())
                place(doc, edited(doc, path, plan, space, seed), space, replace, append, null, layers);
        }
        return emit(doc, replace, append, layers, seed);
    }

    private static HashMap<String, String> renames(Doc doc, List<Layer> layers) {
        HashMap<String, String> renames = new HashMap<>();
        for (Layer old : doc.layers) for (Layer l : layers)
            if (old.id.equals(l.id) && !old.name.equals(l.name)) renames.put(old.name, l.name);
        return renames;
    }

    /** Puts every owner's records where they go; keep (when given) names the only owners kept. */
    private static void place(Doc doc, Edited ed, String space, Map<Integer, StringBuilder> replace,
            Map<Integer, StringBuilder> append, java.util.Set<Integer> keep, List<Layer> layers) throws IOException {
        Space s = space(doc, space);
        HashMap<String, String> renames = renames(doc, layers);
        for (int o = 0; o < ed.recs.length; o++) {
            List<Ent> rec = ed.recs[o];
            boolean gone = ed.data.deletedOwners.get(o) || keep != null && !keep.contains(o);
            if (rec == null) continue;
            for (Ent e : rec) {
                if (e.from >= 0) replace.computeIfAbsent(e.from, x -> new StringBuilder());
                if (gone) continue;
                String name = e.s(8) == null ? "0" : e.s(8).trim();
                if (renames.containsKey(name)) e.set(8, name = renames.get(name));
                if (!layers.stream().anyMatch(l -> l.name.equalsIgnoreCase(e.s(8) == null ? "0" : e.s(8).trim()))) {
                    Layer l = new Layer(); l.id = "layer:" + name; l.name = name; layers.add(l);
                }
                StringBuilder to = e.from >= 0 ? replace.get(e.from) : append.computeIfAbsent(s.end, x -> new StringBuilder());
                ser(to, List.of(e));
            }
        }
    }

    private static byte[] emit(Doc doc, Map<Integer, StringBuilder> replace, Map<Integer, StringBuilder> append,
            List<Layer> layers, long[] seed) {
        StringBuilder out = new StringBuilder();
        HashMap<String, String> renames = renames(doc, layers);
        HashMap<Integer, Integer> ends = new HashMap<>();
        for (Ent e : doc.ents) ends.put(e.from, e.to);
        StringBuilder table = new StringBuilder();
        String current = doc.clayer;
        for (Layer l : layers) {
            String handle = l.id.matches("[0-9A-Fa-f]{1,15}") && !l.id.toLowerCase(Locale.ROOT).startsWith("7fff")
                    ? l.id : Long.toHexString(seed[0]++).toUpperCase(Locale.ROOT);
            if ((l.flags & LayerEditor.CURRENT) != 0) current = l.name;
            int aci = l.color < 0 ? -l.color - 1 : 7;
            table.append("0\nLAYER\n5\n").append(handle).append('\n');
            if (doc.layerTable >= 0) table.append("330\n").append(String.valueOf(tableHandle(doc))).append('\n');
            table.append("100\nAcDbSymbolTableRecord\n100\nAcDbLayerTableRecord\n2\n").append(l.name)
                    .append("\n70\n").append(((l.flags & LayerEditor.FROZEN) != 0 ? 1 : 0) | ((l.flags & LayerEditor.LOCK) != 0 ? 4 : 0))
                    .append("\n62\n").append((l.flags & LayerEditor.OFF) != 0 ? -aci : aci).append('\n');
            if (l.color >= 0) table.append("420\n").append(l.color).append('\n');
            table.append("6\n").append(l.type).append("\n290\n").append((l.flags & LayerEditor.PLOT) != 0 ? 1 : 0)
                    .append("\n370\n").append(l.weight < 0 ? -3 : Math.round(l.weight * 100)).append('\n');
        }
        for (int i = 0; i <= doc.t.size(); i++) {
            if (i == doc.firstSection && doc.layerFrom < 0)
                out.append("0\nSECTION\n2\nTABLES\n0\nTABLE\n2\nLAYER\n70\n").append(layers.size()).append('\n')
                        .append(table).append("0\nENDTAB\n0\nENDSEC\n");
            if (i == doc.eof && doc.entitiesEnd < 0) {
                out.append("0\nSECTION\n2\nENTITIES\n");
                if (append.containsKey(-1)) out.append(append.get(-1));
                out.append("0\nENDSEC\n");
            }
            if (i == doc.t.size()) break;
            if (append.containsKey(i)) out.append(append.get(i));
            if (i == doc.layerFrom) {
                out.append(table);
                i = doc.layerTo - 1;
                continue;
            }
            StringBuilder r = replace.get(i);
            if (r != null) {
                out.append(r);
                i = ends.get(i) - 1;
                continue;
            }
            G x = doc.t.get(i);
            String v = x.v;
            if (i == doc.clayerToken) v = current;
            else if (i == doc.seedToken) v = Long.toHexString(seed[0]).toUpperCase(Locale.ROOT);
            else if (x.c == 8 && renames.containsKey(v.trim())) v = renames.get(v.trim());
            out.append(x.c).append('\n').append(v).append('\n');
        }
        if (doc.t.isEmpty() || doc.eof >= doc.t.size()) out.append("0\nEOF\n");
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String tableHandle(Doc doc) {
        for (int k = doc.layerTable + 1; k < doc.t.size() && doc.t.get(k).c != 0; k++)
            if (doc.t.get(k).c == 5) return doc.t.get(k).v.trim();
        return "0";
    }

    // ---- properties --------------------------------------------------------------------------

    private static JSONObject field(String name, String group, String kind, Object value) throws JSONException {
        return new JSONObject().put("name", name).put("group", group).put("kind", kind).put("value", value);
    }

    private static JSONArray options(List<?> labels, List<?> values) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < labels.size(); i++) out.put(new JSONObject().put("label", labels.get(i)).put("value", values.get(i)));
        return out;
    }

    /** The editable fields of one entity. */
    private static LinkedHashMap<String, JSONObject> fields(Doc doc, Ent e, List<Layer> layers, int vertex) throws JSONException {
        LinkedHashMap<String, JSONObject> out = new LinkedHashMap<>();
        String color = e.s(420) != null ? String.format(Locale.ROOT, "#%06X", (int) e.d(420, 0) & 0xFFFFFF)
                : (int) e.d(62, 256) == 256 ? "ByLayer" : (int) e.d(62, 256) == 0 ? "ByBlock" : "ACI " + Math.abs((int) e.d(62, 256));
        out.put("Color", field("Color", "General", "color", color));
        ArrayList<String> names = new ArrayList<>();
        for (Layer l : layers) names.add(l.name);
        String layer = e.s(8) == null ? "0" : e.s(8).trim();
        for (Layer l : doc.layers) for (Layer m : layers) if (l.id.equals(m.id) && l.name.equalsIgnoreCase(layer)) layer = m.name;
        out.put("Layer", field("Layer", "General", "enum", layer).put("options", options(names, names)));
        ArrayList<String> types = new ArrayList<>(List.of("ByLayer", "ByBlock", "Continuous"));
        for (String t : doc.ltypes) if (!types.stream().anyMatch(t::equalsIgnoreCase)) types.add(t);
        String type = e.s(6) == null ? "ByLayer" : e.s(6).trim();
        for (String t : types) if (t.equalsIgnoreCase(type)) type = t;
        out.put("Linetype", field("Linetype", "General", "enum", type).put("options", options(types, types)));
        ArrayList<Object> labels = new ArrayList<>(List.of("ByLayer", "ByBlock", "Default")), values = new ArrayList<>(List.of(-1, -2, -3));
        for (double w : LayerEditor.WEIGHTS) if (w >= 0) { labels.add(String.format(Locale.ROOT, "%.2f mm", w)); values.add((int) Math.round(w * 100)); }
        out.put("Lineweight", field("Lineweight", "General", "enum", (int) e.d(370, -1)).put("options", options(labels, values)));
        boolean aligned = e.type.equals("TEXT") && (e.d(72, 0) != 0 || e.d(73, 0) != 0);
        String[] points = e.type.equals("LINE") ? new String[] {"Start", "End"} : e.type.equals("CIRCLE") || e.type.equals("ARC")
                ? new String[] {"Center"} : e.type.equals("LWPOLYLINE") ? new String[0] : new String[] {"Position"};
        for (String p : points) for (int a = 0; a < 3; a++) {
            int code = (p.equals("End") || aligned ? 11 : 10) + a * 10;
            out.put(p + " " + "XYZ".charAt(a), field(p + " " + "XYZ".charAt(a), "Geometry", "length", e.d(code, 0)));
        }
        if (e.type.equals("CIRCLE") || e.type.equals("ARC")) out.put("Radius", field("Radius", "Geometry", "length", e.d(40, 0)).put("min", 1e-9));
        if (e.type.equals("ARC")) {
            out.put("Start angle", field("Start angle", "Geometry", "angle", Math.toRadians(e.d(50, 0))));
            out.put("End angle", field("End angle", "Geometry", "angle", Math.toRadians(e.d(51, 0))));
        }
        if (e.type.equals("TEXT") || e.type.equals("MTEXT")) {
            boolean m = e.type.equals("MTEXT");
            out.put("Text", field("Text", "Text", m ? "multiline" : "text", m ? e.text().replace("\\P", "\n") : e.text()).put("maxLength", 65536));
            out.put("Text height", field("Text height", "Text", "length", e.d(40, 1)).put("min", 1e-9));
            out.put("Rotation", field("Rotation", "Text", "angle", Math.toRadians(rotation(e))));
            if (!m) out.put("Width factor", field("Width factor", "Text", "number", e.d(41, 1)).put("min", 0.01).put("max", 100));
        }
        if (e.type.equals("INSERT")) {
            out.put("Rotation", field("Rotation", "Geometry", "angle", Math.toRadians(e.d(50, 0))));
            for (int a = 0; a < 3; a++)
                out.put("Scale " + "XYZ".charAt(a), field("Scale " + "XYZ".charAt(a), "Geometry", "number", e.d(41 + a, 1)));
        }
        if (e.type.equals("LWPOLYLINE")) {
            out.put("Closed", field("Closed", "Misc", "bool", ((int) e.d(70, 0) & 1) != 0));
            ArrayList<double[]> v = vertices(e);
            if (vertex >= 0 && vertex < v.size()) for (int a = 0; a < 2; a++)
                out.put("Vertex " + "XY".charAt(a), field("Vertex " + "XY".charAt(a), "Geometry", "length", v.get(vertex)[a]).put("vertex", vertex));
        }
        return out;
    }

    /** Fields shared by every selected record; differing values are marked mixed. */
    private static JSONArray fields(Doc doc, Edited ed, List<List<Ent>> chosen, int vertex) throws JSONException {
        LinkedHashMap<String, JSONObject> shared = null;
        for (List<Ent> rec : chosen) {
            if (rec.isEmpty()) continue;
            LinkedHashMap<String, JSONObject> own = fields(doc, rec.get(0), ed.layers, vertex);
            if (shared == null) { shared = own; continue; }
            shared.keySet().retainAll(own.keySet());
            for (Map.Entry<String, JSONObject> f : shared.entrySet())
                if (!String.valueOf(f.getValue().opt("value")).equals(String.valueOf(own.get(f.getKey()).opt("value"))))
                    f.getValue().put("mixed", true);
        }
        JSONArray out = new JSONArray();
        if (shared != null) for (JSONObject f : shared.values()) out.put(f);
        return out;
    }

    /** The SCP1 packet: the edited fields and a DXF holding only the changed objects. */
    private static byte[] render(Doc doc, Edited ed, String space, List<List<Ent>> chosen, JSONObject edit, int vertex,
            long[] seed) throws IOException, JSONException {
        HashMap<Integer, StringBuilder> replace = new HashMap<>(), append = new HashMap<>();
        java.util.HashSet<Integer> keep = new java.util.HashSet<>();
        JSONArray renderKeys = new JSONArray();
        Edited patched = new Edited();
        patched.data = ed.data; patched.layers = ed.layers;
        @SuppressWarnings("unchecked") List<Ent>[] recs = new List[ed.recs.length];
        patched.recs = recs;
        for (int o = 0; o < ed.recs.length; o++) {
            if (ed.recs[o] == null) continue;
            int index = chosen.indexOf(ed.recs[o]);
            recs[o] = new ArrayList<>();
            for (Ent e : ed.recs[o]) recs[o].add(index >= 0 ? e.copy() : e);
            if (index < 0) continue;
            keep.add(o);
            for (Ent e : recs[o]) patch(e, edit);
            if (recs[o].get(0).s(5) == null) recs[o].get(0).set(5, Long.toHexString(seed[0]++).toUpperCase(Locale.ROOT));
        }
        for (List<Ent> rec : chosen) {
            int o = Arrays.asList(ed.recs).indexOf(rec);
            renderKeys.put(recs[o].get(0).s(5).trim());
        }
        for (Ent e : doc.ents) replace.computeIfAbsent(e.from, x -> new StringBuilder());
        place(doc, patched, space, replace, append, keep, ed.layers);
        byte[] drawing = emit(doc, replace, append, ed.layers, seed);
        byte[] json = new JSONObject().put("version", 1).put("fields", fields(doc, patched, keepOrder(recs, chosen, ed), vertex))
                .put("renderSpace", space).put("renderKeys", renderKeys).toString().getBytes(StandardCharsets.UTF_8);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x53435031); out.writeInt(json.length); out.write(json); out.write(drawing);
        return bytes.toByteArray();
    }

    private static List<List<Ent>> keepOrder(List<Ent>[] recs, List<List<Ent>> chosen, Edited ed) {
        List<List<Ent>> out = new ArrayList<>();
        for (List<Ent> rec : chosen) out.add(recs[Arrays.asList(ed.recs).indexOf(rec)]);
        return out;
    }

}
