package com.lanvebex.elorn.ngc;

/**
 * Class to create paths. All <code>Gc</code> calls are made relative to the
 * current matrix, so the matrix concept is replaced on all <code>PathBuilder</code>
 * methods by some offset/rotation arguments.
 */
public class PathBuilder {
	/**
	 * Handle length of a cubic Bezier quarter arc, as a fraction of the radius. The shape builders
	 * below use it through 1 minus this value.
	 */
	static float ELLIPSE_MAGIC_NUMBER = 0.551784f;

	/**
	 * Appends an ellipse to the current GC path, the path should not be empty.
	 * @param x the left of the ellipse.
	 * @param y the top of the ellipse.
	 * @param width the ellipse total width.
	 * @param height the ellipse total height.
	 */
	public static void ellipse(Gc gc, float x, float y, float width, float height) {
		// hvm places control points measured from the box edge, so handle length is radius *
		// 0.551784. For example, width 20 gives hwid 10 and hdx 4.48, so the control point sits
		// 5.52 from the arc's end.
		float hvm = 1 - ELLIPSE_MAGIC_NUMBER;
		float hwid = width / 2;
		float hhid = height / 2;
		float hdx = hwid * hvm;
		float hdy = hhid * hvm;
		float xh = x + hwid;
		float yv = y + hhid;
		float xhw = x + width;
		float yvh = y + height;
		float xhwdx = xhw - hdx;
		float yvhdy = yvh - hdy;
		float xhdx = x + hdx;
		float yvdy = y + hdy;

		// Starts at the left middle and runs four quarter arcs clockwise with y pointing down. The
		// last arc ends on the start point, but no closePath is issued.
		gc.moveTo(x  , yv);
		//top-left
		gc.cubicTo(x, yvdy, xhdx, y, xh, y);

		// top-right
		gc.cubicTo(xhwdx, y, xhw, yvdy, xhw, yv);
		//bottom-right
		gc.cubicTo(xhw, yvhdy, xhwdx, yvh, xh, yvh);
		//bottom-left
		gc.cubicTo(xhdx, yvh, x, yvhdy, x, yv );
	}

	/**
	 * Add a rectangle to the path. Numbers in coordinates array are interpreted as pairs of x,y:<br>
	 * coordinates[0] = x0<br>
	 * coordinates[1] = y0<br>
	 * coordinates[2] = x1<br>
	 * coordinates[3] = y1<br>
	 * @param coordinates the coordinates of the rectangle.
	 */
	public static void rectangle(Gc gc, float[] coordinates) {
		float x0 = coordinates[0];
		float y0 = coordinates[1];
		float x1 = coordinates[2];
		float y1 = coordinates[3];
		// Opposite corners become width and height with no reordering, so x1 < x0 passes a
		// negative width to rect.
		gc.rect(x0, y0, x1 - x0, y1 - y0);
	}

	/**
	 * Appends a rounded rectangle to the path, the path should not be empty.<br>
	 * Rounding radius are passed through rx and ry argument.
	 * @param x the left of the rectangle.
	 * @param y the top of the rectangle.
	 * @param width the rectangle total width.
	 * @param height the rectangle total height.
	 * @param rx the arc horizontal rounding radius.
	 * @param ry the arc vertical rounding radius.
	 */
	public static void roundedRectangle(Gc gc, float x, float y, float width, float height, float rx, float ry) {
		// Radii are not clamped. An rx above width / 2 or an ry above height / 2 makes the
		// straight edges run backwards.
		float hvm = 1 - ELLIPSE_MAGIC_NUMBER;
		float hrx = rx * hvm;
		float hry = ry * hvm;

		float xw = x + width;
		float yh = y + height;
		float xrx = x + rx;
		float yry = y + ry;
		float xwrx = xw - rx;
		float yhry = yh - ry;
		float xhrx = x + hrx;
		float yhry2 = y + hry;
		float xwhrx = xw - hrx;
		float yhhry = yh - hry;

		// Starts where the top-left arc ends and runs clockwise. The final arc returns to this
		// point without a closePath.
		gc.moveTo(xrx, y);
		gc.lineTo(xwrx, y);
		// top-right
		gc.cubicTo(xwhrx, y, xw, yhry2, xw, yry);
		gc.lineTo(xw, yhry);
		//bottom-right
		gc.cubicTo(xw, yhhry, xwhrx, yh, xwrx, yh);
		gc.lineTo(xrx, yh);
		//bottom-left
		gc.cubicTo(xhrx, yh, x, yhhry, x, yhry);
		gc.lineTo(x, yry );
		//top-left
		gc.cubicTo(x, yhry2, xhrx, y, xrx, y);
		}



