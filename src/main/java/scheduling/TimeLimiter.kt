package scheduling

import launching.WorkLauncher

/** Stops work through [launcher] once its time limit is reached. */
class TimeLimiter(@JvmField val launcher: WorkLauncher)
