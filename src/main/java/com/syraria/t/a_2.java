/*
 * Declares an empty final class whose private constructor prevents instantiation.
 */
package com.syraria.t;

public final class a_2 {
    private a_2() {
    }
}
