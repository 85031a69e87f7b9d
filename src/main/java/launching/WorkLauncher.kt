/*
 * Records, under the launcher's lock, the latest stop reason per token; a repeated token
 * overwrites its reason.
 */
package launching

import work.StartStopToken

/** Stops work, keeping each token's stop reason in [stopReasons]. */
class WorkLauncher {
    @JvmField val stopReasons = HashMap<StartStopToken, Int>()

    @Synchronized
    fun stopWork(token: StartStopToken, reason: Int) {
        stopReasons[token] = reason
    }
}
