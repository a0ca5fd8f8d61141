/*
 * Renders an SVG DOM onto the Gc passed to the constructor, after parsing text, a stream or a file
 * with a shared namespace-aware factory. display indexes every element by id, gathers all style
 * sheets, builds a root SvgRenderingContext and hands it to displayElement. displayElement
 * dispatches on the local name: grouping elements recurse through displayGroup, and shapes append
 * path segments and then call fill and stroke. Drawing goes through a CompositeGc that also feeds
 * gcBounds, whose path bounds and transform fill reads and whose overall bounds getViewPort and
 * getBounds report. elementsById resolves use, fill and clip-path references, and
 * referencesInProgress stops a use or pattern from re-entering an element it is already rendering.
 */
package com.lanvebex.elorn.ngcsvg;

import com.lanvebex.doelan.css.CssParser;
import com.lanvebex.doelan.css.CssStyleDeclaration;
import com.lanvebex.doelan.css.CssStyleSheet;
import com.lanvebex.doelan.parsing.ParserInput;
import com.lanvebex.doelan.parsing.StringParserInput;
import com.lanvebex.elorn.geometry.Geometry;
import com.lanvebex.elorn.geometry.Transformation;
import com.lanvebex.elorn.imagemisc.BaseImageResolver;
import com.lanvebex.elorn.ngc.CompositeGc;
import com.lanvebex.elorn.ngc.Gc;
import com.lanvebex.elorn.ngc.GcBounds;
import com.lanvebex.elorn.ngc.ImageInfo;
import com.lanvebex.elorn.ngc.ImageResolver;
import com.lanvebex.elorn.ngc.PathBuilder;
import com.lanvebex.elorn.ngc.StrokeAttrs;
import com.lanvebex.elorn.ngc.TextAttrsFamilies;
import com.lanvebex.elorn.ngcawt.AwtTextMetric;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Basic SVG renderer. Iterates through document elements and renders
 * each one according to its type.
 */
public class SvgRenderer {
	/**
	 * Attributes count as SVG when they have this namespace or none at all, as tested by isSvg.
	 */
	protected static final String SVG_NAMESPACE = "http://www.w3.org/2000/svg";
	/**
	 * Shared by every renderer and configured once in the static block; each readAndDisplay asks
	 * it for a fresh DocumentBuilder.
	 */
	protected static DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
	/**
	 * Receives the same calls as the caller's target through the CompositeGc. fill reads its path
	 * bounds and current transform, and getViewPort and getBounds read its accumulated bounds.
	 */
	protected GcBounds gcBounds;
	protected CompositeGc gc;
	protected TransformScanner trScanner = new TransformScanner();
	protected ImageResolver imageResolver;
	/**
	 * Filled by indexElementsById on each display; looked up by use href, by fill url(#id) and by
	 * clip-path url(#id).
	 */
	protected Map<String, Element> elementsById = new HashMap<>();
	/**
	 * Elements currently being expanded through use or a pattern fill. Set.add returns false for
	 * an element already present, so a reference that leads back to itself is skipped instead of
	 * recursing without end.
	 */
	private final Set<Element> referencesInProgress = new HashSet<>();
	/**
	 * Also handed to gcBounds, so text advance in displayText and text bounds come from the same
	 * measurements.
	 */
	protected AwtTextMetric textMetric = new AwtTextMetric();
	/**
	 * Context of the element last passed to display(Element); it stays null until then, which
	 * getViewPort and getBounds check.
	 */
	protected SvgRenderingContext rootctx;
	/**
	 * False only until the first svg element starts rendering. Only nested svg elements are then
	 * clipped and mapped from viewBox to viewport.
	 */
	protected boolean embeddedSvg;

	static {
		// Namespace awareness is required because every switch here uses getLocalName, which a
		// non-namespace-aware parser leaves null. External DTDs and external entities are turned
		// off, so parsing never fetches outside resources.
		try {
			domFactory.setNamespaceAware(true);
			domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// A failing feature is only printed; the factory keeps whichever settings were applied
			// before the failure.
			e.printStackTrace();
		}
	}

	/**
	 * Creates renderer to render on {@link Gc context} \\
	 * The default image resolver is {@link BaseImageResolver}
	 * @param gc context to render
	 */
	public SvgRenderer(Gc gc) {
		this(gc, new BaseImageResolver());
	}

	/**
	 *
	 * Creates renderer to render on {@link Gc context} \\
	 * The default image resolver is {@link BaseImageResolver}
	 * @param gc context to render
	 * @param imageResolver image resolver to retrieve image loading informations
	 */
	public SvgRenderer(Gc gc, ImageResolver imageResolver) {
		// gcBounds is given the same image resolver as this renderer, so image sizes in the bounds
		// match those used by displayImage.
		this.gcBounds = new GcBounds(textMetric);
		this.gcBounds.setImageResolver(imageResolver);
		this.gc = new CompositeGc(gc, gcBounds);
		this.imageResolver = imageResolver;
	}

	/**
	 * Renders the svg document contained by the document element
	 * @param document svg document to display
	 * @throws IOException raised by {@link Gc}
	 */
	public void display(Document document) throws IOException {
		display(document.getDocumentElement());
	}

	/**
	 * <p>Renders the element, typically an &lt;svg&gt; element.</p>
	 * 
	 * @param element &lt;svg&gt; element to display
	 * @throws IOException raised by {@link Gc}
	 */
	public void display(Element element) throws IOException {
		// Ids and styles are gathered from the whole owner document even when only a sub-element
		// is displayed, so references and style elements outside it still apply.
		Document document = element.getOwnerDocument();
		Element documentElement = document.getDocumentElement();
		indexElementsById(document);
		ArrayList<CssStyleSheet> styleSheets = new ArrayList<>();
		// Starts at the root's first child; readStyles walks siblings and descendants from there,
		// which covers every style element below the root.
		readStyles(styleSheets, documentElement.getFirstChild());
		rootctx = new SvgRenderingContext(element, styleSheets);
		// Reset so that the element given here is treated as the outermost one and gets no clip or
		// viewBox mapping in displaySvg.
		embeddedSvg = false;
		displayElement(rootctx);
	}

	/**
	 * Reads and renders the svg document from text
	 * @param svgText text to display 
	 * @throws SAXException raised by svg reading
	 * @throws IOException raised by svg reading or by {@link Gc}
	 * @throws IllegalArgumentException raised by svg reading
	 * @throws ParserConfigurationException raised by svg reading
	 */
	public void readAndDisplay(CharSequence svgText)
			throws SAXException, IOException, IllegalArgumentException, ParserConfigurationException {
		// The text is encoded to UTF-8 bytes before the parser sees it.
		Document document = domFactory.newDocumentBuilder()
				.parse(new ByteArrayInputStream(svgText.toString().getBytes("utf-8")));
		display(document);
	}

