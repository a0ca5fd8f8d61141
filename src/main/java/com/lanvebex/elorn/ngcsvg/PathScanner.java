/*
 * Parses SVG path data and point lists and replays them as Gc moveTo, lineTo, quadTo, cubicTo and
 * closePath calls. One Scanner, whose whitespace set includes commas, is reset for each string,
 * and the fields carry state between segments: the current point, the subpath start for close, the
 * last control points and the previous command, which smooth curves need for reflection. Relative
 * commands add to the current point, and arcs are converted from endpoint form to a centre-form
 * Arc2D whose segments are forwarded. Because this state lives on the instance, one parse must
 * finish before the next starts on the same object.
 */
package com.lanvebex.elorn.ngcsvg;

import com.lanvebex.elorn.ngc.Gc;

import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.PathIterator;
import java.io.IOException;

public class PathScanner {
	/**
	 * Command letters: interpretPath takes one of these as the new command, and reads any other
	 * character as numbers for the current one.
	 */
	public static final String PATH_OP = "MmLlHhVvCcSsQqTtZzAa";

	/**
	 * Given to the Scanner as its whitespace set, so nextFloat and nextInt skip commas as well as
	 * blanks between numbers.
	 */
	public static final String SEPARATORS = " \t\r\n,";

	protected Scanner scan = new Scanner(SEPARATORS, "");

	/**
	 * Command of the previous segment, read by S, s, T and t to decide whether to reflect the
	 * stored control point.
	 */
	protected char prevop = 0;

	protected char op = 0;

	/**
	 * Start of the current subpath, set by M and m and restored as the current point by Z and z.
	 */
	protected float xf;

	protected float yf;

	/**
	 * Current point in absolute coordinates; relative commands add to it.
	 */
	protected float x;

	protected float y;

	protected float cp1x;

	protected float cp1y;

	/**
	 * Second control point of the last cubic, or the control of the last quadratic; S, s, T and t
	 * reflect it about the current point.
	 */
	protected float cp2x;

	protected float cp2y;

	/**
	 * Arc parameters of the segment being read; xe and ye hold its absolute end point.
	 */
	protected float rx;

	protected float ry;

	protected float xe;

	protected float ye;

	protected float xAxisRotation;

	protected int largeArcFlag;

	protected int sweepFlag;

	/** Ignored */
	@Deprecated
	public PathScanner(String name) {

	}

	public PathScanner() {

	}

	/**
	 * Reads x y pairs: the first starts a subpath and each later pair adds a line. An empty string
	 * or an odd count of numbers makes nextFloat throw NumberFormatException, which is not
	 * converted to IOException here.
	 */
	public void interpretPoints(String points, Gc gc) throws IOException {
		scan.reset(points);
		x = scan.nextFloat();
		y = scan.nextFloat();
		gc.moveTo(x, y);
		scan.acceptAll(SEPARATORS);
		while (scan.hasNext()) {
			x = scan.nextFloat();
			y = scan.nextFloat();
			gc.lineTo(x, y);
			scan.acceptAll(SEPARATORS);
		}
	}

