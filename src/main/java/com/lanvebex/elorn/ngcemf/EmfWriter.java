package com.lanvebex.elorn.ngcemf;

import com.lanvebex.elorn.ngc.ImageInfo;
import com.lanvebex.elorn.ngcemf.enumerations.EmfRecordType;
import com.lanvebex.elorn.ngcemf.graphics.EmfBrush;
import com.lanvebex.elorn.ngcemf.graphics.EmfFont;
import com.lanvebex.elorn.ngcemf.graphics.EmfPen;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * EMF/EMFsPOOL writer.
 *
 */
public class EmfWriter implements EmfHandler {


	/** Encoding for string UTF-16LE */
	protected final Charset UTF16LE = Charset.forName("UTF-16LE");

	/** Screen resolution width  */
	public static final int RESOLUTION_X = 1920;

	/** Screen resolution height  */
	public static final int RESOLUTION_Y = 1080;

	/** Size of EMR_HEADER record */
	public static final int HEADER_RECORD_SIZE = 108;

	/** Size of EOF record */
	public static final int EOF_RECORD_SIZE = 20;

	/** BITMAPINFOHEADER size  */
	public static final int BITMAPHEADERINFOSIZE = 40;

	/** BITMAPFILEHEADER size  */
	public static final int BITMAPFILEHEADERSIZE = 14;

	/** Number of 0.01 mm units in 1 inch */
	public static final int INCH_HMM = 2540;


	/** Default DPI to use */
	public static int DEFAULT_DPI = 96;


	/** Logs */
	protected List<String> logs = new ArrayList<String>();

	/** Header writer */
	protected OutputStream headerOut;

	/** Metafile writer */
	protected OutputStream out;

	/** Write size */
	protected int size = 0;

	/** Number of records */
	protected int nbRecords = 0;

	/** Number of graphical objects (starts at 1) */
	protected int nbGraphicalObjects = 1;


	/** Record buffer (grown when a record does not fit) */
	protected byte[] buf = new byte[4096];

	/** Handle generator */
	protected int handleGen=0;

	/** DPI value to use */
	protected int dpi = DEFAULT_DPI;

	/**
	 * Constructor with outputs to EMF file/record.
	 *
	 * @param headerOut the header outpout
	 * @param out the records output
	 */
	public EmfWriter(final OutputStream headerOut, final OutputStream out) {
		this.headerOut = headerOut;
		this.out = out;
	}


	/**
	 * Gets the logs from write.
	 *
	 * @return the logs
	 */
	public List<String> getLogs() {
		return logs;
	}

	/**
	 * Check the existence of "severe" events.
	 *
	 * @return true if errors occurred
	 */
	public boolean hasErrors() {
		// Relies on log() prefixing each entry with the level name, for example "SEVERE: ...".
		for (String s:this.logs) {
			if (s.startsWith(Level.SEVERE.toString()))
				return true;
		}
		return false;
	}



	/**
	 * Create a log event.
	 *
	 * @param level the levels is used for logs
	 * @param args the args for log
	 */
	protected void log(final Level level, final Object... args) {
		StringBuilder b = new StringBuilder();;
		// Arguments are joined with single spaces; a null argument appends "null".
		for (int i=0; i<args.length; i+=1) {
			if (i>0) b.append(" ");
			b.append(args[i]);
		}
		// An empty args array adds no entry.
		if (b.length()>0) {
			b.insert(0, level + ": ");
			logs.add(b.toString());
		}
	}


	/**
	 * Write a record of the fix single size.
	 *
	 * @param nRecord the record number for EMR code
	 */
	protected void record(final int nRecord) {
		// An 8-byte record holding only the type and size.
		putInt32(buf, 0, nRecord);
		putInt32(buf, 4, 8);
		write(buf, 0, 8);
		size += 8;
		nbRecords +=1;
	}


	/**
	 * Record number.
	 *
	 * @return the count of records
	 */
	public int getNbRecords() {
		return nbRecords;
	}


	/**
	 * Object number.
	 *
	 * @return the count of graphical objects
	 */
	public int getNbGraphicalObjects() {
		return nbGraphicalObjects;
	}



	/**
	 * Set DPI choice.
	 *
	 * @param dpi the target DPI
	 */
	public void setDpi(final int dpi) {
		// Read by header() and writeEnd(), so it must be set before they run.
		this.dpi = dpi;
	}


	/**
	 * Generate an handle id.
	 *
	 * @return the int
	 */
	protected int generateHandle() {
		// Handles start at 1; 0 is never returned.
		handleGen += 1;
		return handleGen;
	}

	/**
	 * Last generated handle.
	 * @return the last generated handle
	 */
	public int getLastHandle() {
		// Returns 0 until a handle has been generated.
		return handleGen;
	}

	/**
	 * Write already encoded records.
	 *
	 * @param nbJRec the number of records
	 * @param nbJObjects the number of graphical objects
	 * @param records the records buffer
	 * @param offset the buffer offset
	 * @param nbBytes the number of bytes
	 */
	public void records(final int nbJRec, final int nbJObjects, byte[] records, int offset, int nbBytes) {
		// Bytes are appended as given, without parsing, so the caller must supply their record and
		// object counts.
		write(records, offset, nbBytes);
		size += nbBytes;
		nbRecords += nbJRec;
		nbGraphicalObjects += nbJObjects;
	}

	/**
	 * Write the dump data buffer.
	 *
	 * @param data the buffer
	 * @param offset the data buf offset
	 * @param length the data length
	 */
	protected void write(byte[] data, int offset, int length) {
		// An IOException is only logged as SEVERE. The caller still adds the bytes to size and
		// nbRecords, so callers must check hasErrors(). A null message still yields the entry
		// "SEVERE: null".
		try {
			out.write(data, offset, length);
		} catch (IOException ex) {
			log(Level.SEVERE, ex.getMessage());
		}
	}


	/* (non-Javadoc)
	 * @see com.lanvebex.elorn.ngcemf.EmfHandler#beginPath()
	 */
	@Override
	public void beginPath() {
		record(59); // EMR_BEGINPATH
	}


	@Override
	public void endPath() {
		record(60); // EMR_ENDPATH
	}

	@Override
	public void closeFigure() {
		record(61); // EMR_CLOSEFIGURE
	}

	@Override
	public void moveToEx(int dx, int dy) {
		putInt32(buf, 0, EmfRecordType.EMR_MOVETOEX);
		putInt32(buf, 4, 16);
		putPoint(buf, 8, dx, dy);
		write(buf, 0, 16);
		size += 16;
		nbRecords +=1;
	}

	@Override
	public void lineTo(int dx, int dy) {
		putInt32(buf, 0, EmfRecordType.EMR_LINETO);
		putInt32(buf, 4, 16);
		putPoint(buf, 8, dx, dy);
		write(buf, 0, 16);
		size += 16;
		nbRecords +=1;
	}

