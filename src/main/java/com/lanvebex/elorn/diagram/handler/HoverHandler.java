package com.lanvebex.elorn.diagram.handler;

import com.lanvebex.elorn.canvas.Canvas;
import com.lanvebex.elorn.diagram.CursorChangerRenderer;
import com.lanvebex.elorn.diagram.DecoratingRenderer;
import com.lanvebex.elorn.diagram.Element;
import com.lanvebex.elorn.diagram.Renderer;
import com.lanvebex.elorn.event.EventListener;
import com.lanvebex.elorn.event.device.MouseEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * This class maintains a list of decorations for elements that are under the mouse cursor. The decorator have to implement DecoratingRenderer and declare support for mode Renderer.DETECT_MODE_HOVERING. When the mouse is moving,
 * the handler will first clean up the previous list of decorations and add the new ones according to the element that is under the mouse cursor. The list of decorator is called a layer. In addition to the hover layer,
 * more layers can be added. The mouse cursor is also updated according to the element that is under the mouse cursor. The element must implement CursorChangerRenderer
 * interface.
 *
 */
public class HoverHandler {
	protected Canvas				canvas;
	// The root element containing all the diagram
	protected Element<?>			rootElement;
	protected EventListener<MouseEvent>	mouseListener	= null;
	// The decoration layer for hovered items
	protected List<Element<?>>		decorationLayer	= new ArrayList<>();
	protected List<List<Element<?>>>	layers		= new ArrayList<>();
	/**
	 * Last cursor id sent to the canvas. It starts at 0, the default, so setCursor is not called
	 * until a different cursor is wanted.
	 */
	protected int				currentCursorId	= 0;

	/**
	 * @param rootElement
	 *            The root element containing all the diagram.
	 */
	public void setRoot(Element<?> rootElement) {
		this.rootElement = rootElement;
	}

