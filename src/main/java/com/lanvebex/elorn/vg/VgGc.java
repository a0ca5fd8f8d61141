/*
 * Records drawing calls as a stream of opcodes from VgConstant, each followed by its operands in a
 * fixed order that VgInterpreter reads back and replays on another Gc. The stream is binary when
 * built on a DataOutputStream and text when built on an Appendable through TextDataOutput. Stroke
 * and text attributes are written once as OP_DEF records into a shared definitions list and later
 * referenced by a backward index, and image URLs are declared at most once per id. An IOException
 * from the output is logged and swallowed, so the call returns normally and the stream may hold a
 * partial statement.
 */
package com.lanvebex.elorn.vg;

import static com.lanvebex.elorn.vg.VgConstant.*;

import com.lanvebex.elorn.ngc.Gc;
import com.lanvebex.elorn.ngc.ImageInfo;
import com.lanvebex.elorn.ngc.ImageResolver;
import com.lanvebex.elorn.ngc.StrokeAttrs;
import com.lanvebex.elorn.ngc.TextAttrs;
import com.lanvebex.elorn.ngc.impl.GcBaseImplImgRes;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Graphics Context that saves graphics calls into a low-level data stream.
 */
public class VgGc extends GcBaseImplImgRes implements Gc {
	private static final Logger logger = Logger.getLogger(VgGc.class.getName());
	/**
	 * Mirrors the interpreter's definitions list: entries are only appended, in the order their
	 * OP_DEF records were written, and never cleared, so the whole stream from this instance must
	 * be replayed by one VgInterpreter.display call for indexes to resolve.
	 */
	protected List<Object> definitions = new ArrayList<Object>();
	/**
	 * Ids already handled by image(), whether or not a definition was written for them.
	 */
	protected Set<String> images = new HashSet<String>();
	protected DataOutput out;

	public VgGc(DataOutput out) {
		this.out = out;
	}

	public VgGc(DataOutput out, ImageResolver imageResolver) {
		this.out = out;
		this.imageResolver = imageResolver;
	}

	/**
	 * The byte array receives binary DataOutputStream encoding.
	 */
	public VgGc(ByteArrayOutputStream out) {
		this(new DataOutputStream(out));
	}

	public VgGc(ByteArrayOutputStream out, ImageResolver imageResolver) {
		this(new DataOutputStream(out), imageResolver);
	}

	/**
	 * Text encoding through TextDataOutput.
	 */
	public VgGc(Appendable out) {
		this(new TextDataOutput(out));
	}

	public VgGc(Appendable out, ImageResolver imageResolver) {
		this(new TextDataOutput(out), imageResolver);
	}

	/**
	 * Each call writes its opcode and then its operands in parameter order;
	 * VgInterpreter.statement reads them back in that same order and with the same types, so both
	 * sides must change together.
	 */
	@Override
	public void save() {
		try {
			out.writeChar(OP_SAVE);
		} catch (IOException e) {
			logException(e);
		}
	}

	@Override
	public void restore() {
		try {
			out.writeChar(OP_RESTORE);
		} catch (IOException e) {
			logException(e);
		}
	}

	@Override
	public void opacity(float a) {
		try {
			out.writeChar(OP_OPACITY);
			out.writeFloat(a);
		} catch (IOException e) {
			logException(e);
		}
	}

	@Override
	public void clip() {
		try {
			out.writeChar(OP_CLIP);
		} catch (IOException e) {
			logException(e);
		}
	}

	@Override
	public void fill(int rgbColor) {
		try {
			out.writeChar(OP_FILL);
			out.writeInt(rgbColor);
		} catch (IOException e) {
			logException(e);
		}
	}

	@Override
	public void fill(int rgbColor, int rule) {
		try {
			out.writeChar(OP_FILL_WITH_RULE);
			out.writeInt(rgbColor);
			out.writeInt(rule);
		} catch (IOException e) {
			logException(e);
		}
	}

	@Override
	public void fillLinearGradient(int startColor, float x1, float y1, int endColor, float x2, float y2) {
		try {
			out.writeChar(OP_FILL_LINEAR_GRADIENT);
			out.writeInt(startColor);
			out.writeFloat(x1);
			out.writeFloat(y1);
			out.writeInt(endColor);
			out.writeFloat(x2);
			out.writeFloat(y2);
		} catch (IOException e) {
			logException(e);
		}
	}

