// Stand-in for the Facebook SDK's view metadata observer: there is no ad matching here, so the
// observer only keeps the views handed to it.
package com.facebook.appevents.aam

import android.view.View

class MetadataViewObserver {
    @JvmField val views = ArrayList<View>()

    companion object {
        @JvmStatic
        fun observe(view: View, observer: MetadataViewObserver) {
            observer.views.add(view)
        }
    }
}
