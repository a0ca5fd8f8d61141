/*
 * Turns graphics-context calls into JavaScript source text appended to out. The text drives an
 * HTML5 canvas 2D context referenced as c and a client-side imgFcn helper, neither of which is
 * defined here. Each save level has a Context holding the styles last written. Fill, stroke and
 * text attributes are written only when they differ from that cache. The Context stack is pushed
 * and popped together with c.save/c.restore so the cache matches what the canvas restores. Image
 * data is declared once per URL as a JavaScript variable and reused afterwards.
 */
package com.lanvebex.elorn.ngc;

import com.lanvebex.elorn.ngc.impl.GcBaseImplState;
import com.lanvebex.elorn.ngc.style.Colors;
import com.lanvebex.elorn.ngc.style.Fonts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generates a sequence of HTML5 canvas instructions from a graphics context
 * 
 */
public class Html5GeneratorGc extends GcBaseImplState implements Gc {

    /**
     * Stack context
     * <p>
     * Caches the canvas state already emitted, so that unchanged attributes are not written again.
     * 
     */
    protected class Context {
        /**
         * -1 marks a colour as not yet written, so the next fill or stroke with any other value
         * emits a style assignment.
         */
        int fillColor = -1;
        int strokeColor = -1;
        StrokeAttrs strokeAttr = null;
        TextAttrs textAttr = null;
        String textAlign = null;
        String textBaseline = null;

        /**
         * The copy is shallow: the attribute objects are shared by reference, which is enough
         * because they are only compared, never modified here.
         */
        @Override
        protected Context clone() {
            Context c = new Context();
            c.fillColor = fillColor;
            c.strokeColor = strokeColor;
            c.strokeAttr = strokeAttr;
            c.textAttr = textAttr;
            c.textAlign = textAlign;
            c.textBaseline = textBaseline;
            return c;
        }
    }

    /** To write output into */
    protected Appendable out;
    /** State stack for context push/pop */
    protected List<Context> stack = new ArrayList<Context>();
    /** Global map from url to the var name storing the image data, so as to reuse across stack contexts. */
    protected Map<String, String> images = new HashMap<String, String>();
    /** ID counter for generating var names */
    protected long idCount = 0;

    /**
     * Constructor
     * 
     * @param out appender where to write
     * 
     */
    public Html5GeneratorGc(Appendable out) {
        // The stack always keeps this base Context, so currentContext() has an element as long as
        // restore() is not called more often than save().
        this.out = out;
        this.stack.add(new Context());
        // Declares g once, so every gradient fill can reassign it without redeclaring.
        put("var g;\n");
        // Installs a no-op setLineDash when the canvas lacks one, so the generated dash calls do
        // not fail.
        put("if (c.setLineDash === undefined) {\n" + "  c.setLineDash = function(){};\n" + "}\n");
    }

    /**
     * Without a resolver, image calls produce no output.
     */
    public Html5GeneratorGc(Appendable out, ImageResolver imageResolver) {
        this(out);
        this.imageResolver = imageResolver;
    }

    /**
     * Access top of the stack
     * 
     * @return the top of stack
     */
    protected Context currentContext() {
        return stack.get(stack.size() - 1);
    }

    /**
     * Generate sequential unique var name
     * 
     * @param prefix prefix of the var name
     * @return the sequential var name
     */
    protected String generateVariableName(String prefix) {
        // Uses one counter for the whole generator, so names never repeat: "img" gives img0, then
        // img1.
        return prefix + (idCount++);
    }

    // STATE

    @Override
    public void save() {
        // The cloned Context starts with the parent's cached styles, which is what c.save
        // preserves on the canvas.
        super.save();
        put("c.save();\n");
        stack.add(currentContext().clone());
    }

    /**
     * Dropping the top Context returns the cache to the state the canvas itself restores.
     */
    @Override
    public void restore() {
        super.restore();
        put("c.restore();\n");
        stack.remove(stack.size() - 1);
    }

    // TRANSFORM

    @Override
    public void transform(float a, float b, float c, float d, float e, float f) {
        // The inherited matrix is updated as well as the canvas matrix, and both compose with
        // their current transform.
        super.transform(a, b, c, d, e, f);
        put("c.transform(");
        putFloat(a);
        put(',');
        putFloat(b);
        put(',');
        putFloat(c);
        put(',');
        putFloat(d);
        put(',');
        putFloat(e);
        put(',');
        putFloat(f);
        put(");\n");
    }

