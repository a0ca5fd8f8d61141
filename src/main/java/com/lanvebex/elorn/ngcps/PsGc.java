/*
 * Translates Gc drawing calls into PostScript text, one operator line per call, written through
 * line to the Appendable given to begin. The Gc y axis points down and PostScript's points up, so
 * y coordinates, translations, rotation angles and the transform matrix are negated or conjugated
 * before writing. Painting calls wrap their work in gsave/grestore, so colour and clip changes
 * stay local and the path survives for a later fill or stroke. Each image's data is written inline
 * once per name and drawn by reference after that.
 */
package com.lanvebex.elorn.ngcps;

import com.lanvebex.elorn.imagemisc.ASCII85OutputStream;
import com.lanvebex.elorn.imagemisc.PngImageFiltering;
import com.lanvebex.elorn.ngc.Gc;
import com.lanvebex.elorn.ngc.ImageInfo;
import com.lanvebex.elorn.ngc.StrokeAttrs;
import com.lanvebex.elorn.ngc.TextAttrs;
import com.lanvebex.elorn.ngc.impl.GcBaseImplImgRes;
import com.lanvebex.elorn.ngc.style.Colors;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/** GC implementation generating PostScript */
public class PsGc extends GcBaseImplImgRes implements Gc {
	/** Output */
	protected Appendable out;
	/**
	 * Names of images whose data and dictionary have already been written; image checks it so each
	 * name's data is emitted at most once per instance.
	 */
	protected Set<String> images = new HashSet<>();

	/** Output a line of PS */
	protected void line(Object... values) {
		// Values are joined by single spaces and end with a newline, each rendered through
		// String.valueOf. At least one value is needed: values[0] is read before the length check,
		// so an empty call throws ArrayIndexOutOfBoundsException.
		try {
			for (int i = 0;;) {
				out.append(String.valueOf(values[i]));
				i++;
				if (i < values.length) {
					out.append(' ');
				} else {
					break;
				}
			}
			out.append('\n');
		} catch (IOException e) {
			// Write failures are printed and swallowed, so drawing goes on and the caller gets no
			// exception even if the output is cut short.
			e.printStackTrace();
		}
	}

	/** Escapes the characters that are special inside a PostScript string */
	protected static String escape(String str) {
		if (str == null) {
			return null;
		}
		// Backslashes are doubled first, so the backslashes added before parentheses are not
		// doubled again: a(b)\c becomes a\(b\)\\c.
		return str.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
	}

	/**
	 * Must run before any drawing call, since it sets the sink every line writes to; it starts the
	 * output with the %! header.
	 */
	public void begin(Appendable out) {
		this.out = out;
		line("%!");
	}

	public void end() {
		line("showpage");
	}

	@Override
	public void save() {
		line("gsave");
	}

	@Override
	public void restore() {
		line("grestore");
	}

	@Override
	public void transform(float m00, float m10, float m01, float m11, float m02,
			float m12) {
		// Conjugates the matrix by the y flip F = diag(1, -1): F·M·F negates the two off-diagonal
		// terms and the y translation, so a shear or offset toward the Gc's downward y comes out
		// toward PostScript's negative y.
		line('[', m00, -m10, -m01, m11, m02, -m12, ']', "concat");
	}

	@Override
	public void beginPath() {
		line("newpath");
	}

	@Override
	public void moveTo(float x, float y) {
		line(x, -y, "moveto");
	}

	@Override
	public void lineTo(float x, float y) {
		line(x, -y, "lineto");
	}

	@Override
	public void arcTo(float x1, float y1, float x2, float y2, float radius) {
		// arcto pushes the two tangent points, four numbers, onto the operand stack, and the four
		// pops discard them.
		line(x1, -y1, x2, -y2, radius, "arcto", "pop pop pop pop");
	}

	@Override
	public void arc(float x, float y, float rx, float ry, float angleStart,
			float angleExtent) {
		String op;
		// Gc angles arrive in radians while arc and arcn take degrees; 57.29578 is 180/π, so π/2
		// is written as 90.
		float degreesPerRadian = 57.29578f;
		float angle0 = angleStart * degreesPerRadian;
		float angle1 = (angleStart + angleExtent) * degreesPerRadian;
		// A negative extent selects arcn and any other extent arc, so the end angle is reached in
		// the direction the extent's sign gives.
		if (angleExtent < 0f) {
			op = "arcn";
		} else {
			op = "arc";
		}
		if (rx == ry) {
			// matrix currentmatrix leaves a copy of the current matrix on the stack for setmatrix
			// to put back, so the scaling used to draw the arc doesn't carry over to later calls.
			line("matrix currentmatrix");
			// Scaling y by -1 restores the downward Gc axis, so x, y and the angles are written
			// without negation.
			line(1, -1, "scale");
			line(x, y, rx, angle0, angle1, op);
			line("setmatrix");
		} else {
			line("matrix currentmatrix");
			// For an ellipse, the origin moves to the centre and the unit circle is scaled by the
			// radii, with -ry also undoing the y flip.
			line(x, -y, "translate");
			line(rx, -ry, "scale");
			line(0, 0, 1, angle0, angle1, op);
			line("setmatrix");
		}
	}

