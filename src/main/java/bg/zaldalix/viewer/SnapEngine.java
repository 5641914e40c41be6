/*
 * Finds the snap target nearest a screen cursor. find walks a drawing's line edges, curve records,
 * base points, point objects and derived centroids. It projects each candidate with
 * CadPicker.project and offers it to a Search, which keeps one best Hit ranked by snap priority
 * and then by screen distance. Edges and curves near the cursor also go into bounded queues, so
 * line, curve and chord pairs can be intersected afterwards. Two static weak-keyed caches persist
 * between calls: Metadata, rebuilt when the edit revision or object count changes, and Tracking,
 * which remembers the extension and parallel source for one reference hit and mask.
 */
package bg.zaldalix.viewer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.WeakHashMap;

/** Supported object and fixed-view osnap search. */
final class SnapEngine {
	/** Osnap/tracking metadata and geometric centers are reused across queries. */
	private static final Map<DrawingData, Metadata> metadataCache
			= Collections.synchronizedMap(new WeakHashMap<DrawingData, Metadata>());
	/**
	 * Holds one Tracking per drawing. tracking() replaces the entry whenever the revision, snap
	 * mask or reference hit differ, so a source picked in one find call carries over to later
	 * calls with the same reference. Both caches use weak keys, so an entry goes once its drawing
	 * is otherwise unreachable.
	 */
	private static final Map<DrawingData, Tracking> trackingCache
			= Collections.synchronizedMap(new WeakHashMap<DrawingData, Tracking>());

	/**
	 * Returns the squared 2D distance from (x, y) to segment a-b, reading only the first two
	 * components. The projection parameter is clamped to [0, 1], and a near-zero-length segment
	 * collapses to its start. Example: point (1, 1) and segment (0, 0)-(2, 0) give t = 0.5, offset
	 * (0, 1) and result 1.
	 */
	private static double distanceToSegment(double x, double y, double[] a, double[] b) {
		double dx = b[0] - a[0], dy = b[1] - a[1];
		double length = dx * dx + dy * dy;
		double t = length > 1e-20 ? ((x - a[0]) * dx + (y - a[1]) * dy) / length : 0;
		t = Math.max(0, Math.min(1, t));
		double ox = x - a[0] - t * dx, oy = y - a[1] - t * dy;
		return ox * ox + oy * oy;
	}

	/** Conservative projected-bounds reject against the search radius around the cursor. */
	private static boolean nearBounds(double[] a, double[] b, Search state) {
		// Bounds are inclusive and widened by the radius on both axes, so a box that merely
		// touches the radius square still passes. Only x and y of the projected points are read.
		return Math.min(a[0], b[0]) - state.radius <= state.x
				&& Math.max(a[0], b[0]) + state.radius >= state.x
				&& Math.min(a[1], b[1]) - state.radius <= state.y
				&& Math.max(a[1], b[1]) + state.radius >= state.y;
	}

	private static double dot(double[] a, double[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	private static double[] subtract(double[] a, double[] b) {
		return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
	}

	private static double[] cross(double[] a, double[] b) {
		return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2],
				a[0] * b[1] - a[1] * b[0]};
	}

	/**
	 * Widens three consecutive floats, starting at index, into a new double vector.
	 */
	private static double[] vector(float[] values, int index) {
		return new double[]{values[index], values[index + 1], values[index + 2]};
	}

	/**
	 * Compares each axis with a tolerance equal to the larger of 1e-10 and eight float ulps of the
	 * biggest matching component among the references, so large coordinates get looser checks.
	 * Example: a reference component of 1000 has a float ulp of about 6.1e-5, giving a tolerance
	 * near 4.9e-4 on that axis. Callers pass the compared points, segment endpoints or curve frame
	 * vectors as references.
	 */
	private static boolean sameWorldPoint(double[] a, double[] b, double[]... references) {
		for (int index = 0; index < 3; index++) {
			double tolerance = 1e-10;
			for (double[] reference : references) {
				tolerance = Math.max(tolerance, Math.ulp((float) reference[index]) * 8.0);
			}
			if (Math.abs(a[index] - b[index]) > tolerance) {
				return false;
			}
		}
		return true;
	}

	/** Drop cached derived snap data and tracking state for the drawing. */
	static void invalidateGeometry(DrawingData data) {
		// Collections.synchronizedMap locks on the map itself, so this block shares the monitor
		// that metadata() holds across its get-and-rebuild. A removal therefore cannot land
		// between that get and put.
		synchronized (metadataCache) {
			metadataCache.remove(data);
		}
		clearTracking(data);
	}

	/**
	 * Returns the cached Metadata unless the edit revision or the length of the objects array
	 * changed. In that case a fresh instance is built and stored, which also discards any
	 * centroids computed into the old one.
	 */
	private static Metadata metadata(DrawingData data) {
		synchronized (metadataCache) {
			Metadata value = metadataCache.get(data);
			if (value == null || value.revision != data.editRevision
					|| value.count != data.objects.length) {
				value = new Metadata(data);
				metadataCache.put(data, value);
			}
			return value;
		}
	}

	/**
	 * find calls this with whatever drawing it received, including null on its early exit; the
	 * guard turns that case into a no-op.
	 */
	static void clearTracking(DrawingData data) {
		if (data != null) {
			trackingCache.remove(data);
		}
	}

	/**
	 * Reuses the cached Tracking only when matches() reports the same revision, mask and
	 * reference. Otherwise a fresh entry with no remembered source replaces it, so the extension
	 * and parallel picks start over.
	 */
	private static Tracking tracking(DrawingData data, Hit reference, int mask) {
		synchronized (trackingCache) {
			Tracking value = trackingCache.get(data);
			if (value == null || !value.matches(data, reference, mask)) {
				value = new Tracking(data, reference, mask);
				trackingCache.put(data, value);
			}
			return value;
		}
	}

	/**
	 * Computes one area-weighted centroid per owner from closed planar line loops (owners marked
	 * in closedCandidates only) and from filled triangles. It stores the map in metadata.centers,
	 * so later calls return it directly. Owner visibility is checked while computing, and the
	 * stored map is kept until Metadata is rebuilt. Owners whose CenterSum yields no result are
	 * left out.
	 */
	private static Map<Integer, double[]> geometricCenters(DrawingData data, Metadata metadata) {
		if (metadata.centers != null) {
			return metadata.centers;
		}
		Map<Integer, CenterSum> sums = new HashMap<Integer, CenterSum>();
		// One line chain accumulator per owner.
		Map<Integer, PolygonChain> chains = new HashMap<Integer, PolygonChain>();
		// current is looked up only when the owner changes from the previous edge. A PolygonChain
		// itself restarts whenever an edge does not begin where the last one ended.
		PolygonChain current = null;
		int currentOwner = -1;
		double[] a = new double[3], b = new double[3];
		for (int edge = 0; edge < data.lineCount(); edge++) {
			// The check runs on every 4096th edge. An interrupted run returns an empty map without
			// storing it, so the next call recomputes.
			if ((edge & 4095) == 0 && Thread.currentThread().isInterrupted()) {
				return Collections.emptyMap();
			}
			int owner = data.lineOwner(edge);
			if (!data.isOwnerVisible(owner) || !metadata.closedCandidates.get(owner)) {
				continue;
			}
			if (owner != currentOwner) {
				CenterSum sum = sums.get(owner);
				if (sum == null) {
					sum = new CenterSum();
					sums.put(owner, sum);
					// Each owner gets one chain feeding its CenterSum, so every closed loop of
					// that owner adds to the same total.
					chains.put(owner, new PolygonChain(sum));
				}
				current = chains.get(owner);
				currentOwner = owner;
			}
			for (int index = 0; index < 3; index++) {
				a[index] = data.coordinate(edge, 0, index);
				b[index] = data.coordinate(edge, 1, index);
			}
			current.edge(a, b);
		}
		// Each fill record spans 21 floats, with vertices at offsets 0, 7 and 14 and the owner at
		// 6. The loop bound stops before a partial trailing record.
		for (int index = 0; index + 20 < data.fills.length; index += 21) {
			int owner = Math.round(data.fills[index + 6]);
			if (!data.isOwnerVisible(owner)) {
				continue;
			}
			double[] first = vector(data.fills, index), second = vector(data.fills, index + 7),
					third = vector(data.fills, index + 14);
			// The cross product's length is twice the triangle's area. Example: (0,0,0), (2,0,0),
			// (0,2,0) give cross (0,0,4), doubled area 4, area 2 and centroid (2/3, 2/3, 0).
			double[] doubledCross = cross(subtract(second, first), subtract(third, first));
			double doubledArea = Math.sqrt(dot(doubledCross, doubledCross));
			// Degenerate triangles are skipped because they carry no area weight.
			if (doubledArea <= 1e-20) {
				continue;
			}
			CenterSum sum = sums.get(owner);
			if (sum == null) {
				sum = new CenterSum();
				sums.put(owner, sum);
			}
			// Filled triangles contribute area-weighted centroids.
			sum.add(doubledArea / 2,
					new double[]{(first[0] + second[0] + third[0]) / 3,
							(first[1] + second[1] + third[1]) / 3,
							(first[2] + second[2] + third[2]) / 3}, doubledCross, true);
		}
		Map<Integer, double[]> result = new HashMap<Integer, double[]>();
		for (Map.Entry<Integer, CenterSum> entry : sums.entrySet()) {
			double[] center = entry.getValue().result();
			if (center != null) {
				result.put(entry.getKey(), center);
			}
		}
		metadata.centers = result;
		return result;
	}

	/**
	 * The tolerance is the larger of 1e-10 and eight float ulps of either value, so it grows with
	 * magnitude. Example: around 1.0 a float ulp is about 1.19e-7, giving a tolerance near 9.5e-7.
	 */
	private static boolean nearCoordinate(double a, double b) {
		return Math.abs(a - b) <= Math.max(1e-10,
				Math.max(Math.ulp((float) a), Math.ulp((float) b)) * 8f);
	}

	private static boolean nearReference(Hit reference, double[] point) {
		return nearCoordinate(reference.x, point[0]) && nearCoordinate(reference.y, point[1])
				&& nearCoordinate(reference.z, point[2]);
	}

