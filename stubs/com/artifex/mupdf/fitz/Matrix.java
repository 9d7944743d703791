/*
 * Stand-in for MuPDF's com.artifex.mupdf.fitz.Matrix: the transform a page is drawn with, as
 * [a b c d e f]. Only the members that the project calls are here.
 */
package com.artifex.mupdf.fitz;

public class Matrix {

	public float a;
	public float b;
	public float c;
	public float d;
	public float e;
	public float f;

	public Matrix(final float a, final float b, final float c, final float d, final float e, final float f) {
		this.a = a;
		this.b = b;
		this.c = c;
		this.d = d;
		this.e = e;
		this.f = f;
	}

	/** @return a matrix that scales both axes by s */
	public static Matrix Scale(final float s) {
		return new Matrix(s, 0, 0, s, 0, 0);
	}
}
