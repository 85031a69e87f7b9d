/*
 * Declares a lambda-friendly value callback and a holder that carries one.
 */
package callbacks

/** Told of a value; the caller implements it. */
fun interface SuccessCallback {
    fun onSuccess(value: Any?)
}

/** Holds the [callback] a value goes to. */
class CallbackHolder(@JvmField val callback: SuccessCallback)
