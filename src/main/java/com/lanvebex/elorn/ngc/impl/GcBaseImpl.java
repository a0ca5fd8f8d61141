package com.lanvebex.elorn.ngc.impl;

import com.lanvebex.elorn.ngc.Gc;
import com.lanvebex.elorn.ngc.TextAttrs;

/**
 * Provide default implementation for some functions.
 */
public abstract class GcBaseImpl implements Gc {


	/**
	 * Expressed through transform so that a subclass only has to implement the matrix update once.
	 */
	@Override
	public void translate(float tx, float ty) {
		transform(1.0f, 0.0f, 0.0f, 1.0f, tx, ty);
	}

	@Override
	public void scale(float sx, float sy) {
		transform(sx, 0.0f, 0.0f, sy, 0.0f, 0.0f);
	}

	@Override
	public void rotate(double r) {

		// The matrix below is (cos, sin, -sin, cos).
		float sa = (float) Math.sin(r);
		float ca = (float) Math.cos(r);

		transform(ca, sa, -sa, ca, 0, 0);
	}


	@Override
	public void rect(float x, float y, float dx, float dy) {
		// dx and dy are extents; the far corner is the start corner plus them.
		float ex = x + dx;
		float ey = y + dy;

		moveTo(x, y);
		lineTo(ex, y);
		lineTo(ex, ey);
		lineTo(x, ey);
		// Closing returns the path to (x, y), so no fourth lineTo is needed.
		closePath();
	}

	@Override
	public void roundedRect(float x, float y, float dx, float dy, float r) {
		float ex = x + dx;
		float ey = y + dy;

		// start in the middle of the top edge so that every corner is drawn by an arcTo
		moveTo((x + ex) / 2, y);
		arcTo(ex, y, ex, ey, r);
		arcTo(ex, ey, x, ey, r);
		arcTo(x, ey, x, y, r);
		arcTo(x, y, ex, y, r);
		closePath();
	}

	@Override
	public void text(String str, float x, float y, int color, int halign, TextAttrs attrs) {
		// The shorter overloads forward to the full one, so a subclass only overrides that one.
		text(str, x, y, color, halign, V_ALIGN_BASELINE, 0, attrs);
	}

	@Override
	public void text(String str, float x, float y, int color, TextAttrs attrs) {
		text(str, x, y, color, H_ALIGN_LEFT, V_ALIGN_BASELINE, 0, attrs);
	}

	@Override
	public void setObjectId(String id) {
		// does nothing by default
	}

	@Override
	public void image(String imageId, float x, float y, int halign, int valign) {
		image(imageId, x, y, halign, valign, 0, 0, SCALING_NONE);
	}

}
