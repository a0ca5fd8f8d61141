package com.lanvebex.elorn.diagram;

import java.util.List;

/**
 * Renders model objects of type M: hit testing and bounds.
 */
public interface Renderer<M> {

	/** Hit testing for selecting elements. */
	int DETECT_MODE_SELECTION = 0;
	/** Hit testing for elements under the mouse cursor. */
	int DETECT_MODE_HOVERING = 1;

	/**
	 * Appends the elements of modelObject hit by the detection rectangle around point to hits, in
	 * ascending z-order so that the last one is the topmost.
	 */
	void hitTesting(M modelObject, int mode, float[] point, float[] detectionRect, List<Element<?>> hits);

	/**
	 * @param bounds an array of four floats to be filled with {xmin,ymin,xmax,ymax}
	 */
	void computeBounds(M modelObject, float[] bounds);
}