	@Override
	public void cubicTo(float x1, float y1, float x2, float y2, float x3,
			float y3) {
		line(x1, -y1, x2, -y2, x3, -y3, "curveto");
	}

	@Override
	public void quadTo(float quadx, float quady, float endx, float endy) {
		// A quadratic with start P0, control Q and end P is the cubic with controls P0/3 + 2Q/3
		// and 2Q/3 + P/3; quadx2 and quady2 hold 2Q/3.
		float quadx2 = 2.0f * quadx / 3.0f;
		float quady2 = 2.0f * quady / 3.0f;
		float ctrlx1 = quadx2 + endx / 3.0f;
		float ctrly1 = quady2 + endy / 3.0f;
		// Only the interpreter knows the start point, so the first control is computed there from
		// currentpoint: y/3 minus quady2 gives the negated Gc y, then exch brings x up for x/3
		// plus quadx2 and exch restores x, y order. For P0 (0, 0), Q (3, 3) and P (6, 0) the
		// controls are (2, 2) and (4, 2).
		line("currentpoint 3 div", quady2, "sub");
		line("exch 3 div", quadx2, "add exch");
		line(ctrlx1, -ctrly1, endx, -endy, "curveto");
	}

	@Override
	public void closePath() {
		line("closepath");
	}

	@Override
	public void opacity(float alpha) {
	}

	@Override
	public void clip() {
		line("clip");
	}

	@Override
	public void fill(int argb, int fillRule) {
		// gsave and grestore keep the colour change local and, since fill consumes the current
		// path, bring the path back for a later stroke or clip.
		line("gsave");
		// Red, green and blue are each scaled from 0..255 to 0..1 and no alpha is written;
		// 0xffff8000 gives 1.0 0.5019608 0.0.
		line(Colors.getRed(argb) / (float) 0xff,
				Colors.getGreen(argb) / (float) 0xff,
				Colors.getBlue(argb) / (float) 0xff, "setrgbcolor");
		// Any rule other than FILL_RULE_EVEN_ODD uses the nonzero winding fill.
		if (fillRule == FILL_RULE_EVEN_ODD) {
			line("eofill");
		} else {
			line("fill");
		}
		line("grestore");
	}

	@Override
	public void fillLinearGradient(int argb0, float x0, float y0, int argb1,
			float x1, float y1) {
		line("gsave");
		// Clipping to the current path limits shfill, which paints the whole clip region; the
		// grestore below drops this clip again.
		line("clip");
		line("<<");
		// Shading type 2 is axial: the colour varies along the line between the two Coords points
		// and is constant across it.
		line("/ShadingType 2");
		line("/ColorSpace /DeviceRGB");
		line("/Coords [", x0, -y0, x1, -y1, "]");
		// A type 2 function with N 1 interpolates linearly from C0 at 0 to C1 at 1 over the
		// Domain.
		line("/Function << /FunctionType 2");
		line("/Domain [0 1]");
		line("/C0 [", Colors.getRed(argb0) / (float) 0xff,
				Colors.getGreen(argb0) / (float) 0xff,
				Colors.getBlue(argb0) / (float) 0xff, "]");
		line("/C1 [", Colors.getRed(argb1) / (float) 0xff,
				Colors.getGreen(argb1) / (float) 0xff,
				Colors.getBlue(argb1) / (float) 0xff, "]");
		line("/N 1");
		line(">>");
		line(">>");
		line("shfill");
		line("grestore");
	}

	@Override
	public void stroke(int argb, StrokeAttrs attrs) {
		line("gsave");
		// The attribute values go straight into the operators, so they must already be in
		// PostScript's units and cap and join codes.
		line(attrs.lineWidth, "setlinewidth");
		line(attrs.lineCap, "setlinecap");
		line(attrs.lineJoin, "setlinejoin");
		line(Colors.getRed(argb) / (float) 0xff,
				Colors.getGreen(argb) / (float) 0xff,
				Colors.getBlue(argb) / (float) 0xff, "setrgbcolor");
		line("stroke");
		line("grestore");
	}

	@Override
	public void translate(float x, float y) {
		line(x, -y, "translate");
	}

	@Override
	public void scale(float x, float y) {
		// Scale factors pass through unchanged, since conjugating a scale by the y flip leaves it
		// as it is, unlike translate and rotate.
		line(x, y, "scale");
	}

	@Override
	public void rotate(double angle) {
		// Converts radians to degrees and negates, because a turn toward the downward Gc y axis is
		// a turn in the negative sense on PostScript's upward axis.
		line(-angle * 57.29578f, "rotate");
	}