	@Override
	public void stroke(int rgbColor, StrokeAttrs strokeAttrs) {
		try {
			// Reference to an earlier definition, counted back from the most recent one
			int index = -1;
			// The search runs from the newest entry, so the last definition has index 1; with
			// definitions [A, B, C] a match on A gives index 3, and the interpreter takes get(3 -
			// 3).
			for (int i = definitions.size() - 1; i >= 0; i--) {
				if (definitions.get(i).equals(strokeAttrs)) {
					index = definitions.size() - i;
					break;
				}
			}
			// No equal attributes yet: emit an OP_DEF record before the stroke so the reader has
			// the definition when the reference arrives.
			if (index == -1) {
				out.writeChar(OP_DEF);
				out.writeChar(TYPE_STROKE_ATTRIBUTE);
				out.writeFloat(strokeAttrs.lineWidth);
				out.writeInt(strokeAttrs.lineCap);
				out.writeInt(strokeAttrs.lineJoin);
				// The dash count precedes the dashes so the reader knows how many floats to take.
				int size = strokeAttrs.dashList.length;
				out.writeInt(size);
				for (int i = 0; i < size; i++) {
					out.writeFloat(strokeAttrs.dashList[i]);
				}
				// Added only after all its fields were written; if a write threw, the next equal
				// stroke emits the definition again.
				definitions.add(strokeAttrs);
				// The new entry is now the last one, so it is referenced as 1.
				index = 1;
			}
			out.writeChar(OP_STROKE);
			out.writeInt(index);
			out.writeInt(rgbColor);
		} catch (IOException e) {
			logException(e);
		}
	}

	@Override
	public void transform(float m11, float m12, float m21, float m22, float dx, float dy) {
		try {
			out.writeChar(OP_TRANSFORM);
			out.writeFloat(m11);
			out.writeFloat(m12);
			out.writeFloat(m21);
			out.writeFloat(m22);
			out.writeFloat(dx);
			out.writeFloat(dy);
		} catch (IOException e) {
			logException(e);
		}
	}

	@Override
	public void translate(float dx, float dy) {
		try {
			out.writeChar(OP_TRANSLATE);
			out.writeFloat(dx);
			out.writeFloat(dy);
		} catch (IOException e) {
			logException(e);
		}
	}

	@Override
	public void scale(float sx, float sy) {
		try {
			out.writeChar(OP_SCALE);
			out.writeFloat(sx);
			out.writeFloat(sy);
		} catch (IOException e) {
			logException(e);
		}
	}

	@Override
	public void rotate(double angle) {
		try {
			out.writeChar(OP_ROTATE);
			// Written as a double, unlike the float operands elsewhere; the interpreter reads it
			// with readDouble, and in binary mode any other read would shift all later operands.
			out.writeDouble(angle);
		} catch (IOException e) {
			logException(e);
		}
	}

	@Override
	public void beginPath() {
		try {
			out.writeChar(OP_BEGIN_PATH);
		} catch (IOException e) {
			logException(e);
		}
	}

	@Override
	public void closePath() {
		try {
			out.writeChar(OP_CLOSE_PATH);
		} catch (IOException e) {
			logException(e);
		}
	}

	@Override
	public void moveTo(float x, float y) {
		try {
			out.writeChar(OP_MOVE_TO);
			out.writeFloat(x);
			out.writeFloat(y);
		} catch (IOException e) {
			logException(e);
		}
	}

	@Override
	public void lineTo(float x, float y) {
		try {
			out.writeChar(OP_LINE_TO);
			out.writeFloat(x);
			out.writeFloat(y);
		} catch (IOException e) {
			logException(e);
		}
	}

	@Override
	public void arcTo(float x1, float y1, float x2, float y2, float radius) {
		try {
			out.writeChar(OP_ARC_TO);
			out.writeFloat(x1);
			out.writeFloat(y1);
			out.writeFloat(x2);
			out.writeFloat(y2);
			out.writeFloat(radius);
		} catch (IOException e) {
			logException(e);
		}
	}

	@Override
	public void arc(float cx, float cy, float radiusX, float radiusY, float startAngle, float arcAngle) {
		try {
			out.writeChar(OP_ARC);
			out.writeFloat(cx);
			out.writeFloat(cy);
			out.writeFloat(radiusX);
			out.writeFloat(radiusY);
			out.writeFloat(startAngle);
			out.writeFloat(arcAngle);
		} catch (IOException e) {
			logException(e);
		}
	}

