/*
 * Contract for a drawing surface: path building, transforms, clipping, fills, strokes, text and
 * images. Alignment, image scaling and fill rules are passed as plain ints, taken from the
 * constants declared here.
 */
package com.lanvebex.elorn.ngc;

public interface Gc {

    /**
     * Values for hAlign arguments.
     */
    int H_ALIGN_LEFT=0;
    int H_ALIGN_CENTER=1;
    int H_ALIGN_RIGHT=2;

    /**
     * Values for vAlign arguments.
     */
    int V_ALIGN_TOP=0;
    int V_ALIGN_CENTER=1;
    int V_ALIGN_BOTTOM=2;
    int V_ALIGN_BASELINE=3;

    /**
     * Values for the scaling argument of the sized image overload.
     */
    int SCALING_NONE=0;
    int SCALING_STRETCH=1;
    int SCALING_WIDTH=2;
    int SCALING_HEIGHT=3;
    int SCALING_FIT=4;
    int SCALING_SAME_AREA=5;
    int SCALING_FILL=6;

    /**
     * Values for the fillRule argument.
     */
    int FILL_RULE_NON_ZERO=0;
    int FILL_RULE_EVEN_ODD=1;
    
    void save();
    void restore();
    
    void transform(float a, float b, float c, float d, float e, float f);
    void beginPath();
    void moveTo(float x,float y);
    void lineTo(float x,float y);
    void arcTo(float x1,float y1,float x2,float y2,float radius);
    void arc(float x, float y, float radiusX, float radiusY, float startAngle, float angleDelta);
    void cubicTo(float cp1x,float cp1y,float cp2x,float cp2y,float x,float y);
    void quadTo(float cpx,float cpy,float x,float y);
    void closePath();
    void opacity(float a);
    void clip();
    /**
     * Each fill default calls the other, so an implementation must override at least one of them,
     * or a call recurses until the stack overflows.
     */
    default void fill(int fillColor, int fillRule) { fill(fillColor); }
    default void fill(int fillColor) { fill(fillColor, FILL_RULE_NON_ZERO); }

    void fillLinearGradient(int startColor, float x1, float y1,  int endColor, float x2, float y2);

    void stroke(int strokeColor, StrokeAttrs sAttrs);
    void text(String text, float x, float y, int rgbColor, int hAlign, int vAlign, float angle, TextAttrs attrs);

    void image(String imageRef,float x, float y,int hAlign,int vAlign);
    void image(String imageRef,float x, float y,int hAlign,int vAlign, float w, float h, int scaling);


    void translate(float tx, float ty);
    void scale(float sx, float sy);
    void rotate(double angle);
    void rect(float x, float y, float w, float h);
    void roundedRect(float x, float y, float w, float h, float r);

    void text(String text, float x, float y, int rgbColor, int hAlign, TextAttrs attrs);
    void text(String text, float x, float y, int rgbColor, TextAttrs attrs);

    void setObjectId(String newId);
}
