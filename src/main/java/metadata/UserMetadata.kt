/*
 * Holds per-session user metadata; userId pairs the id with a pending-write mark that change
 * atomically together, starting null and unmarked.
 */
package metadata

import concurrency.CrashlyticsWorkers

import java.util.concurrent.atomic.AtomicMarkableReference

import persistence.MetadataStore

/** The user's metadata in session [sessionId]: [userId] stays marked until [store] has it. */
class UserMetadata(
    @JvmField val sessionId: String,
    @JvmField val store: MetadataStore,
    @JvmField val workers: CrashlyticsWorkers,
) {
    @JvmField val userId = AtomicMarkableReference<String?>(null, false)
}
