package com.lanvebex.elorn.geometry;

/**
 * Affine transformations stored as {a,b,c,d,e,f}: x' = a*x + c*y + e, y' = b*x + d*y + f.
 * <p>
 * Methods taking a result array write into it and return it; the result may be one of the inputs.
 */
public class Transformation {

	private static final float EPSILON = 1e-6f;

	public static float[] create() {
		return createIdentity();
	}

	public static float[] createIdentity() {
		return new float[] { 1f, 0f, 0f, 1f, 0f, 0f };
	}

	/**
	 * Creates the transformation mapping rectangle from onto rectangle to.
	 */
	public static float[] create(float[] from, float[] to) {
		float sx = (to[2] - to[0]) / (from[2] - from[0]);
		float sy = (to[3] - to[1]) / (from[3] - from[1]);
		return new float[] { sx, 0f, 0f, sy, to[0] - from[0] * sx, to[1] - from[1] * sy };
	}

	/**
	 * Computes A x B: B is applied first, then A.
	 */
	public static float[] compose(float[] A, float[] B, float[] out) {
		float a = A[0] * B[0] + A[2] * B[1];
		float b = A[1] * B[0] + A[3] * B[1];
		float c = A[0] * B[2] + A[2] * B[3];
		float d = A[1] * B[2] + A[3] * B[3];
		float e = A[0] * B[4] + A[2] * B[5] + A[4];
		float f = A[1] * B[4] + A[3] * B[5] + A[5];
		return set(out, a, b, c, d, e, f);
	}

	private static float[] set(float[] out, float a, float b, float c, float d, float e, float f) {
		out[0] = a;
		out[1] = b;
		out[2] = c;
		out[3] = d;
		out[4] = e;
		out[5] = f;
		return out;
	}

	public static float[] composeTranslation(float[] m, float tx, float ty, float[] out) {
		return compose(m, new float[] { 1f, 0f, 0f, 1f, tx, ty }, out);
	}

	public static float[] composeScale(float[] m, float sx, float sy, float[] out) {
		return compose(m, new float[] { sx, 0f, 0f, sy, 0f, 0f }, out);
	}

	public static float[] composeRotation(float[] m, double radians, float[] out) {
		float cos = (float) Math.cos(radians);
		float sin = (float) Math.sin(radians);
		return compose(m, new float[] { cos, sin, -sin, cos, 0f, 0f }, out);
	}

	public static float transformX(float[] m, float x, float y) {
		return m[0] * x + m[2] * y + m[4];
	}

	public static float transformY(float[] m, float x, float y) {
		return m[1] * x + m[3] * y + m[5];
	}

	/**
	 * Transforms every (x,y) pair of pts.
	 */
	public static float[] transform(float[] m, float[] pts, float[] out) {
		for (int i = 0; i + 1 < pts.length; i += 2) {
			float x = pts[i];
			float y = pts[i + 1];
			out[i] = transformX(m, x, y);
			out[i + 1] = transformY(m, x, y);
		}
		return out;
	}

	public static float[] invert(float[] m, float[] out) {
		float det = m[0] * m[3] - m[1] * m[2];
		float a = m[3] / det;
		float b = -m[1] / det;
		float c = -m[2] / det;
		float d = m[0] / det;
		float e = -(a * m[4] + c * m[5]);
		float f = -(b * m[4] + d * m[5]);
		return set(out, a, b, c, d, e, f);
	}

	public static float[] inverseTransform(float[] m, float[] pts, float[] out) {
		return transform(invert(m, new float[6]), pts, out);
	}

	/**
	 * Applies the inverse of the linear part of m (no translation) to every vector of v.
	 */
	public static float[] vectorInverseTransform(float[] m, float[] v, float[] out) {
		float[] inverse = invert(new float[] { m[0], m[1], m[2], m[3], 0f, 0f }, new float[6]);
		return transform(inverse, v, out);
	}

	public static boolean fequals(float a, float b) {
		return Math.abs(a - b) <= EPSILON * Math.max(1f, Math.max(Math.abs(a), Math.abs(b)));
	}
}