    // PATH

    @Override
    public void beginPath() {
        put("c.beginPath();\n");
    }

    @Override
    public void moveTo(float x, float y) {
        put("c.moveTo(");
        putFloat(x);
        put(',');
        putFloat(y);
        put(");\n");
    }

    @Override
    public void lineTo(float x, float y) {
        put("c.lineTo(");
        putFloat(x);
        put(',');
        putFloat(y);
        put(");\n");
    }

    @Override
    public void rect(float x, float y, float width, float height) {
        put("c.rect(");
        putFloat(x);
        put(',');
        putFloat(y);
        put(',');
        putFloat(width);
        put(',');
        putFloat(height);
        put(");\n");
    }

    @Override
    public void arcTo(float x1, float y1, float x2, float y2, float radius) {
        put("c.arcTo(");
        putFloat(x1);
        put(',');
        putFloat(y1);
        put(',');
        putFloat(x2);
        put(',');
        putFloat(y2);
        put(',');
        putFloat(radius);
        put(");\n");
    }

    @Override
    public void arc(float x, float y, float radiusX, float radiusY, float startAngle, float angleDelta) {
        // With equal radii the native arc is used. The end angle is start plus delta, and the
        // anticlockwise flag is set when delta is negative. Start 0 with delta -1.57 gives
        // c.arc(x,y,r,0,-1.57,true).
        if (radiusX == radiusY) {
            put("c.arc(");
            putFloat(x);
            put(',');
            putFloat(y);
            put(',');
            putFloat(radiusX);
            put(',');
            putFloat(startAngle);
            put(',');
            putFloat(startAngle + angleDelta);
            put(',');
            put(Boolean.toString(angleDelta < 0));
            put(");\n");
        }
        else {
            // An ellipse is drawn as a unit circle under translate and scale. The canvas path is
            // not part of the saved state, so the arc stays in the path after c.restore while the
            // scaling does not leak into later calls.
            put("c.save();\n");
            put("c.translate(");
            putFloat(x);
            put(',');
            putFloat(y);
            put(");\n");
            put("c.scale(");
            putFloat(radiusX);
            put(',');
            putFloat(radiusY);
            put(");\n");
            put("c.arc(0, 0, 1,");
            putFloat(startAngle);
            put(',');
            putFloat(startAngle + angleDelta);
            put(',');
            put(Boolean.toString(angleDelta < 0));
            put(");\n");
            put("c.restore();\n");
        }
    }

