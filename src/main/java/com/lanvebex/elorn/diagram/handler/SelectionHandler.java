package com.lanvebex.elorn.diagram.handler;

import com.lanvebex.elorn.canvas.Canvas;
import com.lanvebex.elorn.diagram.DecoratingRenderer;
import com.lanvebex.elorn.diagram.Element;
import com.lanvebex.elorn.diagram.Renderer;
import com.lanvebex.elorn.diagram.SelectingRenderer;
import com.lanvebex.elorn.event.EventListener;
import com.lanvebex.elorn.event.device.MouseEvent;
import com.lanvebex.elorn.event.device.TouchEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * This class maintains a list of decorations for selection. The decorator have to implement DecoratingRenderer and declare support for mode Renderer.DETECT_MODE_SELECTION.
 * The root element is hit tested and the elements under the mouse cursor is added to the selection. Also the decorating elements are hit tested and if some elements are hit tested then
 * a click inside a decorating element is considered. In single select mode, the method SelectionHandler.defaultHandlingSingleMode(float point[], Element&lt;?&gt;hitElement) is invoked.
 * In multiple select mode, the method SelectionHandler.defaultHandlingMultipleMode(float point[], Element&lt;?&gt;hitElement) is invoked. If the hit element's renderer is an instance of
 * SelectingRenderer it will handle the click and if the element has been processed neither defaultHandlingSingleMode nor defaultHandlingMultipleMode is invoked.
 *
 */
public class SelectionHandler {
	/**
	 * This constant is the distance in device pixel between the point representing a position and the bounding rectangle of the cursor used for hit testing.
	 */
	public static final int	 DETECTION_RADIUS = 3;
	protected Canvas	 	 canvas;
	// The root element containing all the diagram
	protected Element<?>		 rootElement;
	/**
	 * An ordered list whose last element is the primary selection. getSelection returns this live
	 * list.
	 */
	protected List<Element<?>>	 selection		 = new ArrayList<>();
	// The decoration layer for selection items
	protected List<Element<?>>	 decorationLayer = new ArrayList<>();
	protected EventListener<MouseEvent>  mouseListener	 = null;
	protected EventListener<TouchEvent>  touchListener;	

	/**
	 * @return the current list of selected elements.
	 */
	public List<Element<?>> getSelection() {
		return selection;
	}

	/**
	 * @return the list of elements for decorating selected items.
	 */
	public List<Element<?>> getDecorationLayer() {
		return decorationLayer;
	}

	/**
	 * Set a new selection list. All existing selection are removed. This action triggers the redrawing of all previously selected elements and the redrawing of new elements.
	 *
	 * @param newSelection
	 *            a list of elements to be tied after selected elements are reset. The list instance is copied into an internal list.
	 */
	public void setSelection(List<Element<?>> newSelection) {
		// Old elements are invalidated before clearing and new ones after copying, so both areas
		// are redrawn.
		canvas.invalidate(selection);
		selection.clear();
		selection.addAll(newSelection);
		canvas.invalidate(selection);
		updateSelectionDecorations();
	}

	public Element<?> getPrimarySelection() {
		int s = selection.size();
		// null when nothing is selected.
		return s > 0 ? selection.get(s - 1) : null;
	}

	/**
	 * @param rootElement
	 *            The root element containing all the diagram.
	 */
	public void setRoot(Element<?> rootElement) {
		this.rootElement = rootElement;
	}

