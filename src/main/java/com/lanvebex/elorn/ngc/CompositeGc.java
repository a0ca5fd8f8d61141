/*
 * Broadcasts every drawing call to an array of child Gc instances, in array order, so one sequence
 * of calls renders to several targets at once. add and remove replace the array with a fresh copy
 * rather than editing it in place. Each forwarding method passes its arguments unchanged and keeps
 * no state of its own. Path, transform and save/restore state therefore live only in the children,
 * which stay in step as long as every call goes through the composite.
 */
package com.lanvebex.elorn.ngc;

public class CompositeGc implements Gc {
    /**
     * Replaced, never resized, on add and remove. A loop that is already iterating keeps the array
     * it started with, because for-each reads the field once.
     */
    protected Gc[] gcs;

    public CompositeGc(Gc... gcs) {
        // The varargs array is stored without copying. With no arguments it is empty, and every
        // call does nothing.
        this.gcs = gcs;
    }
    /**
     * Returns the current array itself, which becomes stale after a later add or remove.
     */
    public Gc[] getGcs() { return gcs; }

    /**
     * Appends at the end and returns the new index. The same Gc can be added more than once, and
     * it then receives each call once per entry.
     */
    public int addGc(Gc gc) {
        Gc[] nGcs = new Gc[gcs.length+1];
        System.arraycopy(gcs,0, nGcs,0, gcs.length);
        nGcs[nGcs.length-1]=gc;
        gcs=nGcs;
        return gcs.length-1;
    }

    /**
     * Matches by identity and removes only the first occurrence, returning its former index, or -1
     * if the Gc is absent.
     */
    public int removeGc(Gc gc) {
        int idx = -1;
        for (int i = 0; i < gcs.length; i++) {
            if( gcs[i]==gc ) {
                idx = i;
                break;
            }
        }
        if( idx!=-1) {
            removeGcAt(idx);
            return idx;
        }
        return -1;
    }

    /**
     * Example: with [A, B, C] and idx 1, the first copy takes A and the second takes C, giving [A,
     * C]. An idx outside the array fails on the first read, before anything changes.
     */
    public Gc removeGcAt(int idx) throws IndexOutOfBoundsException {
        Gc old=gcs[idx];
        Gc[] nGcs = new Gc[gcs.length-1];
        System.arraycopy(gcs,0, nGcs,0, idx);
        System.arraycopy(gcs,idx+1, nGcs,idx, gcs.length-idx-1);
        gcs=nGcs;
        return old;
    }
    @Override
    public void beginPath() {
        for (Gc gc : gcs) {
            gc.beginPath();
        }
    }

    @Override
    public void moveTo(float x, float y) {
        for (Gc gc : gcs) {
            gc.moveTo(x,y);
        }
    }

    @Override
    public void lineTo(float x, float y) {
        for (Gc gc : gcs) {
            gc.lineTo(x, y);
        }
    }

    @Override
    public void rect(float x, float y, float w, float h) {
        for (Gc gc : gcs) {
            gc.rect(x, y, w,h);
        }
    }

    @Override
    public void roundedRect(float x, float y, float w, float h, float r) {
        for (Gc gc : gcs) {
            gc.roundedRect(x, y, w, h, r);
        }
    }

    @Override
    public void arcTo(float x1, float y1, float x2, float y2, float radius) {
        for (Gc gc : gcs) {
            gc.arcTo(x1, y1, x2, y2, radius);
        }
    }

    @Override
    public void arc(float x, float y, float radiusX, float radiusY, float startAngle, float angleDelta) {
        for (Gc gc : gcs) {
            gc.arc(x, y, radiusX, radiusY, startAngle, angleDelta);
        }
    }

    @Override
    public void cubicTo(float cp1x, float cp1y, float cp2x, float cp2y, float x, float y) {
        for (Gc gc : gcs) {
            gc.cubicTo(cp1x, cp1y, cp2x, cp2y, x, y);
        }
    }

    @Override
    public void quadTo(float cpx, float cpy, float x, float y) {
        for (Gc gc : gcs) {
            gc.quadTo(cpx, cpy, x, y);
        }
    }

    @Override
    public void closePath() {
        for (Gc gc : gcs) {
            gc.closePath();
        }
    }

    @Override
    public void transform(float a, float b, float c, float d, float e, float f) {
        for (Gc gc : gcs) {
            gc.transform(a, b, c, d, e, f);
        }
    }

    @Override
    public void translate(float tx, float ty) {
        for (Gc gc : gcs) {
            gc.translate(tx, ty);
        }
    }

    @Override
    public void scale(float sx, float sy) {
        for (Gc gc : gcs) {
            gc.scale(sx, sy);
        }
    }

    @Override
    public void rotate(double angle) {
        for (Gc gc : gcs) {
            gc.rotate(angle);
        }
    }

    @Override
    public void opacity(float a) {
        for (Gc gc : gcs) {
            gc.opacity(a);
        }
    }

    @Override
    public void clip() {
        for (Gc gc : gcs) {
            gc.clip();
        }
    }

    @Override
    public void save() {
        for (Gc gc : gcs) {
            gc.save();
        }
    }

    /**
     * Each child pops its own saved state; calls made to a child directly, outside the composite,
     * would unbalance its stack relative to the others.
     */
    @Override
    public void restore() {
        for (Gc gc : gcs) {
            gc.restore();
        }
    }

    @Override
    public void fill(int fillColor, int fillRule) {
        // Forwards the two-argument form, so each child receives the fill rule regardless of its
        // own defaults.
        for (Gc gc : gcs) {
            gc.fill(fillColor,fillRule);
        }
    }

    @Override
    public void fillLinearGradient(int startColor, float x1, float y1, int endColor, float x2, float y2) {
        for (Gc gc : gcs) {
            gc.fillLinearGradient(startColor, x1, y1, endColor, x2, y2);
        }
    }

    @Override
    public void stroke(int strokeColor, StrokeAttrs sAttrs) {
        for (Gc gc : gcs) {
            gc.stroke(strokeColor, sAttrs);
        }
    }

    @Override
    public void text(String text, float x, float y, int rgbColor, int hAlign, int vAlign, float angle, TextAttrs attrs) {
        for (Gc gc : gcs) {
            gc.text(text, x, y, rgbColor, hAlign, vAlign, angle, attrs);
        }
    }

    /**
     * Each text overload is forwarded as the same overload, so any defaulting for the shorter
     * forms is left to each child.
     */
    @Override
    public void text(String text, float x, float y, int rgbColor, int hAlign, TextAttrs attrs) {
        for (Gc gc : gcs) {
            gc.text(text, x, y, rgbColor, hAlign, attrs);
        }
    }

    @Override
    public void text(String text, float x, float y, int rgbColor, TextAttrs attrs) {
        for (Gc gc : gcs) {
            gc.text(text, x, y, rgbColor, attrs);
        }
    }

    @Override
    public void image(String imageKey, float x, float y, int hAlign, int vAlign) {
        for (Gc gc : gcs) {
            gc.image(imageKey, x, y, hAlign, vAlign);
        }
    }

    @Override
    public void image(String imageKey, float x, float y, int hAlign, int vAlign, float w, float h, int scaling) {
        for (Gc gc : gcs) {
            gc.image(imageKey, x, y, hAlign, vAlign, w, h, scaling);
        }
    }

    @Override
    public void setObjectId(String newId) {
        for (Gc gc : gcs) {
            gc.setObjectId(newId);
        }
    }
}
