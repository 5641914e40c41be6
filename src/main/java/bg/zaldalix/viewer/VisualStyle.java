/*
 * Numbers the ten visual styles, names them in the same order, and answers per-style rendering
 * questions.
 */
package bg.zaldalix.viewer;

final class VisualStyle {
    static final int WIREFRAME_2D = 0, CONCEPTUAL = 1, HIDDEN = 2, REALISTIC = 3, SHADED = 4;
    static final int SHADED_EDGES = 5, GRAY = 6, SKETCHY = 7, WIREFRAME = 8, XRAY = 9;
    static final String[] NAMES = {
        "2D Wireframe", "Conceptual", "Hidden", "Realistic", "Shaded",
        "Shaded with edges", "Shades of Gray", "Sketchy", "Wireframe", "X-Ray"};

    /**
     * Negative or too-large indices become WIREFRAME_2D.
     */
    static int valid(int style) {
        return style >= 0 && style < NAMES.length ? style : WIREFRAME_2D;
    }

    static boolean depth(int style) {
        return style != WIREFRAME_2D && style != XRAY;
    }

    static boolean hidesEdges(int style) {
        return style == REALISTIC || style == SHADED || style == GRAY;
    }

    /**
     * Both wireframe styles return false; every other style draws surfaces.
     */
    static boolean surfaces(int style) {
        return style != WIREFRAME_2D && style != WIREFRAME;
    }
}
