/*
 * Replays a VG stream onto a Gc: display reads one opcode character at a time and statement reads
 * its operands and calls the matching Gc method. Java evaluates call arguments left to right, so
 * each in.readX() inside a gc call reads operands in parameter order, matching the order VgGc
 * wrote them. OP_DEF records feed a definitions list that later stroke and text statements index
 * from the end, and image URL definitions go to the ImageDeclarer. Reading stops at end of stream;
 * any other failure is kept and returned by getError.
 */
package com.lanvebex.elorn.vg;

import com.lanvebex.elorn.ngc.Gc;
import com.lanvebex.elorn.ngc.ImageDeclarer;
import com.lanvebex.elorn.ngc.StrokeAttrs;
import com.lanvebex.elorn.ngc.TextAttrs;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Interprets VG data stream. See {@link VgGc} to convert Graphics Context calls
 * to data stream.
 */
public class VgInterpreter implements VgConstant {
	private static final Logger logger = Logger.getLogger(VgInterpreter.class.getName());
	protected DataInput in;
	protected Gc gc;
	/**
	 * Created fresh by each display call; null until the first one.
	 */
	protected List<Object> definitions;
	protected Throwable error;
	/**
	 * Not reset by display, so it counts completed statements across all calls.
	 */
	protected int evaluatedStatements = 0;
	/**
	 * The default declarer ignores declarations, so image definitions are read and dropped.
	 */
	protected ImageDeclarer imageDeclarer = new ImageDeclarer() {
		@Override
		public void declareImageFromUrl(String id, String url) {
		}

		@Override
		public void declareImage(String id, InputStream inputStream) {
		}
	};

	public VgInterpreter(Gc gc) {
		this.gc = gc;
	}

	public VgInterpreter(Gc gc, ImageDeclarer imageDeclarer) {
		this.gc = gc;
		this.imageDeclarer = imageDeclarer;
	}

	/**
	 * Displays Graphics Context calls represented by text data stream.
	 */
	public void display(String data) {
		this.display(new TextDataInput(new StringReader(data)));
	}

	/**
	 * Displays Graphics Context calls represented by binary or text data
	 * stream.
	 */
	public void display(DataInput dataInput) {
		in = dataInput;
		// A new list per call keeps backward indexes relative to this stream only.
		definitions = new ArrayList<Object>();
		error = null;
		try {
			while (true) {
				// Counted only after a statement finishes, so one cut off by end of stream is not
				// included.
				statement();
				evaluatedStatements++;
			}
		} catch (EOFException e) {
			// end of stream
		} catch (Throwable t) {
			// Failures such as NumberFormatException from text parsing, or
			// IndexOutOfBoundsException and ClassCastException from a bad definition index, stop
			// the loop here; an EOFException, even partway through a statement, ends it without
			// setting error.
			error = t;
			t.printStackTrace();
			logger.log(Level.SEVERE, "error", t);
		}
	}

	public Throwable getError() {
		return error;
	}

