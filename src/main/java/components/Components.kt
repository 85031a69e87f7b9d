/*
 * Holds deferred wiring: OptionalProvider starts with a shared provider that returns null, and
 * LazySet queues providers in a list while actualSet is still null.
 */
package components

import inject.Provider
import inject.ProviderHandler

/** A provider whose [delegate] is handed in once; [handler] waits for it until then. */
class OptionalProvider(@JvmField var handler: ProviderHandler?) {
    @Volatile @JvmField var delegate: Provider = EMPTY_PROVIDER

    companion object {
        @JvmField val EMPTY_PROVIDER = Provider { null }
    }
}

/** A set of provided values; [providers] wait until [actualSet] exists. */
class LazySet {
    @JvmField var actualSet: MutableSet<Any?>? = null
    @JvmField val providers = ArrayList<Provider>()
}
