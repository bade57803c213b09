// Stand-in for the react-native-ota-hot-update npm module, whose Android code needs all of React
// Native: its one member that the app calls picks the JavaScript bundle to load.
package com.otahotupdate

import android.content.Context
import java.io.File

object OtaHotUpdate {
  /** The downloaded bundle kept in the hot-update store when its file exists, else the built-in one. */
  fun bundleJS(context: Context): String {
    val path = context.getSharedPreferences("HOT-UPDATE-REACT_NATIVE", Context.MODE_PRIVATE)
        .getString("PATH", null)
    return if (path != null && File(path).isFile) path else "assets://index.android.bundle"
  }
}
