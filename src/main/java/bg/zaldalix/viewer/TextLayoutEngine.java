/*
 * Lays out styled text runs into positioned spans for drawing. build splits the runs into newline,
 * whitespace and word tokens, then places their pieces along rows, measuring with the supplied
 * Metrics. Rows break at hard newlines and, when wrapping is on, before a word or inside it at the
 * cluster boundaries that fit finds. It then stacks the rows vertically and aligns each row in
 * plain mode. Last it gathers ink bounds and maps the overall box and the ink box through the
 * layout's offset and scale into y-up coordinates divided by 1000.
 */
package bg.zaldalix.viewer;

import java.util.ArrayList;
import java.util.Arrays;

final class TextLayoutEngine {
  /**
   * Measurement callbacks: advance gives the pen advance of a string in a run's style, and ink
   * gives its drawn bounds as left, top, right, bottom relative to the pen position and baseline,
   * or null; a result whose right is not past its left counts as no ink.
   */
  interface Metrics {
    float advance(CadText.Run run, String text);
    float[] ink(CadText.Run run, String text);
  }
  /**
   * One laid-out fragment; x starts as the pen position within its row and is later shifted for
   * alignment, and baseline is filled in once row positions are known.
   */
  static final class Span {
    final CadText.Run run;
    final String text;
    float x;
    final float width;
    final int row;
    float baseline;
    Span(CadText.Run run, String text, float x, float width, int row) {
      this.run = run;
      this.text = text;
      this.x = x;
      this.width = width;
      this.row = row;
    }
  }
  static final class Layout {
    final ArrayList<Span> spans = new ArrayList<>();
    float left;
    float top;
    float right;
    float bottom;
    float advance;
    float[] box;
    float[] ink;
    float offsetX;
    float offsetY;
    float scaleX = 1.f;
    float scaleY = 1.f;
  }
  /**
   * Text of one run within a token; ends holds the exclusive end offset of each cluster, so
   * wrapping never splits a base character from its combining marks, and empty text gives an empty
   * array.
   */
  private static final class Piece {
    final CadText.Run run;
    final String text;
    final int[] ends;
    Piece(CadText.Run run, String text) {
      this.run = run;
      this.text = text;
      int[] tmp = new int[text.codePointCount(0, text.length())];
      int n = 0;
      int i = 0;
      while (i < text.length()) {
        // A cluster is one code point plus any combining marks that follow it.
        do {
          i += Character.charCount(text.codePointAt(i));
        } while (i < text.length() && isCombining(text.codePointAt(i)));
        tmp[n++] = i;
      }
      ends = Arrays.copyOf(tmp, n);
    }
    /**
     * Returns the index of the cluster that begins at start: with ends {1, 3, 4}, start 1 is found
     * at index 0 and yields 1, while start 0 is absent and yields its insertion point 0.
     */
    int first(int start) {
      int p = Arrays.binarySearch(ends, start);
      return p >= 0 ? p + 1 : -p - 1;
    }
  }
  private static final class Fitted {
    final int end;
    final float width;
    Fitted(int end, float width) { this.end = end; this.width = width; }
  }
  /**
   * A maximal stretch of words or of whitespace, possibly spanning several runs, or a single
   * newline holding an empty piece that carries its run's style.
   */
  private static final class Token {
    boolean newline, space;
    final ArrayList<Piece> parts = new ArrayList<>();
  }
  /**
   * Finds the longest whole-cluster prefix from start whose advance fits limit with .01 tolerance,
   * by doubling the count until it fails, then binary searching. The first cluster is returned
   * even when too wide, so callers always progress. For 10 clusters where 6 fit: 2 and 4 fit, 8
   * fails, the search tries 6, then 7, and settles on 6.
   */
  private static Fitted fit(Piece p, int start, float limit, Metrics m) {
    int base = p.first(start);
    int total = p.ends.length - base;
    float width = m.advance(p.run, p.text.substring(start, p.ends[base]));
    if (width > limit + .01f || total == 1) return new Fitted(p.ends[base], width);
    int lo = 1; int step = Math.min(2, total);
    while (true) {
      float w = m.advance(p.run, p.text.substring(start, p.ends[base + step - 1]));
      if (w > limit + .01f) break; lo = step; width = w;
      if (step == total) return new Fitted(p.ends[base + total - 1], w);
      step = (int) Math.min(total, step * 2L); // avoids int overflow
    }
    int hi = step - 1;
    while (lo < hi) {
      int mid = lo + (hi - lo + 1) / 2;
      float w = m.advance(p.run, p.text.substring(start, p.ends[base + mid - 1]));
      if (w <= limit + .01f) { lo = mid; width = w; } else hi = mid - 1;
    }
    return new Fitted(p.ends[base + lo - 1], width);
  }
  private static boolean isCombining(int c) {
    int t = Character.getType(c);
    return t == Character.NON_SPACING_MARK || t == Character.COMBINING_SPACING_MARK || t == Character.ENCLOSING_MARK;
  }