	/**
	 * Reads and renders the svg document from stream
	 * @param stream stream containing the document to display
	 * @throws SAXException raised by svg reading
	 * @throws IOException raised by svg reading or by {@link Gc}
	 * @throws IllegalArgumentException raised by svg reading
	 * @throws ParserConfigurationException raised by svg reading
	 */
	public void readAndDisplay(InputStream stream)
			throws SAXException, IOException, IllegalArgumentException, ParserConfigurationException {
		Document document = domFactory.newDocumentBuilder().parse(stream);
		display(document);
	}
	
	/**
	 * Reads and renders the svg document from file
	 * @param file file to display 
	 * @throws SAXException raised by svg reading
	 * @throws IOException raised by svg reading or by {@link Gc}
	 * @throws IllegalArgumentException raised by svg reading
	 * @throws ParserConfigurationException raised by svg reading
	 */
	public void readAndDisplay(File file)
			throws SAXException, IOException, IllegalArgumentException, ParserConfigurationException {
		// try-with-resources closes the file stream once rendering ends, including when parsing or
		// drawing throws.
		try (InputStream stream = new BufferedInputStream(new FileInputStream(file))){
			readAndDisplay(stream);
		}
	}

	/**
	 * Returns the viewport of svg document.
	 * Returns null if no svg document has been displayed.
	 * @return the viewport or null if no svg document has been displayed.
	 */
	public SvgRectangle getViewPort() {
		// Before any display call there is no root context and so no viewport.
		if (rootctx == null) {
			return null;
		}
		float[] bounds = gcBounds.getBounds();
		float width = rootctx.viewPort.width;
		float height = rootctx.viewPort.height;
		// A zero size, which is the default when the svg has no width or height, falls back to the
		// viewBox size and otherwise to the drawn bounds. For example, with no width and no
		// viewBox and bounds {10, 20, 110, 70}, the width becomes 100 and the height 50.
		if (width == 0) {
			width = rootctx.viewBox != null ? rootctx.viewBox.width : (bounds[2] - bounds[0]);
		}
		if (height == 0) {
			height = rootctx.viewBox != null ? rootctx.viewBox.height : (bounds[3] - bounds[1]);
		}
		return new SvgRectangle(rootctx.viewPort.x, rootctx.viewPort.y, width, height);
	}

	/**
	 * Returns the bounds of displayed svg document.
	 * @return the bounds as a float of 4 elements: 0 = left, 1 = top, 2 = right, 3 = bottom.
	 */
	public float[] getBounds() {
		// A root viewBox takes priority over the drawn extent; viewBox "0 0 200 100" yields {0, 0,
		// 200, 100}.
		return rootctx != null && rootctx.viewBox != null
				? new float[] { rootctx.viewBox.x, rootctx.viewBox.y, rootctx.viewBox.x + rootctx.viewBox.width,
						rootctx.viewBox.y + rootctx.viewBox.height }
				: gcBounds.getBounds();
	}

	/**
	 * Preorder walk over the whole subtree. When several elements share an id, the one visited
	 * last replaces the earlier ones in the map.
	 */
	protected void indexElementsById(Node node) {
		if (node instanceof Element) {
			Element element = (Element) node;
			if (element.hasAttribute("id")) {
				elementsById.put(element.getAttribute("id"), element);
			}
		}
		Node child = node.getFirstChild();
		while (child != null) {
			indexElementsById(child);
			child = child.getNextSibling();
		}
	}

