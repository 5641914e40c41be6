/*
 * Holds one loaded drawing's geometry, text, catalog and edit state as parallel arrays. Many are
 * indexed by line, triangle, text or owner number. The constructors derive per-text caches from
 * the raw text arrays, and the configure methods then attach the optional side tables; the width
 * and display setters rebuild every text cache. Line queries span the source lines (compactLines,
 * or vertices when compactLines is empty) followed by pasted chunks appended later. Because
 * sourceLineCount depends on compactLines, replacing compactLines shifts where pasted line numbers
 * begin. Owner numbers index objects, deletedOwners, hiddenPastedOwners, lockedOwners and
 * ownerBlockIndices together.
 */
package bg.zaldalix.viewer;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Map;

public final class DrawingData {

    public final float[] vertices;
    public float[] fills;
    public String[] texts;
    public float[] textData;
    public String[] fonts;
    public int[] fontStyles;
    public float[] textLayout;
    /**
     * Per-text caches, one slot per entry of texts, filled in the constructor and rebuilt by
     * parseText.
     */
    CadText.Run[][] textRuns;
    float[][] textBounds;
    float[][] textFrameBounds;
    String[] displayTexts;
    String[][] textRows;
    /**
     * worldScale starts at 1 so an unconfigured drawing has a positive scale, matching what
     * configureWorld requires.
     */
    public double worldCenterX, worldCenterY, worldCenterZ, worldScale = 1;
    public String[] objects;
    public final String summary;
    public long editRevision;
    String editSourceFingerprint;
    boolean editSourceKeyed;
    /** Mesh cache path; empty when no large mesh is configured. */
    String meshCache = "";
    long meshSourceTriangles, meshDisplayedTriangles;
    int meshSlots;
    DrawingUnits units = DrawingUnits.UNKNOWN;
    /** AutoCAD Insert Units code. */
    public int blockInsertionUnits = 0;
    String unitsReadError = "";
    /**
     * -1 means no valid code; configureLightingUnits only stores 0, 1 or 2.
     */
    int lightingUnits = -1;
    public String annotationScale = "";
    public Map<String, String> fontFiles = java.util.Collections.emptyMap();
    public String[] missingFonts = new String[0];
    public String[] spaceIds = {"0"};
    public String[] spaceNames = {"Модел"};
    public String[] layerIds = new String[0];
    public String[] layerNames = new String[0];
    public String[] layerDetails = new String[0];
    public String activeSpace = "0";
    public String documentId = "";
    public String[] objectKeys = new String[0];
    /**
     * A non-empty journal is what hasEdits reports.
     */
    final java.util.ArrayList<DrawingEdits.Operation> editJournal = new java.util.ArrayList<>();
    /**
     * Both owner bitsets are consulted by isOwnerVisible; a set bit hides that owner from
     * visibility, locking and block queries.
     */
    public final java.util.BitSet hiddenPastedOwners = new java.util.BitSet();
    public final java.util.BitSet deletedOwners = new java.util.BitSet();
    public int[] layerFlags = new int[0], layerColors = new int[0], lockedOwners = new int[0];
    public String[] layerTypes = new String[0];
    public float[] layerWeights = new float[0];
    /** Adjacent weight,pattern pairs per line. */
    public float[] lineAppearance = new float[0];
    public int[] layerUses = new int[0];
    public String[] blockIds = new String[0], blockNames = new String[0];
    public float[][] blockPreviews = new float[0][], blockPreviewTextData = new float[0][];
    public int[] blockPreviewFlags = new int[0];
    public String[][] blockPreviewTexts = new String[0][];
    public String[][] blockPreviewFonts = new String[0][];
    public int[] blockStats = new int[0], ownerBlockIndices = new int[0];
    Reference[] references = new Reference[0];
    public float[] compactLines = new float[0], curves = new float[0];
    public float[] textExtras = new float[0], sheetBounds = new float[0], paperSizeMM = new float[0];
    public int[] textDisplayFlags = new int[0];
    public float[] textStyleWidths = new float[0];
    /**
     * Indexed by triangle number, where each triangle takes 21 floats of fills; the two line
     * bitsets below are indexed by global line number, pasted lines included.
     */
    final java.util.BitSet surfaceTriangles = new java.util.BitSet();
    final java.util.BitSet surfaceLines = new java.util.BitSet();
    final java.util.BitSet curveLines = new java.util.BitSet();
    final java.util.ArrayList<LineChunk> pastedLines = new java.util.ArrayList<>();
    /**
     * Total lines across all pasted chunks; lineCount adds it to sourceLineCount.
     */
    private int pastedLineCount;
    public float[] basePoints = new float[0];
    /**
     * Both bounds default to -1 on three slots and 1 on the other three until configureCatalog
     * replaces them.
     */
    public float[] allBounds = new float[] { -1, -1, -1, 1, 1, 1 };
    public float[] fitBounds = new float[] { -1, -1, -1, 1, 1, 1 };
    public float[] gripPoints = new float[0];
    public int[] gripOffsets = new int[0];

