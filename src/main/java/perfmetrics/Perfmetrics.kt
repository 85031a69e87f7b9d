/*
 * Defines a process-state enum, a value-equal trace result and a mutable builder whose build
 * copies its current name and duration, empty and zero by default.
 */
package perfmetrics

/** The state the app's process was in while a trace ran. */
enum class ApplicationProcessState {
    FOREGROUND_BACKGROUND,
}

/** A finished trace: its [name] and how long it ran. */
data class TraceMetric(val name: String, val durationUs: Long)

/** Holds a trace's values until [build] makes them a [TraceMetric]. */
class TraceMetricBuilder {
    @JvmField var name = ""
    @JvmField var durationUs = 0L

    fun build() = TraceMetric(name, durationUs)
}
