/*
 * Declares lambda-friendly interfaces for supplying a value and receiving a provider.
 */
package inject

/** Gives a value. */
fun interface Provider {
    fun get(): Any?
}

/** Handed a provider once it is there; the caller implements it. */
fun interface ProviderHandler {
    fun handle(provider: Provider)
}