	/** Whether the reference hit is an endpoint of the segment or lies on a segment of its owner. */
	private static boolean incident(Hit reference, int owner, double[] a, double[] b) {
		if (reference == null) {
			return false;
		}
		if (nearReference(reference, a) || nearReference(reference, b)) {
			return true;
		}
		if (reference.owner != owner) {
			return false;
		}
		// Past the endpoint test, an interior match needs the reference to belong to the same
		// owner. The reference is then projected onto the 3D line, must fall within t in [0, 1]
		// and must coincide per axis with the projected point.
		double vx = b[0] - a[0], vy = b[1] - a[1], vz = b[2] - a[2];
		double length = vx * vx + vy * vy + vz * vz;
		// A zero-length segment has no interior, so only the endpoint test above can match it.
		if (length <= 1e-30) {
			return false;
		}
		double t = ((reference.x - a[0]) * vx + (reference.y - a[1]) * vy
				+ (reference.z - a[2]) * vz) / length;
		return t >= 0 && t <= 1 && nearCoordinate(reference.x, a[0] + vx * t)
				&& nearCoordinate(reference.y, a[1] + vy * t)
				&& nearCoordinate(reference.z, a[2] + vz * t);
	}

	/**
	 * True when the reference hit coincides with either end of the arc. The test uses
	 * sameWorldPoint, with tolerances drawn from the reference, the end point, and the curve's
	 * center and two axis vectors read from the record at index.
	 */
	private static boolean incidentCurve(
			Hit reference, float[] curves, int index, double[] start, double[] end) {
		if (reference == null) {
			return false;
		}
		double[] from = new double[]{reference.x, reference.y, reference.z};
		return sameWorldPoint(from, start, from, start,
				vector(curves, index), vector(curves, index + 3), vector(curves, index + 6))
				|| sameWorldPoint(from, end, from, end,
				vector(curves, index), vector(curves, index + 3), vector(curves, index + 6));
	}

	/**
	 * Offers the point under the cursor on the infinite line through origin with direction b - a.
	 * The parameter t comes from projecting the cursor onto the line's screen image and is then
	 * applied to the world direction. With an anchor, the line passes through the anchor instead
	 * of a, giving the parallel line through the reference.
	 */
	private static void onExtendedLine(Search state, double[] a, double[] b, int owner, int type,
			double[] anchor) {
		double[] origin = anchor == null ? a : anchor;
		double dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
		double[] projectedOrigin = new double[3];
		double[] projectedEnd = new double[3];
		// Both the origin and origin + direction must project; a failed projection drops the snap.
		if (!CadPicker.project(state.matrix, origin[0], origin[1], origin[2], state.w, state.h,
				projectedOrigin)
				|| !CadPicker.project(state.matrix, origin[0] + dx, origin[1] + dy,
				origin[2] + dz, state.w, state.h, projectedEnd)) {
			return;
		}
		double sx = projectedEnd[0] - projectedOrigin[0], sy = projectedEnd[1] - projectedOrigin[1];
		double length = sx * sx + sy * sy;
		// A line seen end-on projects to a single screen point, leaving no direction to follow.
		if (length <= 1e-20) {
			return;
		}
		// Example: a = (0,0,0) and b = (10,0,0) under a projection that keeps world x as screen x,
		// with the cursor at x = 15, give t = 1.5 and the world point (15, 0, 0). At x = 5, t =
		// 0.5 falls inside the segment and an extension is refused.
		double t = ((state.x - projectedOrigin[0]) * sx + (state.y - projectedOrigin[1]) * sy)
				/ length;
		// An extension snap lies outside the finite source segment.
		if (type == SnapSettings.EXTENSION && t >= -1e-9 && t <= 1.000000001) {
			return;
		}
		state.offer(new double[]{origin[0] + dx * t, origin[1] + dy * t, origin[2] + dz * t},
				type, owner, -1);
	}

	/** Offer the points where lines from the reference hit touch the curve tangentially. */
	private static void tangent(Search state, int index, int owner, Hit reference) {
		if (reference == null) {
			return;
		}
		float[] curves = state.data.curves;
		double[] center = vector(curves, index), u = vector(curves, index + 3),
				v = vector(curves, index + 6);
		double[] hit = new double[]{reference.x - center[0], reference.y - center[1],
				reference.z - center[2]};
		// The reference offset from the center is solved in the curve's (u, v) frame through the
		// 2x2 Gram matrix. cosine and sine are therefore its coordinates in units where the curve
		// is the unit circle, even for skewed axes.
		double aa = dot(u, u), ab = dot(u, v), bb = dot(v, v);
		double determinant = aa * bb - ab * ab;
		// Rejects zero-length axes and nearly parallel axes, where the Gram matrix cannot be
		// inverted reliably.
		if (aa <= 0 || bb <= 0 || determinant <= 1e-20 * aa * bb) {
			return;
		}
		double[] normal = cross(u, v);
		// The reference must lie in the curve's plane, within a tolerance scaled by the normal
		// length and by the reference's distance from the center.
		if (Math.abs(dot(hit, normal)) > Math.sqrt(dot(normal, normal)) * 1e-8
				* Math.max(1e-12, Math.sqrt(dot(hit, hit)))) {
			return;
		}
		double cosine = (dot(hit, u) * bb - dot(hit, v) * ab) / determinant;
		double sine = (dot(hit, v) * aa - dot(hit, u) * ab) / determinant;
		double spread = Math.hypot(cosine, sine);
		// spread is the reference's radius in unit-circle terms. Below 1 the reference is inside
		// the curve and no tangent exists.
		if (spread < 0.9999999999) {
			return;
		}
		double angle = Math.atan2(sine, cosine);
		// The tangent points sit at angle plus or minus acos(1 / spread). Example: a unit circle
		// and a reference at (2, 0) give spread 2, angle 0 and offset acos(0.5) = pi/3, so
		// candidates at plus and minus 60 degrees.
		double offset = Math.acos(Math.min(1, 1 / spread));
		double[] world = new double[3];
		for (double candidate : new double[]{angle - offset, angle + offset}) {
			if (CurveMath.within(candidate, curves[index + 9], curves[index + 10])) {
				CurveMath.point(curves, index, candidate, world);
				if (CurveMath.visible(curves, index, world)) {
					state.offer(world, SnapSettings.TANGENT, owner, -1);
				}
			}
		}
	}

	/** Project the nearest point on a full ellipse and validate whether it belongs to the extension. */
	private static void extendCurve(Search state, int index, int owner, double[] ellipse) {
		float[] curves = state.data.curves;
		// Records whose sweep magnitude reaches this bound offer no extension.
		if (Math.abs(curves[index + 10]) >= 6.283185107179587) {
			return;
		}
		// The parameter nearest the cursor is found on the full projected ellipse. It counts only
		// when it lies outside the arc's own start and sweep.
		double nearest = CurveMath.closestFull(ellipse, state.x, state.y);
		if (!Double.isFinite(nearest)
				|| CurveMath.within(nearest, curves[index + 9], curves[index + 10])) {
			return;
		}
		double[] world = new double[3];
		CurveMath.point(curves, index, nearest, world);
		if (CurveMath.visible(curves, index, world)) {
			state.offer(world, SnapSettings.EXTENSION, owner, -1);
		}
	}

	/** Find the strongest snap target within the search radius around the cursor. */
	static Hit find(DrawingData data, float[] matrix, int w, int h, float x, float y, float radius,
			SnapSettings settings, Hit reference) {
		// Runs the same search with no excluded owners.
		return find(data, matrix, w, h, x, y, radius, settings, reference, null);
	}

