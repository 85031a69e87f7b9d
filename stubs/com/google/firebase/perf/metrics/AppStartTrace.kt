// Stand-in for Firebase Performance's app-start trace: there is no performance backend here, so
// its [transport] keeps what it is given.
package com.google.firebase.perf.metrics

import perfmetrics.ApplicationProcessState
import perfmetrics.TraceMetric

class AppStartTrace {
    @JvmField val transport = Transport()

    class Transport {
        @JvmField val logged = ArrayList<Pair<TraceMetric, ApplicationProcessState>>()

        fun log(metric: TraceMetric, state: ApplicationProcessState) {
            // Firebase Performance would send this metric to its backend instead.
            logged.add(metric to state)
        }
    }
}