	@Override
	public void rectangle(int rcLeft, int rcTop, int rcRight, int rcBottom) {
		putInt32(buf, 0, EmfRecordType.EMR_RECTANGLE);
		putInt32(buf, 4, 24);
		putBounds(buf, 8, rcLeft, rcTop, rcRight, rcBottom);
		write(buf, 0, 24);
		size += 24;
		nbRecords +=1;
	}

	@Override
	public void roundedRectangle(int rcLeft, int rcTop, int rcRight, int rcBottom, int ctWidth, int ctHeight) {
		putInt32(buf, 0, EmfRecordType.EMR_ROUNDRECT);
		putInt32(buf, 4, 32);
		putBounds(buf, 8, rcLeft, rcTop, rcRight, rcBottom);
		putPoint(buf, 24, ctWidth, ctHeight);
		write(buf, 0, 32);
		size += 32;
		nbRecords +=1;
	}

	/* (non-Javadoc)
	 * @see com.lanvebex.elorn.ngcemf.EmfHandler#polyBezierTo(int[], int[])
	 */
	@Override
	public void polyBezierTo(int[] bounds, int... intArray) {
		// Fixed part is 28 bytes plus 4 per coordinate. For example, 3 points (6 ints) give 52
		// bytes and a count of 3.
		int size = 28+ intArray.length*4;
		buf = EmfWriter.growWithDataLost(buf, size);
		putInt32(buf, 0, EmfRecordType.EMR_POLYBEZIERTO);
		putInt32(buf, 4, size);
		putBounds(buf, 8, 0,0,-1, -1);
		putInt32(buf, 24, intArray.length/2);
		int pos = 28;
		for (int i=0; i<intArray.length; i+=1){
			putInt32(buf, pos, intArray[i]);
			pos += 4;
		}
		write(buf, 0, size);
		this.size += size;
		nbRecords +=1;
	}


	/* (non-Javadoc)
	 * @see com.lanvebex.elorn.ngcemf.EmfHandler#setArcDirection(boolean)
	 */
	@Override
	public void setArcDirection(boolean clockwise) {
		putInt32(buf, 0, EmfRecordType.EMR_SETARCDIRECTION);
		putInt32(buf, 4, 12);
		// clockwise maps to 2, otherwise 1.
		putInt32(buf, 8, clockwise?2:1);
		write(buf, 0, 12);
		size += 12;
		nbRecords +=1;
	}


	/* (non-Javadoc)
	 * @see com.lanvebex.elorn.ngcemf.EmfHandler#arcTo(int, int, int, int, int, int, int, int)
	 */
	@Override
	public void arcTo(int rcLeft, int rcTop, int rcRight, int rcBottom, int dxStart, int dyStart, int dxEnd, int dyEnd) {
		putInt32(buf, 0, EmfRecordType.EMR_ARCTO);
		putInt32(buf, 4, 40);
		putBounds(buf, 8, rcLeft, rcTop, rcRight, rcBottom);
		putPoint(buf, 24, dxStart, dyStart);
		putPoint(buf, 32, dxEnd, dyEnd);
		write(buf, 0, 40);
		size += 40;
		nbRecords +=1;
	}


	/* (non-Javadoc)
	 * @see com.lanvebex.elorn.ngcemf.EmfHandler#setWorldTransform(float, float, float, float, float, float)
	 */
	@Override
	public void setWorldTransform(float M11, float M12, float M21, float M22, float Dx, float Dy) {
		putInt32(buf, 0, EmfRecordType.EMR_SETWORLDTRANSFORM);
		putInt32(buf, 4, 32);
		putXForm(buf, 8, M11, M12, M21, M22, Dx, Dy);
		write(buf, 0, 32);
		size += 32;
		nbRecords +=1;
	}

	/* (non-Javadoc)
	 * @see com.lanvebex.elorn.ngcemf.EmfHandler#createBrushIndirect(int, com.lanvebex.elorn.ngcemf.graphics.EmfBrush)
	 */
	@Override
	public int createBrushIndirect(int h, EmfBrush brush) {
		// -1 asks for a fresh handle; any other value is written as given. The object count grows
		// in both cases.
		if (h==-1)
			h = generateHandle();
		putInt32(buf, 0, EmfRecordType.EMR_CREATEBRUSHINDIRECT);
		putInt32(buf, 4, 24);
		putInt32(buf, 8, h);
		putInt32(buf, 12, brush.brushStyle);
		putColor(buf, 16, brush.color);
		putInt32(buf, 20, brush.brushHatch);
		write(buf, 0, 24);
		size += 24;
		nbRecords +=1;
		this.nbGraphicalObjects +=1;
		return h;
	}


	/* (non-Javadoc)
	 * @see com.lanvebex.elorn.ngcemf.EmfHandler#createPen(int, com.lanvebex.elorn.ngcemf.graphics.EmfPen)
	 */
	@Override
	public int createPen(int h, EmfPen pen) {
		if (h==-1)
			h = generateHandle();
		if (pen.styles.length>0) {
			// Styled pens use the extended record: 52 bytes plus 4 per style entry. For example, 3
			// entries give 64.
			int l = 52+ pen.styles.length*4;
			putInt32(buf, 0, EmfRecordType.EMR_EXTCREATEPEN);
			putInt32(buf, 4, l);
			putInt32(buf, 8, h);
			putInt32(buf, 12, 0);
			putInt32(buf, 16, 0);
			putInt32(buf, 20, 0);
			putInt32(buf, 24, 0);
			putInt32(buf, 28, pen.penStyle);
			putInt32(buf, 32, pen.width);
			putInt32(buf, 36, pen.brushStyle);
			putColor(buf, 40, pen.color);
			putInt32(buf, 44, 1);
			putInt32(buf, 48, pen.styles.length);
			int pos = 52;
			for (int i=0; i<pen.styles.length; i+=1){
				putInt32(buf, pos, pen.styles[i]);
				pos += 4;
			}
			write(buf, 0, l);
			size += l;
			nbRecords +=1;
			this.nbGraphicalObjects +=1;
		}
		else {
			putInt32(buf, 0, EmfRecordType.EMR_CREATEPEN);
			putInt32(buf, 4, 28);
			putInt32(buf, 8, h);
			putInt32(buf, 12, pen.penStyle);
			// The width goes in the x of the point; y is always 0.
			putPoint(buf, 16, pen.width, 0);
			putColor(buf, 24, pen.color);
			write(buf, 0, 28);
			size += 28;
			nbRecords +=1;
			this.nbGraphicalObjects +=1;
		}
		return h;
	}



