// Stands in for the native CAD library libzaldalix (the native methods of NativeCad) under
// Robolectric. It reads and writes plain ASCII DXF: model space and the layouts the file names,
// the LAYER table, blocks, and LINE, CIRCLE, ARC, LWPOLYLINE, TEXT, MTEXT and INSERT entities.
// DWG needs the native library: DWG input or output is refused with an IOException.
package bg.zaldalix.viewer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeCad.class)
public class ShadowNativeCad {
	static final String DWG_REFUSED = "DWG drawings need the native CAD library (libzaldalix), which is not available here.";
	private static final List<String> TYPES = Arrays.asList("LINE", "CIRCLE", "ARC", "LWPOLYLINE", "TEXT", "MTEXT", "INSERT");
	private static final int HIDDEN = LayerEditor.OFF | LayerEditor.FROZEN;
	/** Parsed drawings by path, size and time: the stand-in's property cache. */
	private static final LinkedHashMap<String, Doc> CACHE = new LinkedHashMap<>();

	/**
	 * Replaces NativeCad's static initializer with an empty body, so whatever that initializer
	 * does is skipped under Robolectric.
	 */
	@Implementation protected static void __staticInitializer__() {}

	@Implementation public static DrawingData read(String path, NativeCad.Progress progress,
			NativeCad.Resolver resolver) throws IOException {
		return readConfigured(path, progress, resolver, "0", null);
	}

	/** The fourth argument is the space id, the fifth the LayerEditor states, as for readThumbnail. */
	@Implementation public static DrawingData readConfigured(String path, NativeCad.Progress progress,
			NativeCad.Resolver resolver, String space, String[] states) throws IOException {
		// Progress is reported only at 0 and at 100, with no steps in between.
		if (progress != null) progress.progress(0, "read");
		Doc doc = doc(path), shown = doc;
		ArrayList<Block> xrefs = new ArrayList<>();
		for (Block k : doc.blocks.values()) if ((k.flags & 4) != 0) xrefs.add(k);
		int[] flags = new int[xrefs.size()];
		for (int i = 0; i < flags.length; i++) {
			Block k = xrefs.get(i);
			String found = resolver == null ? "" : resolver.resolve(k.path, path);
			flags[i] = (found == null || found.isEmpty() ? 0 : 1) | ((k.flags & 8) != 0 ? 4 : 0);
			if ((flags[i] & 1) == 0) continue;
			// A loaded xref's block holds the model space of the file found, in a copy of the cached drawing.
			if (shown == doc) shown = doc.forReading();
			Block loaded = k.copy();
			try { loaded.ents.addAll(own(doc(found), "0")); }
			catch (IOException unreadable) { continue; } // a DWG xref needs the native library: its block stays empty
			shown.blocks.put(up(k.name), loaded);
		}
		DrawingData data = load(path, shown, space, states);
		// The xref blocks as the drawing's references: Loaded when the resolver finds the file, overlay by flag 8.
		String[] empty = new String[flags.length];
		Arrays.fill(empty, "");
		data.configureReferences(xrefs.stream().map(k -> k.name).toArray(String[]::new),
				xrefs.stream().map(k -> k.path).toArray(String[]::new), empty, flags);
		if (progress != null) progress.progress(100, "read");
		return data;
	}

	/**
	 * Always throws: this stub never builds a mesh view, so callers only ever reach their
	 * IOException path.
	 */
	@Implementation public static DrawingData readMeshView(String path, float[] mvp, String space, String[] states)
			throws IOException { throw new IOException("Large meshes need the native CAD library (libzaldalix)."); }

	@Implementation public static DrawingData readPropertyRender(String path, NativeCad.Resolver resolver, String space,
			String[] states) throws IOException { return readConfigured(path, null, resolver, space, states); }

	/**
	 * Thumbnails and property renders are full readConfigured reads here, only without a progress
	 * callback.
	 */
	@Implementation public static DrawingData readThumbnail(String path, NativeCad.Resolver resolver, String space,
			String[] states) throws IOException { return readConfigured(path, null, resolver, space, states); }

	@Implementation public static void clearPropertyCache() { synchronized (CACHE) { CACHE.clear(); } }

	@Implementation public static String propertyCacheInfo() { synchronized (CACHE) { return CACHE.size() + " cached drawing(s)"; } }

	/**
	 * The budget of 0 passed here makes no difference, since writeCadWithBudget ignores both the
	 * budget and the codec path.
	 */
	@Implementation public static void writeCad(String source, String output, String plan, String codec, String mode)
			throws IOException { writeCadWithBudget(source, output, plan, codec, mode, 0); }

	/** Arguments as callers pass them: source, output, plan JSON, codec path, mode, budget. */
	@Implementation public static void writeCadWithBudget(String source, String output, String planJson,
			String codec, String mode, long budget) throws IOException {
		// Only the dxf, properties and property-update modes are produced; dwg is refused before
		// the source is read, and any other mode gets an IOException.
		if ("dwg".equals(mode)) throw new IOException(DWG_REFUSED);
		Doc doc = doc(source);
		byte[] result;
		try {
			JSONObject plan = new JSONObject(planJson);
			long[] seed = {doc.seed};
			if ("dxf".equals(mode)) {
				result = dxf(doc, source, plan, seed);
			} else if ("properties".equals(mode) || "property-update".equals(mode)) {
				JSONObject selection = plan.getJSONObject("selection");
				String space = selection.optString("space", "0");
				Edited ed = edited(doc, source, plan, space, seed);
				JSONArray keys = selection.getJSONArray("keys");
				HashMap<String, Integer> at = owners(ed.data);
				List<Integer> chosen = new ArrayList<>();
				for (int i = 0; i < keys.length(); i++) {
					Integer owner = at.get(keys.getString(i));
					if (owner == null || ed.data.deletedOwners.get(owner) || ed.recs[owner] == null)
						throw new IOException("Selected objects are locked or unavailable.");
					chosen.add(owner);
				}
				int vertex = selection.optInt("vertex", 0);
				result = "properties".equals(mode) ? new JSONObject().put("version", 1)
						.put("fields", fields(doc, ed, chosen, vertex)).toString().getBytes(StandardCharsets.UTF_8)
						: render(doc, ed, space, chosen, plan.getJSONObject("propertyEdit"), vertex, seed);
			} else throw new IOException("Unsupported drawing operation: " + mode);
		} catch (JSONException | IllegalArgumentException error) {
			throw new IOException("Invalid drawing request: " + error.getMessage(), error);
		}
		try (FileOutputStream out = new FileOutputStream(output)) { out.write(result); }
	}

	/**
	 * Always false: no large DXF is prepared here, and none of the arguments is used.
	 */
	@Implementation public static boolean prepareLargeDxf(String cadPath, String dxfPath,
			NativeCad.Progress progress) { return false; }

	// ---- model ------------------------------------------------------------------------------

	/** One group code and its value. */
	static final class G {
		final int c; String v;
		G(int c, String v) { this.c = c; this.v = v; }
	}

	/** An entity: its group pairs after the type, and the token range it came from. */
	static final class Ent {
		String type, space; int from = -1, to = -1;
		ArrayList<G> g = new ArrayList<>();

		String s(int c) { for (G x : g) if (x.c == c) return x.v; return null; }
		String t(int c) { String v = s(c); return v == null ? "" : v.trim(); }
		double d(int c) { return d(c, 0); }
		double d(int c, double fallback) { String v = s(c); return v == null ? fallback : num(v); }
		double[] p(int c) { return new double[] {d(c), d(c + 10), d(c + 20)}; }
		boolean is(String... types) { return Arrays.asList(types).contains(type); }
		/** The code of a text's anchor: the alignment point for a non-default TEXT alignment. */
		int at() { return is("TEXT") && (d(72) != 0 || d(73) != 0) ? 11 : 10; }
		Ent copy() {
			Ent e = new Ent(); e.type = type; e.space = space; e.from = from; e.to = to;
			for (G x : g) e.g.add(new G(x.c, x.v));
			return e;
		}
		Ent add(int c, Object v) { g.add(new G(c, v instanceof Double ? number((Double) v) : String.valueOf(v))); return this; }
		void set(int c, String v) {
			for (G x : g) if (x.c == c) { x.v = v; return; }
			int at = c == 5 ? 0 : g.size();
			if (c == 62 || c == 420 || c == 6 || c == 370) for (int i = 0; i < g.size(); i++) if (g.get(i).c == 8) at = i + 1;
			g.add(at, new G(c, v));
		}
		void remove(int... codes) { for (int c : codes) g.removeIf(x -> x.c == c); }
		String text() {
			StringBuilder b = new StringBuilder();
			for (G x : g) if (x.c == 3) b.append(x.v);
			return b.append(s(1) == null ? "" : s(1)).toString();
		}
		String layer() { return t(8).isEmpty() ? "0" : t(8); }
	}