	private void statement() throws IOException {
		// In text mode this reads the next non-whitespace character; in binary mode, a two-byte
		// char as DataOutputStream.writeChar writes it.
		char op = in.readChar();
		switch (op) {
		case OP_SAVE:
			gc.save();
			break;
		case OP_RESTORE:
			gc.restore();
			break;
		case OP_OPACITY:
			gc.opacity(in.readFloat());
			break;
		case OP_CLIP:
			gc.clip();
			break;
		case OP_FILL:
			gc.fill(in.readInt());
			break;
		case OP_FILL_LINEAR_GRADIENT:
			gc.fillLinearGradient(in.readInt(), in.readFloat(), in.readFloat(), in.readInt(), in.readFloat(), in.readFloat());
			break;
		case OP_FILL_WITH_RULE:
			gc.fill(in.readInt(), in.readInt());
			break;
		case OP_STROKE:
			stroke();
			break;
		case OP_TRANSFORM:
			gc.transform(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
			break;
		case OP_TRANSLATE:
			gc.translate(in.readFloat(), in.readFloat());
			break;
		case OP_SCALE:
			gc.scale(in.readFloat(), in.readFloat());
			break;
		case OP_ROTATE:
			gc.rotate(in.readDouble());
			break;
		case OP_BEGIN_PATH:
			gc.beginPath();
			break;
		case OP_CLOSE_PATH:
			gc.closePath();
			break;
		case OP_MOVE_TO:
			gc.moveTo(in.readFloat(), in.readFloat());
			break;
		case OP_LINE_TO:
			gc.lineTo(in.readFloat(), in.readFloat());
			break;
		case OP_ARC_TO:
			gc.arcTo(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
			break;
		case OP_ARC:
			gc.arc(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
			break;
		case OP_CUBIC_TO:
			gc.cubicTo(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
			break;
		case OP_QUAD_TO:
			gc.quadTo(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
			break;
		case OP_RECT:
			gc.rect(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
			break;
		case OP_ROUNDED_RECT:
			gc.roundedRect(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
			break;
		case OP_DEF:
			def();
			break;
		case OP_IMAGE_ID:
			gc.image(in.readUTF(), in.readFloat(), in.readFloat(), in.readInt(), in.readInt(), in.readFloat(), in.readFloat(), in.readInt());
			break;
		case OP_TEXT:
			text();
			break;
		case OP_SET_OBJECT_ID:
			gc.setObjectId(in.readUTF());
			break;
		default:
			// Only the opcode has been consumed; any operands stay in the stream and are read as
			// the next statement.
			logger.severe("Unknown code: " + op);
			break;
		}
	}

	private void stroke() throws IOException {
		// Index counts back from the most recent definition
		int index = in.readInt();
		// Index 1 selects the last definition, and with 3 entries index 3 selects entry 0. An
		// index outside 1..size throws, and a TextAttrs at that position fails the cast.
		StrokeAttrs attrs = (StrokeAttrs) definitions.get(definitions.size() - index);
		int color = in.readInt();
		gc.stroke(color, attrs);
	}

	private void text() throws IOException {
		String text = in.readUTF();
		int index = in.readInt();
		// Same backward index as in stroke, but read after the string, matching VgGc.text.
		TextAttrs attrs = (TextAttrs) definitions.get(definitions.size() - index);
		gc.text(text, in.readFloat(), in.readFloat(), in.readInt(), in.readInt(), in.readInt(), in.readFloat(), attrs);
	}

	private void def() throws IOException {
		char type = in.readChar();
		switch (type) {
		case TYPE_STROKE_ATTRIBUTE:
			// Operands are read in the order VgGc.stroke writes them: width, cap, join, then the
			// dash count and dashes.
			definitions.add(new StrokeAttrs(in.readFloat(), in.readInt(), in.readInt(), readFloatArray()));
			break;
		case TYPE_TEXT_ATTRIBUTE:
			definitions.add(new TextAttrs(in.readUTF(), in.readFloat(), in.readBoolean(), in.readBoolean()));
			break;
		case TYPE_IMAGE_URL:
			// Arguments evaluate in order, so the id is read before the URL.
			imageDeclarer.declareImageFromUrl(in.readUTF(), in.readUTF());
			break;
		default:
			logger.severe("Unknown type: " + type);
			break;
		}
	}

	public int getEvaluatedStatements() {
		return evaluatedStatements;
	}

	private float[] readFloatArray() throws IOException {
		int size = in.readInt();
		// Negative counts are rejected before any allocation.
		if (size < 0) {
			throw new IOException("Invalid array size: " + size);
		}
		if (size == 0) {
			// A zero count reuses the shared StrokeAttrs.NO_DASH array.
			return StrokeAttrs.NO_DASH;
		}
		// The array grows as values are actually read from the stream
		float[] result = new float[Math.min(size, 16)];
		for (int i = 0; i < size; i++) {
			if (i == result.length) {
				// Capacity doubles but never exceeds size, computed in long so the doubling cannot
				// overflow int; for size 40 it goes 16, 32, 40. A large declared size thus costs
				// memory only as floats actually arrive, and end of stream throws before the array
				// grows further.
				result = Arrays.copyOf(result, (int) Math.min((long) size, 2L * result.length));
			}
			result[i] = in.readFloat();
		}
		return result;
	}

}
