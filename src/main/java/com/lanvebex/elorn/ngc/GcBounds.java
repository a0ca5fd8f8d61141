/*
 * Computes the smallest axis-aligned rectangle, in device space, that encloses everything drawn
 * through this graphics context. Path calls only grow pathBounds with each point mapped through
 * currentTransform. Then fill, gradient fill or stroke merges that box into the running bounds.
 * Text and images merge their transformed corner boxes directly. Every merge is first limited to
 * the current clip rectangle. That rectangle starts infinite, is replaced by the path box on
 * clip(), and is pushed and popped on a growable float stack in step with the inherited
 * save/restore state.
 */
package com.lanvebex.elorn.ngc;

import com.lanvebex.elorn.geometry.Geometry;
import com.lanvebex.elorn.geometry.Transformation;
import com.lanvebex.elorn.ngc.impl.GcBaseImplState;

/**
 * Finds the bounds of the drawing
 * <p>
 * The bounds of a drawing is formally defined as the smallest rectangle which encloses all of the drawing.
 * 
 */
public class GcBounds extends GcBaseImplState implements Gc {

    /** Current computed bounds */
    protected float bounds[];
    /** String width calculator */
    protected TextMetric textMetric;
    /** Current clip path bounds (cached to enable text bounds calculation) */
    protected float currentClipPathBounds[] = Geometry.setInfiniteRectangle(new float[4]);
    /** Saved clip path(s) bounds (needed as drawer remaining within a clip path could extend it) */
    protected float savedClipPathBounds[] = new float[7 * 4];
    /** Pointer to saved clip paths' bounds */
    protected int savedClipBoundPathPtr = 0;

    /** Current path bounds */
    protected float pathBounds[];

    /**
     * Default constructor
     * 
     * @param textMetric class to compute text width
     */
    public GcBounds(TextMetric textMetric) {
        // Both rectangles start in the null (empty) state, so the first merged point or box
        // defines them.
        bounds = Geometry.setNullRectangle(new float[4]);
        pathBounds = Geometry.setNullRectangle(new float[4]);
        this.textMetric = textMetric;
    }

    /**
     * Constructor with image resolver
     * 
     * @param textMetric    class to compute text width
     * @param imageResolver class to resolve images
     */
    public GcBounds(TextMetric textMetric, ImageResolver imageResolver) {
        bounds = Geometry.setNullRectangle(new float[4]);
        pathBounds = Geometry.setNullRectangle(new float[4]);
        this.textMetric = textMetric;
        this.imageResolver = imageResolver;
    }

    /**
     * Reset
     */
    public void reset() {
        // Only the global bounds are emptied; the clip rectangle, the saved clip stack and
        // pathBounds keep their values.
        Geometry.setNullRectangle(bounds);
    }

    /**
     * Get current bounds
     * 
     * @return float array of bounds ([left,top,right,bottom])
     */
    public float[] getBounds() {
        return bounds;
    }

    /**
     * Get path bounds (only valid after setting path)
     * 
     * @return float array of path bounds ([left,top,right,bottom])
     */
    public float[] getPathBounds() {
        return pathBounds;
    }

    /**
     * Pushes the four clip values after the inherited state is saved. When fewer than four slots
     * remain, the array doubles and the used prefix is copied. The initial 28 floats hold seven
     * levels before the first growth.
     */
    @Override
    public void save() {
        super.save();
        int len = savedClipPathBounds.length - savedClipBoundPathPtr;
        if (len < 4) {
            float[] newArray = new float[savedClipPathBounds.length * 2];
            System.arraycopy(savedClipPathBounds, 0, newArray, 0, savedClipBoundPathPtr);
            savedClipPathBounds = newArray;
        }
        for (int i = 0; i < 4; i++) {
            savedClipPathBounds[savedClipBoundPathPtr++] = currentClipPathBounds[i];
        }
    }

    /**
     * Pops four values in reverse order, so indices 3, 2, 1, 0 get back exactly what the matching
     * save() pushed.
     */
    @Override
    public void restore() {
        super.restore();
        int i = 4;
        while (i > 0) {
            currentClipPathBounds[--i] = savedClipPathBounds[--savedClipBoundPathPtr];
        }
    }

    /**
     * A new array is allocated here rather than clearing in place, so a caller still holding the
     * previous array from getPathBounds keeps its old values.
     */
    @Override
    public void beginPath() {
        // note that pathBounds is always be defined as empty
        pathBounds = Geometry.setNullRectangle(new float[4]);
    }

