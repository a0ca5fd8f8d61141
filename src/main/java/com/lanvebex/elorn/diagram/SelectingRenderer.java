package com.lanvebex.elorn.diagram;

/**
 * Renderer handling clicks on its model objects itself.
 */
public interface SelectingRenderer<M> extends Renderer<M> {

	/**
	 * @return true when the click has been taken, so the default selection handling is skipped.
	 */
	boolean select(M modelObject, float x, float y);
}
