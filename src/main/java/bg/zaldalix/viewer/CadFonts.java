/*
 * Turns drawing font names into Typefaces, using fonts supplied with the drawing first and bundled
 * assets second. bind() must be called when the drawing changes so that cached file fonts from the
 * previous drawing are dropped. Loaded Typefaces are cached by file path and style, or by asset
 * path.
 */
package bg.zaldalix.viewer;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Loads bundled and drawing-supplied fonts and matches common Windows/DWG family names. */
final class CadFonts {
    private final AssetManager assets;
    private final Map<String, Typeface> cache = new HashMap<>();
    /**
     * Map from DrawingFonts keys to font file paths for the bound drawing.
     */
    private Map<String, String> supplied = Collections.emptyMap();

    CadFonts(Context context) {
        assets = context.getAssets();
    }

    void bind(DrawingData source) {
        Map<String, String> next = source == null ? Collections.emptyMap() : source.fontFiles;
        // The maps are compared by reference, so re-binding the same map keeps the cache; asset
        // entries survive any re-bind.
        if (supplied != next) {
            supplied = next;
            cache.keySet().removeIf((key) -> key.startsWith("file:"));
        }
    }

    float widthFactor(String font, int dxfFlags) {
        // A width factor below 1 applies only to Arial fonts named by one of the matched file
        // names when the drawing has no font of its own.
        if (supplied.containsKey(DrawingFonts.key(font, dxfFlags))) return 1f;
        ArialFontSpec arial = ArialFontSpec.fromDrawing(font, dxfFlags);
        return arial == null || !arial.originalFile.toLowerCase(Locale.ROOT)
            .matches("arial(?:bd|bi|i|n|nb|ni|nbi)?\\.ttf")
            ? 1f : 0.9611187f;
    }

    Typeface resolve(String name, int dxfFlags) {
        // Only the bold and italic bits are passed, and the supplied-file lookup uses the final
        // spec style, which includes style inferred from the name.
        CadFontSpec spec = CadFontSpec.fromDrawing(name, dxfFlags & 3);
        int style = spec.style;
        String file = supplied.get(DrawingFonts.key(name, style));
        if (file != null) {
            String fileKey = "file:" + file + ":" + style;
            Typeface cached = cache.get(fileKey);
            if (cached == null) {
                try {
                    cached = Typeface.create(Typeface.createFromFile(file), style);
                    cache.put(fileKey, cached);
                } catch (RuntimeException ignored) {
                    cached = null;
                }
            }
            if (cached != null) return cached;
        }
        String path = spec.assetPath();
        Typeface face = cache.get(path);
        if (face == null) {
            try {
                face = Typeface.createFromAsset(assets, path);
            } catch (RuntimeException ignored) {
                // A missing asset falls back to a system family, cached under the asset path so it
                // is not retried.
                face = Typeface.create(spec.family, style);
            }
            cache.put(path, face);
        }
        return face;
    }
}
