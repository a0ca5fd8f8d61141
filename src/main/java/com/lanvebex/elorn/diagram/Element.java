package com.lanvebex.elorn.diagram;

import java.util.List;
import java.util.Objects;

import com.lanvebex.elorn.canvas.BoundedElement;

/**
 * A model object paired with its renderer. Two elements for the same pair are equal, so an element
 * built afresh is found in a list of earlier ones.
 */
public class Element<M> implements BoundedElement {

	public M modelObject;
	public Renderer<M> renderer;

	public Element(M modelObject, Renderer<M> renderer) {
		this.modelObject = modelObject;
		this.renderer = renderer;
	}

	public void hitTesting(int mode, float[] point, float[] detectionRect, List<Element<?>> hits) {
		renderer.hitTesting(modelObject, mode, point, detectionRect, hits);
	}

	@Override
	public void computeBounds(float[] bounds) {
		renderer.computeBounds(modelObject, bounds);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Element)) {
			return false;
		}
		Element<?> other = (Element<?>) o;
		return Objects.equals(modelObject, other.modelObject) && Objects.equals(renderer, other.renderer);
	}

	@Override
	public int hashCode() {
		return Objects.hash(modelObject, renderer);
	}
}
