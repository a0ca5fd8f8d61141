package com.lanvebex.elorn.ngc;

import java.util.Arrays;

/**
 * Class to declare GC Stroke attributes. This class has a value semantic, GCs
 * use this class to compare with current attributes but do not change it from
 * constructor array given, so you can freely reuse it again and again for many
 * strokers in the same GC.
 */
public class StrokeAttrs {

	/** Flat cap, default. No extra. */
	public static final int CAP_FLAT = 0;
	/** Round cap, the end of the stroke is extended with a rounded stroke with diameter of lineWidth */
	public static final int CAP_ROUND = 1;
	/** Square cap, the end of the stroke is extended with a square shape stroke of width and length lineWidth */
	public static final int CAP_SQUARE = 2;

	/** Miter Join, default. A sharp corner is drawn for each segment join. */
	public static final int JOIN_MITER = 0;
	/** Round Join, Each segment join is smoothed with a circular disc centered at the joint with a diameter of lineWidth. Any shape
	 * existing under this disk is covered by the stroke. */
	public static final int JOIN_ROUND = 1;
	/** Bevel Join, the outer corner of each segment join is cut off by a straight line.
	 */
	public static final int JOIN_BEVEL = 2;

	/** An empty array to reuse for no dash. */
	public static final float[] NO_DASH = new float[0];

	/** 1 dot width stroker, square cap and mitter Joins. */
	public static final StrokeAttrs SQUARE_FINE = new StrokeAttrs(1, CAP_SQUARE, JOIN_MITER);
	/** Bold 3 dots width stroker, square cap and mitter Joins. */
	public static final StrokeAttrs SQUARE_BOLD = new StrokeAttrs(3, CAP_SQUARE, JOIN_MITER);
	/** 1 dot width stroker, round cap and round Joins. */
	public static final StrokeAttrs ROUND_FINE = new StrokeAttrs(1, CAP_ROUND, JOIN_ROUND);
	/** Bold 3 dots width stroker, round cap and round Joins. */
	public static final StrokeAttrs ROUND_BOLD = new StrokeAttrs(3, CAP_ROUND, JOIN_ROUND);

	/** The width use to stroke curve strokes. All stroked shape should use it. */
	public final float lineWidth;
	/** The line cap mode to apply on strokers. */
	public final int lineCap;
	/** The line Join mode to apply on strokers. */
	public final int lineJoin;
	/** The dash list to apply for dashing the stroker. */
	public final float[] dashList;

	public StrokeAttrs(float width, int cap, int join) {
		this.lineWidth = width;
		this.lineCap = cap;
		this.lineJoin = join;
		// Every instance built without dashes shares the same NO_DASH array.
		this.dashList = NO_DASH;
	}

	public StrokeAttrs(float width, int cap, int join, float[] dashes) {
		this.lineWidth = width;
		this.lineCap = cap;
		this.lineJoin = join;
		// The dashes are copied, so later changes to the caller's array do not alter this
		// instance, its equals or its hashCode. A null array throws here.
		int l = dashes.length;
		this.dashList = new float[l];
		System.arraycopy(dashes, 0, this.dashList, 0, l);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		StrokeAttrs that = (StrokeAttrs) o;
		if (this.lineCap != that.lineCap) {
			return false;
		}
		if (this.lineJoin != that.lineJoin) {
			return false;
		}
		// Compared with !=, so 0.0 and -0.0 widths are equal and a NaN width never matches another
		// instance.
		if (that.lineWidth != this.lineWidth) {
			return false;
		}
		if (!Arrays.equals(this.dashList, that.dashList)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// Zero widths hash to 0 so that 0.0 and -0.0, which equals treats as equal, get the same
		// hash.
		int result = (lineWidth != 0 ? Float.floatToIntBits(lineWidth) : 0);
		result = 31 * result + lineCap;
		result = 31 * result + lineJoin;
		// Arrays.hashCode matches the Arrays.equals check in equals.
		result = 31 * result + (dashList != null ? Arrays.hashCode(dashList) : 0);
		return result;
	}
}