  /**
   * Maps layout edges through offset and scale, divides by 1000 and negates y, so the result is
   * left, bottom, right, top.
   */
  private static float[] bounds(float l, float t, float r, float b, Layout s) {
    return new float[] { (s.offsetX + l * s.scaleX) / 1000f, -(s.offsetY + b * s.scaleY) / 1000f,
        (s.offsetX + r * s.scaleX) / 1000f, -(s.offsetY + t * s.scaleY) / 1000f };
  }

  /**
   * plain turns on wrapping at width and per-row alignment; otherwise rows break only at newlines
   * and desired may stretch the result.
   */
  static Layout build(CadText.Run[] src, boolean plain, float width, float spacing, int att,
      int just, float desired, Metrics m) {
    ArrayList<Token> tokens = new ArrayList<>();
    Token cur = null;
    for (CadText.Run r : src) {
      for (int i = 0; i < r.text.length();) {
        int c = r.text.codePointAt(i), end = i + Character.charCount(c);
        boolean n = c == '\n';
        boolean sp = c == ' ' || c == '\t' || c == '\r';
        if (n) {
          Token t = new Token(); t.newline = true; t.parts.add(new Piece(r, ""));
          tokens.add(t); cur = null; i = end; continue;
        }
        // Extends end over the whole stretch of the same kind, whitespace or not, stopping at a
        // newline or the end of this run.
        while (end < r.text.length()) {
          c = r.text.codePointAt(end); if (c == '\n' || (c == ' ' || c == '\t'
              || c == '\r') != sp) break; end += Character.charCount(c);
        }
        // cur survives across runs, so a word split over differently styled runs stays one token
        // with several pieces.
        if (cur == null || cur.space != sp) { cur = new Token(); cur.space = sp;
          tokens.add(cur); }
        cur.parts.add(new Piece(r, r.text.substring(i, end))); i = end;
      }
    }
    Layout layout = new Layout(); ArrayList<Row> rows = new ArrayList<>();
    rows.add(new Row());
    // A zero wrap disables all wrapping.
    float wrap = plain && width >= .0001f ? width * 1000f : 0f, line = 0f; int row = 0;
    // Set once a row has been wrapped; only a hard newline clears it.
    boolean full = false;
    for (Token token : tokens) {
      if (token.newline) {
        CadText.Run style = token.parts.get(0).run;
        // An empty row ended by a newline takes that run's height, so blank lines keep their size.
        if (rows.get(row).height == 0f) rows.get(row).height = style.height;
        Row next = new Row(); next.height = style.height; next.paragraph = style.paragraph;
        rows.add(next); row++; line = 0f; full = false; continue;
      }
      float wordWidth = 0f; for (Piece p : token.parts)
        wordWidth += m.advance(p.run, p.text);
      // Moves a whole word to a new row when it would overflow a row that has content; a word
      // starting a row is split below instead.
      if (wrap > 0f && !token.space && line > 0f && wordWidth + line > wrap + .01f) {
        rows.get(row).advance = rows.get(row).contentAdvance;
        rows.add(new Row()); row++; line = 0f; full = true;
      }
      // A space token at the start of a wrapped row is dropped.
      if (token.space && full && line == 0f) continue;
      for (Piece part : token.parts) {
        String text = part.text;
        for (int i = 0; i < text.length();) {
          int next;
          float chunkWidth;
          if (wrap > 0f && !token.space) {
            int atom = part.ends[part.first(i)];
            float atomWidth = m.advance(part.run, text.substring(i, atom));
            // A cluster too wide for the remaining space starts a new row unless the row is empty,
            // where fit accepts it anyway.
            if (line > 0f && atomWidth > .01f && atomWidth > wrap - line + .01f) {
              rows.add(new Row()); row++; line = 0f; full = true;
            }
            Fitted fit = fit(part, i, wrap - line, m);
            next = fit.end; chunkWidth = fit.width;
          } else {
            next = text.length(); chunkWidth = m.advance(part.run, text.substring(i, next));
          }
          layout.spans.add(new Span(part.run, text.substring(i, next), line, chunkWidth, row));
          Row current = rows.get(row);
          current.height = Math.max(current.height, part.run.height);
          current.paragraph = part.run.paragraph;
          line += chunkWidth;
          // contentAdvance stops at the last non-space span, while in plain mode advance also
          // counts trailing spaces.
          if (!token.space) current.contentAdvance = line;
          if (plain || !token.space) current.advance = line;
          // Only part of the piece fitted, so the rest continues on a fresh row.
          if (next < text.length()) { rows.add(new Row()); row++; line = 0f; full = true; }
          i = next;
        }
      }
    }
    for (Row source : rows) if (source.height == 0f) source.height = 1f;
    float[] rowY = new float[rows.size()];
    float factor = Math.max(.25f, Math.min(4f, spacing));
    // Each row sits 1666.6666 times the clamped spacing below the previous, times the larger
    // neighbouring height but at least 1 unless att is 2; spacing 1 with heights 2 and 1 gives
    // about 3333.33.
    for (int i = 1; i < rows.size(); i++) rowY[i] = rowY[i - 1] + 1666.6666f * factor
        * (att == 2 ? 1f : Math.max(1f, Math.max(rows.get(i - 1).height, rows.get(i).height)));
    float maxA = 0f; for (Row r : rows) maxA = Math.max(maxA, r.advance);
    layout.advance = maxA;
    ArrayList<float[]> inks = new ArrayList<>(layout.spans.size());
    for (Span s : layout.spans) {
      float[] b = m.ink(s.run, s.text); inks.add(b);
      if (b != null && b[2] > b[0]) {
        Row r = rows.get(s.row); r.left = Math.min(r.left, s.x + b[0]);
        r.right = Math.max(r.right, s.x + b[2]);
      }
    }
    float widest = 0f;
    for (Row r : rows) {
      // Rows without ink collapse to zero width, so the infinite starting values never reach
      // widest or the slack.
      if (!Float.isFinite(r.left)) { r.left = 0f; r.right = 0f; }
      widest = Math.max(widest, r.right - r.left + Math.max(0f, r.advance - r.contentAdvance));
    }
    float box = wrap > 0f ? wrap : plain ? widest : maxA;
    layout.top = rows.get(0).height * -1000f; layout.bottom = rowY[rows.size() - 1];
    float ll = Float.POSITIVE_INFINITY, lt = Float.POSITIVE_INFINITY, lr = Float.NEGATIVE_INFINITY,
        lb = Float.NEGATIVE_INFINITY;
    for (int i = 0; i < layout.spans.size(); i++) {
      Span s = layout.spans.get(i); Row r = rows.get(s.row); s.baseline = rowY[s.row];
      if (plain) {
        // Rows with a negative paragraph take the low four bits of just, clamped to 1..9, as a
        // column of a 3-wide grid: 1 gives 0, 2 and 5 give .5, 3 gives 1; paragraph 1 centres, 2
        // right-aligns, others left-align.
        float f = r.paragraph < 0 ? (Math.max(1, Math.min(9, just & 0xf)) - 1) % 3 * .5f
            : r.paragraph == 1 ? .5f : r.paragraph == 2 ? 1f : 0f;
        float slack = box - (r.right - r.left + Math.max(0f, r.advance - r.contentAdvance));
        // Subtracting r.left puts the row's leftmost ink on the box edge before the slack is
        // shared out.
        s.x += slack * f - r.left;
      }
      float[] b = inks.get(i); layout.top = Math.min(layout.top, s.baseline - s.run.height * 1000f);
      if (b != null && b[2] > b[0]) { ll = Math.min(ll, s.x + b[0]); lr = Math.max(lr, s.x + b[2]);
        lt = Math.min(lt, s.baseline + b[1]); lb = Math.max(lb, s.baseline + b[3]); }
    }
    if (Float.isFinite(ll)) { layout.top = Math.min(layout.top, lt); layout.bottom = Math.max(layout.bottom, lb); }
    else { ll = 0f; lt = -1000f; lr = 0f; lb = 0f; }
    layout.left = 0f; layout.right = box;
    float[] off = CadText.offsets(just, box, layout.top, layout.bottom);
    layout.offsetX = off[0]; layout.offsetY = off[1];
    // Stretches the widest advance to desired times 1000, so desired 2 with maxA 4000 gives .5;
    // only value 3 scales y too.
    if (!plain && desired > 0f && maxA > 0f && ((just & 0xf) == 3 || (just & 0xf) == 5)) {
      layout.scaleX = desired * 1000f / maxA;
      if ((just & 0xf) == 3) layout.scaleY = layout.scaleX;
    }
    layout.box = bounds(0f, layout.top, box, layout.bottom, layout);
    layout.ink = bounds(ll, lt, lr, lb, layout);
    return layout;
  }
  /**
   * Left and right start at opposite infinities so the first inked span sets them; paragraph -1
   * makes alignment come from just.
   */
  private static final class Row {
    float height, advance, contentAdvance, left = Float.POSITIVE_INFINITY, right = Float.NEGATIVE_INFINITY;
    int paragraph = -1;
  }
}