	/**
	 * Runs the passes in a fixed order: straight edges, curve records, insertion points, point
	 * objects, geometric centers, remembered tracking sources, then pairwise intersections. Every
	 * pass feeds the same Search, so a later candidate replaces the best one only on higher
	 * priority or, within one priority, strictly smaller distance. Returns null when disabled,
	 * when interrupted, or when nothing lies within the radius.
	 */
	static Hit find(DrawingData data, float[] matrix, int w, int h, float x, float y, float radius,
			SnapSettings settings, Hit reference, BitSet ignored) {
		// Disabled snapping also clears the drawing's tracking, so a remembered extension or
		// parallel source does not outlive the disable.
		if (!settings.enabled || settings.mask == 0 || data == null || w <= 0 || h <= 0) {
			clearTracking(data);
			return null;
		}
		Search state = new Search(data, matrix, w, h, x, y, radius, ignored);
		Metadata metadata = metadata(data);
		// Both intersection kinds share the collection of nearby edges and curves, so either flag
		// turns that collection on.
		boolean segmentIntersections = settings.has(SnapSettings.INTERSECTION)
				|| settings.has(SnapSettings.APPARENT_INTERSECTION);
		// Tracking is fetched only when extension or parallel snapping is on. Otherwise track
		// stays null and every tracking step below is skipped.
		Tracking track = settings.has(SnapSettings.EXTENSION) || settings.has(SnapSettings.PARALLEL)
				? tracking(data, reference, settings.mask) : null;
		double[] a = new double[3], b = new double[3], point = new double[3];
		double[] projectedA = new double[3], projectedB = new double[3];
		// Keeps at most the 128 projected edges closest to the cursor for the line intersection
		// pass.
		NearbyEdges nearbyLines = new NearbyEdges(128);
		// When none of the mask bits tested here are set, count stays 0 and the whole line pass is
		// skipped.
		boolean hasLines = (settings.mask & 13491) != 0;
		// These hold the best squared screen distances seen in this call, so a candidate replaces
		// the Tracking source only when strictly closer.
		double bestExtensionDistance = Double.POSITIVE_INFINITY;
		double bestParallelDistance = Double.POSITIVE_INFINITY;
		for (int edge = 0, count = hasLines ? data.lineCount() : 0; edge < count; edge++) {
			// An interrupt abandons the whole query with null, discarding any hit already found.
			if ((edge & 4095) == 0 && Thread.currentThread().isInterrupted()) {
				return null;
			}
			// Edges marked in curveLines are skipped; curves are handled from the curve records
			// below.
			if (data.curveLines.get(edge)) {
				continue;
			}
			int owner = data.lineOwner(edge);
			// Owners marked as point objects are skipped here and offered from their base points
			// in the node pass.
			if (!state.allows(owner) || metadata.nodes.get(owner)) {
				continue;
			}
			for (int index = 0; index < 3; index++) {
				a[index] = data.coordinate(edge, 0, index);
				b[index] = data.coordinate(edge, 1, index);
			}
			if (!CadPicker.project(matrix, a[0], a[1], a[2], w, h, projectedA)
					|| !CadPicker.project(matrix, b[0], b[1], b[2], w, h, projectedB)) {
				continue;
			}
			// Extension and parallel run before the bounds test, because the extended line can
			// pass the cursor even when the finite segment lies far away.
			if (settings.has(SnapSettings.EXTENSION) && incident(reference, owner, a, b)) {
				onExtendedLine(state, a, b, owner, SnapSettings.EXTENSION, null);
			}
			if (settings.has(SnapSettings.PARALLEL) && reference != null
					&& incident(reference, owner, a, b)) {
				onExtendedLine(state, a, b, owner, SnapSettings.PARALLEL,
						new double[]{reference.x, reference.y, reference.z});
			}
			// Skip every per-object snap below when the projected bounds cannot hit.
			if (!nearBounds(projectedA, projectedB, state)) {
				continue;
			}
			if (track != null) {
				// This is the squared screen distance from the cursor to the closer endpoint, so
				// an extension source has to be grabbed near one of its ends.
				double endpointDistance = Math.min(
						Math.pow(projectedA[0] - x, 2) + Math.pow(projectedA[1] - y, 2),
						Math.pow(projectedB[0] - x, 2) + Math.pow(projectedB[1] - y, 2));
				if (settings.has(SnapSettings.EXTENSION) && endpointDistance <= radius * radius
						&& endpointDistance < bestExtensionDistance) {
					track.extensionA = a.clone();
					track.extensionB = b.clone();
					track.extensionOwner = owner;
					track.extensionCurve = -1;
					bestExtensionDistance = endpointDistance;
				}
				// The parallel source is the segment closest to the cursor anywhere along its
				// length, not just at an end.
				if (settings.has(SnapSettings.PARALLEL) && reference != null) {
					double lineDistance = distanceToSegment(x, y, projectedA, projectedB);
					if (lineDistance <= radius * radius && lineDistance < bestParallelDistance) {
						track.parallelA = a.clone();
						track.parallelB = b.clone();
						track.parallelOwner = owner;
						bestParallelDistance = lineDistance;
					}
				}
			}
			if (settings.has(SnapSettings.END)) {
				state.offer(a, SnapSettings.END, owner, -1);
				state.offer(b, SnapSettings.END, owner, -1);
			}
			if (settings.has(SnapSettings.MID)) {
				for (int index = 0; index < 3; index++) {
					point[index] = (a[index] + b[index]) / 2;
				}
				state.offer(point, SnapSettings.MID, owner, -1);
			}
			// The nearest parameter is found on the projected segment, clamped to [0, 1] and then
			// applied to the world endpoints. A segment that projects to a point uses t = 0.
			if (settings.has(SnapSettings.NEAREST)) {
				double denominator = (projectedB[0] - projectedA[0])
						* (projectedB[0] - projectedA[0]) + (projectedB[1] - projectedA[1])
						* (projectedB[1] - projectedA[1]);
				double t = Math.max(0, Math.min(1, denominator > 1e-20
						? ((x - projectedA[0]) * (projectedB[0] - projectedA[0])
						+ (y - projectedA[1]) * (projectedB[1] - projectedA[1])) / denominator : 0));
				for (int index = 0; index < 3; index++) {
					point[index] = a[index] + (b[index] - a[index]) * t;
				}
				state.offer(point, SnapSettings.NEAREST, owner, -1);
			}
			// Computes the foot of the perpendicular from the reference onto the 3D line and
			// offers it only when it falls within the segment. A zero-length segment sets t to -1,
			// so it is skipped.
			if (settings.has(SnapSettings.PERPENDICULAR) && reference != null) {
				double[] from = new double[]{reference.x, reference.y, reference.z};
				double numerator = 0, lengthSquared = 0;
				for (int index = 0; index < 3; index++) {
					numerator += (from[index] - a[index]) * (b[index] - a[index]);
					lengthSquared += (b[index] - a[index]) * (b[index] - a[index]);
				}
				double t = lengthSquared > 1e-20 ? numerator / lengthSquared : -1;
				if (t >= 0 && t <= 1) {
					for (int index = 0; index < 3; index++) {
						point[index] = a[index] + (b[index] - a[index]) * t;
					}
					state.offer(point, SnapSettings.PERPENDICULAR, owner, -1);
				}
			}
			if (segmentIntersections) {
				// Inside add, edges beyond the radius, or no closer than the 128 already kept, are
				// discarded.
				nearbyLines.add(a, b, projectedA, projectedB, owner, null, 0, 0, state);
			}
		}
		// Keeps the closest curves (largest score on top) for the intersection passes.
		PriorityQueue<Curve> nearbyCurves = new PriorityQueue<Curve>(64, new Comparator<Curve>() {
			@Override public int compare(Curve left, Curve right) {
				return Double.compare(right.score, left.score);
			}
		});
		double[] ellipse = new double[9];
		double[] startWorld = new double[3], endWorld = new double[3];
		double[] startScreen = new double[3], endScreen = new double[3];
		// As with hasLines, when none of these mask bits are set the curve loop never starts.
		boolean hasCurves = (settings.mask & 7359) != 0;
		// Each curve record spans 20 floats: center at 0, u axis at 3, v axis at 6, start
		// parameter at 9, sweep at 10 and owner at 12.
		for (int index = 0; hasCurves && index + 19 < data.curves.length; index += 20) {
			// index steps by 20, so index & 4095 is zero only every 1024 records (20 x 1024 =
			// 20480 = 5 x 4096).
			if ((index & 4095) == 0 && Thread.currentThread().isInterrupted()) {
				return null;
			}
			int owner = Math.round(data.curves[index + 12]);
			// ellipse receives the screen image: center at 0 and 1, projected u axis at 3 and 4,
			// projected v axis at 6 and 7. Records that fail to project are skipped.
			if (!state.allows(owner) || !CurveMath.project(data.curves, index, matrix, w, h, ellipse)) {
				continue;
			}
			// An ellipse whose axes have x-components ux and vx has half-width hypot(ux, vx), the
			// maximum of ux cos t + vx sin t. Example: ux = 3 and vx = 4 give a half-width of 5
			// pixels.
			double extentX = Math.hypot(ellipse[3], ellipse[6]);
			double extentY = Math.hypot(ellipse[4], ellipse[7]);
			if (ellipse[0] + extentX + state.radius < x || ellipse[0] - extentX - state.radius > x
					|| ellipse[1] + extentY + state.radius < y || ellipse[1] - extentY - state.radius > y) {
				continue;
			}
			// parameter is the curve parameter nearest the cursor on screen. It also drives the
			// nearest, perpendicular and intersection steps below.
			double parameter = CurveMath.closest(data.curves, index, ellipse, x, y);
			if (!Double.isFinite(parameter)) {
				continue;
			}
			double start = data.curves[index + 9];
			double sweep = data.curves[index + 10];
			if (settings.has(SnapSettings.EXTENSION) && Math.abs(sweep) < 6.283185107179587) {
				CurveMath.point(data.curves, index, start, startWorld);
				CurveMath.point(data.curves, index, start + sweep, endWorld);
				// When the reference sits at an arc end, the arc's continuation is offered at
				// once. Independently, the closest visible end within the radius becomes the
				// remembered tracking source.
				if (incidentCurve(reference, data.curves, index, startWorld, endWorld)) {
					extendCurve(state, index, owner, ellipse);
				}
				// Projection results are not checked here; the visibility tests below decide which
				// ends count.
				CadPicker.project(matrix, startWorld[0], startWorld[1], startWorld[2], w, h,
						startScreen);
				CadPicker.project(matrix, endWorld[0], endWorld[1], endWorld[2], w, h, endScreen);
				double endpointDistance = Math.min(
						CurveMath.visible(data.curves, index, startWorld)
								? Math.pow(startScreen[0] - x, 2) + Math.pow(startScreen[1] - y, 2)
								: Double.POSITIVE_INFINITY,
						CurveMath.visible(data.curves, index, endWorld)
								? Math.pow(endScreen[0] - x, 2) + Math.pow(endScreen[1] - y, 2)
								: Double.POSITIVE_INFINITY);
				// Lines were scanned first, so a curve end wins the tracking slot only when
				// strictly closer than the best line end. Clearing extensionA selects the curve
				// branch in the final pass.
				if (track != null && endpointDistance <= radius * radius
						&& endpointDistance < bestExtensionDistance) {
					track.extensionCurve = index;
					track.extensionOwner = owner;
					track.extensionA = null;
					track.extensionB = null;
					bestExtensionDistance = endpointDistance;
				}
			}
			if (settings.has(SnapSettings.TANGENT)) {
				tangent(state, index, owner, reference);
			}
			if (settings.has(SnapSettings.CENTER)) {
				for (int component = 0; component < 3; component++) {
					point[component] = data.curves[index + component];
				}
				if (CurveMath.visible(data.curves, index, point)) {
					state.offer(point, SnapSettings.CENTER, owner, -1);
				}
			}
			if (settings.has(SnapSettings.END) && Math.abs(sweep) < 6.283185107179587) {
				for (double candidate : new double[]{start, start + sweep}) {
					CurveMath.point(data.curves, index, candidate, point);
					if (CurveMath.visible(data.curves, index, point)) {
						state.offer(point, SnapSettings.END, owner, -1);
					}
				}
			}
			if (settings.has(SnapSettings.MID) && Math.abs(sweep) < 6.283185107179587) {
				CurveMath.point(data.curves, index, start + sweep / 2, point);
				if (CurveMath.visible(data.curves, index, point)) {
					state.offer(point, SnapSettings.MID, owner, -1);
				}
			}
			if (settings.has(SnapSettings.QUADRANT)) {
				for (int component = 0; component < 2; component++) {
					for (int quadrant = 0; quadrant < 2; quadrant++) {
						// atan2 of the v and u components on one world axis gives the parameter
						// where that coordinate is extreme, and adding pi gives the opposite
						// extreme. Only world x and y extremes are tried, and each must lie within
						// the arc.
						double angle = Math.atan2(data.curves[index + 6 + component],
								data.curves[index + 3 + component]) + quadrant * Math.PI;
						if (CurveMath.within(angle, start, sweep)) {
							CurveMath.point(data.curves, index, angle, point);
							if (CurveMath.visible(data.curves, index, point)) {
								state.offer(point, SnapSettings.QUADRANT, owner, -1);
							}
						}
					}
				}
			}
			// projectedA is reused as scratch. distance is the unsquared pixel distance of the
			// nearest curve point and becomes the curve's score.
			CurveMath.point(data.curves, index, parameter, point);
			CadPicker.project(matrix, point[0], point[1], point[2], w, h, projectedA);
			double distance = Math.hypot(projectedA[0] - x, projectedA[1] - y);
			if (settings.has(SnapSettings.NEAREST)) {
				state.offer(point, SnapSettings.NEAREST, owner, -1);
			}
			if (settings.has(SnapSettings.PERPENDICULAR) && reference != null) {
				double[] from = new double[]{reference.x, reference.y, reference.z};
				// Two perpendicular candidates are tried. The first is the cursor-nearest point,
				// if CurveMath judges it perpendicular to the reference; the second is the point
				// CurveMath.closestWorld returns for the reference in world space.
				if (CurveMath.isPerpendicular(data.curves, index, parameter, from)) {
					CurveMath.point(data.curves, index, parameter, point);
					state.offer(point, SnapSettings.PERPENDICULAR, owner, -1);
				}
				double componentParameter = CurveMath.closestWorld(data.curves, index, from);
				if (Double.isFinite(componentParameter)) {
					CurveMath.point(data.curves, index, componentParameter, point);
					state.offer(point, SnapSettings.PERPENDICULAR, owner, -1);
				}
			}
			if (segmentIntersections && distance <= radius) {
				// The queue head is the farthest kept curve. Once 64 are kept, a newcomer replaces
				// it only when strictly closer.
				if (nearbyCurves.size() < 64 || distance < nearbyCurves.peek().score) {
					if (nearbyCurves.size() == 64) {
						nearbyCurves.remove();
					}
					nearbyCurves.add(new Curve(index, owner, ellipse, parameter, distance));
				}
			}
		}
		if (settings.has(SnapSettings.INSERTION)) {
			// basePoints holds three floats per owner; an owner with a non-finite x has no
			// insertion point.
			for (int owner = 0; owner * 3 + 2 < data.basePoints.length; owner++) {
				for (int component = 0; component < 3; component++) {
					point[component] = data.basePoints[owner * 3 + component];
				}
				if (Double.isFinite(point[0])) {
					state.offer(point, SnapSettings.INSERTION, owner, -1);
				}
			}
		}
		// Point objects were excluded from the line pass, so they are offered here as nodes and,
		// when nearest is on, as nearest candidates.
		if (settings.has(SnapSettings.NODE) || settings.has(SnapSettings.NEAREST)) {
			for (int owner = metadata.nodes.nextSetBit(0); owner >= 0;
			     owner = metadata.nodes.nextSetBit(owner + 1)) {
				int base = owner * 3;
				// Owners past the end of basePoints have no stored point and are skipped.
				if (base + 2 >= data.basePoints.length) {
					continue;
				}
				for (int component = 0; component < 3; component++) {
					point[component] = data.basePoints[base + component];
				}
				if (settings.has(SnapSettings.NODE)) {
					state.offer(point, SnapSettings.NODE, owner, -1);
				}
				if (settings.has(SnapSettings.NEAREST)) {
					state.offer(point, SnapSettings.NEAREST, owner, -1);
				}
			}
		}
		if (settings.has(SnapSettings.GEOMETRIC_CENTER)) {
			// Every centroid is offered, and offer discards those beyond the radius.
			for (Map.Entry<Integer, double[]> entry : geometricCenters(data, metadata).entrySet()) {
				state.offer(entry.getValue(), SnapSettings.GEOMETRIC_CENTER, entry.getKey(), -1);
			}
		}
		// Uses the sources remembered in Tracking, which may come from this call or from an
		// earlier call with the same reference, mask and revision. Tracking therefore survives the
		// cursor moving away from the source.
		if (track != null) {
			// The parallel candidate is the line through the reference parallel to the remembered
			// segment, offered with type code 8192.
			if (settings.has(SnapSettings.PARALLEL) && reference != null
					&& state.allows(track.parallelOwner) && track.parallelA != null) {
				onExtendedLine(state, track.parallelA, track.parallelB, track.parallelOwner,
						8192,
						new double[]{reference.x, reference.y, reference.z});
			}
			if (settings.has(SnapSettings.EXTENSION) && state.allows(track.extensionOwner)) {
				// A non-negative extensionCurve selects the curve source; a set extensionA selects
				// a line source.
				if (track.extensionCurve >= 0) {
					if (CurveMath.project(data.curves, track.extensionCurve, matrix, w, h,
							ellipse)) {
						extendCurve(state, track.extensionCurve, track.extensionOwner, ellipse);
					}
				} else if (track.extensionA != null) {
					onExtendedLine(state, track.extensionA, track.extensionB,
							track.extensionOwner, SnapSettings.EXTENSION, null);
				}
			}
		}
		if (segmentIntersections) {
			// Up to 128 kept edges give at most 128 x 127 / 2 = 8128 pairs, each tested for a real
			// intersection and, if enabled, an apparent one.
			ArrayList<Edge> lineEdges = new ArrayList<Edge>(nearbyLines.queue);
			for (int left = 0; left < lineEdges.size(); left++) {
				for (int right = left + 1; right < lineEdges.size(); right++) {
					if (settings.has(SnapSettings.INTERSECTION)) {
						intersectEdges(state, lineEdges.get(left), lineEdges.get(right));
					}
					if (settings.has(SnapSettings.APPARENT_INTERSECTION)) {
						intersectEdges(state, lineEdges.get(left), lineEdges.get(right), true);
					}
				}
			}
			// Each kept curve is tested against every kept edge, at most 64 x 128 pairs.
			ArrayList<Curve> curveList = new ArrayList<Curve>(nearbyCurves);
			for (Curve curve : curveList) {
				for (Edge edge : lineEdges) {
					if (settings.has(SnapSettings.INTERSECTION)) {
						intersectCurveLine(state, curve, edge);
					}
					if (settings.has(SnapSettings.APPARENT_INTERSECTION)) {
						intersectProjectedCurveLine(state, curve, edge);
					}
				}
			}
			// Circle pairs use closed-form intersections. Curves that are not circles return early
			// there and are handled by the chord pass below.
			for (int left = 0; left < curveList.size(); left++) {
				for (int right = left + 1; right < curveList.size(); right++) {
					if (settings.has(SnapSettings.INTERSECTION)) {
						intersectCircles(state, curveList.get(left), curveList.get(right));
					}
					if (settings.has(SnapSettings.APPARENT_INTERSECTION)) {
						intersectProjectedCircles(state, curveList.get(left),
								curveList.get(right));
					}
				}
			}
			// Curves are approximated by chords, keeping the 192 closest to the cursor. Chord
			// pairs are intersected and then refined onto the curves.
			NearbyEdges nearbyChords = new NearbyEdges(192);
			for (Curve curve : curveList) {
				addCurveChords(state, curve, nearbyChords);
			}
			ArrayList<Edge> chordList = new ArrayList<Edge>(nearbyChords.queue);
			for (int left = 0; left < chordList.size(); left++) {
				for (int right = left + 1; right < chordList.size(); right++) {
					// Chords of the same curve share endpoints and would meet each other, so pairs
					// from one curve record are skipped.
					if (chordList.get(left).curve.at == chordList.get(right).curve.at) {
						continue;
					}
					if (settings.has(SnapSettings.INTERSECTION)) {
						intersectEdges(state, chordList.get(left), chordList.get(right));
					}
					if (settings.has(SnapSettings.APPARENT_INTERSECTION)) {
						intersectEdges(state, chordList.get(left), chordList.get(right), true);
					}
				}
			}
		}
		return state.best;
	}

