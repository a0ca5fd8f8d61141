package com.lanvebex.elorn.ngcsvg;

/**
 * A rectangle given by its origin and size, as in the SVG viewBox and viewport.
 */
public class SvgRectangle {
	public float x;
	public float y;
	public float width;
	public float height;

	public SvgRectangle(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
