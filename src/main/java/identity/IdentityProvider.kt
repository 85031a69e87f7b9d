/*
 * Makes one random UUID when first used and always returns it.
 */
package identity

import java.util.UUID

/** Gives this process its one identity. */
object IdentityProvider {
    private val identity = UUID.randomUUID().toString()

    fun current() = identity
}
