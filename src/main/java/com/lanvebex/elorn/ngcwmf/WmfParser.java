/*
 * Reads a Windows Metafile stream and reports its parts to callbacks. parse reads an optional
 * placeable header checked by a 16-bit XOR checksum, then the standard header, then records until
 * one has the end-of-file type. Each record's parameters go to the handler through a stream
 * bounded to that record's size, and whatever the handler leaves unread is skipped. skipPlaceable
 * consumes a placeable header if one is present and returns a buffered stream. readEscape splits
 * an escape record's parameters into a code, a size and bounded data.
 */
package com.lanvebex.elorn.ngcwmf;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class WmfParser {
  /* signature of a placeable metafile header (0x9AC6CDD7) */
  private static final int PLACEABLE_MAGIC = 0x9AC6CDD7;

  /**
   * Running 16-bit XOR over the header fields; each add method returns its argument, so a value
   * can be read and checksummed in one expression.
   */
  static class Checksum {
    int checksum = 0;

    int addInt32(int i) {
      this.checksum ^= i;
      // The first XOR puts the low half in the low 16 bits, the second folds in the high half, and
      // the mask drops the rest, including sign bits from the arithmetic shift; e.g. from 0,
      // addInt32(0x12345678) gives 0x5678 ^ 0x1234 = 0x444C.
      this.checksum = (this.checksum ^ (i >> 16)) & 0xffff;
      return i;
    }

    int addInt16(int i) {
      this.checksum = (this.checksum ^ i) & 0xffff;
      return i;
    }
  }

  public static interface BasicHandler {
    public void handleHeader(
        int type,
        int headerSize,
        int metafileVersion,
        int fileSize,
        int numberOfObject,
        int maxRecord,
        int numberOfMember
    ) throws IOException ;
    public void handlePlaceable(
        int signature,
        int hmf,
        int bboxLeft,
        int bboxTop,
        int bboxRight,
        int bboxBottom,
        int inch,
        int checksum
    );
    public void handleRecord(int type, int size, InputStream data)
        throws IOException;
  };

  public static interface WmfEscapeHandler {
    public void handleEscape(int escapeCode, int size, InputStream data)
        throws IOException;
  }

  public static void readEscape(InputStream in, WmfEscapeHandler handler)
      throws IOException {
    int escapeCode = Utils.readLEIntN(in, 16, false);
    int escapeSize = Utils.readLEIntN(in, 16, false);
    // The handler sees at most escapeSize units of data, so it cannot read into whatever follows
    // the escape.
    BoundedInputStream param = new BoundedInputStream(in, escapeSize);
    handler.handleEscape(escapeCode, escapeSize, param);
    param.skipUntilBoundary();
  }

  public static BufferedInputStream skipPlaceable(InputStream in)
      throws IOException {
    BufferedInputStream buffered = new BufferedInputStream(in, 1024);
    // The mark covers the four signature bytes, so reset can return the stream to where it started
    // when no placeable header is found.
    buffered.mark(4);
    int signature = Utils.readLEIntN(buffered, 32, false);
    if (signature == PLACEABLE_MAGIC) {
        Checksum checksum = new Checksum();
        checksum.addInt32(signature);
        int hmf = checksum.addInt16(Utils.readLEIntN(buffered, 16, false));
        int bbox_left = checksum.addInt16(Utils.readLEIntN(buffered, 16, false));
        int bbox_top = checksum.addInt16(Utils.readLEIntN(buffered, 16, false));
        int bbox_right = checksum.addInt16(Utils.readLEIntN(buffered, 16, false));
        int bbox_bottom = checksum.addInt16(Utils.readLEIntN(buffered, 16, false));
        int inch = checksum.addInt16(Utils.readLEIntN(buffered, 16, false));
        int reserved = checksum.addInt32(Utils.readLEIntN(buffered, 32, false));
        if (reserved != 0 ) throw new IOException("WMF Placeable non-null reserved");
        int crc = Utils.readLEIntN(buffered, 16, false);
        if ( crc != checksum.checksum ) {
          throw new IOException("WMF Placeable invalid checksum");
        }
        // Replaces the earlier mark, so it no longer points back into the consumed header.
        buffered.mark(0);
    } else {
        buffered.reset();
    }
    return buffered;
  }

  public static void parse(InputStream in, BasicHandler handler) throws IOException {
    boolean header = true;
    // recordType starts at -1 so the loop runs at least once; it ends right after handling the
    // record whose type is META_EOF.
    for (int recordType = -1; recordType != WmfConstants.RecordType.META_EOF.code;) {
      int recordSize = Utils.readLEIntN(in, 32, false);
      // header stays true after a placeable header because that branch continues, so the next
      // dword is read as the start of the standard header.
      if (header) {
        if (recordSize == PLACEABLE_MAGIC) {
          /* this is a placeable wmf file. */
          Checksum checksum = new Checksum();
          checksum.addInt32(recordSize);
          int hmf = checksum.addInt16(Utils.readLEIntN(in, 16, false));
          int bbox_left = checksum.addInt16(Utils.readLEIntN(in, 16, true));
          int bbox_top = checksum.addInt16(Utils.readLEIntN(in, 16, true));
          int bbox_right = checksum.addInt16(Utils.readLEIntN(in, 16, true));
          int bbox_bottom = checksum.addInt16(Utils.readLEIntN(in, 16, true));
          int inch = checksum.addInt16(Utils.readLEIntN(in, 16, false));
          int reserved = checksum.addInt32(Utils.readLEIntN(in, 32, false));
          if (reserved != 0 ) throw new IOException("WMF Placeable non-null reserved");
          int crc = Utils.readLEIntN(in, 16, false);
          if ( crc == checksum.checksum ) {
            handler.handlePlaceable(recordSize, hmf, bbox_left, bbox_top, bbox_right, bbox_bottom, inch, crc);
            continue;
          } else {
            throw new IOException("WMF Placeable invalid checksum");
          }
        }
        /* this is a normal file */
        int fileType = (recordSize & 0xffff);
        int headerSize = ((recordSize >> 16) & 0xffff);
        int metafileVersion = Utils.readLEIntN(in, 16, false);
        if (WmfConstants.MetafileType.find(fileType) == null ||
            WmfConstants.MetafileVersion.find(metafileVersion) == null) {
          throw new IOException("WMF Header incorrect");
        }
        int fileSize = Utils.readLEIntN(in, 32, false);
        int numberOfObject = Utils.readLEIntN(in, 16, false);
        int maxRecord = Utils.readLEIntN(in, 32, false);
        int numberOfMember = Utils.readLEIntN(in, 16, false);
        header = false;
        handler.handleHeader(
          fileType,
          headerSize,
          metafileVersion,
          fileSize,
          numberOfObject,
          maxRecord,
          numberOfMember
        );
      } else {
        recordType = Utils.readLEIntN(in, 16, false);
        /* remove size of recordSize (1 dword) and recordType (1 word) */
        int parameterSize = recordSize * 2 - (2 * 2 + 2);
        BoundedInputStream param = new BoundedInputStream(in, parameterSize);
        handler.handleRecord(recordType, recordSize, param);
        // Skipping any bytes the handler left unread keeps the next size read aligned; a false
        // result means the input ended inside the record.
        if (!param.skipUntilBoundary()) {
          throw Utils.unexpectedEnd();
        }
      }
    }
  }
}
