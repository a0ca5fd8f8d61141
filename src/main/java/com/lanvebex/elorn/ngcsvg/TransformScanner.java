/*
 * Parses SVG transform lists such as "translate(10) rotate(45 5 5)" with one Scanner and applies
 * each operation in turn. The operations go either directly to a Gc or, composed one after
 * another, onto a six-value matrix that starts as the identity. Both interpret methods run the
 * same loop: read an identifier, expect an opening parenthesis, read the numbers, then require a
 * closing parenthesis. Angles are given in degrees and converted to radians. Each call resets the
 * single scanner field, so an instance parses one string at a time, and a parse problem prints a
 * message and stops with the earlier operations kept.
 */
package com.lanvebex.elorn.ngcsvg;

import com.lanvebex.elorn.geometry.Transformation;
import com.lanvebex.elorn.ngc.Gc;

/**
 * Extracts transform material.
 * 
 */
public class TransformScanner {
	public static final String PATH_OP = "MmLlHhVvCcSsQqTtZzAa";
	public static final String SEPARATORS = " \t\r\n,";

	public static final String TRANSLATE = "translate";
	public static final String ROTATE = "rotate";
	public static final String SCALE = "scale";
	public static final String MATRIX = "matrix";
	public static final String SKEWX = "skewX";
	public static final String SKEWY = "skewY";

	protected Scanner scan;

	public TransformScanner() {
		this.scan = new Scanner(SEPARATORS, "");
	}