	/** Intersect a true curve with a local segment or segment-derived chord. */
	private static void intersectCurveLine(Search state, Curve curve, Edge line) {
		float[] source = state.data.curves;
		int index = curve.at;
		double[] center = vector(source, index), u = vector(source, index + 3),
				v = vector(source, index + 6);
		// Expresses the segment start (relative to the center) and its direction in the curve's
		// (u, v) frame via the Gram matrix, so the curve becomes the unit circle x^2 + y^2 = 1.
		double[] start = subtract(line.a, center), direction = subtract(line.b, line.a);
		double aa = dot(u, u), ab = dot(u, v), bb = dot(v, v), determinant = aa * bb - ab * ab;
		if (aa <= 0 || bb <= 0 || determinant <= 1e-20 * aa * bb) {
			return;
		}
		double x0 = (dot(start, u) * bb - dot(start, v) * ab) / determinant;
		double y0 = (dot(start, v) * aa - dot(start, u) * ab) / determinant;
		double x1 = (dot(direction, u) * bb - dot(direction, v) * ab) / determinant;
		double y1 = (dot(direction, v) * aa - dot(direction, u) * ab) / determinant;
		// Substituting p0 + s p1 into the unit circle gives |p1|^2 s^2 + 2 (p0 . p1) s + |p0|^2 -
		// 1 = 0; these are its B and C terms.
		double quadraticB = 2 * (x0 * x1 + y0 * y1);
		double quadraticC = x0 * x0 + y0 * y0 - 1;
		double[] normal = cross(u, v);
		double planeError = dot(start, normal);
		double directionError = dot(direction, normal);
		double planeTolerance = Math.sqrt(dot(normal, normal)) * 1e-8;
		double radialLength = Math.sqrt(dot(start, start));
		double directionLength2 = x1 * x1 + y1 * y1;
		// A segment not lying in the curve plane can only meet the curve where it pierces the plane.
		if (Math.abs(planeError) > planeTolerance * Math.max(1, radialLength)
				|| Math.abs(planeError + directionError) > planeTolerance * Math.max(1, radialLength)) {
			// A segment parallel to the plane but off it never meets the curve.
			if (Math.abs(directionError) < 1e-30) {
				return;
			}
			double parameter = -planeError / directionError;
			// The piercing parameter is accepted with 1e-9 slack at both ends and then clamped.
			// The piercing point must land within 1e-7 of the unit circle.
			if (!(parameter >= -1e-9 && parameter <= 1.000000001)) {
				return;
			}
			double planarX = x0 + x1 * parameter, planarY = y0 + y1 * parameter;
			if (Math.abs(planarX * planarX + planarY * planarY - 1) < 1e-7) {
				offerCurveLine(state, curve, line, Math.max(0, Math.min(1, parameter)),
						Math.atan2(planarY, planarX), center, u, v);
			}
			return;
		}
		// A direction with no in-plane component cannot cross the circle.
		if (directionLength2 < 1e-30) {
			return;
		}
		double discriminant = quadraticB * quadraticB - 4 * directionLength2 * quadraticC;
		// Tolerate only rounding-sized negative discriminants for near-tangent cases.
		if (discriminant < -(quadraticB * quadraticB
				+ Math.abs(4 * directionLength2 * quadraticC)) * 1e-12) {
			return;
		}
		// Uses stable quadratic roots: q = -(B + sign(B) sqrt(D)) / 2 gives roots q / A and C / q,
		// avoiding cancellation. Example: A = 1, B = -3, C = 2 give D = 1, q = 2 and roots 2 and
		// 1. When q is near zero, the second root falls back to -B / 2A.
		double q = -0.5 * (quadraticB + Math.copySign(
				Math.sqrt(Math.max(0, discriminant)), quadraticB));
		for (double parameter : new double[]{q / directionLength2,
				Math.abs(q) > 1e-30 ? quadraticC / q
						: -quadraticB / (2 * directionLength2)}) {
			if (!(parameter >= -1e-9 && parameter <= 1.000000001)) {
				continue;
			}
			offerCurveLine(state, curve, line, Math.max(0, Math.min(1, parameter)),
					Math.atan2(y0 + parameter * y1, x0 + parameter * x1), center, u, v);
		}
	}

