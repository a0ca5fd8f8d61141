package com.lanvebex.elorn.ngc.text;

import com.lanvebex.elorn.geometry.Geometry;
import com.lanvebex.elorn.ngc.Gc;
import com.lanvebex.elorn.ngc.TextAttrs;

import java.util.Collection;

public class TextDrawer {

	/**
	 * 
	 * @param gc
	 * @param attrs
	 * @param color
	 * @param lines
	 * @param x
	 * @param y
	 * @param align
	 * @param lineSpacing
	 * 
	 * @unNgc
	 */
	public static void drawParagraph(Gc gc, TextAttrs attrs, int color, Collection<TextLine> lines, float x, float y,
			int align, float lineSpacing) {

		//
		// ALIGN ON THE END AND DRAW FROM TOP
		//

		int hAlign = 0;
		int vAlign = 0;
		// Starts above y by the aligned offset of a block lineSpacing*(n-1) high, so alignment
		// applies to the whole paragraph; 3 lines at spacing 20 give a 40-high block. An empty
		// collection draws nothing.
		float lineY = y - Geometry.getRectanglePointY(0, 0, 0, lineSpacing * (lines.size() - 1), align);
		for (TextLine line : lines) {
			// Empty lines draw nothing but still advance lineY below, so they keep their slot in
			// the paragraph.
			if (line.text.length() > 0) {
				float lineX = x - Geometry.getRectanglePointX(0, 0, line.width, 0, align);
				float drawY = lineY - Geometry.getRectanglePointY(0, 0, 0, line.height, align); // CONSIDER THE LINE HEIGHT
				// Alignment is already applied to lineX/drawY, so the Gc receives 0/0 alignment
				// and width -1.
				gc.text(line.text, lineX, drawY, color, hAlign, vAlign, -1, attrs);
			}
			lineY += lineSpacing;
		}
	}

	/**
	 * 
	 * @param attrs
	 * @param lines
	 * @param x
	 * @param y
	 * @param align
	 * @param lineSpacing
	 * @return text rectangle
	 * 
	 * @unNgc
	 */
	public static float[] getParagraphRectangle(TextAttrs attrs, Collection<TextLine> lines, float x, float y,
			int align, float lineSpacing) {

		//
		// ALIGN ON THE END AND DRAW FROM TOP
		//

		float[] rect = Geometry.setNullRectangle(new float[4]);
		// Uses the same placement as drawParagraph so the rectangle matches what is drawn. If
		// every line is empty, the null rectangle is returned unchanged.
		float lineY = y - Geometry.getRectanglePointY(0, 0, 0, lineSpacing * (lines.size() - 1), align);
		for (TextLine line : lines) {
			if (line.text.length() > 0) {
				float lineX = x - Geometry.getRectanglePointX(0, 0, line.width, 0, align);
				float drawY = lineY - Geometry.getRectanglePointY(0, 0, 0, line.height, align); // CONSIDER THE LINE HEIGHT
				Geometry.rectangleMergeWithPoint(rect, lineX, drawY);
				Geometry.rectangleMergeWithPoint(rect, lineX + line.width, drawY + line.height);
			}
			lineY += lineSpacing;
		}
		return rect;
	}

}
