/*
 * Starts with no preferences handle; it stays null until one is assigned.
 */
package perfcache

import android.content.SharedPreferences

/** Caches performance settings in [sharedPref]. */
class DeviceCacheManager {
    @JvmField var sharedPref: SharedPreferences? = null
}