	/**
	 * Inverts the 2x2 projected axis matrix to turn a screen point into the curve parameter at
	 * that screen angle. Returns NaN when the projected axes are degenerate.
	 */
	private static double projectedAngle(Curve curve, double x, double y) {
		double[] ellipse = curve.ellipse;
		double determinant = ellipse[3] * ellipse[7] - ellipse[4] * ellipse[6];
		if (Math.abs(determinant) < 1e-30) {
			return Double.NaN;
		}
		double dx = x - ellipse[0], dy = y - ellipse[1];
		double cosine = (ellipse[7] * dx - ellipse[6] * dy) / determinant;
		double sine = (dy * ellipse[3] - dx * ellipse[4]) / determinant;
		return Math.atan2(sine, cosine);
	}

	/** Apparent intersection of a projected segment with a projected curve on screen. */
	private static void intersectProjectedCurveLine(Search state, Curve curve, Edge line) {
		double[] ellipse = curve.ellipse;
		double determinant = ellipse[3] * ellipse[7] - ellipse[4] * ellipse[6];
		if (Math.abs(determinant) < 1e-30) {
			return;
		}
		// Builds the same unit-circle quadratic as the world case, but in screen space from the
		// projected ellipse and the edge's screen endpoints.
		double cx = line.sa[0] - ellipse[0], cy = line.sa[1] - ellipse[1];
		double dx = line.sb[0] - line.sa[0], dy = line.sb[1] - line.sa[1];
		double cosine0 = (cx * ellipse[7] - cy * ellipse[6]) / determinant;
		double sine0 = (cy * ellipse[3] - cx * ellipse[4]) / determinant;
		double cosine1 = (dx * ellipse[7] - dy * ellipse[6]) / determinant;
		double sine1 = (dy * ellipse[3] - dx * ellipse[4]) / determinant;
		double quadraticA = cosine1 * cosine1 + sine1 * sine1;
		double quadraticB = 2 * (cosine0 * cosine1 + sine0 * sine1);
		double quadraticC = cosine0 * cosine0 + sine0 * sine0 - 1;
		if (quadraticA < 1e-30) {
			return;
		}
		double discriminant = quadraticB * quadraticB - 4 * quadraticA * quadraticC;
		if (discriminant < -(quadraticB * quadraticB
				+ Math.abs(4 * quadraticA * quadraticC)) * 1e-12) {
			return;
		}
		double q = -0.5 * (quadraticB + Math.copySign(
				Math.sqrt(Math.max(0, discriminant)), quadraticB));
		double[] roots = {q / quadraticA, Math.abs(q) > 1e-30 ? quadraticC / q
				: -quadraticB / (2 * quadraticA)};
		float[] source = state.data.curves;
		for (double parameter : roots) {
			if (!(parameter >= -1e-9 && parameter <= 1.000000001)) {
				continue;
			}
			parameter = Math.max(0, Math.min(1, parameter));
			double angle = Math.atan2(sine0 + parameter * sine1, cosine0 + parameter * cosine1);
			if (!CurveMath.within(angle, source[curve.at + 9], source[curve.at + 10])) {
				continue;
			}
			double[] world = new double[3];
			CurveMath.point(source, curve.at, angle, world);
			if (!CurveMath.visible(source, curve.at, world)) {
				continue;
			}
			// The snap point is taken on the lower owner's geometry: the segment when its owner is
			// lower, otherwise the curve.
			if (line.owner < curve.owner) {
				for (int index = 0; index < 3; index++) {
					world[index] = line.a[index] + (line.b[index] - line.a[index]) * parameter;
				}
			}
			state.offer(world, SnapSettings.APPARENT_INTERSECTION, Math.min(curve.owner, line.owner),
					Math.max(curve.owner, line.owner));
		}
	}

	/**
	 * Apparent intersection of two curves whose screen images are circles. Each image must have
	 * axes of equal length that are orthogonal to within 1e-8 relative; other pairs return at
	 * once. The usual circle-circle construction on screen then finds up to two points.
	 */
	private static void intersectProjectedCircles(Search state, Curve a, Curve b) {
		double[] ellipseA = a.ellipse, ellipseB = b.ellipse;
		double distanceA = Math.hypot(ellipseA[3], ellipseA[4]);
		double distanceB = Math.hypot(ellipseB[3], ellipseB[4]);
		if (distanceA <= 0 || distanceB <= 0) {
			return;
		}
		// Only curves that project to circles are handled.
		double orthogonalityA = distanceA * 1e-8;
		if (Math.abs(distanceA - Math.hypot(ellipseA[6], ellipseA[7])) > orthogonalityA
				|| Math.abs(distanceB - Math.hypot(ellipseB[6], ellipseB[7])) > distanceB * 1e-8
				|| Math.abs(ellipseA[3] * ellipseA[6] + ellipseA[4] * ellipseA[7])
				> orthogonalityA * distanceA
				|| Math.abs(ellipseB[3] * ellipseB[6] + ellipseB[4] * ellipseB[7])
				> distanceB * 1e-8 * distanceB) {
			return;
		}
		double dx = ellipseB[0] - ellipseA[0], dy = ellipseB[1] - ellipseA[1];
		double distance = Math.hypot(dx, dy);
		// Coincident centers, circles too far apart, or one circle inside the other give no
		// crossing, each with a small slack.
		if (distance < 1e-15 || distance > distanceA + distanceB + 1e-8
				|| distance < Math.abs(distanceA - distanceB) - 1e-8) {
			return;
		}
		double a2 = distanceA * distanceA, b2 = distanceB * distanceB;
		// along is the distance from A's center to the chord joining the crossings, and offset is
		// half that chord. Example: radii 5 and 5 with centers 6 apart give along = 3 and offset =
		// 4, so the crossings lie at (3, plus or minus 4) relative to A along the center line.
		double along = (a2 - b2 + distance * distance) / (2 * distance);
		double offsetSquared = a2 - along * along;
		if (offsetSquared < -1e-8 * Math.max(a2, b2)) {
			return;
		}
		double offset = Math.sqrt(Math.max(0, offsetSquared));
		float[] source = state.data.curves;
		for (int side : new int[]{-1, 1}) {
			double px = ellipseA[0] + along * dx / distance - side * offset * dy / distance;
			double py = ellipseA[1] + along * dy / distance + side * offset * dx / distance;
			// Screen points are mapped back to each curve's parameter so the arc ranges and
			// visibility can be checked. The point on the lower owner is then offered.
			double angleA = projectedAngle(a, px, py), angleB = projectedAngle(b, px, py);
			if (!Double.isFinite(angleA) || !Double.isFinite(angleB)
					|| !CurveMath.within(angleA, source[a.at + 9], source[a.at + 10])
					|| !CurveMath.within(angleB, source[b.at + 9], source[b.at + 10])) {
				continue;
			}
			double[] worldA = new double[3], worldB = new double[3];
			CurveMath.point(source, a.at, angleA, worldA);
			CurveMath.point(source, b.at, angleB, worldB);
			if (!CurveMath.visible(source, a.at, worldA) || !CurveMath.visible(source, b.at, worldB)) {
				continue;
			}
			state.offer(a.owner > b.owner ? worldB : worldA, SnapSettings.APPARENT_INTERSECTION,
					Math.min(a.owner, b.owner), Math.max(a.owner, b.owner));
		}
	}

	/** Offer a curve/segment intersection when both agree in world space and on screen. */
	private static void offerCurveLine(Search state, Curve curve, Edge line, double parameter,
			double angle, double[] center, double[] u, double[] v) {
		float[] source = state.data.curves;
		if (!CurveMath.within(angle, source[curve.at + 9], source[curve.at + 10])) {
			return;
		}
		double[] world = new double[3];
		double[] lineWorld = new double[3];
		CurveMath.point(source, curve.at, angle, world);
		if (!CurveMath.visible(source, curve.at, world)) {
			return;
		}
		for (int index = 0; index < 3; index++) {
			lineWorld[index] = line.a[index] + (line.b[index] - line.a[index]) * parameter;
		}
		// World agreement uses sameWorldPoint with tolerances from the segment ends and the curve
		// frame, so a screen crossing caused only by depth overlap is rejected.
		if (!sameWorldPoint(lineWorld, world, line.a, line.b, center, u, v)) {
			return;
		}
		double[] projected = new double[3];
		CadPicker.project(state.matrix, lineWorld[0], lineWorld[1], lineWorld[2], state.w, state.h,
				projected);
		// lineWorld is reused here as the output buffer for the curve point's projection, so the
		// comparison below is between two screen positions. They must agree within 0.01.
		CadPicker.project(state.matrix, world[0], world[1], world[2], state.w, state.h, lineWorld);
		if (Math.hypot(projected[0] - lineWorld[0], projected[1] - lineWorld[1]) <= 1e-2) {
			state.offer(world, SnapSettings.INTERSECTION, curve.owner, line.owner);
		}
	}