	public void interpretPath(String path, Gc gc) throws IOException {
		try {
			scan.reset(path);
			// Each parse starts at the origin with no command, so numbers before the first command
			// letter reach the default branch and fail.
			yf = xf = y = x = 0;
			op = 0;
			scan.acceptAll(SEPARATORS);
			while (scan.hasNext()) {
				// A command letter starts a new segment; otherwise the numbers repeat the current
				// command.
				if (scan.match(PATH_OP)) {
					prevop = op;
					op = scan.next();
					scan.acceptAll(SEPARATORS);
				} else {
					switch (op) {
					// Extra pairs after a move are lines: M 10 20 30 40 gives moveTo(10, 20) then
					// lineTo(30, 40), and m continues as relative l.
					case 'M':
						prevop = op;
						op = 'L';
						break;
					case 'm':
						prevop = op;
						op = 'l';
						break;
					// A close takes no numbers: they reach the default branch, which throws.
					case 'Z':
					case 'z':
						op = 0;
						break;
					default:
						// A repeat counts as the same command again, so in S 1 2 3 4 5 6 7 8 the
						// second segment still reflects the control point of the first.
						prevop = op;
						break;
					}
				}
				switch (op) {
				case 'A':
					rx = scan.nextFloat();
					ry = scan.nextFloat();
					xAxisRotation = scan.nextFloat();
					largeArcFlag = scan.nextInt();
					sweepFlag = scan.nextInt();
					xe = scan.nextFloat();
					ye = scan.nextFloat();
					// arc emits segments from the current point; its end point then becomes the
					// new current point.
					arc(gc, x, y, rx, ry, xAxisRotation, largeArcFlag,
							sweepFlag, xe, ye);
					x = xe;
					y = ye;
					break;
				case 'C':
					cp1x = scan.nextFloat();
					cp1y = scan.nextFloat();
					cp2x = scan.nextFloat();
					cp2y = scan.nextFloat();
					x = scan.nextFloat();
					y = scan.nextFloat();
					gc.cubicTo(cp1x, cp1y, cp2x, cp2y, x, y);
					break;
				case 'H':
					// H and V change one coordinate and keep the other from the current point.
					x = scan.nextFloat();
					gc.lineTo(x, y);
					break;
				case 'L':
					x = scan.nextFloat();
					y = scan.nextFloat();
					gc.lineTo(x, y);
					break;
				case 'M':
					xf = x = scan.nextFloat();
					yf = y = scan.nextFloat();
					gc.moveTo(x, y);
					break;
				case 'Q':
					cp2x = scan.nextFloat();
					cp2y = scan.nextFloat();
					x = scan.nextFloat();
					y = scan.nextFloat();
					// The control is kept in cp2 so a following T or t can reflect it.
					gc.quadTo(cp2x, cp2y, x, y);
					break;
				case 'S':
					if (prevop == 'C' || prevop == 'c' || prevop == 'S'
							|| prevop == 's') {
						// Reflects the last cubic's second control about the current point: at
						// (10, 10) with cp2 (5, 0), the first control becomes (15, 20). After any
						// other command the first control is the current point itself.
						cp1x = 2.0f * x - cp2x;
						cp1y = 2.0f * y - cp2y;
					} else {
						cp1x = x;
						cp1y = y;
					}
					cp2x = scan.nextFloat();
					cp2y = scan.nextFloat();
					x = scan.nextFloat();
					y = scan.nextFloat();
					gc.cubicTo(cp1x, cp1y, cp2x, cp2y, x, y);
					break;
				case 'T':
					if (prevop == 'Q' || prevop == 'q' || prevop == 'T'
							|| prevop == 't') {
						// Reflects the last quadratic control the same way; after any other
						// command the control equals the current point, which makes the curve
						// straight.
						cp2x = 2.0f * x - cp2x;
						cp2y = 2.0f * y - cp2y;
					} else {
						cp2x = x;
						cp2y = y;
					}
					x = scan.nextFloat();
					y = scan.nextFloat();
					gc.quadTo(cp2x, cp2y, x, y);
					break;
				case 'V':
					y = scan.nextFloat();
					gc.lineTo(x, y);
					break;
				case 'Z':
				case 'z':
					// Closing returns the current point to the subpath start, so relative commands
					// after it measure from there.
					gc.closePath();
					x = xf;
					y = yf;
					break;
				case 'a':
					rx = scan.nextFloat();
					ry = scan.nextFloat();
					xAxisRotation = scan.nextFloat();
					largeArcFlag = scan.nextInt();
					sweepFlag = scan.nextInt();
					// Only the end point is offset by the current point; radii, rotation and flags
					// are taken as given.
					xe = x + scan.nextFloat();
					ye = y + scan.nextFloat();
					arc(gc, x, y, rx, ry, xAxisRotation, largeArcFlag,
							sweepFlag, xe, ye);
					x = xe;
					y = ye;
					break;
				case 'c':
					// Every coordinate in one relative segment is measured from the segment's
					// start, so x and y change only after both controls are read.
					cp1x = x + scan.nextFloat();
					cp1y = y + scan.nextFloat();
					cp2x = x + scan.nextFloat();
					cp2y = y + scan.nextFloat();
					x += scan.nextFloat();
					y += scan.nextFloat();
					gc.cubicTo(cp1x, cp1y, cp2x, cp2y, x, y);
					break;
				case 'h':
					x += scan.nextFloat();
					gc.lineTo(x, y);
					break;
				case 'l':
					x += scan.nextFloat();
					y += scan.nextFloat();
					gc.lineTo(x, y);
					break;
				case 'm':
					xf = x = x + scan.nextFloat();
					yf = y = y + scan.nextFloat();
					gc.moveTo(x, y);
					break;
				case 'q':
					cp2x = x + scan.nextFloat();
					cp2y = y + scan.nextFloat();
					x += scan.nextFloat();
					y += scan.nextFloat();
					gc.quadTo(cp2x, cp2y, x, y);
					break;
				case 's':
					if (prevop == 'C' || prevop == 'c' || prevop == 'S'
							|| prevop == 's') {
						cp1x = 2.0f * x - cp2x;
						cp1y = 2.0f * y - cp2y;
					} else {
						cp1x = x;
						cp1y = y;
					}
					cp2x = x + scan.nextFloat();
					cp2y = y + scan.nextFloat();
					x += scan.nextFloat();
					y += scan.nextFloat();
					gc.cubicTo(cp1x, cp1y, cp2x, cp2y, x, y);
					break;
				case 't':
					if (prevop == 'Q' || prevop == 'q' || prevop == 'T'
							|| prevop == 't') {
						cp2x = 2.0f * x - cp2x;
						cp2y = 2.0f * y - cp2y;
					} else {
						cp2x = x;
						cp2y = y;
					}
					x += scan.nextFloat();
					y += scan.nextFloat();
					gc.quadTo(cp2x, cp2y, x, y);
					break;
				case 'v':
					y += scan.nextFloat();
					gc.lineTo(x, y);
					break;
				default:
					throw new IOException("Error in path syntax");
				}
				// Skipping separators here lets the loop end on trailing blanks.
				scan.acceptAll(SEPARATORS);
			}
		} catch (NumberFormatException nfe) {
			throw new IOException("Error in path syntax");
		}

	}

