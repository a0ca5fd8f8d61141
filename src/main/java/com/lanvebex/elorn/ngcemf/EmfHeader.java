/*
 * Holds the header fields of an EMF stream as public mutable fields that callers fill or read
 * directly. toString renders them all for debugging.
 */
package com.lanvebex.elorn.ngcemf;

import java.util.Arrays;

public class EmfHeader {

    /**
     * Four bytes: a space followed by the letters E, M and F.
     */
    public static final byte[] ENHMETA_SIGNATURE = {' ', 'E', 'M', 'F'};
    /**
     * bounds and frame hold four ints each and deviceSize and physicalSize two each. All are
     * allocated here, so they are non-null unless reassigned.
     */
    public int[] bounds = new int[4];
    public int[] frame = new int[4];
    /**
     * Starts at 0x00010000 rather than 0, so a header left at its defaults still carries this
     * value.
     */
    public int version = 0x00010000;
    public int size;
    public int records;
    public int handles;
    public int palettes;
    public int[] deviceSize = new int[2];
    public int[] physicalSize = new int[2];
    public String description;

    @Override
    public String toString() {
        return "EmfHeader{" +
                "bounds=" + Arrays.toString(bounds) +
                ", frame=" + Arrays.toString(frame) +
                ", version=" + version +
                ", size=" + size +
                ", records=" + records +
                ", handles=" + handles +
                ", description='" + description + '\'' +
                ", palettes=" + palettes +
                ", deviceSize=" + Arrays.toString(deviceSize) +
                ", physicalSize=" + Arrays.toString(physicalSize) +
                '}';
    }

}