	@Override
	public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
		try {
			out.writeChar(OP_CUBIC_TO);
			out.writeFloat(x1);
			out.writeFloat(y1);
			out.writeFloat(x2);
			out.writeFloat(y2);
			out.writeFloat(x3);
			out.writeFloat(y3);
		} catch (IOException e) {
			logException(e);
		}
	}

	@Override
	public void quadTo(float xm, float ym, float x, float y) {
		try {
			out.writeChar(OP_QUAD_TO);
			out.writeFloat(xm);
			out.writeFloat(ym);
			out.writeFloat(x);
			out.writeFloat(y);
		} catch (IOException e) {
			logException(e);
		}
	}

	@Override
	public void rect(float x, float y, float width, float height) {
		try {
			out.writeChar(OP_RECT);
			out.writeFloat(x);
			out.writeFloat(y);
			out.writeFloat(width);
			out.writeFloat(height);
		} catch (IOException e) {
			logException(e);
		}
	}

	@Override
	public void roundedRect(float x, float y, float width, float height, float radius) {
		try {
			out.writeChar(OP_ROUNDED_RECT);
			out.writeFloat(x);
			out.writeFloat(y);
			out.writeFloat(width);
			out.writeFloat(height);
			out.writeFloat(radius);
		} catch (IOException e) {
			logException(e);
		}
	}

	@Override
	public void image(String id, float x, float y, int halign, int valign, float width, float height, int scaling) {
		try {
			// Each image is declared once, on first use
			if (imageResolver != null && images.add(id)) {
				// The id stays in images even when info or URL is missing, so no definition is
				// attempted for it later; without a resolver only OP_IMAGE_ID is written.
				ImageInfo imageInfo = imageResolver.getImageInfo(id);
				String imageUrl = imageResolver.getImage(id, String.class);
				if (imageInfo != null && imageUrl != null) {
					// The definition precedes the OP_IMAGE_ID that uses it and carries the id and
					// the URL string from the resolver.
					out.writeChar(OP_DEF);
					out.writeChar(TYPE_IMAGE_URL);
					out.writeUTF(id);
					out.writeUTF(imageUrl);
				}
			}
			out.writeChar(OP_IMAGE_ID);
			out.writeUTF(id);
			out.writeFloat(x);
			out.writeFloat(y);
			out.writeInt(halign);
			out.writeInt(valign);
			out.writeFloat(width);
			out.writeFloat(height);
			out.writeInt(scaling);
		} catch (IOException e) {
			logException(e);
		}
	}

	@Override
	public void text(String text, float x, float y, int color, int halign, int valign, float angle, TextAttrs textAttrs) {
		try {
			// Same backward lookup as in stroke, over the same list, so stroke and text
			// definitions share one index sequence.
			int index = -1;
			for (int i = definitions.size() - 1; i >= 0; i--) {
				if (definitions.get(i).equals(textAttrs)) {
					index = definitions.size() - i;
					break;
				}
			}
			if (index == -1) {
				out.writeChar(OP_DEF);
				out.writeChar(TYPE_TEXT_ATTRIBUTE);
				// In binary mode writeUTF uses DataOutputStream's length-prefixed modified UTF-8,
				// which throws an IOException for strings longer than 65535 encoded bytes.
				out.writeUTF(textAttrs.fontFamily);
				out.writeFloat(textAttrs.fontHeight);
				out.writeBoolean(textAttrs.bold);
				out.writeBoolean(textAttrs.italic);
				definitions.add(textAttrs);
				index = 1;
			}
			out.writeChar(OP_TEXT);
			// The string comes before the attribute index here, and VgInterpreter.text reads them
			// in that order.
			out.writeUTF(text);
			out.writeInt(index);
			out.writeFloat(x);
			out.writeFloat(y);
			out.writeInt(color);
			out.writeInt(halign);
			out.writeInt(valign);
			out.writeFloat(angle);
		} catch (IOException e) {
			logException(e);
		}
	}

	@Override
	public void text(String text, float x, float y, int color, int halign, TextAttrs textAttrs) {
		// Fills in the baseline and angle 0.
		text(text, x, y, color, halign, V_ALIGN_BASELINE, 0, textAttrs);
	}

	@Override
	public void text(String text, float x, float y, int color, TextAttrs textAttrs) {
		// Fills in left alignment, the baseline and angle 0.
		text(text, x, y, color, H_ALIGN_LEFT, V_ALIGN_BASELINE, 0, textAttrs);
	}

	@Override
	public void setObjectId(String id) {
		try {
			out.writeChar(OP_SET_OBJECT_ID);
			out.writeUTF(id);
		} catch (IOException e) {
			logException(e);
		}
	}

	/**
	 * Logs at SEVERE; callers continue as if the write had succeeded.
	 */
	protected static void logException(IOException e) {
		logger.log(Level.SEVERE, "Serialization error", e);
	}
}
