package com.lanvebex.elorn.diagram;

/**
 * Renderer choosing the mouse cursor over its model objects.
 */
public interface CursorChangerRenderer<M> extends Renderer<M> {

	/**
	 * @return the cursor id, or -1 for no preference.
	 */
	int getCursor(M modelObject, float[] point);
}
