/*
 * Holds three final values of any types, fixed at construction; toString gives, for example,
 * Triplet{1 a null}.
 */
package com.talsarex.android.majorforms.util;

/** Three values, like android.util.Pair. */
public class Triplet<A, B, C> {
	public final A first;
	public final B second;
	public final C third;

	public Triplet(A first, B second, C third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	@Override
	public String toString() {
		return "Triplet{" + first + " " + second + " " + third + "}";
	}
}
