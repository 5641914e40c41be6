/*
 * Maps a font name from a drawing, plus DXF style flags, to a generic Android family and a bundled
 * font asset. The name is reduced to a lowercase file stem, bold and italic are inferred from it,
 * and the stem is compacted into a key. The key is then tested against ordered prefix tables and
 * keyword rules, from specific to general. assetPath() turns the chosen family and style into the
 * asset file path.
 */
package bg.zaldalix.viewer;

import android.graphics.Typeface;

import java.util.Locale;

final class CadFontSpec {
    final String family;
    final String assetFamily;
    final int style;

    CadFontSpec(String family, String assetFamily, int style) {
        this.family = family;
        this.assetFamily = assetFamily;
        // Masking to the bold and italic bits keeps style in 0..3, which assetPath uses directly
        // as an array index.
        this.style = style & (Typeface.BOLD | Typeface.ITALIC);
    }

    String assetPath() {
        String[] serif = {"", "-Bold", "-Italic", "-BoldItalic"};
        String[] sans = {"", "-Bold", "-Oblique", "-BoldOblique"};
        // The four single-weight families have only upright and italic files, so bold is dropped.
        // A DejaVu family other than DejaVuSerif uses Oblique names: DejaVuSans with style 3 gives
        // "fonts/DejaVuSans-BoldOblique.ttf".
        String suffix = assetFamily.equals("RobotoBlack") || assetFamily.equals("RobotoLight")
            || assetFamily.equals("RobotoCondensedLight")
            || assetFamily.equals("NunitoExtraBold")
            ? (style & Typeface.ITALIC) == 0 ? "-Regular" : "-Italic"
            : assetFamily.startsWith("Liberation") ? LIBERATION_STYLES[style] : assetFamily
            .startsWith("DejaVu") ? assetFamily.equals("DejaVuSerif") ? serif[style] : sans[style]
            : LIBERATION_STYLES[style];
        return "fonts/" + assetFamily + suffix + ".ttf";
    }

    private static final String[] LIBERATION_STYLES =
        {"-Regular", "-Bold", "-Italic", "-BoldItalic"};

