/*
 * Writes a pending user id through the metadata store: run() reads the marked id and clears its
 * mark inside one lock, then writes outside the lock. Kinds other than 22 do nothing.
 */
package app.tasks

import metadata.UserMetadata

/** Runs one of the background tasks, chosen by [taskKind], on [target]. */
class BackgroundTask(
    @JvmField val target: Any?,
    @JvmField val taskKind: Int,
) : Runnable {

    override fun run() {
        when (taskKind) {
            // The user id marked by TaskRunnable's kind 26 is taken and unmarked under the same
            // lock, then written through the store.
            22 -> {
                val metadata = target as UserMetadata
                val userId = metadata.userId
                val value: String?
                synchronized(userId) {
                    // Unmarked means nothing is pending, so a second run writes nothing.
                    if (!userId.isMarked) {
                        return
                    }
                    value = userId.reference
                    userId.set(value, false)
                }
                metadata.store.writeUserId(metadata.sessionId, value)
            }
        }
    }
}
