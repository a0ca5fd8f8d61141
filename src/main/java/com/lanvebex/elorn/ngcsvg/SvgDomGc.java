package com.lanvebex.elorn.ngcsvg;

import com.lanvebex.elorn.ngc.GcBounds;
import com.lanvebex.elorn.ngc.ImageInfo;
import com.lanvebex.elorn.ngc.ImageResolver;
import com.lanvebex.elorn.ngc.PathBuilder;
import com.lanvebex.elorn.ngc.StrokeAttrs;
import com.lanvebex.elorn.ngc.TextAttrs;
import com.lanvebex.elorn.ngc.TextMetric;
import com.lanvebex.elorn.ngc.impl.GcBaseImplImgRes;
import com.lanvebex.elorn.ngc.style.Colors;
import com.lanvebex.elorn.ngcawt.AwtTextMetric;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Renders graphics as SVG into a w3c dom document, kept in memory until {@link #getDocument()} is called.
 * 
 * To render an image with SvgDomGc, a client must:
 * <ol>
 * <li>Instantiate an instance of {@link ImageResolver}, which maps image names to image references and provides image metadata.
 * <li>Instantiate a SvgDomGc with this image resolver.
 * <li>Draw your image by calling methods such as {@link #text(String, float, float, int, int, int, float, TextAttrs)} or other drawing
 * operation.
 * <li>Call {@link #getDocument()} or {@link #toStringContent()} to retrieve the result.
 * </ol>
 */
public class SvgDomGc extends GcBaseImplImgRes implements SvgConstants
{
	/** DOM factory */
	protected static DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
	/**
	 * setNamespaceAware runs first, so it stays set even if the feature call fails. That failure
	 * is only printed, and the class still loads.
	 */
	static
	{
		try
		{
			domFactory.setNamespaceAware(true);
			domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}
	}
	/** SVG version to generate */
	public static final int SVG11 = 0;
	/** SVG version to generate */
	public static final int SVG11Basic = 1;
	/** SVG version to generate */
	public static final int SVG11Tiny = 2;
	/** Current SVG version. */
	protected int svg_version = SVG11;
	/** XML DOM document. */
	protected Document document;
	/** Stack of elements when doing a depth-first document generation */
	protected List<Element> elementStack = new ArrayList<Element>();
	/**
	 * Contains number of child tag below, i.e. number of submitted transforms for the current-level save. It enables to terminate with the
	 * correct number of closing tag.
	 */
	protected List<Integer> groupContext = new ArrayList<Integer>();
	/** SVG Definitions element. */
	protected Element defs;
	/** Cache image names to element. */
	protected Map<String, Element> images = new HashMap<String, Element>();
	/** Current depth of elements. */
	protected int indent = 0;
	/** Current indentation pattern. */
	protected String indentPattern = "  ";
	/** Internal current x position */
	protected float x0;
	/** Internal current y position */
	protected float y0;
	/** Internal current opacity */
	protected float currentOpacity = 1.0f;
	/** Internal current opacity stack used for save/restore */
	protected float[] savedOpacities = new float[5];
	/**
	 * This is the next free slot in savedOpacities, equal to the number of saves not yet restored.
	 */
	protected int savedOpacityPtr = 0;
	/** Current path data under construction. */
	protected StringBuilder currentPath = new StringBuilder();
	/** Id to be given to the next filled or stroked object. */
	protected String currentObjectId;
	/** Prefix of all the auto-generated id's */
	protected String idPrefix = "svgdomgc";
	/** Last id */
	protected long id = 1;
	/** Bound computer for current drawing. */
	protected final GcBounds gcBounds;
	/** Text metrics instance. */
	protected final TextMetric textMetric;
	/**
	 * If the last object was a fill, this variable holds its path element. It allows a following stroke to reuse it.
	 */
	protected Element currentFillPathElement;

	/**
	 * Instantiate a gc producing an SVG dom document.
	 * 
	 * @param imageResolver helper class to manage images referenced by name.
	 * @throws ParserConfigurationException something wrong with DOM document creation.
	 */
	public SvgDomGc(ImageResolver imageResolver) throws ParserConfigurationException
	{
		this.imageResolver = imageResolver;
		document = domFactory.newDocumentBuilder().newDocument();
		Element root = document.createElement("svg");
		root.setAttribute("xmlns", SVG_NS);
		root.setAttribute("xmlns:xlink", XLINK_NS);
		root.setAttribute("version", "1.1");
		document.appendChild(root);
		// The root sits at the bottom of elementStack so every openElementTag has a parent.
		// Balanced calls never pop it.
		elementStack.add(document.getDocumentElement());
		textMetric = new AwtTextMetric();
		gcBounds = new GcBounds(textMetric, imageResolver);
	}
	
	
	/**
	 * Retrieves the computed SVG Dom document W3C object.
	 * 
	 * The width, height and viewBox of the root element are set from the current bounds.
	 * 
	 * @return the current SVG document generated as w3c dom document.
	 */
	public Document getDocument()
	{
		float[] bounds = gcBounds.getBounds();
		// Cleared so that a stroke issued after the document is taken creates its own path rather
		// than changing the last fill.
		currentFillPathElement = null;

		// Example: bounds [10,20,110,70] give width "100.0", height "50.0" and viewBox "10.0 20.0
		// 100.0 50.0". The viewBox origin at the minimum keeps negative coordinates visible.
		String sw = Float.toString(bounds[2] - bounds[0]);
		String sh = Float.toString(bounds[3] - bounds[1]);
		Element root = document.getDocumentElement();
		root.setAttribute("width", sw);
		root.setAttribute("height", sh);

		root.setAttribute("viewBox", Float.toString(bounds[0]) + " " + Float.toString(bounds[1]) + " " + sw + " " + sh);

		return document;
	}
	
	/**
	 * Returns the image bounds as an array [Xmin, Ymin, Xmax, Ymax].
	 * 
	 * @return the bounding box of current image in float values [Xmin, Ymin, Xmax, Ymax].
	 */
	public float[] getBounds()
	{
		return gcBounds.getBounds();	
	}
	
	/**
	 * Generate XML for the w3c dom document.
	 * @return the string representation of this object.
	 */
	public String toStringContent()
	{
		try
		{
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			StringWriter sw = new StringWriter();
			// getDocument is called here, so the size attributes reflect the bounds at
			// serialization time.
			transformer.transform(new DOMSource(getDocument()), new StreamResult(sw));
			return sw.toString();
		}
		catch (TransformerException e)
		{
			// TransformerException is wrapped unchecked so callers need no checked handling.
			throw new RuntimeException("Unexpected behavour", e);
		}
	}
	
	/**
	 * Left prefix in front of all generated id's.
	 * @param idPrefix the prefix left in front of any generated id.
	 */
	public void setIdPrefix(String idPrefix)
	{
		this.idPrefix = idPrefix;
	}

	/**
	 * The prefix of all generated ids; ids are of the form &lt;prefix&gt;-&lt;kind&gt;-&lt;number&gt; where kind is
	 * <ul>
	 * <li>grad for gradients
	 * <li>clipPath for clip paths
	 * <li>symbol for image symbols
	 * </ul>
	 * 
	 * @return the prefix that is prepended in front of any generated id.
	 */
	public String getIdPrefix()
	{
		return idPrefix;
	}

	/**
	 * Compute the given id name and increase the internal svg id.
	 * 
	 * @param shortName the radical of the id
	 * @return "idPrefix-shortNAme-<id>"
	 */
	protected String genId(String shortName)
	{
		// A single counter serves every kind, so ids stay unique within one instance. The first
		// two calls give "svgdomgc-grad-1", then "svgdomgc-clipPath-2".
		return idPrefix + "-" + shortName + "-" + (id++);
	}
	
	/**
	 * Associate the next vector object with the given id.
	 * 
	 * The id is stored at the next fill or stroke.
	 * 
	 * @param objectId id to be associated to the next drawn vector object.
	 */
	@Override
	public void setObjectId(String objectId)
	{
		// The id is consumed and cleared by the next fill or stroke. fillLinearGradient does not
		// consume it.
		currentObjectId = objectId;
	}
	
	/*
	 * Vector methods
	 */
	/**
	 * begin a new path: in the svg impl, this path opens a path string containing the new path specification. 
	 */
	@Override
	public void beginPath()
	{
		currentPath = new StringBuilder();
		gcBounds.beginPath();
		currentFillPathElement = null;
	}

	/**
	 * Put an operator, preceded by a space if the path is not empty.
	 * @param op operator character
	 */
	protected void putOp(char op)
	{
		// The first operator gets no leading space, while numbers always get one, giving for
		// example "M 10 20 L 30.5 40".
		if (currentPath.length()>0)
		{
			currentPath.append(' ');
		}
		currentPath.append(op);
	}

	/**
	 * Append a number to the path, written as an integer when it has no fractional part.
	 * @param x the number to append
	 */
	protected void putFloat(float x)
	{
		// Always add a space
		currentPath.append(' ');
		// Is this float an integer or not ?
		float intPart = (float) Math.floor(x);
		// Integral values are written without a fraction: 3.0f gives "3" and 2.5f gives "2.5". For
		// -2.5f the floor is -3, so the float form is used.
		if (intPart==x)
		{
			currentPath.append(Integer.toString((int) intPart));
		}
		else
		{
			currentPath.append(Float.toString(x));
		}
	}

	/**
	 * Append an integer to the path.
	 * @param i the integer to append
	 */
	protected void putInt(int i)
	{
		// Always add a space
		currentPath.append(' ');
		currentPath.append(Integer.toString(i));
	}

	@Override
	public void moveTo(float x, float y)
	{
		putOp('M');
		putFloat(x);
		putFloat(y);
		// x0/y0 hold the current point, which arcTo uses as P0.
		x0 = x;
		y0 = y;
		gcBounds.moveTo(x0, y0);
		// Any change to the path makes the stored fill element stale, since its d attribute holds
		// the path as it was at fill time, so stroke must not reuse it.
		currentFillPathElement = null;
	}
	
	@Override
	public void lineTo(float x, float y)
	{
		putOp('L');
		putFloat(x);
		putFloat(y);
		x0 = x;
		y0 = y;
		gcBounds.lineTo(x0, y0);
		currentFillPathElement = null;
	}
	
	@Override
	public void cubicTo(float c1x, float c1y, float c2x, float c2y, float x, float y)
	{
		putOp('C');
		putFloat(c1x);
		putFloat(c1y);
		putFloat(c2x);
		putFloat(c2y);
		putFloat(x);
		putFloat(y);
		x0 = x;
		y0 = y;
		gcBounds.cubicTo(c1x, c1y, c2x, c2y, x, y);
		currentFillPathElement = null;
	}
	
	@Override
	public void quadTo(float cx, float cy, float x, float y)
	{
		putOp('Q');
		putFloat(cx);
		putFloat(cy);
		putFloat(x);
		putFloat(y);
		x0 = x;
		y0 = y;
		gcBounds.quadTo(cx, cy, x, y);
		currentFillPathElement = null;
	}
	
	/**{@inheritDoc}
	 * The corner is rounded with a cubic curve approximating a circle arc of the given radius.
	 */
	@Override
	public void arcTo(float x1, float y1, float x2, float y2, float radius)
	{
		// Compute the vector from P1 to P0
		float vx1 = x0 - x1;
		float vy1 = y0 - y1;

		// Compute the vector from P1 to P2
		float vx2 = x2 - x1;
		float vy2 = y2 - y1;

		// Normalize vector V1
		float l1 = (float)Math.sqrt(vx1 * vx1 + vy1 * vy1);
		// Is vector V1 null ?
		if (l1 == 0)
		{
			// P0 equals P1, so there is no incoming direction to round from and the corner
			// degrades to a straight line. The same applies when P2 equals P1.
			lineTo(x1, y1);
			return;
		}

		// Normalize vector V2
		float l2 = (float)Math.sqrt(vx2 * vx2 + vy2 * vy2);
		// Is vector V2 null ?
		if (l2 == 0)
		{
			lineTo(x1, y1);
			return;
		}
		// Both lengths were checked non-zero above, so these divisions cannot divide by zero.
		vx1 /= l1;
		vy1 /= l1;
		vx2 /= l2;
		vy2 /= l2;

		// Compute the normals to V2 and V1
		float n12x = -vy2;
		float n12y = vx2;
		float n21x = -vy1;
		float n21y = vx1;

		// normal to V1 must point to the P2 side
		if (n21x * vx2 + n21y * vy2 < 0)
		{
			n21x = -n21x;
			n21y = -n21y;
		}

		// normal to V2 must point to the P0 side
		if (n12x * vx1 + n12y * vy1 < 0)
		{
			n12x = -n12x;
			n12y = -n12y;
		}
		// det is zero when the two normals are parallel, that is when P0, P1 and P2 are collinear;
		// no circle can touch both lines.
		float det = n21x * n12y - n12x * n21y;
		// Are the lines parallel ?
		if (det == 0)
		{
			lineTo(x1, y1);
			return;
		}

		// Distance from P1 to the tangent points
		float detr = radius / det;
		// h is the distance from P1 to both tangent points. Example: P0 (0,10), P1 (0,0), P2
		// (10,0) and radius 2 give det 1 and h 2, so the tangent points are (0,2) and (2,0).
		float h = vx1 * ((n12y - n21y) * detr) + vy1 * ((n21x - n12x) * detr);
		float ax1 = x1 + vx1 * h;
		float ay1 = y1 + vy1 * h;
		float ax2 = x1 + vx2 * h;
		float ay2 = y1 + vy2 * h;

		// Distance from P1 to the control points of the cubic approximation
		float controlDistance = h * (1.0f - 0.5522848f);

		// Draw the segment then the rounded corner
		lineTo(ax1, ay1);
		// The line ends at the first tangent point, then the cubic runs to the second. With h 2,
		// controlDistance is about 0.895, so the control points in the example are (0,0.895) and (0.895,0).
		cubicTo(x1 + controlDistance * vx1, y1 + controlDistance * vy1, x1 + controlDistance * vx2, y1 + controlDistance * vy2, ax2, ay2);
		x0 = ax2;
		y0 = ay2;
	}

	/** {@inheritDoc}
	 * The SVG implementation relies on the path elliptic arc operator A. 
	 */
	@Override
	public void arc(float xc, float yc, float width, float height, float start, float extent)
	{
		// width and height are used directly as radii, not halved: the full ellipse below spans
		// rx*2 by ry*2. Angles are in radians.
		float rx = width;
		float ry = height;

		float end = start + extent;

		// Compute the start and end position
		float sx = (float) (xc + rx * Math.cos(start));
		float sy = (float) (yc + ry * Math.sin(start));
		float ex = (float) (xc + rx * Math.cos(end));
		float ey = (float) (yc + ry * Math.sin(end));

		// An A segment whose end point equals its start point draws nothing in SVG, so a full turn
		// is built as an ellipse instead.
		if (Math.abs(extent) >= 2 * Math.PI)
		{
			// Do we need to line to first point ?
			if (currentPath.length() != 0)
			{
				// These are written straight into the path text, not through lineTo, so x0/y0
				// change only at the end of this branch.
				putOp('L');
				putFloat(sx);
				putFloat(sy);
			}

			PathBuilder.ellipse(this, xc - rx, yc - ry, rx * 2, ry * 2);

			// Move to new reference point
			putOp('M');
			putFloat(ex);
			putFloat(ey);
			x0 = ex;
			y0 = ey;
		}
		else
		{
			// Move to the start position is there's no current path
			if (currentPath.length() == 0)
			{
				putOp('M');
			}
			else
			{
				// Line to the start position
				putOp('L');
			}
			putFloat(sx);
			putFloat(sy);

			// Draw elliptical arc
			putOp('A');
			putFloat(rx);
			putFloat(ry);
			// x-axis rotation is 0, so the ellipse axes stay aligned with the user axes. The large
			// arc flag is 1 only above π: 3π/2 gives 1, and π gives 0.
			putInt(0);
			// Large arc flag
			putInt(Math.abs(extent) > (Math.PI) ? 1 : 0);
			// Sweep flag : set for a positive extent
			putInt(extent < 0 ? 0 : 1);

			// End position
			putFloat(ex);
			putFloat(ey);
			x0 = ex;
			y0 = ey;
		}
		// The bounds get the whole arc once, for both branches.
		gcBounds.arc(xc, yc, width, height, start, extent);
		currentFillPathElement = null;
	}

	
	/** {@inheritDoc}
	 * The SVG implementation relies on the path closing operator Z. 
	 */
	@Override
	public void closePath()
	{
		putOp('Z');
		gcBounds.closePath();
		currentFillPathElement = null;
	}

	/*
	 * Vector properties
	 */
	/** {@inheritDoc}
	 * The SVG implementation uses <tt>opacity</tt> parameter.
	 */
	@Override
	public void opacity(float opacity)
	{
		// Opacity multiplies rather than replaces: opacity(0.5) twice gives 0.25, and only restore
		// brings it back. The result is clamped to [0,1], while gcBounds receives the raw factor.
		this.currentOpacity *= opacity;
		if (this.currentOpacity > 1.0f)
		{
			this.currentOpacity = 1.0f;
		}
		else if (this.currentOpacity < 0.0f)
		{
			this.currentOpacity = 0.0f;
		}
		gcBounds.opacity(opacity);
		currentFillPathElement = null;
	}

	/*
	 * Vector drawing
	 */
	/** {@inheritDoc}
	 * The SVG implementation relies on the <tt>path</tt> element.
	 */
	@Override
	public void fill(int fillColor, int fillRule)
	{
		// This element is kept so that a stroke right after the fill adds its stroke attributes to
		// the same path instead of emitting a second one.
		currentFillPathElement = emptyElement("path");
		putAttributes(currentFillPathElement, "d", this.currentPath.toString(), "fill", Colors.toCSSColor(fillColor), "stroke", "none", "opacity", Float.toString(this.currentOpacity));
		// Even-odd fill rule
		if (fillRule == FILL_RULE_EVEN_ODD)
		{
			// fillRule 1 selects even-odd. Any other value leaves the SVG default, nonzero.
			putAttributes(currentFillPathElement, "fill-rule", "evenodd");
		}
		if (currentObjectId != null)
		{
			// The pending id is consumed by this element, so a reusing stroke will not set it
			// again.
			putAttributes(currentFillPathElement, "id", currentObjectId);
			currentObjectId = null;
		}

		gcBounds.fill(fillColor, fillRule);
	}



	/** {@inheritDoc}
	 * The SVG implementation relies on a <tt>path</tt> filled with the correct gradient and opacity.
	 */
	@Override
	public void fillLinearGradient(int color0, float x0, float y0, int color1, float x1, float y1)
	{
		String gradId = genId("grad");

		// Build linear gradient
		startElement("g");
		// The path carries the opacity, as in fill, so a stroke that reuses it sets the same
		// value. The defs here is local to this group, separate from the shared defs element.
		startElement("defs");
		// x0..y1 here are the parameters, which hide the current-point fields. userSpaceOnUse
		// makes them user coordinates rather than fractions of the path bounds.
		startElement("linearGradient", "id", gradId, "x1", Float.toString(x0), "y1", Float.toString(y0), "x2", Float.toString(x1), "y2", Float.toString(y1),
		        "gradientUnits", "userSpaceOnUse");
		emptyElement("stop", "offset", "0%", "stop-color", Colors.toCSSColor(color0));
		emptyElement("stop", "offset", "100%", "stop-color", Colors.toCSSColor(color1));
		endElement(); // linearGradient element
		endElement(); // defs element
		currentFillPathElement = emptyElement("path", "d", this.currentPath.toString(), "fill", "url(#" + gradId + ")", "stroke", "none", "opacity",
		        Float.toString(this.currentOpacity));
		endElement(); // g (gradient) element
		gcBounds.fillLinearGradient(color0, x0, y0, color1, x1, y1);

	}


	/** {@inheritDoc}
	 * Optimization: if the last drawn path is just before and was a fill, it adds the stroked properties to the fill path item.
	 */
	@Override
	public void stroke(int strokeColor, StrokeAttrs strokeAttrs)
	{
		Element element;
		// Reuse the last filled path ?
		if (currentFillPathElement != null)
		{
			// When reusing the fill element, the stroke attributes and the current opacity
			// overwrite those set by the fill.
			element = currentFillPathElement;
		}
		else
		{
			element = emptyElement("path");
			element.setAttribute("d", this.currentPath.toString());
			element.setAttribute("fill", "none");
		}

		// lineCap and lineJoin index the LINE_CAPS and LINE_JOINS arrays, and out-of-range values
		// throw. dashList must not be null.
		putAttributes(element, "stroke", Colors.toCSSColor(strokeColor), "stroke-width", Float.toString(strokeAttrs.lineWidth), "stroke-linecap",
		        LINE_CAPS[strokeAttrs.lineCap], "stroke-linejoin", LINE_JOINS[strokeAttrs.lineJoin], "opacity", Float.toString(this.currentOpacity));
		if (strokeAttrs.dashList.length > 0)
		{
			StringBuilder buf = new StringBuilder();
			for (int i = 0, l = strokeAttrs.dashList.length; i < l; i++)
			{
				if (i > 0) buf.append(", ");
				buf.append(strokeAttrs.dashList[i]);
			}
			putAttributes(element, "stroke-dasharray", buf.toString());
		}
		if (currentObjectId != null)
		{
			putAttributes(element, "id", currentObjectId);
			currentObjectId = null;
		}
		gcBounds.stroke(strokeColor, strokeAttrs);
		// This is cleared so that a second stroke creates its own path.
		currentFillPathElement = null;
	}
	
	/** {@inheritDoc}
	 * The SVG implementation defines a clipPath element from the current path and opens a group clipped by it. The group is closed at
	 * restore.
	 */
	@Override
	public void clip()
	{
		// clip needs a prior save: with an empty groupContext, get(-1) throws
		// IndexOutOfBoundsException. The same holds for transform, translate, scale and rotate.
		int top = groupContext.size() - 1;
		Integer nbGroup = groupContext.get(top );
		String clipPathId = genId("clipPath");

		startElement("clipPath", "id", clipPathId);
		// indent only tracks nesting depth; the DOM output gets no whitespace from it.
		indent++;
		emptyElement("path", "d", this.currentPath.toString());
		indent--;
		endElement();
		// The clipped group is left open on the element stack. The counter incremented below tells
		// restore how many groups to close.
		startElement("g", "clip-path", "url(#" + clipPathId + ")");
		indent++;
		groupContext.set(top, nbGroup + 1);
		gcBounds.clip();
		currentFillPathElement = null;
	}

	/*
	 * Text methods
	 */
	/** {@inheritDoc}
	 * The SVG implementation relies on a <tt>text</tt> element.
	 */
	@Override
	public void text(String text, float xc, float yc, int color, int halign, int valign, float angle, TextAttrs textAttrs)
	{
		String svgTextAlign = "start";
		// Only 0, 1 and 2 map to an anchor; any other value keeps "start".
		switch (halign)
		{
			case 0:
				svgTextAlign = "start";
				break;
			case 1:
				svgTextAlign = "middle";
				break;
			case 2:
				svgTextAlign = "end";
				break;
			default:
				break;
		}

		// The element is pushed so the text node goes inside it; endElementNoIndent pops it.
		Element textElement = openElementTag("text");
		// Sizes are given in points: a fontHeight of 12 gives "12.0pt".
		putAttributes(textElement, "x", Float.toString(xc), "y", Float.toString(yc), "font-family", textAttrs.fontFamily, "font-size",
		        Float.toString(textAttrs.fontHeight) + "pt", "text-anchor", svgTextAlign, "opacity", Float.toString(this.currentOpacity), "fill", Colors
		                .toCSSColor(color));
		switch (valign)
		{
			case 0:
				putAttributes(textElement, "dominant-baseline", "text-before-edge");
				break;
			case 1:
				putAttributes(textElement, "dominant-baseline", "central");
				break;
			case 2:
				putAttributes(textElement, "dominant-baseline", "central");
				putAttributes(textElement, "baseline-shift", "super");
				break;
			default:
				putAttributes(textElement, "dominant-baseline", "alphabetic");
				break;
		}
		if (textAttrs.bold)
		{
			putAttributes(textElement, "font-weight", "bold");
		}
		if (textAttrs.italic)
		{
			putAttributes(textElement, "font-style", "italic");
		}
		closeTag();
		string(textElement, text, false);
		endElementNoIndent();
		gcBounds.text(text, xc, yc, color, halign, valign, angle, textAttrs);
		currentFillPathElement = null;
	}

	/** {@inheritDoc}
	 * The SVG implementation relies on a specialized image element structure.
	 */
	@Override
	public void image(String imageName, float xc, float yc, int halign, int valign, float targetWidth, float targetHeight, int scalingMode)
	{
		// Without image resolver, no image is drawn
		ImageResolver imageResolver = getImageResolver();
		if (imageResolver == null)
		{
			return;
		}

		ImageInfo imageInfo = imageResolver.getImageInfo(imageName);

		String path = imageResolver.getImage(imageName, String.class);
		// getImageInfo is used without a null check, so it must return info whenever getImage
		// returns a path.
		if (path == null) return;

		float width = imageInfo.width;
		float height = imageInfo.height;

		float x = xc;
		float y = yc;

		// Compute zoom factor and size of image once "zoomed"
		float realWidth = targetWidth;
		float realHeight = targetHeight;
		// When the image reports a zero width or height, no scaling is done and the target size is
		// used as is, whatever the mode.
		float realX = x;
		float realY = y;
		// Has image a width and a height ? (ie. are we able to scale it ?)
		if (width != 0.0f && height != 0.0f)
		{
			// Compute ratios
			float ratioX = realWidth / width;
			// Example for an image of 200x100 and a target of 100x100, giving ratioX 0.5 and
			// ratioY 1: mode 4 gives 100x50, mode 6 gives 200x100, mode 5 gives about 141x71, and
			// the default gives 200x100.
			float ratioY = realHeight / height;
			// Depend on scaling mode
			switch (scalingMode)
			{
				case 1:
					// Keep target width and height
					break;
				case 2:
					// Keep target width and aspect ratio
					realHeight = ratioX * height;
					break;
				case 3:
					// Keep target height and aspect ratio
					realWidth = ratioY * width;
					break;
				case 4:
					// Fit inside the target, keeping aspect ratio
					if (ratioX > ratioY)
					{
						realWidth = ratioY * width;
						break;
					}
					realHeight = ratioX * height;
					break;
				case 5:
				{
					// The geometric mean of the ratios keeps the aspect ratio while making the
					// area equal to the target area, because width*height*ratioX*ratioY equals
					// targetWidth*targetHeight.
					double zoom = Math.sqrt(ratioX * ratioY);
					realWidth = (float) (width * zoom);
					realHeight = (float) (height * zoom);
					break;
				}
				case 6:
					// Cover the target, keeping aspect ratio
					if (ratioX < ratioY)
					{
						realWidth = ratioY * width;
						break;
					}
					realHeight = ratioX * height;
					break;
				default:
					// Mode 0 and any unknown mode use the natural image size and ignore the
					// target.
					realWidth = width;
					realHeight = height;
					break;
			}
		}
		// Prepare horizontal aligment if needed
		if (halign != H_ALIGN_LEFT)
		{
			// halign 1 centres the image on xc, and any other non-zero value puts xc at the right
			// edge. valign below works the same way vertically.
			if (halign == H_ALIGN_CENTER)
			{
				realX -= realWidth / 2;
			}
			else
			{
				realX -= realWidth;
			}
		}
		// Prepare vertical aligment if needed
		if (valign != V_ALIGN_TOP)
		{
			if (valign == V_ALIGN_CENTER)
			{
				realY -= realHeight / 2;
			}
			else
			{
				realY -= realHeight;
			}
		}

		// Each image is defined once as a symbol inside defs and referenced by use elements.
		Element symbol = images.get(imageName);
		// Symbols are cached by image name: later draws of the same name reuse the first symbol
		// and the first path, even if the resolver now returns another path.
		if (symbol == null)
		{
			// Create new symbol element inside defs
			symbol = document.createElement("symbol");
			symbol.setAttribute("id", genId("symbol"));

			// Create a new image inside symbol referencing the image source
			Element imageElement = document.createElement("image");
			imageElement.setAttribute("xlink:href", path);
			// The image fills the whole symbol with no aspect correction, so the aspect ratio is
			// kept only through the realWidth/realHeight computed above.
			imageElement.setAttribute("preserveAspectRatio", "none");
			imageElement.setAttribute("x", "0");
			imageElement.setAttribute("y", "0");
			imageElement.setAttribute("width", "100%");
			imageElement.setAttribute("height", "100%");
			symbol.appendChild(imageElement);

			getDefsElement().appendChild(symbol);
			images.put(imageName, symbol);
		}

		// Use the symbol to fill the extent
		Element use = openElementTag("use");
		putAttributes(use, "xlink:href", "#" + symbol.getAttributeNode("id").getValue());
		putAttributes(use, "x", Float.toString(realX));
		putAttributes(use, "y", Float.toString(realY));
		if (realWidth != 0)
		{
			putAttributes(use, "width", Float.toString(realWidth));
		}
		if (realHeight != 0)
		{
			putAttributes(use, "height", Float.toString(realHeight));
		}
		putAttributes(use, "opacity", Float.toString(this.currentOpacity));
		closeEmptyElement();

		// The bounds get the original arguments and compute their own placement.
		gcBounds.image(imageName, xc, yc, halign, valign, targetWidth, targetHeight, scalingMode);
		currentFillPathElement = null;
	}

	/*
	 * GC variant methods
	 */
	@Override
	public void save()
	{
		// Stack next marker
		groupContext.add(0);
		// Extend opacity stack size if needed.
		if (savedOpacities.length - savedOpacityPtr < 1)
		{
			// The opacity stack doubles when full, for example from 5 to 10 slots.
			float[] newSavedOpacities = new float[savedOpacities.length * 2];
			System.arraycopy(savedOpacities, 0, newSavedOpacities, 0, savedOpacities.length);
			savedOpacities = newSavedOpacities;
		}
		// Store current opacity
		savedOpacities[savedOpacityPtr++] = currentOpacity;
		gcBounds.save();
		currentFillPathElement = null;
	}

	@Override
	public void restore()
	{
		// Closes every group opened since the matching save, innermost first. A restore without a
		// save throws on the empty list.
		Integer nbGroup = groupContext.remove(groupContext.size() - 1);
		for (int i = 0; i < nbGroup.intValue(); i++)
		{
			indent--;
			endElement();
		}
		// Restore current opacity
		currentOpacity = savedOpacities[--savedOpacityPtr];
		gcBounds.restore();
		currentFillPathElement = null;
	}
	
	/** {@inheritDoc}
	 * The SVG implementation opens a group with a transform attribute, closed at restore.
	 */
	@Override
	public void transform(float m00, float m10, float m01, float m11, float m02, float m12)
	{
		// Create a new group with transform along the current graphical context
		startElement("g", "transform", "matrix(" + m00 + "," + m10 + "," + m01 + "," + m11 + "," + m02 + "," + m12 + ")");

		indent++;
		// Increment number of the group for adequate close at restore
		int top = groupContext.size() - 1;
		// The open group count grows by one; each save counts its own groups.
		groupContext.set(top, groupContext.get(top) + 1);
		gcBounds.transform(m00, m10, m01, m11, m02, m12);
		currentFillPathElement = null;
	}

	/** {@inheritDoc}
	 * The SVG implementation opens a group with a transform attribute, closed at restore.
	 */
	@Override
	public void translate(float tx, float ty)
	{
		// Create a new group with transform along the current graphical context
		startElement("g", "transform", "translate(" + tx + "," + ty + ")");
		indent++;
		// Increment number of the group for adequate close at restore
		int top = groupContext.size() - 1;
		groupContext.set(top, groupContext.get(top) + 1);
		gcBounds.translate(tx, ty);
		currentFillPathElement = null;
	}
	
	/** {@inheritDoc}
	 * The SVG implementation opens a group with a transform attribute, closed at restore.
	 */
	@Override
	public void scale(float sx, float sy)
	{
		// Create a new group with transform along the current graphical context
		startElement("g", "transform", "scale(" + sx + "," + sy + ")");
		indent++;
		// Increment number of the group for adequate close at restore
		int top = groupContext.size() - 1;
		groupContext.set(top, groupContext.get(top) + 1);
		gcBounds.scale(sx, sy);
		currentFillPathElement = null;
	}
	
	/** {@inheritDoc}
	 * The SVG implementation opens a group with a transform attribute, closed at restore.
	 */
	@Override
	public void rotate(double rotation)
	{
		// Create a new group with transform along the current graphical context
		startElement("g", "transform", "rotate(" + (rotation * 180.0 / Math.PI) + ")");
		// SVG rotate takes degrees, so the radians are converted: π/2 gives 90.0. The group stays
		// open until restore.
		indent++;
		// Increment number of the group for adequate close at restore
		int top = groupContext.size() - 1;
		groupContext.set(top, groupContext.get(top) + 1);
		gcBounds.rotate(rotation);
		currentFillPathElement = null;
	}
	
	
	/*
	 * Helper methods
	 */
	/**
	 * Return the defs element or create it if not existing.
	 * @return the defs tag
	 */
	private Element getDefsElement()
	{
		if (defs == null)
		{
			defs = document.createElement("defs");
			// defs goes before any existing child of the root. On an empty root, insertBefore with
			// a null reference appends it.
			document.getDocumentElement().insertBefore(defs, (document.getDocumentElement().getFirstChild()));
		}
		return defs;
	}
	
	
	
	/**
	 * Open a new element as child of the current element and push it on the element stack.
	 * @param tag name of the element to create
	 * @return the created element
	 */
	private Element openElementTag(String tag)
	{
		Element parent = elementStack.get(elementStack.size()-1);
		Element newElement = document.createElement(tag);
		parent.appendChild(newElement);
		elementStack.add(newElement);
		return newElement;
	}
	
	/**
	 * Start a new element with given tag.
	 *  
	 * @param tag tag of the element to start
	 * @param attributeValues attribute names each followed by its value
	 * @return the element created
	 */
	private Element startElement(String tag, String... attributeValues)
	{
		Element elem = openElementTag(tag);
		putAttributes(elem, attributeValues);
		// The element stays on the stack until endElement, so what follows is nested inside it.
		closeTag();
		return elem;
	}


	/**
	 * Create and close an empty element.
	 *  
	 * @param tag tag of the element to create
	 * @param attributeValues attribute names each followed by its value
	 * @return the created element
	 */
	private Element emptyElement(String tag, String... attributeValues) 
	{
		Element elem = openElementTag(tag);
		putAttributes(elem, attributeValues);
		closeEmptyElement();
		return elem;
	}


	/**
	 * Nothing to do in the DOM implementation.
	 */
	private void closeTag()
	{
	}


	/**
	 * Pop the element just opened from the element stack.
	 */
	private void closeEmptyElement()
	{
		// This only pops the stack; the element stays in the document.
		elementStack.remove(elementStack.size()-1);
	}


	/**
	 * @param element element receiving the attributes
	 * @param attributeValues attribute names each followed by its value
	 */
	private void putAttributes(Element element, String... attributeValues)
	{
		for (int i=0; i < attributeValues.length; i+=2)
		{
			// An odd number of arguments throws ArrayIndexOutOfBoundsException on the last name.
			element.setAttribute(attributeValues[i], attributeValues[i+1]);
		}
	}


	/**
	 * Append a text node to the element.
	 * 
	 * @param element element receiving the text.
	 * @param string text to append.
	 * @param preserveSpace is space is to preserve.
	 */
	private void string(Element element, String string, boolean preserveSpace)
	{
		// When serialized, characters such as < in the text are escaped.
		element.appendChild(document.createTextNode(string));
	}

	/**
	 * Finish current open element.
	 */
	private void endElement()
	{
		// Pop element from element stack
		elementStack.remove(elementStack.size()-1);
	}

	/**
	 * Finish current open element and do not indent a white space after.
	 */
	private void endElementNoIndent()
	{
		// Pop element from element stack
		elementStack.remove(elementStack.size()-1);
	}


	/** SVG namespace */
	protected static final String SVG_NS = "http://www.w3.org/2000/svg";
	/** XLink namespace */
	protected static final String XLINK_NS = "http://www.w3.org/1999/xlink";

}
