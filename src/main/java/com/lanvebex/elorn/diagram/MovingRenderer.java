package com.lanvebex.elorn.diagram;

/**
 * Renderer moving its model objects.
 */
public interface MovingRenderer<M> extends Renderer<M> {

	/**
	 * @return the anchor point {x,y} of the move, or null to refuse it.
	 */
	float[] beginMove(M modelObject, boolean primary);

	/**
	 * Moves the anchor point to (x,y).
	 */
	void move(M modelObject, float x, float y, boolean primary);

	void endMove(M modelObject, boolean primary);
}