    static CadFontSpec fromDrawing(String name, int dxfFlags) {
        // The Arial rules take priority; otherwise the style comes from both the flags and the
        // name.
        ArialFontSpec arial = ArialFontSpec.fromDrawing(name, dxfFlags);
        if (arial != null) {
            return new CadFontSpec("sans-serif", arial.replacement, arial.style);
        }
        // Backslashes are turned into slashes so Windows and Unix paths both lose their directory
        // part, and a null name becomes an empty key that ends up as LiberationSans.
        String value = name == null ? "" : name.replace('\\', '/');
        int slash = value.lastIndexOf('/');
        if (slash >= 0) value = value.substring(slash + 1);
        value = value.toLowerCase(Locale.ROOT);
        if (value.endsWith(".ttf") || value.endsWith(".otf") || value.endsWith(".shx")) {
            value = value.substring(0, value.length() - 4);
        }
        int style = dxfFlags;
        if (value.contains("bold") || value.contains("demi") || value.contains("black")
            || value.equals("arialbd") || value.equals("arialbi")
            || value.equals("arialnb") || value.equals("arialnbi")
            || value.equals("timesbd") || value.equals("timesbi")
            || value.equals("courbd") || value.equals("courbi")) {
            style |= Typeface.BOLD;
        }
        if (value.contains("italic") || value.contains("oblique")
            || value.equals("ariali") || value.equals("arialbi")
            || value.equals("arialni") || value.equals("arialnbi")
            || value.equals("timesi") || value.equals("timesbi")
            || value.equals("couri") || value.equals("courbi")
            || value.startsWith("source") && (value.endsWith("-it") || value.endsWith("-boldit"))) {
            style |= Typeface.ITALIC;
        }
        // Spaces, dashes and underscores are removed, so "Source Sans Pro" and "source_sans-pro"
        // give the same key.
        String key = value.replace(" ", "").replace("-", "").replace("_", "");
        // These are checked before the broader table below, so "robotocondensedlight" maps here
        // and not to the RobotoCondensed family.
        for (String bundled : new String[] {
            "RobotoCondensedLight", "NunitoExtraBold", "RobotoBlack", "RobotoLight",
            "LiberationSansNarrow", "Arimo"
        }) {
            if (key.startsWith(bundled.toLowerCase(Locale.ROOT))) {
                return new CadFontSpec("sans-serif", bundled, style);
            }
        }
        if (key.startsWith("simplex") || key.startsWith("cadsimplex")) {
            return new CadFontSpec("sans-serif", "CADSimplex", style);
        }
        if (key.startsWith("romant") || key.startsWith("cadromant")) {
            return new CadFontSpec("serif", "CADRomant", style);
        }
        if (key.startsWith("osifont") || key.startsWith("cadiso")) {
            return new CadFontSpec("sans-serif", "CADISO", style);
        }
        // Older family names are rewritten to their current names: "SourceSansPro-Bold.otf" gives
        // key "sourcesansprobold", then "sourcesans3bold", which matches SourceSans3 with the bold
        // bit set.
        if (key.startsWith("sourcesanspro")) {
            key = "sourcesans3" + key.substring("sourcesanspro".length());
        }
        if (key.startsWith("sourceserifpro")) {
            key = "sourceserif4" + key.substring("sourceserifpro".length());
        }
        // Longer names come before their prefixes (NotoSansDisplayCondensed, NotoSansDisplay,
        // NotoSans) because the first prefix match wins.
        for (String bundled : new String[] {
            "Inter", "RobotoMono", "IBMPlexSans", "Montserrat", "Rubik",
            "Merriweather", "EBGaramond", "Exo2", "Nunito",
            "NotoSansDisplayCondensed", "NotoSerifDisplayCondensed",
            "NotoSansExtraCondensed", "NotoSerifExtraCondensed",
            "FiraSansExtraCondensed", "SourceSerif4Display",
            "NotoSansCondensed", "NotoSerifCondensed", "OpenSansCondensed",
            "FiraSansCondensed", "RobotoCondensed", "NotoSansDisplay",
            "NotoSerifDisplay", "SourceSans3", "SourceSerif4", "IBMPlexSerif",
            "IBMPlexMono", "FiraSans", "Carlito", "Cousine", "OpenSans",
            "Roboto", "Lato", "NotoSans", "NotoSerif"
        }) {
            // A Noto key with mono, or with condensed when the candidate is not a condensed
            // family, falls through to later rules. Roboto Slab skips Roboto and is caught later
            // by the serif rule, giving DejaVuSerif.
            if (key.startsWith(bundled.toLowerCase(Locale.ROOT))
                && !(bundled.startsWith("Noto") && (key.contains("mono")
                || key.contains("condensed") && !bundled.contains("Condensed")))
                && !(bundled.equals("Roboto") && key.contains("slab"))) {
                String generic = bundled.contains("Mono") || bundled.equals("Cousine")
                    ? "monospace"
                    : bundled.contains("Serif") || bundled.equals("EBGaramond")
                    || bundled.equals("Merriweather") ? "serif" : "sans-serif";
                return new CadFontSpec(generic, bundled, style);
            }
        }
        if (key.startsWith("calibri")) {
            return new CadFontSpec("sans-serif", "Carlito", style);
        }
        // Shape-font names such as "txt" or "simplex" are handled as CAD fonts and drawn in a
        // fixed-width face.
        boolean cad = key.equals("txt") || key.equals("standard") || key.contains("simplex")
            || key.contains("duplex") || key.startsWith("isocp") || key.startsWith("isoct")
            || key.equals("iso") || key.contains("gost");
        boolean mono = key.contains("cour") || key.contains("mono") || key.contains("consol") || cad;
        if (mono) return new CadFontSpec("monospace",
            key.contains("cour") || key.startsWith("liberation")
                ? "LiberationMono" : "DejaVuSansMono", style);
        // Condensed counts as narrow unless the name is a serif that is not also a sans.
        boolean narrow = key.contains("condensed") && (!key.contains("serif") || key.contains("sans"))
            || key.contains("narrow") || key.equals("arialn") || key.equals("arialnb")
            || key.equals("arialni") || key.equals("arialnbi");
        if (narrow) {
            return new CadFontSpec("sans-serif", "DejaVuSansCondensed", style);
        }
        boolean serif = key.contains("times") || key.contains("roman") || key.contains("georgia")
            || key.contains("cambria") || key.contains("robotoslab")
            || key.contains("serif") && !key.contains("sans");
        if (serif) return new CadFontSpec("serif",
            key.contains("times") || key.startsWith("liberation")
                ? "LiberationSerif" : "DejaVuSerif", style);
        boolean dejavu = key.startsWith("dejavu") || key.startsWith("noto")
            || key.startsWith("roboto") || key.startsWith("opensans")
            || key.startsWith("segoe") || key.startsWith("calibri")
            || key.startsWith("verdana") || key.startsWith("tahoma");
        // Names that reach this point get DejaVuSans for the listed families and LiberationSans
        // for everything else.
        return new CadFontSpec("sans-serif", dejavu ? "DejaVuSans" : "LiberationSans", style);
    }
}
