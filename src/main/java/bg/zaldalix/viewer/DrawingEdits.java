/*
 * Applies move, rotate, scale, delete, restore, paste and property-replacement edits to a
 * DrawingData in place, keeps a per-drawing undo/redo history, and keeps a journal that can be
 * saved as text and replayed later. Each public edit locks the drawing and keeps only unlocked
 * owners from the selection. It builds an Operation, and commit captures object keys and
 * snapshots, applies the change to lines, fills, texts, curves, grips, base points and property
 * text, appends it to editJournal and records it. Undo and redo run the same Operations backward
 * or forward, and every path ends by rebuilding the drawing bounds. serializeEdits writes the
 * journal keyed by object keys or by a SHA-256 fingerprint of the object strings. replayEdits
 * validates a whole journal before it re-applies it to a fresh drawing.
 */
package bg.zaldalix.viewer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DrawingEdits {
    /**
     * 16 << 20 is 16,777,216 bytes, measured with the rough estimates from Step.bytes;
     * retainHistory drops old steps when this or MAX_UNDO_STEPS is exceeded.
     */
    private static final int MAX_UNDO_BYTES = 16 << 20;
    private static final int MAX_UNDO_STEPS = 100;

    /**
     * Weak keys let a drawing's history be collected along with the drawing. The synchronized
     * wrapper guards the map itself, while the methods that create or change a History also hold
     * the drawing's own monitor.
     */
    private static final Map<DrawingData, History> HISTORIES = Collections.synchronizedMap(new WeakHashMap<DrawingData, History>());
    /**
     * Multiline mode lets the anchors match a single line inside the property text; the three
     * groups are the raw coordinate strings that properties parses as doubles and writes back.
     */
    private static final Pattern BASE = Pattern.compile("(?m)^Базова точка: X=([^,\\n]+), Y=([^,\\n]+), Z=([^\\n]+)$");
    /**
     * Captures the single token before " deg" so the rotation value can be parsed, shifted by the
     * edit angle and written back.
     */
    private static final Pattern ROTATION = Pattern.compile("(?m)^Rotation: ([^ \\n]+) deg$");
    /**
     * Index 62 is '-' and 63 is '_', the URL-safe alphabet; decoded maps characters back with
     * arithmetic instead of searching this table.
     */
    private static final char[] BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

    /**
     * undo and redo are stacks whose newest step is the last element. groupDepth counts nested
     * beginGroup calls, and group collects changes until the outermost endGroup pushes it. The
     * volatile flags let canUndo and canRedo answer without taking the drawing lock.
     */
    private static final class History {
        final ArrayList<Step> undo = new ArrayList<Step>();
        final ArrayList<Step> redo = new ArrayList<Step>();
        int groupDepth;
        Step group;
        volatile boolean canUndo;
        volatile boolean canRedo;
        /**
         * Must run after every change to either stack, or canUndo and canRedo report stale values;
         * retainHistory calls it on every path that edits the stacks.
         */
        void flags() {
            canUndo = !undo.isEmpty();
            canRedo = !redo.isEmpty();
        }
    }

    /**
     * One undoable unit. It holds several changes when they were recorded inside a group; undo
     * walks them in reverse and redo walks them forward.
     */
    private static final class Step {
        final ArrayList<Change> changes = new ArrayList<Change>();
        long bytes() {
            // Starts at a fixed 32 bytes of overhead per step, then adds each change's estimate.
            long total = 32;
            for (Change item : changes) total += item.bytes();
            return total;
        }
    }

    /**
     * Pairs the journal Operation with optional snapshots of property strings and base points.
     * Both snapshots are null for paste, property, delete and restore operations because snapshot
     * returns null for those types.
     */
    private static final class Change {
        final Operation operation;
        final Snapshot before;
        final Snapshot after;

        Change(Operation operation, Snapshot before, Snapshot after) {
            this.operation = operation;
            this.before = before;
            this.after = after;
        }

        // Rough memory estimate used to cap the undo history.
        long bytes() {
            // Counts one byte per eight owner bits, rounded up, plus a fixed 96. For example, a
            // highest owner of 99 gives a bitset length of 100 and (100 + 7) / 8 = 13 bytes, so
            // 109 in total before the snapshots.
            long total = (operation.owners.length() + 7L) / 8L + 96;
            total += before == null ? 0 : before.bytes();
            total += after == null ? 0 : after.bytes();
            total += stringsBytes(operation.keys)
                    + (operation.propertyPatch == null ? 0 : operation.propertyPatch.length() * 2L + 40)
                    + (operation.replacedOwners == null ? 0 : (operation.replacedOwners.length() + 7L) / 8L);
            if (operation.placement != null) {
                CadClipboard.Payload payload = operation.placement.data;
                total += stringsBytes(operation.placement.keys)
                        + stringsBytes(operation.placement.layers);
                // Each float array counts 4 bytes per element plus a 16-byte header; a null array
                // adds nothing.
                for (float[] array : new float[][] { payload.lines, payload.fills, payload.textData, payload.layout, payload.extras, payload.curves, payload.points, payload.appearance, payload.widths, payload.grips }) {
                    total += array == null ? 0 : array.length * 4L + 16;
                }
                for (int[] array : new int[][] { payload.styles, payload.flags, payload.curveLines, payload.gripOffsets }) {
                    total += array == null ? 0 : array.length * 4L + 16;
                }
                for (String[] array : new String[][] { payload.texts, payload.fonts, payload.objects, payload.blocks, payload.cutKeys }) {
                    total += stringsBytes(array);
                }
                // A fixed 128 is added for the placement object itself on top of its arrays.
                total += 128;
            }
            return total;
        }
    }

    /**
     * Copies each owner's property string and three base-point floats in ascending owner order.
     * restore writes them back in the same order, so it must be given the same owner set the
     * snapshot was taken with, or entries land on the wrong owners.
     */
    private static final class Snapshot {
        final String[] properties;
        final float[] bases;

        Snapshot(DrawingData data, BitSet owners) {
            properties = new String[owners.cardinality()];
            bases = new float[properties.length * 3];
            int index = 0;
            for (int owner = owners.nextSetBit(0); owner >= 0; owner = owners.nextSetBit(owner + 1), index++) {
                properties[index] = data.objects[owner];
                // The check is done in long arithmetic so owner * 3 cannot overflow. Owners
                // without a full base-point triple are skipped here and in restore, and their
                // slots in bases stay zero.
                if (owner * 3L + 2 < data.basePoints.length) {
                    System.arraycopy(data.basePoints, owner * 3, bases, index * 3, 3);
                }
            }
        }

        /**
         * Overwrites the current property strings and base points with the captured ones, undoing
         * any float drift left by applying an inverse transform.
         */
        void restore(DrawingData data, BitSet owners) {
            int index = 0;
            for (int owner = owners.nextSetBit(0); owner >= 0; owner = owners.nextSetBit(owner + 1), index++) {
                data.objects[owner] = properties[index];
                if (owner * 3L + 2 < data.basePoints.length) {
                    System.arraycopy(bases, index * 3, data.basePoints, owner * 3, 3);
                }
            }
        }

        long bytes() {
            return bases.length * 4L + 16 + stringsBytes(properties);
        }
    }

    /**
     * One journal entry. keys hold the object key of each owner in ascending owner order, or for a
     * property edit the keys being replaced. For a property edit, apply swaps owners for the newly
     * appended owners and keeps the old set in replacedOwners.
     */
    static final class Operation {
        final char type;
        final BitSet owners;
        final double[] values;
        String[] keys;
        CadClipboard.Placement placement;
        String propertyPatch;
        BitSet replacedOwners;

        /**
         * Both the owner set and the values are cloned, so later changes to the caller's arrays
         * cannot alter a journaled operation. With no values passed, values is an empty array.
         */
        Operation(char type, BitSet owners, double... values) {
            this.type = type;
            this.owners = (BitSet) owners.clone();
            this.values = values.clone();
        }
    }

    /**
     * Geometry that stageInsert has already appended to the drawing but that is not yet journaled
     * or in the undo history. The checkpoint lets cancelInsert roll the append back; confirmInsert
     * turns it into a paste entry instead.
     */
    static final class PendingInsert {
        final CadClipboard.Placement placement;
        final BitSet owners;
        final CadClipboard.Checkpoint before;

        PendingInsert(CadClipboard.Placement placement, BitSet owners,
                CadClipboard.Checkpoint before) {
            this.placement = placement;
            this.owners = owners;
            this.before = before;
        }
    }

    /**
     * Counts 8 bytes per reference plus a 16-byte array header, and 2 bytes per char plus 40 for
     * each non-null string. For example, {"ab", null} gives 2 * 8 + 16 = 32, plus 2 * 2 + 40 = 44,
     * for 76.
     */
    private static long stringsBytes(String[] values) {
        if (values == null) return 0;
        long total = values.length * 8L + 16;
        for (String value : values) if (value != null) total += value.length() * 2L + 40;
        return total;
    }

    /**
     * Creates an empty history on first use. Every caller holds the drawing's monitor, so two
     * threads editing the same drawing cannot each create one.
     */
    private static History history(DrawingData data) {
        History result = HISTORIES.get(data);
        if (result == null) {
            result = new History();
            HISTORIES.put(data, result);
        }
        return result;
    }
    /**
     * Returns false for a null drawing or one that has never been edited, without creating a
     * history and without locking; it reads the volatile flag.
     */
    public static boolean canUndo(DrawingData data) {
        History history = data == null ? null : HISTORIES.get(data);
        return history != null && history.canUndo;
    }
    public static boolean canRedo(DrawingData data) {
        History history = data == null ? null : HISTORIES.get(data);
        return history != null && history.canRedo;
    }
    /**
     * Sums the estimated size of every step, then removes index 0 of redo until redo is empty, and
     * only after that removes the oldest undo step. It stops once the step count is at most 100
     * and the total is within 16 MiB, but it always keeps at least one step, so a single oversized
     * step survives. For example, 101 undo steps and no redo lose only the oldest undo step.
     */
    private static void retainHistory(History history) {
        long total = 0;
        for (Step step : history.undo) total += step.bytes();
        for (Step step : history.redo) total += step.bytes();
        while (history.undo.size() + history.redo.size() > 1
                && (history.undo.size() + history.redo.size() > MAX_UNDO_STEPS
                || total > MAX_UNDO_BYTES)) {
            ArrayList<Step> stack = history.redo.isEmpty()
                    ? history.undo : history.redo;
            total -= stack.remove(0).bytes();
        }
        history.flags();
    }
    /**
     * Only move, rotate and scale operations get snapshots. Selections of more than 100000 owners
     * get none, so undoing those relies on the inverse transform alone.
     */
    private static Snapshot snapshot(DrawingData data, Operation operation) {
        if ((operation.type != 'M' && operation.type != 'R'
                && operation.type != 'S') || operation.owners.cardinality() > 100000)
            return null;
        return new Snapshot(data, operation.owners);
    }

    /**
     * Any new change clears redo, so after an undo, making a fresh edit discards the undone steps.
     * Inside a group the change joins the open group step, which endGroup pushes later.
     */
    private static void record(DrawingData data, Operation operation,
            Snapshot before, Snapshot after) {
        History history = history(data);
        history.redo.clear();
        Change change = new Change(operation, before, after);
        if (history.groupDepth > 0) history.group.changes.add(change);
        else {
            Step step = new Step();
            step.changes.add(change);
            history.undo.add(step);
        }
        retainHistory(history);
    }

    /**
     * Only the outermost call opens a new step; nested calls just deepen the count. Each call must
     * be matched by endGroup, which replayEdits ensures with a finally block.
     */
    static void beginGroup(DrawingData data) {
        synchronized (data) {
            History history = history(data);
            if (history.groupDepth++ == 0) history.group = new Step();
        }
    }

    /**
     * Throws when there is no open group. Closing the outermost level pushes the collected step
     * unless it is empty, then clears the group and trims the history.
     */
    static void endGroup(DrawingData data) {
        synchronized (data) {
            History history = history(data);
            if (history.groupDepth <= 0) throw new IllegalStateException("No edit group");
            if (--history.groupDepth == 0) {
                if (!history.group.changes.isEmpty()) history.undo.add(history.group);
                history.group = null;
                retainHistory(history);
            }
        }
    }
    /**
     * First checks that the tail of editJournal holds exactly this step's operations, in order and
     * as the same objects. If that check fails it throws before the history or the drawing is
     * changed. It then pops the step and, for each change from last to first, removes the last
     * journal entry, applies the inverse and restores the before snapshot. It returns the number
     * of distinct owners touched, or 0 when there is nothing to undo.
     */
    public static int undo(DrawingData data) {
        if (data == null) return 0;
        synchronized (data) {
            History history = HISTORIES.get(data);
            if (history == null || history.undo.isEmpty()) return 0;
            Step step = history.undo.get(history.undo.size() - 1);
            // For example, a journal of 5 entries and a step of 2 changes gives a start of 3, so
            // entries 3 and 4 must be that step's two operations.
            int stepStart = data.editJournal.size() - step.changes.size();
            if (stepStart < 0) throw new IllegalStateException("Edit history does not match journal");
            for (int j = 0; j < step.changes.size(); j++) {
                if (data.editJournal.get(stepStart + j) != step.changes.get(j).operation)
                    throw new IllegalStateException("Edit history does not match journal");
            }
            history.undo.remove(history.undo.size() - 1);
            BitSet touched = new BitSet();
            for (int i = step.changes.size() - 1; i >= 0; i--) {
                Change entry = step.changes.get(i);
                Operation operation = entry.operation;
                int last = data.editJournal.size() - 1;
                // Because the changes are walked in reverse, the entry removed here is always the
                // one belonging to this change.
                data.editJournal.remove(last);
                applyInverse(data, operation);
                if (entry.before != null)
                    entry.before.restore(data, operation.owners);
                touched.or(operation.owners);
            }
            // Bounds are rebuilt once more after the whole step, whatever the individual inverses
            // did.
            rebuildBounds(data);
            history.redo.add(step);
            data.editRevision++;
            retainHistory(history);
            return touched.cardinality();
        }
    }
    /**
     * Pops the most recently undone step and replays its changes in forward order. Paste and
     * property changes are not re-applied through apply, which would append their geometry again.
     * Instead their appended owners are taken off deletedOwners and, for property edits, the
     * replaced owners are deleted again. Other changes re-run apply and then restore the after
     * snapshot.
     */
    public static int redo(DrawingData data) {
        if (data == null) return 0;
        synchronized (data) {
            History history = HISTORIES.get(data);
            if (history == null || history.redo.isEmpty())
                return 0;
            Step step = history.redo.remove(history.redo.size() - 1);
            BitSet touched = new BitSet();
            for (Change entry : step.changes) {
                Operation operation = entry.operation;
                if (operation.type == 'P'
                        || operation.type == 'E') {
                    data.deletedOwners.andNot(operation.owners);
                    if (operation.type == 'E')
                        data.deletedOwners.or(operation.replacedOwners);
                    rebuildBounds(data);
                } else apply(data, operation);
                if (entry.after != null)
                    entry.after.restore(data, operation.owners);
                // Re-appending in forward order puts the journal tail back in the shape the undo
                // check expects.
                data.editJournal.add(operation);
                touched.or(operation.owners);
            }
            rebuildBounds(data);
            history.undo.add(step);
            data.editRevision++;
            retainHistory(history);
            return touched.cardinality();
        }
    }
    /**
     * A paste or property change is reversed only by marking its appended owners deleted, so that
     * geometry stays in the arrays; a property change also brings back its replaced owners. Delete
     * and restore swap with each other. A move negates its offset, a scale uses the reciprocal
     * factor about the same pivot, and a rotation negates its angle about the same pivot. For
     * example, scaling by 2 about (10, 0, 0) is undone by scaling by 0.5 about (10, 0, 0).
     */
    private static void applyInverse(DrawingData data, Operation record) {
        if (record.type == 'P'
                || record.type == 'E') {
            data.deletedOwners.or(record.owners);
            if (record.type == 'E')
                data.deletedOwners.andNot(record.replacedOwners);
            rebuildBounds(data);
            return;
        }
        if (record.type == 'D' || record.type == 'U') {
            apply(data, new Operation(record.type == 'D'
                    ? 'U' : 'D', record.owners));
            return;
        }
        // The values are cloned so the journaled operation keeps its original numbers for redo and
        // saving.
        double[] values = record.values.clone();
        if (record.type == 'M') for (int i = 0; i < 3; i++) values[i] = -values[i];
        else if (record.type == 'S') values[3] = 1 / values[3];
        else values[3] = -values[3];
        apply(data, new Operation(record.type, record.owners, values));
    }
    /**
     * Keeps the selected owners that are below objects.length and not locked. Because nextSetBit
     * walks upward, the loop stops at the first bit past the last object. A null drawing or
     * selection throws.
     */
    private static BitSet editable(DrawingData data, BitSet selected) {
        if (data == null || selected == null)
            throw new IllegalArgumentException("Missing drawing or selection");
        BitSet result = new BitSet();
        for (int owner = selected.nextSetBit(0); owner >= 0 && owner < data.objects.length;
             owner = selected.nextSetBit(owner + 1)) {
            if (!data.isLocked(owner)) result.set(owner);
        }
        return result;
    }
    /**
     * Rejects NaN and both infinities; an empty argument list passes.
     */
    private static void finite(double... values) {
        for (double value : values) if (!Double.isFinite(value))
            throw new IllegalArgumentException("Edit coordinates must be finite");
    }
    /**
     * Offsets arrive in local units and are multiplied by worldScale, so the journal and property
     * text hold world-unit offsets; apply divides them back for the geometry. For example, x = 2
     * with worldScale 0.5 is stored as 1.0. A zero offset or an empty editable set returns 0 and
     * journals nothing.
     */
    public static int move(DrawingData data, BitSet selected, double x, double y, double z) {
        finite(x, y, z);
        if (data == null) throw new IllegalArgumentException("Missing drawing or selection");
        synchronized (data) {
            BitSet owners = editable(data, selected);
            if (owners.isEmpty() || x == 0 && y == 0 && z == 0) return 0;
            double[] values = { x * data.worldScale, y * data.worldScale, z * data.worldScale };
            return commit(data, new Operation('M', owners, values));
        }
    }
    /**
     * The pivot is converted from local to world coordinates as worldScale * v + worldCenter.
     * IEEEremainder reduces the angle to [-π, π], so a full turn of 2π becomes 0 and is skipped,
     * while 3π/2 becomes -π/2.
     */
    public static int rotate(DrawingData data, BitSet selected,
            double x, double y, double z, double rad) {
        finite(x, y, z, rad);
        if (data == null) throw new IllegalArgumentException("Missing drawing or selection");
        synchronized (data) {
            BitSet owners = editable(data, selected);
            rad = Math.IEEEremainder(rad, Math.PI * 2);
            if (owners.isEmpty() || Math.abs(rad) < 1e-14) return 0;
            double[] values = { data.worldScale * x + data.worldCenterX,
                    data.worldScale * y + data.worldCenterY,
                    data.worldScale * z + data.worldCenterZ, rad };
            return commit(data, new Operation('R', owners, values));
        }
    }
    /**
     * A factor of exactly 1 is a no-op. commit's validation rejects factors below 1e-12 or above
     * 1e12, which includes zero and negative factors.
     */
    public static int scale(DrawingData data, BitSet selected,
            double x, double y, double z, double factor) {
        finite(x, y, z, factor);
        synchronized (data) {
            BitSet owners = editable(data, selected);
            if (owners.isEmpty() || factor == 1) return 0;
            double[] values = { data.worldScale * x + data.worldCenterX,
                    data.worldScale * y + data.worldCenterY,
                    data.worldScale * z + data.worldCenterZ, factor };
            return commit(data, new Operation('S', owners, values));
        }
    }
    /**
     * Locked owners are left out without error; the return value counts only the owners actually
     * deleted.
     */
    public static int delete(DrawingData data, BitSet selected) {
        if (data == null) throw new IllegalArgumentException("Missing drawing or selection");
        synchronized (data) {
            BitSet owners = editable(data, selected);
            return owners.isEmpty() ? 0 : commit(data, new Operation('D', owners));
        }
    }

    /**
     * Restores only owners that are currently deleted and unlocked according to lockedOwners;
     * owners past the end of that array count as unlocked. The selected owners are journaled as
     * one restore entry.
     */
    static int restore(DrawingData data, BitSet selected) {
        synchronized (data) {
            BitSet owners = new BitSet();
            for (int owner = selected.nextSetBit(0); owner >= 0
                    && owner < data.objects.length;
                    owner = selected.nextSetBit(owner + 1)) {
                if (data.deletedOwners.get(owner) && (owner >= data.lockedOwners.length
                        || data.lockedOwners[owner] == 0)) owners.set(owner);
            }
            return owners.isEmpty() ? 0
                    : commit(data, new Operation('U', owners));
        }
    }

    /**
     * Validates the payload and then enforces the 10,000,000 segment cap, counting every eight
     * floats of the payload's lines as one segment. Paste entries have no snapshots; the placement
     * is kept so serializeEdits can encode it and replay can append it again.
     */
    static BitSet paste(DrawingData data, CadClipboard.Placement placement) {
        synchronized (data) {
            CadClipboard.validate(placement.data);
            if (data.lineCount() + (long) placement.data.lines.length / 8 > 10_000_000)
                throw new IllegalArgumentException("Поставянето надвишава лимита от 10000000 сегмента.");
            // The source fingerprint has to be taken before append changes the object list, so
            // that it describes the drawing as it was before any edit.
            prepareJournal(data);
            BitSet owners = CadClipboard.append(data, placement);
            Operation operation = new Operation('P', owners);
            operation.placement = placement;
            operation.keys = placement.keys.clone();
            data.editJournal.add(operation);
            data.editRevision++;
            record(data, operation, null, null);
            return owners;
        }
    }

    /**
     * Converts the insertion point from local to world coordinates and appends the payload under
     * one freshly generated random key. If the append fails, the checkpoint puts the drawing back
     * before the failure is rethrown. Nothing is journaled or recorded until confirmInsert.
     */
    static PendingInsert stageInsert(DrawingData data, CadClipboard.Payload payload,
            double x, double y, double z) {
        synchronized (data) {
            prepareJournal(data);
            CadClipboard.Placement placement = new CadClipboard.Placement(payload,
                    data.worldCenterX + x * data.worldScale,
                    data.worldCenterY + y * data.worldScale,
                    data.worldCenterZ + z * data.worldScale,
                    new String[] {"copy:" + UUID.randomUUID() + ":0"});
            CadClipboard.Checkpoint before = new CadClipboard.Checkpoint(data);
            try {
                return new PendingInsert(placement,
                        CadClipboard.append(data, placement), before);
            } catch (RuntimeException | OutOfMemoryError failure) {
                before.restore(data);
                throw failure;
            }
        }
    }

    /**
     * Restores the checkpoint taken before staging, removing the staged geometry; nothing was
     * recorded, so the history needs no change.
     */
    static void cancelInsert(DrawingData data, PendingInsert pending) {
        synchronized (data) { pending.before.restore(data); }
    }

    /**
     * Moves the staged owners by the extra local offset directly through apply, without a journal
     * entry of its own. It then journals a single paste whose placement origin is shifted by the
     * same world offset, so replay appends the geometry straight at its final spot. For example, a
     * placement at world x 100 confirmed with x = 2 and worldScale 1 is journaled at x 102.
     */
    static int confirmInsert(DrawingData data, PendingInsert pending,
            double x, double y, double z) {
        synchronized (data) {
            Operation move = new Operation('M', pending.owners, new double[] {
                    data.worldScale * x, data.worldScale * y, data.worldScale * z });
            validateTransform(data, move); apply(data, move);
            CadClipboard.Placement shifted = new CadClipboard.Placement(
                    pending.placement.data,
                    pending.placement.x + data.worldScale * x,
                    pending.placement.y + data.worldScale * y,
                    pending.placement.z + data.worldScale * z, pending.placement.keys);
            // The layers are copied by hand because the Placement constructor used here takes no
            // layers.
            shifted.layers = pending.placement.layers;
            Operation operation = new Operation('P', pending.owners,
                    new double[0]);
            operation.keys = shifted.keys;
            operation.placement = shifted;
            data.editJournal.add(operation); data.editRevision++;
            record(data, operation, null, null);
            return pending.owners.cardinality();
        }
    }

    /**
     * Replaces the selected owners with the replacement geometry and journals one property entry.
     * Every selected owner must be editable, and the given keys must match the owners' current
     * keys as a set. The patch must be at most 1 << 20 chars, and the segment cap and the
     * saved-journal size cap must hold. It returns a copy of the newly appended owners.
     */
    static BitSet properties(DrawingData data, BitSet selected, String[] keys,
            String patch, CadClipboard.Placement replacement) {
        synchronized (data) {
            BitSet owners = editable(data, selected);
            if (owners.isEmpty() || owners.cardinality() != selected.cardinality()
                    || keys.length != owners.cardinality()
                    || replacement.keys.length != keys.length)
                throw new IllegalArgumentException("Selected objects are locked or unavailable.");
            if (patch == null || patch.length() > 1 << 20)
                throw new IllegalArgumentException("Invalid property edit");
            CadClipboard.validate(replacement.data);
            if (data.lineCount() + (long) replacement.data.lines.length / 8 > 10_000_000)
                throw new IllegalArgumentException("The property change exceeds the drawing segment limit.");
            HashSet<String> expected = new HashSet<String>();
            for (int owner = owners.nextSetBit(0); owner >= 0;
                    owner = owners.nextSetBit(owner + 1)) expected.add(objectKey(data, owner));
            if (expected.size() != keys.length
                    || !expected.equals(new HashSet<String>(Arrays.asList(keys))))
                throw new IllegalArgumentException("Property selection no longer matches the drawing.");
            // Estimates how much the saved journal will grow: 2 per patch char, 4/3 of the encoded
            // placement for base64, plus 4096. For example, a 1000-char patch and 3000 encoded
            // bytes give 2000 + 4000 + 4096 = 10,096.
            long updateSize = (long) patch.length() * 2
                    + (long) CadClipboard.encode(replacement).length * 4 / 3 + 4096;
            if (serializeEdits(data).length() + updateSize > 32 << 20)
                throw new IllegalArgumentException("Edit journal is too large to save");
            CadClipboard.Checkpoint before = new CadClipboard.Checkpoint(data);
            // Kept alongside the checkpoint because apply marks the replaced owners deleted; on
            // failure the deleted set is rebuilt from this copy.
            BitSet deleted = (BitSet) data.deletedOwners.clone();
            prepareJournal(data);
            Operation operation = new Operation('E', owners);
            operation.keys = keys.clone();
            operation.propertyPatch = patch;
            operation.placement = replacement;
            try {
                // Here the change is recorded before it is journaled; the journal and history only
                // have to agree by the time an undo runs.
                apply(data, operation);
                record(data, operation, null, null);
                data.editJournal.add(operation);
                data.editRevision++;
                return (BitSet) operation.owners.clone();
            } catch (RuntimeException | OutOfMemoryError failure) {
                before.restore(data);
                data.deletedOwners.clear();
                data.deletedOwners.or(deleted);
                throw failure;
            }
        }
    }

    /**
     * Freezes the fingerprint and the keyed state at the first edit, before any object changes.
     * serializeEdits uses them so the saved header describes the unedited source drawing.
     */
    private static void prepareJournal(DrawingData data) {
        if (data.editSourceFingerprint == null) {
            data.editSourceFingerprint = fingerprint(data);
            data.editSourceKeyed = data.objectKeys.length == data.objects.length;
        }
    }

    /**
     * The order matters: validate and take the fingerprint, collect the owner keys, snapshot,
     * apply, snapshot again, then journal, bump the revision and record. Keys are collected before
     * apply so they name the objects as the journal will find them on replay.
     */
    private static int commit(DrawingData data, Operation operation) {
        validateTransform(data, operation); prepareJournal(data);
        operation.keys = new String[operation.owners.cardinality()];
        int index = 0;
        for (int owner = operation.owners.nextSetBit(0); owner >= 0;
                owner = operation.owners.nextSetBit(owner + 1), index++) {
            operation.keys[index] = objectKey(data, owner);
        }
        Snapshot before = snapshot(data, operation);
        apply(data, operation);
        Snapshot after = snapshot(data, operation);
        data.editJournal.add(operation);
        data.editRevision++;
        record(data, operation, before, after);
        return operation.owners.cardinality();
    }

    /**
     * A property edit remembers its old owners, appends the replacement, makes the appended owners
     * the operation's owners and deletes the old ones; undo and redo depend on that swap. A paste
     * only appends. Delete and restore just set or clear bits in deletedOwners. Everything else is
     * an affine transform.
     */
    private static void apply(DrawingData data, Operation operation) {
        if (operation.type == 'E') {
            operation.replacedOwners = (BitSet) operation.owners.clone();
            BitSet owners = CadClipboard.append(data, operation.placement);
            operation.owners.clear(); operation.owners.or(owners);
            data.deletedOwners.or(operation.replacedOwners);
            rebuildBounds(data);
            return;
        }
        if (operation.type == 'P') {
            CadClipboard.append(data, operation.placement); return;
        }
        if (operation.type == 'D') {
            data.deletedOwners.or(operation.owners); rebuildBounds(data); return;
        }
        if (operation.type == 'U') {
            data.deletedOwners.andNot(operation.owners); rebuildBounds(data); return;
        }
        // Move, rotate and scale share one affine transform in local (unscaled) coordinates.
        double angle = operation.type == 'R' ? operation.values[3] : 0,
                scale = operation.type == 'S' ? operation.values[3] : 1;
        // c and s combine the rotation and the uniform scale. For a move the angle is 0 and the
        // scale 1, so c = 1 and s = 0 leave the linear part as the identity.
        double c = Math.cos(angle) * scale, s = Math.sin(angle) * scale;
        // The pivot in local coordinates; for a move it is not used, because the move translation
        // comes straight from the values.
        double ox = (operation.values[0] - data.worldCenterX) / data.worldScale;
        double oy = (operation.values[1] - data.worldCenterY) / data.worldScale;
        // Chosen so the pivot maps to itself: t = o − M·o. For example, rotating 90° (c = 0, s =
        // 1) about local (1, 0) gives tx = 1 and ty = -1, and the point (1, 0) maps to (0 − 0 + 1,
        // 1 + 0 − 1) = (1, 0).
        double tx = operation.type == 'M' ? operation.values[0] / data.worldScale : ox - c * ox + s * oy;
        double ty = operation.type == 'M' ? operation.values[1] / data.worldScale : oy - s * ox - c * oy;
        // z is never rotated; scaling keeps the pivot's z fixed with z' = z·scale + (1 −
        // scale)·oz.
        double tz = operation.type == 'M' ? operation.values[2] / data.worldScale
                : (1 - scale) * (operation.values[2] - data.worldCenterZ) / data.worldScale;
        for (int line = 0; line < data.lineCount(); line++) {
            if (chosen(operation, data.lineOwner(line)))
                data.transformLine(line, c, s, tx, ty, tz, scale);
        }
        // Fill records are 7 floats with the owner in slot 6; only the position in slots 0 to 2
        // moves, and a trailing partial record is ignored.
        for (int i = 0; i + 6 < data.fills.length; i += 7) {
            if (chosen(operation, Math.round(data.fills[i + 6])))
                point(data.fills, i, c, s, tx, ty, tz, scale);
        }
        // Text records are 14 floats with the owner in slot 13. The position gets the full
        // transform, while the vectors at offsets 3 and 6 get only the linear part and scale, with
        // zero translation.
        for (int i = 0; i + 13 < data.textData.length; i += 14) {
            if (chosen(operation, Math.round(data.textData[i + 13]))) {
                point(data.textData, i, c, s, tx, ty, tz, scale);
                point(data.textData, i + 3, c, s, 0, 0, 0, scale);
                point(data.textData, i + 6, c, s, 0, 0, 0, scale);
            }
        }
        // Curve records are 20 floats with the owner in slot 12. The point at offset 0 gets the
        // full transform, and the vectors at offsets 3 and 6 get only the linear part.
        for (int i = 0; i + 19 < data.curves.length; i += 20) {
            if (chosen(operation, Math.round(data.curves[i + 12]))) {
                point(data.curves, i, c, s, tx, ty, tz, scale);
                point(data.curves, i + 3, c, s, 0, 0, 0, scale);
                point(data.curves, i + 6, c, s, 0, 0, 0, scale);
            }
        }
        // Grip points for an owner are the triples from gripOffsets[owner] up to gripOffsets[owner
        // + 1]. Owners with no following offset, or without a full base-point triple, skip those
        // parts but still get their property text rewritten.
        for (int owner = operation.owners.nextSetBit(0); owner >= 0; owner = operation.owners.nextSetBit(owner + 1)) {
            if (owner + 1 < data.gripOffsets.length) {
                for (int k = data.gripOffsets[owner]; k + 2 < data.gripOffsets[owner + 1]; k += 3)
                    point(data.gripPoints, k, c, s, tx, ty, tz, scale);
            }
            if (owner * 3L + 2 < data.basePoints.length)
                point(data.basePoints, owner * 3, c, s, tx, ty, tz, scale);
            data.objects[owner] = properties(data, operation, owner);
        }
        rebuildBounds(data);
    }

    /**
     * Geometry with a negative owner belongs to no object and is never transformed.
     */
    private static boolean chosen(Operation operation, int owner) {
        return owner >= 0 && operation.owners.get(owner);
    }

    /**
     * Computes x' = c·x − s·y + tx, y' = s·x + c·y + ty and z' = z·scale + tz in double and stores
     * the results as float.
     */
    private static void point(float[] values, int index, double c, double s,
            double tx, double ty, double tz, double scale) {
        double x = values[index], y = values[index + 1];
        values[index] = (float) (c * x - s * y + tx);
        values[index + 1] = (float) (s * x + c * y + ty);
        values[index + 2] = (float) (values[index + 2] * scale + tz);
    }

    /**
     * Rewrites an object's property text in world units. On the BASE line, a move adds the offset,
     * a scale scales about the pivot, and a rotation turns x and y about the pivot while z stays.
     * A rotation also shifts the ROTATION line by the angle in degrees. The remaining fields go to
     * GeometryProperties. Text that fails to parse is left as it was, and null text stays null.
     */
    private static String properties(DrawingData data, Operation operation, int owner) {
        String text = data.objects[owner];
        if (text == null) return null;
        Matcher matcher = BASE.matcher(text);
        if (matcher.find()) try {
            double x = Double.parseDouble(matcher.group(1));
            double y = Double.parseDouble(matcher.group(2));
            double z = Double.parseDouble(matcher.group(3));
            if (operation.type == 'M') {
                x += operation.values[0]; y += operation.values[1]; z += operation.values[2];
            } else if (operation.type == 'S') {
                double factor = operation.values[3];
                x = operation.values[0] + (x - operation.values[0]) * factor;
                y = operation.values[1] + (y - operation.values[1]) * factor;
                z = operation.values[2] + factor * (z - operation.values[2]);
            } else {
                double cos = Math.cos(operation.values[3]), sin = Math.sin(operation.values[3]);
                double dx = x - operation.values[0], dy = y - operation.values[1];
                x = operation.values[0] + cos * dx - sin * dy;
                y = operation.values[1] + sin * dx + cos * dy;
            }
            text = matcher.replaceFirst(Matcher.quoteReplacement(
                    "Базова точка: X=" + number(x) + ", Y=" + number(y)
                    + ", Z=" + number(z)));
        } catch (NumberFormatException ignored) {
        }
        if (operation.type == 'R') {
            Matcher match = ROTATION.matcher(text);
            if (match.find()) try {
                double degrees = Double.parseDouble(match.group(1))
                        + Math.toDegrees(operation.values[3]);
                // Wraps the result into [0, 360): 350 + 20 = 370 gives 10, and -30 gives (-30 +
                // 360) % 360 = 330.
                degrees = ((degrees % 360) + 360) % 360;
                text = match.replaceFirst(Matcher.quoteReplacement(
                        "Rotation: " + number(degrees) + " deg"));
            } catch (NumberFormatException ignored) {
            }
        }
        if (operation.type == 'S')
            return GeometryProperties.scale(text, operation.values);
        double angle = operation.type == 'R' ? operation.values[3] : 0;
        double cos = Math.cos(angle),
                sin = Math.sin(angle);
        // The translation of a rotation about (px, py) is px·(1 − cos) + py·sin for x and py·(1 −
        // cos) − px·sin for y. For example, 90° about (1, 0) gives (1, -1), the same pivot-fixing
        // offset apply uses in local units.
        double x = operation.type == 'M'
                ? operation.values[0]
                : operation.values[0] * (1 - cos) + operation.values[1] * sin;
        double y = operation.type == 'M'
                ? operation.values[1]
                : operation.values[1] * (1 - cos) - operation.values[0] * sin;
        double z = operation.type == 'M'
                ? operation.values[2] : 0;
        return GeometryProperties.transform(text, cos,
                sin, x, y, z, Math.toDegrees(angle));
    }

    /**
     * Values within 1e-12 of zero print as zero, so rotation residue such as 1e-16 does not
     * clutter the text. The %g format with Locale.ROOT always uses a dot and 15 significant
     * digits.
     */
    private static String number(double value) {
        if (Math.abs(value) < 1e-12) value = 0;
        return String.format(Locale.ROOT, "%.15g", value);
    }
    /**
     * The header is "SCEDITS", then version 4 if any property edit exists and 3 otherwise, then
     * the base64 active space, then "K" when object keys identify owners or "F" with the
     * fingerprint. With no edits yet, the fingerprint and keyed state are computed now. A paste
     * line holds the encoded placement. Other lines hold the type and the base64 of the keys
     * joined by newlines, followed by the base64 patch and placement for property edits, or the
     * values for transforms. The 32 MiB cap is checked after every line.
     */
    public static String serializeEdits(DrawingData data) {
        synchronized (data) {
            String fingerprint = data.editSourceFingerprint == null
                    ? fingerprint(data) : data.editSourceFingerprint;
            boolean keyed = data.editSourceFingerprint == null
                    ? data.objectKeys.length == data.objects.length
                    : data.editSourceKeyed;
            boolean hasProperties = false;
            for (Operation operation : data.editJournal) if (operation.type == 'E') hasProperties = true;
            StringBuilder result = new StringBuilder(hasProperties ? "SCEDITS 4 " : "SCEDITS 3 ")
                    .append(encoded(data.activeSpace.getBytes(StandardCharsets.UTF_8)))
                    .append(' ').append(keyed ? "K" : "F" + fingerprint).append('\n');
            for (Operation operation : data.editJournal) {
                if (operation.type == 'P') {
                    result.append("P ").append(encoded(CadClipboard.encode(
                            operation.placement))).append('\n');
                } else {
                    StringBuilder keys = new StringBuilder();
                    for (String key : operation.keys) {
                        if (keys.length() > 0) keys.append('\n');
                        keys.append(key);
                    }
                    result.append(operation.type).append(' ').append(encoded(
                            keys.toString().getBytes(StandardCharsets.UTF_8)));
                    if (operation.type == 'E') {
                        result.append(' ').append(encoded(operation.propertyPatch
                                .getBytes(StandardCharsets.UTF_8)))
                                .append(' ').append(encoded(CadClipboard.encode(
                                        operation.placement)));
                    } else {
                        for (double value : operation.values) result.append(' ').append(Double.toString(value));
                    }
                    result.append('\n');
                }
                if (result.length() > 32 << 20)
                    throw new IllegalArgumentException("Edit journal is too large to save");
            }
            return result.toString();
        }
    }
    /**
     * Works in two phases. The first parses every line and checks keys, delete state, counts,
     * numbers and the segment cap, so a bad journal throws before the drawing changes. The second
     * applies each operation through replayOperation, which journals and records it as a normal
     * edit. Only an unedited drawing with revision 0 is accepted.
     */
    public static void replayEdits(DrawingData data, String journal) {
        synchronized (data) {
            if (data.hasEdits() || data.editRevision != 0)
                throw new IllegalArgumentException("Edits can only be replayed on a fresh drawing");
            if (journal == null || journal.length() > 32 << 20)
                throw new IllegalArgumentException("Invalid edit journal size");
            // The -1 limit keeps trailing empty strings; empty lines are skipped when the
            // operations are parsed.
            String[] lines = journal.split("\\n", -1);
            if (lines.length == 0) throw new IllegalArgumentException("Missing edit header");
            String[] header = lines[0].split(" ");
            String fingerprint = fingerprint(data);
            // Because && binds tighter, a "K" header is accepted only when the drawing keeps one
            // key per object. Otherwise the header must be "F" followed by this drawing's
            // fingerprint, and the active space must match as well.
            if (header.length != 4 || !header[0].equals("SCEDITS")
                    || (!header[1].equals("2") && !header[1].equals("3") && !header[1].equals("4"))
                    || !new String(decoded(header[2]), StandardCharsets.UTF_8)
                    .equals(data.activeSpace) || (!header[3].equals("K")
                    || data.objectKeys.length != data.objects.length)
                    && !header[3].equals("F" + fingerprint))
                throw new IllegalArgumentException("Edit journal does not match the original drawing or space");
            // Maps each current object key, or its "index:" form on unkeyed drawings, to its
            // index; replayOperation adds appended objects as they appear.
            HashMap<String, Integer> owners = new HashMap<String, Integer>();
            for (int index = 0; index < data.objects.length; index++) owners.put(objectKey(data, index), index);
            ArrayList<Operation> operations = new ArrayList<Operation>();
            HashSet<String> deletedKeys = new HashSet<String>();
            // Keys that exist or will exist once earlier pastes run; pasted and replacement keys
            // must all be new.
            HashSet<String> usedKeys = new HashSet<String>(owners.keySet());
            // Counts segments cumulatively across every paste and property replacement, so the
            // whole journal stays within the cap.
            long segments = data.lineCount();
            for (int lineIndex = 1; lineIndex < lines.length; lineIndex++) {
                if (lines[lineIndex].isEmpty()) continue;
                String[] part = lines[lineIndex].split(" ");
                if (part.length < 2 || part[0].length() != 1)
                    throw new IllegalArgumentException("Invalid edit operation");
                char type = part[0].charAt(0);
                if (type == 'P') {
                    if ((!header[1].equals("3") && !header[1].equals("4")) || part.length != 2)
                        throw new IllegalArgumentException("Invalid paste operation");
                    CadClipboard.Placement placement = CadClipboard.decode(decoded(part[1]));
                    for (String key : placement.keys) if (!usedKeys.add(key))
                        throw new IllegalArgumentException("Duplicate pasted object key");
                    segments += placement.data.lines.length / 8;
                    if (segments > 10_000_000)
                        throw new IllegalArgumentException("Pasted geometry exceeds scene limit");
                    Operation operation = new Operation('P', new BitSet());
                    operation.placement = placement; operation.keys = placement.keys;
                    operations.add(operation); continue;
                }
                if (type == 'E') {
                    if (!header[1].equals("4") || part.length != 4)
                        throw new IllegalArgumentException("Invalid property edit");
                    String[] targets = new String(decoded(part[1]), StandardCharsets.UTF_8).split("\n", -1);
                    CadClipboard.Placement placement = CadClipboard.decode(decoded(part[3]));
                    if (targets.length != placement.keys.length)
                        throw new IllegalArgumentException("Invalid property replacement keys");
                    HashSet<String> seen = new HashSet<String>();
                    for (String key : targets) if (key.isEmpty() || !seen.add(key)
                            || deletedKeys.contains(key) || !usedKeys.contains(key))
                        throw new IllegalArgumentException("Invalid property owner");
                    for (String key : placement.keys) if (!usedKeys.add(key))
                        throw new IllegalArgumentException("Duplicate property replacement key");
                    // The replaced keys count as deleted from here on, so later lines cannot edit
                    // or move them.
                    for (String key : targets) deletedKeys.add(key);
                    segments += placement.data.lines.length / 8;
                    if (segments > 10_000_000)
                        throw new IllegalArgumentException("Property geometry exceeds scene limit");
                    Operation operation = new Operation('E', new BitSet());
                    operation.keys = targets; operation.placement = placement;
                    operation.propertyPatch = new String(decoded(part[2]), StandardCharsets.UTF_8);
                    if (operation.propertyPatch.length() > 1 << 20)
                        throw new IllegalArgumentException("Invalid property edit");
                    operations.add(operation); continue;
                }
                // A move carries 3 values, a rotate or scale 4, and a delete or restore none; the
                // line must have exactly two more fields than that.
                int expected = type == 'M' ? 3 : type == 'R' || type == 'S' ? 4
                        : type == 'D' || type == 'U' ? 0 : -1;
                if (expected < 0 || part.length != expected + 2)
                    throw new IllegalArgumentException("Invalid edit operation");
                String[] keys = new String(decoded(part[1]), StandardCharsets.UTF_8).split("\n", -1);
                if (keys.length == 0) throw new IllegalArgumentException("Invalid edit owner");
                BitSet target = new BitSet();
                HashSet<String> keySet = new HashSet<String>();
                for (String key : keys) {
                    if (key.isEmpty() || !keySet.add(key))
                        throw new IllegalArgumentException("Invalid edit owner key");
                    // A restore may only name keys that are currently deleted, and every other
                    // operation may only name keys that are not deleted.
                    if (deletedKeys.contains(key) && type != 'U')
                        throw new IllegalArgumentException("Edit refers to a deleted owner");
                    if (type == 'U' && !deletedKeys.contains(key))
                        throw new IllegalArgumentException("Invalid edit operation");
                    Integer owner = owners.get(key);
                    // Keys not yet in the map, such as those added by a later paste line, stay
                    // unset here; replayOperation resolves them again when the operation runs.
                    if (owner != null) target.set(owner);
                }
                double[] values = new double[expected];
                for (int index = 0; index < expected; index++) {
                    try {
                        values[index] = Double.parseDouble(part[index + 2]);
                    } catch (NumberFormatException error) {
                        throw new IllegalArgumentException("Invalid edit coordinate", error);
                    }
                }
                finite(values);
                Operation operation = new Operation(type, target, values);
                // The coordinate range checks run during parsing, so an out-of-range transform
                // rejects the whole journal before anything is applied.
                validateTransform(data, operation);
                operation.keys = keys; operations.add(operation);
                if (type == 'D')
                    for (String key : keys) deletedKeys.add(key);
                else if (type == 'U')
                    for (String key : keys) deletedKeys.remove(key);
            }
            // These are set only after every line has parsed, so a rejected journal leaves the
            // drawing's source state untouched.
            data.editSourceFingerprint = fingerprint;
            data.editSourceKeyed = header[3].equals("K");
            for (int currentIndex = 0; currentIndex < operations.size(); currentIndex++) {
                Operation current = operations.get(currentIndex);
                // A restore directly followed by a move of the same keys replays as one undo step.
                boolean grouped = current.type == 'U'
                        && currentIndex + 1 < operations.size()
                        && operations.get(currentIndex + 1).type == 'M'
                        && Arrays.equals(current.keys,
                        operations.get(currentIndex + 1).keys);
                // The finally block closes the group even when replay throws, so groupDepth stays
                // balanced.
                if (grouped) beginGroup(data);
                try {
                    replayOperation(data, current, owners);
                    if (grouped) {
                        current = operations.get(++currentIndex);
                        replayOperation(data, current, owners);
                    }
                } finally {
                    if (grouped) endGroup(data);
                }
            }
        }
    }

    /**
     * For non-paste operations, the keys are mapped to indices at this point, after earlier
     * operations have added their objects. For pastes and property edits, apply appends objects;
     * the range from the old object count to the new one is added to the owners and its keys are
     * registered. For example, with 50 objects, pasting 3 gives owners 50 to 52.
     */
    private static void replayOperation(DrawingData data, Operation operation,
            HashMap<String, Integer> owners) {
        if (operation.type != 'P') {
            operation.owners.clear();
            for (String key : operation.keys) {
                Integer owner = owners.get(key);
                if (owner != null) operation.owners.set(owner);
            }
        }
        Snapshot before = snapshot(data, operation);
        int oldSize = data.objects.length;
        apply(data, operation);
        if (operation.type == 'P'
                || operation.type == 'E') {
            operation.owners.set(oldSize, data.objects.length);
            for (int index = oldSize; index < data.objects.length; index++)
                owners.put(data.objectKeys[index], index);
        }
        data.editJournal.add(operation);
        data.editRevision++;
        record(data, operation, before, snapshot(data, operation));
    }

    /**
     * Only move, rotate and scale are range-checked. Scale factors must lie in [1e-12, 1e12]. Each
     * pivot coordinate, or each move offset, divided by worldScale must be finite and at most 1e20
     * in size. For example, a move of 1 with worldScale 1e-30 gives 1e30 and is rejected.
     */
    private static void validateTransform(DrawingData data, Operation operation) {
        finite(operation.values);
        if (operation.type == 'D' || operation.type == 'U'
                || operation.type == 'P'
                || operation.type == 'E') return;
        if (operation.type == 'S' && (operation.values[3] < 1e-12
                || operation.values[3] > 1e12))
            throw new IllegalArgumentException("Invalid scale factor");
        for (int axis = 0; axis < 3; axis++) {
            double center = axis == 0 ? data.worldCenterX
                    : axis == 1 ? data.worldCenterY : data.worldCenterZ;
            double value = operation.values[axis];
            if (operation.type == 'M') center = 0;
            double result = (value - center) / data.worldScale;
            if (!Double.isFinite(result) || Math.abs(result) > 1e20)
                throw new IllegalArgumentException("Edit lies outside the supported coordinate range");
        }
    }

    /**
     * Object keys are used only when there is exactly one per object; otherwise the key is
     * "index:" plus the position, which only identifies an object when the object order is
     * unchanged.
     */
    private static String objectKey(DrawingData data, int owner) {
        return data.objectKeys.length == data.objects.length
                ? data.objectKeys[owner] : "index:" + owner;
    }

    // URL-safe base64 without padding.
    private static String encoded(byte[] data) {
        // Output length is ceil(8n / 6), so 1 byte gives 2 chars and 3 bytes give 4. Only the low
        // bits of value are ever read, so the high bits that shift out do not affect the output.
        char[] result = new char[(data.length * 8 + 5) / 6]; int bits = 0, value = 0, at = 0;
        for (byte item : data) {
            value = (value << 8) | (item & 255); bits += 8;
            while (bits >= 6) { result[at++] = BASE64[(value >>> (bits -= 6)) & 63]; }
        }
        // Two or four leftover bits are left-aligned and filled with zeros to form the last
        // character.
        if (bits > 0) result[at] = BASE64[(value << (6 - bits)) & 63];
        return new String(result);
    }
    /**
     * A length of 4k + 1 cannot come from encoded and is rejected. The output holds length * 6 / 8
     * bytes, so 2 chars give 1 byte and 3 chars give 2. The arithmetic sends 'a' to 26 and '0' to
     * 52, matching the encoding alphabet.
     */
    private static byte[] decoded(String value) {
        if ((value.length() & 3) == 1)
            throw new IllegalArgumentException("Invalid edit encoding");
        byte[] result = new byte[value.length() * 6 / 8];
        int bits = 0, buffer = 0, at = 0;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i); int code = -1;
            if (ch >= 'A' && ch <= 'Z') code = ch - 'A';
            else if (ch >= 'a' && ch <= 'z') code = ch - 71;
            else if (ch >= '0' && ch <= '9') code = ch + 4;
            else if (ch == '-') code = 62;
            else if (ch == '_') code = 63;
            if (code < 0) throw new IllegalArgumentException("Invalid edit encoding");
            buffer = (buffer << 6) | code;
            bits += 6;
            if (bits >= 8) result[at++] = (byte) (buffer >>> (bits -= 8));
        }
        // Leftover bits must be zero padding.
        if (bits > 0 && (buffer & ((1 << bits) - 1)) != 0) {
            throw new IllegalArgumentException("Invalid edit encoding");
        }
        return result;
    }
    /**
     * Hashes every object string as a 4-byte big-endian length followed by its UTF-8 bytes, so the
     * boundaries between strings count toward the hash. String.valueOf turns a null entry into the
     * text "null". The result is 64 lowercase hex characters.
     */
    private static String fingerprint(DrawingData data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String item : data.objects) {
                byte[] bytes = String.valueOf(item).getBytes(StandardCharsets.UTF_8);
                int length = bytes.length;
                digest.update((byte) (length >>> 24));
                digest.update((byte) (length >>> 16));
                digest.update((byte) (length >>> 8));
                digest.update((byte) length);
                digest.update(bytes);
            }
            StringBuilder result = new StringBuilder();
            for (byte value : digest.digest()) result.append(String.format(Locale.ROOT, "%02x", value & 255));
            return result.toString();
        } catch (NoSuchAlgorithmException error) {
            // Every Java platform is required to provide SHA-256, so this branch signals an
            // impossible state.
            throw new AssertionError(error);
        }
    }
    /**
     * Recomputes allBounds from visible lines, fills, curves, texts and the sheet. Lines flagged
     * in curveLines are skipped because curves are bounded from their own records below. fitBounds
     * becomes the sheet rectangle when there is one, and the focused line bounds otherwise.
     */
    public static void rebuildBounds(DrawingData data) {
        Bounds bounds = new Bounds();
        for (int line = 0; line < data.lineCount(); line++) {
            if (data.curveLines.get(line)) continue;
            if (data.isOwnerVisible(data.lineOwner(line))) {
                for (int p = 0; p < 2; p++)
                    bounds.add(data.coordinate(line, p, 0), data.coordinate(line, p, 1),
                            data.coordinate(line, p, 2));
            }
        }
        for (int i = 0; i + 6 < data.fills.length; i += 7) {
            if (data.isOwnerVisible(Math.round(data.fills[i + 6])))
                bounds.add(data.fills[i], data.fills[i + 1], data.fills[i + 2]);
        }
        double[] point = new double[3];
        for (int i = 0; i + 19 < data.curves.length; i += 20) {
            if (!data.isOwnerVisible(Math.round(data.curves[i + 12]))) continue;
            // Slots 9 and 10 hold each curve's start parameter and span; both endpoints are always
            // added, subject to CurveMath.visible.
            double start = data.curves[i + 9], span = data.curves[i + 10];
            addCurvePoint(bounds, data.curves, i, start, point);
            addCurvePoint(bounds, data.curves, i, start + span, point);
            // Axis extremes of the curve inside its parameter range.
            for (int axis = 0; axis < 3; axis++) {
                // For each axis, the atan2 of the vector components at offsets 6 and 3 and that
                // angle plus π give two candidate parameters, each added only when it falls inside
                // the span.
                double base = Math.atan2(data.curves[i + 6 + axis], data.curves[i + 3 + axis]);
                if (CurveMath.within(base, start, span))
                    addCurvePoint(bounds, data.curves, i, base, point);
                if (CurveMath.within(base + Math.PI, start, span))
                    addCurvePoint(bounds, data.curves, i, base + Math.PI, point);
            }
            // When bit 0 of slot 13 is set, slots 14 to 17 hold two values each for x and y. Each
            // is taken as an offset from the point at offset 0, and the parameters atan ±
            // acos(offset / radius) are added when |offset| ≤ radius and they fall inside the
            // span.
            if ((Math.round(data.curves[i + 13]) & 1) != 0) {
                for (int axis = 0; axis < 2; axis++) for (int side = 0; side < 2; side++) {
                    double vx = data.curves[i + 3 + axis], vy = data.curves[i + 6 + axis];
                    double radius = Math.hypot(vx, vy);
                    double offset = data.curves[i + 14 + axis + side * 2] - data.curves[i + axis];
                    if (radius > 0 && Math.abs(offset) <= radius) {
                        double atan = Math.atan2(vy, vx), a = Math.acos(offset / radius);
                        if (CurveMath.within(atan - a, start, span))
                            addCurvePoint(bounds, data.curves, i, atan - a, point);
                        if (CurveMath.within(atan + a, start, span))
                            addCurvePoint(bounds, data.curves, i, atan + a, point);
                    }
                }
            }
        }
        // Each text's quad comes from its frame bounds, or else its text bounds, or else a default
        // box 0.7 wide per displayed char, at least 1, running from -1 to 1 in height. Each corner
        // is mapped as position + px·(vector at 3) + py·(vector at 6).
        for (int i = 0; i < data.texts.length; i++) {
            if (!data.isOwnerVisible(Math.round(data.textData[i * 14 + 13]))) continue;
            float[] quad = data.textFrameBounds[i] != null
                    ? data.textFrameBounds[i] : data.textBounds[i];
            if (quad == null) quad = new float[] { 0, -1,
                    Math.max(1, data.displayTexts[i].length() * 0.7f), 1 };
            for (int x = 0; x < 2; x++) for (int y = 0; y < 2; y++) {
                double px = quad[x * 2], py = quad[y * 2 + 1];
                int base = i * 14;
                bounds.add(data.textData[base] + px * data.textData[base + 3]
                        + py * data.textData[base + 6],
                        data.textData[base + 1] + px * data.textData[base + 4]
                        + py * data.textData[base + 7],
                        data.textData[base + 2] + px * data.textData[base + 5]
                        + py * data.textData[base + 8]);
            }
        }
        // A sheet array of at least 8 values contributes its first four as opposite corners at z
        // 0, and fitting then uses only that rectangle.
        if (data.sheetBounds.length >= 8) { bounds.add(data.sheetBounds[0], data.sheetBounds[1], 0);
            bounds.add(data.sheetBounds[2], data.sheetBounds[3], 0);
            data.fitBounds = new float[] { data.sheetBounds[0], data.sheetBounds[1], 0,
                    data.sheetBounds[2], data.sheetBounds[3], 0 };
        } else {
            data.fitBounds = focusedBounds(data, bounds.array());
        }
        data.allBounds = bounds.array();
    }

    // Narrows the fit bounds to the bulk of model-space lines when a few outliers stretch them.
    private static float[] focusedBounds(DrawingData data, float[] all) {
        // Focusing applies only in space "0" and only with at least 1000 lines; otherwise the full
        // bounds are returned.
        if (!data.activeSpace.equals("0") || data.lineCount() < 1000) return all;
        // The stride samples at most about 100,000 lines. For example, 250,000 lines give a stride
        // of 3 and 83,334 sampled midpoints.
        int stride = Math.max(1, (data.lineCount() + 99_999) / 100_000);
        double[] xValues = new double[(data.lineCount() + stride - 1) / stride];
        double[] yValues = new double[xValues.length]; int visible = 0;
        for (int line = 0; line < data.lineCount(); line += stride) {
            if (!data.isOwnerVisible(data.lineOwner(line))) continue;
            xValues[visible] = ((double) data.coordinate(line, 0, 0)
                    + data.coordinate(line, 1, 0)) / 2;
            yValues[visible] = ((double) data.coordinate(line, 0, 1)
                    + data.coordinate(line, 1, 1)) / 2; visible++;
        }
        if (visible == 0) return all;
        Arrays.sort(xValues, 0, visible); Arrays.sort(yValues, 0, visible);
        // Drops 1% of the sorted midpoints from each end; 5000 visible samples lose 50 on each
        // side.
        int trim = visible / 100;
        double minX = xValues[trim], maxX = xValues[visible - 1 - trim];
        double minY = yValues[trim], maxY = yValues[visible - 1 - trim];
        // Each span is at least 1 / worldScale, so a degenerate sample set still gives a nonzero
        // span for the margins and the ratio test.
        double spanX = Math.max(1 / data.worldScale, maxX - minX),
                spanY = Math.max(1 / data.worldScale, maxY - minY);
        // Keeps the full bounds when their width and height are each within 20 times the trimmed
        // spans.
        if (all[3] - all[0] <= spanX * 20 && all[4] - all[1] <= spanY * 20) return all;
        Bounds focused = new Bounds();
        for (int line = 0; line < data.lineCount(); line++) {
            if (!data.isOwnerVisible(data.lineOwner(line))) continue;
            double x = ((double) data.coordinate(line, 0, 0) + data.coordinate(line, 1, 0)) / 2,
                    y = ((double) data.coordinate(line, 0, 1) + data.coordinate(line, 1, 1)) / 2;
            // Lines whose midpoint lies more than a quarter span outside the trimmed range are
            // left out; a trimmed x range of 0 to 100 keeps midpoints from -25 to 125.
            if (x < minX - spanX * .25 || x > maxX + spanX * .25
                    || y < minY - spanY * .25 || y > maxY + spanY * .25) continue;
            for (int point = 0; point < 2; point++)
                focused.add(data.coordinate(line, point, 0), data.coordinate(line, point, 1),
                        data.coordinate(line, point, 2));
        }
        // Falls back to the full bounds when no line passed the filter.
        return Double.isFinite(focused.low[0]) ? focused.array() : all;
    }

    private static void addCurvePoint(Bounds bounds, float[] curves, int index,
            double parameter, double[] point) {
        CurveMath.point(curves, index, parameter, point);
        if (CurveMath.visible(curves, index, point)) bounds.add(point[0], point[1], point[2]);
    }

    /**
     * Accumulates the minimum and maximum over finite points only; any point with a NaN or
     * infinite coordinate is dropped whole.
     */
    private static final class Bounds {
        final double[] low = { Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY };
        final double[] high = { Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY };
        void add(double x, double y, double z) {
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return;
            low[0] = Math.min(low[0], x); low[1] = Math.min(low[1], y); low[2] = Math.min(low[2], z);
            high[0] = Math.max(high[0], x); high[1] = Math.max(high[1], y); high[2] = Math.max(high[2], z);
        }

        /**
         * With no points added, returns a unit box from -1 to 1 on every axis instead of
         * infinities.
         */
        float[] array() {
            return !Double.isFinite(low[0]) ? new float[] { -1, -1, -1, 1, 1, 1 }
                    : new float[] { (float) low[0], (float) low[1], (float) low[2],
                    (float) high[0], (float) high[1], (float) high[2] };
        }
    }

    /**
     * No instances are made; every member is static.
     */
    private DrawingEdits() {
    }
}