    /**
     * Points are stored after the transform, so pathBounds is always in the same space as bounds
     * and the clip rectangle.
     */
    private void mergeWithPathBounds(float x, float y) {
        Geometry.rectangleMergeWithPoint(pathBounds, Transformation.transformX(currentTransform, x, y),
                                         Transformation.transformY(currentTransform, x, y));
    }

    /**
     * Called by fill, fillLinearGradient and stroke; mergeWithBounds clips the array in place, so
     * pathBounds is itself narrowed to the clip afterwards.
     */
    private void mergePathBounds() {
        mergeWithBounds(pathBounds);
    }

    /**
     * All four corners are transformed because under rotation or skew the extremes need not come
     * from two opposite corners. For x=10, y=0, width=5, height=2 the corners are (10,0), (15,0),
     * (15,2) and (10,2).
     */
    private void mergeBoundsWithTransfo(float x, float y, float width, float height) {
        float x2 = x + width;
        float y2 = y + height;
        mergeWithBounds(Transformation.transformX(currentTransform, x, y), Transformation.transformY(currentTransform, x, y));
        mergeWithBounds(Transformation.transformX(currentTransform, x2, y), Transformation.transformY(currentTransform, x2, y));
        mergeWithBounds(Transformation.transformX(currentTransform, x2, y2), Transformation.transformY(currentTransform, x2, y2));
        mergeWithBounds(Transformation.transformX(currentTransform, x, y2), Transformation.transformY(currentTransform, x, y2));
    }

    /**
     * The intersection is written back into the argument before the merge, so the caller's array
     * is changed.
     */
    private void mergeWithBounds(float rectangle[]) {
        // clip with current clip path
        Geometry.rectangleIntersection(currentClipPathBounds, rectangle, rectangle);
        // merge drawing with global bounds
        Geometry.rectangleMergeWithRectangle(bounds, rectangle);
    }

    /**
     * A point outside the clip rectangle is projected onto it, so the bounds grow at most to the
     * clip edge rather than being skipped.
     */
    private void mergeWithBounds(float x, float y) {
        float point[] = { x, y };
        // clip with current clip path
        if (!Geometry.rectangleContainsPoint(currentClipPathBounds, point)) {
            Geometry.projectPointOnRectangle(point, currentClipPathBounds);
        }
        // merge drawing with global bounds
        Geometry.rectangleMergeWithPoint(bounds, point);
    }

    @Override
    public void moveTo(float x, float y) {
        mergeWithPathBounds(x, y);
    }

    @Override
    public void lineTo(float x, float y) {
        mergeWithPathBounds(x, y);
    }

    /**
     * Only the two tangent points are added; the radius does not affect the box.
     */
    @Override
    public void arcTo(float x1, float y1, float x2, float y2, float radius) {
        mergeWithPathBounds(x1, y1);
        mergeWithPathBounds(x2, y2);
        // take care of radius above what shape should be drawn
    }

    /**
     * The whole ellipse box is used whatever the angles. Centre (5,5) with radii 3 and 2 gives
     * rect(2,3,6,4).
     */
    @Override
    public void arc(float x, float y, float radiusX, float radiusY, float startAngle, float angleDelta) {
        rect(x - radiusX, y - radiusY, 2 * radiusX, 2 * radiusY);
    }

