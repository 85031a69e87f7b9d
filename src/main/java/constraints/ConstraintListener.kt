/*
 * Declares a single-method listener, usable as a lambda, for constraint states.
 */
package constraints

/** Told of a constraint's new state; the caller implements it. */
fun interface ConstraintListener {
    fun onConstraintChanged(state: Any?)
}