    public DrawingData(float[] vertices, float[] fills, String[] texts, float[] textData,
                       String[] objects, String summary) {
        // Fonts default to an array of nulls and styles to zeros, one per text.
        this(vertices, fills, texts, textData, new String[texts.length], new int[texts.length], objects, summary);
    }

    public DrawingData(float[] vertices, float[] fills, String[] texts, float[] textData,
                       String[] fonts, int[] fontStyles, String[] objects, String summary) {
        // Builds a layout of six floats per text from textData colors via defaults.
        this(vertices, fills, texts, textData, fonts, fontStyles, defaults(textData, texts.length), objects, summary);
    }

    public DrawingData(float[] vertices, float[] fills, String[] texts, float[] textData,
                       String[] fonts, int[] fontStyles, float[] textLayout, String[] objects,
                       String summary) {
        this.vertices = vertices;
        this.fills = fills;
        this.texts = texts;
        this.textData = textData;
        this.fonts = fonts;
        this.fontStyles = fontStyles;
        this.textLayout = textLayout;
        textRuns = new CadText.Run[texts.length][];
        textBounds = new float[texts.length][];
        textFrameBounds = new float[texts.length][];
        displayTexts = new String[texts.length];
        textRows = new String[texts.length][];
        // Each text reads its color from floats 9 to 11 of its 14-float textData record and rounds
        // layout slots 4 and 5, so textLayout needs six floats per text and fontStyles and fonts
        // one entry each.
        for (int i = 0; i < texts.length; i++) {
            displayTexts[i] = CadText.display(texts[i], (fontStyles[i] & 4) != 0);
            textRows[i] = displayTexts[i].split("\n", -1);
            textRuns[i] = CadText.parse(texts[i], (fontStyles[i] & 4) != 0, fonts[i], fontStyles[i],
                    rgb(textData, i * 14 + 9), Math.round(textLayout[i * 6 + 4]), textLayout[i * 6 + 5]);
        }
        this.objects = objects;
        this.summary = summary;
    }

    /** Declares a large mesh cache with its source and displayed triangle counts. */
    public void configureLargeMesh(String path, long source, long displayed, int slots) {
        meshCache = path;
        meshSourceTriangles = source;
        meshDisplayedTriangles = displayed;
        meshSlots = slots;
    }

