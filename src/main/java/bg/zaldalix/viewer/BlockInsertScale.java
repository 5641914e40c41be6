/*
 * Picks the X, Y, Z scale to use for a block. It counts the Scale lines of the non-deleted objects
 * that block owns and takes the most frequent valid triple. With no usable sample, an unknown
 * block, or an active space other than "0", it returns a uniform scale from
 * DrawingUnits.insertionScale.
 */
package bg.zaldalix.viewer;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Chooses the most common INSERT scale of a block, falling back to the unit insertion scale. */
final class BlockInsertScale {
  private BlockInsertScale() {}

  static double[] choose(DrawingData data, String blockId, int sourceUnits) {
    int slot = -1;
    for (int i = 0; i < data.blockIds.length; i++)
      if (data.blockIds[i].equals(blockId)) { slot = i; break; }
    LinkedHashMap<String, Count> counts = new LinkedHashMap<>();
    Count best = null;
    if (slot >= 0 && "0".equals(data.activeSpace)) {
      for (int i = 0; i < data.objects.length && i < data.ownerBlockIndices.length;
          i++)
        if (data.ownerBlockIndices[i] == slot && !data.deletedOwners.get(i)) {
          double[] scale = {Double.NaN, Double.NaN, Double.NaN};
          Matcher m = SCALE.matcher(data.objects[i]);
          while (m.find())
            try {
              // 'X', 'Y' and 'Z' map to indexes 0 to 2, and a repeated axis overwrites the earlier
              // value. Unparseable values stay NaN and fail valid.
              scale[m.group(1).charAt(0) - 'X'] =
                  Math.abs(Double.parseDouble(m.group(2)));
            } catch (NumberFormatException ignored) {}
          if (!valid(scale)) continue;
          // Identical triples share one key, so they are counted together.
          String key = Arrays.toString(scale);
          Count count = counts.get(key);
          if (count == null) counts.put(key, count = new Count(scale));
          count.uses++;
          // Strictly greater keeps the earliest triple on ties. For example, [2,2,1], [1,1,1],
          // [2,2,1] gives [2,2,1], and one of each also gives the first.
          if (best == null || count.uses > best.uses) best = count;
        }
    }
    if (best != null) return best.scale.clone();
    double scale = DrawingUnits.insertionScale(sourceUnits,
        data.units.insertion);
    return new double[] {scale, scale, scale};
  }

  static boolean valid(double[] scale) {
    if (scale == null || scale.length != 3) return false;
    for (double value : scale)
      if (!Double.isFinite(value) || value <= 0.0) return false;
    return true;
  }

  private static final class Count {
    final double[] scale;
    int uses;
    Count(double[] scale) { this.scale = scale; }
  }

  private static final Pattern SCALE =
      Pattern.compile(
          "(?m)^Scale ([XYZ]):\\s*([-+0-9.eE]+)[ \\t]*$");
}
