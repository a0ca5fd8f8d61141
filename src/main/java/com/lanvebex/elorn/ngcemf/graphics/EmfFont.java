/*
 * Holds a font's logical attributes as public fields with defaults, compares fonts by every one of
 * those fields, and turns a font into a TextAttrs for drawing. getTextAttrs builds that TextAttrs
 * on its first call and hands back the same object on every later call.
 */
package com.lanvebex.elorn.ngcemf.graphics;

import com.lanvebex.elorn.ngc.TextAttrs;

public class EmfFont {
    public int height = 12;
    public int width = 0;
    public int escapement = 0;
    public int orientation = 0;
    public int weight = 400;
    public boolean italic = false;
    public boolean underline = false;
    public boolean strikeOut = false;
    public int charset = 1;
    public int outprecision = 0;
    public int clipprecision = 0;
    public int quality = 4;
    public int pitchAndFamily = 0;
    public String faceName = "Arial";

    public EmfFont() {
    }

    /**
     * Bold maps to weight 700 and plain to 400; every field not set here keeps its declared
     * default.
     */
    public EmfFont(final String faceName, final int height, final boolean bold, final boolean italic,
            final boolean underline, final boolean strikeOut) {
        this.height = height;
        this.italic = italic;
        this.underline = underline;
        this.strikeOut = strikeOut;
        this.faceName = faceName;
        this.weight = bold ? 700 : 400;
    }

    /**
     * Only face and height change, so weight stays 400 and the font is not bold.
     */
    public EmfFont(final String faceName, final int height) {
        this.height = height;
        this.faceName = faceName;
    }

    /**
     * Mixes every public field but not the cached attrs, matching equals; each boolean adds 1231
     * or 1237, as Boolean.hashCode does.
     */
    @Override
    public int hashCode() {
        int result = 1;
        result = 31 * result + this.charset;
        result = 31 * result + this.clipprecision;
        result = 31 * result + this.escapement;
        result = 31 * result + (this.faceName == null ? 0 : this.faceName.hashCode());
        result = 31 * result + this.height;
        result = 31 * result + (this.italic ? 1231 : 1237);
        result = 31 * result + this.orientation;
        result = 31 * result + this.outprecision;
        result = 31 * result + this.pitchAndFamily;
        result = 31 * result + this.quality;
        result = 31 * result + (this.strikeOut ? 1231 : 1237);
        result = 31 * result + (this.underline ? 1231 : 1237);
        result = 31 * result + this.weight;
        result = 31 * result + this.width;
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final EmfFont other = (EmfFont) obj;
        if (this.charset != other.charset) {
            return false;
        }
        if (this.clipprecision != other.clipprecision) {
            return false;
        }
        if (this.escapement != other.escapement) {
            return false;
        }
        // Two null face names count as equal; otherwise String.equals decides.
        if (this.faceName == null) {
            if (other.faceName != null) {
                return false;
            }
        } else if (!this.faceName.equals(other.faceName)) {
            return false;
        }
        if (this.height != other.height) {
            return false;
        }
        if (this.italic != other.italic) {
            return false;
        }
        if (this.orientation != other.orientation) {
            return false;
        }
        if (this.outprecision != other.outprecision) {
            return false;
        }
        if (this.pitchAndFamily != other.pitchAndFamily) {
            return false;
        }
        if (this.quality != other.quality) {
            return false;
        }
        if (this.strikeOut != other.strikeOut) {
            return false;
        }
        if (this.underline != other.underline) {
            return false;
        }
        if (this.weight != other.weight) {
            return false;
        }
        if (this.width != other.width) {
            return false;
        }
        return true;
    }

    /**
     * Cache for getTextAttrs, kept out of equals and hashCode.
     */
    private TextAttrs attrs;

    public TextAttrs getTextAttrs() {
        // A negative height becomes positive and is then reduced by 12 percent of its magnitude:
        // height -10 gives 10 + 0.12 × -10 = 8.8.
        float fontSize = this.height;
        if (fontSize < 0) {
            fontSize = -fontSize + 0.12f * this.height;
        }

        // Only the first call builds the attrs, and later calls return that object even if fields
        // have changed since. Any weight above 400 counts as bold, so 401 does too.
        if (this.attrs == null) {
            this.attrs = new TextAttrs(this.faceName, fontSize, this.weight > 400, this.italic);
        }
        return this.attrs;
    }
}
