/*
 * Caches JSON property results for each page and category set of one drawing revision, stored as
 * strings with least-recently-used eviction. Each get or put first checks the drawing and its edit
 * revision and discards every entry on any change, so cached results do not outlive an edit. get,
 * put and clear are synchronized, and key runs only inside them.
 */
package bg.zaldalix.viewer;

import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class PropertyCache {
    private static final int MAX_ENTRIES = 24, MAX_CHARS = 1 << 20;
    /**
     * The map is in access order, so iteration starts at the least recently read or written entry,
     * which put evicts first.
     */
    private final LinkedHashMap<String, String> values = new LinkedHashMap<>(16, 0.75f, true);
    private DrawingData drawing;
    /**
     * chars is the total length of the stored strings.
     */
    private long revision = -1; private int chars;

    synchronized void clear() { values.clear(); drawing = null; revision = -1; chars = 0; }

    private String key(DrawingData data, BitSet categories, int page) {
        // The drawing is compared by identity, so a different DrawingData object resets the cache
        // even when its content is equal.
        if (drawing != data || revision != data.editRevision) { clear(); drawing = data; revision = data.editRevision; }
        // BitSet prints like "{0, 2}", so page 3 with categories 0 and 2 gives the key "3:{0, 2}".
        return page + ":" + categories;
    }

    synchronized JSONObject get(DrawingData data, BitSet categories, int page) {
        String cached = values.get(key(data, categories, page));
        if (cached == null) return null;
        // A stored string that fails to parse clears the whole cache and counts as a miss.
        try { return new JSONObject(cached); } catch (JSONException e) { clear(); return null; }
    }

    synchronized void put(DrawingData data, BitSet categories, int page, JSONObject properties) {
        String key = key(data, categories, page), encoded = properties.toString();
        if (encoded.length() > MAX_CHARS) return;
        String previous = values.put(key, encoded);
        // Replacing an entry adjusts chars by the difference in length.
        chars += encoded.length() - (previous == null ? 0 : previous.length());
        while (values.size() > MAX_ENTRIES || chars > MAX_CHARS) {
            Iterator<String> eldest = values.values().iterator(); chars -= eldest.next().length(); eldest.remove();
        }
    }
}