	/** Intersect the exact 3D supports and keep only candidates valid on both finite ranges. */
	private static void intersectCircles(Search state, Curve a, Curve b) {
		float[] source = state.data.curves;
		double[] centerA = vector(source, a.at), centerB = vector(source, b.at);
		double[] uA = vector(source, a.at + 3), vA = vector(source, a.at + 6);
		double[] uB = vector(source, b.at + 3), vB = vector(source, b.at + 6);
		double radiusA2 = dot(uA, uA), radiusB2 = dot(uB, uB);
		// Both records must be true circles: u and v of equal length and orthogonal, each to
		// within a 1e-14 relative tolerance.
		if (Math.abs(radiusA2 - dot(vA, vA)) > radiusA2 * 1e-14
				|| Math.abs(dot(uA, vA)) > radiusA2 * 1e-14
				|| Math.abs(radiusB2 - dot(vB, vB)) > radiusB2 * 1e-14
				|| Math.abs(dot(uB, vB)) > radiusB2 * 1e-14
				|| radiusA2 <= 0 || radiusB2 <= 0) {
			return;
		}
		double[] normalA = cross(uA, vA), normalB = cross(uB, vB);
		double[] delta = subtract(centerB, centerA);
		double normalLength2A = dot(normalA, normalA), normalLength2B = dot(normalB, normalB);
		double centerDistance = Math.sqrt(dot(delta, delta));
		// The cross product of the normals vanishes only for parallel planes. The test below also
		// needs B's center on A's plane within a relative tolerance.
		double[] axis = cross(normalA, normalB);
		// Only coplanar circles with distinct centers are intersected.
		if (dot(axis, axis) > 1e-18 * normalLength2A * normalLength2B
				|| Math.abs(dot(delta, normalA)) > Math.max(1, Math.sqrt(normalLength2A)
				* centerDistance) * 1e-10 || centerDistance < 1e-15) {
			return;
		}
		double radiusA = Math.sqrt(radiusA2), radiusB = Math.sqrt(radiusB2);
		if (centerDistance > radiusA + radiusB + 1e-12
				|| centerDistance < Math.abs(radiusA - radiusB) - 1e-12) {
			return;
		}
		double along = (radiusA2 - radiusB2 + centerDistance * centerDistance) / (2 * centerDistance);
		double offsetSquared = radiusA2 - along * along;
		if (offsetSquared < -1e-12 * Math.max(radiusA2, radiusB2)) {
			return;
		}
		double offset = Math.sqrt(Math.max(0, offsetSquared));
		double[] unitDelta = new double[]{delta[0] / centerDistance, delta[1] / centerDistance,
				delta[2] / centerDistance};
		// offsetAxis lies in the shared plane at right angles to the center line. The two
		// candidates sit at along on that line, plus or minus offset across it.
		double[] offsetAxis = cross(normalA, unitDelta);
		double offsetAxisLength = Math.sqrt(dot(offsetAxis, offsetAxis));
		if (offsetAxisLength < 1e-30) {
			return;
		}
		for (int side : new int[]{-1, 1}) {
			double[] point = new double[3];
			for (int axis2 = 0; axis2 < 3; axis2++) {
				point[axis2] = centerA[axis2] + along * unitDelta[axis2]
						+ side * offset * offsetAxis[axis2] / offsetAxisLength;
			}
			double[] fromA = subtract(point, centerA);
			double[] fromB = subtract(point, centerB);
			// Dividing the dot products by the squared radius yields cos and sin in each circle's
			// own frame, giving the parameter checked against start and sweep.
			double parameterA = Math.atan2(dot(fromA, vA) / radiusA2, dot(fromA, uA) / radiusA2);
			double parameterB = Math.atan2(dot(fromB, vB) / radiusB2, dot(fromB, uB) / radiusB2);
			if (CurveMath.within(parameterA, source[a.at + 9], source[a.at + 10])
					&& CurveMath.within(parameterB, source[b.at + 9], source[b.at + 10])
					&& CurveMath.visible(source, a.at, point)
					&& CurveMath.visible(source, b.at, point)) {
				state.offer(point, SnapSettings.INTERSECTION, a.owner, b.owner);
			}
		}
	}

	/** Approximate the curve by chords: once over the whole sweep and more finely around the nearest point. */
	private static void addCurveChords(Search state, Curve curve, NearbyEdges nearby) {
		float[] source = state.data.curves;
		int index = curve.at;
		double start = source[index + 9], sweep = source[index + 10];
		double largestRadius = Math.max(Math.hypot(curve.ellipse[3], curve.ellipse[4]),
				Math.hypot(curve.ellipse[6], curve.ellipse[7]));
		// The global pass uses between 16 and 4096 chords, scaling with the sweep and the square
		// root of the larger projected radius. Example: a sweep of pi and a 100-pixel radius give
		// sqrt(100 / 0.25) = 20 and ceil(pi x 20) = 63 chords.
		int globalCount = Math.max(16, Math.min(4096, (int) Math.ceil(
				Math.abs(sweep)
						* Math.sqrt(Math.max(1, largestRadius) / 0.25))));
		addChords(state, curve, nearby, start, start + sweep, globalCount);
		double nearestAngle = curve.nearest;
		double cosT = Math.cos(nearestAngle), sinT = Math.sin(nearestAngle);
		double tangentX = -curve.ellipse[3] * sinT + curve.ellipse[6] * cosT;
		double tangentY = -curve.ellipse[4] * sinT + curve.ellipse[7] * cosT;
		double tangentPerRadian = Math.hypot(tangentX, tangentY);
		// tangentPerRadian is pixels per radian at the nearest point. The local window spans about
		// four search radii of screen travel, at least sqrt(radius / largestRadius) and at most
		// pi/2 on each side. Example: radius 10, tangent speed 100 and projected radius 100 give
		// max(0.4, 0.316) = 0.4 rad and ceil(0.8 x sqrt(1000)) = 26 chords.
		double local = Math.min(Math.PI / 2,
				Math.max(state.radius * 4 / Math.max(1, tangentPerRadian),
						Math.sqrt(state.radius / Math.max(1, largestRadius))));
		int localCount = Math.max(8, Math.min(256, (int) Math.ceil(
				local * 2 * Math.sqrt(Math.max(1, largestRadius) / 0.1))));
		addChords(state, curve, nearby, nearestAngle - local, nearestAngle + local, localCount);
	}

	/**
	 * Splits [start, end] into count equal steps. A chord is added only when both end parameters
	 * lie within the arc, both ends are visible and its screen box is near the cursor, so
	 * local-window chords past the arc are dropped.
	 */
	private static void addChords(Search state, Curve curve, NearbyEdges nearby,
			double start, double end, int count) {
		float[] source = state.data.curves;
		int index = curve.at;
		double[] previousWorld = new double[3], currentWorld = new double[3];
		double[] previousScreen = new double[3], currentScreen = new double[3];
		CurveMath.point(source, index, start, previousWorld);
		CadPicker.project(state.matrix, previousWorld[0], previousWorld[1], previousWorld[2],
				state.w, state.h, previousScreen);
		for (int step = 1; step <= count; step++) {
			double parameter = start + (end - start) * step / count;
			CurveMath.point(source, index, parameter, currentWorld);
			CadPicker.project(state.matrix, currentWorld[0], currentWorld[1], currentWorld[2],
					state.w, state.h, currentScreen);
			double previousParameter = start + (end - start) * (step - 1) / count;
			if (CurveMath.within(previousParameter, source[index + 9], source[index + 10])
					&& CurveMath.within(parameter, source[index + 9], source[index + 10])
					&& CurveMath.visible(source, index, previousWorld)
					&& CurveMath.visible(source, index, currentWorld)
					&& nearBounds(previousScreen, currentScreen, state)) {
				nearby.add(previousWorld, currentWorld, previousScreen, currentScreen, curve.owner,
						curve, previousParameter, parameter, state);
			}
			// Edge.assign copies coordinates, so the previous buffers can be overwritten for the
			// next step.
			System.arraycopy(currentWorld, 0, previousWorld, 0, 3);
			System.arraycopy(currentScreen, 0, previousScreen, 0, 3);
		}
	}

	/** Intersect two active visible edges using closed segment parameters. */
	private static void intersectEdges(Search state, Edge a, Edge b) {
		intersectEdges(state, a, b, false);
	}

	/** Screen-space edge intersection; pairs of curve chords are refined on the curves themselves. */
	private static void intersectEdges(
			Search state, Edge a, Edge b, boolean virtualIntersection) {
		double aX = a.sb[0] - a.sa[0], aY = a.sb[1] - a.sa[1];
		double bX = b.sb[0] - b.sa[0], bY = b.sb[1] - b.sa[1];
		double denominator = aX * bY - aY * bX;
		if (Math.abs(denominator) < 1e-12) {
			return;
		}
		double deltaX = b.sa[0] - a.sa[0], deltaY = b.sa[1] - a.sa[1];
		double t = (deltaX * bY - deltaY * bX) / denominator;
		double u = (deltaX * aY - deltaY * aX) / denominator;
		if (t < 0 || t > 1 || u < 0 || u > 1) {
			return;
		}
		// Two chords carry curve parameters, so the crossing is mapped to a parameter on each
		// curve by linear interpolation. These parameters seed Newton refinement on the curves
		// themselves.
		if (a.curve != null && b.curve != null) {
			refineCurves(state, a.curve, b.curve, a.from + t * (a.to - a.from),
					b.from + u * (b.to - b.from), virtualIntersection);
			return;
		}
		// These are the world points under the same screen crossing, one on each segment. They
		// differ in depth when the segments only appear to cross.
		double[] pointA = new double[3], pointB = new double[3];
		for (int index = 0; index < 3; index++) {
			pointA[index] = a.a[index] + (a.b[index] - a.a[index]) * t;
			pointB[index] = b.a[index] + (b.b[index] - b.a[index]) * u;
		}
		if (virtualIntersection) {
			// The point is taken on the edge of the lower owner.
			state.offer(a.owner > b.owner ? pointB : pointA, SnapSettings.APPARENT_INTERSECTION,
					Math.min(a.owner, b.owner), Math.max(a.owner, b.owner));
			return;
		}
		// A real intersection needs both segments to meet at the same world point.
		if (sameWorldPoint(pointA, pointB, a.a, a.b, b.a, b.b)) {
			state.offer(pointA, SnapSettings.INTERSECTION, a.owner, b.owner);
		}
	}

