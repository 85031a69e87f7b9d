package trackingevents

/** A change to [state], seen by the process [identity] at [timeMillis]. */
data class StateChangeEvent(val identity: String, val timeMillis: Long, val state: Any)