    /** Replaces cached mesh slots with a refined view of the same mesh cache. */
    void replaceMeshView(DrawingData refined) {
        if (meshSlots <= 0 || meshSlots != refined.meshSlots
                || !meshCache.equals(refined.meshCache)
                || refined.compactLines.length != compactLines.length) {
            throw new IllegalArgumentException("Mismatched mesh refinement");
        }
        // Each mesh slot is one 21-float triangle, so only the leading triangleFloats of fills
        // come from the refined view and the rest stay unchanged.
        int triangleFloats = meshSlots * 21;
        // The first grip range ends at gripOffsets[1]; it is replaced by the refined first range
        // and every later grip is shifted by the size difference. Example: old offsets {0, 30, 45}
        // with a refined end of 36 give a delta of 6, new offsets {0, 36, 51}, and a grip array
        // six floats longer.
        int oldGripEnd = gripOffsets[1];
        int newGripEnd = refined.gripOffsets[1];
        // The copies are built before any field is assigned, so the fields are only replaced once
        // all the new arrays exist.
        float[] newFills = Arrays.copyOf(fills, fills.length);
        System.arraycopy(refined.fills, 0, newFills, 0, triangleFloats);
        float[] newGrips = new float[gripPoints.length + newGripEnd - oldGripEnd];
        System.arraycopy(refined.gripPoints, 0, newGrips, 0, newGripEnd);
        System.arraycopy(gripPoints, oldGripEnd, newGrips, newGripEnd,
                gripPoints.length - oldGripEnd);
        int[] newOffsets = gripOffsets.clone();
        for (int i = 1; i < newOffsets.length; i++) newOffsets[i] += newGripEnd - oldGripEnd;
        // Publish parsed side tables, then the complete draw cache last.
        compactLines = refined.compactLines;
        lineAppearance = refined.lineAppearance;
        fills = newFills;
        gripPoints = newGrips;
        gripOffsets = newOffsets;
        // objects is changed in place rather than replaced, so any holder of this array sees the
        // new first entry.
        objects[0] = refined.objects[0];
        meshDisplayedTriangles = refined.meshDisplayedTriangles;
    }

    /** Stores the lighting units code, or -1 when it is out of range. */
    public void configureLightingUnits(int code) {
        // Example: code 3 or -5 is stored as -1, code 2 is kept.
        lightingUnits = code < 0 || code > 2 ? -1 : code;
    }

    /** Stores the drawing's annotation scale. */
    public void configureAnnotationScale(String scale) {
        annotationScale = scale == null ? "" : scale;
    }

    /** Stores the large engineering coordinate origin outside float precision. */
    public void configureWorld(
            double centerX,
            double centerY,
            double centerZ,
            double scale
    ) {
        // Rejects NaN, infinities and a zero or negative scale, leaving the previous world values
        // untouched.
        if (!Double.isFinite(centerX) || !Double.isFinite(centerY) ||
                !Double.isFinite(centerZ) || !Double.isFinite(scale) || scale <= 0) {
            throw new IllegalArgumentException("Invalid drawing coordinate system");
        }
        worldCenterX = centerX;
        worldCenterY = centerY;
        worldCenterZ = centerZ;
        worldScale = scale;
    }

    /** Stores stable source handles parallel to all full-view object slots. */
    public void configureObjectKeys(String[] keys) {
        // Keys must line up one to one with objects; each must be non-empty, free of newlines and
        // unique, or the whole array is refused and objectKeys stays as it was.
        if (keys == null || keys.length != objects.length) {
            throw new IllegalArgumentException("Invalid source object keys");
        }
        java.util.HashSet<String> seen = new java.util.HashSet<>();
        for (String key : keys) {
            if (key == null || key.isEmpty() || key.indexOf('\n') >= 0 || !seen.add(key)) {
                throw new IllegalArgumentException("Invalid or duplicate source object key");
            }
        }
        objectKeys = keys;
    }

    public boolean hasEdits() { return !editJournal.isEmpty(); }
    public boolean isOwnerVisible(int owner) {
        // Out-of-range owners count as invisible, and both a deletion and a hidden paste hide the
        // owner.
        return owner >= 0 && owner < objects.length && !deletedOwners.get(owner)
                && !hiddenPastedOwners.get(owner);
    }