	/**
	 * Defaults the refinement to a real intersection.
	 */
	private static void refineCurves(
			Search state, Curve a, Curve b, double tA, double tB) {
		refineCurves(state, a, b, tA, tB, false);
	}

	/**
	 * Newton iteration on the two screen ellipses, solving A(tA) = B(tB) for at most 16 steps.
	 * Each step is clamped to 0.3 radians, and iteration stops once the screen gap drops below
	 * 1e-5. A result must lie within both arcs, leave a gap of at most 1e-3 and be visible on both
	 * curves before it is offered.
	 */
	private static void refineCurves(Search state, Curve a, Curve b, double tA, double tB,
			boolean virtualIntersection) {
		for (int iteration = 0; iteration < 16; iteration++) {
			double cosA = Math.cos(tA), sinA = Math.sin(tA);
			double cosB = Math.cos(tB), sinB = Math.sin(tB);
			double errorX = a.ellipse[0] + a.ellipse[3] * cosA + a.ellipse[6] * sinA
					- b.ellipse[0] - b.ellipse[3] * cosB - b.ellipse[6] * sinB;
			double errorY = a.ellipse[1] + a.ellipse[4] * cosA + a.ellipse[7] * sinA
					- b.ellipse[1] - b.ellipse[4] * cosB - b.ellipse[7] * sinB;
			if (Math.hypot(errorX, errorY) < 1e-5) {
				break;
			}
			// The Jacobian columns are A's derivative in tA and minus B's derivative in tB, and
			// Cramer's rule gives the update. A near-singular Jacobian, where the tangents are
			// parallel, abandons the refinement.
			double jacobianA = -a.ellipse[3] * sinA + a.ellipse[6] * cosA;
			double jacobianB = -a.ellipse[4] * sinA + a.ellipse[7] * cosA;
			double jacobianC = b.ellipse[3] * sinB - b.ellipse[6] * cosB;
			double jacobianD = b.ellipse[4] * sinB - b.ellipse[7] * cosB;
			double determinant = jacobianA * jacobianD - jacobianB * jacobianC;
			if (Math.abs(determinant) < 1e-18) {
				return;
			}
			tA -= Math.max(-0.3, Math.min(0.3,
					(jacobianD * errorX - jacobianC * errorY) / determinant));
			tB -= Math.max(-0.3, Math.min(0.3,
					(jacobianA * errorY - jacobianB * errorX) / determinant));
		}
		float[] source = state.data.curves;
		if (CurveMath.within(tA, source[a.at + 9], source[a.at + 10])
				&& CurveMath.within(tB, source[b.at + 9], source[b.at + 10])) {
			double residualX = a.ellipse[0] + a.ellipse[3] * Math.cos(tA)
					+ a.ellipse[6] * Math.sin(tA) - b.ellipse[0] - b.ellipse[3] * Math.cos(tB)
					- b.ellipse[6] * Math.sin(tB);
			double residualY = a.ellipse[1] + a.ellipse[4] * Math.cos(tA)
					+ a.ellipse[7] * Math.sin(tA) - b.ellipse[1] - b.ellipse[4] * Math.cos(tB)
					- b.ellipse[7] * Math.sin(tB);
			if (Math.hypot(residualX, residualY) > 1e-3) {
				return;
			}
			double[] pointA = new double[3], pointB = new double[3];
			CurveMath.point(source, a.at, tA, pointA);
			CurveMath.point(source, b.at, tB, pointB);
			if (CurveMath.visible(source, a.at, pointA)
					&& CurveMath.visible(source, b.at, pointB)) {
				// A real intersection must also agree in world space, with tolerances taken from
				// both curves' centers and axes.
				if (virtualIntersection) {
					state.offer(a.owner > b.owner ? pointB : pointA,
							SnapSettings.APPARENT_INTERSECTION, Math.min(a.owner, b.owner),
							Math.max(a.owner, b.owner));
				} else if (sameWorldPoint(pointA, pointB, vector(source, a.at),
						vector(source, a.at + 3), vector(source, a.at + 6),
						vector(source, b.at), vector(source, b.at + 3),
						vector(source, b.at + 6))) {
					state.offer(pointA, SnapSettings.INTERSECTION, a.owner, b.owner);
				}
			}
		}
	}

	/**
	 * Per-query state: the cursor, radius and projection inputs, an optional excluded-owner set
	 * and the best Hit so far. screen is a scratch buffer shared by every offer call.
	 */
	private static final class Search {
		final DrawingData data;
		final float[] matrix;
		final int w, h;
		final double x, y, radius;
		final double[] screen = new double[3];
		final BitSet excluded;
		Hit best;

		Search(DrawingData data, float[] matrix, int w, int h, double x, double y, double radius,
				BitSet excluded) {
			this.data = data;
			this.matrix = matrix;
			this.w = w;
			this.h = h;
			this.x = x;
			this.y = y;
			this.radius = radius;
			this.excluded = excluded;
		}

		/**
		 * Rejects negative owners, locked owners and owners in the excluded set.
		 */
		boolean allows(int owner) {
			return owner >= 0 && !data.isLocked(owner)
					&& (excluded == null || !excluded.get(owner));
		}

		/**
		 * Hits rank by priority first and by screen distance only within one priority. A
		 * priority-0 hit 9 units away therefore beats a nearest hit 1 unit away. On equal priority
		 * and distance the earlier offer stays. Points that fail to project, or whose depth lies
		 * outside [-1, 1], are dropped.
		 */
		void offer(double[] point, int type, int owner, int secondOwner) {
			// Both owners are checked, so an intersection with a locked or excluded object is
			// dropped.
			if (!allows(owner) || (secondOwner >= 0 && !allows(secondOwner))
					|| !Double.isFinite(point[0]) || !Double.isFinite(point[1])
					|| !Double.isFinite(point[2])
					|| !CadPicker.project(matrix, point[0], point[1], point[2], w, h, screen)
					|| screen[2] < -1 || screen[2] > 1) {
				return;
			}
			double distance = Math.hypot(screen[0] - x, screen[1] - y);
			// Written as !(distance > radius), so a point exactly at the radius is accepted.
			if (!(distance > radius)) {
				int priority = priority(type);
				// 99 stands for no hit yet, so any priority beats it.
				int current = best == null ? 99 : priority(best.type);
				if (best == null || priority < current
						|| priority == current && distance < best.distance) {
					best = new Hit(point, type, owner, secondOwner, distance);
				}
			}
		}

		/** Lower values win; nearest snaps rank last. */
		private static int priority(int type) {
			if (type == SnapSettings.NEAREST) {
				return 3;
			}
			if (type == SnapSettings.EXTENSION || type == SnapSettings.PARALLEL) {
				return 2;
			}
			if (type == SnapSettings.PERPENDICULAR
					|| type == SnapSettings.TANGENT
					|| type == SnapSettings.APPARENT_INTERSECTION) {
				return 1;
			}
			return 0;
		}
	}

	/**
	 * An immutable result holding the world point, the snap type, the owning object, a second
	 * owner for intersections (-1 otherwise) and the screen distance from the cursor.
	 */
	static final class Hit {
		final double x, y, z;
		final int type, owner, secondOwner;
		final double distance;

		Hit(double[] point, int type, int owner, int secondOwner, double distance) {
			this.x = point[0];
			this.y = point[1];
			this.z = point[2];
			this.type = type;
			this.owner = owner;
			this.secondOwner = secondOwner;
			this.distance = distance;
		}
	}

	/**
	 * The final fields identify which revision, reference and mask the entry belongs to. The rest
	 * hold the remembered parallel and extension sources, written by find during a query. An
	 * extension source is either a segment or a curve record index, and find clears one kind
	 * whenever it sets the other.
	 */
	private static final class Tracking {
		private final long revision;
		private final double rx, ry, rz;
		private final int referenceOwner, mask;
		double[] parallelA, parallelB;
		double[] extensionA, extensionB;
		int parallelOwner = -1;
		int extensionOwner = -1;
		int extensionCurve = -1;

		Tracking(DrawingData data, Hit reference, int mask) {
			revision = data.editRevision;
			rx = reference == null ? Double.NaN : reference.x;
			ry = reference == null ? Double.NaN : reference.y;
			rz = reference == null ? Double.NaN : reference.z;
			referenceOwner = reference == null ? -1 : reference.owner;
			this.mask = mask;
		}

		/**
		 * Double.compare treats NaN as equal to NaN, so two calls with no reference match; it also
		 * tells 0.0 apart from -0.0.
		 */
		boolean matches(DrawingData data, Hit reference, int newMask) {
			return revision == data.editRevision && mask == newMask
					&& referenceOwner == (reference == null ? -1 : reference.owner)
					&& Double.compare(rx, reference == null ? Double.NaN : reference.x) == 0
					&& Double.compare(ry, reference == null ? Double.NaN : reference.y) == 0
					&& Double.compare(rz, reference == null ? Double.NaN : reference.z) == 0;
		}
	}

	/**
	 * Holds per-object flags derived from the first line of each object string, upper-cased in the
	 * root locale. nodes marks POINT objects, and closedCandidates marks every type not on the
	 * exclusion list. centers is filled lazily by geometricCenters.
	 */
	private static final class Metadata {
		final BitSet nodes = new BitSet();
		final BitSet closedCandidates = new BitSet();
		final long revision;
		final int count;
		Map<Integer, double[]> centers;

		Metadata(DrawingData data) {
			revision = data.editRevision;
			count = data.objects.length;
			for (int index = 0; index < count; index++) {
				String value = data.objects[index] == null ? "" : data.objects[index];
				// Only the text before the first newline is taken as the type name.
				int newline = value.indexOf('\n');
				if (newline >= 0) {
					value = value.substring(0, newline);
				}
				String type = value.toUpperCase(Locale.ROOT);
				if (type.equals("POINT")) {
					nodes.set(index);
				}
				// Types other than these may form closed line boundaries for centroids.
				if (!type.equals("LINE") && !type.equals("POINT") && !type.equals("ARC")
						&& !type.equals("CIRCLE") && !type.equals("ELLIPSE")
						&& !type.equals("TEXT") && !type.equals("MTEXT")
						&& !type.equals("ATTRIB") && !type.equals("ATTDEF")) {
					closedCandidates.set(index);
				}
			}
		}
	}

