/*
 * Gives an EmfHandler in which every callback shown here does nothing, so a consumer can extend it
 * and override only the drawing records it cares about. The void callbacks have empty bodies and
 * the four object-creation callbacks return 0. Nothing is stored between calls. Any state a
 * subclass needs, such as a table of created objects keyed by index for selectObject and
 * deleteObject to look up, must be kept by the subclass itself.
 */
package com.lanvebex.elorn.ngcemf;

import com.lanvebex.elorn.ngcemf.graphics.EmfBrush;
import com.lanvebex.elorn.ngcemf.graphics.EmfFont;
import com.lanvebex.elorn.ngcemf.graphics.EmfPen;

/**
 * The class is not abstract, so it can also be instantiated directly as a sink that accepts a
 * whole stream of callbacks and discards them.
 */
public class EmfHandlerAdapter implements EmfHandler {

    @Override
    public void header(EmfHeader header) {
    }

    @Override
    public void eof(int[] palette) {
    }

    @Override
    public void beginPath() {
    }

    @Override
    public void endPath() {
    }

    @Override
    public void abortPath() {
    }

    @Override
    public void closeFigure() {
    }

    @Override
    public void moveToEx(int x, int y) {
    }

    @Override
    public void lineTo(int x, int y) {
    }

    @Override
    public void rectangle(int left, int top, int right, int bottom) {
    }

    @Override
    public void roundedRectangle(int left, int top, int right, int bottom, int width, int height) {
    }

    @Override
    public void setArcDirection(boolean clockwise) {
    }

    @Override
    public void arcTo(int left, int top, int right, int bottom, int xStart, int yStart, int xEnd, int yEnd) {
    }

    @Override
    public void setWorldTransform(float m11, float m12, float m21, float m22, float dx, float dy) {
    }

    /**
     * Returns 0 for every brush and keeps nothing. selectObject and deleteObject later receive
     * only the index, so a subclass that needs the brush then must override this and store it
     * under that index.
     */
    @Override
    public int createBrushIndirect(int index, EmfBrush brush) {
        return 0;
    }

    /**
     * Like createBrushIndirect, this returns 0 and drops the pen.
     */
    @Override
    public int createPen(int index, EmfPen pen) {
        return 0;
    }

    /**
     * Also returns 0 and drops the pen.
     */
    @Override
    public int extCreatePen(int index, EmfPen pen) {
        return 0;
    }

    /**
     * Returns the same 0 as the pen and brush callbacks and drops the font, so a later
     * selectObject with this index finds nothing unless a subclass keeps it.
     */
    @Override
    public int extCreateFontIndirectW(int index, EmfFont font) {
        return 0;
    }

    @Override
    public void selectObject(int index) {
    }

    @Override
    public void deleteObject(int index) {
    }

    @Override
    public void fillPath(int left, int top, int right, int bottom) {
    }

    @Override
    public void strokePath(int left, int top, int right, int bottom) {
    }

    @Override
    public void gradientFill(int[] vertices, int[] triangles, int[] bounds, int[] colors, int mode) {
    }

    @Override
    public void setTextColor(int color) {
    }

    @Override
    public void setTextAlignment(int mode) {
    }

    @Override
    public void selectClipPath(int mode) {
    }

    /**
     * saveDc and restoreDc are both empty here. A subclass that overrides one to push drawing
     * state should override the other to pop it, or saved states will pile up or never come back.
     */
    @Override
    public void saveDc() {
    }

    @Override
    public void restoreDc(int savedDc) {
    }

    @Override
    public void extSelectClipRgn(int mode, int[] bounds, int[] rects) {
    }

    @Override
    public void bitBlt(int[] bounds, int[] dest, int[] destSize, int rop, int[] src, float[] srcTransform, int bkColor, int usage, byte[] data) {
    }

    @Override
    public void stretchDiBits(int[] bounds, int[] dest, int[] destSize, int rop, int[] src, int[] srcSize, int usage, byte[] data) {
    }

    @Override
    public void alphaBlend(int x, int y, int width, int height, float alpha, float[] matrix, byte[] image) {
    }

    @Override
    public void setBkMode(boolean mode) {
    }

    @Override
    public void setViewPortExtEx(int x, int y) {
    }

    @Override
    public void setViewPortOrgEx(int x, int y) {
    }

    @Override
    public void setWindowOrgEx(int x, int y) {
    }

    @Override
    public void setMapMode(int mode) {
    }

    @Override
    public void setWindowExtEx(int x, int y) {
    }

    @Override
    public void strokeAndFillPath(int left, int top, int right, int bottom) {
    }

    @Override
    public void setPolyFillMode(int mode) {
    }

    @Override
    public void setBkColor(int color) {
    }

    @Override
    public void polygon16(int[] bounds, int... points) {
    }

    @Override
    public void polyline16(int[] bounds, int... points) {
    }

    @Override
    public void polyBezier16(int[] bounds, int... points) {
    }

    @Override
    public void polyBezierTo16(int[] bounds, int... points) {
    }

    @Override
    public void polyBezierTo(int[] bounds, int... points) {
    }

    @Override
    public void extTextOut(int[] bounds, int graphicsMode, float[] scales, int[] reference, int options, int[] clip, String text, int[] dx) {
    }

    /**
     * The default ignores the record bytes together with their offset, length and type. A subclass
     * sees nothing through this path unless it overrides it.
     */
    @Override
    public void record(byte[] record, int offset, int length, int type) {
    }

    @Override
    public void setBrushOrgEx(int x, int y) {
    }

    @Override
    public void setStretchBltMode(int mode) {
    }

    @Override
    public void intersectClipRect(int left, int top, int right, int bottom) {
    }

    @Override
    public void scaleWindowExtEx(int xNum, int xDenom, int yNum, int yDenom) {
    }

    @Override
    public void ellipse(int left, int top, int right, int bottom) {
    }

    @Override
    public void selectPalette(int index) {
    }

    @Override
    public void createPalette(int index, int start, int[] palette) {
    }

    @Override
    public void realizePalette() {
    }

    @Override
    public void setMiterLimit(int limit) {
    }

    /**
     * Comment payloads are dropped. An override receives the whole array plus a start and length
     * marking the part to read.
     */
    @Override
    public void comment(byte[] comment, int start, int length) {
    }
}