	/* (non-Javadoc)
	 * @see com.lanvebex.elorn.ngcemf.EmfHandler#extCreateFontIndirectW(int, com.lanvebex.elorn.ngcemf.graphics.EmfFont)
	 */
	@Override
	public int extCreateFontIndirectW(int h, EmfFont font){
		if (h==-1)
			h = generateHandle();
		putInt32(buf, 0, EmfRecordType.EMR_EXTCREATEFONTINDIRECTW);
		putInt32(buf, 4, 332);
		putInt32(buf, 8, h);
		putInt32(buf, 12, font.height);
		putInt32(buf, 16, font.width);
		putInt32(buf, 20, font.escapement);
		putInt32(buf, 24, font.orientation);
		putInt32(buf, 28, font.weight);
		buf[32] = font.italic?(byte)1:(byte)0;
		buf[33] = font.underline?(byte)1:(byte)0;
		buf[34] = font.strikeOut?(byte)1:(byte)0;
		buf[35] = (byte)font.charset;
		buf[36] = (byte)font.outprecision;
		buf[37] = (byte)font.clipprecision;
		buf[38] = (byte)font.quality;
		buf[39] = (byte)font.pitchAndFamily;
		// tmp starts zeroed, so the face name is zero-padded. It is cut to 64 bytes, 32 UTF-16
		// chars; "Arial" fills 10 bytes.
		byte[] tmp = new byte[128];
		byte[] tmpFam = font.faceName.getBytes(UTF16LE);
		//FONT FAMILY, 32  - 1 WCHAR
		System.arraycopy(tmpFam, 0, tmp, 0, tmpFam.length<64?tmpFam.length:64);
		// The face name fills its 64-byte field. The 128-byte field after it gets the same name,
		// and the style field gets tmp[64..127], which is always zero.
		System.arraycopy(tmp, 0, buf, 40, 64);
		// full name
		System.arraycopy(tmp, 0, buf, 104, 128);
		// style
		System.arraycopy(tmp, 64, buf, 232, 64);
		// The remaining 36 bytes up to the 332-byte record size are zeroed.
		putInt32(buf, 296, 0);
		putInt32(buf, 300, 0);
		putInt32(buf, 304, 0);
		putInt32(buf, 308, 0);
		putInt32(buf, 312, 0);
		putInt32(buf, 316, 0);
		putInt32(buf, 320, 0);
		putInt32(buf, 324, 0);
		putInt32(buf, 328, 0);
		write(buf, 0, 332);
		size += 332;
		nbRecords +=1;
		this.nbGraphicalObjects +=1;
		return h;
	}



	/* (non-Javadoc)
	 * @see com.lanvebex.elorn.ngcemf.EmfHandler#selectObject(int)
	 */
	@Override
	public void selectObject(int h) {
		putInt32(buf, 0, EmfRecordType.EMR_SELECTOBJECT);
		putInt32(buf, 4, 12);
		putInt32(buf, 8, h);
		write(buf, 0, 12);
		size += 12;
		nbRecords +=1;
	}


	/* (non-Javadoc)
	 * @see com.lanvebex.elorn.ngcemf.EmfHandler#deleteObject(int)
	 */
	@Override
	public void deleteObject(int h) {
		putInt32(buf, 0, EmfRecordType.EMR_DELETEOBJECT);
		putInt32(buf, 4, 12);
		putInt32(buf, 8, h);
		write(buf, 0, 12);
		size += 12;
		nbRecords +=1;
	}


	/* (non-Javadoc)
	 * @see com.lanvebex.elorn.ngcemf.EmfHandler#fillPath(int, int, int, int)
	 */
	@Override
	public void fillPath(int rcLeft, int rcTop, int rcRight, int rcBottom) {
		putInt32(buf, 0, EmfRecordType.EMR_FILLPATH);
		putInt32(buf, 4, 24);
		putBounds(buf, 8, rcLeft, rcTop, rcRight, rcBottom);
		write(buf, 0, 24);
		size += 24;
		nbRecords +=1;
	}


	/* (non-Javadoc)
	 * @see com.lanvebex.elorn.ngcemf.EmfHandler#strokePath(int, int, int, int)
	 */
	@Override
	public void strokePath(int rcLeft, int rcTop, int rcRight, int rcBottom) {
		putInt32(buf, 0, EmfRecordType.EMR_STROKEPATH);
		putInt32(buf, 4, 24);
		putBounds(buf, 8, rcLeft, rcTop, rcRight, rcBottom);
		write(buf, 0, 24);
		size += 24;
		nbRecords +=1;
	}

	/* (non-Javadoc)
	 * @see com.lanvebex.elorn.ngcemf.EmfHandler#gradientFill(int[], int[], int[], int[], int)
	 */
	@Override
	public void gradientFill(int[] bounds, int[] points,  int[] colors, int[] indices, int mode) {
		// Each vertex takes 16 bytes and each index 4. For example, 4 points and 6 indices in mode
		// 2 give 2 meshes and l = 36+64+24 = 124.
		int nbPts = points.length/2;
		// triangle meshes (mode 2) use 3 indices, rectangle meshes 2
		int modeSize = (mode == 2)?3:2;
		int nbIds = indices.length/modeSize;
		int l = 4*8 + 1*4 + nbPts*16 + indices.length*4;
		buf = EmfWriter.growWithDataLost(buf, l);
		putInt32(buf, 0, EmfRecordType.EMR_GRADIENTFILL);
		putInt32(buf, 4, l);
		putBounds(buf, 8, bounds[0], bounds[1], bounds[2], bounds[3]);
		putInt32(buf, 24, nbPts);
		putInt32(buf, 28, nbIds);
		putInt32(buf, 32, mode);
		for (int i=0; i<nbPts; i+=1) {
			// colors holds one entry per point, read at the same index as the point pair.
			putTriVertex(buf, 36+(i*16),points[2*i], points[2*i+1], colors[i]);
		}
		int pos = 36+(nbPts*16);
		for (int i=0; i<indices.length; i+=1) {
			putInt32(buf, pos+(i*4), indices[i]);
		}
		write(buf, 0, l);
		size += l;
		nbRecords +=1;
	}

	/* (non-Javadoc)
	 * @see com.lanvebex.elorn.ngcemf.EmfHandler#setTextColor(int)
	 */
	@Override
	public void setTextColor(int color) {
		putInt32(buf, 0, EmfRecordType.EMR_SETTEXTCOLOR);
		putInt32(buf, 4, 12);
		putColor(buf, 8, color);
		write(buf, 0, 12);
		size += 12;
		nbRecords +=1;
	}


	/* (non-Javadoc)
	 * @see com.lanvebex.elorn.ngcemf.EmfHandler#setTextAlignment(int)
	 */
	@Override
	public void setTextAlignment(int mode) {
		putInt32(buf, 0, EmfRecordType.EMR_SETTEXTALIGN);
		putInt32(buf, 4, 12);
		putInt32(buf, 8, mode);
		write(buf, 0, 12);
		size += 12;
		nbRecords +=1;
	}


