/*
 * Turns the points collected in a DrawSession into a CadClipboard.Payload holding one new line,
 * polyline, rectangle, circle, arc, single-line text or MText entity. create checks the point
 * count, planarity and the current layer, then stores all geometry relative to the first point,
 * whose world position becomes the payload base. Circles and arcs are also split into line
 * segments, and text fills its own arrays. Every entity gets grips and a property text block, and
 * the payload goes through CadClipboard.validate before it is returned. arc supplies the circle
 * through three picked points.
 */
package bg.zaldalix.viewer;

import java.util.ArrayList;
import java.util.Locale;

final class DrawingPrimitives {
    static CadClipboard.Payload create(DrawingData data, DrawSession session, boolean closed,
                                       String text, double height) {
        int tool = session.tool;
        ArrayList<double[]> points = new ArrayList<>();
        // Each point is cloned, so the rectangle corners and vertex lists built below never share
        // arrays with the session.
        for (double[] point : session.points) points.add(point.clone());
        // TEXT needs one point, ARC needs three, and every other tool needs two.
        if (points.size() < (tool == DrawSession.TEXT ? 1 : tool == DrawSession.ARC ? 3 : 2)) {
            throw new IllegalArgumentException("Choose the required drawing points.");
        }
        double[] origin = points.get(0);
        boolean flat = true;
        for (double[] point : points) {
            // The Z difference is scaled into world units before the 1e-7 tolerance is applied, so
            // flatness does not depend on the view scale.
            if (Math.abs((point[2] - origin[2]) * data.worldScale) > 1e-7) flat = false;
        }
        // Only LINE and POLYLINE may leave the XY plane. A non-flat POLYLINE becomes a 3DPOLYLINE
        // instead of an LWPOLYLINE.
        if (tool != DrawSession.LINE && tool != DrawSession.POLYLINE && !flat) {
            throw new IllegalArgumentException("Drawing points must lie in one XY plane.");
        }
        String type = tool == DrawSession.LINE ? "LINE" : tool == DrawSession.CIRCLE ? "CIRCLE" :
                tool == DrawSession.ARC ? "ARC" : tool == DrawSession.TEXT ? "TEXT" :
                tool == DrawSession.MTEXT ? "MTEXT" : "LWPOLYLINE";
        if (tool == DrawSession.POLYLINE && !flat) type = "3DPOLYLINE";
        int layerIndex = 0;
        // The first layer whose flag has bit 0x20 set counts as the current layer. If no layer has
        // it, index 0 is used.
        for (int i = 0; i < data.layerFlags.length; i++) {
            if ((data.layerFlags[i] & 0x20) != 0) {
                layerIndex = i;
                break;
            }
        }
        // Any of the low three flag bits rejects the layer. The length guard lets an empty flag
        // array fall through to the defaults below.
        if (data.layerFlags.length > layerIndex && (data.layerFlags[layerIndex] & 7) != 0) {
            throw new IllegalArgumentException("The current layer is off, frozen or locked.");
        }
        String layer = data.layerNames.length > layerIndex ? data.layerNames[layerIndex] : "0";
        int layerColor = data.layerColors.length > layerIndex ? data.layerColors[layerIndex] : -8;
        // A color of -8 means ByLayer. Other negative values are passed to CadText.aci as
        // -value-1, so -8 becomes aci(7). Non-negative values are used as packed RGB, as the
        // channel shifts in the text branch show.
        boolean byLayer = layerColor == -8;
        int color = layerColor < 0 ? CadText.aci(-layerColor - 1) : layerColor;
        CadClipboard.Payload payload = new CadClipboard.Payload();
        payload.scale = data.worldScale;
        // The base point is the first point in world coordinates: worldCenter plus the point times
        // worldScale. Every stored coordinate is an offset from this point.
        payload.bx = data.worldCenterX + origin[0] * payload.scale;
        payload.by = data.worldCenterY + origin[1] * payload.scale;
        payload.bz = data.worldCenterZ + origin[2] * payload.scale;
        payload.document = data.documentId;
        payload.space = data.activeSpace;
        // Arrays that the chosen entity does not use are set to empty, or to a single zero point,
        // so none of them stays null.
        payload.blocks = new String[]{""};
        payload.cutKeys = new String[]{""};
        payload.points = new float[]{0, 0, 0};
        payload.fills = new float[0];
        payload.curves = new float[0];
        payload.textData = new float[0];
        payload.layout = new float[0];
        payload.extras = new float[0];
        payload.widths = new float[0];
        payload.curveLines = payload.flags = payload.styles = new int[0];
        payload.texts = payload.fonts = new String[0];
        String meta = type + "\nLayer: " + layer + "\nDraw entity: " + type +
                "\nColor: ByLayer\nLinetype: ByLayer\nLineweight: ByLayer";
        ArrayList<double[]> vertices = new ArrayList<>();
        ArrayList<float[]> lines = new ArrayList<>();
        if (tool == DrawSession.RECTANGLE) {
            double[] second = points.get(1);
            // A zero difference on either axis would collapse the rectangle into a line or a
            // point, so both must be nonzero.
            if (Math.abs(second[0] - origin[0]) < 1e-10 ||
                    Math.abs(second[1] - origin[1]) < 1e-10) {
                throw new IllegalArgumentException("Rectangle corners must define a nonzero width and height.");
            }
            // The two picked corners are expanded into four corners in order, all at the first
            // corner's Z, and the shape is always closed.
            vertices.add(origin);
            vertices.add(new double[]{second[0], origin[1], origin[2]});
            vertices.add(second);
            vertices.add(new double[]{origin[0], second[1], origin[2]});
            closed = true;
        } else vertices.addAll(points);
        if (tool == DrawSession.CIRCLE || tool == DrawSession.ARC) {
            // The array layout is {centerX, centerY, centerZ, radius, start angle, sweep}. A
            // circle is centered on the first point, its radius is the distance to the second
            // point, and its sweep is 2π.
            double[] arc = tool == DrawSession.CIRCLE ? new double[]{origin[0], origin[1], origin[2],
                    MeasurementSession.distance(origin, points.get(1)), 0, Math.PI * 2}
                    : arc(points.get(0), points.get(1), points.get(2));
            double radius = arc[3];
            if (radius <= 1e-10) throw new IllegalArgumentException("The circle or arc radius must be positive.");
            payload.curves = new float[]{(float) (arc[0] - origin[0]), (float) (arc[1] - origin[1]),
                    (float) (arc[2] - origin[2]), (float) radius, 0, 0, 0, (float) radius, 0,
                    (float) arc[4], (float) arc[5], color, 0, byLayer ? 2 : 0, 0, 0, 0, 0,
                    -1, 0};
            // Segment count grows with the sweep, with a floor of 12. A full circle gives
            // ceil(2π·12) = 76 segments and a half arc gives 38.
            int segments = Math.max(12, (int) Math.ceil(Math.abs(arc[5]) * 12));
            payload.curveLines = new int[segments];
            for (int i = 0; i < segments; i++) {
                double a1 = arc[4] + arc[5] * i / (double) segments;
                double a2 = arc[4] + arc[5] * (i + 1) / (double) segments;
                lines.add(segment(new double[]{arc[0] + Math.cos(a1) * radius,
                        arc[1] + Math.sin(a1) * radius, arc[2]}, new double[]{arc[0] +
                        Math.cos(a2) * radius, arc[1] + Math.sin(a2) * radius, arc[2]},
                        origin, color, byLayer));
                payload.curveLines[i] = i;
            }
            // For curves the grips are the center plus points on the curve: the four quadrants at
            // 0, π/2, π and 3π/2 for a circle, or the start, middle and end of an arc.
            vertices.clear();
            vertices.add(new double[]{arc[0], arc[1], arc[2]});
            int controls = tool == DrawSession.CIRCLE ? 4 : 3;
            for (int i = 0; i < controls; i++) {
                double angle = arc[4] + (tool == DrawSession.CIRCLE ? Math.PI * i / 2 : arc[5] * i / 2);
                vertices.add(new double[]{arc[0] + Math.cos(angle) * radius,
                        arc[1] + Math.sin(angle) * radius, arc[2]});
            }
            // Property values are converted back to world units. The end angle is start plus
            // sweep, so a clockwise arc shows an end angle below its start.
            meta += "\nRadius: " + number(radius * payload.scale) +
                    "\nCenter X: " + number(data.worldCenterX + arc[0] * payload.scale) +
                    "\nCenter Y: " + number(data.worldCenterY + arc[1] * payload.scale) +
                    "\nCenter Z: " + number(data.worldCenterZ + arc[2] * payload.scale) +
                    "\nStart angle: " + number(Math.toDegrees(arc[4])) +
                    " deg\nEnd angle: " + number(Math.toDegrees(arc[4] + arc[5])) + " deg";
        } else if (tool == DrawSession.TEXT || tool == DrawSession.MTEXT) {
            if (text == null || text.trim().isEmpty() || text.length() > 65536 ||
                    !Double.isFinite(height) || height <= 0) {
                throw new IllegalArgumentException("Enter nonempty text and a positive text height.");
            }
            // Height is converted from world units into drawing units, and the MText width is
            // stored in multiples of that height. For example, height 2.5 at scale 0.5 gives
            // unitHeight 5, so a 20-unit box has width 4.
            double unitHeight = height / payload.scale;
            double width = tool == DrawSession.MTEXT ? Math.abs(points.get(1)[0] - origin[0]) / unitHeight : 0;
            if (tool == DrawSession.MTEXT && width < 1e-8) {
                throw new IllegalArgumentException("The MText box must have a nonzero width.");
            }
            // MText is anchored at the top-left corner of the picked box, whichever order its
            // corners were picked in.
            double minX = tool == DrawSession.MTEXT ? Math.min(origin[0], points.get(1)[0]) : origin[0];
            double maxY = tool == DrawSession.MTEXT ? Math.max(origin[1], points.get(1)[1]) : origin[1];
            // MText keeps line breaks as the \P paragraph code, while single-line text turns them
            // into spaces.
            payload.texts = new String[]{tool == DrawSession.MTEXT ? text.replace("\n", "\\P") :
                    text.replace('\n', ' ')};
            payload.fonts = new String[]{"Arimo-Regular.ttf"};
            payload.styles = new int[]{tool == DrawSession.MTEXT ? 4 : 0};
            payload.flags = new int[]{byLayer ? 1 : 0};
            payload.widths = new float[]{1};
            // The color is split into red, green and blue channels scaled to 0–1.
            payload.textData = new float[]{(float) (minX - origin[0]),
                    (float) (maxY - origin[1]), 0, (float) unitHeight, 0, 0, 0,
                    (float) unitHeight, 0, ((color >> 16) & 255) / 255f,
                    ((color >> 8) & 255) / 255f, (color & 255) / 255f, tool == DrawSession.MTEXT ?
                    1 : 0, 0};
            payload.layout = new float[]{(float) width, 1, 0, 0, 0, 1};
            payload.extras = new float[]{0, 0, 1, tool == DrawSession.MTEXT ?
                    (float) (Math.abs(points.get(1)[1] - origin[1]) / unitHeight) : 0};
            payload.points = new float[]{(float) (minX - origin[0]),
                    (float) (maxY - origin[1]), 0};
            meta += "\nText: " + payload.texts[0] + "\nFont: Arimo-Regular.ttf" +
                    "\nText height: " + number(height) + "\nRotation: 0 deg" +
                    "\nDefined width: " + number(width * unitHeight * payload.scale);
        } else {
            // Consecutive vertices are joined, and a closed shape adds a final segment from the
            // last vertex back to the first point.
            for (int i = 1; i < vertices.size(); i++) {
                lines.add(segment(vertices.get(i - 1), vertices.get(i), origin,
                        color, byLayer));
            }
            if (closed) lines.add(segment(vertices.get(vertices.size() - 1),
                    origin, origin, color, byLayer));
            if (tool == DrawSession.LINE) {
                double[] end = points.get(1);
                meta += "\nStart X: " + number(payload.bx) +
                        "\nStart Y: " + number(payload.by) +
                        "\nStart Z: " + number(payload.bz) +
                        "\nEnd X: " + number(data.worldCenterX + end[0] * payload.scale) +
                        "\nEnd Y: " + number(data.worldCenterY + end[1] * payload.scale) +
                        "\nEnd Z: " + number(data.worldCenterZ + end[2] * payload.scale) +
                        "\nLength: " + number(MeasurementSession.distance(origin, end) * payload.scale);
            } else meta += "\nClosed: " + (closed ? "Yes" : "No") +
                    "\nVertices: " + vertices.size();
        }
        // Each segment takes 8 floats in lines and 2 in appearance, and every appearance entry
        // starts with -1.
        payload.lines = new float[lines.size() * 8];
        payload.appearance = new float[lines.size() * 2];
        for (int i = 0; i < lines.size(); i++) {
            System.arraycopy(lines.get(i), 0, payload.lines, i * 8, 8);
            payload.appearance[i * 2] = -1;
        }
        payload.grips = new float[vertices.size() * 3];
        // All grips belong to the single entity, so one offset pair covers the whole grip array.
        payload.gripOffsets = new int[]{0, payload.grips.length};
        for (int i = 0; i < vertices.size(); i++) {
            for (int axis = 0; axis < 3; axis++) {
                payload.grips[i * 3 + axis] = (float) (vertices.get(i)[axis] - origin[axis]);
            }
        }
        payload.objects = new String[]{meta};
        CadClipboard.validate(payload);
        return payload;
    }