	/**
	 * A kept edge: world endpoints, screen endpoints, owner and, for curve chords, the curve and
	 * its parameter range from..to. score is the squared screen distance to the cursor. The arrays
	 * are final, so assign copies into them.
	 */
	private static final class Edge {
		final double[] a = new double[3], b = new double[3], sa = new double[3],
				sb = new double[3];
		Curve curve;
		int owner;
		double from, to, score;

		Edge(double[] a, double[] b, double[] sa, double[] sb, int owner, Curve curve, double from,
				double to, double score) {
			assign(a, b, sa, sb, owner, curve, from, to, score);
		}

		void assign(double[] a, double[] b, double[] sa, double[] sb, int owner, Curve curve,
				double from, double to, double score) {
			System.arraycopy(a, 0, this.a, 0, 3);
			System.arraycopy(b, 0, this.b, 0, 3);
			System.arraycopy(sa, 0, this.sa, 0, 3);
			System.arraycopy(sb, 0, this.sb, 0, 3);
			this.owner = owner;
			this.curve = curve;
			this.from = from;
			this.to = to;
			this.score = score;
		}
	}

	/** Bounded collector of the segments closest to the cursor. */
	private static final class NearbyEdges {
		/**
		 * The reversed comparator makes the head the farthest edge, which is the one to evict.
		 */
		final PriorityQueue<Edge> queue = new PriorityQueue<Edge>(128, new Comparator<Edge>() {
			@Override public int compare(Edge left, Edge right) {
				return Double.compare(right.score, left.score);
			}
		});
		final int limit;

		NearbyEdges(int limit) {
			this.limit = limit;
		}

		void add(double[] a, double[] b, double[] sa, double[] sb, int owner, Curve curve,
				double from, double to, Search state) {
			// distance is squared and compared against the squared radius. When the queue is full,
			// a newcomer must be strictly closer than the farthest kept edge.
			double distance = distanceToSegment(state.x, state.y, sa, sb);
			if (distance > state.radius * state.radius
					|| queue.size() == limit && distance >= queue.peek().score) {
				return;
			}
			// Recycle the evicted edge's coordinate buffers.
			if (queue.size() == limit) {
				Edge reusable = queue.remove();
				reusable.assign(a, b, sa, sb, owner, curve, from, to, distance);
				queue.add(reusable);
			} else {
				queue.add(new Edge(a, b, sa, sb, owner, curve, from, to, distance));
			}
		}
	}

	/**
	 * A kept curve: its record index, owner, a copy of the projected ellipse (the caller reuses
	 * its buffer for each record), the nearest parameter and the unsquared pixel distance used as
	 * score.
	 */
	private static final class Curve {
		final int at;
		final int owner;
		final double[] ellipse;
		final double nearest;
		final double score;

		Curve(int at, int owner, double[] ellipse, double nearest, double score) {
			this.at = at;
			this.owner = owner;
			this.ellipse = ellipse.clone();
			this.nearest = nearest;
			this.score = score;
		}
	}

	/**
	 * Running area-weighted centroid for one owner. The first loop's normal becomes the reference,
	 * and each later loop must be parallel to it within a cosine of 0.999999. An opposite-facing
	 * loop subtracts its area, so a hole drawn the other way lowers the weight.
	 */
	private static final class CenterSum {
		private double x, y, z, weight;
		private double[] normal;
		private boolean filled, incompatible;

		void add(
				double signedAreaWeight, double[] center, double[] normal, boolean fill) {
			// Written as !(x > 1e-20), so NaN and non-positive weights are rejected.
			if (!(signedAreaWeight > 1e-20) || !Double.isFinite(center[0])
					|| !Double.isFinite(center[1]) || !Double.isFinite(center[2])) {
				return;
			}
			// Any fill replaces closed boundaries; boundaries are only a fallback.
			if (fill && !filled) {
				x = 0;
				y = 0;
				z = 0;
				weight = 0;
				this.normal = null;
				incompatible = false;
				filled = true;
			}
			if (filled && !fill) {
				return;
			}
			// Boundary contributions must share one plane.
			if (!fill) {
				if (this.normal == null) {
					this.normal = normal.clone();
				} else {
					double direction = dot(this.normal, normal);
					if (Math.abs(direction) < 0.999999) {
						incompatible = true;
						return;
					}
					// Example: an outer loop of area 4 at (0, 0) and an opposite-facing loop of
					// area 1 at (0.5, 0.5) give weight 3 and x = -0.5 / 3, about -0.167.
					signedAreaWeight = Math.copySign(signedAreaWeight, direction);
				}
			}
			weight += signedAreaWeight;
			x += center[0] * signedAreaWeight;
			y += center[1] * signedAreaWeight;
			z += center[2] * signedAreaWeight;
		}

		/**
		 * Returns null when loops lay in different planes or the total weight is near zero.
		 */
		double[] result() {
			if (incompatible || !(Math.abs(weight) > 1e-20)) {
				return null;
			}
			return new double[]{x / weight, y / weight, z / weight};
		}
	}

	/** Accumulate area moments of connected line chains and add the centroid of each closed planar loop. */
	private static final class PolygonChain {
		/**
		 * All sums are taken relative to start. area holds twice the signed area projected on each
		 * coordinate plane, and uMoment and vMoment hold its first moments. covariance holds the
		 * second moments of the vertices, used for the planarity test.
		 */
		private final CenterSum total;
		private final double[] start = new double[3], end = new double[3],
				area = new double[3], uMoment = new double[3], vMoment = new double[3],
				covariance = new double[6],
				first = new double[3], second = new double[3];
		private boolean open;
		private int vertices;
		private double extent;

		PolygonChain(CenterSum total) {
			this.total = total;
		}

		/**
		 * Starts a new chain at point and clears all sums.
		 */
		void begin(double[] point) {
			System.arraycopy(point, 0, start, 0, 3);
			System.arraycopy(point, 0, end, 0, 3);
			Arrays.fill(area, 0);
			Arrays.fill(uMoment, 0);
			Arrays.fill(vMoment, 0);
			Arrays.fill(covariance, 0);
			vertices = 1;
			extent = 0;
			open = true;
		}

		void edge(double[] a, double[] b) {
			// An edge that does not start where the chain ended, or that arrives after a loop
			// closed, begins a new chain at its own start.
			if (!open || !nearCoordinate(end[0], a[0])
					|| !nearCoordinate(end[1], a[1]) || !nearCoordinate(end[2], a[2])) {
				begin(a);
			}
			for (int axis = 0; axis < 3; axis++) {
				first[axis] = a[axis] - start[axis];
				second[axis] = b[axis] - start[axis];
			}
			for (int axis = 0; axis < 3; axis++) {
				int u = (axis + 1) % 3, v = (axis + 2) % 3;
				// partial is twice the signed area of the triangle (start, a, b) projected onto
				// the plane normal to axis. Example: the unit square (0,0), (1,0), (1,1), (0,1) in
				// the xy plane gives partials 0, 1, 1, 0, so area[2] = 2 and uMoment[2] = 3.
				double partial = first[u] * second[v] - second[u] * first[v];
				area[axis] += partial;
				uMoment[axis] += (first[u] + second[u]) * partial;
				vMoment[axis] += (first[v] + second[v]) * partial;
			}
			covariance[0] += second[0] * second[0];
			covariance[1] += second[1] * second[1];
			covariance[2] += second[2] * second[2];
			covariance[3] += second[0] * second[1];
			covariance[4] += second[0] * second[2];
			covariance[5] += second[1] * second[2];
			for (double coordinate : second) {
				extent = Math.max(extent, Math.abs(coordinate));
			}
			System.arraycopy(b, 0, end, 0, 3);
			// vertices counts the start as well, so closing needs at least three edges. After
			// closing, the next edge restarts the chain.
			vertices++;
			// A loop closes once the chain returns to its start after at least three edges.
			if (vertices >= 4 && nearCoordinate(end[0], start[0])
					&& nearCoordinate(end[1], start[1])
					&& nearCoordinate(end[2], start[2])) {
				finish();
				open = false;
			}
		}

		void finish() {
			// The area vector's length is twice the loop area and its direction is the loop
			// normal; a zero-area loop adds nothing.
			double areaLength = Math.sqrt(dot(area, area));
			if (areaLength <= 1e-20) {
				return;
			}
			double[] normal = new double[]{
					area[0] / areaLength, area[1] / areaLength, area[2] / areaLength};
			// variance sums the squared distances of the vertices from the plane through start.
			// The threshold grows with the squared extent and with the vertex count.
			double variance = normal[0] * normal[0] * covariance[0]
					+ normal[1] * normal[1] * covariance[1]
					+ normal[2] * normal[2] * covariance[2]
					+ 2 * normal[0] * normal[1] * covariance[3]
					+ 2 * normal[0] * normal[2] * covariance[4]
					+ 2 * normal[1] * normal[2] * covariance[5];
			// Reject nonplanar loops.
			if (variance > Math.max(1e-22, extent * extent * vertices * 1e-12)) {
				return;
			}
			// The dominant area component is used as the divisor, keeping the division well
			// conditioned.
			int n = Math.abs(area[0]) >= Math.abs(area[1])
					&& Math.abs(area[0]) >= Math.abs(area[2]) ? 0
					: Math.abs(area[1]) >= Math.abs(area[2]) ? 1 : 2;
			int u = (n + 1) % 3, v = (n + 2) % 3;
			double[] local = new double[3];
			// Continuing the square example: local u = 3 / (3 x 2) = 0.5 and local v = 0.5, so the
			// centroid is (0.5, 0.5) with weight 1.
			local[u] = uMoment[n] / (3 * area[n]);
			local[v] = vMoment[n] / (3 * area[n]);
			// The normal coordinate is solved so the centroid lies in the loop's plane through
			// start.
			local[n] = -(area[u] * local[u] + area[v] * local[v]) / area[n];
			double[] center = new double[3];
			// Translate local planar moments back to world coordinates.
			for (int axis = 0; axis < 3; axis++) {
				center[axis] = start[axis] + local[axis];
			}
			total.add(areaLength / 2, center, normal, false);
		}
	}
}
