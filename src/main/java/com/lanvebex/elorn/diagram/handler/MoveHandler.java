package com.lanvebex.elorn.diagram.handler;

import com.lanvebex.elorn.canvas.Canvas;
import com.lanvebex.elorn.diagram.Element;
import com.lanvebex.elorn.diagram.MovingRenderer;
import com.lanvebex.elorn.event.EventListener;
import com.lanvebex.elorn.event.device.MouseEvent;
import com.lanvebex.elorn.event.device.TouchEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for moving elements that are already selected by mouse dragging. The selection decorations are updated during moving.
 * The selected items are selected according to the SelectionHandler.
 *
 */
public class MoveHandler {
	protected Canvas			canvas;
	protected SelectionHandler		selectionHandler;
	/**
	 * Press position, from mouse down or a single touch start, shared by both listeners. Moving
	 * elements keep their offsets from it.
	 */
	protected float[]			clickPoint;
	/**
	 * Elements being dragged. move() and endMove() treat the last entry as the primary one.
	 */
	protected List<MovingElement<?>>	movingElements		= new ArrayList<>();
	protected EventListener<MouseEvent>	mouseListener		= null;
	protected EventListener<TouchEvent>	touchListener;

	/**
	 * Create a move handler. The constructor fixes the selection handler which will be used for gathering selected items. The canvas must be provided by method initCanvas().
	 *
	 * @param selectionHandler
	 *            The selected items are kept by this handler.
	 */
	public MoveHandler(SelectionHandler selectionHandler) {
		this.selectionHandler = selectionHandler;
	}

	/**
	 * Add the handler to a canvas: watch events related to the moving feature.
	 *
	 * @param canvas
	 *            The canvas to add to.
	 */
	public void initCanvas(final Canvas canvas) {
		this.canvas = canvas;
		if (mouseListener != null)
			return;

		// Begin moving on the first move after a mouse down, end on mouse up
		mouseListener = new EventListener<MouseEvent>() {
			// ST_INIT goes to ST_DOWN on press, ST_FIRST_MOVE on the first move, ST_OTHER_MOVE
			// afterwards, and back to ST_INIT on release. Moves in ST_INIT are ignored.
			private int					 state			   = ST_INIT;
			private static final int	ST_INIT	    	   =         0;
			private static final int	ST_DOWN		   		   =         1;
			private static final int	ST_FIRST_MOVE		   =         2;
			private static final int	ST_OTHER_MOVE		   =         3;

			@Override
			public void handle(MouseEvent event) {
				if (event.getType() == MouseEvent.MouseDownType) {
					// A press while a drag is under way does not reset clickPoint.
					if (state == ST_INIT) {
						clickPoint = event.getPosition();
						state = ST_DOWN;
					}
				} else if (event.getType() == MouseEvent.MouseMoveType) {
					switch (state) {
					case ST_DOWN :
						state = ST_FIRST_MOVE;
						// The move starts on the first move rather than on press. A press and
						// release without motion never calls beginMove, and the selection read
						// here is the one left after mouse-down handling.
						beginMove();
						move(event.getPosition());
						// Consumed only when something is moving, so a drag over nothing still
						// reaches other listeners.
						if (movingElements.size() > 0)
							event.consume();
						break;
					case ST_FIRST_MOVE :
					case ST_OTHER_MOVE:
						move(event.getPosition());
						state = ST_OTHER_MOVE;
						if (movingElements.size() > 0)
							event.consume();
						break;
					}
				} else if (event.getType() == MouseEvent.MouseUpType) {
					switch (state) {
					case ST_FIRST_MOVE :
					case ST_OTHER_MOVE:
						// The release position is applied once more so the final position matches
						// the release point.
						move(event.getPosition());
						endMove();
						break;
					}
					// Reset on every release, including one with no move before it.
					state = ST_INIT;
				}

			}
		};
		canvas.getEventSubscriber().addListener(MouseEvent.MouseDownType, mouseListener);
		canvas.getEventSubscriber().addListener(MouseEvent.MouseMoveType, mouseListener);
		canvas.getEventSubscriber().addListener(MouseEvent.MouseUpType, mouseListener);

		touchListener = new EventListener<TouchEvent>() {
			private int					 state			   = ST_INIT;
			private static final int	ST_INIT	    	   =         0;
			private static final int	ST_DOWN		   		   =         1;
			private static final int	ST_FIRST_MOVE		   =         2;
			private static final int	ST_OTHER_MOVE		   =         3;

			@Override
			public void handle(TouchEvent event) {
				// Only events with exactly one touch are handled. Multi-touch events leave the
				// state unchanged.
				if (event.getTouches().length == 1) {
					if (event.getType() == TouchEvent.TouchStartType) {
						if (state == ST_INIT) {
							clickPoint = event.getTouches()[0].getPosition();
							state = ST_DOWN;
						}
					} else if (event.getType() == TouchEvent.TouchMoveType) {
						switch (state) {
						case ST_DOWN :
							state = ST_FIRST_MOVE;
							beginMove();
							move(event.getTouches()[0].getPosition());
							if (movingElements.size() > 0)
								event.consume();
							break;
						case ST_FIRST_MOVE :
						case ST_OTHER_MOVE:
							move(event.getTouches()[0].getPosition());
							state = ST_OTHER_MOVE;
							if (movingElements.size() > 0)
								event.consume();
							break;
						}
					} else if (event.getType() == TouchEvent.TouchEndType) {
						switch (state) {
						case ST_FIRST_MOVE :
						case ST_OTHER_MOVE:
							move(event.getTouches()[0].getPosition());
							endMove();
							break;
						}
						state = ST_INIT;
					}
				}
			}
		};
		canvas.getEventSubscriber().addListener(TouchEvent.TouchStartType, touchListener);
		canvas.getEventSubscriber().addListener(TouchEvent.TouchMoveType, touchListener);
		canvas.getEventSubscriber().addListener(TouchEvent.TouchEndType, touchListener);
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
		canvas.getEventSubscriber().removeListener(MouseEvent.MouseMoveType, mouseListener);
		canvas.getEventSubscriber().removeListener(MouseEvent.MouseUpType, mouseListener);
		canvas.getEventSubscriber().removeListener(TouchEvent.TouchStartType, touchListener);
		canvas.getEventSubscriber().removeListener(TouchEvent.TouchMoveType, touchListener);
		canvas.getEventSubscriber().removeListener(TouchEvent.TouchEndType, touchListener);
		mouseListener = null;
	}