    @Override
    public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
        put("c.bezierCurveTo(");
        putFloat(x1);
        put(',');
        putFloat(y1);
        put(',');
        putFloat(x2);
        put(',');
        putFloat(y2);
        put(',');
        putFloat(x3);
        put(',');
        putFloat(y3);
        put(");\n");
    }

    @Override
    public void quadTo(float x1, float y1, float x2, float y2) {
        put("c.quadraticCurveTo(");
        putFloat(x1);
        put(',');
        putFloat(y1);
        put(',');
        putFloat(x2);
        put(',');
        putFloat(y2);
        put(");\n");
    }

    @Override
    public void closePath() {
        put("c.closePath();\n");
    }

    // ACTION

    @Override
    public void opacity(float alpha) {
        // This multiplies rather than assigns, so nested opacity calls compound. For example, 0.5
        // then 0.5 gives 0.25. c.restore undoes it.
        put("c.globalAlpha *=");
        putFloat(alpha);
        put(";\n");
    }

    @Override
    public void clip() {
        put("c.clip();\n");
    }

    @Override
    public void fill(int fillColor, int rule) {

        Context context = currentContext();
        // The cached colour skips redundant fillStyle assignments across consecutive fills.
        if (fillColor != context.fillColor) {
            put("c.fillStyle = ");
            putColor(fillColor);
            put(";\n");
            context.fillColor = fillColor;
        }

        // Any rule value other than FILL_RULE_EVEN_ODD falls back to nonzero.
        if (rule == FILL_RULE_EVEN_ODD) {
            put("c.fill('evenodd');\n");
        }
        else {
            put("c.fill('nonzero');\n");
        }

    }

    @Override
    public void fillLinearGradient(int startColor, float x0, float y0, int endColor, float x1, float y1) {
        // The gradient is built in the shared g variable, with the start colour at stop 0 and the
        // end colour at stop 1.
        put("g = c.createLinearGradient(");
        putFloat(x0);
        put(',');
        putFloat(y0);
        put(',');
        putFloat(x1);
        put(',');
        putFloat(y1);
        put(");\n");
        put("g.addColorStop(0, ");
        putColor(startColor);
        put(");\n");
        put("g.addColorStop(1, ");
        putColor(endColor);
        put(");\n");
        put("c.fillStyle = g;\n");

        Context context = currentContext();
        // fillStyle now holds a gradient, so the cache is invalidated and the next solid fill
        // rewrites the colour.
        context.fillColor = -1;

        // No fill rule is passed, so the canvas default nonzero rule applies.
        put("c.fill();\n");
    }

    @Override
    public void stroke(int strokeColor, StrokeAttrs strokeAttr) {

        Context context = currentContext();

        // On the first stroke at a level without cached attributes, every field below is written.
        // Afterwards, only the fields that changed are written.
        if (!strokeAttr.equals(context.strokeAttr)) {

            if (context.strokeAttr == null || strokeAttr.lineWidth != context.strokeAttr.lineWidth) {
                put("c.lineWidth = ");
                putFloat(strokeAttr.lineWidth);
                put(";\n");
            }

            if (context.strokeAttr == null || strokeAttr.lineCap != context.strokeAttr.lineCap) {
                put("c.lineCap = ");
                // lineCap and lineJoin are indices into CAPS and JOINS, so they must be 0 to 2.
                putString(CAPS[strokeAttr.lineCap]);
                put(";\n");
            }

            if (context.strokeAttr == null || strokeAttr.lineJoin != context.strokeAttr.lineJoin) {
                put("c.lineJoin = ");
                putString(JOINS[strokeAttr.lineJoin]);
                put(";\n");
            }

            // An empty dash list writes setLineDash([]), which makes the canvas stroke solid.
            if (context.strokeAttr == null || !Arrays.equals(strokeAttr.dashList, context.strokeAttr.dashList)) {
                put("c.setLineDash([");
                int dl = strokeAttr.dashList.length;
                for (int i = 0; i < dl; i++) {
                    if (i > 0) {
                        put(',');
                    }
                    putFloat(strokeAttr.dashList[i]);
                }
                put("]);\n");
            }

            // The reference itself is cached, and later strokes compare against this object with
            // equals.
            context.strokeAttr = strokeAttr;

        }

        if (strokeColor != context.strokeColor) {
            put("c.strokeStyle = ");
            putColor(strokeColor);
            put(";\n");
            context.strokeColor = strokeColor;
        }

        put("c.stroke();\n");
    }

    /**
     * Indexed by the lineCap and lineJoin values, in the order of the canvas keyword names.
     */
    private static final String CAPS[] = { "butt", "round", "square" };
    private static final String JOINS[] = { "miter", "round", "bevel" };

    // TEXTS & IMAGES

    @Override
    public void text(String text, float x, float y, int fillColor, int textAlignX, int textAlignY, float maxWidth, TextAttrs textAttr) {

        /*
         * Generate Javascript
         * 
         * c.font = FONT_STR;
         * c.fillStyle = COLOR_STR;
         * c.textAlign = ALIGN_STR;
         * c.textBaseline = BASELINE_STR;
         * c.fillText(text,xpos,ypos[,maxWidth])
         */

        Context context = currentContext();

        // The font string is rebuilt through Fonts.cssFontValue only when the text attributes
        // differ from the cached ones.
        if (!textAttr.equals(context.textAttr)) {
            context.textAttr = textAttr;

            put("c.font = ");
            putString(Fonts.cssFontValue(textAttr));
            put(";\n");
        }

        if (fillColor != context.fillColor) {
            put("c.fillStyle = ");
            putColor(fillColor);
            put(";\n");
            context.fillColor = fillColor;
        }

        // textAlignX must be 0 to 2 and textAlignY 0 to 3; the last vertical value maps to the
        // canvas alphabetic baseline.
        String textAlign = TEXT_H_ALIGNS[textAlignX];
        if (!textAlign.equals(context.textAlign)) {

            put("c.textAlign = ");
            putString(textAlign);
            put(";\n");

            context.textAlign = textAlign;
        }

        String textBaseline = TEXT_V_ALIGNS[textAlignY];
        if (!textBaseline.equals(context.textBaseline)) {

            put("c.textBaseline = ");
            putString(textBaseline);
            put(";\n");

            context.textBaseline = textBaseline;
        }

        put("c.fillText(");
        putString(text);
        put(',');

        putFloat(x);
        put(',');
        putFloat(y);
        // A non-positive maxWidth omits the optional argument, so the canvas does not constrain
        // the text width.
        if (maxWidth > 0) {
            put(',');
            putFloat(maxWidth);
        }
        put(");\n");
    }

    private static final String TEXT_H_ALIGNS[] = { "left", "center", "right" };
    private static final String TEXT_V_ALIGNS[] = { "top", "middle", "bottom", "alphabetic" };

    @Override
    public void image(String url, float x, float y, int hAlign, int vAlign, float width, float height, int scaling) {
        /*
         * Generate Javascript
         * 
         * var imgN = IMAGE_STR;   (only the first time the url is met)
         * imgFcn(imgN,x,y,hAlign,vAlign,width,height,scaling);
         * 
         * The actual drawing is left to the client-side imgFcn function.
         */

        if (imageResolver == null) {
            return;
        }

        /*
         * 1. get image data and make associated var
         */
        String alreadyDefinedVar = images.get(url);
        // The map is not tied to a save level because a declared JavaScript variable outlives
        // c.restore.
        if (alreadyDefinedVar == null) {

            // Only a String image is accepted. Any other result, including null, makes this call
            // emit nothing and leaves the URL unregistered, so a later call asks again.
            Object object = imageResolver.getImage(url, String.class);
            if (!(object instanceof String)) {
                return;
            }
            alreadyDefinedVar = generateVariableName("img");
            images.put(url, alreadyDefinedVar);

            // generate var declaration
            put("var ");
            put(alreadyDefinedVar);
            put(" = ");
            putString((String) object);
            put(";\n");
        }

        /*
         * 2. generate imgFcn() call
         */

        put("imgFcn(");
        put(alreadyDefinedVar);
        put(',');

        putFloat(x);
        put(',');
        putFloat(y);
        put(',');
        // Alignment and scaling are passed as raw integers, so imgFcn must interpret the same
        // numeric codes.
        putInt(hAlign);
        put(',');
        putInt(vAlign);
        put(',');
        putFloat(width);
        put(',');
        putFloat(height);
        put(',');
        putInt(scaling);
        put(");\n");

    }

    // UTILS

    protected void put(char s) {
        // Any IOException from the appender is caught and ignored, so callers never see write
        // failures.
        try {
            out.append(s);
        }
        catch (IOException ioe) {
            // TODO : Inject failure Interface
        }
    }

    protected void put(String s) {
        try {
            out.append(s);
        }
        catch (IOException ioe) {
            // TODO : Inject failure Interface
        }
    }

    /**
     * Emits a double-quoted JavaScript literal. Newline, carriage return, tab, double quote and
     * backslash are escaped, and every other character is copied as is. For example, a"b becomes
     * "a\"b".
     */
    protected void putString(String s) {
        try {
            out.append('"');
            for (int i = 0; i < s.length(); i++) {
                char chr = s.charAt(i);

                if (chr <= '"') {
                    if (chr == '\n') {
                        out.append("\\n");
                    }
                    else if (chr == '\r') {
                        out.append("\\r");
                    }
                    else if (chr == '\t') {
                        out.append("\\t");
                    }
                    else if (chr == '"') {
                        out.append("\\\"");
                    }
                    else {
                        out.append(chr);
                    }
                }
                else if (chr == '\\') {
                    out.append("\\\\");
                }
                else {
                    out.append(chr);
                }
            }
            out.append('"');
        }
        catch (IOException ioe) {
            // TODO : Inject failure Interface
        }
    }

    /**
     * Whole values print without a fraction, so 3.0 becomes 3 and 2.5 stays 2.5, which keeps the
     * script shorter.
     */
    protected void putFloat(float f) {
        float l = (float) Math.floor(f);
        if (l == f) {
            put(Integer.toString((int) l));
        }
        else {
            put(Float.toString(f));
        }
    }

    protected void putInt(int d) {
        put(Integer.toString(d));
    }

    /**
     * The colour is written as a quoted CSS colour string from Colors.toCSSColor.
     */
    protected void putColor(int c) {
        try {
            out.append('"');
            out.append(Colors.toCSSColor(c));
            out.append('"');
        }
        catch (IOException ioe) {
            // TODO : Inject failure Interface
        }
    }
}