	/**
	 * Appends a rounded rectangle to the path, the path should not be empty.<br>
	 * <p>Rounding radius are passed through an array of either 4 or 8 components.
	 * <ul>
	 * <li>If 8 components, components are radius for each corner: top-left, top-right, bottom-right, bottom-left.</li>
	 * <li>If only 4 components, components are rx, ry of all corners computed as:
	 * <p>
	 * <pre>
	 * rx0 = radius[0], ry0 = radius[0],
	 * rx1 = radius[1], ry1 = radius[1],
	 * rx2 = radius[2], ry2 = radius[2],
	 * rx3 = radius[3], ry3 = radius[3],
	 * </pre>
	 * </p>
	 * </ul>
	 * </p>
	 * @param x the left of the rectangle.
	 * @param y the top of the rectangle.
	 * @param width the rectangle total width.
	 * @param height the rectangle total height.
	 * @param radius either 4 or 8 rx or rx, ry values.
	 * @throws IllegalArgumentException if radius array has not a valid number of components.
	 */
	public static void roundedRectangle(Gc gc, float x, float y, float width, float height, float[] radius) {
		if (radius.length != 4 && radius.length != 8)  {
			throw new IllegalArgumentException("Invalid radius array size, only 4 and 8 are valid");
		}
		float hvm = 1 - ELLIPSE_MAGIC_NUMBER;
		float xw = x + width;
		float yh = y + height;

		float rx0, ry0, rx1, ry1, rx2, ry2, rx3, ry3;
		// Eight values are rx,ry pairs per corner in the order top-left, top-right, bottom-right,
		// bottom-left. Four values give one circular radius per corner in the same order.
		if (radius.length == 8) {
			rx0 = radius[0];
			ry0 = radius[1];
			rx1 = radius[2];
			ry1 = radius[3];
			rx2 = radius[4];
			ry2 = radius[5];
			rx3 = radius[6];
			ry3 = radius[7];

		} else {
			rx0 = radius[0];
			ry0 = radius[0];
			rx1 = radius[1];
			ry1 = radius[1];
			rx2 = radius[2];
			ry2 = radius[2];
			rx3 = radius[3];
			ry3 = radius[3];
		}

		// Index 0 is top-left, 1 top-right, 2 bottom-right and 3 bottom-left. Each arc uses the
		// same handle rule as the single-radius version.
		gc.moveTo(x + rx0, y);
		gc.lineTo(xw - rx1, y);
		// top-right
		gc.cubicTo(xw - rx1 * hvm, y, xw, y + ry1 * hvm, xw, y + ry1);
		gc.lineTo(xw, yh - ry2);
		//bottom-right
		gc.cubicTo(xw, yh - ry2 * hvm, xw - rx2 * hvm, yh, xw - rx2, yh);
		gc.lineTo(x + rx3, yh);
		//bottom-left
		gc.cubicTo(x + rx3 * hvm, yh, x, yh - ry3 * hvm, x, yh - ry3);
		gc.lineTo(x, y + ry0 );
		//top-left
		gc.cubicTo(x, y + ry0 * hvm, x + rx0 * hvm, y, x + rx0, y);
	}

	/**
	 * Appends a rounded rectangle to the path, the path should not be empty. All rectangle corners are rounded
	 * using same rx,ry radius.
	 * <p>
	 * Numbers in coordinates array are interpreted as pairs of x,y:<br>
	 * coordinates[0] = x0<br>
	 * coordinates[1] = y0<br>
	 * coordinates[2] = x1<br>
	 * coordinates[3] = y1<br>
	 * @param coordinates the coordinates of the 2 extremes corner of the rectangle.
	 * @param rx the arc horizontal rounding radius.
	 * @param ry the arc vertical rounding radius.
	 */
	public static void roundedRectangle(Gc gc, float[] coordinates, float rx, float ry) {
		float x0 = coordinates[0];
		float y0 = coordinates[1];
		float x1 = coordinates[2];
		float y1 = coordinates[3];
		roundedRectangle(gc, x0, y0, x1 - x0, y1 - y0, rx, ry);
	}