	/**
	 * Add the handler to a canvas: watch events related to the hovering feature.
	 *
	 * @param canvas
	 *            The canvas to add to.
	 */
	public void initCanvas(final Canvas canvas) {
		this.canvas = canvas;
		// A second call only switches the canvas field. The listener stays registered on the
		// canvas it was first added to.
		if (mouseListener != null)
			return;

		mouseListener = new EventListener<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				if (event.getType() == MouseEvent.MouseMoveType) {
					float pt[] = event.getPosition();
					float detectionRect[] = detectionRect(pt);
					int currentCursor = -1;
					// Start for the topmost layer and go down to the rootElement
					for (int l = layers.size() - 1; l >= 0; l--) {
						// Layers are scanned from the last added (topmost) down. The first layer
						// element that yields a cursor other than -1 stops the scan.
						List<Element<?>> layer = layers.get(l);
						Element<?> layerElement = findElementUnder(layer, pt, detectionRect);
						if (layerElement != null && layerElement.renderer instanceof CursorChangerRenderer) {
							@SuppressWarnings("unchecked")
							int cid = invokeGetCursor((Element<Object>) layerElement, pt);
							if (cid != -1) {
								currentCursor = cid;
								break;
							}
						}
					}
					// Now the rootElement
					if (rootElement != null) {
						// A cursor from the root hit is used only when no layer gave one.
						Element<?> targetElement = findElementUnder(rootElement, pt, detectionRect);
						if (targetElement != null && targetElement.renderer instanceof CursorChangerRenderer) {
							@SuppressWarnings("unchecked")
							int cid = invokeGetCursor((Element<Object>) targetElement, pt);
							if (cid != -1 && currentCursor == -1)
								currentCursor = cid;
						}
						// This runs on every move while a root is set, even if the hovered element
						// is unchanged. A null target empties the hover decorations.
						updateHoverDecorations(targetElement);
					}
					// Change the cursor if different, falling back to the default cursor
					if (currentCursor == -1)
						currentCursor = 0;
					// setCursor is only called when the id changes. By this point -1 (no
					// preference) has already been mapped to the default 0.
					if (currentCursor != currentCursorId) {
						currentCursorId = currentCursor;
						HoverHandler.this.canvas.setCursor(currentCursorId);
					}
				}
			}
		};
		canvas.getEventSubscriber().addListener(MouseEvent.MouseMoveType, mouseListener);
	}

	/**
	 * Remove the handler from a given canvas.
	 *
	 * @param canvas
	 *            The canvas to remove from.
	 */
	public void removeFromCanvas(Canvas canvas) {
		if (mouseListener == null)
			return;
		canvas.getEventSubscriber().removeListener(MouseEvent.MouseMoveType, mouseListener);
		// Cleared so that a later initCanvas registers a new listener instead of returning early.
		mouseListener = null;
	}

	/**
	 * Append a layer of elements which will decorate other elements. The topmost layer is the last added. The given list is kept by reference.
	 *
	 * @param layer
	 *            A list of elements that will be used for decorating other elements after hovering.
	 */
	public void addLayer(List<Element<?>> layer) {
		// The list is kept by reference, so elements the caller adds or removes are seen on the
		// next mouse move.
		layers.add(layer);
	}

	/**
	 * Find an element under a given rectangle e.g. due to mouse detection under the cursor (which changes according to the canvas transformation).
	 *
	 * @param layer
	 *            The list of root elements
	 * @param point
	 *            A point where the hit testing is done (position of mouse cursor for instance).
	 * @param detectionRect
	 *            Rectangle (left, top, right, bottom) corresponding to the detection cursor. The detection rectangle must have been be transformed by the inverse transformation used in the target rendering.
	 * @return The element under the given rectangle or null if no element. If there is one or more elements under the rectangle, the last element in the coordinate system is returned.
	 */
	public final Element<?> findElementUnder(List<Element<?>> layer, float[] point, float[] detectionRect) {
		// One hit list is reused and cleared before each element, so hits from an earlier element
		// never reach the result.
		List<Element<?>> tmpHit = new ArrayList<>();
		for (Element<?> element : layer) {
			tmpHit.clear();
			// The first layer element with any hit wins, in list order, and the last of its hits
			// is returned. An empty layer gives null.
			element.hitTesting(Renderer.DETECT_MODE_HOVERING, point, detectionRect, tmpHit);
			int hc = tmpHit.size();
			if (hc > 0)
				return tmpHit.get(hc - 1);
		}
		return null;
	}

	/**
	 * @return A rectangle (left, top, right, bottom) corresponding to a square of 6x6 device pixel under the given position and transformed into element space.
	 */
	public float[] detectionRect(float[] position) {
		float trsfMatrix[] = canvas.getTransformation();
		// Half-width of the detection square in element space: 3 device pixels divided by the
		// scale read from the transformation. With trsfMatrix[0]=2 and trsfMatrix[1]=0, width is
		// 1.5, giving a square 3 units wide around the point.
		float width = 3f / (float) Math.hypot(trsfMatrix[0], trsfMatrix[1]);
		return new float[] {
			position[0] - width,
			position[1] - width,
			position[0] + width,
			position[1] + width
		};
	}

	private static <M> int invokeGetCursor(Element<M> element, float point[]) {
		if (element.renderer instanceof CursorChangerRenderer) {
			CursorChangerRenderer<M> renderer = (CursorChangerRenderer<M>) element.renderer;
			return renderer.getCursor(element.modelObject, point);
		}
		// -1 means no cursor from this element, and the move listener treats it as no preference.
		return -1;
	}

	/**
	 * Compute the decoration layer from the given element. If element is null, the decoration layer is emptied.
	 *
	 * @param hitElement
	 *            The element under the hovered point.
	 */
	public void updateHoverDecorations(Element<?> hitElement) {
		// The old decorations are invalidated before clearing so their area is redrawn, and the
		// new ones are invalidated after filling.
		canvas.invalidate(decorationLayer);
		decorationLayer.clear();
		if (hitElement != null) {
			// Mode 1 is passed here and in this class's hit tests, while SelectionHandler uses 0.
			getDecorations(hitElement, Renderer.DETECT_MODE_HOVERING, decorationLayer);
			canvas.invalidate(decorationLayer);
		}
	}

	private static <M> void getDecorations(Element<M> element, int mode, List<Element<?>> decorationLayer) {
		if (element.renderer instanceof DecoratingRenderer) {
			DecoratingRenderer<M> renderer = (DecoratingRenderer<M>) element.renderer;
			renderer.getDecorations(element.modelObject, mode, decorationLayer);
		}
	}

	/**
	 * Finds the element under a given position.
	 * 
	 * @param rootElement
	 *            The root element.
	 * @param position
	 *            The position.
	 * @param detectionRect
	 *            Rectangle (left, top, right, bottom) corresponding to the detection cursor. The detection rectangle must have been be transformed by the inverse transformation used in the target rendering.
	 * @return The element under a given position.
	 */
	public final Element<?> findElementUnder(Element<?> rootElement, float[] position, float[] detectionRect) {
		// Mode 1 hit test. The last hit collected is returned, or null when nothing is hit.
		List<Element<?>> tmpHit = new ArrayList<>();
		rootElement.hitTesting(Renderer.DETECT_MODE_HOVERING, position, detectionRect, tmpHit);
		int hc = tmpHit.size();
		if (hc > 0)
			return tmpHit.get(hc - 1);
		return null;
	}

	/**
	 * Return the list of hover decoration elements.
	 */
	public List<Element<?>> getDecorationLayer() {
		return decorationLayer;
	}
}