    /**
     * Adding the control points is enough because a Bezier curve stays inside the convex hull of
     * its control points. The start point was already added by the previous path call.
     */
    @Override
    public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
        mergeWithPathBounds(x1, y1);
        mergeWithPathBounds(x2, y2);
        mergeWithPathBounds(x3, y3);
    }

    @Override
    public void quadTo(float x1, float y1, float x2, float y2) {
        mergeWithPathBounds(x1, y1);
        mergeWithPathBounds(x2, y2);
    }

    @Override
    public void closePath() {
    }

    /**
     * The clip becomes the untransformed-back box of the current path, already in device space,
     * and replaces the previous clip rather than intersecting with it.
     */
    @Override
    public void clip() {

        Geometry.copyPoints(pathBounds, currentClipPathBounds);

    }

    @Override
    public void fill(int fillColor, int rule) {
        mergePathBounds();
    }

    @Override
    public void fillLinearGradient(int startColor, float x0, float y0, int endColor, float x1, float y1) {
        mergePathBounds();
    }

    /**
     * pathBounds is widened in place, scaled by the first four transform entries, so a later
     * clip() on the same path would use the widened box.
     */
    @Override
    public void stroke(int strokeColor, StrokeAttrs attrs) {

        // FIXME only approx -> need to use rotated rectangle (actually a parallelogram)
        Geometry.expandRectangle(pathBounds, Math.abs(attrs.lineWidth / 2 * (currentTransform[0] + currentTransform[1])), Math
                .abs(attrs.lineWidth
                             / 2 * (currentTransform[2] + currentTransform[3])));
        mergePathBounds();
    }

    /**
     * Without a text metric, text contributes nothing to the bounds.
     */
    @Override
    public void text(String text, float x, float y, int fillColor, int textAlignX, int textAlignY, float maxWidth, TextAttrs attrs) {
        if (textMetric == null) {
            return;
        }
        float w = textMetric.getStringWidth(attrs, text);
        // FIXME need to take maxWidth into account
        float offset_x = 0, offset_y = 0;
        // Offsets move the box top-left up from the anchor. Bottom and baseline alignment both
        // treat the full font height as lying above y. Unknown alignment values leave the offset
        // at zero.
        switch (textAlignY) {
        case V_ALIGN_TOP:
            offset_y = 0;
            break;
        case V_ALIGN_CENTER:
            offset_y = attrs.fontHeight / 2;
            break;
        case V_ALIGN_BOTTOM:
            offset_y = attrs.fontHeight;
            break;
        case V_ALIGN_BASELINE:
            offset_y = attrs.fontHeight;
            break;
        }
        // With w=40 and H_ALIGN_CENTER at x=100, the box spans 80 to 120.
        switch (textAlignX) {
        case H_ALIGN_LEFT:
            offset_x = 0;
            break;
        case H_ALIGN_CENTER:
            offset_x = w / 2;
            break;
        case H_ALIGN_RIGHT:
            offset_x = w;
            break;
        }
        mergeBoundsWithTransfo(x - offset_x, y - offset_y, w, attrs.fontHeight);
    }

    /**
     * Without a resolver, the image size is unknown, so a 2-by-2 box around the anchor is merged
     * instead.
     */
    @Override
    public void image(String url, float x, float y, int hAlign, int vAlign) {
        if (imageResolver == null) {
            mergeBoundsWithTransfo(x - 1, y - 1, 2, 2); // safety
            return;
        }
        // The natural pixel size from the resolver drives the same alignment arithmetic as text.
        ImageInfo imageInfo = imageResolver.getImageInfo(url);
        float offset_x = 0, offset_y = 0;
        switch (vAlign) {
        case V_ALIGN_TOP:
            offset_y = 0;
            break;
        case V_ALIGN_CENTER:
            offset_y = imageInfo.height / 2;
            break;
        case V_ALIGN_BOTTOM:
            offset_y = imageInfo.height;
            break;
        case V_ALIGN_BASELINE:
            offset_y = imageInfo.height;
            break;
        }
        switch (hAlign) {
        case H_ALIGN_LEFT:
            offset_x = 0;
            break;
        case H_ALIGN_CENTER:
            offset_x = imageInfo.width / 2;
            break;
        case H_ALIGN_RIGHT:
            offset_x = imageInfo.width;
            break;
        }
        mergeBoundsWithTransfo(x - offset_x, y - offset_y, imageInfo.width, imageInfo.height);
    }

    /**
     * The explicit width and height are used, so no resolver is needed here.
     */
    @Override
    public void image(String url, float x, float y, int hAlign, int vAlign, float width, float height, int mode) {
        float offset_x = 0, offset_y = 0;
        switch (vAlign) {
        case V_ALIGN_TOP:
            offset_y = 0;
            break;
        case V_ALIGN_CENTER:
            offset_y = height / 2;
            break;
        case V_ALIGN_BOTTOM:
        case V_ALIGN_BASELINE:
            offset_y = height;
            break;
        }
        switch (hAlign) {
        case H_ALIGN_LEFT:
            offset_x = 0;
            break;
        case H_ALIGN_CENTER:
            offset_x = width / 2;
            break;
        case H_ALIGN_RIGHT:
            offset_x = width;
            break;
        }
        mergeBoundsWithTransfo(x - offset_x, y - offset_y, width, height);
    }
}
