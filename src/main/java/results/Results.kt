/*
 * Declares a lambda-friendly results listener and a relay that holds one.
 */
package results

/** Told of results; the caller implements it. */
fun interface ResultListener {
    fun onResults(results: List<*>)
}

/** Passes results on to [listener]. */
class ResultRelay(@JvmField val listener: ResultListener)
