/*
 * Trims and shortens keys, and writes each session's entries as text files in a folder named for
 * the session, one file per entry name, replacing earlier contents.
 */
package persistence

import java.io.File

/** Makes keys and values fit to keep. */
object KeySanitizer {
    /** [value] trimmed and cut to [maxLength] characters. */
    fun sanitize(maxLength: Int, value: String?) = value?.trim()?.take(maxLength)
}

/** Writes each session's metadata as plain text in its folder under [dir]. */
class MetadataStore(@JvmField val dir: File) {
    fun writeUserId(sessionId: String, userId: String?) = write(sessionId, "user-id", userId.orEmpty())

    fun writeRollouts(sessionId: String, rollouts: List<*>) =
        write(sessionId, "rollouts", rollouts.joinToString("\n"))

    private fun write(sessionId: String, name: String, text: String) {
        val file = File(File(dir, sessionId), name)
        // Makes missing folders so a session's first write succeeds.
        file.parentFile.mkdirs()
        file.writeText(text)
    }
}
