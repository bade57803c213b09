// Stand-in for React Native's defaults (DefaultReactHost, DefaultNewArchitectureEntryPoint,
// DefaultReactActivityDelegate): only the members that the app calls.
package com.facebook.react.defaults

import android.content.Context
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

object DefaultReactHost {
  fun getDefaultReactHost(
      context: Context,
      packageList: List<ReactPackage>,
      jsBundleFilePath: String? = null,
      exceptionHandler: (Exception) -> Unit = { throw it },
  ): ReactHost = ReactHost(context, packageList, jsBundleFilePath, exceptionHandler)
}

object DefaultNewArchitectureEntryPoint {
  var fabricEnabled = false
    private set

  /**
   * Only sets the flag, where React Native's load also loads the app's native libraries.
   */
  fun load() {
    fabricEnabled = true
  }
}

class DefaultReactActivityDelegate(
    activity: ReactActivity,
    mainComponentName: String,
    val fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)
