/*
 * Discards every drawing call by giving each Gc method an empty body. It implements Gc directly
 * rather than extending GcBaseImpl, so it keeps no transform, opacity or path state and needs no
 * ImageResolver.
 */
package com.lanvebex.elorn.ngc.impl;

import com.lanvebex.elorn.ngc.Gc;
import com.lanvebex.elorn.ngc.StrokeAttrs;
import com.lanvebex.elorn.ngc.TextAttrs;

/**
 * Empty implementation of GC, which does nothing.
 */
public class NoneGc implements Gc {

	/**
	 * No stack is kept, so save and restore need not be paired here, unlike in GcBaseImplState.
	 */
	@Override
	public void save() {

	}

	@Override
	public void restore() {

	}

	@Override
	public void transform(float sx, float shx, float shy, float sy, float tx, float ty) {

	}

	@Override
	public void beginPath() {

	}

	@Override
	public void moveTo(float x, float y) {

	}

	@Override
	public void lineTo(float x, float y) {

	}

	@Override
	public void arcTo(float x1, float y1, float x2, float y2, float radius) {

	}

	@Override
	public void arc(float x, float y, float xRadius, float yRadius, float startAngle, float extentAngle) {

	}

	@Override
	public void cubicTo(float cp1x, float cp1y, float cp2x, float cp2y, float x, float y) {

	}

	@Override
	public void quadTo(float cpx, float cpy, float x, float y) {

	}

	@Override
	public void closePath() {

	}

	@Override
	public void opacity(float op) {

	}

	@Override
	public void clip() {

	}

	@Override
	public void fill(int clrValue, int fillRule) {

	}

	@Override
	public void fillLinearGradient(int startColor, float xs, float ys, int endColor, float xe, float ye) {

	}

	@Override
	public void stroke(int clrValue, StrokeAttrs attrs) {

	}

	/**
	 * The body never reads its arguments, so a null string or null attrs cause no error here.
	 */
	@Override
	public void text(String str, float x, float y, int color, int halign, int valign, float maxTextWidth, TextAttrs  attrs) {

	}

	@Override
	public void image(String ref, float x, float y, int halign, int valign) {

	}

	/**
	 * Unlike GcBaseImplImgRes, this overload neither looks up an image size nor falls back to the
	 * simpler overload.
	 */
	@Override
	public void image(String ref, float x, float y, int halign, int valign, float w, float h, int scaling) {

	}

	/**
	 * translate, scale and rotate do not route through transform as they do in GcBaseImpl; each is
	 * its own empty method.
	 */
	@Override
	public void translate(float tx, float ty) {

	}

	@Override
	public void scale(float sx, float sy) {

	}

	@Override
	public void rotate(double angle) {

	}

	@Override
	public void rect(float x, float y, float w, float h) {

	}

	@Override
	public void roundedRect(float x, float y, float w, float h, float r) {

	}

	@Override
	public void text(String str, float x, float y, int color, int halign, TextAttrs  attrs) {
		// Delegates with baseline alignment and a maximum width of 0, the same defaults GcBaseImpl
		// uses; the target is empty, so nothing happens.
		text(str, x, y, color, halign, V_ALIGN_BASELINE, 0, attrs);
	}

	@Override
	public void text(String str, float x, float y, int color, TextAttrs  attrs) {
		text(str, x, y, color, H_ALIGN_LEFT, V_ALIGN_BASELINE, 0, attrs);
	}


	@Override
	public void setObjectId(String id) {

	}
}