	@Override
	public void text(String str, float x, float y, int argb,
			int hAlign, int vAlign, float sp, TextAttrs attrs) {
		// save and restore bracket the colour and font changes so they don't affect later drawing.
		save();
		line(Colors.getRed(argb) / (float) 0xff,
				Colors.getGreen(argb) / (float) 0xff,
				Colors.getBlue(argb) / (float) 0xff, "setrgbcolor");
		// A space would end a PostScript name token, so spaces in the family become hyphens: a
		// family A B is looked up as /A-B.
		line("/" + attrs.fontFamily.replace(' ', '-'), "findfont",
				attrs.fontHeight, "scalefont", "setfont");
		// The current point set here is the origin of the first glyph, with y negated onto
		// PostScript's axis.
		line(x, -y, "moveto");
		line('(' + escape(str) + ')', "show");
		restore();
	}

	@Override
	public void image(String href, float x, float y, int hAlign,
			int vAlign) {
		ImageInfo info = imageResolver.getImageInfo(href);
		// Alignment shifts the top-left corner: for a 100 by 40 image, H_ALIGN_CENTER subtracts 50
		// from x and V_ALIGN_BOTTOM subtracts 40 from y; top-left alignment skips both.
		if (hAlign != H_ALIGN_LEFT || vAlign != V_ALIGN_TOP) {
			if (hAlign == H_ALIGN_CENTER) {
				x -= info.width / 2.0f;
			} else if (hAlign == H_ALIGN_RIGHT) {
				x -= info.width;
			}
			if (vAlign == V_ALIGN_CENTER) {
				y -= info.height / 2.0f;
			} else if (vAlign == V_ALIGN_BOTTOM) {
				y -= info.height;
			}
		}
		RenderedImage image = imageResolver.getImage(href, RenderedImage.class);
		// If the resolver yields no image, nothing is written.
		if (image == null) {
			return;
		}
		if (image.getSampleModel().getNumBands() != 3 || image.getColorModel().getColorSpace().getType() != ColorSpace.TYPE_RGB) {
			// the data below is three-band RGB: any other image is drawn on white RGB first
			BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = rgb.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, rgb.getWidth(), rgb.getHeight());
			g.drawRenderedImage(image, new AffineTransform());
			g.dispose();
			image = rgb;
		}
		// The href becomes a PostScript name with slashes replaced by underscores: img/a.png
		// defines img_a.png and its dictionary img_a.pngdict.
		String name = href.replace('/', '_');
		String dict = name + "dict";
		// Set.add returns false for a name already written, so a repeated href goes straight to
		// drawing with the stored data and dictionary.
		if (images.add(name)) {
			// The data that follows in the file is read through a chain: ASCII85 text is decoded,
			// inflated by FlateDecode with PNG predictors (Predictor 15 lets each row pick its
			// filter) over 3 colours of 8 bits and the image width, then wrapped in
			// ReusableStreamDecode so it can be read again for each draw.
			line("/" + name, "currentfile /ASCII85Decode filter");
			line("<< /Predictor 15");
			line("/Columns", info.width);
			line("/Colors 3");
			line("/BitsPerComponent 8");
			line(">> ");
			line("/FlateDecode filter /ReusableStreamDecode filter");
			try {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				ASCII85OutputStream out85 = new ASCII85OutputStream(buffer);
				// The filtered rows pass through ASCII85 into the buffer, and must match the
				// decode chain just written.
				PngImageFiltering.encodeImageData(image, out85);
				out85.flush();
				byte[] bytes = buffer.toByteArray();
				out.append(new String(bytes, 0, bytes.length - 1));
				out.append(">\n");
			} catch (IOException e) {
				e.printStackTrace();
			}
			line("def");
			// A type 1 image dictionary describing 8-bit RGB samples of the image's size, read
			// from the stored data; Decode maps each component 0..1 unchanged.
			line("/" + dict, "8 dict def");
			line(dict, "begin");
			line("/ImageType 1", "def");
			line("/Width", info.width, "def");
			line("/Height", info.height, "def");
			line("/ImageMatrix [", info.width, 0, 0, info.height, 0,
					info.height, "]", "def");
			line("/DataSource", name, "def");
			line("/MultipleDataSources false def");
			line("/BitsPerComponent 8 def");
			line("/Decode [0 1 0 1 0 1]", "def");
			line("end");
		}
		line("gsave");
		// resetfile rewinds the reusable stream so every draw reads the data from its start.
		line(name, "resetfile");
		// The origin moves by x and -(y + height), and the unit square the image operator fills is
		// scaled by width and -height.
		line(x, -y - info.height, "translate");
		line(info.width, -info.height, "scale");
		line("/DeviceRGB setcolorspace");
		line(dict, "image");
		line("grestore");
	}

}
