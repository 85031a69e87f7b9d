/*
 * Lists the fragment events told to callbacks; END is the only one.
 */
package navigation

/** What happened to a fragment, as told to a fragment callback. */
enum class FragmentEvent {
    END,
}