	/**
	 * Appends a rounded rectangle to the path, the path should not be empty.<br>
	 * <p>Rounding radius are passed through an array of either 4 or 8 components.
	 * <ul>
	 * <li>If 8 components, components are radius for each corner: top-left, top-right, bottom-right, bottom-left.</li>
	 * <li>If only 4 components, components are rx, ry of all corners computed as:
	 * <p>
	 * <pre>
	 * rx0 = radius[0], ry0 = radius[0],
	 * rx1 = radius[1], ry1 = radius[1],
	 * rx2 = radius[2], ry2 = radius[2],
	 * rx3 = radius[3], ry3 = radius[3],
	 * </pre>
	 * </p>
	 * </ul>
	 * <p>
	 * Numbers in coordinates array are interpreted as pairs of x,y:<br>
	 * coordinates[0] = x0<br>
	 * coordinates[1] = y0<br>
	 * coordinates[2] = x1<br>
	 * coordinates[3] = y1<br>
	 * @param coordinates the coordinates of the 2 extremes corner of the rectangle.
	 * @param radius either 4 or 8 rx or rx, ry values.
	 * @throws IllegalArgumentException if radius array has not a valid number of components.
	 */
	public static void roundedRectangle(Gc gc, float[] coordinates, float[] radius) {
		// coordinates needs at least four values. The corners are not reordered, so a reversed
		// pair gives a negative size.
		float x = coordinates[0];
		float y = coordinates[1];
		float width = coordinates[2] - x;
		float height = coordinates[3] - y;
		roundedRectangle(gc, x, y, width, height, radius);
	}
	/**
	 * Appends the path for a triangle to the GC path.
	 * @param x the top vertex x coordinate.
	 * @param y the top vertex y coordinate.
	 * @param w the base of the triangle, orthogonal to the direction.
	 * @param h the height of the triangle, parallel to the direction.
	 * @param direction the direction as a unit vector, pointing outside from the triangle, orthogonal to the base.
	 */

	public static void triangle(Gc gc, float x, float y, float w, float h, float[] direction) {
		triangle(gc, x, y, w, h, direction[0], direction[1]);
	}

	/**
	 * Appends the path for a triangle to the GC path.
	 * @param x the top vertex x coordinate.
	 * @param y the top vertex y coordinate.
	 * @param w the base of the triangle, orthogonal to the direction.
	 * @param h the height of the triangle, parallel to the direction.
	 * @param direction the direction as a unit vector, pointing outside from the triangle, orthogonal to the base.
	 * @param close whether the triangle is closed to the current path.
	 */

	public static void triangle(Gc gc, float x, float y, float w, float h, float[] direction, boolean close) {
		triangle(gc, x, y, w, h, direction[0], direction[1], close);
	}

	/**
	 * Appends the path for a triangle to the GC path.
	 * @param x the top vertex x coordinate.
	 * @param y the top vertex y coordinate.
	 * @param w the base of the triangle, orthogonal to the direction.
	 * @param h the height of the triangle, parallel to the direction.
	 * @param ux the x component of the unit vector for the direction
	 * @param uy the y component of the unit vector for the direction
	 */

	public static void triangle(Gc gc, float x, float y, float w, float h, float ux, float uy) {
		// This overload always closes the triangle.
		triangle(gc, x, y, w, h, ux, uy, true);
	}

	/**
	 * Appends the path for a triangle to the GC path.
	 * @param x the top vertex x coordinate.
	 * @param y the top vertex y coordinate.
	 * @param w the base of the triangle, orthogonal to the direction.
	 * @param h the height of the triangle, parallel to the direction.
	 * @param ux the x component of the unit vector for the direction
	 * @param uy the y component of the unit vector for the direction
	 * @param close whether the triangle is closed to the current path.
	 */
	public static void triangle(Gc gc, float x, float y, float w, float h, float ux, float uy, boolean close) {
		// The base centre sits h behind the apex against (ux, uy), and its ends lie w/2 either
		// side along (uy, -ux). For example, apex (10,10), u = (1,0), w 4 and h 6 give (4,8),
		// (10,10), (4,12). A non-unit vector scales w and h by its length.
		float w2 = w / 2;

		gc.moveTo(x - ux * h + uy * w2, y - uy * h - ux * w2);
		gc.lineTo(x, y);
		gc.lineTo(x - ux * h - uy * w2, y - uy * h + ux * w2);
		// Without close, only the two sides are drawn and the base stays open.
		if (close) {
			gc.closePath();
		}
	}

	/**
	 * Appends the path for a diamond shape to the GC path.
	 * @param x the top diamond vertex x coordinate.
	 * @param y the top diamond vertex y coordinate.
	 * @param w the full width of the diamond, orthogonal to the direction.
	 * @param h the full height of the diamond, parallel to the direction.
	 * @param direction the direction as a unit vector, pointing outside from the diamond.
	 */
	public static void diamond(Gc gc, float x, float y, float w, float h, float[] direction) {
		// (px, py) is the direction turned a quarter turn, used to place the side vertices.
		float px = -direction[1];
		float py = direction[0];

		float w2 = w / 2;
		float h2 = h / 2;

		// The far vertex lies h back along the direction, and the side vertices lie w/2 either
		// side at half that distance. For example, apex (10,10), direction (1,0), w 4 and h 8 give
		// (10,10), (6,12), (2,10), (6,8).
		gc.moveTo(x, y);
		gc.lineTo(x - direction[0] * h2 + px * w2, y - direction[1] * h2 + py * w2);
		gc.lineTo(x - direction[0] * h, y - direction[1] * h);
		gc.lineTo(x - direction[0] * h2 - px * w2, y - direction[1] * h2 - py * w2);
		gc.closePath();

	}