	/* (non-Javadoc)
	 * @see com.lanvebex.elorn.ngcemf.EmfHandler#extTextOut(int[], int, float[], int[], int, int[], java.lang.String, int[])
	 */
	@Override
	public void extTextOut(int[] bounds, int graphicsMode, float[] scales, int[] reference, int options, int[] clip, String lpString, int[] dx) {
		// Fixed part is 76 bytes, then the UTF-16LE string padded to 4 bytes, then the dx array.
		// For example, "abc" is 6 bytes, padded by 2; with no dx values nsize is 76+6+2 = 84.
		int stringoffset = 76;
		byte[] tstr = lpString.getBytes(UTF16LE);
		int npadLen = 0;
		int npadDx = 0;
		int nsize = stringoffset + tstr.length;
		if (tstr.length%4>0)
			npadLen = 4 - (tstr.length%4);
		nsize += npadLen + dx.length*4+npadDx;
		// buf is shared scratch space and every record overwrites it from offset 0.
		// growWithDataLost discards the old contents, so it must run before any field is filled.
		buf = EmfWriter.growWithDataLost(this.buf, nsize);
		putInt32(buf, 0, EmfRecordType.EMR_EXTTEXTOUTW);
		putInt32(buf, 4, nsize);
		putBounds(buf, 8, bounds[0], bounds[1], bounds[2], bounds[3]);
		putInt32(buf, 24, graphicsMode);
		putFloat32(buf, 28, scales[0]);;
		putFloat32(buf, 32, scales[1]);;
		putPoint(buf, 36, reference[0], reference[1]);
		putInt32(buf, 44, lpString.length());
		putInt32(buf, 48, stringoffset);
		putInt32(buf, 52, options);
		putBounds(buf, 56, clip[0], clip[1], clip[2], clip[3]);
		// Offset 72 points just past the padded string. It is 0 when there are no dx values.
		if (dx.length==0)
			putInt32(buf, 72, 0);
		else
			putInt32(buf, 72, stringoffset+tstr.length+npadLen);
		// The fixed part comes from buf, the string straight from tstr. After that buf is free and
		// reused from offset 0 for the padding and dx values.
		write(buf, 0, stringoffset);
		write(tstr, 0, tstr.length);
		pad(buf, 0, npadLen, (byte)0);
		int pos = npadLen;
		for (int i=0; i<dx.length; i+=1) {
			putInt32(buf, pos, dx[i]);
			pos += 4;
		}
		pad(buf, pos, npadDx, (byte)0);
		write(buf, 0, pos+npadDx);
		size += nsize;
		nbRecords +=1;
	}



	/**
	 * Pad.
	 *
	 * @param buffer the buffer
	 * @param offset the offset
	 * @param length the length
	 * @param padByte the pad byte
	 */
	private void pad(byte[] buffer, int offset, int length, byte padByte) {
		for (int i=offset; i<offset+length;i+=1) {
			buffer[i] = padByte;
		}
	}

	/* (non-Javadoc)
	 * @see com.lanvebex.elorn.ngcemf.EmfHandler#selectClipPath(int)
	 */
	@Override
	public void selectClipPath(final int iMode) {
		putInt32(buf, 0, EmfRecordType.EMR_SELECTCLIPPATH);
		putInt32(buf, 4, 12);
		putInt32(buf, 8, iMode);
		write(buf, 0, 12);
		size += 12;
		nbRecords +=1;
	}


	@Override
	public void saveDc() {
		putInt32(buf, 0, EmfRecordType.EMR_SAVEDC);
		putInt32(buf, 4, 8);
		write(buf, 0, 8);
		size += 8;
		nbRecords +=1;
	}


	@Override
	public void restoreDc(final int id) {
		putInt32(buf, 0, EmfRecordType.EMR_RESTOREDC);
		putInt32(buf, 4, 12);
		putInt32(buf, 8, id);
		write(buf, 0, 12);
		size += 12;
		nbRecords +=1;
	}

	@Override
	public void bitBlt(int[] bounds, int[] dest, int[] destSize, int dwRop,
			int[] src, float[] srcTransform, int bkColor, int usage, byte[] bmpData) {
		int npadLen = 0;
		// Drops the 14-byte file header; the record carries only the info header and bits, and no
		// bitmap part for a block without bitmap. For example, 1000 bytes gives 986, padded by 2
		// to 988, and nsize becomes 1088.
		int nsize = Math.max(bmpData.length-14, 0);
		if (nsize%4>0)
			npadLen = 4 - (nsize%4);
		nsize += 100+npadLen;
		buf = EmfWriter.growWithDataLost(this.buf, nsize);
		putInt32(buf, 0, EmfRecordType.EMR_BITBLT);
		putInt32(buf, 4, nsize);
		putBounds(buf, 8, bounds[0], bounds[1], bounds[2], bounds[3]);
		putBounds(buf, 24, dest[0], dest[1], destSize[0], destSize[1]);
		putInt32(buf, 40, dwRop);
		putPoint(buf, 44, src[0], src[1]);
		putXForm(buf, 52, srcTransform[0], srcTransform[1], srcTransform[2], srcTransform[3], srcTransform[4], srcTransform[5]);
		putColor(buf, 76, 0);
		putInt32(buf, 80, 0);
		int bmiSize = bmpData.length == 0 ? 0 : EmfReader.getInt32(bmpData, 10) - BITMAPFILEHEADERSIZE; // info header and palette
		putInt32(buf, 84, bmiSize == 0 ? 0 : 100);
		putInt32(buf, 88, bmiSize);
		putInt32(buf, 92, bmiSize == 0 ? 0 : 100+bmiSize);
		// Bits size excludes the 100-byte fixed part, the info header with its palette and the
		// padding. For example, with a 40-byte info header, 1088-100-40-2 = 946.
		putInt32(buf, 96, nsize-100-bmiSize-npadLen);
		write(buf, 0, 100);
		// Writes the bitmap from just after its file header. With the example above that is 986
		// bytes, followed by npadLen zero bytes.
		if (bmiSize > 0)
			write(bmpData, BITMAPFILEHEADERSIZE, nsize-100-npadLen);
		pad(buf, 0, npadLen, (byte)0);
		write(buf, 0, npadLen);
		size += nsize;
		nbRecords += 1;
	}