	static final class Layer {
		String id, name, type = "Continuous"; int flags = LayerEditor.PLOT, color = -8; double weight = -1;
		Layer(String id, String name) { this.id = id; this.name = name; }
		Layer copy() { Layer l = new Layer(id, name); l.type = type; l.flags = flags; l.color = color; l.weight = weight; return l; }
	}

	static final class Block {
		String id, name, record, path; int flags, end; double[] base;
		final ArrayList<Ent> ents = new ArrayList<>();
		/** The block without its entities. */
		Block copy() {
			Block k = new Block(); k.id = id; k.name = name; k.record = record; k.path = path; k.flags = flags; k.end = end; k.base = base;
			return k;
		}
	}

	static final class Space {
		String id, name, record; int end = -1, tab; boolean paper; double[] limits; float[] size;
	}

	static final class Doc {
		final ArrayList<G> t = new ArrayList<>();
		String clayer = "0", guid = "";
		int clayerToken = -1, seedToken = -1, layerFrom = -1, layerTo = -1, eof = -1, entitiesEnd = -1, firstSection = -1;
		int headerEnd = -1, layerCount = -1;
		String layerTable = "0";
		long seed = 1;
		final ArrayList<Layer> layers = new ArrayList<>();
		final LinkedHashMap<String, Block> blocks = new LinkedHashMap<>();
		final HashMap<String, String> fonts = new HashMap<>(), records = new HashMap<>();
		final ArrayList<String> ltypes = new ArrayList<>();
		final ArrayList<Ent> ents = new ArrayList<>();
		final ArrayList<Space> spaces = new ArrayList<>();

		/** A copy with what load reads (not what the writer needs), its blocks in a map of its own. */
		Doc forReading() {
			Doc d = new Doc();
			d.clayer = clayer; d.guid = guid;
			d.layers.addAll(layers); d.blocks.putAll(blocks); d.fonts.putAll(fonts); d.ents.addAll(ents); d.spaces.addAll(spaces);
			return d;
		}
	}

	static double num(String v) {
		try { return Double.parseDouble(v.trim()); } catch (NumberFormatException e) { return 0; }
	}

	/** Whether a group code holds a number (the DXF reference's real and integer ranges). */
	private static boolean numeric(int c) {
		return c >= 10 && c <= 99 || c >= 110 && c <= 179 || c >= 210 && c <= 289 || c >= 370 && c <= 389 || c >= 400 && c <= 409
				|| c >= 420 && c <= 429 || c >= 440 && c <= 469 || c >= 1010 && c <= 1071;
	}

	private static long hex(String v) {
		try { return Long.parseLong(v.trim(), 16); } catch (NumberFormatException e) { return 0; }
	}

	private static String hexColor(int rgb) { return String.format(Locale.ROOT, "#%06X", rgb & 0xFFFFFF); }

	private static String up(String v) { return v.toUpperCase(Locale.ROOT); }

	static String number(double value) { return String.format(Locale.ROOT, "%.15g", Math.abs(value) < 1e-12 ? 0 : value); }

	static int rgb(int color) { return color < 0 ? CadText.aci(-color - 1) : color; }

	private static double sweep(double start, double end) { double s = (end - start) % 360; return s <= 0 ? s + 360 : s; }

	/** Degrees; an MTEXT's direction vector wins over its angle. */
	private static double rotation(Ent e) {
		return e.is("MTEXT") && e.s(11) != null ? Math.toDegrees(Math.atan2(e.d(21), e.d(11, 1))) : e.d(50);
	}

	// ---- reading ----------------------------------------------------------------------------

	static Doc doc(String path) throws IOException {
		File file = new File(path);
		byte[] head = new byte[18];
		int n;
		try (InputStream in = new FileInputStream(file)) { n = Math.max(0, in.read(head)); }
		String start = new String(head, 0, n, StandardCharsets.ISO_8859_1);
		// A DWG file begins with an "AC" version string, so any file with that prefix is refused,
		// as is binary DXF on the next line; only ASCII DXF is parsed.
		if (start.startsWith("AC")) throw new IOException(DWG_REFUSED);
		if (start.startsWith("AutoCAD Binary DXF")) throw new IOException("Binary DXF needs the native CAD library (libzaldalix).");
		// A drawing is cached by its absolute path, size and modification time, so a rewritten
		// file is parsed again; beyond 8 entries the earliest inserted is dropped.
		String key = file.getAbsolutePath() + ":" + file.length() + ":" + file.lastModified();
		synchronized (CACHE) { if (CACHE.containsKey(key)) return CACHE.get(key); }
		Doc doc = parse(file);
		synchronized (CACHE) {
			CACHE.put(key, doc);
			if (CACHE.size() > 8) CACHE.remove(CACHE.keySet().iterator().next());
		}
		return doc;
	}

