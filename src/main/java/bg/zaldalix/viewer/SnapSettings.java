/*
 * Holds which object snaps are on: each type is a distinct single-bit flag, mask ORs the selected
 * ones, and enabled turns all of them off without losing the mask. TYPES and NAMES are parallel
 * arrays matched by index.
 */
package bg.zaldalix.viewer;

final class SnapSettings {
    static final int END = 1, MID = 2, CENTER = 4, GEOMETRIC_CENTER = 1 << 8;
    static final int NODE = 1 << 9, QUADRANT = 1 << 3, INTERSECTION = 1 << 4;
    static final int EXTENSION = 1 << 10, INSERTION = 1 << 6, PERPENDICULAR = 1 << 7;
    static final int TANGENT = 1 << 11, NEAREST = 1 << 5, APPARENT_INTERSECTION = 1 << 12;
    static final int PARALLEL = 1 << 13;
    static final int[] TYPES = {END, MID, CENTER, GEOMETRIC_CENTER, NODE, QUADRANT,
            INTERSECTION, EXTENSION, INSERTION, PERPENDICULAR, TANGENT, NEAREST, APPARENT_INTERSECTION,
            PARALLEL};
    static final String[] NAMES = {"Крайна точка", "Средна точка", "Център",
            "Геометричен център", "Възел", "Квадрант", "Пресечна точка", "Продължение",
            "Точка на вмъкване", "Перпендикуляр", "Допирателна", "Най-близка точка",
            "Привидна пресечна точка", "Успоредност"};
    boolean enabled = true;
    /**
     * The default selection is END, NODE and EXTENSION, so mask is 1 + 512 + 1024 = 1537.
     */
    int mask = END | NODE | EXTENSION;

    /**
     * Both fields are primitives, so editing the copy leaves the original unchanged.
     */
    SnapSettings copy() {
        SnapSettings result = new SnapSettings();
        result.enabled = enabled;
        result.mask = mask;
        return result;
    }

    /**
     * True only when snapping is enabled and a bit of type is set; a combined value passes if any
     * one of its bits is set.
     */
    boolean has(int type) { return enabled && (mask & type) != 0; }

    static String name(int type) {
        // Exact match only, so unknown or combined values get the fallback label.
        for (int i = 0; i < TYPES.length; i++) if (TYPES[i] == type) return NAMES[i];
        return "Snap";
    }
}
