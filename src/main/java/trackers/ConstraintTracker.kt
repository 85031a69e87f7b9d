package trackers

/** Tracks a constraint's [currentState]. */
class ConstraintTracker(@JvmField var currentState: Any?)
