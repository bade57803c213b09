/*
 * Builds the React Native host from the autolinked packages plus RNXrayModulePackage, loading the
 * JS bundle path chosen by OtaHotUpdate. On startup it wipes OTA update preferences whenever the
 * stored native build marker differs, then starts keep-alive and React Native.
 */
package com.zalvavia.network

import android.app.Application
import android.util.Log
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.ReactNativeHost
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.otahotupdate.OtaHotUpdate

class MainApplication : Application(), ReactApplication {
  override val reactNativeHost: ReactNativeHost
      get() = super.reactNativeHost

  override val reactHost: ReactHost by lazy {
    val packages = PackageList(this).packages.apply { add(RNXrayModulePackage()) }
    // This is evaluated lazily on first access, after onCreate may have cleared the OTA
    // preferences.
    val bundle = OtaHotUpdate.bundleJS(applicationContext)
    Log.i("ZalvaviaOTA", "Loading JavaScript bundle: $bundle")
    getDefaultReactHost(
        applicationContext,
        packages,
        jsBundleFilePath = bundle,
        exceptionHandler = { error ->
          Log.e("ZalvaviaOTA", "JavaScript bundle failed to initialize", error)
          throw error
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    val contract = getSharedPreferences("zalvavia.ota.contract", MODE_PRIVATE)
    // On a first run or a changed marker, stale hot-update state is cleared before any bundle is
    // chosen. check throws if either commit fails.
    if (contract.getString("nativeBuild", null) != "v1:88") {
      check(getSharedPreferences("HOT-UPDATE-REACT_NATIVE", MODE_PRIVATE).edit().clear().commit())
      check(contract.edit().putString("nativeBuild", "v1:88").commit())
    }
    BackgroundProtectionManager.ensureKeepAlive(this)
    ReactNativeApplicationEntryPoint.loadReactNative(this)
  }
}