    /** Stores block insert previews and their text resources. */
    public void configureBlockPreviews(float[][] coordinates, int[] flags, String[][] texts,
                                       String[][] fonts, float[][] styles) {
        blockPreviews = coordinates;
        blockPreviewFlags = flags;
        blockPreviewTexts = texts;
        blockPreviewFonts = fonts;
        blockPreviewTextData = styles;
    }

    /** Stores the logical block catalog and each owner's block index. */
    public void configureBlockLibrary(String[] ids, String[] names, int[] stats, int[] owners) {
        blockIds = ids;
        blockNames = names;
        blockStats = stats;
        ownerBlockIndices = owners;
    }

    /** Stores external reference identity and path resolution state. */
    public void configureReferences(String[] names, String[] paths, String[] parents,
            int[] flags) {
        // All four arrays are read at the same index, so each must be at least as long as names.
        references = new Reference[names.length];
        for (int i = 0; i < names.length; i++) {
            references[i] = new Reference(names[i], paths[i], parents[i], flags[i]);
        }
    }

    BitSet blockOwners(int blockIndex, boolean locked) {
        BitSet owners = new BitSet();
        // Unknown block indices give an empty set rather than an exception.
        if (blockIndex < 0 || blockIndex >= blockIds.length) return owners;
        // The loop stops at the shorter of ownerBlockIndices and objects; with locked false,
        // owners that isLocked reports are skipped.
        for (int i = 0; i < ownerBlockIndices.length && i < objects.length; i++) {
            if (isOwnerVisible(i) && ownerBlockIndices[i] == blockIndex &&
                    (locked || !isLocked(i))) owners.set(i);
        }
        return owners;
    }

    /** Bounded paper dimensions in millimeters; rejects zero/non-finite input. */
    public void configurePaperSize(float width, float height) {
        // Out-of-range input is ignored silently, keeping the previous paper size. Example: 0 by
        // 297 is dropped, 210 by 297 is stored.
        if (!Float.isFinite(width) || !Float.isFinite(height) || width < 1 || height < 1
                || width > 20_000 || height > 20_000) return;
        paperSizeMM = new float[] { width, height };
    }

    /** Stores text style width factors and refreshes all text runs. */
    public void configureTextStyleWidths(float[] widths) {
        textStyleWidths = widths;
        // Every text is reparsed because the width factor is passed to CadText.parse.
        for (int i = 0; i < texts.length; i++) parseText(i);
    }

    float textStyleWidth(int style) {
        // Indices past the end of the table fall back to a factor of 1.
        return style < textStyleWidths.length ? textStyleWidths[style] : 1f;
    }

    /** Stores sheet bounds and per-text display flags, then refreshes all text runs. */
    public void configureDisplay(float[] sheets, int[] flags) {
        sheetBounds = sheets;
        textDisplayFlags = flags;
        for (int i = 0; i < texts.length; i++) parseText(i);
    }

    /**
     * Texts beyond textDisplayFlags use flag 0; bits 1, 2 and 4 become three separate booleans,
     * and layout slots 3, 4 and 5 are passed along with the font and style.
     */
    void parseText(int i) {
        displayTexts[i] = CadText.display(texts[i], (fontStyles[i] & 4) != 0);
        textRows[i] = displayTexts[i].split("\n", -1);
        int flag = i < textDisplayFlags.length ? textDisplayFlags[i] : 0;
        textRuns[i] = CadText.parse(texts[i], (fontStyles[i] & 4) != 0, fonts[i],
                fontStyles[i], rgb(textData, i * 14 + 9), Math.round(textLayout[i * 6 + 4]),
                textLayout[i * 6 + 5], (flag & 1) != 0, Math.round(textLayout[i * 6 + 3]),
                (flag & 2) != 0, (flag & 4) != 0, textStyleWidth(i));
    }