	/**
	 * Walks node and each of its following siblings and recurses into their children, so style
	 * elements are collected in document order at any depth. A sheet that fails to parse is
	 * printed and left out, and the others are still used.
	 */
	protected void readStyles(List<CssStyleSheet> styleSheets, Node node) {
		while (node != null) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				switch (node.getLocalName()) {
					case "style":
						final CssParser parser = new CssParser(node.getTextContent(), "style element");
						try {
							CssStyleSheet styleSheet = parser.readStyleSheet();
							styleSheets.add(styleSheet);
						} catch (IOException e) {
							e.printStackTrace();
						};
						break;
				default:
					break;
				}
			}
			readStyles(styleSheets, node.getFirstChild());
			node = node.getNextSibling();
		}
	}

	protected void displaySvg(SvgRenderingContext ctx) throws IOException {
		// A malformed viewBox makes readNumber throw an IOException that propagates out of
		// display.
		ctx.viewBox = parseViewBoxRectangle(ctx.element.getAttribute("viewBox"));
		float x = 0;
		float y = 0;
		float width = 0;
		float height = 0;
		// Used when the attribute is absent.
		String preserveAspectRatio = "xMidYMid meet";
		for (int i = 0, count = ctx.element.getAttributes().getLength(); i < count; ++i) {
			Attr attr = (Attr) ctx.element.getAttributes().item(i);
			// Attributes from other namespaces are ignored even when their local name is x, y,
			// width or height.
			if (isSvg(attr)) {
				switch (attr.getLocalName()) {
					case "x":
						// The context's actual width is the reference length for x and width, and
						// its actual height is the reference for y and height.
						x = SvgUnit.convertValueToPx(attr.getValue(), ctx.dpi, ctx.fontHeight, ctx.getActualWidth());
						break;
					case "y":
						y = SvgUnit.convertValueToPx(attr.getValue(), ctx.dpi, ctx.fontHeight, ctx.getActualHeight());
						break;
					case "width":
						width = SvgUnit.convertValueToPx(attr.getValue(), ctx.dpi, ctx.fontHeight, ctx.getActualWidth());
						break;
					case "height":
						height = SvgUnit.convertValueToPx(attr.getValue(), ctx.dpi, ctx.fontHeight, ctx.getActualHeight());
						break;
					case "preserveAspectRatio":
						preserveAspectRatio = attr.getValue();
						break;
				default:
					break;
				}
			}
		}
		// Stored even for the outermost svg, where getViewPort later reads it.
		ctx.viewPort = new SvgRectangle(x, y, width, height);

		boolean restoreNeeded = false;
		try {
			// Only a nested svg that has both width and height is clipped to its box and mapped.
			// The outermost svg draws its children without any transform from its own attributes.
			if (embeddedSvg && ctx.element.hasAttribute("width") && ctx.element.hasAttribute("height")) {
				restoreNeeded = true;
				// Matched by the restore in finally, which runs only when this save happened.
				gc.save();
				gc.beginPath();
				gc.rect(x, y, width, height);
				gc.clip();
				if (ctx.viewBox != null) {
					applyViewboxTranform(ctx.viewBox, ctx.viewPort, preserveAspectRatio);
				} else {
					// Without a viewBox the content is only offset by x and y, not scaled.
					gc.translate(x, y);
				}
			}
			// Set before the children render, so every svg inside this one counts as nested; only
			// display sets it back to false.
			embeddedSvg = true;
			displayGroup(ctx);
		} finally {
			if (restoreNeeded) {
				gc.restore();
			}
		}
	}

	private boolean isSvg(Node node) {
		return (node.getNamespaceURI() == null) || SVG_NAMESPACE.equals(node.getNamespaceURI());
	}

	/**
	 * Maps viewBox coordinates onto the viewport. For "none" each axis scales on its own;
	 * otherwise "meet" uses the smaller scale and "slice" the larger. Example: viewBox 0 0 100 50
	 * in viewport 0 0 200 200 with the default "xMidYMid meet" gives scales 2 and 4, reduced to 2
	 * for both. Then dx = 0 and dy = (200 - 100) / 2 = 50, so content is centred vertically.
	 */
	private void applyViewboxTranform(SvgRectangle viewBox, SvgRectangle viewPort, String preserveAspectRatio) {
		float scaleX = viewPort.width / viewBox.width;
		float scaleY = viewPort.height / viewBox.height;
		float dx, dy;
		preserveAspectRatio = preserveAspectRatio.trim();
		if ("none".equals(preserveAspectRatio)) {
			dx = viewPort.x - (viewBox.x * scaleX);
			dy = viewPort.y - (viewBox.y * scaleY);
		} else {
			// Split on single spaces: token 0 is the alignment and token 1, when present, is meet
			// or slice.
			String[] preserveAspectRatioTokens = preserveAspectRatio.split(" ");
			String meetOrSlice = preserveAspectRatioTokens.length == 1 ? "meet" : preserveAspectRatioTokens[1];
			String alignX = "Mid";
			String alignY = "Mid";
			// An eight-character token such as "xMinYMax" yields "Min" from positions 1 to 3 and
			// "Max" from position 5 on. Any other length keeps both axes at Mid.
			if (preserveAspectRatioTokens[0].length() == 8) {
				alignX = preserveAspectRatioTokens[0].substring(1, 4);
				alignY = preserveAspectRatioTokens[0].substring(5);
			}
			if ("slice".equals(meetOrSlice)) {
				if (scaleX < scaleY) {
					scaleX = scaleY;
				} else {
					scaleY = scaleX;
				}
			} else {
				if (scaleX < scaleY) {
					scaleY = scaleX;
				} else {
					scaleX = scaleY;
				}
			}
			switch (alignX) {
			case "Min":
				dx = viewPort.x - (viewBox.x * scaleX);
				break;
			case "Max":
				dx = viewPort.x - (viewBox.x * scaleX) + viewPort.width - (viewBox.width * scaleX);
				break;
			case "Mid":
			default:
				dx = viewPort.x - (viewBox.x * scaleX) + ((viewPort.width - (viewBox.width * scaleX)) / 2);
				break;
			}
			switch (alignY) {
			case "Min":
				dy = viewPort.y - (viewBox.y * scaleY);
				break;
			case "Max":
				dy = viewPort.y - (viewBox.y * scaleY) + viewPort.height - (viewBox.height * scaleY);
				break;
			case "Mid":
			default:
				dy = viewPort.y - (viewBox.y * scaleY) + ((viewPort.height - (viewBox.height * scaleY)) / 2);
				break;
			}
		}
		// The translate comes before the scale, so dx and dy are in viewport units and the scale
		// then applies to viewBox coordinates.
		gc.translate(dx, dy);
		gc.scale(scaleX, scaleY);
	}

	/**
	 * Only the listed names are rendered. Any other child, such as defs, symbol, style, gradients,
	 * patterns or clip paths, is skipped here and appears only when another element references it.
	 */
	protected void displayGroup(SvgRenderingContext ctx) throws IOException {
		Node node = ctx.element.getFirstChild();
		while (node != null) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				switch (node.getLocalName()) {
				case "path":
				case "rect":
				case "circle":
				case "ellipse":
				case "polygon":
				case "line":
				case "polyline":
				case "image":
				case "text":
				case "tspan":
					displayElement(new SvgRenderingContext(ctx, (Element) node));
					break;
				case "g":
				case "use":
				case "switch":
				case "a":
				case "svg":
					displayElement(new SvgRenderingContext(ctx, (Element) node));
				break;
				}
			}
			node = node.getNextSibling();
		}
	}

	/**
	 * Link elements are rendered exactly like groups; a subclass can override this to handle
	 * links.
	 */
	protected void displayAElement(SvgRenderingContext ctx) throws IOException {
		displayGroup(ctx);
	}

	/**
	 * An element whose context is not visible is skipped together with all of its descendants.
	 */
	protected void displayElement(SvgRenderingContext ctx) throws IOException {
		if (!ctx.visible) {
			return;
		}
		boolean restoreMatrix = false;
		try {
			switch( ctx.element.getLocalName()) {
			case "path":
				restoreMatrix = applyDrawingContext(ctx);
				gc.beginPath();
				// For each shape the path is built, fill may draw it, and stroke uses the path
				// that is current afterwards. When fill returns true it has drawn other paths (the
				// gradient square or pattern tiles), so the shape path is rebuilt before stroking.
				// When fill returns false the same path goes to stroke.
				path(ctx);
				if (fill(ctx)) {
					gc.beginPath();
					path(ctx);
				}
				stroke(ctx);
				break;
			case "rect":
				restoreMatrix = applyDrawingContext(ctx);
				gc.beginPath();
				rectangle(ctx);
				if (fill(ctx)) {
					gc.beginPath();
					rectangle(ctx);
				}
				stroke(ctx);
				break;
			case "circle":
				restoreMatrix = applyDrawingContext(ctx);
				gc.beginPath();
				circle(ctx);
				if (fill(ctx)) {
					gc.beginPath();
					circle(ctx);
				}
				stroke(ctx);
				break;
			case "ellipse":
				restoreMatrix = applyDrawingContext(ctx);
				gc.beginPath();
				ellipse(ctx);
				if (fill(ctx)) {
					gc.beginPath();
					ellipse(ctx);
				}
				stroke(ctx);
				break;
			case "polygon":
				restoreMatrix = applyDrawingContext(ctx);
				gc.beginPath();
				polygon(ctx);
				if (fill(ctx)) {
					gc.beginPath();
					polygon(ctx);
				}
				stroke(ctx);
				break;
			case "line":
				restoreMatrix = applyDrawingContext(ctx);
				gc.beginPath();
				// Lines are only stroked, never filled.
				line(ctx);
				stroke(ctx);
				break;
			case "polyline":
				restoreMatrix = applyDrawingContext(ctx);
				gc.beginPath();
				polyline(ctx);
				if (fill(ctx)) {
					gc.beginPath();
					polyline(ctx);
				}
				stroke(ctx);
				break;
			case "image":
				restoreMatrix = applyDrawingContext(ctx);
				displayImage(ctx);
				break;
			case "text":
			case "tspan":
				restoreMatrix = applyDrawingContext(ctx);
				displayText(ctx, new float[] { 0, 0 });
				break;
			case "svg":
				restoreMatrix = applyDrawingContext(ctx);
				displaySvg(ctx);
				break;
			case "g":
				restoreMatrix = applyDrawingContext(ctx);
				displayGroup(ctx);
				break;
			case "a":
				restoreMatrix = applyDrawingContext(ctx);
				displayAElement(ctx);
				break;
			case "use":
				restoreMatrix = applyDrawingContext(ctx);
				displayUse(ctx);
				break;
			case "symbol": // symbol is displayed only if used by "use"
				restoreMatrix = applyDrawingContext(ctx);
				displayGroup(ctx);
				break;
			case "switch":
				restoreMatrix = applyDrawingContext(ctx);
				displaySwitch(ctx);
				break;
			}
		} finally {
			// Undoes the save from applyDrawingContext even when rendering throws. Unknown element
			// names save nothing and draw nothing.
			if (restoreMatrix) {
				gc.restore();
			}
		}
	}

	/**
	 * Renders the first child element whose requiredFeatures and requiredExtensions are both
	 * absent, since getAttribute returns "" for a missing attribute. The search stops there even
	 * if that child's name draws nothing, and if no child qualifies the switch renders nothing.
	 */
	protected void displaySwitch(SvgRenderingContext ctx) throws IOException {
		Node child = ctx.element.getFirstChild();
		while (child != null) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				Element childElement = (Element) child;
				String requiredFeatures = childElement.getAttribute("requiredFeatures");
				String requiredExtensions = childElement.getAttribute("requiredExtensions");
				if ("".equals(requiredFeatures) && "".equals(requiredExtensions)) {
					displayElement(new SvgRenderingContext(ctx, childElement));
					return;
				}
			}
			child = child.getNextSibling();
		}
	}

	/**
	 * Attribute names are matched by local name alone, so both href and a namespaced xlink:href
	 * are read.
	 */
	protected void displayUse(SvgRenderingContext ctx) throws IOException {
		float x = 0;
		float y = 0;
		String href = null;
		for (int i = 0, count = ctx.element.getAttributes().getLength(); i < count; ++i) {
			Attr attr = (Attr) ctx.element.getAttributes().item(i);
			switch (attr.getLocalName()) {
				case "x":
					x = SvgUnit.convertValueToPx(attr.getValue(), ctx.dpi, ctx.fontHeight, ctx.getActualWidth());
					break;
				case "y":
					y = SvgUnit.convertValueToPx(attr.getValue(), ctx.dpi, ctx.fontHeight, ctx.getActualHeight());
					break;
				case "href":
					href = attr.getValue();
					break;
			default:
				break;
			}
		}

		if (x != 0 || y != 0) {
			// applyDrawingContext already saved the state when the use element has x or y, so this
			// translate is undone by displayElement's restore.
			gc.translate(x, y);
		}
		if (href != null && href.length() > 0) {
			// The first character is dropped on the assumption that it is '#', so "#logo" looks up
			// "logo". An unknown id renders nothing.
			href = href.substring(1);
			Element referenced = elementsById.get(href);
			if (referenced != null && referencesInProgress.add(referenced)) {
				try {
					// The referenced element renders with a context derived from the use element's
					// context, not from its own position in the document.
					displayElement(new SvgRenderingContext(ctx, referenced));
				} finally {
					referencesInProgress.remove(referenced);
				}
			}
		}
	}

	/**
	 * ctx is the pattern element and bounds is the filled shape's box in user space. A width or
	 * height that cannot be converted skips the pattern without drawing.
	 */
	protected void fillPattern(SvgRenderingContext ctx, float[] bounds) throws IOException {
		float patternWidth;
		float patternHeight;
		try {
			patternWidth = SvgUnit.convertValueToPx(ctx.element.getAttribute("width"), ctx.dpi, ctx.fontHeight,
					ctx.getActualWidth());
			patternHeight = SvgUnit.convertValueToPx(ctx.element.getAttribute("height"), ctx.dpi, ctx.fontHeight,
					ctx.getActualHeight());
		} catch (IOException e1) {
			return;
		}
		try {
			gc.save();
			// Clips to the current path, which is the shape built in displayElement, so tiles show
			// only inside the shape.
			gc.clip();
			String patternTransform = ctx.element.getAttribute("patternTransform");
			if (patternTransform != null) {
				float[] transform = new TransformScanner().interpret(patternTransform);
				gc.transform(transform[0], transform[1], transform[2], transform[3], transform[4], transform[5]);
				// The bounds are mapped back through the pattern transform, so the tiles cover the
				// shape in pattern space.
				bounds = Transformation.inverseTransform(transform, bounds, bounds);
			}

			// Tiling starts at the multiple of the tile size at or below the left and top bounds.
			// Example: bounds {25, 10, 95, 40} with tiles of 30 by 20 start at (0, 0). They draw
			// at x = 0, 30, 60 and 90 for rows y = 0 and 20, which is 8 tiles.
			float xFirst = (float) Math.floor(bounds[0]/patternWidth) * patternWidth;
			float yFirst = (float) Math.floor(bounds[1]/patternHeight) * patternHeight;
			// Walks row by row: x advances by one tile width and, once it reaches the right bound,
			// returns to xFirst while y moves down one tile height.
			for (float y = yFirst, x = xFirst; x < bounds[2] && y < bounds[3];) {
				try {
					gc.save();
					gc.translate(x, y);
					// Each tile draws the pattern's children under its own save and restore, so
					// one tile's translate does not carry into the next.
					displayGroup(ctx);
					x += patternWidth;
					if (x >= bounds[2]) {
						x = xFirst;
						y += patternHeight;
					}
				} finally {
					gc.restore();
				}
			}
		} finally {
			gc.restore();
		}
	}

	/**
	 * Attributes are matched by local name alone, so xlink:href is read as href.
	 */
	protected void displayImage(SvgRenderingContext ctx) throws IOException {
		float x = 0;
		float y = 0;
		float width = 0;
		float height = 0;
		String href = null;
		for (int i = 0, count = ctx.element.getAttributes().getLength(); i < count; ++i) {
			Attr attr = (Attr) ctx.element.getAttributes().item(i);
			switch (attr.getLocalName()) {
				case "x":
					x = SvgUnit.convertValueToPx(attr.getValue(), ctx.dpi, ctx.fontHeight, ctx.getActualWidth());
					break;
				case "y":
					y = SvgUnit.convertValueToPx(attr.getValue(), ctx.dpi, ctx.fontHeight, ctx.getActualHeight());
					break;
				case "href":
					href = attr.getValue();
					break;
				case "width":
					width = SvgUnit.convertValueToPx(attr.getValue(), ctx.dpi, ctx.fontHeight, ctx.getActualWidth());
					break;
				case "height":
					height = SvgUnit.convertValueToPx(attr.getValue(), ctx.dpi, ctx.fontHeight, ctx.getActualHeight());
					break;
			}
		}
		if (href != null) {
			final String id = getImageId(href);
			ImageInfo imageInfo = getImageInfo(href);
			// When the resolver reports a positive size, a missing width and height means the
			// natural size, and a single given dimension derives the other from the image's aspect
			// ratio.
			if (imageInfo.width > 0 && imageInfo.height > 0) {
				if ((width == 0) && (height == 0)) {
					gc.image(id, x, y, 0, 0, imageInfo.width, imageInfo.height, 0);
				} else {
					// keep the image aspect ratio when only one dimension is given
					if (width == 0) {
						// For example, an image of 200 by 100 with only height="50" gets a width
						// of 50 / 100 * 200 = 100.
						width = (height/imageInfo.height) * imageInfo.width;
					}
					else if (height == 0) {
						height = (width/imageInfo.width) * imageInfo.height;
					}
					gc.image(id, x, y, 0, 0, width, height, 1);
				}
			}
			else {
				// An image without a known size is drawn from its position only.
				gc.image(id, x, y, 0, 0);
			}
		}
	}

	/**
	 * Maps an href to the id passed to gc.image; here it is the href itself, and subclasses can
	 * override it.
	 */
	protected String getImageId(String href) {
		return href;
	}

	/**
	 * Overridable hook; by default it asks the configured image resolver for the image's size.
	 */
	protected ImageInfo getImageInfo(String href) {
		return imageResolver.getImageInfo(href);
	}

	/**
	 * currentPos is shared with nested text and tspan calls, so each run starts where the previous
	 * one ended. x and y replace the position, and dx and dy are added afterwards.
	 */
	protected void displayText(SvgRenderingContext ctx, float[] currentPos) throws IOException {
		float dx = 0;
		float dy = 0;
		for (int i = 0, count = ctx.element.getAttributes().getLength(); i < count; ++i) {
			Attr attr = (Attr) ctx.element.getAttributes().item(i);
			switch (attr.getLocalName()) {
			case "x":
				currentPos[0] = SvgUnit.convertValueToPx(attr.getValue(), ctx.dpi, ctx.fontHeight, ctx.getActualWidth());
				break;
			case "y":
				currentPos[1] = SvgUnit.convertValueToPx(attr.getValue(), ctx.dpi, ctx.fontHeight, ctx.getActualHeight());
				break;
			case "dx":
				dx = SvgUnit.convertValueToPx(attr.getValue(), ctx.dpi, ctx.fontHeight, ctx.getActualWidth());
				break;
			case "dy":
				dy = SvgUnit.convertValueToPx(attr.getValue(), ctx.dpi, ctx.fontHeight, ctx.getActualHeight());
				break;
			}
		}
		currentPos[0] += dx;
		currentPos[1] += dy;
		// Alignment is applied once, on the text element, across the width of all its runs.
		// Example: x = 100, a total width of 120 and hAlign 1 start the text at 40.
		if ("text".equals(ctx.element.getLocalName())) {
			switch (ctx.hAlign) {
			case 1: // centered
				currentPos[0] -= computeTextWidth(ctx, false) / 2;
				break;
			case 2: // right aligned
				currentPos[0] -= computeTextWidth(ctx, false);
				break;
			default:
				break;
			}
		}

		boolean beforeRendered = false;
		for (Node child = ctx.element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				if ("tspan".equals(child.getLocalName()) || "text".equals(child.getLocalName())) {
					// Nested runs share currentPos, so the next sibling text continues after them.
					displayText(new SvgRenderingContext(ctx, (Element) child), currentPos);
					beforeRendered = true;
				} else if ("a".equals(child.getLocalName())) {
					// Link content renders as a separate group with its own starting position and
					// does not advance currentPos.
					displayAElement(new SvgRenderingContext(ctx, (Element) child));
				} else {
					// ignored
				}
			} else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				String value = child.getTextContent();
				if (value != null) {
					// beforeRendered tells the whitespace transform whether text has already been
					// emitted in this element.
					value = SvgUtils.transformXmlSpace(value, beforeRendered);
					TextAttrsFamilies attrsFamilies = new TextAttrsFamilies(ctx.fontFamilies,
							ctx.fontHeight * 72 / ctx.dpi, ctx.bold, ctx.italic);
					// Always drawn left-aligned, because horizontal alignment has already been
					// folded into currentPos.
					gc.text(value, currentPos[0], currentPos[1], ctx.getFillColor(), Gc.H_ALIGN_LEFT, ctx.vAlign,
							-1, attrsFamilies);
					currentPos[0] += textMetric.getStringWidth(attrsFamilies, value);
					beforeRendered = true;
				}
			}
		}
	}

	/**
	 * Sums advance widths using the same traversal, whitespace transform and font size as
	 * displayText. Only text nodes and text or tspan children count, and their x, y, dx and dy are
	 * not applied. Any change to how displayText measures runs has to be mirrored here, or centred
	 * and right-aligned text shifts.
	 */
	private float computeTextWidth(SvgRenderingContext ctx, boolean beforeRendered) throws IOException {
		float width = 0;
		for (Node child = ctx.element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				if ("tspan".equals(child.getLocalName()) || "text".equals(child.getLocalName())) {
					width += computeTextWidth(new SvgRenderingContext(ctx, (Element) child), beforeRendered);
					beforeRendered = true;
				}
			} else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				String value = child.getTextContent();
				if (value != null) {
					value = SvgUtils.transformXmlSpace(value, beforeRendered);
					TextAttrsFamilies attrsFamilies = new TextAttrsFamilies(ctx.fontFamilies,
							ctx.fontHeight * 72 / ctx.dpi, ctx.bold, ctx.italic);
					width += textMetric.getStringWidth(attrsFamilies, value);
					beforeRendered = true;
				}
			}
		}
		return width;
	}

	/**
	 * Saves only when something below will change the state: a transform, an opacity below 1, a
	 * clip path, or a use with x or y that displayUse will translate by. The return value tells
	 * displayElement whether to restore.
	 */
	protected boolean applyDrawingContext(SvgRenderingContext ctx) throws IOException {
		boolean restoreMatrix = false;
		if (ctx.transform != null || ctx.opacity < 1 || ctx.clipPath != null) {
			restoreMatrix = true;
		}
		if ("use".equals(ctx.element.getLocalName())
			&& (ctx.element.hasAttribute("x") || ctx.element.hasAttribute("y"))) {
			restoreMatrix = true;
		}
		if (restoreMatrix) {
			gc.save();
		}
		if (ctx.transform != null) {
			new TransformScanner().interpret(ctx.transform, gc);
		}
		if (ctx.opacity < 1) {
			gc.opacity(ctx.opacity);
		}
		if (ctx.clipPath != null) {
			// The clip path is built after the transform, so it is in the element's own
			// coordinates.
			clipPath(ctx);
		}
		return restoreMatrix;
	}

	protected void stroke(SvgRenderingContext ctx) {
		// A zero width, a missing stroke or a zero stroke opacity draws nothing; otherwise the
		// path current at this point is stroked.
		if (ctx.strokeWidth > 0 && ctx.stroke != null && ctx.strokeOpacity > 0) {
			gc.stroke(ctx.getStrokeColor(),
					new StrokeAttrs(ctx.strokeWidth, ctx.lineCap, ctx.lineJoin, ctx.dashList));
		}
	}

	/**
	 * Returns true only when the current path was replaced by drawing, so the caller must rebuild
	 * the shape before stroking.
	 */
	protected boolean fill(SvgRenderingContext ctx) throws IOException {
		float[] pathBounds = this.gcBounds.getPathBounds();
		// A left bound greater than the right bound means no path points were recorded, so there
		// is nothing to fill.
		if (pathBounds[0] > pathBounds[2] || ctx.fillOpacity == 0 || ctx.fill == null) {
			return false;
		}

		// Path bounds are in device space. The inverse of the current transform brings the two
		// corners back to user space, and they are merged into an empty rectangle to form the box.
		float[] userBounds = Transformation.inverseTransform(gcBounds.getCurrentTransform(), pathBounds, new float[4]);
		float[] bounds = Geometry.setNullRectangle(new float[4]);
		Geometry.rectangleMergeWithPoints(bounds, userBounds);
		if (ctx.fill.startsWith("url(#")) {
			// Strips "url(#" and the final character, so "url(#grad1)" gives "grad1". An unknown
			// id fills nothing.
			String id = ctx.fill.substring("url(#".length(), ctx.fill.length() - 1);
			Element element = elementsById.get(id);
			if (element != null) {
				SvgRenderingContext elctx = new SvgRenderingContext(ctx, element);
				if ("linearGradient".equals(element.getLocalName())) {
					// gradientTransform is ignored
					int color0 = 0;
					int color1 = 0;
					Node node = element.getFirstChild();
					float[] point0 = new float[2];
					float[] point1 = new float[2];
					// Without attributes the gradient runs from the box's left-top to its
					// right-top, that is, horizontally across the box. A percentage interpolates
					// across the box; "25%" over x from 0 to 200 gives 50.
					point0[0] = this.getLengthX(elctx, element.getAttribute("x1"), bounds[0], bounds[0], bounds[2]);
					point0[1] = this.getLengthY(elctx, element.getAttribute("y1"), bounds[1], bounds[1], bounds[3]);
					point1[0] = this.getLengthX(elctx, element.getAttribute("x2"), bounds[2], bounds[0], bounds[2]);
					point1[1] = this.getLengthY(elctx, element.getAttribute("y2"), bounds[1], bounds[1], bounds[3]);
					while (node != null) {
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							switch (node.getLocalName()) {
							case "stop":
								Element stopElement = (Element) node;
								final Map<String, String> inlined = new HashMap<>();
								for (int i = 0, count = stopElement.getAttributes().getLength(); i < count; ++i) {
									Attr attr = (Attr) stopElement.getAttributes().item(i);
									inlined.put(attr.getLocalName(), attr.getValue());
								}
								// Declarations in the stop's style attribute are put after the
								// attributes, so they win when both set the same name.
								CssParser cssParser = new CssParser(stopElement.getAttribute("style"), "style");
								try {
									for (CssStyleDeclaration declaration : (List<CssStyleDeclaration>) (List) cssParser.readStyleDeclarations()) {
										inlined.put(declaration.name, declaration.value);
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
								// Only stops at offset 0 and at offset 1 (or 0% and 100%) are
								// used. A missing end keeps colour 0.
								if ("0%".equals(inlined.get("offset")) || "0".equals(inlined.get("offset"))) {
									color0 = elctx.computeIntegerColor(inlined.get("stop-color"),
											inlined.get("stop-opacity"));
								} else if ("100%".equals(inlined.get("offset"))
										|| "1".equals(inlined.get("offset"))) {
									color1 = elctx.computeIntegerColor(inlined.get("stop-color"),
											inlined.get("stop-opacity"));
								} else {
									// unsupported stops
								}
								break;
							}
						}
						node = node.getNextSibling();
					}
					float width = bounds[2] - bounds[0];
					float height = bounds[3] - bounds[1];
					// For a diagonal gradient on a box with area, the colours are laid out in a
					// square with side max(width, height) that is then mapped onto the box.
					// Example: box {0, 0, 200, 100} uses the square {0, 0, 200, 200}, and the end
					// point (200, 100) becomes (200, 200) in square space.
					if (point0[0] != point1[0] && point0[1] != point1[1] && width != 0 && height != 0) {
						// The gradient is computed on a square whose side is the
						// largest bounds dimension, then mapped onto the bounds.
						float diag = Math.max(width, height);
						float[] localSquare = new float[] {
								bounds[0], bounds[1], bounds[0] + diag, bounds[1] + diag };
						float[] transform = Transformation.create(localSquare, bounds);
						Transformation.inverseTransform(transform, point0, point0);
						Transformation.inverseTransform(transform, point1, point1);
						try {
							gc.save();
							// Clips to the shape's path and then replaces it with the square,
							// which is why this branch returns true.
							gc.clip();
							gc.beginPath();
							PathBuilder.rectangle(gc, localSquare);
							gc.transform(transform[0], transform[1], transform[2],
								transform[3], transform[4], transform[5]);
							gc.fillLinearGradient(color0, point0[0], point0[1], color1, point1[0], point1[1]);
						} finally {
							gc.restore();
						}
						return true;
					}
					// Horizontal, vertical or degenerate gradients fill directly in user space
					// with the shape path, and fill returns false.
					gc.fillLinearGradient(color0, point0[0], point0[1], color1, point1[0], point1[1]);
				} else if ("pattern".equals(element.getLocalName())) {
					// A pattern that is already being filled, for example one reached again from
					// inside its own tiles, is not tiled again.
					if (referencesInProgress.add(element)) {
						try {
							this.fillPattern(elctx, bounds);
						} finally {
							referencesInProgress.remove(element);
						}
					}
					return true;
				} else {
					// unsupported gradients			
				}
			}
		} else {
			// 1 = even-odd rule, 0 = non-zero rule
			gc.fill(ctx.getFillColor(), "evenodd".equals(ctx.fillRule) ? 1 : 0);
		}
		return false;
	}

	/**
	 * Only the url(#id) form is understood; any other value or an unknown id leaves the element
	 * unclipped. The clip ends at the restore matching applyDrawingContext's save.
	 */
	protected void clipPath(SvgRenderingContext ctx) throws IOException {
		if (ctx.clipPath.startsWith("url(#")) {
			String id = ctx.clipPath.substring("url(#".length(), ctx.clipPath.length() - 1);
			Element element = elementsById.get(id);
			if (element != null) {
				clipElement(new SvgRenderingContext(ctx, element));
			}
		}
	}

	/**
	 * Every direct shape child of the clip element is added to a single path before one clip call.
	 * Nested groups and use elements inside it are not traversed.
	 */
	protected void clipElement(SvgRenderingContext ctx) throws IOException {
		gc.beginPath();
		Node node = ctx.element.getFirstChild();
		while (node != null) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				switch (node.getLocalName()) {
				case "path":
					path(new SvgRenderingContext(ctx, (Element) node));
					break;
				case "rect":
					rectangle(new SvgRenderingContext(ctx, (Element) node));
					break;
				case "circle":
					circle(new SvgRenderingContext(ctx, (Element) node));
					break;
				case "ellipse":
					ellipse(new SvgRenderingContext(ctx, (Element) node));
					break;
				case "polygon":
					polygon(new SvgRenderingContext(ctx, (Element) node));
					break;
				case "line":
					line(new SvgRenderingContext(ctx, (Element) node));
					break;
				case "polyline":
					polyline(new SvgRenderingContext(ctx, (Element) node));
					break;
				}
			}
			node = node.getNextSibling();
		}
		gc.clip();
	}

	protected void rectangle(SvgRenderingContext ctx) throws IOException {
		float x = 0, y = 0, width = 0, height = 0, rx = 0, ry = 0;
		for (int i = 0, count = ctx.element.getAttributes().getLength(); i < count; ++i) {
			Attr attr = (Attr) ctx.element.getAttributes().item(i);
			switch (attr.getLocalName()) {
				case "x":
					x = SvgUnit.convertValueToPx(attr.getValue(), ctx.dpi, ctx.fontHeight, ctx.getActualWidth());
					break;
				case "y":
					y = SvgUnit.convertValueToPx(attr.getValue(), ctx.dpi, ctx.fontHeight, ctx.getActualHeight());
					break;
				case "width":
					width = SvgUnit.convertValueToPx(attr.getValue(), ctx.dpi, ctx.fontHeight, ctx.getActualWidth());
					break;
				case "height":
					height = SvgUnit.convertValueToPx(attr.getValue(), ctx.dpi, ctx.fontHeight, ctx.getActualHeight());
					break;
				case "rx":
					rx = SvgUnit.convertValueToPx(attr.getValue(), ctx.dpi, ctx.fontHeight, ctx.getActualWidth());
					break;
				case "ry":
					ry = SvgUnit.convertValueToPx(attr.getValue(), ctx.dpi, ctx.fontHeight, ctx.getActualHeight());
					break;
			}
		}
		// When only one corner radius is given the other copies it, so rx="5" alone gives 5 by 5
		// corners; with neither, a plain rectangle is added.
		if (rx != 0 || ry != 0) {
			if (rx == 0) {
				rx = ry;
			}
			if (ry == 0) {
				ry = rx;
			}
			PathBuilder.roundedRectangle(gc, x, y, width, height, rx, ry);
		}
		else {
			gc.rect(x, y, width, height);
		}
	}

	protected void circle(SvgRenderingContext ctx) throws IOException {
		float cx = 0, cy = 0, r = 0;
		for (int i = 0, count = ctx.element.getAttributes().getLength(); i < count; ++i) {
			Attr attr = (Attr) ctx.element.getAttributes().item(i);
			switch (attr.getLocalName()) {
				case "cx":
					cx = SvgUnit.convertValueToPx(attr.getValue(), ctx.dpi, ctx.fontHeight, ctx.getActualWidth());
					break;
				case "cy":
					cy = SvgUnit.convertValueToPx(attr.getValue(), ctx.dpi, ctx.fontHeight, ctx.getActualHeight());
					break;
				case "r":
					// The radius uses the actual diagonal as its reference length, since a circle
					// relates to neither axis alone.
					r = SvgUnit.convertValueToPx(attr.getValue(), ctx.dpi, ctx.fontHeight, ctx.getActualDiagonal());
					break;
			}
		}
		// A missing or non-positive radius adds nothing. Otherwise the bounding box is from (cx -
		// r, cy - r) with side 2r.
		if (r > 0) {
			float diameter = r * 2;
			PathBuilder.ellipse(gc, cx - r, cy - r, diameter, diameter);
		}
	}

	protected void ellipse(SvgRenderingContext ctx) throws IOException {
		float cx = 0, cy = 0, rx = 0, ry = 0;
		for (int i = 0, count = ctx.element.getAttributes().getLength(); i < count; ++i) {
			Attr attr = (Attr) ctx.element.getAttributes().item(i);
			switch (attr.getLocalName()) {
			case "cx":
				cx = SvgUnit.convertValueToPx(attr.getValue(), ctx.dpi, ctx.fontHeight, ctx.getActualWidth());
				break;
			case "cy":
				cy = SvgUnit.convertValueToPx(attr.getValue(), ctx.dpi, ctx.fontHeight, ctx.getActualHeight());
				break;
			case "rx":
				rx = SvgUnit.convertValueToPx(attr.getValue(), ctx.dpi, ctx.fontHeight, ctx.getActualWidth());
				break;
			case "ry":
				ry = SvgUnit.convertValueToPx(attr.getValue(), ctx.dpi, ctx.fontHeight, ctx.getActualHeight());
				break;
			}
		}
		// Both radii must be positive; unlike rectangles, a missing radius is not copied from the
		// other one.
		if (rx > 0 && ry > 0) {
			PathBuilder.ellipse(gc, cx - rx, cy - ry, rx * 2, ry * 2);
		}
	}

	protected void line(SvgRenderingContext ctx) throws IOException {
		float x1 = 0, y1 = 0, x2 = 0, y2 = 0;
		for (int i = 0, count = ctx.element.getAttributes().getLength(); i < count; ++i) {
			Attr attr = (Attr) ctx.element.getAttributes().item(i);
			switch (attr.getLocalName()) {
			case "x1":
				x1 = SvgUnit.convertValueToPx(attr.getValue(), ctx.dpi, ctx.fontHeight, ctx.getActualWidth());
				break;
			case "y1":
				y1 = SvgUnit.convertValueToPx(attr.getValue(), ctx.dpi, ctx.fontHeight, ctx.getActualHeight());
				break;
			case "x2":
				x2 = SvgUnit.convertValueToPx(attr.getValue(), ctx.dpi, ctx.fontHeight, ctx.getActualWidth());
				break;
			case "y2":
				y2 = SvgUnit.convertValueToPx(attr.getValue(), ctx.dpi, ctx.fontHeight, ctx.getActualHeight());
				break;
			}
		}
		gc.moveTo(x1, y1);
		gc.lineTo(x2, y2);
	}

	protected void path(SvgRenderingContext ctx) throws IOException {
		final PathScanner pathScanner = new PathScanner();
		// PathScanner turns the d attribute into calls on gc; an absent d gives an empty string.
		pathScanner.interpretPath(ctx.element.getAttribute("d"), gc);
	}

	protected void polyline(SvgRenderingContext ctx) throws IOException {
		final PathScanner pathScanner = new PathScanner();
		// Points form an open path that is not closed; polygon uses the same points and then
		// closes them.
		pathScanner.interpretPoints(ctx.element.getAttribute("points"), gc);
	}

	protected void polygon(SvgRenderingContext ctx) throws IOException {
		final PathScanner pathScanner = new PathScanner();
		pathScanner.interpretPoints(ctx.element.getAttribute("points"), gc);
		gc.closePath();
	}

	protected String getAttrValue(Element ctx, String name, String defaultValue) {
		String value = ctx.getAttribute(name);
		// A missing attribute comes back as "", so an absent and an explicitly empty attribute
		// both give the default.
		if (value.isEmpty()) {
			return defaultValue;
		}
		return value;
	}

	/**
	 * The number is the leading run of digits, '-' and '.', and the rest is the unit, defaulting
	 * to "px". For "25%" the result interpolates from start to end; with start 0 and end 200 that
	 * is 50. "3mm" becomes 3 times SvgUnit's mm factor, and if parsing fails the number stays 0.
	 */
	private float getLengthX(SvgRenderingContext rc, String value, float defaultValue, float start, float end) {
		if (value != null && !value.isEmpty()) {
			float number = 0;
			String unit = "px";
			int cursor = value.length();
			for (int i = 0; i < value.length(); ++i) {
				char c = value.charAt(i);
				if (c != '-' && c != '.' && (c < '0' || c > '9')) {
					cursor = i;
					break;
				}
			}
			try {
				number = Float.parseFloat(value.substring(0, cursor));
				if (cursor < value.length()) {
					unit = value.substring(cursor);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			if ("%".equals(unit)) {
				float percentage = number/100;
				return start * (1 - percentage) + end * percentage;
			}
			return number * SvgUnit.unitToPx(unit, rc.dpi, rc.fontHeight, rc.getActualWidth());
		}
		return defaultValue;
	}

	/**
	 * Same as getLengthX, but a unit converts against the context's actual height.
	 */
	private float getLengthY(SvgRenderingContext rc, String value, float defaultValue, float start, float end) {
		if (value != null && !value.isEmpty()) {
			float number = 0;
			String unit = "px";
			int cursor = value.length();
			for (int i = 0; i < value.length(); ++i) {
				char c = value.charAt(i);
				if (c != '-' && c != '.' && (c < '0' || c > '9')) {
					cursor = i;
					break;
				}
			}
			try {
				number = Float.parseFloat(value.substring(0, cursor));
				if (cursor < value.length()) {
					unit = value.substring(cursor);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			if ("%".equals(unit)) {
				float percentage = number/100;
				return start * (1 - percentage) + end * percentage;
			}
			return number * SvgUnit.unitToPx(unit, rc.dpi, rc.fontHeight, rc.getActualHeight());
		}
		return defaultValue;
	}

	/**
	 * Returns left, top, right and bottom, so "10 20 100 50" gives {10, 20, 110, 70}. A null or
	 * empty value gives null, and malformed numbers throw IOException.
	 */
	public static float[] parseViewBox(String svgSubList) throws IOException {
		if (svgSubList == null || svgSubList.isEmpty()) {
			return null;
		}
        final float[] bounds = new float[4];
        ParserInput input = new StringParserInput(svgSubList);
        skipWhiteSpaces(input);
		bounds[0] = readNumber(input);
		skipComma(input);
		bounds[1] = readNumber(input);
		skipComma(input);
		float width = readNumber(input);
		skipComma(input);
		bounds[2] = bounds[0] + width;
		float height = readNumber(input);
		bounds[3] = bounds[1] + height;
		return bounds;
    }

	/**
	 * Reads the same four numbers as parseViewBox but keeps width and height instead of computing
	 * right and bottom.
	 */
	public static SvgRectangle parseViewBoxRectangle(String svgSubList) throws IOException {
		if (svgSubList == null || svgSubList.isEmpty()) {
			return null;
		}
        ParserInput input = new StringParserInput(svgSubList);
        skipWhiteSpaces(input);
		float x = readNumber(input);
		skipComma(input);
		float y = readNumber(input);
		skipComma(input);
		float width = readNumber(input);
		skipComma(input);
		float height = readNumber(input);
		return new SvgRectangle(x, y, width, height);
    }

    /**
     * The first character must be a digit, '-' or '.', and it is taken as-is. Then come digits, an
     * optional fraction, and an exponent only when 'e' or 'E' is followed by '-' or a digit. For
     * example "1.5e-3, 2" reads "1.5e-3" and leaves the input at ", 2".
     */
    private static float readNumber(ParserInput input) throws IOException {
	 	char c = input.peek(0);
		if (!(isDigit(c) || c == '-' || c == '.')) {
			throw new IOException("Error in viewbox at position " + input.getPosition());
		}
		int endIndex = 1;
		while (isDigit(input.peek(endIndex))) {
			++endIndex;
		}
		if (input.peek(endIndex) == '.') {
			++endIndex;
			while (isDigit(input.peek(endIndex))) {
				++endIndex;
			}
		}
		if ((input.peek(endIndex) == 'E' || input.peek(endIndex) == 'e') && (input.peek(endIndex+1) == '-' || isDigit(input.peek(endIndex+1)))) {
			++endIndex;
			if (input.peek(endIndex) == '-') {
				++endIndex;
			}
			while (isDigit(input.peek(endIndex))) {
				++endIndex;
			}
		}
		String number = input.peek(0, endIndex);
		input.skip(endIndex);
		// Whitespace after each number is consumed, so the next call starts at a separator or a
		// digit.
		skipWhiteSpaces(input);
        return Float.parseFloat(number);
    }

    private static boolean isDigit(char c) {
    	// Only ASCII digits count.
    	return '0' <= c && c <= '9';
    }

    private static void skipComma(ParserInput input) throws IOException {
    	// At most one comma is skipped between numbers, with whitespace on either side.
    	if (input.peek(0) == ',') {
    		input.skip(1);
    	}
    	skipWhiteSpaces(input);
    }

    private static void skipWhiteSpaces(ParserInput input) throws IOException {
    	while (true) {
    		char c = input.peek(0);
    		// Characters 1 to 32 count as whitespace; a 0 character or anything above 32 stops the
    		// skip.
    		if (c < 1 || c > 32) {
    			break;
    		}
    		input.skip(1);
    	}
    }

}