	/**
	 * Adds the line segments defined by the {x,y} couples in points array.
	 * @param points An array containing the x,y coordinates of the line segments.
	 */
	public static void polyline(Gc gc, float... points) {
		// Values are read as x,y pairs. A trailing odd value is ignored, but a single value fails
		// on points[1].
		if (points.length == 0)  {
			return;
		}
		gc.moveTo(points[0], points[1]);
		int i = 2;
		while (i + 1 < points.length) {
			// Java evaluates arguments left to right, so this reads x then y and advances i by
			// two.
			gc.lineTo(points[i++], points[i++]);
		}
	}

	/**
	 * Similar to {@link #polyline(Gc, float...)} but draw bevel join on inner joints.
	 * @param bevel The bevel dimension.
	 * @param points An array containing the x,y coordinates of the line segments.
	 */
	public static void beveledPolyline(Gc gc, float bevel, float... points) {
		// Expects an even count of values. The first point is moved to and the last drawn to. Each
		// inner point is replaced by two cut points, one on each adjacent segment.
		float ax = 0, ay = 0;
		float limit = bevel * 2;
		for (int i = 0, j = 1; i < points.length; i += 2, j += 2) {
			boolean i0 = i == 0;
			boolean i1 = i == points.length - 2;
			if (i0) {
				gc.moveTo(points[i], points[j]);
			}
			if (!i0 && !i1) {
				// p0
				float p0x = points[i - 2] - points[i];
				float p0y = points[j - 2] - points[j];
				float len = (float) Math.sqrt(p0x * p0x + p0y * p0y);
				// Each axis is cut bevel along the segment only when that component is at least
				// twice the bevel, otherwise at half the component, so the cuts from both ends of
				// a segment never cross. For example, bevel 2 with segment (10,0) gives (2,0), and
				// with segment (3,0) gives (1.5,0). Coincident points give zero components, which
				// take the halving branch when bevel is positive, so a len of 0 is never divided
				// by.
				ax = Math.abs(p0x) >= limit ? p0x * bevel / len : p0x / 2;
				ay = Math.abs(p0y) >= limit ? p0y * bevel / len : p0y / 2;

				// p1
				p0x = points[i + 2] - points[i];
				p0y = points[j + 2] - points[j];
				len = (float) Math.sqrt(p0x * p0x + p0y * p0y);
				float bx = Math.abs(p0x) >= limit ? p0x * bevel / len : p0x / 2;
				float by = Math.abs(p0y) >= limit ? p0y * bevel / len : p0y / 2;

				// The straight line between the two cut points is the bevel. The corner point
				// itself is never emitted.
				gc.lineTo(points[i] + ax, points[j] + ay);
				gc.lineTo(points[i] + bx, points[j] + by);
			}
			if (i1) {
				gc.lineTo(points[i], points[j]);
			}
		}

	}


	/**
	 * Similar to {@link #polyline(Gc, float...)} but draw rounded join on inner joints.
	 * @param r The rounding radius.
	 * @param points An array containing the x,y coordinates of the line segments.
	 */
	public static void roundedPolyline(Gc gc, float r, float... points) {
		float ax = 0, ay = 0;
		float limit = r * 2;
		for (int i = 0, j = 1; i < points.length; i += 2, j += 2) {
			boolean i0 = i == 0;
			boolean i1 = i == points.length - 2;
			if (i0) {
				gc.moveTo(points[i], points[j]);
			}
			if (!i0 && !i1) {
				// p0
				float p0x = points[i - 2] - points[i];
				float p0y = points[j - 2] - points[j];
				float len = (float) Math.sqrt(p0x * p0x + p0y * p0y);
				// Same cut rule as beveledPolyline, with r in place of the bevel.
				ax = Math.abs(p0x) >= limit ? p0x * r / len : p0x / 2;
				ay = Math.abs(p0y) >= limit ? p0y * r / len : p0y / 2;

				// p1
				p0x = points[i + 2] - points[i];
				p0y = points[j + 2] - points[j];
				len = (float) Math.sqrt(p0x * p0x + p0y * p0y);
				float bx = Math.abs(p0x) >= limit ? p0x * r / len : p0x / 2;
				float by = Math.abs(p0y) >= limit ? p0y * r / len : p0y / 2;

				gc.lineTo(points[i] + ax, points[j] + ay);
				float ex = points[i] + bx;
				float ey = points[j] + by;
				// The original corner is the control point, so the curve is tangent to both
				// segments at the cut points.
				gc.quadTo(points[i], points[j], ex, ey);
			}
			if (i1) {
				gc.lineTo(points[i], points[j]);
			}
		}

	}

}
