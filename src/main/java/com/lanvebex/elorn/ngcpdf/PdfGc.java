/*
 * Turns the calls of the Gc drawing interface into a one-page PDF. Path calls append PDF
 * operators, with y negated, to a path buffer; fill, stroke and clip copy that buffer into the
 * page content buffer, and each call also goes to a GcBounds that tracks the drawn extent. end
 * sizes the page from those bounds, shifts the content so the flipped y axis lands inside the
 * page, writes fixed objects through PdfWriter and copies the bytes to the stream.
 */
package com.lanvebex.elorn.ngcpdf;

import com.lanvebex.elorn.ngc.Gc;
import com.lanvebex.elorn.ngc.GcBounds;
import com.lanvebex.elorn.ngc.ImageResolver;
import com.lanvebex.elorn.ngc.PathBuilder;
import com.lanvebex.elorn.ngc.StrokeAttrs;
import com.lanvebex.elorn.ngc.TextAttrs;
import com.lanvebex.elorn.ngc.TextMetric;
import com.lanvebex.elorn.ngc.impl.GcBaseImplImgRes;
import com.lanvebex.elorn.ngc.style.Colors;
import com.lanvebex.elorn.ngcawt.AwtTextMetric;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class PdfGc extends GcBaseImplImgRes implements Gc {
    protected final OutputStream out;
    protected final PdfWriter pdf;
    protected final GcBounds bounds;
    protected final TextMetric textMetric;

    protected final StringBuilder drawBuffer = new StringBuilder();

    /**
     * Current point in drawing coordinates (not negated), read by quadTo and arcTo.
     */
    protected float x0 = 0;
    protected float y0 = 0;

    /**
     * Operators of the current path, kept until the next beginPath, so fill, stroke and clip each
     * copy the same path.
     */
    protected final StringBuilder path = new StringBuilder();

    public PdfGc(final OutputStream out, final ImageResolver imageResolver) {
        super();
        this.out = out;
        this.imageResolver = imageResolver;
        this.pdf = new PdfWriter();
        this.textMetric = new AwtTextMetric();
        this.bounds = new GcBounds(this.textMetric);
    }

    public PdfWriter getWriter() {
        return this.pdf;
    }

    /**
     * Appends without clearing, so a fill followed by a stroke emits the path twice, once for each
     * painting operator.
     */
    protected Appendable flushPath() {
        return this.drawBuffer.append(this.path);
    }

    /** Root-locale symbols, so numbers keep a point whatever the default locale. */
    private static final DecimalFormatSymbols NUMBER_SYMBOLS = DecimalFormatSymbols.getInstance(Locale.ROOT);

    /**
     * Writes the items separated by spaces and then ends the line. Numbers are formatted without
     * grouping and with at most ten fraction digits, so 3.0 prints as 3 and 12.5 as 12.5. content
     * must hold at least one item, because the first item is read before the length check.
     */
    protected void line(final StringBuilder out, final Object... content) {
        for (int i = 0;; i++) {
            if (content[i] instanceof Number) {
                final Number f = (Number) content[i];
                final DecimalFormat dec = new DecimalFormat("#", NUMBER_SYMBOLS);
                dec.setMaximumFractionDigits(10);
                out.append(dec.format(f));
            } else {
                out.append(String.valueOf(content[i]));
            }
            if (i >= content.length - 1) {
                break;
            }
            out.append(' ');
        }
        out.append('\n');
    }

    /**
     * Must run once, after all drawing. PdfWriter numbers objects in the order they are added, so
     * catalog, pages, page, font and content become 1 to 5, which the hard-coded references rely
     * on. Write failures are printed, not thrown.
     */
    public void end() {
        try {
            final float[] bnds = this.bounds.getBounds();
            this.pdf.addObject("  /Type /Catalog\n" +
                    "  /Pages 2 0 R");
            // The page box is the drawn extent padded by half a unit on every side.
            this.pdf.addObject("  /Type /Pages\n" +
                    "  /MediaBox [" + (bnds[0] - 0.5) + " " + (bnds[1] - 0.5) + " " + (bnds[2] + 0.5) + " "
                    + (bnds[3] + 0.5) + " ]\n" +
                    "  /Count 1\n" +
                    "  /Kids [ 3 0 R ]");
            this.pdf.addObject("  /Type /Page\n" +
                    "  /Parent 2 0 R\n" +
                    "  /Resources <<\n" +
                    "    /Font <<\n" +
                    "      /" + "F1"
                    + " 4 0 R \n" +
                    "    >>\n" +
                    "  >>\n" +
                    "  /Contents 5 0 R");
            this.pdf.addObject("  /Type /Font\n" +
                    "  /Subtype /Type1\n" +
                    "  /BaseFont /" + "Times-Roman");
            // Every operator negates y, so the content is shifted up by the sum of the two y
            // bounds, mirroring it back into the box: with bounds 20 and 140 the shift is 160,
            // taking y 20 to 140 and y 140 to 20.
            final float finalHeight = bnds[3] + bnds[1];
            // translate up to set origin at top
            this.drawBuffer.insert(0, "1 0 0 1 0 " + (finalHeight) + " cm\n");
            this.pdf.addObjectStream(this.drawBuffer);

            this.pdf.end();
            this.out.write(this.pdf.getContent());
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void save() {
        // q and Q save and restore the PDF graphics state, including the current matrix, and the
        // bounds tracker is pushed and popped in step.
        line(this.drawBuffer, "q");
        this.bounds.save();
    }

    @Override
    public void restore() {
        line(this.drawBuffer, "Q");
        this.bounds.restore();
    }

    @Override
    public void transform(final float m11, final float m21, final float m12, final float m22, final float m13,
            final float m23) {
        // Because y is negated, the matrix is conjugated by that flip: both off-diagonal terms and
        // the y offset change sign, while the tracker gets the original values.
        line(this.drawBuffer, m11, -m21, -m12, m22, m13, -m23, "cm");
        this.bounds.transform(m11, m21, m12, m22, m13, m23);
    }

    @Override
    public void beginPath() {
        this.path.setLength(0);
        line(this.path, "n");
        this.x0 = this.y0 = 0;
        this.bounds.beginPath();
    }

    @Override
    public void moveTo(final float x, final float y) {
        line(this.path, x, -y, "m");
        this.x0 = x;
        this.y0 = y;
        this.bounds.moveTo(x, y);
    }

    @Override
    public void lineTo(final float x, final float y) {
        line(this.path, x, -y, "l");
        this.x0 = x;
        this.y0 = y;
        this.bounds.lineTo(x, y);
    }

    /**
     * Rounds the corner at x1, y1 between the current point and x2, y2 with radius r, drawing a
     * line to the first tangent point and a cubic to the second. If either neighbour coincides
     * with the corner, or the legs are colinear, it draws a plain line to the corner instead.
     */
    @Override
    public void arcTo(final float x1, final float y1, final float x2, final float y2, final float r) {
        // fast return if same as last points
        float ax = this.x0 - x1;
        float ay = this.y0 - y1;
        float bx = x2 - x1;
        float by = y2 - y1;
        final float alen = (float) Math.sqrt(ax * ax + ay * ay);
        if (alen == 0) { // same as last point
            lineTo(x1, y1); // lineTo compute bounds
            return;
        }
        final float blen = (float) Math.sqrt(bx * bx + by * by);
        if (blen == 0) { // same as middle point
            lineTo(x1, y1); // lineTo compute bounds
            return;
        }
        // normalize before cross product reduces rounding effect
        ax /= alen;
        ay /= alen;
        bx /= blen;
        by /= blen;
        // perpendicular
        float m1x = -ay;
        float m1y = ax;
        float m2x = -by;
        float m2y = bx;
        // flip to inside
        if (m1x * bx + m1y * by < 0) {
            m1x = -m1x;
            m1y = -m1y;
        }
        if (m2x * ax + m2y * ay < 0) {
            m2x = -m2x;
            m2y = -m2y;
        }
        // cross product
        final float cross = m1x * m2y - m2x * m1y;
        if (cross == 0) { // colinear
            lineTo(x1, y1); // lineTo compute bounds
            return;
        }
        // points
        final float k = r / cross;
        m1x *= k;
        m1y *= k;
        m2x *= k;
        m2y *= k;
        final float t = ax * (m2y - m1y) + ay * (m1x - m2x);
        final float c1x = x1 + t * ax;
        final float c1y = y1 + t * ay;
        final float c2x = x1 + t * bx;
        final float c2y = y1 + t * by;

        // Each control point lies t·(1−0.5522847498) from the corner along its leg, about 0.9 in
        // the example above.
        final float cx = t * (1 - 0.5522847498f);
        final float c1cx = x1 + ax * cx;
        final float c1cy = y1 + ay * cx;
        final float c2cx = x1 + bx * cx;
        final float c2cy = y1 + by * cx;

        lineTo(c1x, c1y); // lineTo compute bounds
        cubicTo(c1cx, c1cy, c2cx, c2cy, c2x, c2y); // cubicTo compute bounds

        this.x0 = c2x;
        this.y0 = c2y;
    }

    @Override
    public void arc(final float x, final float y, final float a, final float b, final float t1, final float sweep) {
        final float t2 = t1 + sweep;
        final float x1 = (float) (x + a * Math.cos(t1));
        final float y1 = (float) (y + b * Math.sin(t1));
        final float x2 = (float) (x + a * Math.cos(t2));
        final float y2 = (float) (y + b * Math.sin(t2));
        // only full ellipses are drawn
        if (Math.abs(sweep) >= Math.PI * 2) {
            // Right after beginPath the path holds only the n line, so a connecting line is drawn
            // only when a point already exists.
            if (this.path.length() > "n\n".length()) { // a point after beginPath's "n"
                lineTo(x1, y1);
            }
            // PathBuilder gets this gc and the ellipse's bounding box, 2a wide and 2b high; the
            // subpath then restarts at the start point, and x0, y0 take the end point.
            PathBuilder.ellipse(this, x - a, y - b, 2 * a, 2 * b);
            moveTo(x1, y1);
            this.x0 = x2;
            this.y0 = y2;
            return;
        }
    }

    @Override
    public void cubicTo(final float x1, final float y1, final float x2, final float y2, final float x3,
            final float y3) {
        line(this.path, x1, -y1, x2, -y2, x3, -y3, "c");
        this.x0 = x3;
        this.y0 = y3;
        this.bounds.cubicTo(x1, y1, x2, y2, x3, y3);
    }

    @Override
    public void quadTo(final float x1, final float y1, final float x2, final float y2) {
        // Raises the quadratic to a cubic: each control point lies two thirds of the way from an
        // end point toward x1, y1. From x 0 through control 3 to 6, the cubic controls are 2 and
        // 4.
        final float mx1 = 2f * x1 / 3f;
        final float my1 = 2f * y1 / 3f;
        cubicTo(mx1 + this.x0 / 3f, my1 + this.y0 / 3f, mx1 + x2 / 3f, my1 + y2 / 3f, x2, y2);
    }

    @Override
    public void closePath() {
        line(this.path, "h");
        this.bounds.closePath();
    }

    @Override
    public void opacity(final float opacity) {
    }

    @Override
    public void clip() {
        // The path is written out and made the clip with W; n ends it without painting it.
        flushPath();
        line(this.drawBuffer, "W n");
        this.bounds.clip();
    }

    @Override
    public void fill(final int color, final int rule) {
        // Each 0..255 channel is scaled to 0..1 as PDF expects, so 51 becomes 0.2. The colour is
        // set before the path, since no other operator may stand inside a path object.
        line(this.drawBuffer, Colors.getRed(color) / 255f, Colors.getGreen(color) / 255f,
                Colors.getBlue(color) / 255f, "rg");
        flushPath();
        // Any other rule selects nonzero winding.
        if (rule == FILL_RULE_EVEN_ODD) {
            line(this.drawBuffer, "f*");
        } else {
            line(this.drawBuffer, "f");
        }
        this.bounds.fill(color, rule);
    }

    @Override
    public void fillLinearGradient(final int color1, final float p1x, final float p1y, final int color2,
            final float p2x, final float p2y) {
        this.bounds.fillLinearGradient(color1, p1x, p1y, color2, p2x, p2y);
    }

    @Override
    public void stroke(final int color, final StrokeAttrs stroke) {
        // RG sets the stroking colour, where fill's rg sets the non-stroking one, with the same
        // scaling to 0..1.
        line(this.drawBuffer, Colors.getRed(color) / 255f, Colors.getGreen(color) / 255f,
                Colors.getBlue(color) / 255f, "RG");
        flushPath();
        line(this.drawBuffer, "S");
        this.bounds.stroke(color, stroke);
    }

    @Override
    public void text(final String text, float x, float y, final int color, final int halign, final int valign,
            final float maxWidth, final TextAttrs attrs) {
        this.bounds.text(text, x, y, color, halign, valign, maxWidth, attrs);

        // Any halign other than left or center counts as right; centring text 40 wide moves x left
        // by 20.
        switch (halign) {
            case H_ALIGN_LEFT: // left
            break;
            case H_ALIGN_CENTER: // center
                x -= this.textMetric.getStringWidth(attrs, text) / 2;
            break;
            default: // right
                x -= this.textMetric.getStringWidth(attrs, text);
        }

        // Drawing y grows downward, so adding the ascent lowers the baseline until the text's top
        // sits at y; an unknown valign keeps the baseline.
        switch (valign) {
            case V_ALIGN_TOP: // top
                y += this.textMetric.getAscent(attrs);
            break;
            case V_ALIGN_CENTER: // middle
                y += (this.textMetric.getAscent(attrs) - this.textMetric.getDescent(attrs)) / 2;
            break;
            case V_ALIGN_BOTTOM: // bottom
                y -= this.textMetric.getDescent(attrs);
            break;
            default: // baseline
        }

        // TD moves to the anchor with y negated, and the text is always set in F1, the Times-Roman
        // object added in end, at attrs.fontHeight.
        line(this.drawBuffer, "BT");
        line(this.drawBuffer, Colors.getRed(color) / 255f, Colors.getGreen(color) / 255f,
                Colors.getBlue(color) / 255f, "rg");
        line(this.drawBuffer, x, -y, "TD");
        line(this.drawBuffer, "/" + "F1", attrs.fontHeight,
                "Tf");
        // escape PDF string delimiters
        final String escaped = String.valueOf(text).replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        line(this.drawBuffer, "(" + escaped + ")", "Tj");
        line(this.drawBuffer, "ET");
    }

    @Override
    public void image(final String address, final float x, final float y, final int hAlign, final int vAlign) {
        this.bounds.image(address, x, y, hAlign, vAlign);
    }

    public static void main(final String[] args) throws IOException {
        final TextAttrs attrs = new TextAttrs("Times New Roman", 12f);
        try (final OutputStream baos = Files.newOutputStream(
                Paths.get("E:/dev/SystemCockpit/project2016x/CATJWidgetToolkit.tst/FunctionTests/InputData/images/pdf/dev/helloWorld.pdf"))) {
            final PdfGc gc = new PdfGc(baos, null);
            gc.beginPath();
            gc.rect(20, 20, 120, 120);
            gc.fill(0xff);

            gc.stroke(0xff0000, StrokeAttrs.ROUND_BOLD);
            gc.text("Hello, world!", 70, 70, 0x00FF00, 1, 1, -1,
                    attrs);
            gc.end();
        }
    }

}