	@Override
	public void stretchDiBits(int[] bounds, int[] dest, int[] destSize, int dwRop, int[] src, int[] srcSize, int usage, byte[] bmpData) {
		int npadLen = 0;
		// Same layout as bitBlt with an 80-byte fixed part. For example, 1000 bytes becomes 986 +
		// 2 padding + 80 = 1068.
		int nsize = bmpData.length-14;
		if (nsize%4>0) {
			npadLen = 4 - (nsize%4);
		}
		nsize += 80+npadLen;
		buf = EmfWriter.growWithDataLost(buf, nsize);
		putInt32(buf, 0, EmfRecordType.EMR_STRETCHDIBITS);
		putInt32(buf, 4, nsize);
		putBounds(buf, 8, bounds[0], bounds[1], bounds[2], bounds[3]);
		putPoint(buf, 24, dest[0], dest[1]);
		putPoint(buf, 32, src[0], src[1]);
		putPoint(buf, 40, srcSize[0], srcSize[1]);
		int bmiSize = EmfReader.getInt32(bmpData, 10) - BITMAPFILEHEADERSIZE; // info header and palette
		putInt32(buf, 48, 80);
		putInt32(buf, 52, bmiSize);
		putInt32(buf, 56, 80+bmiSize);
		putInt32(buf, 60, nsize-80-bmiSize-npadLen);
		putInt32(buf, 64, usage);
		putInt32(buf, 68, dwRop);
		putPoint(buf, 72, destSize[0], destSize[1]);
		write(buf, 0, 80);
		write(bmpData, BITMAPFILEHEADERSIZE, nsize-80-npadLen);
		pad(buf, 0, npadLen, (byte)0);
		write(buf, 0, npadLen);
		size += nsize;
		nbRecords += 1;
	}


	@Override
	public void alphaBlend(int dx, int dy, int destW, int destH,
			float alpha, float[] xformData, byte[] bmpData) {
		int npadLen = 0;
		// Same scheme with a 108-byte fixed part. The bits size at offset 96 is computed from the
		// unpadded length.
		int nsize = bmpData.length - BITMAPFILEHEADERSIZE;
		if (nsize%4>0)
			npadLen = 4 - (nsize%4);
		nsize += 108 + npadLen;
		buf = EmfWriter.growWithDataLost(buf, nsize);
		putInt32(buf, 0, EmfRecordType.EMR_ALPHABLEND);
		putInt32(buf, 4, nsize);
		putBounds(buf, 8, dx, dy, dx+destW, dy+destH);
		putBounds(buf, 24, dx, dy, destW, destH);
		buf[40] = 0;
		buf[41] = 0;
		buf[42] = (byte)255;
		buf[43] = 1;
		putPoint(buf, 44, 0, 0);
		putXForm(buf, 52, xformData[0], xformData[1], xformData[2], xformData[3], xformData[4], xformData[5]);
		putColor(buf, 76, 0xFFFFFFFF);
		putInt32(buf, 80, 0);
		putInt32(buf, 84, 108);
		putInt32(buf, 88, BITMAPHEADERINFOSIZE);
		putInt32(buf, 92, 108+BITMAPHEADERINFOSIZE);
		putInt32(buf, 96, bmpData.length-BITMAPFILEHEADERSIZE-BITMAPHEADERINFOSIZE);
		putPoint(buf, 100, destW, destH);
		write(buf, 0, 108);
		write(bmpData, BITMAPFILEHEADERSIZE, bmpData.length-BITMAPFILEHEADERSIZE);
		pad(buf, 0, npadLen, (byte)0);
		write(buf, 0, npadLen);
		size += nsize;
		nbRecords += 1;
	}


	@Override
	public void setBkMode(final boolean bkMode) {
		putInt32(buf, 0, EmfRecordType.EMR_SETBKMODE);
		putInt32(buf, 4, 12);
		putInt32(buf, 8, (bkMode?1:2)); // TRANSPARENT : OPAQUE
		write(buf, 0, 12);
		size += 12;
		nbRecords +=1;
	}


	/* (non-Javadoc)
	 * @see com.lanvebex.elorn.ngcemf.EmfHandler#setViewPortExtEx(int, int)
	 */
	@Override
	public void setViewPortExtEx(int x, int y) {
		putInt32(buf, 0, EmfRecordType.EMR_SETVIEWPORTEXTEX);
		putInt32(buf, 4, 16);
		putPoint(buf, 8, x, y);
		write(buf, 0, 16);
		size += 16;
		nbRecords +=1;
	}

	/* (non-Javadoc)
	 * @see com.lanvebex.elorn.ngcemf.EmfHandler#setViewPortOrgEx(int, int)
	 */
	@Override
	public void setViewPortOrgEx(int x, int y) {
		putInt32(buf, 0, EmfRecordType.EMR_SETVIEWPORTORGEX);
		putInt32(buf, 4, 16);
		putPoint(buf, 8, x, y);
		write(buf, 0, 16);
		size += 16;
		nbRecords +=1;
	}

	/* (non-Javadoc)
	 * @see com.lanvebex.elorn.ngcemf.EmfHandler#setWindowOrgEx(int, int)
	 */
	@Override
	public void setWindowOrgEx(int x, int y) {
		putInt32(buf, 0, EmfRecordType.EMR_SETWINDOWORGEX);
		putInt32(buf, 4, 16);
		putPoint(buf, 8, x, y);
		write(buf, 0, 16);
		size += 16;
		nbRecords +=1;
	}


	/* (non-Javadoc)
	 * @see com.lanvebex.elorn.ngcemf.EmfHandler#setWindowExtEx(int, int)
	 */
	@Override
	public void setWindowExtEx(int x, int y) {
		putInt32(buf, 0, EmfRecordType.EMR_SETWINDOWEXTEX);
		putInt32(buf, 4, 16);
		putPoint(buf, 8, x, y);
		write(buf, 0, 16);
		size += 16;
		nbRecords +=1;
	}


	/* (non-Javadoc)
	 * @see com.lanvebex.elorn.ngcemf.EmfHandler#setMapMode(int)
	 */
	@Override
	public void setMapMode(int mode){
		putInt32(buf, 0, EmfRecordType.EMR_SETMAPMODE);
		putInt32(buf, 4, 12);
		putInt32(buf, 8, mode);
		write(buf, 0, 12);
		size += 12;
		nbRecords +=1;
	}


	@Override
	public void strokeAndFillPath(int rcLeft, int rcTop, int rcRight, int rcBottom) {
		log(Level.WARNING, "Not implemented yet", "strokeAndFillPath");
	}

	@Override
	public void setPolyFillMode(int mode) {
		putInt32(buf, 0, EmfRecordType.EMR_SETPOLYFILLMODE);
		putInt32(buf, 4, 12);
		putInt32(buf, 8, mode);
		write(buf, 0, 12);
		size += 12;
		nbRecords +=1;
	}

	@Override
	public void setBkColor(int color) {
		log(Level.WARNING, "Not implemented yet", "setBkColor");
	}

	/* (non-Javadoc)
	 * @see com.lanvebex.elorn.ngcemf.EmfHandler#polygon16(int[], int[])
	 */
	@Override
	public void polygon16(int[] bounds, int... intArray) {
		log(Level.WARNING, "Not implemented yet", "polygon16");
	}

	/* (non-Javadoc)
	 * @see com.lanvebex.elorn.ngcemf.EmfHandler#polyline16(int[], int[])
	 */
	@Override
	public void polyline16(int[] bounds, int... intArray) {
		log(Level.WARNING, "Not implemented yet", "polyline16");
	}