	private static Doc parse(File file) throws IOException {
		Doc doc = new Doc();
		ArrayList<G> t = doc.t;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			int line = 0;
			for (String code; (code = in.readLine()) != null; ) {
				line++;
				if (code.trim().isEmpty()) continue;
				String value = in.readLine();
				int c;
				try { c = Integer.parseInt(code.trim()); }
				catch (NumberFormatException e) { throw new IOException("Not an ASCII DXF drawing"); }
				if (value == null) throw new IOException("The drawing is cut off after line " + line + ".");
				line++;
				if (numeric(c)) try { Double.parseDouble(value.trim()); }
				catch (NumberFormatException e) { throw new IOException("Line " + line + " holds \"" + value.trim() + "\" where group code " + c + " needs a number."); }
				t.add(new G(c, value));
			}
		}
		if (t.isEmpty()) throw new IOException("The file is empty.");
		String section = "", table = "";
		Block block = null;
		ArrayList<Space> layouts = new ArrayList<>();
		for (int i = 0, j; i < t.size(); i = j) {
			for (j = i + 1; j < t.size() && t.get(j).c != 0; ) j++;
			String type = t.get(i).c == 0 ? t.get(i).v.trim() : "";
			Ent e = new Ent(); e.type = type; e.from = i; e.to = j;
			for (int k = i + 1; k < j; k++) e.g.add(t.get(k));
			if (e.s(5) != null) doc.seed = Math.max(doc.seed, hex(e.s(5)) + 1);
			if (type.equals("SECTION")) {
				section = e.t(2);
				if (doc.firstSection < 0 && !section.equals("HEADER") && !section.equals("CLASSES")) doc.firstSection = i;
				if (section.equals("HEADER")) for (int k = i + 1; k + 1 < j; k++) {
					String name = t.get(k).c == 9 ? t.get(k).v.trim() : "", value = t.get(k + 1).v.trim();
					if (name.equals("$CLAYER")) { doc.clayerToken = k + 1; doc.clayer = value; }
					if (name.equals("$HANDSEED")) { doc.seedToken = k + 1; doc.seed = Math.max(doc.seed, hex(value)); }
					if (name.equals("$FINGERPRINTGUID")) doc.guid = value;
				}
			} else if (type.equals("ENDSEC")) {
				if (section.equals("ENTITIES")) doc.entitiesEnd = i;
				if (section.equals("HEADER")) doc.headerEnd = i;
				section = "";
			} else if (type.equals("EOF")) {
				doc.eof = i;
			} else if (section.equals("TABLES")) {
				if (type.equals("TABLE")) {
					table = e.t(2);
					if (table.equals("LAYER")) {
						doc.layerTable = e.t(5);
						for (int k = i + 1; k < j; k++) if (t.get(k).c == 70) doc.layerCount = k;
					}
				} else if (type.equals("ENDTAB") && table.equals("LAYER") && doc.layerFrom < 0) {
					doc.layerFrom = doc.layerTo = i;
				} else if (type.equals("LAYER")) {
					if (doc.layerFrom < 0) doc.layerFrom = i;
					doc.layerTo = j;
					Layer l = new Layer(e.s(5) == null ? "layer:" + e.t(2) : e.t(5), e.t(2));
					int aci = (int) e.d(62, 7), flags = (int) e.d(70);
					l.color = e.s(420) != null ? (int) e.d(420) & 0xFFFFFF : -Math.abs(aci) - 1;
					l.flags = (aci < 0 ? LayerEditor.OFF : 0) | ((flags & 1) != 0 ? LayerEditor.FROZEN : 0)
							| ((flags & 4) != 0 ? LayerEditor.LOCK : 0) | (e.d(290, 1) != 0 ? LayerEditor.PLOT : 0);
					if (e.s(6) != null) l.type = e.t(6);
					l.weight = e.d(370, -3) < 0 ? -1 : e.d(370) / 100;
					doc.layers.add(l);
				} else if (type.equals("LTYPE")) {
					doc.ltypes.add(e.t(2));
				} else if (type.equals("STYLE")) {
					doc.fonts.put(up(e.t(2)), e.t(3).isEmpty() ? null : e.t(3));
				} else if (type.equals("BLOCK_RECORD")) {
					doc.records.put(up(e.t(2)), e.t(5));
				}
			} else if (section.equals("BLOCKS") && type.equals("BLOCK")) {
				block = new Block();
				block.name = e.t(2);
				block.id = e.s(5) == null ? "block:" + block.name : e.t(5);
				block.record = e.t(330);
				block.flags = (int) e.d(70);
				block.path = e.t(1);
				block.base = e.p(10);
				doc.blocks.put(up(block.name), block);
			} else if (section.equals("BLOCKS") && type.equals("ENDBLK")) {
				if (block != null) block.end = i;
				block = null;
			} else if (section.equals("OBJECTS") && type.equals("LAYOUT")) {
				Space s = new Space();
				s.id = e.t(5);
				boolean layout = false;
				double[] limits = new double[4];
				for (G y : e.g) {
					if (y.c == 100) layout = y.v.trim().equals("AcDbLayout");
					if (!layout) continue;
					if (y.c == 1) s.name = y.v;
					if (y.c == 71) s.tab = (int) num(y.v);
					if (y.c == 330) s.record = y.v.trim();
					int slot = Arrays.asList(10, 20, 11, 21).indexOf(y.c);
					if (slot >= 0) limits[slot] = num(y.v);
				}
				if (limits[2] > limits[0] && limits[3] > limits[1]) s.limits = limits;
				if (e.d(44) > 0 && e.d(45) > 0) s.size = new float[] {(float) e.d(44), (float) e.d(45)};
				if (s.name != null && !s.name.equalsIgnoreCase("Model")) layouts.add(s);
			} else if (section.equals("ENTITIES") || section.equals("BLOCKS") && block != null) {
				if (type.equals("INSERT") && e.d(66) == 1) {
					while (j < t.size() && !(t.get(j).c == 0 && t.get(j).v.trim().equals("SEQEND"))) j++;
					while (++j < t.size() && t.get(j).c != 0) { }
					e.to = j;
				}
				// Entity types outside TYPES are skipped, so objects such as dimensions or hatches
				// never appear in a drawing loaded by this stub.
				if (!TYPES.contains(type)) continue;
				if (block != null) block.ents.add(e);
				else { e.space = e.d(67) == 1 ? "paper:" + e.t(330) : "0"; doc.ents.add(e); }
			}
		}
		if (doc.eof < 0) throw new IOException("The drawing is cut off: it has no EOF marker.");
		Space model = new Space();
		model.id = "0"; model.name = "Модел"; model.end = doc.entitiesEnd; model.record = doc.records.get("*MODEL_SPACE");
		doc.spaces.add(model);
		layouts.sort((a, b) -> Integer.compare(a.tab, b.tab));
		String paper = doc.records.get("*PAPER_SPACE");
		for (Space s : layouts) {
			doc.spaces.add(s);
			Block own = null;
			for (Block b : doc.blocks.values())
				if (s.record != null && (s.record.equals(b.record) || s.record.equals(doc.records.get(up(b.name))))) own = b;
			if (own == null || own.name.equalsIgnoreCase("*Paper_Space")) {
				s.paper = true; s.end = doc.entitiesEnd;
				for (Ent e : doc.ents)
					if (e.space.equals("paper:" + s.record) || s.record != null && s.record.equals(paper) && e.space.equals("paper:"))
						e.space = s.id;
			} else {
				s.end = own.end;
				for (Ent e : own.ents) { e.space = s.id; doc.ents.add(e); }
				doc.blocks.remove(up(own.name));
			}
		}
		doc.blocks.keySet().removeIf(name -> name.startsWith("*MODEL_SPACE") || name.startsWith("*PAPER_SPACE"));
		doc.ents.sort((a, b) -> Integer.compare(a.from, b.from));
		return doc;
	}

	/** The file's layers with LayerEditor states applied; deleted layers are left out. */
	static ArrayList<Layer> layers(Doc doc, String[] states) {
		ArrayList<Layer> out = new ArrayList<>();
		for (Layer l : doc.layers) out.add(l.copy());
		if (out.stream().noneMatch(l -> l.name.equals("0"))) out.add(0, new Layer("layer:0", "0"));
		boolean current = false;
		if (states != null) for (String state : states) {
			String[] p = state.split(";", -1);
			if (p.length < 6) continue;
			int flags = Integer.parseInt(p[1]);
			boolean added = (flags & LayerEditor.NEW) != 0;
			Layer layer = null;
			for (Layer l : out) if (l.id.equals(p[0]) || added && l.name.equalsIgnoreCase(unhex(p[3]))) layer = l;
			// A layer only the entities name (no LAYER record) has the id Build gives it and keeps its state.
			if (layer == null && !added && !p[0].startsWith("layer:")) continue;
			if (layer == null) out.add(layer = new Layer(p[0], ""));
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
		for (Space s : doc.spaces) if (s.id.equals(id == null || id.isEmpty() ? "0" : id)) return s;
		throw new IOException("The drawing has no space " + id);
	}

	private static ArrayList<Ent> own(Doc doc, String space) {
		ArrayList<Ent> own = new ArrayList<>();
		for (Ent e : doc.ents) if (space.equals(e.space)) own.add(e);
		return own;
	}

	static DrawingData load(String path, String spaceId, String[] states) throws IOException {
		return load(path, doc(path), spaceId, states);
	}

	static DrawingData load(String path, Doc doc, String spaceId, String[] states) throws IOException {
		Space space = space(doc, spaceId);
		ArrayList<Ent> own = own(doc, space.id);
		Build b = new Build(doc, layers(doc, states));
		int count = own.size();
		String[] objects = new String[count], keys = new String[count];
		int[] blockIndex = new int[count], locked = new int[count], gripOffsets = new int[count + 1];
		ArrayList<String> blockNames = new ArrayList<>(doc.blocks.keySet());
		java.util.BitSet hidden = new java.util.BitSet();
		for (int o = 0; o < count; o++) {
			Ent e = own.get(o);
			Layer layer = b.layer(e, null);
			b.owner = o;
			objects[o] = describe(e, layer, doc);
			keys[o] = e.t(5).isEmpty() ? "entity:" + e.from : e.t(5);
			blockIndex[o] = e.is("INSERT") ? blockNames.indexOf(up(e.t(2))) : -1;
			locked[o] = (layer.flags & LayerEditor.LOCK) != 0 ? 1 : 0;
			b.uses[b.layers.indexOf(layer)]++;
			boolean shown = (layer.flags & HIDDEN) == 0;
			hidden.set(o, !shown);
			if (shown) {
				b.ent(e, new double[] {1, 0, 0, 1, 0, 0, 1, 0}, null, -8, "Continuous", -1, 0);
				if (e.is("LINE")) { b.grips.add(e.p(10)); b.grips.add(e.p(11)); }
				if (e.is("TEXT", "MTEXT", "INSERT")) b.grips.add(e.p(e.at()));
				if (e.is("LWPOLYLINE")) for (double[] v : vertices(e)) b.grips.add(v[0], v[1], e.d(38));
			}
			gripOffsets[o + 1] = b.grips.n;
			b.bases.add(shown && e.is("INSERT") ? e.p(10) : new double[] {Double.NaN, Double.NaN, Double.NaN});
		}
		DrawingData data = b.finish(space, count + " objects", objects);
		// Objects on off or frozen layers keep their keys but have no geometry and can't be picked.
		data.hiddenPastedOwners.or(hidden);
		data.configureObjectKeys(keys);
		data.configureGrips(b.local(b.grips, 3), gripOffsets);
		int s = doc.spaces.size(), n = b.layers.size(), blocks = doc.blocks.size();
		String[] spaceIds = new String[s], spaceNames = new String[s];
		for (int i = 0; i < s; i++) { spaceIds[i] = doc.spaces.get(i).id; spaceNames[i] = doc.spaces.get(i).name; }
		float[] weights = new float[n];
		for (int i = 0; i < n; i++) weights[i] = (float) b.layers.get(i).weight;
		String[] types = b.layers.stream().map(l -> l.type).toArray(String[]::new);
		data.configureCatalog(spaceIds, spaceNames, space.id, b.layers.stream().map(l -> l.id).toArray(String[]::new),
				b.layers.stream().map(l -> l.name).toArray(String[]::new), b.layers.stream().map(l -> "").toArray(String[]::new),
				b.layers.stream().mapToInt(l -> l.flags).toArray(), b.layers.stream().mapToInt(l -> l.color).toArray(),
				b.local(b.bases, 3), locked, data.allBounds, data.fitBounds);
		data.configureLayerEditor(types, weights, Arrays.copyOf(b.uses, n), data.lineAppearance);
		String[] blockIds = new String[blocks], blockLabels = new String[blocks];
		int[] stats = new int[blocks * 3], previewFlags = new int[blocks];
		float[][] previews = new float[blocks][];
		ArrayList<Ent> all = new ArrayList<>(doc.ents);
		int at = 0;
		for (Block k : doc.blocks.values()) {
			blockIds[at] = k.id; blockLabels[at] = k.name;
			all.addAll(k.ents);
			stats[at * 3] = k.ents.size();
			stats[at * 3 + 2] = (k.name.startsWith("*") ? BlockLibraryMenus.ANONYMOUS : 0)
					| ((k.flags & 4) != 0 ? BlockLibraryMenus.XREF : 0) | ((k.flags & 8) != 0 ? BlockLibraryMenus.OVERLAY : 0);
			Build p = new Build(doc, b.layers);
			for (Ent e : k.ents) p.ent(e, new double[] {1, 0, 0, 1, -k.base[0], -k.base[1], 1, -k.base[2]}, null, -8, "Continuous", -1, 1);
			int lines = Math.min(p.lines.n / 11, 4096);
			float[] q = previews[at] = new float[lines * 5];
			for (int i = 0; i < lines * 5; i++) q[i] = (float) p.lines.v[i / 5 * 11 + new int[] {0, 1, 3, 4, 6}[i % 5]];
			previewFlags[at++] = lines == 0 ? 4 : p.texts.isEmpty() ? 0 : 1;
		}
		for (Ent e : all) if (e.is("INSERT") && blockNames.contains(up(e.t(2)))) stats[blockNames.indexOf(up(e.t(2))) * 3 + 1]++;
		data.configureBlockLibrary(blockIds, blockLabels, stats, blockIndex);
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

	/** LWPOLYLINE vertices as x, y, bulge. */
	static ArrayList<double[]> vertices(Ent e) {
		ArrayList<double[]> out = new ArrayList<>();
		for (G x : e.g) {
			if (x.c == 10) out.add(new double[] {num(x.v), 0, 0});
			else if ((x.c == 20 || x.c == 42) && !out.isEmpty()) out.get(out.size() - 1)[x.c == 20 ? 1 : 2] = num(x.v);
		}
		return out;
	}

	/** The object text the project reads: the type, then Key: value lines in world units. */
	static String describe(Ent e, Layer layer, Doc doc) {
		StringBuilder b = new StringBuilder(e.type);
		line(b, "Handle", e.t(5));
		line(b, "Layer", layer.name);
		int aci = (int) e.d(62, 256);
		line(b, "Color", e.s(420) != null ? hexColor((int) e.d(420))
				: aci == 256 ? "ByLayer" : aci == 0 ? "ByBlock" : hexColor(CadText.aci(aci)));
		String type = e.s(6) == null ? "ByLayer" : e.t(6);
		line(b, "Linetype", type.equalsIgnoreCase("BYLAYER") ? "ByLayer" : type.equalsIgnoreCase("BYBLOCK") ? "ByBlock" : type);
		double w = e.d(370, -1), r = e.d(40);
		line(b, "Lineweight", w == -1 ? "ByLayer" : w == -2 ? "ByBlock" : w < 0 ? "Default" : String.format(Locale.ROOT, "%.2f mm", w / 100));
		if (e.is("LINE")) {
			xyz(b, "Start", e.p(10));
			xyz(b, "End", e.p(11));
			double dx = e.d(11) - e.d(10), dy = e.d(21) - e.d(20), dz = e.d(31) - e.d(30);
			line(b, "Length", number(Math.sqrt(dx * dx + dy * dy + dz * dz)));
			line(b, "Angle", number((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360) + " deg");
		} else if (e.is("CIRCLE", "ARC")) {
			xyz(b, "Center", e.p(10));
			line(b, "Radius", number(r));
			if (e.is("CIRCLE")) {
				line(b, "Diameter", number(2 * r));
				line(b, "Circumference", number(2 * Math.PI * r));
				line(b, "Area", number(Math.PI * r * r));
			} else {
				line(b, "Start angle", number(e.d(50)) + " deg");
				line(b, "End angle", number(e.d(51)) + " deg");
				line(b, "Arc length", number(r * Math.toRadians(sweep(e.d(50), e.d(51)))));
			}
		} else if (e.is("LWPOLYLINE")) {
			ArrayList<double[]> v = vertices(e);
			boolean closed = ((int) e.d(70) & 1) != 0;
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
		} else if (e.is("TEXT", "MTEXT")) {
			line(b, "Text", e.text().replace("\n", "\\P"));
			String style = e.s(7) == null ? "Standard" : e.t(7), font = doc.fonts.get(up(style));
			line(b, "Style", style);
			if (font != null) line(b, "Font", font);
			line(b, "Text height", number(r));
			line(b, "Rotation", number(rotation(e)) + " deg");
			if (e.is("TEXT")) line(b, "Width factor", number(e.d(41, 1)));
			xyz(b, "Position", e.p(e.at()));
		} else if (e.is("INSERT")) {
			line(b, "Block", e.t(2));
			xyz(b, "Position", e.p(10));
			for (int a = 0; a < 3; a++) line(b, "Scale " + "XYZ".charAt(a), number(e.d(41 + a, 1)));
			line(b, "Rotation", number(e.d(50)) + " deg");
			b.append("\nБазова точка: X=").append(number(e.d(10))).append(", Y=").append(number(e.d(20)))
					.append(", Z=").append(number(e.d(30)));
		}
		return b.toString();
	}

	private static void line(StringBuilder b, String key, String value) { b.append('\n').append(key).append(": ").append(value); }

	private static void xyz(StringBuilder b, String label, double[] p) {
		for (int a = 0; a < 3; a++) line(b, label + " " + "XYZ".charAt(a), number(p[a]));
	}

	/** A growable double array. */
	static final class D {
		double[] v = new double[64]; int n;
		void add(double... values) {
			if (n + values.length > v.length) v = Arrays.copyOf(v, Math.max(v.length * 2, n + values.length));
			System.arraycopy(values, 0, v, n, values.length); n += values.length;
		}
	}

	/**
	 * Collects world geometry per owner, then builds the DrawingData in local coordinates. A
	 * transform m is x' = m0 x + m1 y + m4, y' = m2 x + m3 y + m5, z' = m6 z + m7. Lines hold 11
	 * values: two points, rgb, adaptive, owner, weight and pattern.
	 */
	static final class Build {
		final Doc doc; final List<Layer> layers; final int[] uses;
		final D lines = new D(), curves = new D(), text = new D(), layout = new D(), grips = new D(), bases = new D();
		final ArrayList<String> texts = new ArrayList<>(), fonts = new ArrayList<>();
		final ArrayList<Integer> styles = new ArrayList<>(), flags = new ArrayList<>(), ranges = new ArrayList<>();
		int owner;
		double cx, cy, cz, scale = 1;

		Build(Doc doc, List<Layer> layers) { this.doc = doc; this.layers = layers; uses = new int[layers.size() + 256]; }

		/** The entity's layer after states; layer 0 inside a block takes the insert's. */
		Layer layer(Ent e, Layer parent) {
			String name = e.layer();
			if (parent != null && name.equals("0")) return parent;
			String id = "layer:" + name;
			for (Layer l : doc.layers) if (l.name.equalsIgnoreCase(name)) { id = l.id; break; }
			for (Layer l : layers) if (l.id.equals(id)) return l;
			Layer l = new Layer(id, name);
			layers.add(l);
			return l;
		}

		void ent(Ent e, double[] m, Layer parent, int parentColor, String parentType, double parentWeight, int depth) {
			Layer layer = layer(e, parent);
			if (depth > 0 && (layer.flags & HIDDEN) != 0) return;
			int aci = (int) e.d(62, 256);
			int color = e.s(420) != null ? (int) e.d(420) & 0xFFFFFF : aci == 256 ? layer.color : aci == 0 ? parentColor : -Math.abs(aci) - 1;
			String type = e.s(6) == null || e.t(6).equalsIgnoreCase("BYLAYER") ? layer.type
					: e.t(6).equalsIgnoreCase("BYBLOCK") ? parentType : e.t(6);
			double w = e.d(370, -1), weight = w == -1 ? layer.weight : w == -2 ? parentWeight : w < 0 ? -1 : w / 100;
			int rgb = rgb(color);
			double[] style = {rgb, color == -8 ? 1 : 0, weight, LayerEditor.pattern(type)};
			if (e.is("LINE")) line(m, e.p(10), e.p(11), style);
			else if (e.is("CIRCLE")) curve(m, e.p(10), e.d(40), 0, Math.PI * 2, style);
			else if (e.is("ARC")) curve(m, e.p(10), e.d(40), Math.toRadians(e.d(50)), Math.toRadians(sweep(e.d(50), e.d(51))), style);
			else if (e.is("LWPOLYLINE")) {
				ArrayList<double[]> v = vertices(e);
				double h = e.d(38);
				for (int i = 0; i + 1 < v.size() + ((int) e.d(70) & 1); i++) {
					double[] p = v.get(i), q = v.get((i + 1) % v.size());
					if (p[2] == 0) { line(m, new double[] {p[0], p[1], h}, new double[] {q[0], q[1], h}, style); continue; }
					// A bulge is the tangent of a quarter of the arc's signed angle.
					double angle = 4 * Math.atan(p[2]), chord = Math.hypot(q[0] - p[0], q[1] - p[1]);
					double radius = chord / (2 * Math.sin(Math.abs(angle) / 2)), sag = radius * Math.cos(angle / 2) * Math.signum(p[2]);
					double ox = (p[0] + q[0]) / 2 - (q[1] - p[1]) / chord * sag, oy = (p[1] + q[1]) / 2 + (q[0] - p[0]) / chord * sag;
					curve(m, new double[] {ox, oy, h}, radius, Math.atan2(p[1] - oy, p[0] - ox), angle, style);
				}
			} else if (e.is("TEXT", "MTEXT")) {
				boolean mtext = e.is("MTEXT");
				double h = e.d(40, 1), wf = mtext ? 1 : e.d(41, 1), rot = Math.toRadians(rotation(e));
				double[] p = apply(m, e.p(e.at()));
				double[] xa = linear(m, h * wf * Math.cos(rot), h * wf * Math.sin(rot)), ya = linear(m, -h * Math.sin(rot), h * Math.cos(rot));
				int just = mtext ? 0x100 | (int) e.d(71, 1) : ((int) e.d(73) << 4) | (int) e.d(72);
				text.add(p[0], p[1], p[2], xa[0], xa[1], 0, ya[0], ya[1], 0,
						(rgb >> 16 & 255) / 255.0, (rgb >> 8 & 255) / 255.0, (rgb & 255) / 255.0, just, owner);
				layout.add(mtext ? e.d(41) / h : 0, mtext ? e.d(44, 1) : 1, 0, rgb(layer.color), rgb(parentColor), h);
				texts.add(e.text());
				fonts.add(doc.fonts.get(up(e.t(7))));
				styles.add(mtext ? 4 : 0);
				flags.add(color == -8 ? 1 : 0);
			} else if (e.is("INSERT")) {
				Block k = doc.blocks.get(up(e.t(2)));
				if (k == null || depth > 16) return;
				double r = Math.toRadians(e.d(50)), sx = e.d(41, 1), sy = e.d(42, 1), sz = e.d(43, 1);
				double a = Math.cos(r) * sx, b = -Math.sin(r) * sy, c = Math.sin(r) * sx, d = Math.cos(r) * sy;
				double ex = e.d(10) - a * k.base[0] - b * k.base[1], fy = e.d(20) - c * k.base[0] - d * k.base[1];
				double[] inner = {m[0] * a + m[1] * c, m[0] * b + m[1] * d, m[2] * a + m[3] * c, m[2] * b + m[3] * d,
						m[0] * ex + m[1] * fy + m[4], m[2] * ex + m[3] * fy + m[5], m[6] * sz, m[6] * (e.d(30) - sz * k.base[2]) + m[7]};
				for (Ent child : k.ents) ent(child, inner, layer, color, type, weight, depth + 1);
			}
		}

		static double[] apply(double[] m, double[] p) {
			return new double[] {m[0] * p[0] + m[1] * p[1] + m[4], m[2] * p[0] + m[3] * p[1] + m[5], m[6] * p[2] + m[7]};
		}

		static double[] linear(double[] m, double x, double y) { return new double[] {m[0] * x + m[1] * y, m[2] * x + m[3] * y}; }

		void line(double[] m, double[] from, double[] to, double[] style) {
			double[] p = apply(m, from), q = apply(m, to);
			lines.add(p[0], p[1], p[2], q[0], q[1], q[2], style[0], style[1], owner, style[2], style[3]);
		}

		/** A curve record, plus its tessellated curve lines for previews and visual styles. */
		void curve(double[] m, double[] center, double r, double start, double span, double[] style) {
			double[] c = apply(m, center), u = linear(m, r, 0), v = linear(m, 0, r);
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

		/** World records made local: slots 0..2 are points, slots 3..8 of longer records axes. */
		float[] local(D values, int stride) {
			float[] out = new float[values.n];
			double[] center = {cx, cy, cz};
			for (int i = 0; i < values.n; i++) {
				int slot = i % stride;
				out[i] = (float) (slot < 3 ? (values.v[i] - center[slot]) / scale : stride > 3 && slot < 9 ? values.v[i] / scale : values.v[i]);
			}
			return out;
		}

		/** Local = (world − centre) / scale, with the centre and half extent of what is drawn. */
		DrawingData finish(Space space, String summary, String[] objects) {
			double[] lo = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE}, hi = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
			for (int i = 0; i < lines.n; i++) if (i % 11 < 6) bound(lo, hi, i % 11 % 3, lines.v[i]);
			for (int i = 0; i < text.n; i++) if (i % 14 < 3) bound(lo, hi, i % 14, text.v[i]);
			if (space.limits != null) for (int i = 0; i < 4; i++) bound(lo, hi, i % 2, space.limits[i]);
			if (lo[0] <= hi[0]) {
				cx = (lo[0] + hi[0]) / 2; cy = (lo[1] + hi[1]) / 2; cz = (lo[2] + hi[2]) / 2;
				scale = Math.max(Math.max(hi[0] - lo[0], hi[1] - lo[1]), hi[2] - lo[2]) / 2;
				if (!(scale > 1e-9) || !Double.isFinite(scale)) scale = 1;
			}
			int count = lines.n / 11, n = texts.size();
			float[] vertices = new float[count * 14], appearance = new float[count * 2];
			double[] center = {cx, cy, cz};
			for (int i = 0; i < count; i++) {
				double[] l = lines.v;
				int b = i * 11, rgb = (int) l[b + 6];
				for (int p = 0; p < 2; p++) {
					int o = i * 14 + p * 7;
					for (int a = 0; a < 3; a++) vertices[o + a] = (float) ((l[b + p * 3 + a] - center[a]) / scale);
					vertices[o + 3] = (l[b + 7] != 0 ? -1 : 1) * (rgb >> 16 & 255) / 255f;
					vertices[o + 4] = (rgb >> 8 & 255) / 255f;
					vertices[o + 5] = (rgb & 255) / 255f;
					vertices[o + 6] = (float) l[b + 8];
				}
				appearance[i * 2] = (float) l[b + 9];
				appearance[i * 2 + 1] = (float) l[b + 10];
			}
			int[] fontStyles = new int[n], textFlags = new int[n], r = new int[ranges.size()];
			float[] extras = new float[n * 4], widths = new float[n], textLayout = new float[layout.n];
			for (int i = 0; i < n; i++) { fontStyles[i] = styles.get(i); textFlags[i] = flags.get(i); extras[i * 4 + 2] = 1; widths[i] = 1; }
			for (int i = 0; i < r.length; i++) r[i] = ranges.get(i);
			for (int i = 0; i < textLayout.length; i++) textLayout[i] = (float) layout.v[i];
			DrawingData data = new DrawingData(vertices, new float[0], texts.toArray(new String[0]), local(text, 14),
					fonts.toArray(new String[0]), fontStyles, textLayout, objects, summary);
			data.configureWorld(cx, cy, cz, scale);
			data.configureGeometry(new float[0], local(curves, 20), r, extras);
			data.lineAppearance = appearance;
			float[] sheet = new float[0];
			if (space.limits != null) {
				D corners = new D();
				corners.add(space.limits[0], space.limits[1], 0, space.limits[2], space.limits[3], 0);
				float[] c = local(corners, 3);
				sheet = new float[] {c[0], c[1], c[3], c[4], c[0], c[1], c[3], c[4]};
			}
			data.configureDisplay(sheet, textFlags);
			data.configureTextStyleWidths(widths);
			return data;
		}

		private static void bound(double[] lo, double[] hi, int axis, double value) {
			lo[axis] = Math.min(lo[axis], value); hi[axis] = Math.max(hi[axis], value);
		}
	}

	// ---- edits ------------------------------------------------------------------------------

	/** One space read with the plan's layer states and its journal replayed, with each owner's DXF records. */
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

	/**
	 * Re-reads the space, replays its journal through DrawingEdits, then follows the replayed
	 * operations on DXF records: pastes become new records, property edits patch copies, and
	 * move, rotate and scale transform them. Deletions are read from the drawing at the end.
	 */
	@SuppressWarnings("unchecked")
	static Edited edited(Doc doc, String path, JSONObject plan, String space, long[] seed) throws IOException, JSONException {
		Edited ed = new Edited();
		String[] states = states(plan, space);
		ed.layers = layers(doc, states);
		DrawingData data = ed.data = load(path, space, states);
		ArrayList<Ent> own = own(doc, data.activeSpace);
		JSONObject edits = plan.optJSONObject("editsBySpace");
		String journal = edits == null ? "" : edits.optString(space, "");
		if (!journal.isEmpty()) DrawingEdits.replayEdits(data, journal);
		ed.recs = new List[data.objects.length];
		for (int i = 0; i < own.size(); i++) ed.recs[i] = new ArrayList<>(List.of(own.get(i).copy()));
		HashMap<String, Integer> at = owners(data);
		for (DrawingEdits.Operation op : data.editJournal) {
			double[] v = op.values;
			if (op.type == 'P') {
				for (int i = 0; i < op.keys.length; i++) {
					int owner = at.get(op.keys[i]);
					ed.recs[owner] = fromPayload(op.placement, i, data.objects[owner], doc, space, seed, ed.layers);
				}
			} else if (op.type == 'E') {
				JSONObject patch = new JSONObject(op.propertyPatch);
				for (int i = 0; i < op.keys.length; i++) {
					List<Ent> copy = new ArrayList<>();
					for (Ent e : ed.recs[at.get(op.keys[i])]) copy.add(patch(e.copy(), patch));
					ed.recs[at.get(op.placement.keys[i])] = copy;
				}
			} else if (op.type == 'M' || op.type == 'R' || op.type == 'S') {
				double angle = op.type == 'R' ? v[3] : 0, k = op.type == 'S' ? v[3] : 1, c = Math.cos(angle), s = Math.sin(angle);
				boolean move = op.type == 'M';
				double tx = move ? v[0] : v[0] - k * (c * v[0] - s * v[1]), ty = move ? v[1] : v[1] - k * (s * v[0] + c * v[1]);
				double tz = move ? v[2] : op.type == 'S' ? v[2] * (1 - k) : 0;
				for (int o = op.owners.nextSetBit(0); o >= 0; o = op.owners.nextSetBit(o + 1))
					if (ed.recs[o] != null) for (Ent e : ed.recs[o]) transform(e, c, s, k, tx, ty, tz);
			}
		}
		return ed;
	}

	/** Applies x' = k(cx − sy) + tx, y' = k(sx + cy) + ty, z' = kz + tz to one entity. */
	static void transform(Ent e, double c, double s, double k, double tx, double ty, double tz) {
		double degrees = Math.toDegrees(Math.atan2(s, c));
		boolean rotates = e.is("ARC", "TEXT", "INSERT") || e.is("MTEXT") && e.s(11) == null;
		for (int i = 0; i < e.g.size(); i++) {
			G x = e.g.get(i);
			boolean direction = e.is("MTEXT") && x.c == 11;
			if ((x.c == 10 || x.c == 11) && i + 1 < e.g.size() && e.g.get(i + 1).c == x.c + 10) {
				G y = e.g.get(i + 1);
				double px = num(x.v), py = num(y.v), kk = direction ? 1 : k;
				x.v = number(kk * (c * px - s * py) + (direction ? 0 : tx));
				y.v = number(kk * (s * px + c * py) + (direction ? 0 : ty));
				if (i + 2 < e.g.size() && e.g.get(i + 2).c == x.c + 20 && !direction) e.g.get(i + 2).v = number(k * num(e.g.get(i + 2).v) + tz);
			} else if (x.c == 38 && e.is("LWPOLYLINE")) {
				x.v = number(k * num(x.v) + tz);
			} else if (x.c == 40 || x.c == 41 && !e.is("TEXT") || x.c == 42 && e.is("INSERT") || x.c == 43) {
				x.v = number(num(x.v) * k);
			} else if (x.c == 50 && rotates || x.c == 51 && e.is("ARC")) {
				x.v = number(((num(x.v) + degrees) % 360 + 360) % 360);
			}
		}
		if (e.is("LWPOLYLINE") && e.s(38) == null && tz != 0) e.set(38, number(tz));
		if (rotates && e.s(50) == null && degrees != 0) e.set(50, number(degrees));
	}

	/** Applies a property edit {"version":1,"fields":[{name, value, vertex?}]} to one entity. */
	static Ent patch(Ent e, JSONObject edit) throws JSONException {
		JSONArray fields = edit.getJSONArray("fields");
		for (int i = 0; i < fields.length(); i++) {
			JSONObject f = fields.getJSONObject(i);
			String name = f.getString("name"), value = String.valueOf(f.get("value")), d = number(f.optDouble("value", 0));
			String angle = number(Math.toDegrees(f.optDouble("value", 0)));
			if (name.equals("Layer")) e.set(8, value);
			else if (name.equals("Color")) {
				e.remove(420, 62);
				if (value.equals("ByBlock")) e.set(62, "0");
				else if (value.startsWith("ACI ")) e.set(62, value.substring(4).trim());
				else if (value.startsWith("#")) e.set(420, Integer.toString(Integer.parseInt(value.substring(1), 16)));
			} else if (name.equals("Linetype")) e.set(6, value);
			else if (name.equals("Lineweight")) e.set(370, Integer.toString(f.getInt("value")));
			else if (name.equals("Text")) { e.remove(3); e.set(1, value.replace("\n", e.is("MTEXT") ? "\\P" : " ")); }
			else if (name.equals("Text height") || name.equals("Radius")) e.set(40, d);
			else if (name.equals("Width factor")) e.set(41, d);
			else if (name.startsWith("Scale ")) e.set(41 + "XYZ".indexOf(name.charAt(6)), d);
			else if (name.equals("Rotation")) { if (e.is("MTEXT")) e.remove(11, 21, 31); e.set(50, angle); }
			else if (name.equals("Start angle") || name.equals("End angle")) e.set(name.startsWith("S") ? 50 : 51, angle);
			else if (name.equals("Closed")) e.set(70, Integer.toString(((int) e.d(70) & ~1) | (f.optBoolean("value") ? 1 : 0)));
			else if (name.matches("(Vertex|Start|End|Center|Position) [XYZ]")) {
				int axis = "XYZ".indexOf(name.charAt(name.length() - 1));
				if (name.startsWith("Vertex")) {
					int seen = -1;
					for (G x : e.g) if ((seen += x.c == 10 ? 1 : 0) == f.optInt("vertex", 0) && x.c == 10 + axis * 10) x.v = d;
				} else {
					e.set((name.startsWith("End") ? 11 : e.at()) + axis * 10, d);
					if (name.startsWith("Position") && e.at() == 11) e.set(10 + axis * 10, d);
				}
			}
		}
		return e;
	}

	/** DXF records, in world units, for the n-th object of a pasted placement. */
	static List<Ent> fromPayload(CadClipboard.Placement placement, int n, String object, Doc doc, String space,
			long[] seed, List<Layer> layers) {
		CadClipboard.Payload p = placement.data;
		Map<String, String> values = SelectionSet.properties(object);
		String layer = values.getOrDefault("Layer", "0");
		List<Ent> out = new ArrayList<>();
		double k = p.scale;
		double[] o = {placement.x, placement.y, placement.z};
		Block block = p.insertBlockName == null ? null : doc.blocks.get(up(p.insertBlockName));
		if (block != null) {
			Ent e = entity("INSERT", layer, -1, false, space, doc, seed, layers).add(2, block.name);
			// CadClipboard.block writes the insert's scale factors into the object text.
			double[] f = new double[3];
			for (int a = 0; a < 3; a++) f[a] = num(values.getOrDefault("Scale " + "XYZ".charAt(a), "1"));
			point(e, 10, new float[3], 0, k, new double[] {o[0] + f[0] * block.base[0], o[1] + f[1] * block.base[1], o[2] + f[2] * block.base[2]});
			for (int a = 0; a < 3; a++) e.add(41 + a, snap(f[a]));
			out.add(e);
			return out;
		}
		ArrayList<Integer> chain = new ArrayList<>();
		HashSet<Integer> curveLines = new HashSet<>();
		for (int line : p.curveLines) curveLines.add(line);
		float[] l = p.lines;
		for (int i = 0; i < l.length; i += 8) if (Math.round(l[i + 7]) == n && !curveLines.contains(i / 8)) chain.add(i);
		boolean joined = chain.size() > 1;
		for (int i = 1; i < chain.size(); i++)
			joined &= Math.hypot(l[chain.get(i)] - l[chain.get(i - 1) + 3], l[chain.get(i) + 1] - l[chain.get(i - 1) + 4]) < 1e-6;
		if (!chain.isEmpty()) {
			int color = Math.round(l[chain.get(0) + 6]), first = chain.get(0), last = chain.get(chain.size() - 1);
			boolean adaptive = color < 0, closed = joined && Math.hypot(l[first] - l[last + 3], l[first + 1] - l[last + 4]) < 1e-6;
			if (joined) {
				Ent e = entity("LWPOLYLINE", layer, adaptive ? -color - 1 : color, adaptive, space, doc, seed, layers)
						.add(90, chain.size() + (closed ? 0 : 1)).add(70, closed ? 1 : 0).add(38, snap(l[first + 2] * k + o[2]));
				if (!closed) chain.add(last + 3);
				for (int i : chain) e.add(10, snap(l[i] * k + o[0])).add(20, snap(l[i + 1] * k + o[1]));
				out.add(e);
			} else for (int i : chain) {
				Ent e = entity("LINE", layer, adaptive ? -color - 1 : color, adaptive, space, doc, seed, layers);
				point(e, 10, l, i, k, o);
				point(e, 11, l, i + 3, k, o);
				out.add(e);
			}
		}
		for (int i = 0; i < p.curves.length; i += 20) {
			float[] q = p.curves;
			if (Math.round(q[i + 12]) != n) continue;
			double rot = Math.atan2(q[i + 4], q[i + 3]), sign = Math.signum(q[i + 3] * q[i + 7] - q[i + 4] * q[i + 6]);
			boolean full = Math.abs(q[i + 10]) >= Math.PI * 2 - 1e-6;
			Ent e = entity(full ? "CIRCLE" : "ARC", layer, Math.round(q[i + 11]), ((int) q[i + 13] & 2) != 0, space, doc, seed, layers);
			point(e, 10, q, i, k, o);
			e.add(40, snap(Math.hypot(q[i + 3], q[i + 4]) * k));
			if (!full) {
				double a0 = rot + sign * q[i + 9], a1 = rot + sign * (q[i + 9] + q[i + 10]);
				e.add(50, snap(Math.toDegrees(sign * q[i + 10] < 0 ? a1 : a0))).add(51, snap(Math.toDegrees(sign * q[i + 10] < 0 ? a0 : a1)));
			}
			out.add(e);
		}
		for (int i = 0; i < p.texts.length; i++) {
			float[] q = p.textData;
			int b = i * 14, just = Math.round(q[b + 12]);
			if (Math.round(q[b + 13]) != n) continue;
			int rgb = (Math.round(q[b + 9] * 255) << 16) | (Math.round(q[b + 10] * 255) << 8) | Math.round(q[b + 11] * 255);
			boolean mtext = (p.styles[i] & 4) != 0;
			Ent e = entity(mtext ? "MTEXT" : "TEXT", layer, rgb, (p.flags[i] & 1) != 0, space, doc, seed, layers);
			double h = Math.hypot(q[b + 6], q[b + 7]), w = Math.hypot(q[b + 3], q[b + 4]);
			point(e, 10, q, b, k, o);
			e.add(40, snap(h * k)).add(1, p.texts[i]).add(50, snap(Math.toDegrees(Math.atan2(q[b + 4], q[b + 3]))));
			if (mtext) e.add(71, Math.max(1, just & 0xFF));
			else {
				e.add(41, snap(h > 0 ? w / h : 1));
				if (just != 0) point(e, 11, q, b, k, o);
				if (just != 0) e.add(72, just & 15).add(73, just >> 4 & 15);
			}
			out.add(e);
		}
		return out;
	}

	/** A new entity's common part; a colour equal to its layer's is left ByLayer. */
	private static Ent entity(String type, String layer, int rgb, boolean adaptive, String space, Doc doc, long[] seed,
			List<Layer> layers) {
		Ent e = new Ent(); e.type = type; e.space = space;
		e.add(5, up(Long.toHexString(seed[0]++)));
		for (Space s : doc.spaces) if (s.id.equals(space) && s.record != null) e.add(330, s.record);
		e.add(100, "AcDbEntity");
		for (Space s : doc.spaces) if (s.id.equals(space) && s.paper) e.add(67, 1);
		e.add(8, layer);
		for (Layer l : layers)
			if (l.name.equalsIgnoreCase(layer) && (adaptive ? l.color == -8 : l.color != -8 && rgb(l.color) == rgb)) return e;
		int aci = adaptive ? 7 : -1;
		for (int i = 1; i < 256 && aci < 0 && rgb >= 0; i++) if (CadText.aci(i) == rgb) aci = i;
		return aci > 0 ? e.add(62, aci) : rgb >= 0 ? e.add(420, rgb) : e;
	}

	/** Adds a world point from payload floats: value × scale + placement. */
	private static void point(Ent e, int code, float[] values, int at, double k, double[] o) {
		for (int a = 0; a < 3; a++) e.add(code + a * 10, snap(values[at + a] * k + o[a]));
	}

	/** Pasted geometry comes as floats: its world values are rounded to a millionth. */
	private static String snap(double v) { return number(Math.round(v * 1e6) / 1e6); }

	// ---- writing ----------------------------------------------------------------------------

	/** The whole drawing with each space's edits and the active space's layer states applied. */
	private static byte[] dxf(Doc doc, String path, JSONObject plan, long[] seed) throws IOException, JSONException {
		HashMap<Integer, StringBuilder> replace = new HashMap<>(), append = new HashMap<>();
		JSONObject edits = plan.optJSONObject("editsBySpace");
		String[] states = states(plan, plan.optString("activeSpace", "0"));
		ArrayList<Layer> layers = layers(doc, states != null ? states : states(plan, "0"));
		if (edits != null) for (Iterator<String> it = edits.keys(); it.hasNext(); ) {
			String space = it.next();
			if (!edits.optString(space).isEmpty()) place(doc, edited(doc, path, plan, space, seed), space, replace, append, null, layers);
		}
		return emit(doc, replace, append, layers, seed);
	}

	private static HashMap<String, String> renames(Doc doc, List<Layer> layers) {
		HashMap<String, String> renames = new HashMap<>();
		for (Layer old : doc.layers) for (Layer l : layers) if (old.id.equals(l.id) && !old.name.equals(l.name)) renames.put(old.name, l.name);
		return renames;
	}

	/**
	 * Puts each owner's records where the writer emits them: in place of the entity they came
	 * from, or at the end of the space. With keep, only those owners are kept.
	 */
	private static void place(Doc doc, Edited ed, String space, Map<Integer, StringBuilder> replace,
			Map<Integer, StringBuilder> append, Set<Integer> keep, List<Layer> layers) throws IOException {
		Space s = space(doc, space);
		HashMap<String, String> renames = renames(doc, layers);
		for (int o = 0; o < ed.recs.length; o++) {
			if (ed.recs[o] == null) continue;
			boolean gone = ed.data.deletedOwners.get(o) || keep != null && !keep.contains(o);
			for (Ent e : ed.recs[o]) {
				if (e.from >= 0) replace.computeIfAbsent(e.from, x -> new StringBuilder());
				if (gone) continue;
				String name = renames.getOrDefault(e.layer(), e.layer());
				e.set(8, name);
				if (layers.stream().noneMatch(l -> l.name.equalsIgnoreCase(name))) layers.add(new Layer("layer:" + name, name));
				StringBuilder to = e.from >= 0 ? replace.get(e.from) : append.computeIfAbsent(s.end, x -> new StringBuilder());
				to.append("0\n").append(e.type).append('\n');
				for (G x : e.g) to.append(x.c).append('\n').append(x.v).append('\n');
			}
		}
	}

	/** The source's tokens with entities replaced, new ones appended and the LAYER table rewritten. */
	private static byte[] emit(Doc doc, Map<Integer, StringBuilder> replace, Map<Integer, StringBuilder> append,
			List<Layer> layers, long[] seed) {
		StringBuilder out = new StringBuilder(), table = new StringBuilder();
		HashMap<String, String> renames = renames(doc, layers);
		HashMap<Integer, Integer> ends = new HashMap<>();
		for (Ent e : doc.ents) ends.put(e.from, e.to);
		String current = doc.clayer;
		for (Layer l : layers) {
			if ((l.flags & LayerEditor.CURRENT) != 0) current = l.name;
			int aci = l.color < 0 ? -l.color - 1 : 7;
			table.append("0\nLAYER\n5\n").append(l.id.matches("[0-9A-Fa-f]{1,15}") ? l.id : up(Long.toHexString(seed[0]++)))
					.append("\n330\n").append(doc.layerTable).append("\n100\nAcDbSymbolTableRecord\n100\nAcDbLayerTableRecord\n2\n")
					.append(l.name).append("\n70\n").append(((l.flags & LayerEditor.FROZEN) != 0 ? 1 : 0) | ((l.flags & LayerEditor.LOCK) != 0 ? 4 : 0))
					.append("\n62\n").append((l.flags & LayerEditor.OFF) != 0 ? -aci : aci).append('\n');
			if (l.color >= 0) table.append("420\n").append(l.color).append('\n');
			table.append("6\n").append(l.type).append("\n290\n").append((l.flags & LayerEditor.PLOT) != 0 ? 1 : 0)
					.append("\n370\n").append(l.weight < 0 ? -3 : Math.round(l.weight * 100)).append('\n');
		}
		for (int i = 0; i <= doc.t.size(); i++) {
			// A file without $CLAYER gets it at the end of its HEADER, or in a HEADER of its own.
			if (doc.clayerToken < 0 && (i == doc.headerEnd || doc.headerEnd < 0 && i == 0))
				out.append(doc.headerEnd < 0 ? "0\nSECTION\n2\nHEADER\n" : "").append("9\n$CLAYER\n8\n").append(current)
						.append(doc.headerEnd < 0 ? "\n0\nENDSEC\n" : "\n");
			if ((i == doc.firstSection || doc.firstSection < 0 && i == doc.eof) && doc.layerFrom < 0)
				out.append("0\nSECTION\n2\nTABLES\n0\nTABLE\n2\nLAYER\n70\n").append(layers.size()).append('\n')
						.append(table).append("0\nENDTAB\n0\nENDSEC\n");
			if (i == doc.eof && doc.entitiesEnd < 0)
				out.append("0\nSECTION\n2\nENTITIES\n").append(append.getOrDefault(-1, new StringBuilder())).append("0\nENDSEC\n");
			if (i == doc.t.size()) break;
			if (append.containsKey(i)) out.append(append.get(i));
			if (i == doc.layerFrom || replace.containsKey(i)) {
				out.append(i == doc.layerFrom ? table : replace.get(i));
				i = (i == doc.layerFrom ? doc.layerTo : ends.get(i)) - 1;
				continue;
			}
			G x = doc.t.get(i);
			String v = i == doc.clayerToken ? current : i == doc.seedToken ? up(Long.toHexString(seed[0]))
					: i == doc.layerCount ? String.valueOf(layers.size())
					: x.c == 8 ? renames.getOrDefault(x.v.trim(), x.v) : x.v;
			out.append(x.c).append('\n').append(v).append('\n');
		}
		if (doc.eof >= doc.t.size()) out.append("0\nEOF\n");
		return out.toString().getBytes(StandardCharsets.UTF_8);
	}

	// ---- properties -------------------------------------------------------------------------

	private static JSONObject field(Map<String, JSONObject> out, String name, String group, String kind, Object value) throws JSONException {
		JSONObject f = new JSONObject().put("name", name).put("group", group).put("kind", kind).put("value", value);
		out.put(name, f);
		return f;
	}

	private static JSONArray options(List<?> labels, List<?> values) throws JSONException {
		JSONArray out = new JSONArray();
		for (int i = 0; i < labels.size(); i++) out.put(new JSONObject().put("label", labels.get(i)).put("value", values.get(i)));
		return out;
	}

	/** The editable fields of one entity, as CadProperties and PropertiesPage read them. */
	private static LinkedHashMap<String, JSONObject> fields(Doc doc, Ent e, List<Layer> layers, int vertex) throws JSONException {
		LinkedHashMap<String, JSONObject> out = new LinkedHashMap<>();
		int aci = (int) e.d(62, 256);
		field(out, "Color", "General", "color", e.s(420) != null ? hexColor((int) e.d(420))
				: aci == 256 ? "ByLayer" : aci == 0 ? "ByBlock" : "ACI " + Math.abs(aci));
		ArrayList<String> names = new ArrayList<>(), types = new ArrayList<>(List.of("ByLayer", "ByBlock", "Continuous"));
		ArrayList<String> known = new ArrayList<>(doc.ltypes);
		String layer = renames(doc, layers).getOrDefault(e.layer(), e.layer()), type = e.s(6) == null ? "ByLayer" : e.t(6);
		for (Layer l : layers) { names.add(l.name); known.add(l.type); }
		for (String t : known) if (types.stream().noneMatch(t::equalsIgnoreCase)) types.add(t);
		for (String t : types) if (t.equalsIgnoreCase(type)) type = t;
		field(out, "Layer", "General", "enum", layer).put("options", options(names, names));
		field(out, "Linetype", "General", "enum", type).put("options", options(types, types));
		ArrayList<Object> labels = new ArrayList<>(List.of("ByLayer", "ByBlock", "Default")), values = new ArrayList<>(List.of(-1, -2, -3));
		for (double w : LayerEditor.WEIGHTS)
			if (w >= 0) { labels.add(String.format(Locale.ROOT, "%.2f mm", w)); values.add((int) Math.round(w * 100)); }
		field(out, "Lineweight", "General", "enum", (int) e.d(370, -1)).put("options", options(labels, values));
		String[] points = e.is("LINE") ? new String[] {"Start", "End"} : e.is("CIRCLE", "ARC") ? new String[] {"Center"}
				: e.is("LWPOLYLINE") ? new String[0] : new String[] {"Position"};
		for (String p : points) for (int a = 0; a < 3; a++)
			field(out, p + " " + "XYZ".charAt(a), "Geometry", "length", e.d((p.equals("End") ? 11 : e.at()) + a * 10));
		if (e.is("CIRCLE", "ARC")) field(out, "Radius", "Geometry", "length", e.d(40)).put("min", 1e-9);
		if (e.is("ARC")) {
			field(out, "Start angle", "Geometry", "angle", Math.toRadians(e.d(50)));
			field(out, "End angle", "Geometry", "angle", Math.toRadians(e.d(51)));
		}
		if (e.is("TEXT", "MTEXT")) {
			field(out, "Text", "Text", e.is("MTEXT") ? "multiline" : "text", e.text().replace("\\P", "\n")).put("maxLength", 65536);
			field(out, "Text height", "Text", "length", e.d(40, 1)).put("min", 1e-9);
			field(out, "Rotation", "Text", "angle", Math.toRadians(rotation(e)));
			if (e.is("TEXT")) field(out, "Width factor", "Text", "number", e.d(41, 1)).put("min", 0.01).put("max", 100);
		}
		if (e.is("INSERT")) {
			field(out, "Rotation", "Geometry", "angle", Math.toRadians(e.d(50)));
			for (int a = 0; a < 3; a++) field(out, "Scale " + "XYZ".charAt(a), "Geometry", "number", e.d(41 + a, 1));
		}
		if (e.is("LWPOLYLINE")) {
			field(out, "Closed", "Misc", "bool", ((int) e.d(70) & 1) != 0);
			ArrayList<double[]> v = vertices(e);
			if (vertex >= 0 && vertex < v.size()) for (int a = 0; a < 2; a++)
				field(out, "Vertex " + "XY".charAt(a), "Geometry", "length", v.get(vertex)[a]).put("vertex", vertex);
		}
		return out;
	}

	/** Fields that every selected object has; differing values are marked mixed. */
	private static JSONArray fields(Doc doc, Edited ed, List<Integer> chosen, int vertex) throws JSONException {
		LinkedHashMap<String, JSONObject> shared = null;
		for (int o : chosen) {
			if (ed.recs[o].isEmpty()) continue;
			LinkedHashMap<String, JSONObject> own = fields(doc, ed.recs[o].get(0), ed.layers, vertex);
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

	/** The SCP1 packet: the edited objects' fields, then a DXF that holds only them, keyed by renderKeys. */
	private static byte[] render(Doc doc, Edited ed, String space, List<Integer> chosen, JSONObject edit, int vertex,
			long[] seed) throws IOException, JSONException {
		HashMap<Integer, StringBuilder> replace = new HashMap<>(), append = new HashMap<>();
		JSONArray renderKeys = new JSONArray();
		for (int o : chosen) {
			List<Ent> copy = new ArrayList<>();
			for (Ent e : ed.recs[o]) copy.add(patch(e.copy(), edit));
			if (copy.get(0).s(5) == null) copy.get(0).set(5, up(Long.toHexString(seed[0]++)));
			renderKeys.put(copy.get(0).t(5));
			ed.recs[o] = copy;
		}
		for (Ent e : doc.ents) replace.put(e.from, new StringBuilder());
		place(doc, ed, space, replace, append, new HashSet<>(chosen), ed.layers);
		byte[] json = new JSONObject().put("version", 1).put("fields", fields(doc, ed, chosen, vertex)).put("renderSpace", space)
				.put("renderKeys", renderKeys).toString().getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// DataOutputStream writes both ints big-endian: a four-byte tag, then the JSON length,
		// then the JSON, then the DXF bytes with nothing after them.
		out.writeInt(0x53435031); out.writeInt(json.length); out.write(json); out.write(emit(doc, replace, append, ed.layers, seed));
		return bytes.toByteArray();
	}
}
