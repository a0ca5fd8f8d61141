/*
 * Declares how text set in given TextAttrs is measured: ascent, descent and the width of a string.
 */
package com.lanvebex.elorn.ngc;

public interface TextMetric {
	float getAscent(TextAttrs a);
	float	 getDescent(TextAttrs a);
	float getStringWidth(TextAttrs a, String s);

}
