/*
 * Declares a single-method callback, usable as a lambda, for typefaces.
 */
package app.tasks

import android.graphics.Typeface

/** Told that a typeface is ready; the caller implements it. */
fun interface TypefaceCallback {
    fun onTypefaceReady(typeface: Typeface)
}