	/**
	 * Converts an SVG endpoint arc from the current point x0, y0 to the end point x, y into centre
	 * form and forwards its segments to gc.
	 */
	private void arc(Gc gc, float x0, float y0, float rx, float ry,
			float xAxisRotation, int largeArcFlag, int sweepFlag, float x,
			float y) {
		// A zero radius degenerates to a straight line to the end point.
		if (rx == 0.0f || ry == 0.0f) {
			gc.lineTo(x, y);
		} else {
			rx = Math.abs(rx);
			ry = Math.abs(ry);
			// The half-difference vector is rotated by -phi into the ellipse's own axes, giving
			// x1p and y1p.
			double phi = xAxisRotation * Math.PI / 180.0d;
			double cosphi = Math.cos(phi);
			double sinphi = Math.sin(phi);
			double x1 = (x0 - x) / 2.0f;
			double y1 = (y0 - y) / 2.0f;
			double x1p = (cosphi * x1 + sinphi * y1);
			double y1p = (-sinphi * x1 + cosphi * y1);
			double rxs = rx * rx;
			double rys = ry * ry;
			double x1ps = x1p * x1p;
			double y1ps = y1p * y1p;
			// cr above 1 means the radii are too small for the ellipse to reach both points, so
			// both are scaled by sqrt(cr), the smallest factor that fits.
			double cr = x1ps / rxs + y1ps / rys;
			if (cr > 1) {
				rx = (float) Math.sqrt(cr) * rx;
				rxs = rx * rx;
				ry = (float) Math.sqrt(cr) * ry;
				rys = ry * ry;
			}

			// cp scales the centre's offset from the midpoint, and its sign picks which of the two
			// possible centres is used. From (0, 0) to (2, 0) with radius 1, x1p is -1 and y1p 0,
			// the numerator is 0 and the centre is the midpoint (1, 0).
			double cp = Math.sqrt(Math.abs((rxs * rys - rxs * y1ps - rys
					* x1ps)
					/ (rxs * y1ps + rys * x1ps)));
			if (largeArcFlag == sweepFlag) {
				cp = -cp;
			}
			double cxp = cp * rx * y1p / ry;
			double cyp = cp * (-ry) * x1p / rx;

			// The centre is rotated back by phi and moved by the midpoint of the two end points.
			float cx = (float) (cosphi * cxp - sinphi * cyp + (x0 + x) / 2.0f);
			float cy = (float) (sinphi * cxp + cosphi * cyp + (y0 + y) / 2.0f);

			// angle between the x axis and the start vector
			double theta = 1.0d;
			double thetay = 0.0d;
			double zeta = (x1p - cxp) / rx;
			double zetay = (y1p - cyp) / ry;
			int sign = 1;
			// The sign of the cross product gives the direction, since acos alone only yields 0 to
			// π.
			if (theta * zetay - thetay * zeta < 0) {
				sign = -1;
			}
			double csd = (theta * zeta + thetay * zetay)
					/ (Math.sqrt(theta * theta + thetay * thetay) * Math
							.sqrt(zeta * zeta + zetay * zetay));
			// Rounding can push the cosine just outside -1..1, where acos returns NaN, so it is
			// clamped.
			if (csd > 1.0d) {
				csd = 1.0d;
			}
			if (csd < -1.0d) {
				csd = -1.0d;
			}
			float startAngle = (float) sign * (float) Math.acos(csd);

			// angle between the start vector and the end vector
			theta = (x1p - cxp) / rx;
			thetay = (y1p - cyp) / ry;
			zeta = (-x1p - cxp) / rx;
			zetay = (-y1p - cyp) / ry;
			sign = 1;
			if (theta * zetay - thetay * zeta < 0) {
				sign = -1;
			}
			csd = (theta * zeta + thetay * zetay)
					/ (Math.sqrt(theta * theta + thetay * thetay) * Math
							.sqrt(zeta * zeta + zetay * zetay));
			if (csd > 1.0d) {
				csd = 1.0d;
			}
			if (csd < -1.0d) {
				csd = -1.0d;
			}
			float sweepAngle = (float) sign * (float) Math.acos(csd);

			// In the example above the start angle is π and the sweep π; flag 0 turns the sweep
			// into -π and flag 1 keeps it, so for flags 0 and 1 the sweep's sign follows the flag.
			if (sweepFlag == 0 && sweepAngle > 0) {
				sweepAngle = (float) (sweepAngle - 2.0d * Math.PI);
			} else if (sweepFlag == 1 && sweepAngle < 0) {
				sweepAngle = (float) (sweepAngle + 2.0d * Math.PI);
			}

			// Arc2D takes degrees in the opposite rotation sense to these angles, hence the
			// negation; the ellipse is built unrotated around the centre, and the rotation is
			// applied while iterating.
			Arc2D arc = new Arc2D.Float(cx - rx, cy - ry, 2 * rx, 2 * ry,
					(float) Math.toDegrees(-startAngle), (float) Math
							.toDegrees(-sweepAngle), Arc2D.OPEN);
			AffineTransform transform = null;
			if (phi != 0.0) {
				transform = new AffineTransform();
				transform.rotate(phi, cx, cy);
			}
			PathIterator pi = arc.getPathIterator(transform);
			float[] coords = new float[6];
			// The iterator's opening SEG_MOVETO falls to the default branch, so the arc continues
			// the current subpath.
			while (!pi.isDone()) {
				switch (pi.currentSegment(coords)) {
				case PathIterator.SEG_LINETO:
					gc.lineTo(coords[0], coords[1]);
					break;
				case PathIterator.SEG_QUADTO:
					gc.quadTo(coords[0], coords[1], coords[2], coords[3]);
					break;
				case PathIterator.SEG_CUBICTO:
					gc.cubicTo(coords[0], coords[1], coords[2], coords[3],
							coords[4], coords[5]);
					break;
				case PathIterator.SEG_CLOSE:
					gc.closePath();
					break;
				default:
					break;
				}
				pi.next();
			}
		}
	}
}
