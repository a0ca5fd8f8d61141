/*
 * Keeps the current transform and opacity in fields. save pushes six transform values and one
 * opacity onto two growable stacks, restore pops them in reverse, transform post-multiplies the
 * current matrix, and opacity multiplies then clamps.
 */
package com.lanvebex.elorn.ngc.impl;

/**
 * Partial default implementation that implements opacity and transformations (save/restore, translate, scale,
 * transform). This is achieved by storing the current transformation and opacity in the class members.
 */
public abstract class GcBaseImplState extends GcBaseImplImgRes {

	/**
	 * Starts as the identity; the six values compose in the same order as transform's arguments.
	 */
	protected float[] currentTransform = {
			1, 0,
			0, 1,
			0, 0
	};

	protected float[] savedtransforms = new float[30];
	protected int savedtransformsPtr = 0;

	protected float currentOpacity = 1.0f;

	protected float[] savedOpacities = new float[5];
	protected int savedOpacityPtr = 0;


	/**
	 * Returns a six-element copy, so callers cannot change the stored transform through it.
	 */
	public float[] getCurrentTransform() {
		float[] ret = new float[6];

		System.arraycopy(currentTransform, 0, ret, 0, 6);

		return ret;
	}

	@Override
	public void save() {
		// Doubles the stack when fewer than six slots remain: 30 slots hold five saves, and the
		// sixth save grows the stack to 60.
		if ((savedtransforms.length - savedtransformsPtr) < 6) {
			float[] tmp = new float[savedtransforms.length * 2];

			System.arraycopy(savedtransforms, 0, tmp, 0, savedtransformsPtr);

			savedtransforms = tmp;
		}
		for (int i = 0; i < 6;) {
			savedtransforms[savedtransformsPtr++] = currentTransform[i++];
		}

		if ((savedOpacities.length - savedOpacityPtr) < 1) {
			float[] tmp = new float[savedOpacities.length * 2];

			System.arraycopy(savedOpacities, 0, tmp, 0, savedOpacities.length);

			savedOpacities = tmp;
		}
		savedOpacities[savedOpacityPtr++] = currentOpacity;
	}

	@Override
	public void restore() {
		// Pops in the reverse order of save; each restore needs an earlier save, or the pointer
		// goes below zero and indexing throws ArrayIndexOutOfBoundsException.
		for (int i = 6; i > 0;) {
			currentTransform[--i] = savedtransforms[--savedtransformsPtr];
		}
		currentOpacity = savedOpacities[--savedOpacityPtr];
	}

	@Override
	public void opacity(float op) {
		// Multiplies rather than replaces, so applying 0.5 twice gives 0.25; a negative factor
		// clamps to 0.
		currentOpacity *= op;
		if (currentOpacity > 1.0f) {
			currentOpacity = 1.0f;
		} else if (currentOpacity < 0.0f) {
			currentOpacity = 0.0f;
		}
	}

	@Override
	public void transform(float sx, float shx, float shy, float sy, float tx, float ty) {

		float a = currentTransform[0];
		float b = currentTransform[1];
		float c = currentTransform[2];
		float d = currentTransform[3];
		float f = currentTransform[4];
		float g = currentTransform[5];


		// The new matrix is current × given. Starting from a translation of (10, 0), scale(2, 2)
		// followed by translate(5, 0) gives element 4 = 2·5 + 10 = 20.
		currentTransform[0] = a * sx + c * shx;
		currentTransform[1] = b * sx + d * shx;

		currentTransform[2] = a * shy + c * sy;
		currentTransform[3] = b * shy + d * sy;

		currentTransform[4] = a * tx + c * ty + f;
		currentTransform[5] = b * tx + d * ty + g;
	}
}
