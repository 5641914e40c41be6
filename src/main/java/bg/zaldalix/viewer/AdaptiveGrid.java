/*
 * Computes world-space alignment grid lines for the visible rectangle, and their tint. step picks
 * a 1-2-5 spacing from the zoom level. build then widens that spacing against floating-point
 * resolution and the MAX_LINES cap, and packs vertical then horizontal lines into one flat array.
 * color blends the background toward DisplaySettings.contrast, differently for minor and major
 * lines.
 */
package bg.zaldalix.viewer;

import java.util.Arrays;

/** Alignment-only grid: bounded and tinted toward the background's contrast colour. */
final class AdaptiveGrid {
  /**
   * Upper bound on the total number of lines build emits; it also sizes the packing buffer at five
   * doubles per line.
   */
  static final int MAX_LINES = 256;

  /**
   * Result of build: the spacing actually used, and the lines as consecutive groups of five
   * doubles.
   */
  static final class Lines {
    final double step;
    final double[] values;
    Lines(double step, double[] values) { this.step = step; this.values = values; }
  }

  /**
   * Returns NaN for non-finite or non-positive input. Example: 0.03 units per pixel gives raw
   * 1.44, magnitude 1 and ratio 1.44, so the step is 2.
   */
  static double step(double worldUnitsPerPixel) {
    if (!Double.isFinite(worldUnitsPerPixel) || worldUnitsPerPixel <= 0.0) return Double.NaN;
    // Aim for roughly one line every 48 pixels, rounded up to 1, 2 or 5
    // times a power of ten.
    double raw = worldUnitsPerPixel * 48.0;
    double magnitude = Math.pow(10.0, Math.floor(Math.log10(raw)));
    if (!Double.isFinite(magnitude) || magnitude <= 0.0) return Double.NaN;
    double r = raw / magnitude;
    return magnitude * (r <= 1.0 ? 1.0 : r <= 2.0 ? 2.0 : r <= 5.0 ? 5.0 : 10.0);
  }

  static Lines build(double left, double bottom, double right, double top,
                     double worldUnitsPerPixel) {
    if (!Double.isFinite(left) || !Double.isFinite(bottom)
        || !Double.isFinite(right) || !Double.isFinite(top)
        || right <= left || top <= bottom) return null;
    double step = step(worldUnitsPerPixel);
    if (!Double.isFinite(step) || step <= 0.0) return null;
    double magnitude = Math.max(Math.abs(left), Math.max(Math.abs(right),
        Math.max(Math.abs(bottom), Math.abs(top))));
    // Keep the spacing well above the floating-point resolution at these
    // coordinates so neighbouring lines stay distinct.
    step = Math.max(step, Math.ulp(magnitude) * 8.0);
    if (!Double.isFinite(step)) return null;
    // Coarsen until the line count, including the four borders, fits
    // MAX_LINES.
    while ((right - left) / step + (top - bottom) / step + 4.0 > MAX_LINES) {
      // Because step/24 times 48 is twice the current step, each pass at least doubles it: 1
      // becomes 2, 2 becomes 5, and 5 becomes 10.
      step = step(step / 24.0); // next coarser normalized spacing
      if (!Double.isFinite(step)) return null;
    }
    double[] buffer = new double[MAX_LINES * 5]; // x0,y0,x1,y1,majorFlag
    int count = 0;
    // Only whole multiples of step inside the bounds are emitted. Every fifth index, counting from
    // zero in either direction, is flagged major, since -5 % 5.0 also compares equal to zero.
    double firstV = Math.ceil(left / step);
    double lastV = Math.floor(right / step);
    for (int i = 0; i < MAX_LINES && firstV + i <= lastV && count < buffer.length; i++) {
      double x = (firstV + i) * step;
      buffer[count++] = x; buffer[count++] = bottom;
      buffer[count++] = x; buffer[count++] = top;
      buffer[count++] = ((firstV + i) % 5.0) == 0.0 ? 1.0 : 0.0;
    }
    double firstH = Math.ceil(bottom / step);
    double lastH = Math.floor(top / step);
    for (int i = 0; i < MAX_LINES && firstH + i <= lastH && count < buffer.length; i++) {
      double y = (firstH + i) * step;
      buffer[count++] = left; buffer[count++] = y;
      buffer[count++] = right; buffer[count++] = y;
      buffer[count++] = ((firstH + i) % 5.0) == 0.0 ? 1.0 : 0.0;
    }
    return new Lines(step, Arrays.copyOf(buffer, count));
  }

  /**
   * Each of the blue, green and red bytes moves 7.5 percent (14 percent for major lines) toward
   * the contrast colour, and alpha is forced opaque. For example, a 255 channel with a 0 target
   * becomes round(255 - 19.125) = 236.
   */
  static int color(int background, boolean major) {
    int contrast = DisplaySettings.contrast(background);
    double amount = major ? 0.140 : 0.075;
    int result = 0xFF000000;
    for (int shift = 0; shift <= 16; shift += 8) {
      int channel = (background >> shift) & 0xFF;
      int target = (contrast >> shift) & 0xFF;
      result |= ((int) Math.round(channel + (target - channel) * amount)) << shift;
    }
    return result;
  }
}
