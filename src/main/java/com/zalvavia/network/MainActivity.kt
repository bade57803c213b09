/*
 * Hosts the React Native component "ZalvaviaNetwork" with the default delegate and Fabric flag. It
 * shows the boot splash before the activity is created.
 */
package com.zalvavia.network

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.zoontek.rnbootsplash.RNBootSplash

class MainActivity : ReactActivity() {
  override fun getMainComponentName(): String = "ZalvaviaNetwork"
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)
  /**
   * Passing null to super.onCreate discards saved state, so React Native screens are not restored
   * from a previous instance.
   */
  override fun onCreate(savedInstanceState: Bundle?) { RNBootSplash.init(this, R.style.BootTheme); super.onCreate(null) }
}