	/**
	 * Add the handler to a canvas: watch events related to the selection feature.
	 *
	 * @param canvas
	 *            The canvas to add to.
	 */
	public void initCanvas(final Canvas canvas) {
		this.canvas = canvas;
		if (mouseListener != null)
			return;

		mouseListener = new EventListener<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) throws Exception {
				// Only the main and secondary buttons select. Holding shift switches to multiple
				// (toggle) mode.
				if (event.getButton() == MouseEvent.Button.main || event.getButton() == MouseEvent.Button.secondary) {
					boolean multiple = event.getShiftKey();
					select(event.getPosition(), multiple);
					// Consumed whenever anything is selected afterwards, even when the click kept
					// the previous selection.
					if (selection.size() > 0)
						event.consume();
				}
			}
		};
		canvas.getEventSubscriber().addListener(MouseEvent.MouseDownType, mouseListener);
		
		touchListener = new EventListener<TouchEvent>() {
			@Override
			public void handle(TouchEvent event) throws Exception {
				// Single-touch presses select in single mode only; touch has no multiple mode.
				if (event.getTouches().length == 1) {					
					select(event.getTouches()[0].getPosition(), false);
					if (selection.size() > 0)
						event.consume();
				}
			}
		};
		canvas.getEventSubscriber().addListener(TouchEvent.TouchStartType, touchListener);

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
		canvas.getEventSubscriber().removeListener(MouseEvent.MouseDownType, mouseListener);
		canvas.getEventSubscriber().removeListener(TouchEvent.TouchStartType, touchListener);
		mouseListener = null;
	}

	/**
	 * Determine if the given (modelObject, renderer) pair matches an element in the selection list.
	 */
	public final <M> boolean isSelected(M modelObject, Renderer<M> renderer) {
		for (Element<?> element : selection) {
			// Matches by equals on both the model object and the renderer, not by element
			// identity. A separately built element for the same pair therefore counts as selected.
			if (element.modelObject.equals(modelObject) && element.renderer.equals(renderer))
				return true;
		}
		return false;
	}

	/**
	 * Find an element under a given position i.e. due to mouse detection under the cursor (which changes according to the canvas transformation).
	 *
	 * @param point
	 *            A point where the hit testing is done (position of mouse cursor for instance).
	 * @param detectionRect
	 *            Rectangle (left, top, right, bottom) corresponding to the detection cursor. The detection rectangle must have been be transformed by the inverse transformation used in the target rendering.
	 * @return The element under the given pixel or null if no element. If there is one or more elements in the position, the last element in the coordinate system is returned (elements are assumed to be specified
	 *         in ascending z-order).
	 */
	public final Element<?> findElementUnderRoot(float[] point, float[] detectionRect) {
		return findElementUnder(rootElement, point, detectionRect);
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
		List<Element<?>> tmpHit = new ArrayList<>();
		// Mode 0 hit test. The last hit collected is the topmost, given ascending z-order.
		rootElement.hitTesting(Renderer.DETECT_MODE_SELECTION, position, detectionRect, tmpHit);
		int hc = tmpHit.size();
		if (hc > 0)
			return tmpHit.get(hc - 1);
		return null;
	}

	/**
	 * The first layer element with any hit wins, and the last of its hits is returned. An empty
	 * layer gives null.
	 */
	public final Element<?> findElementUnder(List<Element<?>> layer, float[] point, float[] detectionRect) {
		List<Element<?>> tmpHit = new ArrayList<>();
		for (Element<?> element : layer) {
			tmpHit.clear();
			element.hitTesting(Renderer.DETECT_MODE_SELECTION, point, detectionRect, tmpHit);
			int hc = tmpHit.size();
			if (hc > 0)
				return tmpHit.get(hc - 1);
		}
		return null;
	}

	/**
	 * @return A rectangle (left, top, right, bottom) corresponding to a square of 6x6 device pixel under the given position.
	 */
	public float[] detectionRect(float[] position) {
		float trsfMatrix[] = canvas.getTransformation();
		// Half-width in element space. With trsfMatrix[0]=2 and trsfMatrix[1]=0 it is 3/2 = 1.5,
		// so the square spans 3 units around the point.
		float width = DETECTION_RADIUS / (float) Math.hypot(trsfMatrix[0], trsfMatrix[1]);
		return new float[] {
			position[0] - width,
			position[1] - width,
			position[0] + width,
			position[1] + width
		};
	}

	public void updateSelectionDecorations() {
		// Decorations are rebuilt from scratch in selection order. The old ones are invalidated
		// before clearing and the new ones after being collected.
		canvas.invalidate(decorationLayer);
		decorationLayer.clear();
		for (Element<?> selectedItem : selection) {
			getDecorations(selectedItem, Renderer.DETECT_MODE_SELECTION, decorationLayer);
		}
		canvas.invalidate(decorationLayer);
	}

	private static <M> void getDecorations(Element<M> element, int mode, List<Element<?>> selectionDecorationLayer) {
		if (element.renderer instanceof DecoratingRenderer) {
			DecoratingRenderer<M> renderer = (DecoratingRenderer<M>) element.renderer;
			renderer.getDecorations(element.modelObject, mode, selectionDecorationLayer);
		}
	}

	@SuppressWarnings ("unchecked")
	private <M> boolean handlingBySelectingRenderer(Element<M> hitManaged, float x, float y) {
		if (hitManaged == null)
			return false;
		if (hitManaged.renderer instanceof SelectingRenderer) {
			SelectingRenderer<M> selector = (SelectingRenderer<M>) hitManaged.renderer;
			// true means the renderer took the click, and the default selection handling is
			// skipped.
			if (selector.select(hitManaged.modelObject, x, y))
				return true;
		}
		return false;
	}

	/**
	 * This method is invoked when no item managed by a selecting renderer has been hit. Select and deselect elements in the single mode.
	 *
	 * @param point
	 *            The point under the mouse cursor
	 * @param hitElement
	 *            The element under the point.
	 */
	protected void defaultHandlingSingleMode(float[] point, Element<?> hitElement) {
		if (hitElement == null) {
			// A click on empty space clears the whole selection.
			canvas.invalidate(selection);
			selection.clear();
			updateSelectionDecorations();
			selectionChanged(point);
			return;
		}
		int i = selection.indexOf(hitElement);
		// The set of selected elements does not change on this path, so nothing is invalidated and
		// decorations are not rebuilt.
		if (i != -1) {
			// Already selected: make it the primary selection
			selection.add(selection.remove(i));
			selectionChanged(point);
			return;
		}
		// The hit element replaces the selection. The previous elements are invalidated before the
		// list is cleared.
		canvas.invalidate(selection);
		selection.clear();
		selection.add(hitElement);
		canvas.invalidate(hitElement);
		updateSelectionDecorations();
		selectionChanged(point);
	}

	/**
	 * This method is invoked when no item managed by a selecting renderer has been hit. Select and deselect elements in the multiple mode, keeping the previous selected items.
	 *
	 * @param point
	 *            The point under the mouse cursor
	 * @param hitElement
	 *            The element under the point.
	 */
	protected void defaultHandlingMultipleMode(float[] point, Element<?> hitElement) {
		// In multiple mode a click on empty space keeps the selection.
		if (hitElement == null)
			return;
		// Toggles the hit element: a selected one is removed, and any other is appended and
		// becomes primary.
		int i = selection.indexOf(hitElement);
		if (i != -1)
			selection.remove(i);
		else
			selection.add(hitElement);
		canvas.invalidate(hitElement);
		updateSelectionDecorations();
		selectionChanged(point);
	}

	/**
	 * This method is invoked when the selection has changed by the default single or multiple mode handling.
	 */
	protected void selectionChanged(float []point) {
	}

	/**
	 * Try to select elements at the given position.
	 */
	public void select(float[] point, boolean multipleSelectMode) {
		float detectionRect[] = detectionRect(point);
		// Decorations are tested before the diagram, so a click on a decoration never changes the
		// selection, whatever its renderer returns.
		Element<?> activeDecoration = findElementUnder(decorationLayer, point, detectionRect);
		if (activeDecoration != null) {
			handlingBySelectingRenderer(activeDecoration, point[0], point[1]);
			return;
		} else {
			Element<?> hitElement = findElementUnderRoot(point, detectionRect);
			// hitElement may be null here. handlingBySelectingRenderer then returns false, and the
			// default handling receives null.
			if (handlingBySelectingRenderer(hitElement, point[0], point[1]))
				return;
			// selectionChanged is only called from the default handlers. It is not called after a
			// selecting renderer takes the click, nor from setSelection.
			if (multipleSelectMode)
				defaultHandlingMultipleMode(point, hitElement);
			else
				defaultHandlingSingleMode(point, hitElement);
		}

	}
}