    /** Marks the given triangles and lines as surface geometry. */
    public void configureSurfaces(int[] triangles, int[] lines) {
        // Clears first, so each call replaces the previous marking; indices outside the current
        // triangle or line count are dropped without error.
        surfaceTriangles.clear();
        surfaceLines.clear();
        for (int triangle : triangles) {
            if (triangle >= 0 && triangle < fills.length / 21) {
                surfaceTriangles.set(triangle);
            }
        }
        for (int line : lines) if (line >= 0 && line < lineCount()) surfaceLines.set(line);
    }

    /** Stores CPU-side source splines and projected curve-line ranges. */
    public void configureGeometry(float[] lines, float[] splines, int[] ranges,
                                  float[] extras) {
        compactLines = lines;
        curves = splines;
        textExtras = extras;
        curveLines.clear();
        for (int i = 0; i + 1 < ranges.length; i += 2) {
            if (ranges[i] >= 0 && ranges[i + 1] > 0) {
                curveLines.set(ranges[i], ranges[i] + ranges[i + 1]);
            }
        }
    }

    /**
     * The checkpoint is just the pasted line total, for later use with rollbackPastedLines.
     */
    int pastedLineCheckpoint() { return pastedLineCount; }

    void rollbackPastedLines(int checkpoint) {
        // Chunks are removed from the end only while they start at or after the checkpoint, since
        // chunks are appended in rising order. Example: 100 source lines, chunks starting at 100
        // (five lines) and 105, checkpoint 5: only the chunk at 105 goes.
        int firstAppendedLine = sourceLineCount() + checkpoint;
        while (!pastedLines.isEmpty() &&
                pastedLines.get(pastedLines.size() - 1).first >= firstAppendedLine) {
            pastedLines.remove(pastedLines.size() - 1);
        }
        pastedLineCount = checkpoint;
        // Math.max keeps fromIndex from exceeding toIndex when the bitset is already shorter,
        // since BitSet.clear throws in that case.
        surfaceLines.clear(firstAppendedLine, Math.max(firstAppendedLine, surfaceLines.length()));
        curveLines.clear(firstAppendedLine, Math.max(firstAppendedLine, curveLines.length()));
    }

    int sourceLineCount() {
        // Compact lines use eight floats per line; the vertices fallback uses 14.
        return compactLines.length > 0 ? compactLines.length / 8 : vertices.length / 14;
    }

    int lineCount() { return sourceLineCount() + pastedLineCount; }

    private LineChunk chunk(int line) {
        // Scanning from the newest chunk returns the one with the largest first not above line,
        // which works because each chunk starts where the previous one ended.
        for (int i = pastedLines.size() - 1; i >= 0; i--) {
            LineChunk candidate = pastedLines.get(i);
            if (line >= candidate.first) return candidate;
        }
        // Reached when a pasted line number lies before every chunk, for instance when no chunk
        // exists.
        throw new IndexOutOfBoundsException("Missing pasted geometry");
    }

    void appendLines(float[] pasted, float[] appearance) {
        // Pasted data must use the eight-float compact layout; an empty array adds no chunk and
        // leaves the count unchanged.
        if (pasted.length % 8 != 0) throw new IllegalArgumentException("Invalid pasted lines");
        if (pasted.length > 0) {
            // The chunk starts at the current lineCount, so pasted lines keep consecutive global
            // numbers.
            pastedLines.add(new LineChunk(lineCount(), pasted, appearance));
            pastedLineCount += pasted.length / 8;
        }
    }

    /**
     * endpoint is 0 or 1 and axis 0 to 2; compact and pasted records place the second endpoint 3
     * floats after the first, vertices records 7 floats after.
     */
    float coordinate(int line, int endpoint, int axis) {
        if (line >= sourceLineCount()) {
            LineChunk chunk = chunk(line);
            return chunk.data[(line - chunk.first) * 8 + endpoint * 3 + axis];
        }
        return compactLines.length > 0 ? compactLines[line * 8 + endpoint * 3 + axis]
                : vertices[line * 14 + endpoint * 7 + axis];
    }

