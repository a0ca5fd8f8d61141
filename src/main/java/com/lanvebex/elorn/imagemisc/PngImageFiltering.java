/*
 * Compresses image samples row by row into a zlib stream, and writes a filter type byte before
 * each row, in the layout of PNG image data. encodeImageData reads one row at a time and passes
 * it, with the previous row, to filter. filter runs all five predictors into the shared
 * filteredData buffers and returns the index whose output has the smallest sum of absolute
 * residuals, and that buffer is the one written. bestFilter is a second chooser that deflates each
 * candidate and compares compressed sizes. Each filter method stops early once its running sum
 * reaches a given bound.
 */
package com.lanvebex.elorn.imagemisc;

import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class PngImageFiltering {
    /**
     * Count of filter types, and the number of filteredData buffers; each buffer's index equals
     * the type byte written for it (0 none, 1 sub, 2 up, 3 average, 4 Paeth).
     */
    public static final int NB_FILTERS=5;

    public static void encodeImageData(RenderedImage image, OutputStream stream) throws IOException {
        encodeImageData(image.getData(),stream);
    }

    public static void encodeImageData(Raster data, OutputStream stream) throws IOException {
        Deflater deflater = new Deflater();

        // finish below writes the remaining compressed bytes without closing stream, so the caller
        // still owns it and must close it.
        DeflaterOutputStream deflaterStream = new DeflaterOutputStream(stream, deflater);
        // Every pixel is read as one sample per band, so an RGB row holds width*3 values. For
        // example, a 100-pixel RGB row holds 300 ints.
        int depth=data.getNumBands();
        int[] rawData = new int[data.getWidth()*depth];
        // Starts as all zeros, so for the first row the up, average and Paeth predictions treat
        // the row above as zero.
        int[] rawDataUp = new int[data.getWidth()*depth];
        byte[][] filteredData = new byte[NB_FILTERS][data.getWidth()*depth];

        for (int y = 0; y < data.getHeight(); y++) {
            // Overwrites the array that held the row two back, which the swap below freed for
            // reuse.
            data.getPixels(0,y,data.getWidth(), 1,rawData);
            // rawData.length is passed as the row length in samples, not in pixels.
            int filterType=filter(rawData,rawDataUp,filteredData,depth,rawData.length, y);
            deflaterStream.write(filterType);
            // Each sample is written as its low eight bits.
            deflaterStream.write(filteredData[filterType],0,rawData.length);
            // Swapping makes this row the previous row for the next pass without copying.
            int[] swap=rawData;
            rawData=rawDataUp;
            rawDataUp=swap;
        }
        deflaterStream.finish();
        // Frees the deflater's native memory; the deflater can't be used after this.
        deflater.end();
    }
    /**
     * Up runs first with no bound, and its sum becomes the bound for the others. A later candidate
     * wins only if its sum is strictly smaller, so ties keep the earlier one in the order up,
     * Paeth, none, sub, average. A candidate that reaches the bound returns Integer.MAX_VALUE and
     * so never wins. For example, up=40, Paeth=25, average=10, with none and sub at 25 or more,
     * returns 3.
     */
    public static int filter(int[] rawData, int[] rawDataUp, byte[][] filteredData, int depth, int imageWidth, int y) {
        int bestFilter=2;
        int bestFilterSize=Integer.MAX_VALUE;
        int fs=upFilter(rawData,rawDataUp,filteredData[2],depth,imageWidth,bestFilterSize);
        int filterSize=paethPredictorFilter(rawData,rawDataUp,filteredData[4],depth,imageWidth,fs);
        if( filterSize < fs) {
            fs=filterSize;
            bestFilter=4;
        }
        filterSize=noFilter(rawData,filteredData[0],fs);
        if( filterSize < fs) {
            fs=filterSize;
            bestFilter=0;
        }
        filterSize=subFilter(rawData,filteredData[1],depth,imageWidth,fs);
        if( filterSize < fs) {
            fs=filterSize;
            bestFilter=1;
        }
        filterSize=averageFilter(rawData,rawDataUp,filteredData[3],depth,imageWidth,fs);
        if( filterSize < fs) {
            fs=filterSize;
            bestFilter=3;
        }
        return bestFilter;
    }

    /**
     * Fills all five buffers in full (bound Integer.MAX_VALUE), then deflates each at best
     * compression into a scratch buffer and keeps the index with the fewest compressed bytes; ties
     * keep the lower index. Each Deflater is ended to free its native memory, and every row costs
     * five compressions.
     */
    public static int bestFilter(int[] rawData, int[] rawDataUp, byte[][] filteredData, int depth, int imageWidth, int y) {
        byte[] buffer = new byte[rawData.length];
        upFilter(rawData,rawDataUp,filteredData[2],depth,imageWidth,Integer.MAX_VALUE);
        paethPredictorFilter(rawData,rawDataUp,filteredData[4],depth,imageWidth,Integer.MAX_VALUE);
        noFilter(rawData,filteredData[0],Integer.MAX_VALUE);
        subFilter(rawData,filteredData[1],depth,imageWidth,Integer.MAX_VALUE);
        averageFilter(rawData,rawDataUp,filteredData[3],depth,imageWidth,Integer.MAX_VALUE);
        int bestFilter=0;
        int bestFilterSize=Integer.MAX_VALUE;
        for (int i = 0; i <  filteredData.length; i++) {
            Deflater def = new Deflater(Deflater.BEST_COMPRESSION);
            def.setInput(filteredData[i]);
            def.finish();
            int sz=0;
            while (!def.finished()) {
                sz+=def.deflate(buffer);
            }
            def.end();
            if( sz < bestFilterSize) {
                bestFilterSize=sz;
                bestFilter=i;
            }
        }
        return bestFilter;
    }

    /**
     * Copies the samples unchanged; the cost is the sum of the raw sample values.
     */
    public static int noFilter(int[] rawData, byte[] filteredData, int bestValue) {
        int n=0;
        for (int i = 0; i < rawData.length; i++) {
            int v=rawData[i];
            filteredData[i]=(byte)v;
            n+=abs(v);
            // Returning Integer.MAX_VALUE instead of a partial sum makes the caller's strict
            // less-than test reject this filter; the other filters do the same.
            if( n >= bestValue) {
                return Integer.MAX_VALUE;
            }
        }
        return n;
    }

    /**
     * Predicts each sample from the same band of the pixel to its left, depth samples back. The
     * first pixel has no left neighbour, so it is copied as is. Example with depth 3: sample 5
     * minus sample 2, where 40 after 43 gives -3, stored as byte 0xFD; the cost uses the int
     * difference, so this residual adds 3.
     */
    public static int subFilter(int[] imageData, byte[] filteredData, int depth, int imageWidth, int bestValue) {
        int n=0;
        int i=0;
        for (; i < depth; i++) {
            filteredData[i]=(byte)imageData[i];
            n+=abs(imageData[i]);
        }
        for (i = depth; i < imageWidth; i++) {
            int va=imageData[i]-imageData[i-depth];
            filteredData[i]=(byte)va;
            n+=abs(va);
            if( n >= bestValue) {
                return Integer.MAX_VALUE;
            }
        }
        return n;
    }

    /**
     * Every position has a sample above it, so unlike the other predictors there is no special
     * first pixel.
     */
    public static int upFilter(int[] imageData, int[] previousRow, byte[] filteredData, int depth, int imageWidth, int bestValue) {
        int n=0;
        for (int i = 0; i < imageWidth; i++) {
            int va=imageData[i]-previousRow[i];
            filteredData[i]=(byte)va;
            n+=abs(va);
            if( n >= bestValue) {
                return Integer.MAX_VALUE;
            }
        }
        return n;
    }

    /**
     * The predictor is the floor of the mean of the left and above samples. For the first pixel
     * the left is taken as zero, so an above value of 101 predicts 50.
     */
    public static int averageFilter(int[] imageData, int[] previousRow, byte[] filteredData, int depth, int imageWidth, int bestValue) {
        int n=0;
        int i=0;
        for (; i < depth; i++) {
            int va= imageData[i]-(previousRow[i]/2);
            filteredData[i]=(byte)va;
            n+=abs(va);
        }

        for (i = depth; i < imageWidth; i++) {
            int va=imageData[i]-(imageData[i-depth]+previousRow[i])/2;
            filteredData[i]=(byte)va;
            n+=abs(va);
            if( n >= bestValue) {
                return Integer.MAX_VALUE;
            }
        }
        return n;
    }

    /**
     * Returns whichever of a (left), b (above) or c (upper left) is closest to a+b-c, preferring a
     * and then b on ties. Example a=10, b=20, c=15: p=15, distances 5, 5 and 0, so c is returned.
     */
    protected static final int paethPredictor(int a,int b,int c) {
        int p = a + b - c;
        int pa = abs(p - a);
        int pb = abs(p - b);
        int pc = abs(p - c);
        return (pa <= pb && pa <= pc ) ? a : (pb <= pc) ? b : c;
    }

    public static int paethPredictorFilter(int[] imageData, int[] previousRow, byte[] filteredData, int depth, int imageWidth, int bestValue) {
        int n=0;
        int i=0;
        for (; i < depth; i++) {
            // With left and upper left both zero, the predictor reduces to the sample above, which
            // matches the up filter for the first pixel.
            int va= imageData[i] - paethPredictor(0,previousRow[i] ,0);
            filteredData[i]=(byte)va;
            n+=abs(va);
        }

        for (i = depth; i < imageWidth; i++) {
            int va=imageData[i] - paethPredictor(imageData[i-depth],previousRow[i] ,previousRow[i - depth]);
            filteredData[i]=(byte)va;
            n+=abs(va);
            if( n >= bestValue) {
                return Integer.MAX_VALUE;
            }
        }
        return n;
    }

    public static int abs(int val) {
        return val < 0 ? -val : val;
    }
}