	/* (non-Javadoc)
	 * @see com.lanvebex.elorn.ngcemf.EmfHandler#polyBezier16(int[], int[])
	 */
	@Override
	public void polyBezier16(int[] bounds, int... intArray) {
		log(Level.WARNING, "Not implemented yet", "polyBezier16");
	}

	/* (non-Javadoc)
	 * @see com.lanvebex.elorn.ngcemf.EmfHandler#polyBezierTo16(int[], int[])
	 */
	@Override
	public void polyBezierTo16(int[] bounds, int... intArray) {
		log(Level.WARNING, "Not implemented yet", "polyBezierTo16");
	}


	@Override
	public void setBrushOrgEx(final int xOrg, final int yOrg) {
		log(Level.WARNING, "Not implemented yet", "setBrushOrgEx");
	}


	@Override
	public void setStretchBltMode(final int iStretchMode) {
		log(Level.WARNING, "Not implemented yet", "setStretchBltMode");
	}


	/* (non-Javadoc)
	 * @see com.lanvebex.elorn.ngcemf.EmfHandler#intersectClipRect(int, int, int, int)
	 */
	@Override
	public void intersectClipRect(int rcLeft, int rcTop, int rcRight, int rcBottom) {
		log(Level.WARNING, "Not implemented yet", "intersectClipRect");
	}


	@Override
	public void scaleWindowExtEx(final int x, final int y, final int x2, final int y2) {
		log(Level.WARNING, "Not implemented yet", "scaleWindowExtEx");
	}



	@Override
	public void ellipse(int rcLeft, int rcTop, int rcRight, int rcBottom) {
		log(Level.WARNING, "Not implemented yet", "ellipse");
	}


	@Override
	public void selectPalette(int hPal) {
		log(Level.WARNING, "Not implemented yet", "selectPalette");
	}

	@Override
	public void createPalette(int handle, int nbColors, int[] colorList) {
		log(Level.WARNING, "Not implemented yet", "createPalette");
	}

	@Override
	public void realizePalette() {
		log(Level.WARNING, "Not implemented yet", "realizePalette");
	}


	@Override
	public void setMiterLimit(int limit) {
		log(Level.WARNING, "Not implemented yet", "setMiterLimit");
	}


	@Override
	public void comment(byte[] data, int offset, int cbData) {
		log(Level.WARNING, "Not implemented yet", "comment");
	}


	@Override
	public void extSelectClipRgn(final int iMode, int[] bounds, int[] rects) {
		log(Level.WARNING, "Not implemented yet", "extSelectClipRgn");
	}


	@Override
	public int extCreatePen(final int ihPen, EmfPen pen) {
		return createPen(ihPen, pen);
	}

	/* (non-Javadoc)
	 * @see com.lanvebex.elorn.ngcemf.EmfHandler#abortPath()
	 */
	@Override
	public void abortPath() {
		log(Level.WARNING, "Not implemented yet", "abortPath");
	}


	@Override
	public void record(final byte[] data, final int iType, final int offset, final int size) {
		log(Level.WARNING, "Not implemented yet", iType);
	}


	/**
	 * Header.
	 *
	 * @param emfHeader the emf header
	 */
	@Override
	public void header(EmfHeader emfHeader) {
		// Writes the header from values the caller already holds, to headerOut rather than out.
		// Nothing is added to size or nbRecords.
		putInt32(buf, 0, EmfRecordType.EMR_HEADER);
		putInt32(buf, 4, 108);
		putBounds(buf, 8, emfHeader.bounds[0], emfHeader.bounds[1], emfHeader.bounds[2], emfHeader.bounds[3]);
		putBounds(buf, 24, emfHeader.frame[0], emfHeader.frame[1], emfHeader.frame[2], emfHeader.frame[3]);
		System.arraycopy(EmfHeader.ENHMETA_SIGNATURE, 0, buf, 40, 4);
		putInt32(buf, 44, 0x00010000);
		putInt32(buf, 48, emfHeader.size);
		putInt32(buf, 52, emfHeader.records);
		putInt16(buf, 56, emfHeader.handles);
		putInt16(buf, 58, 0); //Reserved
		putInt32(buf, 60, 0); //ndescription;
		putInt32(buf, 64, 108); //offDescription;
		putInt32(buf, 68, 0); //nPalEntries
		putPoint(buf, 72, RESOLUTION_X, RESOLUTION_Y);
		// device size in 0.01 mm
		float ppmUM = (4.8768E06F / dpi);
		float ppmUM2 = (2.7432E06F / dpi);
		putPoint(buf, 80, Math.round(ppmUM/100), Math.round(ppmUM2/100));
		putInt32(buf, 88, 0); //cbPixelFormat;
		putInt32(buf, 92, 0); //offPixelFormat;
		putInt32(buf, 96, 0); //bOpenGL;
		putPoint(buf, 100, Math.round(ppmUM*10), Math.round(ppmUM2*10));
		//szlMicrometers
		try {
			this.headerOut.write(buf, 0, 108);
		} catch (IOException exc) {
			log(Level.SEVERE, exc.getMessage());
		}
	}

	/* (non-Javadoc)
	 * @see com.lanvebex.elorn.ngcemf.EmfHandler#eof(int[])
	 */
	@Override
	public void eof(final int[] data) {
		// Fixed 20-byte EOF: no palette entries, palette offset 16, and the last size field
		// repeating 20.
		putInt32(buf, 0, EmfRecordType.EMR_EOF);
		putInt32(buf, 4, EOF_RECORD_SIZE);
		putInt32(buf, 8, 0);
		putInt32(buf, 12, 16);
		putInt32(buf, 16, EOF_RECORD_SIZE);
		write(buf, 0, EOF_RECORD_SIZE);
		size += EOF_RECORD_SIZE;
		nbRecords +=1;
	}

