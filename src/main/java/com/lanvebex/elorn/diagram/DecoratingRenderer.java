package com.lanvebex.elorn.diagram;

import java.util.List;

/**
 * Renderer giving decoration elements (selection handles, hover highlights) for its model objects.
 */
public interface DecoratingRenderer<M> extends Renderer<M> {

	/**
	 * Appends the decorations of modelObject for the given detection mode to out.
	 */
	void getDecorations(M modelObject, int mode, List<Element<?>> out);
}
