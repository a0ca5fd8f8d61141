/*
 * Reads an SVG document as a stream of XML events and replays its shapes, text, images, groups and
 * clipping as calls on a Gc drawing context. Each read entry point resets the per-document state:
 * the saved definitions, the CSS rules and the context stack. The first start element must be svg,
 * and its size and viewBox are recorded; each later element is sent to a handler. clipPath, symbol
 * and defs subtrees are copied into an in-memory DOM indexed by id, so that use elements and
 * clip-path references can replay them later through the DOM-based interpret. A stack of Context
 * objects carries the inherited style and the running text position. Drawing handlers pair a
 * gc.save with a gc.restore, except inside a clip context, where shapes turn into gc.clip calls.
 */
package com.lanvebex.elorn.ngcsvg;

import com.lanvebex.elorn.imagemisc.ImageInfoReader;
import com.lanvebex.elorn.ngc.Gc;
import com.lanvebex.elorn.ngc.ImageDeclarer;
import com.lanvebex.elorn.ngc.ImageInfo;
import com.lanvebex.elorn.ngc.PathBuilder;
import com.lanvebex.elorn.ngc.StrokeAttrs;
import com.lanvebex.elorn.ngc.TextAttrs;
import com.lanvebex.elorn.ngc.style.CssUnit;
import com.lanvebex.elorn.ngcawt.AwtTextMetric;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class SvgReader implements SvgConstants {
	/**
	 * Shared by every instance. The resolver installed below answers each external entity request
	 * with empty content.
	 */
	protected static XMLInputFactory inputFactory = XMLInputFactory.newInstance();
	/**
	 * Used only to create the empty documents that hold saved definitions.
	 */
	private static DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
	static {
		inputFactory.setXMLResolver(new XMLResolver() {
			@Override
			public Object resolveEntity(String publicID, String systemID, String baseURI, String namespace)
					throws XMLStreamException {
				return new ByteArrayInputStream(new byte[] {}); // Dont provide any dtd
			}
		});
	}

	/**
	 * Drawing target: the handlers emit save/restore, transforms, path building, painting, text
	 * and image calls on it.
	 */
	protected Gc gc;

	/**
	 * The transform scanner applies a transform attribute directly to gc. The path scanner is
	 * rebuilt on each read with resultUnit. The single style scanner is re-seeded with setContext
	 * before each element is resolved.
	 */
	protected TransformScanner trScanner = new TransformScanner();
	protected PathScanner pathScanner;
	protected StyleScanner styleScanner = new StyleScanner();
	/**
	 * The top entry is the context of the innermost open group or text element. read pushes the
	 * root context and pops it at the end. startGroup/endGroup and startText/endText push and pop
	 * in matching pairs.
	 */
	protected List<Context> stackContext = new ArrayList<>();
	protected ImageDeclarer imageDeclarer;

	/**
	 * Counter for genId. It is not reset between reads, so generated image names stay distinct
	 * across documents read by one instance.
	 */
	protected long id = 1;
	/**
	 * Always ends with "/" and is prepended to image links that contain no ':'. It starts as the
	 * working directory and is replaced by read(File).
	 */
	protected String currentDir;
	/**
	 * Holds a single "root" element whose children are the saved subtrees. getElementById finds
	 * them because saveAttributes marks each id attribute as an ID.
	 */
	protected Document defs;
	/**
	 * Unit that every length attribute is converted to through CssUnit.
	 */
	protected String resultUnit = "px";
	/**
	 * width, height and viewBox are taken from the svg root element; viewBox is null when the
	 * attribute is absent or empty.
	 */
	protected String width;
	protected String height;
	protected float[] viewBox;
	/**
	 * CSS rules from style elements, in document order; each lookup below returns the first rule
	 * whose selector matches exactly.
	 */
	protected List<Style> styles = new ArrayList<>();

	/**
	 * Inherited drawing state for one nesting level. clip means shapes become clip regions instead
	 * of being painted. xtext and ytext form the text pen, which each drawn text run moves right
	 * by its measured width.
	 */
	protected static class Context {
		int fillColor;
		int strokeColor;
		StrokeAttrs strokeAttrs;
		TextAttrs textAttrs;
		int hAlign;
		int vAlign;
		boolean visible;
		boolean clip;
		float xtext, ytext;

		public Context(int fillColor, int strokeColor, StrokeAttrs strokeAttrs, TextAttrs textAttrs, int hAlign,
				int vAlign, boolean visible, boolean clip, float xtext, float ytext) {
			this.fillColor = fillColor;
			this.strokeColor = strokeColor;
			this.strokeAttrs = strokeAttrs;
			this.textAttrs = textAttrs;
			this.hAlign = hAlign;
			this.vAlign = vAlign;
			this.visible = visible;
			this.clip = clip;
			this.xtext = xtext;
			this.ytext = ytext;
		}

	}

	/**
	 * One CSS rule: the trimmed selector text and the raw, unparsed declaration block.
	 */
	public static class Style {
		String selector;
		String value;

		public Style(String selector, String value) {
			this.selector = selector;
			this.value = value;
		}
	}

	/**
	 * Measures text runs so the pen can advance after each one.
	 */
	protected AwtTextMetric textMetric;

	public SvgReader(Gc gc, ImageDeclarer imageDeclarer) {
		this.gc = gc;
		this.imageDeclarer = imageDeclarer;
		// Relative image links resolve against the working directory until read(File) replaces
		// this.
		currentDir = new File(".").getAbsolutePath() + "/";
		textMetric = new AwtTextMetric();
		resetDefs();
	}

	public String getWidth() {
		return width;
	}

	public String getHeight() {
		return height;
	}

	public float[] getViewBox() {
		return viewBox;
	}

	/**
	 * If the parser cannot be configured, the error is printed and defs keeps its previous value.
	 */
	protected void resetDefs() {
		try {
			defs = domFactory.newDocumentBuilder().newDocument();
			defs.appendChild(defs.createElement("root"));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

	}

	/**
	 * currentDir is left unchanged, so relative image links resolve against the last directory
	 * set.
	 */
	public void read(Node node) throws Exception {
		read(inputFactory.createXMLStreamReader(new DOMSource(node)));
	}

	/**
	 * Sets currentDir to the file's parent before parsing, so relative image links resolve next to
	 * the SVG file. The stream is closed even when parsing throws; a failure on close is only
	 * printed.
	 */
	public void read(File f) throws Exception {
		InputStream is = null;
		try {
			is = new BufferedInputStream(new FileInputStream(f));
			currentDir = f.getAbsoluteFile().getParentFile().getAbsolutePath() + "/";
			read(is);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	public void read(InputStream is) throws Exception {
		read(inputFactory.createXMLStreamReader(is));
	}

	/**
	 * The order matters: state from any earlier read is cleared first, then a default root context
	 * is pushed so every handler finds a top entry, then the document is interpreted, then the
	 * root context is popped.
	 */
	protected void read(XMLStreamReader reader) throws Exception {
		pathScanner = new PathScanner(resultUnit);
		resetDefs();
		styles.clear();
		stackContext.clear();
		// Defaults: fill 0x000000, stroke 0xffffffff, a fine square stroke, Arial at 10, hAlign 0,
		// vAlign 3, visible, not clipping, pen at 0,0.
		Context context = new Context(0x000000, 0xffffffff, StrokeAttrs.SQUARE_FINE, new TextAttrs("Arial", 10.0F), 0, 3,
				true, false, 0, 0);
		stackContext.add(context);
		interpret(reader);
		stackContext.remove(stackContext.size() - 1);
	}

	protected void interpret(XMLStreamReader reader) throws Exception {
		// The first start element must be the svg root
		while (reader.hasNext()) {
			// Prolog events such as comments and processing instructions are skipped until the
			// first start element.
			int next = reader.next();
			if (next != XMLStreamReader.START_ELEMENT) {
				continue;
			}
			String elementName = reader.getLocalName();
			if (!"svg".equals(elementName)) {
				throw new Exception("Not a Svg resource");
			}
			Context context = stackContext.get(stackContext.size() - 1);
			styleScanner.setContext(context);
			Map<String, String> prop = extractAttribute(reader);
			width = prop.get("width");
			height = prop.get("height");
			viewBox = parseViewBox(prop.get("viewBox"));
			applyStyle(reader.getLocalName(), prop.get("class"));
			// The custom-attribute hook sees the root attributes after class rules are applied and
			// before the inline style is extracted.
			interpretCustomAttrs(prop);
			styleScanner.extractStyle(prop);
			// The top entry is replaced instead of pushed, so the root style becomes the base for
			// the whole document and no end tag pops it.
			stackContext.set(stackContext.size() - 1, styleScanner.getContext());
			break;
		}

		// True between a text start tag and its end tag, so that character data directly inside
		// text is drawn. tspan content never reaches this loop, because extractTextContent
		// consumes it.
		boolean grabCharacter = false;
		while (reader.hasNext()) {
			int next = reader.next();
			switch (next) {
			case XMLStreamReader.START_ELEMENT:
				String elementName = reader.getLocalName();
				// clipPath, symbol and defs consume their whole subtree up to the matching end
				// tag, so their contents are stored, not drawn.
				if ("clipPath".equals(elementName)) {
					saveClipPathElements(reader);
				} else if ("symbol".equals(elementName)) {
					saveSymbolElements(reader);
				} else if ("use".equals(elementName)) {
					useElement(reader);
				} else if ("defs".equals(elementName)) {
					saveDefElements(reader);
				} else if ("g".equals(elementName)) {
					startGroup(elementName, extractAttribute(reader));
				} else if ("path".equals(elementName)) {
					path(elementName, extractAttribute(reader));
				} else if ("rect".equals(elementName)) {
					rectangle(elementName, extractAttribute(reader));
				} else if ("circle".equals(elementName)) {
					circle(elementName, extractAttribute(reader));
				} else if ("ellipse".equals(elementName)) {
					ellipse(elementName, extractAttribute(reader));
				} else if ("line".equals(elementName)) {
					line(elementName, extractAttribute(reader));
				} else if ("polyline".equals(elementName)) {
					polyline(elementName, extractAttribute(reader));
				} else if ("polygon".equals(elementName)) {
					polygon(elementName, extractAttribute(reader));
				} else if ("image".equals(elementName)) {
					image(extractAttribute(reader));
				} else if ("text".equals(elementName)) {
					startText(elementName, extractAttribute(reader));
					grabCharacter = true;
				} else if ("tspan".equals(elementName)) {
					// The text content is read through the tspan's own end tag, with whitespace
					// collapsed. The END_ELEMENT case below therefore never sees a tspan end.
					tspan(elementName, extractAttribute(reader), transformText(extractTextContent(reader)));
				} else if ("style".equals(elementName)) {
					parseStyle(extractTextContent(reader));
				} else {
					// Unrecognized start tags go to the hook, but their child elements still
					// arrive here as separate start events.
					interpretCustomElement(reader);
				}
				break;
			case XMLStreamReader.END_ELEMENT:
				elementName = reader.getLocalName();
				// Only g and text end tags matter; every shape is finished entirely at its start
				// tag.
				if ("g".equals(elementName)) {
					endGroup();
				} else if ("text".equals(elementName)) {
					endText();
					grabCharacter = false;
				}
				break;
			case XMLStreamReader.CHARACTERS:
				if (grabCharacter) {
					// Character data is drawn as delivered, without the whitespace collapsing
					// applied to tspan content.
					text(reader.getText());
				}
				break;

			}
		}
	}

	/**
	 * Collapses each run of newline, tab and space that follows a non-separator into one space and
	 * drops leading separators. Example: "  a\n\t b " becomes "a b ": the leading spaces are
	 * skipped, '\n' after 'a' adds one space, '\t' and ' ' are skipped, and the final ' ' after
	 * 'b' adds one.
	 */
	protected static String transformText(String s) {
		StringBuilder sb = new StringBuilder();
		String separators = "\n\t ";
		boolean justAddSpace = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (separators.indexOf(c) == -1) {
				sb.append(c);
				justAddSpace = true;
			} else {
				if (justAddSpace) {
					justAddSpace = false;
					sb.append(" ");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Reads four numbers in order, accepting a comma between them. On any failure it prints the
	 * input and returns the array with the values read so far, leaving the rest at 0.
	 */
	protected float[] parseViewBox(String viewBox) {
		if (viewBox == null || viewBox.isEmpty()) {
			return null;
		}
		float[] result = new float[4];
		Scanner scanner = new Scanner(viewBox);
		try {
			result[0] = scanner.nextFloat();
			scanner.accept(",");
			result[1] = scanner.nextFloat();
			scanner.accept(",");
			result[2] = scanner.nextFloat();
			scanner.accept(",");
			result[3] = scanner.nextFloat();
		} catch (Exception e) {
			System.err.println("the viewbox is not correct: " + viewBox);
			return result;
		}
		return result;
	}

	/**
	 * Called just after a start tag. It concatenates the character data of all descendants while
	 * tracking nesting depth, and returns when depth drops below zero, which happens at the
	 * starting element's own end tag. The reader is left on that end tag.
	 */
	protected String extractTextContent(XMLStreamReader reader) throws XMLStreamException {
		int level = 0;
		StringBuilder result = new StringBuilder();
		while (reader.hasNext()) {
			int next = reader.next();
			switch (next) {
			case XMLStreamReader.START_ELEMENT:
				level += 1;
				break;
			case XMLStreamReader.END_ELEMENT:
				level -= 1;
				if (level < 0) {
					return result.toString();
				}
				break;
			case XMLStreamReader.CHARACTERS:
				result.append(reader.getText());
				break;
			}
		}
		return result.toString();
	}

	/**
	 * Replays a subtree saved in defs, as used by use elements and clip-path references. g and
	 * symbol become save/restore groups. clipPath replays its children without a group of its own.
	 * Text nodes inside text are whitespace-collapsed here. Unknown elements are ignored, and
	 * there is no custom hook on this path.
	 */
	protected void interpret(Element element) throws DOMException {
		String elementName = element.getNodeName();
		if ("g".equals(elementName) || "symbol".equals(elementName)) {
			startGroup(elementName, extractAttribute(element));
			for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.getNodeType() == Element.ELEMENT_NODE) {
					interpret((Element) child);
				}
			}
			endGroup();
		} else if ("clipPath".equals(elementName)) {
			for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.getNodeType() == Element.ELEMENT_NODE) {
					interpret((Element) child);
				}
			}
		} else if ("path".equals(elementName)) {
			path(elementName, extractAttribute(element));
		} else if ("rect".equals(elementName)) {
			rectangle(elementName, extractAttribute(element));
		} else if ("circle".equals(elementName)) {
			circle(elementName, extractAttribute(element));
		} else if ("ellipse".equals(elementName)) {
			ellipse(elementName, extractAttribute(element));
		} else if ("line".equals(elementName)) {
			line(elementName, extractAttribute(element));
		} else if ("polyline".equals(elementName)) {
			polyline(elementName, extractAttribute(element));
		} else if ("polygon".equals(elementName)) {
			polygon(elementName, extractAttribute(element));
		} else if ("image".equals(elementName)) {
			image(extractAttribute(element));
		} else if ("text".equals(elementName)) {
			startText(elementName, extractAttribute(element));
			for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.getNodeType() == Element.ELEMENT_NODE) {
					interpret((Element) child);
				} else if (child.getNodeType() == Element.TEXT_NODE) {
					text(transformText(child.getTextContent()));
				}
			}
			endText();
		} else if ("tspan".equals(elementName)) {
			tspan(elementName, extractAttribute(element), transformText(element.getTextContent()));
		}
	}

	/**
	 * Keys are attribute names as stored in the element; saved definitions were stored under local
	 * names by saveAttributes.
	 */
	protected Map<String, String> extractAttribute(Element element) {
		NamedNodeMap attrs = element.getAttributes();
		Map<String, String> result = new HashMap<>(attrs.getLength());
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr attr = (Attr) attrs.item(i);
			result.put(attr.getName(), attr.getValue());
		}
		return result;
	}

	/**
	 * Keyed by local name, so attributes with the same local name in different namespaces
	 * overwrite one another, and the last one read wins.
	 */
	protected Map<String, String> extractAttribute(XMLStreamReader reader) {
		int numAttrs = reader.getAttributeCount();
		Map<String, String> result = new HashMap<>(numAttrs);
		for (int i = 0; i < numAttrs; i++) {
			result.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
		}
		return result;
	}

	/**
	 * Splits on braces: the text before '{' becomes the selector and the text up to '}' becomes
	 * the declaration. Example: "rect{fill:red} .a{stroke:blue}" gives ("rect","fill:red") and
	 * (".a","stroke:blue"). Only the selector is trimmed, and a selector list is kept as one
	 * string.
	 */
	protected void parseStyle(String value) throws XMLStreamException {
		int length = value.length();
		String selector = "";
		StringBuilder valueBuilder = new StringBuilder();
		for (int i = 0; i < length; i++) {
			char c = value.charAt(i);
			switch (c) {
			case '{':
				selector = valueBuilder.toString();
				valueBuilder.setLength(0);
				break;
			case '}':
				styles.add(new Style(selector.trim(), valueBuilder.toString()));
				valueBuilder.setLength(0);
				break;
			default:
				valueBuilder.append(c);
			}
		}
	}

	/**
	 * Rules are fed to the style scanner in this order: the tag rule, then for each
	 * space-separated class its ".class" rule and its "tag.class" rule. For tag rect with class "a
	 * b" the lookups are rect, .a, rect.a, .b, rect.b. Callers extract the element's own
	 * attributes afterward.
	 */
	private void applyStyle(String tag, String classes) {
		Style style = findStyleByTag(tag);
		if (style != null) {
			styleScanner.extractStyle(style.value);
		}
		if (classes != null) {
			String[] classTab = classes.split(" ");
			for (int i = 0; i < classTab.length; i++) {
				String clazz = classTab[i].trim();
				if (!clazz.isEmpty()) {
					style = findStyleByClass(clazz);
					if (style != null) {
						styleScanner.extractStyle(style.value);
					}
					style = findStyleByTagClass(tag, clazz);
					if (style != null) {
						styleScanner.extractStyle(style.value);
					}
				}
			}
		}
	}

	private Style findStyleByTag(String tag) {
		for (int i = 0; i < styles.size(); i++) {
			Style style = styles.get(i);
			if (style.selector.equals(tag)) {
				return style;
			}
		}
		return null;
	}

	private Style findStyleByClass(String clazz) {
		clazz = "." + clazz;
		for (int i = 0; i < styles.size(); i++) {
			Style style = styles.get(i);
			if (style.selector.equals(clazz)) {
				return style;
			}
		}
		return null;
	}

	private Style findStyleByTagClass(String tag, String clazz) {
		// Builds a compound selector such as "rect.a" for an exact match.
		tag = tag + "." + clazz;
		for (int i = 0; i < styles.size(); i++) {
			Style style = styles.get(i);
			if (style.selector.equals(tag)) {
				return style;
			}
		}
		return null;
	}

	/**
	 * Stored exactly like defs; a clipPath is found later by id through clip-path references.
	 */
	protected void saveClipPathElements(XMLStreamReader reader) throws XMLStreamException {
		saveDefElements(reader);
	}

	protected void saveSymbolElements(XMLStreamReader reader) throws XMLStreamException {
		saveDefElements(reader);
	}

	/**
	 * Copies the subtree that starts at the current start element under the defs root, with its
	 * attributes and text. Buffered text is flushed into the current element before each child
	 * start and each end tag, so text lands in the right element and in order. The method returns
	 * after the end tag of the starting element.
	 */
	protected void saveDefElements(XMLStreamReader originReader) throws XMLStreamException {
		String elementName = originReader.getLocalName();
		List<Element> stack = new ArrayList<>();
		Element current = defs.createElement(elementName);
		saveAttributes(originReader, current);
		defs.getFirstChild().appendChild(current);
		stack.add(current);
		StringBuilder text = new StringBuilder();
		while (originReader.hasNext()) {
			int next = originReader.next();
			switch (next) {
			case XMLStreamReader.START_ELEMENT:
				if (current != null && text.length() > 0) {
					current.appendChild(defs.createTextNode(text.toString()));
					text.setLength(0);
				}
				elementName = originReader.getLocalName();
				Element parent = stack.get(stack.size() - 1);
				current = defs.createElement(elementName);
				saveAttributes(originReader, current);
				parent.appendChild(current);
				stack.add(current);
				break;
			case XMLStreamReader.END_ELEMENT:
				if (current != null && text.length() > 0) {
					current.appendChild(defs.createTextNode(text.toString()));
					text.setLength(0);
				}
				stack.remove(stack.size() - 1);
				if (stack.size() == 0) {
					return;
				}
				current = stack.get(stack.size() - 1);
				break;
			case XMLStreamReader.CHARACTERS:
				// The character range is copied at once because the reader may reuse its buffer on
				// the next event.
				text.append(originReader.getTextCharacters(), originReader.getTextStart(),
						originReader.getTextLength());
				break;
			}
		}
	}

	/**
	 * Marking the id as an ID attribute is what lets defs.getElementById find the element.
	 */
	protected void saveAttributes(XMLStreamReader originReader, Element current) {
		int numAttrs = originReader.getAttributeCount();
		for (int i = 0; i < numAttrs; i++) {
			current.setAttribute(originReader.getAttributeLocalName(i), originReader.getAttributeValue(i));
		}
		if (current.hasAttribute("id")) {
			current.setIdAttribute("id", true);
		}
	}

	/**
	 * Replays a saved element named by href. Only defs is searched, so a target must have been
	 * stored before the use element is reached.
	 */
	protected void useElement(XMLStreamReader originReader) throws XMLStreamException {
		String xref = originReader.getAttributeValue(null, "href");
		if (xref == null) // a reader over a DOMSource matches the namespace as well
			xref = originReader.getAttributeValue("http://www.w3.org/1999/xlink", "href");
		String x = originReader.getAttributeValue(null, "x");
		String y = originReader.getAttributeValue(null, "y");
		if (xref != null && xref.length() > 0) {
			// Drops the leading '#': "#icon" gives "icon". An id that is not found draws nothing.
			String pattern = xref.substring(1);
			Element target = defs.getElementById(pattern);
			if (target == null) {
				return;
			}
			// The translation is wrapped in its own save/restore so it does not outlast this use.
			if (x != null || y != null) {
				gc.save();
				// x and y are parsed as plain numbers with Float.valueOf, not through CssUnit.
				gc.translate(x == null ? 0 : Float.valueOf(x), y == null ? 0 : Float.valueOf(y));
			}

			// A deep clone, so copying the use element's other attributes onto it leaves the
			// stored definition unchanged for later uses.
			target = (Element) target.cloneNode(true);
			int numAttrs = originReader.getAttributeCount();
			for (int i = 0; i < numAttrs; i++) {
				String name = originReader.getAttributeLocalName(i);
				if ("href".equals(name) || "x".equals(name) || "y".equals(name))
					continue; // x and y are the translation above
				target.setAttribute(name, originReader.getAttributeValue(i));
			}
			interpret(target);
			if (x != null || y != null) {
				gc.restore();
			}

		}
	}

	/**
	 * Pushes the group's resolved context. Opacity, transform and any clip go into gc state under
	 * the save made here, so they last until endGroup's restore.
	 */
	protected void startGroup(String tag, Map<String, String> attributes) {
		gc.save();
		Context context = stackContext.get(stackContext.size() - 1);
		styleScanner.setContext(context);
		applyStyle(tag, attributes.get("class"));
		styleScanner.extractStyle(attributes);
		stackContext.add(styleScanner.getContext());

		if (styleScanner.hasOpacity()) {
			gc.opacity(styleScanner.getOpacity());
		}

		String transformDesc = attributes.get("transform");
		if (transformDesc != null) {
			trScanner.interpret(transformDesc, gc);
		}

		String href = attributes.get("clip-path");
		if (href != null && href.startsWith("url(#")) {
			// Strips "url(#" and the last character: "url(#c1)" gives "c1". A missing target
			// returns early, but the context is already pushed, so endGroup still pops correctly.
			String pattern = href.substring("url(#".length(), href.length() - 1);
			Element target = defs.getElementById(pattern);
			if (target == null) {
				return;
			}
			context = styleScanner.getContext();
			context.clip = true;

			// The clip context is pushed only while the clip subtree is replayed, so its shapes
			// call gc.clip instead of painting.
			stackContext.add(context);
			interpret(target);
			stackContext.remove(stackContext.size() - 1);
		}

	}

	/**
	 * Pops the context pushed by startGroup and restores the gc state saved there.
	 */
	protected void endGroup() {
		stackContext.remove(stackContext.size() - 1);
		gc.restore();
	}

	/**
	 * When path data cannot be read, the error is printed and whatever path was built is still
	 * painted and restored.
	 */
	protected void path(String tag, Map<String, String> attributes) {
		transform(attributes);
		String d = attributes.get("d");
		gc.beginPath();
		if (d != null) {
			try {
				pathScanner.interpretPath(d, gc);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		shapeEndFillStroke(tag, attributes);
	}

	/**
	 * Missing attributes default to 0. When only one radius is given, the other copies it, so rx=5
	 * with no ry rounds both corners' axes by 5; when both are zero a plain rectangle is drawn.
	 */
	protected void rectangle(String tag, Map<String, String> attributes) {
		transform(attributes);
		gc.beginPath();
		float x = 0, y = 0, width = 0, height = 0, rx = 0, ry = 0;
		for (Entry<String, String> entry : attributes.entrySet()) {
			String name = entry.getKey();
			String value = entry.getValue();
			if ("x".equals(name)) {
				x = CssUnit.parseValueUnit(value, resultUnit);
			} else if ("y".equals(name)) {
				y = CssUnit.parseValueUnit(value, resultUnit);
			} else if ("width".equals(name)) {
				width = CssUnit.parseValueUnit(value, resultUnit);
			} else if ("height".equals(name)) {
				height = CssUnit.parseValueUnit(value, resultUnit);
			} else if ("rx".equals(name)) {
				rx = CssUnit.parseValueUnit(value, resultUnit);
			} else if ("ry".equals(name)) {
				ry = CssUnit.parseValueUnit(value, resultUnit);
			}
		}
		if (rx == 0 && ry == 0) {
			gc.rect(x, y, width, height);
		} else {
			if (rx == 0)
				rx = ry;
			if (ry == 0)
				ry = rx;
			PathBuilder.roundedRectangle(gc, x, y, width, height, rx, ry);
		}
		shapeEndFillStroke(tag, attributes);
	}

	protected void circle(String tag, Map<String, String> attributes) {
		transform(attributes);
		gc.beginPath();
		float cx = 0, cy = 0, r = 0;
		for (Entry<String, String> entry : attributes.entrySet()) {
			String name = entry.getKey();
			String value = entry.getValue();
			if ("cx".equals(name)) {
				cx = CssUnit.parseValueUnit(value, resultUnit);
			} else if ("cy".equals(name)) {
				cy = CssUnit.parseValueUnit(value, resultUnit);
			} else if ("r".equals(name)) {
				r = CssUnit.parseValueUnit(value, resultUnit);
			}
		}
		// The circle is drawn through its bounding box: cx=10, cy=20, r=5 gives an ellipse at
		// (5,15) sized 10 by 10.
		float diameter = r * 2;
		PathBuilder.ellipse(gc, cx - r, cy - r, diameter, diameter);
		shapeEndFillStroke(tag, attributes);
	}

	protected void ellipse(String tag, Map<String, String> attributes) {
		transform(attributes);
		gc.beginPath();
		float cx = 0, cy = 0, rx = 0, ry = 0;
		for (Entry<String, String> entry : attributes.entrySet()) {
			String name = entry.getKey();
			String value = entry.getValue();
			if ("cx".equals(name)) {
				cx = CssUnit.parseValueUnit(value, resultUnit);
			} else if ("cy".equals(name)) {
				cy = CssUnit.parseValueUnit(value, resultUnit);
			} else if ("rx".equals(name)) {
				rx = CssUnit.parseValueUnit(value, resultUnit);
			} else if ("ry".equals(name)) {
				ry = CssUnit.parseValueUnit(value, resultUnit);
			}
		}
		// Bounding box of the ellipse: the top-left corner is the center minus the radii, and the
		// size is twice each radius.
		PathBuilder.ellipse(gc, cx - rx, cy - ry, rx * 2, ry * 2);
		shapeEndFillStroke(tag, attributes);
	}

	protected void line(String tag, Map<String, String> attributes) {
		transform(attributes);
		gc.beginPath();
		float x1 = 0, y1 = 0, x2 = 0, y2 = 0;
		for (Entry<String, String> entry : attributes.entrySet()) {
			String name = entry.getKey();
			String value = entry.getValue();
			if ("x1".equals(name)) {
				x1 = CssUnit.parseValueUnit(value, resultUnit);
			} else if ("y1".equals(name)) {
				y1 = CssUnit.parseValueUnit(value, resultUnit);
			} else if ("x2".equals(name)) {
				x2 = CssUnit.parseValueUnit(value, resultUnit);
			} else if ("y2".equals(name)) {
				y2 = CssUnit.parseValueUnit(value, resultUnit);
			}
		}
		gc.moveTo(x1, y1);
		gc.lineTo(x2, y2);
		// A line is only stroked, never filled.
		shapeEndStroke(tag, attributes);
	}

	protected void polyline(String tag, Map<String, String> attributes) {
		transform(attributes);
		String d = attributes.get("points");
		gc.beginPath();
		if (d != null) {
			try {
				pathScanner.interpretPoints(d, gc);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// A polyline is left open and only stroked; polygon below closes the path and fills it as
		// well.
		shapeEndStroke(tag, attributes);
	}

	protected void polygon(String tag, Map<String, String> attributes) {
		transform(attributes);
		String d = attributes.get("points");
		gc.beginPath();
		if (d != null) {
			try {
				pathScanner.interpretPoints(d, gc);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// closePath is called only when points were given.
			gc.closePath();
		}
		shapeEndFillStroke(tag, attributes);
	}

	/**
	 * Outside a clip context this opens a gc.save that the shape's end, image, endText or tspan
	 * restores. Inside a clip nothing is saved and the transform attribute is ignored, so the clip
	 * stays in the group's gc state.
	 */
	protected void transform(Map<String, String> attributes) {
		Context context = stackContext.get(stackContext.size() - 1);
		if (!context.clip) {
			gc.save();
			String transformDesc = attributes.get("transform");
			if (transformDesc != null) {
				trScanner.interpret(transformDesc, gc);
			}
		}
	}

	/**
	 * In a clip context the current path becomes the clip. Otherwise the style is resolved from
	 * the top context, class rules and element attributes; opacity and stroke are applied; then
	 * the restore closes the save made in transform, so the shape's transform and opacity do not
	 * leak to its siblings.
	 */
	protected void shapeEndStroke(String tag, Map<String, String> attributes) {
		Context context = stackContext.get(stackContext.size() - 1);
		if (context.clip) {
			gc.clip();
		} else {
			styleScanner.setContext(context);
			applyStyle(tag, attributes.get("class"));
			styleScanner.extractStyle(attributes);
			if (styleScanner.hasOpacity()) {
				gc.opacity(styleScanner.getOpacity());
			}

			if (styleScanner.hasStroke()) {
				gc.stroke(styleScanner.getStrokeColor(), styleScanner.getStrokeAttrs());
			}
			gc.restore();
		}
	}

	/**
	 * Same sequence as shapeEndStroke, with the fill painted before the stroke so the stroke draws
	 * on top.
	 */
	protected void shapeEndFillStroke(String tag, Map<String, String> attributes) {
		Context context = stackContext.get(stackContext.size() - 1);
		if (context.clip) {
			gc.clip();
		} else {
			styleScanner.setContext(context);
			applyStyle(tag, attributes.get("class"));
			styleScanner.extractStyle(attributes);
			if (styleScanner.hasOpacity()) {
				gc.opacity(styleScanner.getOpacity());
			}

			if (styleScanner.hasFill()) {
				gc.fill(styleScanner.getFillColor());
			}
			if (styleScanner.hasStroke()) {
				gc.stroke(styleScanner.getStrokeColor(), styleScanner.getStrokeAttrs());
			}
			gc.restore();
		}
	}

	/**
	 * Reads the image link by local name "href". Nothing is drawn when the link is empty or the
	 * parent context is not visible.
	 */
	protected void image(Map<String, String> attributes) {
		float x = 0, y = 0;
		String link = "";

		for (Entry<String, String> entry : attributes.entrySet()) {
			String name = entry.getKey();
			String value = entry.getValue();
			if ("x".equals(name)) {
				x = CssUnit.parseValueUnit(value, resultUnit);
			} else if ("y".equals(name)) {
				y = CssUnit.parseValueUnit(value, resultUnit);
			} else if ("href".equals(name)) {
				link = value;
			}
		}
		if (!link.isEmpty()) {
			Context parentContext = stackContext.get(stackContext.size() - 1);
			if (parentContext.visible) {
				transform(attributes);
				gc.beginPath();
				String pattern = genId("img");
				// Links with no ':' are treated as relative and prefixed with the document
				// directory.
				if (link.indexOf(":") == -1) {
					link = currentDir + link;
				}
				String width = attributes.get("width");
				String height = attributes.get("height");
				// Each image is declared under a fresh generated name, such as "img1", so repeated
				// links get separate names.
				imageDeclarer.declareImageFromUrl(pattern, link);
				// With neither size given, the image is drawn at x,y with a size of 0,0 passed to
				// gc.image.
				if (width == null && height == null) {
					gc.image(pattern, x, y, 0, 0);
				} else {
					try {
						ImageInfo imageinfo = ImageInfoReader.extractImageInfoFromUrl(link);
						gc.translate(x, y);
						// Scaling comes from the image's own size. Width 200 and height 50 on a
						// 100 by 100 image scale by 2 and 0.5. Width 200 alone scales both axes by
						// 2, keeping the aspect ratio.
						if (width != null && height != null) {
							float widthResult = CssUnit.parseValueUnit(width, resultUnit);
							float heightResult = CssUnit.parseValueUnit(height, resultUnit);
							gc.scale(widthResult / imageinfo.width, heightResult / imageinfo.height);
						} else if (width == null) {
							float heightResult = CssUnit.parseValueUnit(height, resultUnit);
							float scale = heightResult / imageinfo.height;
							gc.scale(scale, scale);
						} else if (height == null) {
							float widthResult = CssUnit.parseValueUnit(width, resultUnit);
							float scale = widthResult / imageinfo.width;
							gc.scale(scale, scale);
						}
						gc.image(pattern, 0, 0, 0, 0);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Restores only outside a clip, matching the save that transform makes only then;
				// this also undoes the translate and scale above.
				if (!parentContext.clip) {
					gc.restore();
				}
			}
		}
	}

	/**
	 * Resolves the text style and pen position and pushes them as a new context, which endText
	 * pops. x and y set the pen outright; dx and dy offset the parent's pen.
	 */
	protected void startText(String tag, Map<String, String> attributes) {
		Context parentContext = stackContext.get(stackContext.size() - 1);
		styleScanner.setContext(parentContext);
		applyStyle(tag, attributes.get("class"));
		styleScanner.extractStyle(attributes);
		float xtext = parentContext.xtext, ytext = parentContext.ytext;
		for (Entry<String, String> entry : attributes.entrySet()) {
			String name = entry.getKey();
			String value = entry.getValue();
			if ("x".equals(name)) {
				xtext = CssUnit.parseValueUnit(value, resultUnit);
			} else if ("y".equals(name)) {
				ytext = CssUnit.parseValueUnit(value, resultUnit);
			} else if ("dx".equals(name)) {
				xtext = parentContext.xtext + CssUnit.parseValueUnit(value, resultUnit);
			} else if ("dy".equals(name)) {
				ytext = parentContext.ytext + CssUnit.parseValueUnit(value, resultUnit);
			}
		}
		Context context = styleScanner.getContext();
		context.xtext = xtext;
		context.ytext = ytext;

		stackContext.add(context);

		// The transform, and so the save, happens only when the text is visible; endText checks
		// the same condition before restoring.
		if (styleScanner.isVisible()) {
			transform(attributes);
		}

	}

	protected void text(String s) {
		Context context = stackContext.get(stackContext.size() - 1);
		styleScanner.setContext(context);
		if (styleScanner.isVisible()) {
			TextAttrs textAttrs = styleScanner.getTextAttrs();
			// The fill color is used as the text color.
			gc.text(s, context.xtext, context.ytext, styleScanner.fillColor, styleScanner.hAlign, styleScanner.vAlign,
					-1, textAttrs);
			// Advancing the pen lets the next run or tspan continue where this one ended.
			context.xtext += textMetric.getStringWidth(textAttrs, s);
		}
	}

	protected void endText() {
		Context context = stackContext.get(stackContext.size() - 1);
		styleScanner.setContext(context);
		// Mirrors startText: transform saved only when the text was visible and not clipping.
		if (styleScanner.isVisible() && !context.clip) {
			gc.restore();
		}
		stackContext.remove(stackContext.size() - 1);
	}

	/**
	 * Draws one text run without pushing a context. Its position is relative to the enclosing
	 * text's pen: a pen at (10,20) and dx="5" draws at x 15.
	 */
	protected void tspan(String tag, Map<String, String> attributes, String s) {
		Context context = stackContext.get(stackContext.size() - 1);
		styleScanner.setContext(context);
		applyStyle(tag, attributes.get("class"));
		styleScanner.extractStyle(attributes);
		if (styleScanner.isVisible()) {
			transform(attributes);
			gc.beginPath();
			float xtext = context.xtext, ytext = context.ytext;
			for (Entry<String, String> entry : attributes.entrySet()) {
				String name = entry.getKey();
				String value = entry.getValue();
				if ("x".equals(name)) {
					xtext = CssUnit.parseValueUnit(value, resultUnit);
				} else if ("y".equals(name)) {
					ytext = CssUnit.parseValueUnit(value, resultUnit);
				} else if ("dx".equals(name)) {
					xtext = context.xtext + CssUnit.parseValueUnit(value, resultUnit);
				} else if ("dy".equals(name)) {
					ytext = context.ytext + CssUnit.parseValueUnit(value, resultUnit);
				}
			}
			TextAttrs textAttrs = styleScanner.getTextAttrs();
			gc.text(s, xtext, ytext, styleScanner.fillColor, styleScanner.hAlign, styleScanner.vAlign, -1, textAttrs);
			// The enclosing context's pen advances by the run's width, so the next run starts
			// after this one.
			context.xtext += textMetric.getStringWidth(textAttrs, s);
			if (!context.clip) {
				gc.restore();
			}
		}
	}

	/**
	 * Prefix followed by the counter: the first call on a new instance with "img" gives "img1".
	 */
	protected String genId(String prefix) {
		return prefix + (id++);
	}

	/**
	 * Prints each attribute name and value of the current element to standard output.
	 */
	protected void debugElement(XMLStreamReader reader) {
		int numAttrs = reader.getAttributeCount();
		for (int i = 0; i < numAttrs; i++) {
			System.out.println(reader.getAttributeName(i));
			System.out.println(reader.getAttributeValue(i));
		}
	}

	/**
	 * Extension hook for unrecognized start tags in the stream path; it does nothing by default.
	 */
	protected void interpretCustomElement(XMLStreamReader reader) {

	}

	/**
	 * Extension hook that receives the svg root attributes; it does nothing by default.
	 */
	protected void interpretCustomAttrs(Map<String, String> attributes) {

	}

}