    /**
     * Returns the start and end points relative to the origin, then the color, written as
     * -(color+1) when it is ByLayer, then 0.
     */
    private static float[] segment(double[] p1, double[] p2, double[] origin, int color,
                                    boolean byLayer) {
        return new float[]{(float) (p1[0] - origin[0]), (float) (p1[1] - origin[1]),
                (float) (p1[2] - origin[2]), (float) (p2[0] - origin[0]),
                (float) (p2[1] - origin[1]), (float) (p2[2] - origin[2]),
                byLayer ? -(color + 1) : color, 0};
    }

    // Arc through three points: a is the start, b lies on the arc, c is the end.
    static double[] arc(double[] a, double[] b, double[] c) {
        // The work is done relative to a, in the XY plane only. The result takes its Z from a.
        double bx = b[0] - a[0];
        double by = b[1] - a[1];
        double cx = c[0] - a[0];
        double cy = c[1] - a[1];
        // The cross product is twice the signed triangle area. It is compared with the squared
        // edge lengths, so nearly collinear points are rejected at any drawing size.
        double cross = bx * cy - by * cx;
        double b2 = bx * bx + by * by;
        if (Math.abs(cross) < Math.max(1e-20, (b2 + cx * cx + cy * cy) * 1e-10)) {
            throw new IllegalArgumentException("Arc points must not lie on one straight line.");
        }
        double c2 = cx * cx + cy * cy;
        double d = cross * 2;
        // This is the circumcenter formula. For a=(1,0), b=(0,1), c=(-1,0) it gives cross 2 and
        // center (0,0).
        double x = (cy * b2 - c2 * by) / d + a[0];
        double y = (bx * c2 - cx * b2) / d + a[1];
        double start = Math.atan2(a[1] - y, a[0] - x);
        // The angles of b and c are measured counterclockwise from the start. If b comes first,
        // the arc runs counterclockwise with a positive sweep; otherwise it runs clockwise with
        // the sweep end-2π. In the example above, middle is π/2 and end is π, so the sweep is +π.
        double middle = positive(Math.atan2(b[1] - y, b[0] - x) - start);
        double end = positive(Math.atan2(c[1] - y, c[0] - x) - start);
        if (middle < end) return new double[]{x, y, a[2], Math.hypot(a[0] - x,
                a[1] - y), start, end};
        return new double[]{x, y, a[2], Math.hypot(a[0] - x, a[1] - y),
                start, end - Math.PI * 2};
    }

    private static double positive(double angle) {
        // Java's % keeps the sign of its operand, so 2π is added before the second modulo to map
        // any angle into [0, 2π). For example, -π/2 becomes 3π/2.
        return (angle % (Math.PI * 2) + Math.PI * 2) % (Math.PI * 2);
    }

    private static String number(double value) {
        // This gives 15 significant digits. Locale.ROOT keeps '.' as the decimal separator on
        // every device locale.
        return String.format(Locale.ROOT, "%.15g", value);
    }
}