    /**
     * Rotates x and y by the given cosine and sine about the origin and then offsets them; z is
     * scaled and offset instead. The arrays are written in place, including pasted chunk data.
     */
    void transformLine(int line, double cos, double sin, double offsetX, double offsetY,
                       double offsetZ, double scale) {
        float[] source;
        int base, stride;
        if (line >= sourceLineCount()) {
            LineChunk chunk = chunk(line);
            source = chunk.data;
            base = (line - chunk.first) * 8;
            stride = 3;
        } else {
            source = compactLines.length > 0 ? compactLines : vertices;
            base = line * (compactLines.length > 0 ? 8 : 14);
            stride = compactLines.length > 0 ? 3 : 7;
        }
        for (int endpoint = 0; endpoint < 2; endpoint++) {
            int index = base + endpoint * stride;
            // x and y are both read before either is written, so y is rotated using the original
            // x. Example: cos 0, sin 1 turns (1, 0) into (0, 1) before the offsets are added.
            double x = source[index];
            double y = source[index + 1];
            source[index] = (float) (cos * x - sin * y + offsetX);
            source[index + 1] = (float) (sin * x + cos * y + offsetY);
            source[index + 2] = (float) (source[index + 2] * scale + offsetZ);
        }
    }

    int lineOwner(int line) {
        if (line >= sourceLineCount()) {
            LineChunk chunk = chunk(line);
            // Owners are stored as floats and rounded back: slot 7 in compact and pasted records,
            // slot 6 in vertices records.
            return Math.round(chunk.data[(line - chunk.first) * 8 + 7]);
        }
        return Math.round(compactLines.length > 0 ? compactLines[line * 8 + 7]
                : vertices[line * 14 + 6]);
    }

    boolean lineAdaptive(int line) {
        if (line >= sourceLineCount()) {
            LineChunk chunk = chunk(line);
            return chunk.data[(line - chunk.first) * 8 + 6] < 0;
        }
        // The sign of the color slot carries the adaptive flag: slot 6 in compact records, the
        // first color float (slot 3) in vertices records.
        return compactLines.length > 0 ? compactLines[line * 8 + 6] < 0
                : vertices[line * 14 + 3] < 0;
    }

    int lineColor(int line) {
        if (line >= sourceLineCount()) {
            LineChunk chunk = chunk(line);
            int color = Math.round(chunk.data[(line - chunk.first) * 8 + 6]);
            // Negative stored colors are decoded as -color - 1, so -1 becomes 0 and -16777216
            // becomes 16777215, while non-negative values are returned as they are.
            return color < 0 ? -color - 1 : color;
        }
        if (compactLines.length > 0) {
            int color = Math.round(compactLines[line * 8 + 6]);
            return color < 0 ? -color - 1 : color;
        }
        int base = line * 14;
        // Vertex colors are three floats from 0 to 1 scaled to 0..255 and packed; the first is
        // taken as an absolute value because its sign holds the adaptive flag.
        return (Math.round(Math.abs(vertices[base + 3]) * 255) << 16)
                | (Math.round(vertices[base + 4] * 255) << 8)
                | Math.round(vertices[base + 5] * 255);
    }

    /** Line weight, or -2 when the line has no appearance data. */
    float lineWeight(int line) {
        if (line >= sourceLineCount()) {
            LineChunk chunk = chunk(line);
            // Appearance arrays hold two floats per line counted from the chunk's own first line,
            // so a short array yields the defaults instead of failing.
            int index = (line - chunk.first) * 2;
            return index < chunk.appearance.length ? chunk.appearance[index] : -2;
        }
        return line * 2 < lineAppearance.length ? lineAppearance[line * 2] : -2;
    }

    /** Line pattern value, or 0 when the line has no appearance data. */
    float linePattern(int line) {
        if (line >= sourceLineCount()) {
            LineChunk chunk = chunk(line);
            int index = (line - chunk.first) * 2 + 1;
            return index < chunk.appearance.length ? chunk.appearance[index] : 0;
        }
        int index = line * 2 + 1;
        return index < lineAppearance.length ? lineAppearance[index] : 0;
    }

