package com.telmemex.isuper.quickcontrol.bean;

/**
 * A complex number for MusicPlayerView's FFT. cc multiplies, cut subtracts, sum adds; each returns
 * a new Complex.
 */
public class Complex {
	public double real;
	public double image;

	public Complex() {
		this.real = 0;
		this.image = 0;
	}

	public Complex(double real) {
		this.real = real;
		this.image = 0;
	}

	public Complex(double real, double image) {
		this.real = real;
		this.image = image;
	}

	public Complex cc(Complex c) {
		// (a+bi)(c+di) = (ac−bd) + (ad+bc)i. For example, (1+2i)(3+4i) = −5+10i.
		return new Complex(real * c.real - image * c.image, real * c.image + image * c.real);
	}

	public Complex cut(Complex c) {
		return new Complex(real - c.real, image - c.image);
	}

	public Complex sum(Complex c) {
		return new Complex(real + c.real, image + c.image);
	}

	/** The magnitude, cut to an int. */
	public int getIntValue() {
		// Truncated toward zero: 3+4i gives 5, and 1+1i gives 1.
		return (int) Math.sqrt(real * real + image * image);
	}
}
