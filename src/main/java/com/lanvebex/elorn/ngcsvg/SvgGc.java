/*
 * Serializes vector drawing calls into SVG markup written to an Appendable. Path calls build SVG
 * path data in a buffer and track the current point. Fill, stroke, gradient, clip, text and image
 * calls each emit an element that reads that buffer. Transforms and clips open nested g groups,
 * and a per-save counter stack records how many each level opened, so restore can close them and
 * bring back the saved opacity. begin must come first, since it writes the root svg element and
 * opens the first save level; end closes both, and write errors are logged rather than thrown.
 */
package com.lanvebex.elorn.ngcsvg;

import com.lanvebex.elorn.ngc.Gc;
import com.lanvebex.elorn.ngc.ImageInfo;
import com.lanvebex.elorn.ngc.ImageResolver;
import com.lanvebex.elorn.ngc.PathBuilder;
import com.lanvebex.elorn.ngc.StrokeAttrs;
import com.lanvebex.elorn.ngc.TextAttrs;
import com.lanvebex.elorn.ngc.impl.GcBaseImplImgRes;
import com.lanvebex.elorn.ngc.style.Colors;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SvgGc extends GcBaseImplImgRes implements Gc, SvgConstants {

    private static final Logger logger = Logger.getLogger(SvgGc.class.getName());

    private static final String ERROR_WHEN_WRITING_TO_APPENDABLE = "Error when writing to appendable";


    /**
     * Version codes; svg_version starts at SVG11.
     */
    public static final int SVG11 = 0;
    public static final int SVG11Basic = 1;
    public static final int SVG11Tiny = 2;

    protected int svg_version = SVG11;
    protected Appendable out;
    /**
     * Names of elements whose start tag has been written but not yet closed; each end method pops
     * the last one to write its closing tag.
     */
    protected List<String> elementStack = new ArrayList<String>();
    /**
     * One entry per open save level, counting the g elements opened by clip and the transform
     * methods at that level; restore closes exactly that many.
     */
    protected List<Integer> groupContext = new ArrayList<Integer>();
    /**
     * Nesting depth used by putIndent; each level writes indentPattern once, so depth 2 gives four
     * spaces.
     */
    protected int indent = 0;
    protected String indentPattern = "  ";

    /**
     * Current point of the path, updated by every segment method and read by arcTo as the start of
     * the corner.
     */
    protected float x0, y0;
    /**
     * Product of all opacity factors applied since the last restore, kept between 0 and 1.
     */
    protected float currentOpacity = 1;
    /**
     * Stack of opacities saved by save, with savedOpacityPtr as the next free slot; it doubles its
     * length when full.
     */
    protected float[] savedOpacities = new float[5];
    protected int savedOpacityPtr = 0;

    /**
     * Path data for the path being built; beginPath replaces it, and each drawing call reads it
     * without clearing it.
     */
    protected StringBuilder currentPath = new StringBuilder();
    /**
     * Id for the next filled or stroked path only; fill and stroke clear it after writing it.
     */
    protected String currentObjectId;
    protected String idPrefix = "svggc";
    /**
     * Counter shared by all generated ids, so ids stay unique across object types within one
     * instance.
     */
    protected long id = 1;

    public SvgGc(Appendable out) {
        this.out = out;
    }

    /**
     * Also sets the resolver that image relies on; without one, image draws nothing.
     */
    public SvgGc(Appendable out, ImageResolver imageResolver) {
        this.out = out;
        this.imageResolver = imageResolver;
    }

    public void setIdPrefix(String prefix) {
        this.idPrefix = prefix;
    }

    public String getIdPrefix() {
        return idPrefix;
    }

    /**
     * Builds ids such as "svggc-grad-1" and then "svggc-clipPath-2" on the next call, since the
     * counter is not kept per type.
     */
    protected String genId(String objectType) {
        return idPrefix + "-" + objectType + "-" + (id++);
    }


    @Override
    public void setObjectId(String id) {
        this.currentObjectId = id;
    }


    /**
     * The box is read as minX, minY, maxX, maxY: [10, 20, 110, 70] gives width 100.0, height 50.0
     * and viewBox "10.0 20.0 100.0 50.0". The encoding only goes into the XML declaration, so the
     * caller must write the output in that encoding.
     */
    public void begin(String title, String description, float[] box, String encoding, boolean withHeader) {
        float width = box[2] - box[0];
        float height = box[3] - box[1];
        try {
            if (withHeader) {
                out.append("<?xml version=\"1.0\" encoding=\"" + encoding + "\" standalone=\"no\"?>\n");
                out.append("<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\" \"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">\n");
            }
            String sWidth = Float.toString(width), sHeight = Float.toString(height);
            startElement("svg", "xmlns", "http://www.w3.org/2000/svg",
                    "xmlns:xlink", "http://www.w3.org/1999/xlink",
                    "version", "1.1",
                    "width", sWidth, "height", sHeight,
                    "viewBox", Float.toString(box[0]) + " " + Float.toString(box[1]) + " " + sWidth + " " + sHeight);
            // Children of the root are indented one level deeper; end undoes this before closing
            // svg.
            ++indent;
            if (description != null) {
                // desc and title carry text inline, so their closing tag is written right after
                // the text, without indentation.
                openElementTag("desc");
                closeTag();
                string(description, false);
                endElementNoIndent();
            }
            if (title != null) {
                openElementTag("title");
                closeTag();
                string(title, false);
                endElementNoIndent();
            }
            // Opens the root save level, so that clip and the transforms always find a counter;
            // end relies on it with its restore.
            save();
        } catch (IOException e) {
            logIOException(e);
        }
    }

    /**
     * Expects every save made after begin to have been restored, so the restore here pops the root
     * level that begin opened, closing its groups before svg is closed.
     */
    public void end() {
        restore();
        --indent;
        endElement();
    }

    // ===================== Path creation ========================

    @Override
    public void beginPath() {
        // Starts a fresh buffer; earlier path data stays only in elements already written.
        currentPath = new StringBuilder();
    }

    @Override
    public void moveTo(float x, float y) {
        // Coordinates are written as Java float text, e.g. moveTo(1, 2.5) appends "M 1.0 2.5 ".
        currentPath.append('M').append(' ').append(x).append(' ').append(y).append(' ');
        x0 = x;
        y0 = y;
    }

    @Override
    public void lineTo(float x, float y) {
        currentPath.append('L').append(' ').append(x).append(' ').append(y).append(' ');
        x0 = x;
        y0 = y;
    }

    @Override
    public void cubicTo(float cx1, float cy1, float cx2, float cy2, float x, float y) {
        currentPath.append('C').append(' ').append(cx1).append(' ').append(cy1).append(' ')
                .append(cx2).append(' ').append(cy2).append(' ').append(x).append(' ').append(y).append(' ');
        x0 = x;
        y0 = y;
    }

    @Override
    public void quadTo(float cx, float cy, float x, float y) {
        currentPath.append('Q').append(' ').append(cx).append(' ').append(cy).append(' ')
                .append(x).append(' ').append(y).append(' ');
        x0 = x;
        y0 = y;
    }

    /**
     * Rounds the corner at (x1, y1), between the current point and (x2, y2), with a circle of the
     * given radius, drawn as a line to the first tangent point and one cubic curve to the second.
     * Example: current (0, 10), corner (0, 0), end (10, 0) and radius 2 give unit vectors (0, 1)
     * and (1, 0), normals (1, 0) and (0, 1), det 1, d 2, tangent points (0, 2) and (2, 0), and
     * controls at about (0, 0.895) and (0.895, 0).
     */
    @Override
    public void arcTo(float x1, float y1, float x2, float y2, float radius) {
        // Canvas 2D arcTo algorithm.
        float ux0 = x0 - x1, uy0 = y0 - y1;       // vector point1 -> current
        float ux2 = x2 - x1, uy2 = y2 - y1;       // vector point1 -> point2
        float len0 = (float) Math.sqrt(ux0 * ux0 + uy0 * uy0);
        // A zero-length edge leaves no direction for a tangent, so the corner is drawn as a plain
        // line; the same holds for the other edge below.
        if (len0 == 0) {
            lineTo(x1, y1);
            return;
        }
        float len2 = (float) Math.sqrt(ux2 * ux2 + uy2 * uy2);
        if (len2 == 0) {
            lineTo(x1, y1);
            return;
        }
        ux0 /= len0;
        uy0 /= len0; // unit vectors
        ux2 /= len2;
        uy2 /= len2;
        float nx0 = -uy0, ny0 = ux0;  // left normal of unit vector 0
        float nx2 = -uy2, ny2 = ux2;  // left normal of unit vector 2
        // Each normal is flipped to point toward the other edge, which is the side where the
        // circle center lies.
        if (nx0 * ux2 + ny0 * uy2 < 0) {  // ensure perpendicular on the right side
            nx0 = -nx0;
            ny0 = -ny0;
        }
        if (nx2 * ux0 + ny2 * uy0 < 0) {
            nx2 = -nx2;
            ny2 = -ny2;
        }
        float det = nx0 * ny2 - nx2 * ny0;
        // Parallel or collinear edges leave no inscribed circle to round the corner with.
        if (det == 0) {   // lines parallel
            lineTo(x1, y1);
            return;
        }
        float k = radius / det;
        // Distance of tangent points on the two tangents. It can be used to compute
        // center of circle as a point on tangent line.
        float d = ux0 * ((ny2 - ny0) * k) + uy0 * ((nx0 - nx2) * k);
        float tx0 = x1 + d * ux0;   // tangent points
        float ty0 = y1 + d * uy0;
        float tx2 = x1 + d * ux2;
        float ty2 = y1 + d * uy2;
        // 0.5522848 is the usual cubic Bezier circle constant, so the controls sit that fraction
        // of d from each tangent point toward the corner, approximating the circular arc.
        float f = d * (1f - 0.5522848f);
        lineTo(tx0, ty0);
        cubicTo(x1 + f * ux0, y1 + f * uy0, x1 + f * ux2, y1 + f * uy2, tx2, ty2);
        x0 = tx2;
        y0 = ty2;
    }

    @Override
    public void arc(float cx, float cy, float rx, float ry, float a1, float a2) {
        float a3 = a1 + a2;   // angle for end point
        float xa = (float) (cx + rx * Math.cos(a1));
        float ya = (float) (cy + ry * Math.sin(a1));
        float xb = (float) (cx + rx * Math.cos(a3));
        float yb = (float) (cy + ry * Math.sin(a3));

        // A sweep of a full turn or more cannot be one SVG arc command, whose start and end would
        // coincide, so the whole ellipse is drawn through PathBuilder and the pen then moves to
        // the end angle.
        if (Math.abs(a2) >= Math.PI * 2) {
            // Joins an existing path to the start point with a line first.
            if (currentPath.length() != 0) {
                currentPath.append('L').append(' ').append(xa).append(' ').append(ya).append(' ');
            }
            PathBuilder.ellipse(this, cx - rx, cy - ry, rx * 2, ry * 2);
            currentPath.append('M').append(' ').append(xb).append(' ').append(yb).append(' ');
            x0 = xb;
            y0 = yb;
        } else {
            // An empty path has no current point, so the arc starts with M; otherwise a line joins
            // the current point to the arc start.
            if (currentPath.length() == 0) {
                currentPath.append('M');
            } else {
                currentPath.append('L');
            }
            currentPath.append(' ');
            currentPath.append(xa).append(' ').append(ya).append(' ');
            currentPath.append('A').append(' ').append(rx).append(' ').append(ry).append(' ');
            currentPath.append(0).append(' ');     // x-axis-rotation
            currentPath.append(Math.abs(a2) > Math.PI ? 1 : 0).append(' ');   // large-arc-flag = 1 if arc > 180 deg
            currentPath.append(a2 < 0 ? 0 : 1).append(' ');                   // sweep-flag (0/1)
            currentPath.append(xb).append(' ').append(yb);
            x0 = xb;
            y0 = yb;
        }
    }

    @Override
    public void closePath() {
        currentPath.append('Z').append(' ');
    }

    // ----- Paint operation -----

    @Override
    public void opacity(float op) {
        currentOpacity *= op;
        if (currentOpacity > 1) {
            currentOpacity = 1;
        } else if (currentOpacity < 0) {
            currentOpacity = 0;
        }
    }

    @Override
    public void fill(int color, int fillRule) {
        // The path takes the color, the accumulated opacity and, if set, the pending object id;
        // the path buffer is left intact, so the same path can be stroked afterwards.
        openElementTag("path");
        putAttributes("d", currentPath.toString(),
                "fill", Colors.toCSSColor(color),
                "stroke", "none",
                "opacity", Float.toString(currentOpacity));
        // Any other rule leaves the SVG default nonzero rule.
        if (fillRule == FILL_RULE_EVEN_ODD) {
            putAttributes("fill-rule", "evenodd");
        }
        if (currentObjectId != null) {
            putAttribute("id", currentObjectId);
            currentObjectId = null;
        }
        closeEmptyElement();
    }

    @Override
    public void fillLinearGradient(int color1, float x1, float y1, int color2, float x2, float y2) {
        String id = genId("grad");
        startElement("g", "opacity", Float.toString(currentOpacity));
        startElement("defs");
        startElement("linearGradient", "id", id,
                "x1", Float.toString(x1), "y1", Float.toString(y1),
                "x2", Float.toString(x2), "y2", Float.toString(y2),
                "gradientUnits", "userSpaceOnUse");
        emptyElement("stop", "offset", "0%", "stop-color", Colors.toCSSColor(color1));
        emptyElement("stop", "offset", "100%", "stop-color", Colors.toCSSColor(color2));
        endElement();
        endElement();
        emptyElement("path",
                "d", currentPath.toString(),
                "fill", "url(#" + id + ")",
                "stroke", "none");
        endElement();
    }

    @Override
    public void stroke(int color, StrokeAttrs attrs) {
        // lineCap and lineJoin index the LINE_CAPS and LINE_JOINS tables, so they must be valid
        // indices or an ArrayIndexOutOfBoundsException follows.
        openElementTag("path");
        putAttributes("d", currentPath.toString(),
                "stroke", Colors.toCSSColor(color),
                "fill", "none",
                "stroke-width", Float.toString(attrs.lineWidth),
                "stroke-linecap", LINE_CAPS[attrs.lineCap],
                "stroke-linejoin", LINE_JOINS[attrs.lineJoin],
                "opacity", Float.toString(currentOpacity));
        // An empty dash list leaves the stroke solid; otherwise the entries are joined with ", ".
        if (attrs.dashList.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0, imax = attrs.dashList.length; i < imax; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(attrs.dashList[i]);
            }
            putAttribute("stroke-dasharray", sb.toString());
        }
        if (currentObjectId != null) {
            putAttribute("id", currentObjectId);
            currentObjectId = null;
        }
        closeEmptyElement();
    }

    @Override
    public void clip() {
        int pos = groupContext.size() - 1;
        Integer n = groupContext.get(pos);
        String clipId = genId("clipPath");
        startElement("clipPath", "id", clipId);
        ++indent;
        emptyElement("path", "d", currentPath.toString());
        --indent;
        endElement();
        startElement("g", "clip-path", "url(#" + clipId + ")");
        ++indent;
        groupContext.set(pos, n + 1);
    }


    // ===================== Text ========================

    @Override
    public void text(String content, float originX, float originY, int fillColor,
                     int hAlign, int vAlign, float width, TextAttrs attrs) {
        // Unknown horizontal codes keep the start anchor.
        String alignH = "start";
        switch (hAlign) {
            case H_ALIGN_LEFT:   // left
                alignH = "start";
                break;
            case H_ALIGN_CENTER:   // center
                alignH = "middle";
                break;
            case H_ALIGN_RIGHT:   // right
                alignH = "end";
                break;
        }
        openElementTag("text");
        putAttributes("x", Float.toString(originX),
                "y", Float.toString(originY),
                "font-family", attrs.fontFamily,
                "font-size", Float.toString(attrs.fontHeight) + "pt",
                "text-anchor", alignH,
                "opacity", Float.toString(currentOpacity),
                "fill", Colors.toCSSColor(fillColor));

        // Other vertical codes fall back to the alphabetic baseline, so the origin lies on the
        // baseline. The bottom code is written as a central baseline shifted to superscript.
        switch (vAlign) {
            case V_ALIGN_TOP:   // top
                putAttributes("dominant-baseline", "text-before-edge");
                break;
            case V_ALIGN_CENTER:   // center
                putAttributes("dominant-baseline", "central");
                break;
            case V_ALIGN_BOTTOM:   // superscript
                putAttributes("dominant-baseline", "central");
                putAttributes("baseline-shift", "super");
                break;
            default:
                putAttributes("dominant-baseline", "alphabetic");
                break;
        }
        if (attrs.bold) {
            putAttributes("font-weight", "bold");
        }
        if (attrs.italic) {
            putAttributes("font-style", "italic");
        }
        closeTag();
        string(content, false);
        endElementNoIndent();
    }


    @Override
    public void image(String ref, float originX, float originY, int hAlign, int vAlign,
                      float width, float height, int options) {
        // Without a resolver or image data nothing is written. The data is placed directly in
        // xlink:href, so the resolver's string must be a usable reference such as a data URI.
        ImageResolver imageResolver = getImageResolver();
        if (imageResolver == null) {
            return;
        }
        ImageInfo imageInfo = imageResolver.getImageInfo(ref);
        String base64 = imageResolver.getImage(ref, String.class);
        if (base64 == null) {
            return;
        }

        float w = imageInfo.width;
        float h = imageInfo.height;
        float imageX = originX, imageY = originY,
                imageWidth = width, imageHeight = height;

        // A zero natural size skips scaling, and the given box is used as is. Example with a 100
        // by 50 image in a 200 by 200 box: xScale is 2 and yScale 4; option 4 gives 200 by 100,
        // option 6 gives 400 by 200, option 5 gives about 282.8 by 141.4, and other codes fall
        // back to 100 by 50.
        if (w != 0 && h != 0) {
            float xScale = imageWidth / w;
            float yScale = imageHeight / h;

            switch (options) {
                case 1:   // stretch to the given box
                    break;
                case 2:   // keep ratio, driven by width
                    imageHeight = xScale * h;
                    break;
                case 3:   // keep ratio, driven by height
                    imageWidth = yScale * w;
                    break;
                case 4:   // keep ratio, fit inside the box
                    if (xScale > yScale) {
                        imageWidth = yScale * w;
                    } else {
                        imageHeight = xScale * h;
                    }
                    break;
                case 5: { // keep ratio, geometric mean of both scales
                    double scale = Math.sqrt(xScale * yScale);
                    imageWidth = (float) (w * scale);
                    imageHeight = (float) (h * scale);
                    break;
                }
                case 6:   // keep ratio, cover the box
                    if (xScale < yScale) {
                        imageWidth = yScale * w;
                    } else {
                        imageHeight = xScale * h;
                    }
                    break;
                default:
                    imageWidth = w;
                    imageHeight = h;
                    break;
            }
        }
        // The origin is the anchor: left and top leave it as is, center moves it by half the size
        // and other codes by the full size, so right alignment with width 200 moves x left by 200.
        if (hAlign != H_ALIGN_LEFT) {
            if (hAlign == H_ALIGN_CENTER) {
                imageX -= imageWidth / 2;
            } else {
                imageX -= imageWidth;
            }
        }
        if (vAlign != V_ALIGN_TOP) {
            if (vAlign == V_ALIGN_CENTER) {
                imageY -= imageHeight / 2;
            } else {
                imageY -= imageHeight;
            }

        }

        openElementTag("image");
        putAttribute("x", Float.toString(imageX));
        putAttribute("y", Float.toString(imageY));
        // A zero size leaves the attribute out.
        if (imageWidth != 0) {
            putAttribute("width", Float.toString(imageWidth));
        }
        if (imageHeight != 0) {
            putAttribute("height", Float.toString(imageHeight));
        }
        putAttributes("xlink:href", base64,
                "opacity", Float.toString(currentOpacity),
                "preserveAspectRatio", "none");
        closeEmptyElement();
    }

    // ====================== State management ========================

    @Override
    public void save() {
        // Each save opens a group counter at zero and pushes the opacity; restore must be called
        // once per save.
        groupContext.add(0);
        // A full array doubles: the sixth save grows it from 5 to 10 slots.
        if (savedOpacities.length - savedOpacityPtr < 1) {
            float[] newSavedOpacities = new float[savedOpacities.length * 2];
            System.arraycopy(savedOpacities, 0, newSavedOpacities, 0, savedOpacities.length);
            savedOpacities = newSavedOpacities;
        }
        savedOpacities[savedOpacityPtr++] = currentOpacity;
    }

    @Override
    public void restore() {
        // Closes every group opened since the matching save, lowering the indent for each one.
        Integer n = groupContext.remove(groupContext.size() - 1);
        for (int i = 0; i < n; ++i) {
            --indent;
            endElement();
        }
        currentOpacity = savedOpacities[--savedOpacityPtr];
    }


    // ======================= Geometric transformation  =============================

    @Override
    public void transform(float m0, float m1, float m2, float m3, float m4, float m5) {
        // The six values map to matrix(a,b,c,d,e,f) in order. Each transform call opens a group
        // that stays open until restore, so transforms compose with earlier ones.
        startElement("g", "transform", "matrix(" + m0 + "," + m1 + "," + m2 + "," + m3 + "," + m4 + "," + m5 + ")");
        ++indent;
        int pos = groupContext.size() - 1;
        Integer n = groupContext.get(pos);
        groupContext.set(pos, n + 1);
    }

    @Override
    public void translate(float x, float y) {
        startElement("g", "transform", "translate(" + x + "," + y + ")");
        ++indent;
        int pos = groupContext.size() - 1;
        Integer n = groupContext.get(pos);
        groupContext.set(pos, n + 1);
    }

    @Override
    public void scale(float x, float y) {
        startElement("g", "transform", "scale(" + x + "," + y + ")");
        ++indent;
        int pos = groupContext.size() - 1;
        Integer n = groupContext.get(pos);
        groupContext.set(pos, n + 1);
    }

    @Override
    public void rotate(double angle) {
        // Radians become degrees for SVG: π/2 writes about 90.0.
        startElement("g", "transform", "rotate(" + (angle * 180 / Math.PI) + ")");
        ++indent;
        int pos = groupContext.size() - 1;
        Integer n = groupContext.get(pos);
        groupContext.set(pos, n + 1);
    }


    // ======================== SVG Appendable =============================

    private void openElementTag(String name) {
        // Pushes the name before writing, so a later end method knows which tag to close;
        // attributes can follow until closeTag or closeEmptyElement.
        try {
            elementStack.add(name);
            putIndent();
            out.append("<");
            out.append(name);
        } catch (IOException e) {
            logIOException(e);
        }
    }

    /**
     * Leaves the element open on elementStack; the caller closes it with endElement and manages
     * the indent.
     */
    private void startElement(String name, String... attributes) {
        try {
            openElementTag(name);
            putAttributes(attributes);
            closeTag();
            out.append("\n");
        } catch (IOException e) {
            logIOException(e);
        }
    }

    private void emptyElement(String name, String... attributes) {
        openElementTag(name);
        putAttributes(attributes);
        closeEmptyElement();
    }

    private void closeTag() {
        try {
            out.append(">");
        } catch (IOException e) {
            logIOException(e);
        }
    }

    private void closeEmptyElement() {
        try {
            out.append("/>");
            // A self-closed element is popped at once, since no end tag follows.
            elementStack.remove(elementStack.size() - 1);
            out.append("\n");
        } catch (IOException e) {
            logIOException(e);
        }
    }

    /**
     * Values are escaped one character at a time; a null value would throw.
     */
    private void putAttribute(String name, String value) {
        try {
            out.append(" ");
            out.append(name);
            out.append("=\"");
            for (int i = 0, imax = value.length(); i < imax; ++i) {
                appendXmlEscaped(out, value.charAt(i));
            }
            out.append("\"");
        } catch (IOException e) {
            logIOException(e);
        }
    }

    /**
     * Takes name-value pairs in order; an odd count fails on the last name.
     */
    private void putAttributes(String... attributes) {
        for (int i = 0, iMax = attributes.length; i < iMax; i += 2) {
            putAttribute(attributes[i], attributes[i + 1]);
        }
    }


    /**
     * Printable ASCII is written as is, except the five XML specials. Everything else becomes a
     * decimal reference, so 'é' is written as "&#233;".
     */
    private static void appendXmlEscaped(Appendable out, char c) throws IOException {
        // Tab (9) becomes "&#9;" and newline "&#10;", so control characters survive inside
        // attribute values.
        if (0x20 <= c && c < 0x7F) {
            if (c == '<') {
                out.append("&lt;");
            } else if (c == '>') {
                out.append("&gt;");
            } else if (c == '&') {
                out.append("&amp;");
            } else if (c == '\'') {
                out.append("&#39;");
            } else if (c == '\"') {
                out.append("&quot;");
            } else {
                out.append(c);
            }
        } else {
            out.append("&#");
            out.append(Integer.toString(c));
            out.append(';');
        }
    }

    /**
     * Text content escapes only control characters and <, > and &, as hex references, so '&'
     * becomes "&#x26;". Quotes need no escaping outside attributes.
     */
    private void string(String txt, boolean policySpace) {
        try {
            for (int i = 0; i < txt.length(); ++i) {
                char c = txt.charAt(i);

                // With policySpace, spaces become no-break spaces (U+00A0) so that viewers do not
                // collapse them; every call here passes false.
                if (policySpace && c == 0x20) {
                    c = 0xa0;
                }
                // Characters at or above 0x20 pass through, including non-ASCII, so the output
                // relies on the encoding declared in begin. A tab becomes "&#x9;".
                if (0x20 <= c && c != '<' && c != '>' && c != '&') {
                    out.append(c);
                } else {
                    out.append('&').append('#').append('x').append(Integer.toHexString(c)).append(';');
                }
            }
        } catch (IOException e) {
            logIOException(e);
        }
    }

    private void endElement() {
        try {
            String name = elementStack.remove(elementStack.size() - 1);
            // Indented closing tag, for elements whose content spans several lines.
            putIndent();
            out.append("</");
            out.append(name);
            closeTag();
            out.append("\n");
        } catch (IOException e) {
            logIOException(e);
        }
    }

    /**
     * Used after inline text, so the closing tag follows the text directly and adds no whitespace
     * inside the element.
     */
    private void endElementNoIndent() {
        try {
            String name = elementStack.remove(elementStack.size() - 1);
            out.append("</");
            out.append(name);
            closeTag();
            out.append("\n");
        } catch (IOException e) {
            logIOException(e);
        }
    }

    private void putIndent() throws IOException {
        for (int i = 0; i < indent; ++i) {
            out.append(indentPattern);
        }
    }

    /**
     * Errors are only logged, so a failed write leaves partial output and drawing continues.
     */
    private void logIOException(IOException e) {
        logger.log(Level.SEVERE, ERROR_WHEN_WRITING_TO_APPENDABLE, e);
    }
}