	/**
	 * Applies a transform list directly to the {@link Gc}.
	 * 
	 * @param transform
	 *            transformation operator (from attribute <code>transform</code>)
	 * @param gc
	 *            graphics context.
	 */
	public void interpret(String transform, Gc gc) {
		try {
			this.scan.reset(transform);

			this.scan.acceptAll(this.scan.whitespaces);
			while (this.scan.hasNext()) {
				// nextIdentifier throws NumberFormatException when no letters are present, and the
				// catch below prints it and ends the parse.
				String op = this.nextIdentifier();
				this.scan.acceptAll(this.scan.whitespaces);

				// An identifier that isn't followed by "(" is skipped with no effect.
				if (this.scan.accept("(")) {
					if (TRANSLATE.equals(op)) {
						// With a single argument, translate(x) uses y = 0.
						float x = this.scan.nextFloat(), y = 0f;
						this.scan.acceptAll(this.scan.whitespaces);
						if (!this.scan.match(")"))
							y = this.scan.nextFloat();

						gc.translate(x, y);
					} else if (SCALE.equals(op)) {
						float x, y;
						// With a single argument the scale is uniform.
						x = y = this.scan.nextFloat();
						this.scan.acceptAll(this.scan.whitespaces);
						if (!this.scan.match(")"))
							y = this.scan.nextFloat();

						gc.scale(x, y);
					} else if (ROTATE.equals(op)) {
						float a = this.scan.nextFloat(), x = 0f, y = 0f;
						this.scan.acceptAll(this.scan.whitespaces);

						if (!this.scan.match(")")) {
							x = this.scan.nextFloat();

							if (!this.scan.match(")"))
								y = this.scan.nextFloat();

							// Rotation about the center (x, y): move the center to the origin of
							// the current frame, rotate, then move back, so rotate(90 10 0) turns
							// about the point (10, 0).
							gc.translate(x, y);
							gc.rotate(a * Math.PI / 180d);
							gc.translate(-x, -y);

						} else {
							gc.rotate((a) * Math.PI / 180d);
						}
					} else if (MATRIX.equals(op)) {
						// The six values are read, left to right, in SVG matrix(a b c d e f)
						// order.
						gc.transform(this.scan.nextFloat(), this.scan.nextFloat(), this.scan.nextFloat(), this.scan.nextFloat(),
								this.scan.nextFloat(), this.scan.nextFloat());
					} else if (SKEWX.equals(op)) {
						float a = this.scan.nextFloat();
						// skewX puts tan(angle) in the third slot, so skewX(45) shifts x by 1 for
						// each unit of y.
						gc.transform(1f, 0f, (float) Math.tan(a * Math.PI/180d), 1f, 0f, 0f);
					} else if (SKEWY.equals(op)) {
						float a = this.scan.nextFloat();
						gc.transform(1f, (float) Math.tan(a * Math.PI/180d), 0f, 1f, 0f, 0f);
					} else {
						// An unknown operation stops the parse; earlier operations stay applied to
						// gc.
						System.err.println("Not implemented " + op + " in " + transform);
						return;
					}

					// A missing ")" also stops the parse, for example when extra arguments are
					// present.
					if (!this.scan.accept(")")) {
						System.err.println("Parse error in transform: " + transform);
						return;
					}
				}

				this.scan.acceptAll(this.scan.whitespaces);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Composes a transform list into a matrix.
	 * 
	 * @param transform
	 *            transformation operator (from attribute <code>transform</code>)
	 * @return a 6-sized float array.
	 */
	public float[] interpret(String transform) {
		// Starts from the identity, so an empty or unparsable string returns the identity matrix.
		float [] M = Transformation.createIdentity();
		try {
			this.scan.reset(transform);

			this.scan.acceptAll(this.scan.whitespaces);
			while (this.scan.hasNext()) {
				String op = this.nextIdentifier();
				this.scan.acceptAll(this.scan.whitespaces);

				if (this.scan.accept("(")) {
					if (TRANSLATE.equals(op)) {
						float x = this.scan.nextFloat(), y = 0f;
						this.scan.acceptAll(this.scan.whitespaces);
						if (!this.scan.match(")"))
							y = this.scan.nextFloat();

						// Each compose call writes its result back into M, building up the
						// operations from left to right, as in the Gc variant.
						Transformation.composeTranslation(M, x, y, M);
					} else if (SCALE.equals(op)) {
						float x, y;
						x = y = this.scan.nextFloat();
						this.scan.acceptAll(this.scan.whitespaces);
						if (!this.scan.match(")"))
							y = this.scan.nextFloat();

						Transformation.composeScale(M, x, y, M);
					} else if (ROTATE.equals(op)) {
						float a = this.scan.nextFloat(), x = 0f, y = 0f;
						this.scan.acceptAll(this.scan.whitespaces);

						if (!this.scan.match(")")) {
							x = this.scan.nextFloat();

							if (!this.scan.match(")"))
								y = this.scan.nextFloat();

							Transformation.composeTranslation(M, x, y, M);
							Transformation.composeRotation(M, (a) * Math.PI / 180d, M);
							Transformation.composeTranslation(M, -x, -y, M);

						} else {
							Transformation.composeRotation(M, (a) * Math.PI / 180d, M);
						}
					} else if (MATRIX.equals(op)) {
						float m00 = this.scan.nextFloat(), m01 = this.scan.nextFloat(),
								m10 = this.scan.nextFloat(), m11 = this.scan.nextFloat(),
								txx = this.scan.nextFloat(), tyy = this.scan.nextFloat();
						Transformation.compose(M, new float[]{m00,m01,m10,m11,txx,tyy}, M);
						
					} else if (SKEWX.equals(op)) {
						float a = this.scan.nextFloat();
						Transformation.compose(M, new float[]{1f, 0f, (float) Math.tan(a * Math.PI/180d), 1f, 0f, 0f}, M);
					} else if (SKEWY.equals(op)) {
						float a = this.scan.nextFloat();
						Transformation.compose(M, new float[]{1f, (float) Math.tan(a * Math.PI/180d), 0f, 1f, 0f, 0f}, M);
					} else {
						System.err.println("Not implemented " + op + " in " + transform);
						// Returns the matrix composed so far.
						return M;
					}

					if (!this.scan.accept(")")) {
						System.err.println("Parse error in transform: " + transform);
						return M;
					}
				}

				this.scan.acceptAll(this.scan.whitespaces);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		return M;
	}

	protected String nextIdentifier() {
		// Returns the run of letters consumed from the current position; an empty run is treated
		// as an error.
		int offset = this.scan.getPosition();
		this.scan.acceptAllLetters();
		if (offset == this.scan.getPosition())
			throw new NumberFormatException("No identifier here");
		return this.scan.getString().substring(offset, this.scan.getPosition());
	}
}