	/**
	 * True when a selection decoration lies under clickPoint or the selection is not empty.
	 * Renderers are not consulted, so beginMove may still move nothing.
	 */
	protected boolean checkSomethingToMove() {
		Element<?> decorationElement = selectionHandler.findElementUnder(selectionHandler.getDecorationLayer(), clickPoint, selectionHandler.detectionRect(clickPoint));
		if (decorationElement != null)
			return true;
		List<Element<?>> selection = selectionHandler.getSelection();
		if (selection.isEmpty())
			return false;
		return true;
	}

	protected void beginMove() {
		movingElements.clear();
		List<Element<?>> selection    		  = selectionHandler.getSelection();
		Element<?> decorationElement = selectionHandler.findElementUnder(selectionHandler.getDecorationLayer(), clickPoint, selectionHandler.detectionRect(clickPoint));
		// A selection decoration under the press takes precedence. If its renderer accepts the
		// move, only that decoration moves and the selection is left alone.
		if (decorationElement != null) {
			if (addToMovingElementsIfAllowedToMove(decorationElement, decorationElement))
				return;
		}
		if (selection.isEmpty())
			return;
		// The last selected element is the primary one. If its renderer cannot move, nothing in
		// the selection moves.
		Element<?> primarySelection = selection.get(selection.size() - 1);
		if (! (primarySelection.renderer instanceof MovingRenderer))
			return;
		// The selection is scanned in order, so the primary, being last, is also added last and
		// gets the primary flag in move() and endMove().
		for (Element<?> selected : selection) {
			addToMovingElementsIfAllowedToMove(selected, primarySelection);
		}
	}

	protected void move(float[] position) {
		int c = movingElements.size();
		for (MovingElement<?> movingElement : movingElements) {
			// c reaches 1 only on the last entry, so only that entry is passed as primary.
			movingElement.move(position[0], position[1], c == 1);
			c--;
		}
		// Selection decorations are rebuilt after each step so they follow the moved elements.
		selectionHandler.updateSelectionDecorations();
	}

	protected void endMove() {
		int c = movingElements.size();
		for (MovingElement<?> movingElement : movingElements) {
			movingElement.endMove(c == 1);
			c--;
		}
		// Cleared so that later moves without a new press move nothing.
		movingElements.clear();
	}

	protected static class MovingElement<M> {
		Element<M>  element;
		float   xOffset;
		float   yOffset;
		MovingRenderer<M>   movingRenderer;

		protected void move(float x, float y, boolean isPrimaryElement) {
			movingRenderer.move(element.modelObject, x + xOffset, y + yOffset, isPrimaryElement);
		}

		protected void endMove(boolean isPrimaryElement) {
			movingRenderer.endMove(element.modelObject, isPrimaryElement);
		}
	}

	protected <M> boolean addToMovingElementsIfAllowedToMove(Element<M> selected, Element<?> primaryCandidate) {
		if (selected.renderer instanceof MovingRenderer) {
			MovingRenderer<M> movingRenderer = (MovingRenderer<M>) selected.renderer;
			if (selected == primaryCandidate || canMoveTogetherWith(selected, primaryCandidate)) {
				MovingElement<M> movingElement = new MovingElement<>();
				movingElement.movingRenderer = movingRenderer;
				movingElement.element = selected;
				// A null position means the renderer refuses to move this object, and it is left
				// out.
				float [] p = movingElement.movingRenderer.beginMove(selected.modelObject, selected == primaryCandidate);
				if (p != null) {
					// The offset keeps the grab distance. With the anchor at (100,50) and the
					// press at (110,60), the offset is (-10,-10), and a pointer at (200,80) then
					// places the anchor at (190,70).
					movingElement.xOffset = p[0] - clickPoint[0];
					movingElement.yOffset = p[1] - clickPoint[1];
					movingElements.add(movingElement);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * This method examines if a given element can be moved together with another element that is set as the primary element. The primary element is the one which is clicked on and is at the end of the list in the selection
	 * handler). When the selection has more than one element, the other elements are scanned in order to get additional elements. The only formally implemented rule here is that two elements having the same renderer can be
	 * moved together.
	 *
	 * @param candidateElement
	 *            An element scanned from the current selection.
	 * @param primaryCandidate
	 *            The element for moving candidateElement with.
	 * @return True if candidateElement can be moved with primaryCandidate.
	 */
	public <M> boolean canMoveTogetherWith(Element<M> candidateElement, Element<?> primaryCandidate) {
		// Renderer instances are compared by reference. Subclasses may override this to change
		// which selected elements follow the primary.
		return candidateElement.renderer == primaryCandidate.renderer;
	}
}