	/**
	 * Write end.
	 *
	 * @param windowLeft the window left
	 * @param windowTop the window top
	 * @param windowRight the window right
	 * @param windowBottom the window bottom
	 * @param left the left
	 * @param top the top
	 * @param right the right
	 * @param bottom the bottom
	 * @param windowExtX the window ext x
	 * @param windowExtY the window ext y
	 * @param viewPortExtX the view port ext x
	 * @param viewPortExtY the view port ext y
	 */
	public void writeEnd(int windowLeft, int windowTop, int windowRight, int windowBottom,
			int left, int top, int right, int bottom,
			int windowExtX, int windowExtY, int viewPortExtX, int viewPortExtY) {
		// Closes the drawing and emits the header, which needs totals known only now. The header
		// and the seven set-up records go to headerOut; the EOF goes to out. The two selectObject
		// calls run before the totals are taken, so their 24 bytes and 2 records are counted.
		try {
			this.selectObject(0x80000007);
			this.selectObject(0x80000000);
			// header, EOF and the 7 records written after the header (100 bytes)
			int nEnhMetaFileSize =
							this.size
							+ EmfWriter.HEADER_RECORD_SIZE
							+ EmfWriter.EOF_RECORD_SIZE
							+ 100;
			int nbRec = this.nbRecords + 9; // with the header, the 7 records after it and the EOF
			buf = EmfWriter.growWithDataLost(buf, EmfWriter.HEADER_RECORD_SIZE);
			buf = EmfWriter.putInt32(buf, 0, EmfRecordType.EMR_HEADER);
			buf = EmfWriter.putInt32(buf, 4, EmfWriter.HEADER_RECORD_SIZE);
			EmfWriter.putBounds(buf, 8, left, top, right, bottom);
			// Frame in 0.01 mm units: pixels * 2540 / dpi. For example, 960 at 96 dpi gives 25400.
			EmfWriter.putBounds(buf, 24,
					Math.round(left * (float) EmfWriter.INCH_HMM / this.dpi),
					Math.round(top * (float) EmfWriter.INCH_HMM / this.dpi),
					Math.round(right * (float) EmfWriter.INCH_HMM / this.dpi),
					Math.round(bottom * (float) EmfWriter.INCH_HMM / this.dpi));
			System.arraycopy(EmfHeader.ENHMETA_SIGNATURE, 0, buf, 40, 4);
			buf = EmfWriter.putInt32(buf, 44, 0x00010000);
			buf = EmfWriter.putInt32(buf, 48, nEnhMetaFileSize);
			buf = EmfWriter.putInt32(buf, 52, nbRec);
			buf = EmfWriter.putInt16(buf, 56, this.nbGraphicalObjects);
			buf = EmfWriter.putInt16(buf, 58, 0);
			buf = EmfWriter.putInt32(buf, 60, 0);
			buf = EmfWriter.putInt32(buf, 64, EmfWriter.HEADER_RECORD_SIZE);
			buf = EmfWriter.putInt32(buf, 68, 0);
			EmfWriter.putPoint(buf, 72, EmfWriter.RESOLUTION_X, EmfWriter.RESOLUTION_Y);
			// The same device-size values as in header(). At 96 dpi ppmUM is 50800, giving 508 at
			// offset 80 and 508000 at offset 100. ppmUM2 is 28575, giving 286 (285.75 rounded) and
			// 285750.
			float ppmUM = (4.8768E06F / this.dpi);
			float ppmUM2 = (2.7432E06F / this.dpi);
			EmfWriter.putPoint(buf, 80, Math.round(ppmUM/100), Math.round(ppmUM2/100));
			buf = EmfWriter.putInt32(buf, 88, 0);
			buf = EmfWriter.putInt32(buf, 92, 0);
			buf = EmfWriter.putInt32(buf, 96, 0);
			EmfWriter.putPoint(buf, 100, Math.round(ppmUM*10), Math.round(ppmUM2*10));
			headerOut.write(buf, 0, EmfWriter.HEADER_RECORD_SIZE);

			buf = EmfWriter.putInt32(buf, 0, EmfRecordType.EMR_SETMAPMODE);
			buf = EmfWriter.putInt32(buf, 4, 12);
			buf = EmfWriter.putInt32(buf, 8, 8); // MM_ANISOTROPIC
			headerOut.write(buf, 0, 12);

			buf = EmfWriter.putInt32(buf, 0, EmfRecordType.EMR_SETWINDOWORGEX);
			buf = EmfWriter.putInt32(buf, 4, 16);
			EmfWriter.putPoint(buf, 8, windowLeft, windowTop);
			headerOut.write(buf, 0, 16);

			buf = EmfWriter.putInt32(buf, 0, EmfRecordType.EMR_SETWINDOWEXTEX);
			buf = EmfWriter.putInt32(buf, 4, 16);
			EmfWriter.putPoint(buf, 8, windowExtX, windowExtY);
			headerOut.write(buf, 0, 16);

			buf = EmfWriter.putInt32(buf, 0, EmfRecordType.EMR_SETVIEWPORTORGEX);
			buf = EmfWriter.putInt32(buf, 4, 16);
			EmfWriter.putPoint(buf, 8, left, top);
			headerOut.write(buf, 0, 16);

			buf = EmfWriter.putInt32(buf, 0, EmfRecordType.EMR_SETVIEWPORTEXTEX);
			buf = EmfWriter.putInt32(buf, 4, 16);
			EmfWriter.putPoint(buf, 8, viewPortExtX, viewPortExtY);
			headerOut.write(buf, 0, 16);

			buf = EmfWriter.putInt32(buf, 0, EmfRecordType.EMR_SETBKMODE);
			buf = EmfWriter.putInt32(buf, 4, 12);
			buf = EmfWriter.putInt32(buf, 8, 1); // TRANSPARENT
			headerOut.write(buf, 0, 12);

			buf = EmfWriter.putInt32(buf, 0, EmfRecordType.EMR_SETPOLYFILLMODE);
			buf = EmfWriter.putInt32(buf, 4, 12);
			buf = EmfWriter.putInt32(buf, 8, 2); // WINDING
			headerOut.write(buf, 0, 12);

			buf = EmfWriter.putInt32(buf, 0, EmfRecordType.EMR_EOF);
			buf = EmfWriter.putInt32(buf, 4, EmfWriter.EOF_RECORD_SIZE);
			buf = EmfWriter.putInt32(buf, 8, 0);
			buf = EmfWriter.putInt32(buf, 12, 16);
			buf = EmfWriter.putInt32(buf, 16, EmfWriter.EOF_RECORD_SIZE);
			out.write(buf, 0, EmfWriter.EOF_RECORD_SIZE);
		} catch (IOException exc) {
			log(Level.SEVERE, exc.getMessage());
		}
	}



	/**
	 * Put int32 in buffer at given offset.
	 *
	 * @param data the buffer
	 * @param offset the offset
	 * @param value the value
	 * @return Buffer
	 */
	public static byte[] putInt32(final byte[] data, final int offset, final int value) {
		// Little-endian; 0x11223344 is stored as 44 33 22 11.
		data[offset] = (byte)value;
		data[offset+1] = (byte)(value>>>8);
		data[offset+2] = (byte) (value>>>16);
		data[offset+3] = (byte) (value>>>24); /* as unsigned */
		return data;
	}


	public static byte[] putFloat32(final byte[] buf, final int offset, final float value) {
		// Stores the raw IEEE 754 bits, so NaN payloads are kept as given.
		return putInt32(buf, offset, Float.floatToRawIntBits(value));
	}

	public static byte[] putColor(final byte[] data, final int offset, final int value) {
		// Byte order differs from putInt32: 0x00112233 is stored as 11 22 33 00.
		data[offset] = (byte)(value>>>16);
		data[offset+1] = (byte)(value>>>8);
		data[offset+2] = (byte) (value);
		data[offset+3] = (byte) (value>>>24&0xFF); /* as unsigned */
		return data;
	}


