/*
 * Declares an event wrapper and a single-method, lambda-friendly handler.
 */
package eventbus

/** An event carrying its [payload]. */
class Event(@JvmField val payload: Any?)

/** Handles events; the caller implements it. */
fun interface EventHandler {
    fun handle(event: Event)
}
