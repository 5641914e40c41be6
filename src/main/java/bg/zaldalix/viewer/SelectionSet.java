/*
 * Keeps the set of selected owner indices and turns selections into display text. Objects are
 * described by strings of newline-separated key: value lines. properties parses one such string
 * into an ordered map, and summary and layers use it to describe a whole selection. add and addAll
 * refuse owners that are out of range of data.objects or locked, and snapshot hands out a clone so
 * callers cannot change the live set.
 */
package bg.zaldalix.viewer;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

final class SelectionSet {
    private final BitSet owners = new BitSet();

    /**
     * Returns true only when the owner was not already selected; out-of-range or locked owners are
     * refused and leave the set unchanged.
     */
    boolean add(int owner, DrawingData data) {
        if (owner < 0 || owner >= data.objects.length || data.isLocked(owner)) return false;
        boolean added = !owners.get(owner);
        owners.set(owner);
        return added;
    }

    void addAll(BitSet source, DrawingData data) {
        // The per-owner results of add are discarded, so the caller cannot tell how many owners
        // were new.
        for (int owner = source.nextSetBit(0); owner >= 0; owner = source.nextSetBit(owner + 1)) add(owner, data);
    }

    void clear() { owners.clear(); }
    int size() { return owners.cardinality(); }
    BitSet snapshot() { return (BitSet) owners.clone(); }

    static LinkedHashMap<String, String> properties(String encoded) {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        // A null string yields an empty map, while an empty string yields one part that is stored
        // under Тип as an empty value.
        String[] parts = encoded == null ? new String[0] : encoded.split("\n");
        if (parts.length > 0) {
            int split = parts[0].indexOf(':');
            // The first line may be a bare type name, which is stored under Тип. Later lines
            // lacking a colon after their first character are dropped. A repeated key keeps its
            // first position but takes the last value, so the lines Line and Layer: 0 give
            // Тип=Line and Layer=0.
            if (split > 0) values.put(parts[0].substring(0, split), parts[0].substring(split + 1).trim());
            else values.put("Тип", parts[0]);
        }
        for (int i = 1; i < parts.length; i++) {
            int split = parts[i].indexOf(':');
            if (split > 0) values.put(parts[i].substring(0, split), parts[i].substring(split + 1).trim());
        }
        return values;
    }

    static String summary(DrawingData data, BitSet selected) {
        if (selected.isEmpty()) return "";
        if (selected.cardinality() == 1) {
            int owner = selected.nextSetBit(0);
            // A single owner returns its raw description unchanged, or an empty string when it is
            // out of range.
            return owner < data.objects.length ? data.objects[owner] : "";
        }
        // The TreeMap sorts type names, so the Типове line comes out in alphabetical order.
        TreeMap<String, Integer> types = new TreeMap<>();
        LinkedHashMap<String, String> common = new LinkedHashMap<>();
        boolean first = true;
        for (int owner = selected.nextSetBit(0); owner >= 0; owner = selected.nextSetBit(owner + 1)) {
            if (owner >= data.objects.length) continue;
            LinkedHashMap<String, String> values = properties(data.objects[owner]);
            String type = values.getOrDefault("Тип", "Обект");
            types.put(type, types.getOrDefault(type, 0) + 1);
            if (first) {
                common.putAll(values);
                first = false;
                continue;
            }
            // Keeps only the properties all objects share. A key missing from any object is
            // dropped, and a key whose values differ becomes Различни стойности. Two objects with
            // Layer A and types Line and Arc give Избрани: 2, Типове: Arc (1), Line (1), then
            // Layer: A.
            for (String key : new ArrayList<>(common.keySet())) {
                if (!values.containsKey(key)) common.remove(key);
                else if (!Objects.equals(common.get(key), values.get(key))) common.put(key, "Различни стойности");
            }
        }
        StringBuilder summary = new StringBuilder("Избрани: ").append(selected.cardinality()).append("\nТипове: ");
        boolean more = false;
        for (Map.Entry<String, Integer> type : types.entrySet()) {
            if (more) summary.append(", ");
            summary.append(type.getKey()).append(" (").append(type.getValue()).append(')');
            more = true;
        }
        // Тип is already shown in the type counts, and Text is left out of the common list.
        common.remove("Тип");
        common.remove("Text");
        for (Map.Entry<String, String> value : common.entrySet()) {
            summary.append('\n').append(value.getKey()).append(": ").append(value.getValue());
        }
        return summary.toString();
    }

    /**
     * Counts the selected objects per Layer value. Objects that are out of range or have no Layer
     * key are not counted, and the HashMap gives no order.
     */
    static Map<String, Integer> layers(DrawingData data, BitSet selected) {
        Map<String, Integer> result = new HashMap<>();
        for (int owner = selected.nextSetBit(0); owner >= 0; owner = selected.nextSetBit(owner + 1)) {
            if (owner >= data.objects.length) continue;
            String layer = properties(data.objects[owner]).get("Layer");
            if (layer != null) result.put(layer, result.getOrDefault(layer, 0) + 1);
        }
        return result;
    }
}