	/**
	 * Put int16.
	 *
	 * @param data the buffer
	 * @param offset the offset
	 * @param value the value
	 * @return the buffer
	 */
	public static byte[] putInt16(final byte[] data, final int offset, final int value) {
		data[offset] = (byte)value;
		data[offset+1] = (byte)(value>>>8);
		return data;
	}


	/**
	 * Put bounding boxes .
	 *
	 * @param data the buffer
	 * @param offset the offset
	 * @param rcLeft the rc left
	 * @param rcTop the rc top
	 * @param rcRight the rc right
	 * @param rcBottom the rc bottom
	 * @return the offset (16)
	 */
	public static int putBounds(final byte[] data, int offset, final int rcLeft, final int rcTop, final int rcRight, final int rcBottom) {
		putInt32(data, offset, rcLeft);
		putInt32(data, offset+4, rcTop);
		putInt32(data, offset+8, rcRight);
		putInt32(data, offset+12, rcBottom);
		// Returns the byte count written, not the next offset.
		return 16;
	}


	/**
	 * Put POINT.
	 *
	 * @param data the buffer
	 * @param offset the offset
	 * @param dwX the dw x
	 * @param dwY the dw y
	 * @return  the offset (8)
	 */
	public static int putPoint(final byte[] data, int offset, final int dwX, final int dwY) {
		putInt32(data, offset, dwX);
		putInt32(data, offset+4, dwY);
		// Returns the byte count written, not the next offset.
		return 8;
	}


	/**
	 * Put gradient Tri-vertex.
	 *
	 * @param data buffer
	 * @param offset the offset
	 * @param dx the dx
	 * @param dy the dy
	 * @param dwColor the dw color
	 * @return the buffer
	 */
	public static byte[] putTriVertex(final byte[] data, final int offset, final int dx, final int dy, final int dwColor) {
		putInt32(data, offset, dx);
		putInt32(data, offset+4, dy);
		// Each channel is widened to 16 bits with the 8-bit value in the high byte. 0x00112233
		// gives 0x1100, 0x2200 and 0x3300, and alpha is always 0.
		putInt16(data, offset+8, (dwColor>>>8)&0xFF00);
		putInt16(data, offset+10, (dwColor)&0xFF00);
		putInt16(data, offset+12, (dwColor<<8)&0xFF00);
		putInt16(data, offset+14, 0);
		return data;
	}


	/**
	 * Put XFORM.
	 *
	 * @param data the buffer
	 * @param offset the offset
	 * @param m11 the m11
	 * @param m12 the m12
	 * @param m21 the m21
	 * @param m22 the m22
	 * @param dx the dx
	 * @param dy the dy
	 * @return the offset (24)
	 */
	public static int putXForm(final byte[] data, int offset, final float m11, final float m12, final float m21, final float m22, final float dx, final float dy) {
		putFloat32(data, offset, m11);
		putFloat32(data, offset+4, m12);
		putFloat32(data, offset+8, m21);
		putFloat32(data, offset+12, m22);
		putFloat32(data, offset+16, dx);
		putFloat32(data, offset+20, dy);
		return 24;
	}


	/**
	 * Write bitmap header file.
	 *
	 * @param out the out
	 * @param dataLength the image size
	 * @throws IOException Signals if an I/O exception has occurred.
	 */
	public static void  writeBitmapHeaderFile(final OutputStream out, final int dataLength) throws IOException {
		byte[] buff = new byte[BITMAPFILEHEADERSIZE];
		buff[0] = (byte)'B';
		buff[1] = (byte)'M';
		// File size is data + 40 + 14. For example, 1000 data bytes give 1054.
		putInt32(buff, 2, dataLength+BITMAPHEADERINFOSIZE+BITMAPFILEHEADERSIZE);
		putInt32(buff, 6, 0);
		// Bits start right after the two headers: 14 + 40 = 54.
		putInt32(buff, 10, 54);
		out.write(buff);
	}

	/**
	 * Write bitmap info header.
	 *
	 * @param out the out
	 * @param info the info
	 * @param dataLength the data length
	 * @throws IOException Signals if an I/O exception has occurred.
	 */
	public static void  writeBitmapInfoHeader(final OutputStream out, final ImageInfo info, final int dataLength)
			throws IOException {
		byte[] buff = new byte[BITMAPHEADERINFOSIZE];
		putInt32(buff, 0, BITMAPHEADERINFOSIZE); //size of struct
		putPoint(buff, 4, info.width, info.height);
		putInt16(buff, 12, 1); // planes
		int compressionMode = 0; // BI_RGB
		int imageSize = 0; //ignored
		int bpp = 32; //32bits
		// The format is matched case-insensitively, so "PNG" counts. A null format throws
		// NullPointerException.
		String ext = info.format.toLowerCase();
		// PNG and JPEG data are embedded as is: bit count 0, and the image size set to the data
		// length. Any other format is declared as uncompressed 32-bit with size 0.
		if ("png".equals(ext)) {
			compressionMode = 5; //BI_PNG;
			imageSize = dataLength; //PNG BiSize
			bpp = 0;
		}
		else if ("jpg".equals(ext) || "jpeg".equals(ext)) {
			compressionMode = 4; //BI_JPEG;
			imageSize = dataLength; //JPEG BiSize
			bpp = 0;
		}
		putInt16(buff, 14, bpp);
		putInt32(buff, 16, compressionMode);
		putInt32(buff, 20, imageSize);
		putInt32(buff, 24, 0);
		putInt32(buff, 28, 0);
		putInt32(buff, 32, 0);
		putInt32(buff, 36, 0);
		out.write(buff);
	}



	/**
	 * Grow temporary buffer.
	 *
	 * @param tmpBuff the tmp buff
	 * @param l the l
	 * @return the byte[]
	 */
	public static byte[] growWithDataLost(byte[] tmpBuff, int l) {
		// Returns the same array when it is large enough. Otherwise it allocates length*2 + l
		// bytes without copying. For example, 4096 with l = 5000 gives 13192.
		if (l > tmpBuff.length) {
			tmpBuff = new byte[tmpBuff.length * 2 + l];
		}
		return tmpBuff;
	}

	/**
	 * Grow .
	 *
	 * @param tmpBuff the tmp buff
	 * @param l the l
	 * @return the byte[]
	 */
	public static byte[] grow(byte[] tmpBuff, int l) {
		// Like growWithDataLost, but the old contents are copied to the start of the new array.
		if (l > tmpBuff.length) {
			byte[] b =  new byte[tmpBuff.length * 2 + l];
			System.arraycopy(tmpBuff, 0, b, 0, tmpBuff.length);
			tmpBuff = b;
		}
		return tmpBuff;
	}
}
