/*
 * Copies a selection of drawing owners out of a DrawingData into a self-contained Payload whose
 * coordinates are relative to a base point, and later merges such a payload back into a drawing,
 * rescaled and offset to a target point. capture builds the payload while holding the drawing's
 * monitor. paste either restores cut owners in place or hands a Placement to DrawingEdits.paste.
 * append does the actual merge of lines, fills, curves, labels, grips and layers. The block
 * variants reuse capture to wrap a whole drawing as one inserted-block payload, encode and decode
 * turn a Placement into a versioned, length-prefixed byte stream, and validate checks the array
 * shapes before anything is merged.
 */
package bg.zaldalix.viewer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CadClipboard {
    /**
     * Size caps for one payload. capture rejects selections above the owner and per-kind counts,
     * and decode multiplies each cap by the per-item stride to get the longest array it will
     * allocate, e.g. MAX_LINES * 8 floats for segments.
     */
    static final int MAX_OWNERS = 100_000;
    static final int MAX_LINES = 200_000;
    static final int MAX_FILL_VERTICES = 300_000;
    static final int MAX_CURVES = 20_000;
    static final int MAX_LABELS = 2_000;
    /**
     * 32 * 1024 * 1024 = 33,554,432 bytes. encode refuses to produce more than this, and decode
     * refuses larger input before reading anything.
     */
    static final int MAX_BYTES = 32 * 1024 * 1024;
    /**
     * Snapshot of a drawing's arrays so restore can put them back. Most fields keep the array
     * references rather than copies. That holds the old contents because append and ensureLayer
     * grow these arrays by replacing them with new ones (join, Arrays.copyOf) instead of writing
     * into the old ones. The two BitSets and layerUses are cloned because append sets bits and
     * increments use counts in place.
     */
    static final class Checkpoint {
        final float[] bases, grips, fills, curves, textData, layout, extras, widths;
        final String[] objects, keys, texts, fonts, layerIds, layerNames, layerDetails, layerTypes;
        final String[] displayTexts; final String[][] textRows;
        final int[] uses, blocks, styles, flags, layerFlags, layerColors, gripOffsets, locked;
        final float[] layerWeights;
        final float[][] bounds, frames;
        final CadText.Run[][] runs;
        final int lines;
        final BitSet surfaceTriangles, surfaceLines;
        Checkpoint(DrawingData data) {
            surfaceTriangles = (BitSet) data.surfaceTriangles.clone();
            surfaceLines = (BitSet) data.surfaceLines.clone();
            grips = data.gripPoints; gripOffsets = data.gripOffsets;
            objects = data.objects;
            keys = data.objectKeys; texts = data.texts;
            fonts = data.fonts; layerIds = data.layerIds; layerNames = data.layerNames;
            layerDetails = data.layerDetails; layerTypes = data.layerTypes;
            displayTexts = data.displayTexts; textRows = data.textRows;
            bases = data.basePoints;
            fills = data.fills; curves = data.curves; textData = data.textData; layout = data.textLayout;
            extras = data.textExtras; widths = data.textStyleWidths; layerWeights = data.layerWeights;
            bounds = data.textBounds;
            frames = data.textFrameBounds; runs = data.textRuns;
            locked = data.lockedOwners; blocks = data.ownerBlockIndices; styles = data.fontStyles; flags = data.textDisplayFlags;
            layerFlags = data.layerFlags;
            layerColors = data.layerColors; uses = data.layerUses.clone();
            // Line storage is not held by reference; DrawingData hands out its own marker, which
            // restore passes to rollbackPastedLines.
            lines = data.pastedLineCheckpoint();
        }
        void restore(DrawingData data) {
            // Clearing and or-ing keeps the same BitSet instances in the drawing and gives them
            // the snapshot's bits.
            data.surfaceTriangles.clear(); data.surfaceTriangles.or(surfaceTriangles);
            data.surfaceLines.clear(); data.surfaceLines.or(surfaceLines);
            data.gripPoints = grips; data.gripOffsets = gripOffsets;
            data.objects = objects; data.objectKeys = keys; data.texts = texts;
            data.fonts = fonts; data.layerIds = layerIds; data.layerNames = layerNames;
            data.layerDetails = layerDetails; data.layerTypes = layerTypes;
            data.displayTexts = displayTexts; data.textRows = textRows;
            data.basePoints = bases;
            data.fills = fills; data.curves = curves; data.textData = textData; data.textLayout = layout;
            data.textExtras = extras; data.textStyleWidths = widths; data.layerWeights = layerWeights;
            data.textBounds = bounds;
            data.textFrameBounds = frames; data.textRuns = runs;
            data.lockedOwners = locked; data.ownerBlockIndices = blocks; data.fontStyles = styles;
            data.textDisplayFlags = flags; data.layerFlags = layerFlags;
            data.layerColors = layerColors; data.layerUses = uses;
            data.rollbackPastedLines(lines);
            // Owners at index objects.length and above no longer exist after the arrays are put
            // back, so their deleted and hidden bits are dropped. The max keeps to >= from,
            // because BitSet.clear(from, to) throws when the set's length is below objects.length.
            data.deletedOwners.clear(objects.length, Math.max(objects.length,
                data.deletedOwners.length()));
            data.hiddenPastedOwners.clear(objects.length, Math.max(objects.length,
                data.hiddenPastedOwners.length()));
            // Bounds are derived from the restored arrays, so they are recomputed last.
            DrawingEdits.rebuildBounds(data);
        }
    }
    static final class Payload {
        float[] points, lines, appearance, fills, curves, textData, layout, extras, widths;
        int[] styles, flags, gripOffsets, curveLines, surfaceFaces = new int[0],
            surfaceEdges = new int[0];
        float[] grips;
        String[] texts, fonts, objects, blocks, cutKeys;
        String insertBlockName;
        String document, space;
        double scale, bx, by, bz;
    }
    /**
     * A payload with a world-space target point and one key per owner. layers, when set, holds a
     * layer id per owner; append fills it when it is null.
     */
    static final class Placement {
        final Payload data; final double x, y, z; final String[] keys; String[] layers;
        Placement(Payload data, double x, double y, double z, String[] keys) {
            this.data = data; this.x = x; this.y = y; this.z = z; this.keys = keys;
        }
    }
    /**
     * One payload at a time. cut marks that the owners were cut, and origin remembers the source
     * drawing only weakly, so the clipboard does not keep that drawing reachable.
     */
    private Payload payload; private boolean cut;
    private WeakReference<DrawingData> origin = new WeakReference<>(null);
    boolean hasContent() { return payload != null; }
    void clear() { payload = null; cut = false; origin.clear(); }
    /**
     * Copies the unlocked owners of requested into a new payload, shifting every position by (dx,
     * dy, dz) in drawing units, and returns how many owners were taken. It throws when nothing
     * remains or any limit is exceeded. The payload, cut flag and origin are only replaced at the
     * end, so a failing call leaves the previous clipboard content untouched. Owner indices are
     * renumbered densely in ascending order through map.
     */
    int capture(DrawingData data, BitSet requested, double dx, double dy,
                double dz, boolean cutting) {
        synchronized (data) {
        BitSet owners = unlocked(data, requested); int selected = owners.cardinality();
        if (owners.isEmpty()) throw new IllegalArgumentException("Няма избрани обекти за копиране.");
        if (selected > MAX_OWNERS) throw new IllegalArgumentException("Изборът е твърде голям за клипборда.");
        // Renumbering example: owners {2, 5, 9} give map[2] = 0, map[5] = 1, map[9] = 2, and every
        // other entry stays -1.
        int[] map = new int[data.objects.length]; Arrays.fill(map, -1);
        for (int old = owners.nextSetBit(0), next = 0; old >= 0;
             old = owners.nextSetBit(old + 1), next++) map[old] = next;
        int lineCount = 0, fillCount = 0, labelCount = 0, curveCount = 0;
        // A first counting pass sizes every output array exactly and enforces the limits before
        // any large allocation.
        for (int line = 0; line < data.lineCount(); line++)
            if (chosen(owners, data.lineOwner(line))) lineCount++;
        // Fill owners are stored as floats in slot 6 of each 7-float vertex, so they are rounded
        // back to int.
        for (int fill = 0; fill < data.fills.length; fill += 7)
            if (chosen(owners, Math.round(data.fills[fill + 6]))) fillCount++;
        for (int text = 0; text < data.texts.length; text++)
            if (chosen(owners, Math.round(data.textData[text * 14 + 13]))) labelCount++;
        for (int curve = 0; curve < data.curves.length; curve += 20)
            if (chosen(owners, Math.round(data.curves[curve + 12]))) curveCount++;
        if (lineCount > MAX_LINES || fillCount > MAX_FILL_VERTICES ||
            labelCount > MAX_LABELS || curveCount > MAX_CURVES)
            throw new IllegalArgumentException("Изборът е твърде голям за клипборда.");
        Payload copy = new Payload();
        // The base point is the world position of the local offset d: with worldCenterX 100,
        // worldScale 2 and dx 5, bx = 110.
        copy.scale = data.worldScale;
        copy.bx = data.worldCenterX + copy.scale * dx;
        copy.by = data.worldCenterY + copy.scale * dy;
        copy.bz = data.worldCenterZ + copy.scale * dz;
        copy.document = data.documentId; copy.space = data.activeSpace;
        copy.lines = new float[lineCount * 8]; copy.appearance = new float[lineCount * 2];
        copy.fills = new float[fillCount * 7]; copy.curves = new float[curveCount * 20];
        copy.textData = new float[labelCount * 14];
        copy.layout = new float[labelCount * 6]; copy.extras = new float[labelCount * 4];
        copy.widths = new float[labelCount];
        copy.styles = new int[labelCount]; copy.flags = new int[labelCount];
        copy.texts = new String[labelCount]; copy.fonts = new String[labelCount];
        copy.objects = new String[selected]; copy.blocks = new String[selected];
        copy.cutKeys = new String[selected]; copy.points = new float[selected * 3];
        ArrayList<Integer> copiedCurves = new ArrayList<>(),
            copiedSurfaceFaces = new ArrayList<>(), copiedSurfaceEdges = new ArrayList<>();
        for (int old = owners.nextSetBit(0); old >= 0; old = owners.nextSetBit(old + 1)) {
            int index = map[old];
            copy.objects[index] = data.objects[old];
            copy.cutKeys[index] = key(data, old);
            // Blocks are stored by id string rather than index, so append can look them up in the
            // target's blockIds. An empty string stands for no block, or an index outside
            // blockIds.
            int block = old < data.ownerBlockIndices.length ? data.ownerBlockIndices[old] : -1;
            copy.blocks[index] = block >= 0 && block < data.blockIds.length ?
                data.blockIds[block] : "";
            // Owners with no stored base point get NaN for all three axes.
            for (int axis = 0; axis < 3; axis++)
                copy.points[index * 3 + axis] = old * 3 + axis < data.basePoints.length ?
                    data.basePoints[old * 3 + axis] - (float)(axis == 0 ? dx : axis == 1 ? dy : dz) :
                    Float.NaN;
        }
        int out = 0;
        for (int line = 0; line < data.lineCount(); line++) {
            int owner = data.lineOwner(line);
            if (!chosen(owners, owner)) continue;
            for (int point = 0; point < 2; point++) for (int axis = 0; axis < 3; axis++)
                copy.lines[out * 8 + point * 3 + axis] = data.coordinate(line, point, axis) -
                    (float)(axis == 0 ? dx : axis == 1 ? dy : dz);
            int color = data.lineColor(line);
            // Adaptive colours are encoded as -(colour + 1), e.g. colour 0 becomes -1, so a
            // negative value marks the adaptive case.
            copy.lines[out * 8 + 6] = data.lineAdaptive(line) ? -(color + 1) : color;
            copy.lines[out * 8 + 7] = map[owner];
            copy.appearance[out * 2] = data.lineWeight(line);
            copy.appearance[out * 2 + 1] = data.linePattern(line);
            // Flags are recorded by output position, so curve and surface markings follow the
            // segments after unselected ones are skipped.
            if (data.curveLines.get(line)) copiedCurves.add(out);
            if (data.surfaceLines.get(line)) copiedSurfaceEdges.add(out);
            out++;
        }
        copy.surfaceEdges = copiedSurfaceEdges.stream().mapToInt(Integer::intValue).toArray();
        copy.curveLines = new int[copiedCurves.size()];
        for (int i = 0; i < copiedCurves.size(); i++)
            copy.curveLines[i] = copiedCurves.get(i);
        out = 0;
        for (int fill = 0; fill < data.fills.length; fill += 7) {
            int owner = Math.round(data.fills[fill + 6]);
            if (!chosen(owners, owner)) continue;
            // Surface markings exist per 21-float triangle and are tested only at a triangle's
            // first vertex. out / 21 is that triangle's new index: source triangle 2 (fill 42),
            // copied first, becomes face 0.
            if (fill % 21 == 0 && data.surfaceTriangles.get(fill / 21))
                copiedSurfaceFaces.add(out / 21);
            System.arraycopy(data.fills, fill, copy.fills, out, 7);
            relative(copy.fills, out, dx, dy, dz); copy.fills[out + 6] = map[owner]; out += 7;
        }
        copy.surfaceFaces = copiedSurfaceFaces.stream().mapToInt(Integer::intValue).toArray();
        out = 0;
        for (int curve = 0; curve < data.curves.length; curve += 20) {
            int owner = Math.round(data.curves[curve + 12]);
            if (!chosen(owners, owner)) continue;
            System.arraycopy(data.curves, curve, copy.curves, out, 20);
            // relative shifts only floats 0..2; slots 3..5 and 6..8 stay as they are, and append
            // later only scales them, so they behave as offsets rather than positions.
            relative(copy.curves, out, dx, dy, dz);
            copy.curves[out + 12] = map[owner];
            // Slots 14..17 hold two x,y pairs with no z, so they are shifted separately on x and
            // y.
            copy.curves[out + 14] -= dx; copy.curves[out + 15] -= dy;
            copy.curves[out + 16] -= dx; copy.curves[out + 17] -= dy;
            out += 20;
        }
        out = 0;
        for (int text = 0; text < data.texts.length; text++) {
            int owner = Math.round(data.textData[text * 14 + 13]);
            if (!chosen(owners, owner)) continue;
            System.arraycopy(data.textData, text * 14, copy.textData, out * 14, 14);
            relative(copy.textData, out * 14, dx, dy, dz);
            copy.textData[out * 14 + 13] = map[owner];
            System.arraycopy(data.textLayout, text * 6, copy.layout, out * 6, 6);
            // textExtras can be shorter than the label list; labels without extras keep four
            // zeros.
            if (text * 4 + 3 < data.textExtras.length)
                System.arraycopy(data.textExtras, text * 4, copy.extras, out * 4, 4);
            copy.texts[out] = data.texts[text];
            copy.fonts[out] = data.fonts[text];
            copy.widths[out] = data.textStyleWidth(text);
            copy.styles[out] = data.fontStyles[text];
            // Labels past the end of textDisplayFlags get flags 0.
            copy.flags[out] = text < data.textDisplayFlags.length ? data.textDisplayFlags[text] : 0;
            out++;
        }
        payload = copy; cut = cutting; origin = new WeakReference<>(data);
        return selected;
        }
    }
    /**
     * Wraps a whole drawing as a single-owner block payload. The offset -center / scale puts the
     * base point at world origin: center 50, scale 2 gives dx = -25 and bx = 50 + 2 * -25 = 0.
     * Exactly one owner must be captured, otherwise it throws. A locked sole owner leaves nothing
     * to capture, so capture itself throws.
     */
    static Payload block(DrawingData target, String name, String id) {
        CadClipboard clipboard = new CadClipboard();
        BitSet all = new BitSet(); all.set(0, target.objects.length);
        clipboard.capture(target, all, -target.worldCenterX / target.worldScale,
            -target.worldCenterY / target.worldScale, -target.worldCenterZ / target.worldScale,
            false);
        Payload data = clipboard.payload;
        if (data.objects.length != 1) throw new IllegalArgumentException("Invalid block insertion geometry");
        data.insertBlockName = name;
        data.blocks[0] = id;
        return data;
    }
    /**
     * Converts between the target's block insertion units and the source units, and applies the
     * factor equally on all three axes.
     */
    static Payload block(DrawingData target, String name, String id, int source) {
        double factor = DrawingUnits.insertionScale(
            target.blockInsertionUnits, source);
        return block(target, name, id, new double[]{factor, factor, factor});
    }
    /**
     * Applies per-axis insertion factors. The X factor multiplies scale, so every coordinate grows
     * with it. Y and Z are then stretched by their ratio to X, and the factors are written as
     * Scale X/Y/Z lines into the owner's property text. Factors (2, 4, 1) double scale and stretch
     * y by 2 and z by 0.5.
     */
    static Payload block(DrawingData target, String name, String id, double[] factors) {
        if (!BlockInsertScale.valid(factors))
            throw new IllegalArgumentException("Invalid block insertion scale");
        Payload data = block(target, name, id);
        data.scale *= factors[0];
        if (!Double.isFinite(data.scale) || data.scale <= 0)
            throw new IllegalArgumentException("Invalid block insertion scale");
        double y = factors[1] / factors[0], z = factors[2] / factors[0];
        // With equal factors the scale change alone is enough, and no coordinate is touched.
        if (y != 1 || z != 1) {
            for (int index = 0; index < data.lines.length; index += 8) {
                // Each segment holds two points, at 0 and 3.
                stretch(data.lines, index, y, z); stretch(data.lines, index + 3, y, z);
            }
            for (int index = 0; index < data.fills.length; index += 7)
                stretch(data.fills, index, y, z);
            for (int index = 0; index < data.textData.length; index += 14) {
                stretch(data.textData, index, y, z);
                stretch(data.textData, index + 3, y, z);
                stretch(data.textData, index + 6, y, z);
            }
            for (int index = 0; index < data.points.length; index += 3)
                stretch(data.points, index, y, z);
            for (int index = 0; index < data.curves.length; index += 20) {
                stretch(data.curves, index, y, z);
                stretch(data.curves, index + 3, y, z);
                stretch(data.curves, index + 6, y, z);
                // Curve slots 15 and 17 are the y values of the two x,y pairs; they have no z to
                // stretch.
                data.curves[index + 15] *= y; data.curves[index + 17] *= y;
            }
        }
        for (int axis = 0; axis < 3; axis++) {
            char label = "XYZ".charAt(axis);
            String key = "Scale " + label + ": ";
            String line = key + Double.toString(factors[axis]);
            // An existing Scale line found after a newline is replaced through a multiline regex;
            // otherwise the line is appended. quoteReplacement makes the regex engine take the
            // replacement text literally.
            if (data.objects[0].contains("\n" + key))
                data.objects[0] = data.objects[0].replaceAll(
                    "(?m)^Scale " + label + ":.*$", Matcher.quoteReplacement(line));
            else data.objects[0] = data.objects[0] + "\n" + line;
        }
        return data;
    }
    private static void stretch(float[] values, int offset, double y, double z) {
        values[offset + 1] *= y; values[offset + 2] *= z;
    }
    /**
     * Captures the selection with zero offset, so payload coordinates equal drawing coordinates
     * and the base point is the world center. It then copies each owner's grip points, rebuilding
     * gripOffsets as prefix sums. It iterates unlocked(...) again so owners come in the same order
     * capture used. The given values become the placement's keys.
     */
    static Placement propertyGeometry(DrawingData data, BitSet selection,
                                      String[] values) {
        CadClipboard clipboard = new CadClipboard();
        clipboard.capture(data, selection, 0, 0, 0, false);
        Payload payload = clipboard.payload;
        payload.gripOffsets = new int[payload.objects.length + 1];
        BitSet captured = unlocked(data, selection);
        int out = 0;
        for (int owner = captured.nextSetBit(0); owner >= 0;
             owner = captured.nextSetBit(owner + 1))
            payload.gripOffsets[out + 1] = payload.gripOffsets[out++] +
                (owner + 1 < data.gripOffsets.length ?
                    data.gripOffsets[owner + 1] - data.gripOffsets[owner] : 0);
        payload.grips = new float[payload.gripOffsets[out]]; out = 0;
        for (int owner = captured.nextSetBit(0); owner >= 0;
             owner = captured.nextSetBit(owner + 1)) {
            // Same skip as in the counting loop, so the copied grips stay aligned with the
            // offsets.
            if (owner + 1 >= data.gripOffsets.length) continue;
            for (int offset = data.gripOffsets[owner];
                 offset < data.gripOffsets[owner + 1]; offset += 3) {
                payload.grips[out++] = data.gripPoints[offset];
                payload.grips[out++] = data.gripPoints[offset + 1];
                payload.grips[out++] = data.gripPoints[offset + 2];
            }
        }
        return new Placement(payload, payload.bx, payload.by, payload.bz, values);
    }
    /** The owners of requested that exist and are not locked: the ones capture takes. */
    private static BitSet unlocked(DrawingData data, BitSet requested) {
        BitSet owners = new BitSet();
        for (int i = requested.nextSetBit(0); i >= 0 && i < data.objects.length;
             i = requested.nextSetBit(i + 1))
            if (!data.isLocked(i)) owners.set(i);
        return owners;
    }
    /**
     * A negative owner value means the item belongs to no owner.
     */
    private static boolean chosen(BitSet owners, int index) {
        return index >= 0 && owners.get(index);
    }
    private static void relative(float[] values, int offset, double dx, double dy, double dz) {
        values[offset] -= dx; values[offset + 1] -= dy; values[offset + 2] -= dz;
    }
    /**
     * When objectKeys is not one-per-object, the index-based fallback key is used instead.
     */
    static String key(DrawingData data, int index) {
        return data.objectKeys.length == data.objects.length ?
            data.objectKeys[index] : "index:" + index;
    }

    /**
     * Pastes at drawing-space point (x, y, z), converted to world through the target's center and
     * scale. A cut taken from the same drawing object, or from the same non-empty document id and
     * active space, is undone in place when all of its owners can be found. Otherwise new owners
     * are appended under fresh keys. Returns the owners that now hold the pasted content.
     */
    BitSet paste(DrawingData data, double x, double y, double z) {
        synchronized (data) {
            if (payload == null) throw new IllegalArgumentException("Клипбордът е празен.");
            double targetX = data.worldCenterX + data.worldScale * x;
            double targetY = data.worldCenterY + data.worldScale * y;
            double targetZ = data.worldCenterZ + data.worldScale * z;
            boolean restoreExact = cut && (origin.get() == data || (!data.documentId.isEmpty() &&
                data.documentId.equals(payload.document) && data.activeSpace.equals(payload.space)));
            if (restoreExact) {
                HashMap<String, Integer> currentKeys = new HashMap<>();
                for (int i = 0; i < data.objects.length; i++) currentKeys.put(key(data, i), i);
                BitSet exact = new BitSet();
                for (String k : payload.cutKeys) {
                    Integer i = currentKeys.get(k);
                    // An owner counts only if its key still exists, it is deleted, and it is not
                    // locked.
                    if (i != null && data.deletedOwners.get(i) && (i >= data.lockedOwners.length ||
                        data.lockedOwners[i] == 0)) exact.set(i);
                }
                // If even one cut owner is missing or unusable, the exact restore is skipped and a
                // normal copy paste follows.
                if (exact.cardinality() == payload.cutKeys.length) {
                    DrawingEdits.beginGroup(data);
                    try {
                        DrawingEdits.restore(data, exact);
                        // The move is the world difference turned into drawing units: target 120,
                        // bx 110 and scale 2 move by 5.
                        DrawingEdits.move(data, exact, (targetX - payload.bx) / data.worldScale,
                            (targetY - payload.by) / data.worldScale,
                            (targetZ - payload.bz) / data.worldScale);
                    } finally { DrawingEdits.endGroup(data); }
                    // Only the first paste of a cut restores; later pastes create copies.
                    cut = false;
                    return exact;
                }
            }
            // A random prefix makes the keys unique per paste; the copy: prefix is also what
            // decode requires of keys.
            String prefix = "copy:" + UUID.randomUUID() + ":";
            int count = payload.objects.length;
            String[] keys = new String[count];
            for (int i = 0; i < count; i++) keys[i] = prefix + i;
            BitSet pasted = DrawingEdits.paste(data, new Placement(payload, targetX, targetY, targetZ, keys));
            // A cut that ends up pasted as a copy empties the clipboard, so it is placed only
            // once.
            if (cut) clear();
            return pasted;
        }
    }

    /**
     * Merges a placement into the drawing and returns the new owners' index range. Payload
     * coordinates are mapped into target drawing units with point(): value * relative + offset.
     * Each owner gets its base point, moved property text, block index and layer, and every
     * per-item owner field is shifted by ownerOffset. A single drawn entity additionally takes
     * over its layer's colour, weight and pattern. Bounds are rebuilt at the end.
     */
    static BitSet append(DrawingData data, Placement placement) {
        Payload source = placement.data; validate(source);
        // The sum is taken as long so a huge line count cannot overflow before the 10,000,000
        // check.
        if ((long) data.lineCount() + source.lines.length / 8 > 10_000_000)
            throw new IllegalArgumentException("Поставянето надвишава лимита от 10000000 сегмента.");
        int ownerOffset = data.objects.length, lineOffset = data.lineCount(),
            faceOffset = data.fills.length / 21, labelOffset = data.texts.length;
        // With source scale 2 and target scale 4, relative is 0.5. A placement x of 120, center
        // 100 and scale 4 give offsetX 5.
        double relative = source.scale / data.worldScale;
        double offsetX = (placement.x - data.worldCenterX) / data.worldScale;
        double offsetY = (placement.y - data.worldCenterY) / data.worldScale;
        double offsetZ = (placement.z - data.worldCenterZ) / data.worldScale;
        // NaN, infinities and magnitudes above 1e20 in the scale ratio or offsets stop the merge
        // before any array is changed.
        for (double value : new double[]{relative, offsetX, offsetY, offsetZ})
            if (!Double.isFinite(value) || Math.abs(value) > 1e20)
                throw new IllegalArgumentException("Edit lies outside the supported coordinate range");
        String[] keys = new String[ownerOffset];
        // Existing keys are read through key(), so drawings still on fallback keys get real
        // entries and objectKeys lines up with objects again.
        for (int i = 0; i < ownerOffset; i++) keys[i] = key(data, i);
        data.objectKeys = join(keys, placement.keys);
        data.objects = join(data.objects, source.objects);
        data.lockedOwners = Arrays.copyOf(data.lockedOwners,
            ownerOffset + source.objects.length);
        data.basePoints = Arrays.copyOf(data.basePoints, (ownerOffset + source.objects.length) * 3);
        data.ownerBlockIndices = Arrays.copyOf(data.ownerBlockIndices,
            ownerOffset + source.objects.length);
        // Without layers, layers are resolved by the name in each owner's properties. With layers,
        // each id is tried first.
        boolean generatedLayers = placement.layers == null;
        if (generatedLayers) placement.layers = new String[source.objects.length];
        for (int item = 0; item < source.objects.length; item++) {
            int owner = ownerOffset + item;
            for (int axis = 0; axis < 3; axis++)
                data.basePoints[owner * 3 + axis] = (float) (source.points[item * 3 + axis] * relative +
                    (axis == 0 ? offsetX : axis == 1 ? offsetY : offsetZ));
            // The property text is moved by the world distance between source base point and
            // target point.
            data.objects[owner] = placedProperties(source.objects[item],
                placement.x - source.bx, placement.y - source.by, placement.z - source.bz);
            data.ownerBlockIndices[owner] = -1;
            // Linear search by id; an empty or unknown id leaves the owner outside any block.
            for (int i = 0; i < data.blockIds.length; i++)
                if (data.blockIds[i].equals(source.blocks[item])) {
                    data.ownerBlockIndices[owner] = i; break;
            }
            String original = SelectionSet.properties(data.objects[owner]).get("Layer");
            int layerIndex = -1;
            if (!generatedLayers) for (int i = 0; i < data.layerIds.length; i++)
                if (data.layerIds[i].equals(placement.layers[item])) { layerIndex = i; break; }
            // Falls back to finding or creating a layer by name, using 0 when the properties name
            // no layer.
            if (layerIndex < 0) layerIndex = ensureLayer(data, original != null ? original : "0");
            // The resolved ids are written back into the placement, so later encoding carries
            // them.
            placement.layers[item] = data.layerIds[layerIndex];
            // The Layer property line is rewritten to the resolved layer's name.
            data.objects[owner] = data.objects[owner].replaceAll("(?m)^Layer:.*$",
                Matcher.quoteReplacement("Layer: " + data.layerNames[layerIndex]));
            // OFF and FROZEN in the layer flags hide the pasted owner, and LOCK locks it.
            if ((data.layerFlags[layerIndex] & 3) != 0) data.hiddenPastedOwners.set(owner);
            // Anything but LOCK in the flags leaves the owner unlocked.
            data.lockedOwners[owner] = (data.layerFlags[layerIndex] & LayerEditor.LOCK) != 0 ? 1 : 0;
            data.layerUses[layerIndex]++;
        }
        // Only a single drawn entity takes over the colour and style of its target layer.
        int targetLayer = -1;
        // The marker is searched after a newline, so it must be on a later line of the property
        // text.
        if (source.objects.length == 1 && source.objects[0].contains("\nDraw entity: "))
            for (int i = 0; i < data.layerIds.length; i++)
                if (data.layerIds[i].equals(placement.layers[0])) { targetLayer = i; break; }
        // With no target layer the colour values are never used. Negative colour ids are index
        // colours stored as -(index + 1), turned into a colour by CadText.aci; e.g. -3 becomes
        // aci(2).
        int layerColorId = targetLayer < 0 ? 0 : data.layerColors[targetLayer];
        int targetColor = layerColorId < 0 ? CadText.aci(-layerColorId - 1) : layerColorId;
        // A colour id of -8 marks the layer colour as adaptive; lines, curves and labels each
        // carry that mark in their own encoding below.
        boolean adaptive = layerColorId == -8;
        // Clones leave the payload unchanged, so the same placement can be merged again.
        float[] pastedAppearance = source.appearance.clone();
        if (targetLayer >= 0) for (int i = 0; i < pastedAppearance.length; i += 2) {
            pastedAppearance[i] = data.layerWeights[targetLayer];
            pastedAppearance[i + 1] = LayerEditor.pattern(data.layerTypes[targetLayer]);
        }
        float[] lines = source.lines.clone();
        for (int offset = 0; offset < lines.length; offset += 8) {
            point(lines, offset, relative, offsetX, offsetY, offsetZ);
            point(lines, offset + 3, relative, offsetX, offsetY, offsetZ);
            // Local owner indices become drawing indices.
            lines[offset + 7] += ownerOffset;
            // Adaptive colours are stored as -(colour + 1).
            if (targetLayer >= 0) lines[offset + 6] = adaptive ? -(targetColor + 1) : targetColor;
        }
        // lineOffset was read before this call, so the flag indices below land on the appended
        // segments.
        data.appendLines(lines, pastedAppearance);
        for (int line : source.curveLines) data.curveLines.set(lineOffset + line);
        for (int line : source.surfaceEdges) data.surfaceLines.set(lineOffset + line);
        // faceOffset counts whole 21-float triangles, matching how surface faces are numbered.
        for (int face : source.surfaceFaces) data.surfaceTriangles.set(faceOffset + face);
        float[] fills = source.fills.clone();
        for (int offset = 0; offset < fills.length; offset += 7) {
            point(fills, offset, relative, offsetX, offsetY, offsetZ);
            fills[offset + 6] += ownerOffset;
        }
        data.fills = join(data.fills, fills);
        float[] curves = source.curves.clone();
        for (int offset = 0; offset < curves.length; offset += 20) {
            // Slot 0 is a position and gets the offset; slots 3 and 6 are only scaled.
            point(curves, offset, relative, offsetX, offsetY, offsetZ);
            point(curves, offset + 3, relative, 0, 0, 0);
            point(curves, offset + 6, relative, 0, 0, 0);
            curves[offset + 12] += ownerOffset;
            // The two x,y pairs in slots 14..17 are positions and get the x and y offsets.
            curves[offset + 14] = (float) (curves[offset + 14] * relative + offsetX);
            curves[offset + 15] = (float) (curves[offset + 15] * relative + offsetY);
            curves[offset + 16] = (float) (curves[offset + 16] * relative + offsetX);
            curves[offset + 17] = (float) (curves[offset + 17] * relative + offsetY);
            if (targetLayer >= 0) {
                curves[offset + 11] = targetColor;
                int flags = (int) curves[offset + 13];
                // Bit 2 of the curve flags carries the adaptive mark; other bits are kept.
                curves[offset + 13] = flags & ~2 | (adaptive ? 2 : 0);
                curves[offset + 18] = data.layerWeights[targetLayer];
                curves[offset + 19] = LayerEditor.pattern(data.layerTypes[targetLayer]);
            }
        }
        data.curves = join(data.curves, curves);
        float[] labels = source.textData.clone();
        for (int offset = 0; offset < labels.length; offset += 14) {
            point(labels, offset, relative, offsetX, offsetY, offsetZ);
            point(labels, offset + 3, relative, 0, 0, 0);
            point(labels, offset + 6, relative, 0, 0, 0);
            labels[offset + 13] += ownerOffset;
            if (targetLayer >= 0) {
                // Label colour is stored as three 0..1 channels split from the packed colour:
                // 0xFF8000 gives 1, about 0.502, and 0.
                labels[offset + 9] = (targetColor >> 16 & 255) / 255f;
                labels[offset + 10] = (targetColor >> 8 & 255) / 255f;
                labels[offset + 11] = (targetColor & 255) / 255f;
            }
        }
        data.textData = join(data.textData, labels);
        data.textLayout = join(data.textLayout, source.layout);
        // Existing extras are padded or cut to exactly four per existing label, so the new labels'
        // extras start at labelOffset * 4.
        data.textExtras = join(Arrays.copyOf(data.textExtras, labelOffset * 4), source.extras);
        data.texts = join(data.texts, source.texts); data.fonts = join(data.fonts, source.fonts);
        data.fontStyles = join(data.fontStyles, source.styles);
        int[] sourceFlags = source.flags.clone();
        if (targetLayer >= 0) for (int i = 0; i < sourceFlags.length; i++)
            sourceFlags[i] = sourceFlags[i] & ~1 | (adaptive ? 1 : 0);
        data.textDisplayFlags = join(Arrays.copyOf(data.textDisplayFlags, labelOffset), sourceFlags);
        // Widths of existing labels are read through textStyleWidth, since textStyleWidths may be
        // shorter than the label list.
        float[] widths = new float[labelOffset];
        for (int i = 0; i < labelOffset; i++) widths[i] = data.textStyleWidth(i);
        data.textStyleWidths = join(widths, source.widths);
        // Derived text caches are grown with nulls up to the label count, and parseText fills the
        // new entries.
        data.textRuns = Arrays.copyOf(data.textRuns, data.texts.length);
        data.textBounds = Arrays.copyOf(data.textBounds, data.texts.length);
        data.textFrameBounds = Arrays.copyOf(data.textFrameBounds, data.texts.length);
        data.displayTexts = Arrays.copyOf(data.displayTexts, data.texts.length);
        data.textRows = Arrays.copyOf(data.textRows, data.texts.length);
        for (int i = labelOffset; i < data.texts.length; i++) data.parseText(i);
        int oldGripCount = data.gripPoints.length, oldGripOwners = data.gripOffsets.length;
        // Owners between the old offsets length and ownerOffset get the old grip total as their
        // start, so they have zero grips.
        data.gripOffsets = Arrays.copyOf(data.gripOffsets, data.objects.length + 1);
        for (int owner = oldGripOwners; owner <= ownerOffset; owner++)
            data.gripOffsets[owner] = oldGripCount;
        if (source.grips != null) {
            float[] grips = source.grips.clone();
            for (int i = 0; i < grips.length; i += 3)
                point(grips, i, relative, offsetX, offsetY, offsetZ);
            data.gripPoints = join(data.gripPoints, grips);
            // Source offsets start at 0, so rebasing by oldGripCount points them into the joined
            // grip array.
            for (int i = 0; i <= source.objects.length; i++)
                data.gripOffsets[ownerOffset + i] = source.gripOffsets[i] + oldGripCount;
        } else for (int i = ownerOffset; i <= data.objects.length; i++)
            data.gripOffsets[i] = oldGripCount;
        // New owners occupy the contiguous range from ownerOffset to the new object count.
        BitSet pasted = new BitSet(); pasted.set(ownerOffset, data.objects.length);
        DrawingEdits.rebuildBounds(data);
        return pasted;
    }

    /**
     * Scales a stored xyz triple and adds an offset: value 4, relative 0.5 and offset 5 give 7.
     */
    private static void point(float[] values, int offset,
                              double relative, double x, double y, double z) {
        values[offset] = (float) (values[offset] * relative + x);
        values[offset + 1] = (float) (values[offset + 1] * relative + y);
        values[offset + 2] = (float) (values[offset + 2] * relative + z);
    }

    /**
     * Returns the index of the layer with exactly this name, or creates one with the defaults set
     * below. Both paths make sure layerUses has an entry for the returned index, because append
     * increments it.
     */
    private static int ensureLayer(DrawingData data, String name) {
        for (int i = 0; i < data.layerNames.length; i++)
            if (data.layerNames[i].equals(name)) {
                if (data.layerUses.length < data.layerNames.length)
                    data.layerUses = Arrays.copyOf(data.layerUses, data.layerNames.length);
                return i;
            }
        int index = data.layerNames.length;
        HashSet<String> assigned = new HashSet<>(Arrays.asList(data.layerIds));
        // Counts upward from this start until its hex form is not an existing layer id, so the new
        // id is unique among layerIds.
        long id = 0x7FFF_1000_0000_0000L;
        while (assigned.contains(Long.toHexString(id))) id++;
        data.layerIds = join(data.layerIds, new String[]{Long.toHexString(id)});
        data.layerNames = join(data.layerNames, new String[]{name});
        data.layerDetails = Arrays.copyOf(data.layerDetails, index + 1);
        data.layerDetails[index] = "";
        data.layerFlags = Arrays.copyOf(data.layerFlags, index + 1);
        data.layerFlags[index] = 0x88;
        data.layerColors = Arrays.copyOf(data.layerColors, index + 1);
        data.layerColors[index] = -8;
        data.layerTypes = Arrays.copyOf(data.layerTypes, index + 1);
        data.layerTypes[index] = "Continuous";
        data.layerWeights = Arrays.copyOf(data.layerWeights, index + 1);
        data.layerWeights[index] = -1;
        data.layerUses = Arrays.copyOf(data.layerUses, index + 1);
        return index;
    }

    /**
     * Moves an owner's property text by a world delta. After GeometryProperties.transform, the
     * first line matching the X=, Y=, Z= pattern is also shifted by the same delta. It is written
     * with 15 significant digits in Locale.ROOT, so a decimal point is used: X=10 with dx 2.5
     * becomes X=12.5000000000000. If a value does not parse, the transformed text is returned
     * without that change.
     */
    private static String placedProperties(String text, double dx, double dy, double dz) {
        String moved = GeometryProperties.transform(
            text, 1, 0, dx, dy, dz, 0);
        Matcher matcher = Pattern.compile(
            "(?m)^Базова точка: X=([^,\\n]+), Y=([^,\\n]+), Z=([^\\n]+)$")
            .matcher(moved);
        if (!matcher.find()) return moved;
        try {
            return matcher.replaceFirst(Matcher.quoteReplacement(String.format(
                Locale.ROOT, "Базова точка: X=%.15g, Y=%.15g, Z=%.15g",
                Double.parseDouble(matcher.group(1)) + dx,
                Double.parseDouble(matcher.group(2)) + dy,
                Double.parseDouble(matcher.group(3)) + dz)));
        } catch (NumberFormatException ignored) {
            return moved;
        }
    }

    /**
     * Concatenates two arrays into a new one; neither input is modified.
     */
    private static float[] join(float[] a, float[] b) { float[] r = Arrays.copyOf(a, a.length + b.length); System.arraycopy(b, 0, r, a.length, b.length); return r; }
    private static int[] join(int[] a, int[] b) { int[] r = Arrays.copyOf(a, a.length + b.length); System.arraycopy(b, 0, r, a.length, b.length); return r; }
    private static String[] join(String[] a, String[] b) { String[] r = Arrays.copyOf(a, a.length + b.length); System.arraycopy(b, 0, r, a.length, b.length); return r; }

    /**
     * Serialises a placement to bytes. Version 4 has surfaces, 3 has property grips, 2 has an
     * inserted block name, and 1 has none of these; the header picks the first that applies. Then
     * come the target point, scale and base point, keys, layers, the payload arrays and the
     * version's extra section. Each array is written as an int count followed by its values, and
     * strings as length-prefixed UTF-8.
     */
    static byte[] encode(Placement placement) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            boolean surfaces = placement.data.surfaceFaces.length > 0 ||
                placement.data.surfaceEdges.length > 0;
            out.writeInt(surfaces ? 4 : placement.data.grips != null ? 3 :
                placement.data.insertBlockName == null ? 1 : 2);
            out.writeDouble(placement.x); out.writeDouble(placement.y); out.writeDouble(placement.z);
            Payload p = placement.data;
            out.writeDouble(p.scale); out.writeDouble(p.bx); out.writeDouble(p.by); out.writeDouble(p.bz);
            strings(out, placement.keys);
            // Missing layers are written as an array of nulls, and strings() turns each null into
            // an empty string.
            strings(out, placement.layers == null ? new String[p.objects.length] : placement.layers);
            floats(out, p.lines); floats(out, p.fills); floats(out, p.textData);
            floats(out, p.layout); floats(out, p.extras); floats(out, p.curves);
            floats(out, p.points); floats(out, p.appearance); floats(out, p.widths);
            strings(out, p.texts); strings(out, p.fonts); strings(out, p.objects); strings(out, p.blocks);
            ints(out, p.styles); ints(out, p.flags); ints(out, p.curveLines);
            // Versions 3 and 4 share the block-name, grips and offsets section. Missing grips go
            // out as an empty array with all-zero offsets of length owners + 1, which validate
            // accepts.
            if (p.grips != null || surfaces) {
                strings(out, new String[]{p.insertBlockName == null ? "" : p.insertBlockName});
                floats(out, p.grips == null ? new float[0] : p.grips);
                ints(out, p.gripOffsets == null ? new int[p.objects.length + 1] : p.gripOffsets);
            }
            else if (p.insertBlockName != null) strings(out, new String[]{p.insertBlockName});
            if (surfaces) {
                ints(out, p.surfaceFaces);
                ints(out, p.surfaceEdges);
            }
            out.flush();
            // Checked after writing, because the size is only known once every array is out.
            if (bytes.size() > MAX_BYTES) throw new IllegalArgumentException("Клипбордът е твърде голям за запис.");
            return bytes.toByteArray();
        } catch (IOException e) { throw new IllegalStateException(e); }
    }

    /**
     * Reads the format encode writes, in exactly that order. Each count is bounded by the matching
     * limit and by the bytes left. Trailing bytes, non-finite target points, mismatched key and
     * layer counts, and keys that are not unique or lack the copy: prefix are rejected, and
     * validate then checks the payload. Any IOException or RuntimeException, including a premature
     * end of input, surfaces as IllegalArgumentException.
     */
    static Placement decode(byte[] encoded) {
        if (encoded.length > MAX_BYTES) throw new IllegalArgumentException("Invalid clipboard size");
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(encoded));
            int version = in.readInt();
            if (version != 1 && version != 2 && version != 3 && version != 4)
                throw new IOException("Invalid clipboard version");
            double px = in.readDouble(), py = in.readDouble(), pz = in.readDouble();
            Payload p = new Payload();
            p.scale = in.readDouble(); p.bx = in.readDouble(); p.by = in.readDouble(); p.bz = in.readDouble();
            String[] keys = strings(in, MAX_OWNERS), layers = strings(in, MAX_OWNERS);
            p.lines = floats(in, MAX_LINES * 8); p.fills = floats(in, MAX_FILL_VERTICES * 7);
            p.textData = floats(in, MAX_LABELS * 14); p.layout = floats(in, MAX_LABELS * 6);
            p.extras = floats(in, MAX_LABELS * 4); p.curves = floats(in, MAX_CURVES * 20);
            p.points = floats(in, MAX_OWNERS * 3); p.appearance = floats(in, MAX_LINES * 2);
            p.widths = floats(in, MAX_LABELS);
            p.texts = strings(in, MAX_LABELS); p.fonts = strings(in, MAX_LABELS);
            p.objects = strings(in, MAX_OWNERS); p.blocks = strings(in, MAX_OWNERS);
            p.styles = ints(in, MAX_LABELS); p.flags = ints(in, MAX_LABELS);
            p.curveLines = ints(in, MAX_LINES);
            if (version >= 3) {
                String[] objectBlock = strings(in, 1);
                if (objectBlock.length != 1) throw new IOException("Invalid property geometry");
                if (!objectBlock[0].isEmpty()) p.insertBlockName = objectBlock[0];
                // A version 3 or 4 payload always gets a grips array, possibly empty, so validate
                // checks its offsets.
                p.grips = floats(in, MAX_OWNERS * 12); p.gripOffsets = ints(in, MAX_OWNERS + 1);
            }
            if (version == 2) {
                String[] block = strings(in, 1);
                // A version 2 payload must name a block and hold exactly one owner.
                if (block.length != 1 || block[0].isEmpty() || p.objects.length != 1)
                    throw new IOException("Invalid inserted block");
                p.insertBlockName = block[0];
            }
            if (version == 4) {
                p.surfaceFaces = ints(in, MAX_OWNERS);
                p.surfaceEdges = ints(in, MAX_LINES);
            }
            // For a ByteArrayInputStream, available() is the number of unread bytes, so zero means
            // the whole input was consumed.
            if (in.available() != 0 || !Double.isFinite(px) || !Double.isFinite(py) ||
                !Double.isFinite(pz) || keys.length != p.objects.length || layers.length != keys.length)
                throw new IOException("Invalid clipboard placement");
            HashSet<String> unique = new HashSet<>();
            for (String key : keys) if (!key.startsWith("copy:") || !unique.add(key))
                throw new IOException("Invalid clipboard keys");
            validate(p);
            Placement placement = new Placement(p, px, py, pz, keys);
            placement.layers = layers;
            return placement;
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("Invalid pasted geometry", e);
        }
    }

    /**
     * Checks that a payload's arrays fit together before it is merged: surface and curve indices
     * point at existing triangles and segments, grip offsets start at 0, never decrease, are
     * multiples of 3 and end at the grip count, per-label and per-owner arrays have the expected
     * lengths, all floats are finite, and every owner field is a whole number below the owner
     * count. Throws IllegalArgumentException on the first violation.
     */
    static void validate(Payload p) {
        for (int face : p.surfaceFaces) if (face < 0 || face >= p.fills.length / 21)
            throw new IllegalArgumentException("Invalid surface face index");
        for (int line : p.surfaceEdges) if (line < 0 || line >= p.lines.length / 8)
            throw new IllegalArgumentException("Invalid surface edge index");
        int owners = p.objects.length, labels = p.texts.length;
        if (p.grips != null) {
            if (p.gripOffsets == null || p.gripOffsets.length != owners + 1 ||
                p.gripOffsets[0] != 0 || p.gripOffsets[owners] != p.grips.length ||
                p.grips.length % 3 != 0) throw new IllegalArgumentException("Invalid property grips");
            for (int i = 1; i < p.gripOffsets.length; i++)
                if (p.gripOffsets[i] < p.gripOffsets[i - 1] || p.gripOffsets[i] % 3 != 0)
                    throw new IllegalArgumentException("Invalid property grips");
            for (float value : p.grips) if (!Float.isFinite(value))
                throw new IllegalArgumentException("Invalid property grips");
        }
        // appearance holds 2 floats per 8-float segment, hence a quarter of the lines length.
        // Fills must form whole 21-float triangles.
        if (owners == 0 || owners > MAX_OWNERS || p.points.length != owners * 3 ||
            p.blocks.length != owners ||
            p.lines.length % 8 != 0 || p.lines.length > MAX_LINES * 8 ||
            p.appearance.length != p.lines.length / 4 || p.fills.length % 21 != 0 ||
            p.textData.length != labels * 14 || p.layout.length != labels * 6 ||
            p.extras.length != labels * 4 || p.fonts.length != labels ||
            p.widths.length != labels || p.styles.length != labels ||
            p.flags.length != labels ||
            p.curves.length % 20 != 0 || !Double.isFinite(p.scale) || p.scale <= 0 ||
            !Double.isFinite(p.bx) || !Double.isFinite(p.by) || !Double.isFinite(p.bz))
            throw new IllegalArgumentException("Invalid pasted geometry");
        for (float[] group : new float[][]{p.lines, p.fills, p.textData, p.layout,
            p.extras, p.curves, p.appearance, p.widths})
            for (float value : group) if (!Float.isFinite(value))
                throw new IllegalArgumentException("Invalid pasted coordinate");
        for (int i = 7; i < p.lines.length; i += 8) owner(p.lines[i], owners);
        for (int i = 6; i < p.fills.length; i += 7) owner(p.fills[i], owners);
        for (int i = 13; i < p.textData.length; i += 14) owner(p.textData[i], owners);
        for (int i = 12; i < p.curves.length; i += 20) owner(p.curves[i], owners);
        for (int line : p.curveLines) if (line < 0 || line >= p.lines.length / 8)
            throw new IllegalArgumentException("Invalid pasted curve");
    }

    /**
     * Owner fields are floats, so they must equal their rounded value as well as lie in
     * 0..owners-1.
     */
    private static void owner(float value, int owners) {
        if (value < 0 || value >= owners || value != Math.round(value))
            throw new IllegalArgumentException("Invalid pasted owner");
    }

    private static void floats(DataOutputStream out, float[] values) throws IOException {
        out.writeInt(values.length); for (float v : values) out.writeFloat(v); }
    /**
     * Each float takes 4 bytes, so the count may not exceed the remaining bytes / 4. With 40 bytes
     * left, at most 10 floats are allocated however large the stated count is.
     */
    private static float[] floats(DataInputStream in, int max) throws IOException {
        int n = in.readInt(); if (n < 0 || n > max || n > in.available() / Float.BYTES)
            throw new IOException("Invalid float count"); float[] values = new float[n];
        for (int i = 0; i < n; i++) values[i] = in.readFloat(); return values;
    }
    private static void ints(DataOutputStream out, int[] values) throws IOException {
        out.writeInt(values.length); for (int v : values) out.writeInt(v); }
    /**
     * Same bound as for floats, with 4 bytes per int.
     */
    private static int[] ints(DataInputStream in, int max) throws IOException {
        int n = in.readInt(); if (n < 0 || n > max || n > in.available() / Integer.BYTES)
            throw new IOException("Invalid integer count"); int[] values = new int[n];
        for (int i = 0; i < n; i++) values[i] = in.readInt(); return values;
    }
    private static void strings(DataOutputStream out, String[] values) throws IOException {
        out.writeInt(values.length);
        for (String value : values) {
            // Null entries are written as empty strings, so a decoded array never holds nulls.
            byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
            out.writeInt(bytes.length); out.write(bytes);
        }
    }
    private static String[] strings(DataInputStream in, int max) throws IOException {
        // Each string needs at least its 4-byte length prefix, so the remaining bytes / 4 also
        // bounds the string count. Each string is then capped at 1,048,576 bytes and at the bytes
        // still unread.
        int n = in.readInt(); if (n < 0 || n > max || n > in.available() / Integer.BYTES)
            throw new IOException("Invalid string count"); String[] values = new String[n];
        for (int i = 0; i < n; i++) {
            int size = in.readInt();
            if (size < 0 || size > 1_048_576 || size > in.available())
                throw new IOException("Invalid clipboard text");
            byte[] bytes = new byte[size]; in.readFully(bytes);
            values[i] = new String(bytes, StandardCharsets.UTF_8);
        }
        return values;
    }
}
