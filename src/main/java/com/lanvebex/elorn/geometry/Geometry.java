/*
 * Static helpers for points and axis-aligned rectangles held in float arrays; most of them write
 * into an array they are given and return it, so calls chain. A rectangle starts as the null
 * rectangle and grows by merging points or other rectangles. The null rectangle holds positive
 * infinity in its minima and negative infinity in its maxima, so the first min/max merge takes the
 * merged values directly.
 */
package com.lanvebex.elorn.geometry;

/**
 * Points are {x,y,...} pairs and rectangles {xmin,ymin,xmax,ymax}. An empty (null) rectangle has
 * xmin &gt; xmax, so the first merge replaces it.
 */
public class Geometry {

	public static float[] setNullRectangle(float[] r) {
		r[0] = Float.POSITIVE_INFINITY;
		r[1] = Float.POSITIVE_INFINITY;
		r[2] = Float.NEGATIVE_INFINITY;
		r[3] = Float.NEGATIVE_INFINITY;
		return r;
	}

	public static float[] setInfiniteRectangle(float[] r) {
		r[0] = Float.NEGATIVE_INFINITY;
		r[1] = Float.NEGATIVE_INFINITY;
		r[2] = Float.POSITIVE_INFINITY;
		r[3] = Float.POSITIVE_INFINITY;
		return r;
	}

	/**
	 * A rectangle counts as empty when either axis is inverted. That covers the setNullRectangle
	 * state and an intersection with no overlap.
	 */
	private static boolean isNullRectangle(float[] r) {
		return r[0] > r[2] || r[1] > r[3];
	}

	public static float[] rectangleMergeWithPoint(float[] r, float x, float y) {
		r[0] = Math.min(r[0], x);
		r[1] = Math.min(r[1], y);
		r[2] = Math.max(r[2], x);
		r[3] = Math.max(r[3], y);
		return r;
	}

	public static float[] rectangleMergeWithPoint(float[] r, float[] point) {
		return rectangleMergeWithPoint(r, point[0], point[1]);
	}

	/**
	 * Only whole pairs are read: the i + 1 bound skips an odd trailing value.
	 */
	public static float[] rectangleMergeWithPoints(float[] r, float[] pairs) {
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			rectangleMergeWithPoint(r, pairs[i], pairs[i + 1]);
		}
		return r;
	}

	public static float[] rectangleMergeWithRectangle(float[] r, float[] other) {
		// A null rectangle is skipped, because merging its infinite corners would widen r to the
		// whole plane.
		if (!isNullRectangle(other)) {
			rectangleMergeWithPoint(r, other[0], other[1]);
			rectangleMergeWithPoint(r, other[2], other[3]);
		}
		return r;
	}

	public static float[] rectangleIntersection(float[] a, float[] b, float[] out) {
		float xmin = Math.max(a[0], b[0]);
		float ymin = Math.max(a[1], b[1]);
		float xmax = Math.min(a[2], b[2]);
		float ymax = Math.min(a[3], b[3]);
		// Disjoint inputs give the null rectangle: [0,0,10,10] and [20,0,30,10] give xmin 20 >
		// xmax 10. Touching edges pass the test and give a zero-width rectangle.
		if (xmin > xmax || ymin > ymax) {
			return setNullRectangle(out);
		}
		out[0] = xmin;
		out[1] = ymin;
		out[2] = xmax;
		out[3] = ymax;
		return out;
	}

	public static boolean rectangleContainsPoint(float[] r, float[] p) {
		return p[0] >= r[0] && p[0] <= r[2] && p[1] >= r[1] && p[1] <= r[3];
	}

	/**
	 * Moves p to the nearest point of r.
	 */
	public static float[] projectPointOnRectangle(float[] p, float[] r) {
		// Clamps each coordinate into the rectangle: p (15,-3) on [0,0,10,10] becomes (10,0), and
		// a point inside is unchanged.
		p[0] = Math.max(r[0], Math.min(r[2], p[0]));
		p[1] = Math.max(r[1], Math.min(r[3], p[1]));
		return p;
	}

	public static float[] copyPoints(float[] a) {
		return a.clone();
	}

	public static float[] copyPoints(float[] src, float[] dst) {
		// Copies src.length values, so dst must be at least that long.
		System.arraycopy(src, 0, dst, 0, src.length);
		return dst;
	}

	public static float[] expandRectangle(float[] r, float dx, float dy) {
		// Expands in place; a negative dx or dy shrinks the rectangle instead.
		return expandRectangle(r, dx, dy, r);
	}

	public static float[] expandRectangle(float[] r, float dx, float dy, float[] out) {
		out[0] = r[0] - dx;
		out[1] = r[1] - dy;
		out[2] = r[2] + dx;
		out[3] = r[3] + dy;
		return out;
	}

	public static float distanceSquared(float[] p, float[] q) {
		float dx = q[0] - p[0];
		float dy = q[1] - p[1];
		return dx * dx + dy * dy;
	}

	/**
	 * Compass codes: 0 right, 1 bottom right, 2 bottom, 3 bottom left, 4 left, 5 top left, 6 top,
	 * 7 top right, any other value (-1) the centre.
	 */
	public static float[] getRectanglePoint(float[] r, int code) {
		return new float[] { getRectanglePointX(r[0], r[1], r[2], r[3], code), getRectanglePointY(r[0], r[1], r[2], r[3], code) };
	}

	/**
	 * Codes 2 and 6 and any code outside 0..7 fall to the default and take the middle. For
	 * [0,0,10,20], code 2 gives (5,20) and -1 gives (5,10).
	 */
	public static float getRectanglePointX(float x0, float y0, float x1, float y1, int code) {
		switch (code) {
		case 0:
		case 1:
		case 7:
			return x1;
		case 3:
		case 4:
		case 5:
			return x0;
		default:
			return (x0 + x1) / 2;
		}
	}

	public static float getRectanglePointY(float x0, float y0, float x1, float y1, int code) {
		switch (code) {
		case 1:
		case 2:
		case 3:
			return y1;
		case 5:
		case 6:
		case 7:
			return y0;
		default:
			return (y0 + y1) / 2;
		}
	}
}
