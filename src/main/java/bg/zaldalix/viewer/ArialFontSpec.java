/*
 * Maps a drawing's requested Arial-family font name and style to a bundled replacement family,
 * plus the original file name that matches that style. The name is reduced to a lowercase token,
 * and style bits come from both the request and words in the name. Family checks run from the most
 * specific face to plain Arial; names outside these families yield null.
 */
package bg.zaldalix.viewer;

import java.util.Locale;

/** Immutable descriptor for a drawing's Arial-like font request. */
final class ArialFontSpec {
  final String replacement;
  final String originalFile;
  // Style bits: 1 bold, 2 italic.
  final int style;

  private ArialFontSpec(String replacement, String originalFile, int style) {
    this.replacement = replacement;
    this.originalFile = originalFile;
    // Only bit 1 (bold) and bit 2 (italic) are kept, so style always indexes the four-entry file
    // tables.
    this.style = style & 3;
  }

  static ArialFontSpec fromDrawing(String requestedFont, int requestedStyle) {
    // Keeps the last path part, lowercases it, drops a .ttf or .otf extension and strips spaces,
    // hyphens and underscores, so "C:\Fonts\Arial Black.TTF" becomes "arialblack".
    String text = requestedFont == null ? "" : requestedFont.replace('\\', '/');
    text = text.substring(text.lastIndexOf('/') + 1).trim().toLowerCase(Locale.ROOT)
        .replaceFirst("\\.(ttf|otf)$", "")
        .replace(" ", "").replace("-", "").replace("_", "");
    int style = requestedStyle & 3;
    if (text.contains("bold") || text.contains("black")) style |= 1;
    if (text.contains("italic") || text.contains("oblique")) style |= 2;

    // Black and rounded faces are inherently bold, so bit 1 is forced.
    if (text.equals("ariblk") || text.startsWith("arialblack"))
      return new ArialFontSpec("RobotoBlack", "ariblk.ttf",
          style | 1);
    if (text.equals("arlrdbd") || text.startsWith("arialrounded"))
      return new ArialFontSpec("NunitoExtraBold", "ARLRDBD.TTF",
          style | 1);
    if (text.equals("arialuni") || text.equals("arialunicode")
        || text.startsWith("arialunicodems"))
      return new ArialFontSpec("NotoSans", "ARIALUNI.ttf", style);
    if (text.startsWith("arialnova")) {
      boolean condensed = text.contains("cond");
      // Light is chosen only when the style is not bold.
      boolean light = text.contains("light")
          && (style & 1) == 0;
      String replacement = condensed ? (light ? "RobotoCondensedLight" : "LiberationSansNarrow")
          : (light ? "RobotoLight" : "Arimo");
      String weight = light ? ((style & 2) == 0 ? "Light" : "LightItalic")
          : new String[] {"", "Bold", "Italic", "BoldItalic"}[style];
      return new ArialFontSpec(replacement,
          "ArialNova" + (condensed ? "Cond" : "")
              + (!weight.isEmpty() ? "-" + weight : "") + ".ttf", style);
    }
    if (text.equals("arialn") || text.equals("arialnb") || text.equals("arialni")
        || text.equals("arialnbi") || text.startsWith("arialnarrow")) {
      // Short Narrow file codes carry the weight in their letters: b adds bold, i adds italic.
      if (text.equals("arialnb") || text.equals("arialnbi")) style |= 1;
      if (text.equals("arialni") || text.equals("arialnbi")) style |= 2;
      return new ArialFontSpec("LiberationSansNarrow",
          new String[] {"ARIALN.TTF", "ARIALNB.TTF", "ARIALNI.TTF",
              "ARIALNBI.TTF"}[style], style);
    }

    // Example: "Arial-BoldItalicMT" becomes "arialbolditalicmt", gets both bits from its words,
    // loses "mt" and leaves suffix "bolditalic", which gives arialbi.ttf.
    if (text.endsWith("mt")) text = text.substring(0, text.length() - 2);
    if (text.equals("arialbd") || text.equals("arialbi")) style |= 1;
    if (text.equals("ariali") || text.equals("arialbi")) style |= 2;
    // Names that do not start with arial get "?", which the pattern rejects. The empty alternative
    // accepts plain "arial".
    String suffix = text.startsWith("arial") ? text.substring(5) : "?";
    if (!suffix.matches("|regular|normal|bd|bi|i|bold|italic|bolditalic|oblique|"
        + "boldoblique|ce|cyr|greek|tur|baltic")) return null;
    return new ArialFontSpec("Arimo",
        new String[] {"arial.ttf", "arialbd.ttf", "ariali.ttf",
            "arialbi.ttf"}[style], style);
  }
}
