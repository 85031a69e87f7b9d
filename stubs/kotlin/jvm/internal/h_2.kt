// Stand-in: no library has kotlin.jvm.internal.h_2, so any two-argument function is a fragment
// callback.
package kotlin.jvm.internal

typealias h_2 = Function2<*, *, *>