    public void configureLayerEditor(String[] types, float[] weights, int[] uses,
                                     float[] lineAppearance) {
        // All four arrays are stored as given, not copied, so later changes by the caller show
        // through.
        layerTypes = types;
        layerWeights = weights;
        layerUses = uses;
        this.lineAppearance = lineAppearance;
    }

    public void configureGrips(float[] coordinates, int[] slotOffsets) {
        // gripOffsets entries mark where each slot's range starts in gripPoints; replaceMeshView
        // relies on entry 1 ending the first range.
        gripPoints = coordinates;
        gripOffsets = slotOffsets;
    }

    public void configureCatalog(String[] spaceIds, String[] spaceNames, String activeSpace,
                                 String[] layerIds, String[] layerNames, String[] layerDetails,
                                 int[] layerFlags, int[] layerColors, float[] basePoints,
                                 int[] lockedOwners, float[] modelBounds, float[] fitBounds) {
        // Every array is kept by reference; allBounds takes the model bounds.
        this.spaceIds = spaceIds;
        this.spaceNames = spaceNames;
        this.activeSpace = activeSpace;
        this.layerIds = layerIds;
        this.layerNames = layerNames;
        this.layerDetails = layerDetails;
        this.layerFlags = layerFlags;
        this.layerColors = layerColors;
        this.basePoints = basePoints;
        this.lockedOwners = lockedOwners;
        allBounds = modelBounds;
        this.fitBounds = fitBounds;
    }

    public String[] layerStates() { return new LayerEditor(this).states(); }

    boolean isLocked(int owner) {
        // Invisible owners always count as locked; owners beyond lockedOwners count as unlocked.
        return !isOwnerVisible(owner) || (owner < lockedOwners.length && lockedOwners[owner] != 0);
    }

    /** A persistent drawing external reference row. */
    static final class Reference {
        /**
         * The low two flag bits select one of these four labels, so every flag value maps to a
         * label.
         */
        private static final String[] STATUS = {"Unresolved", "Loaded", "Unloaded", "Not inherited"};
        final String name, path, parent, status;
        final boolean overlay;

        Reference(String name, String path, String parent, int flags) {
            this.name = name;
            this.path = path;
            this.parent = parent;
            status = STATUS[flags & 3];
            // Bit 4 of the flags is read separately from the two status bits.
            overlay = (flags & 4) != 0;
        }
    }

    /** Pasted lines appended after the source lines. */
    static final class LineChunk {
        /**
         * first is the global line number of the chunk's first line, counting source lines as
         * well.
         */
        final int first;
        final float[] data, appearance;

        LineChunk(int first, float[] data, float[] appearance) {
            this.first = first;
            this.data = data;
            this.appearance = appearance;
        }
    }

    private static float[] defaults(float[] textData, int count) {
        // Slots 1 and 5 get 1, slots 3 and 4 get the packed text color, and the other slots stay
        // 0. A packed 24-bit color is below 2^24, so the float holds it exactly and Math.round
        // gets the same integer back.
        float[] result = new float[count * 6];
        for (int i = 0; i < count; i++) {
            result[i * 6 + 1] = 1;
            float color = rgb(textData, i * 14 + 9);
            result[i * 6 + 3] = color;
            result[i * 6 + 4] = color;
            result[i * 6 + 5] = 1;
        }
        return result;
    }

    private static int rgb(float[] data, int offset) {
        // Each component from 0 to 1 is scaled to 0..255 and rounded. Example: (1, 0.5, 0) gives
        // 255, 128 and 0, packed as 0xFF8000.
        return (Math.round(data[offset] * 255) << 16) |
                (Math.round(data[offset + 1] * 255) << 8) |
                Math.round(data[offset + 2] * 255);
    }
}
