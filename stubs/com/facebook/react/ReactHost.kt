// Stand-in for React Native's application side (ReactApplication, ReactNativeHost, ReactHost,
// ReactNativeApplicationEntryPoint). React Native's core is native code that no JVM runs; this
// host only builds the native modules from the packages the app gives it and keeps the context
// through which they reach the current activity. It runs no JavaScript.
package com.facebook.react

import android.content.Context
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
    get() = throw UnsupportedOperationException("The old architecture's host is not used: see reactHost")

  val reactHost: ReactHost
}

/** The old architecture's host; only its type is used. */
abstract class ReactNativeHost

class ReactHost(
    context: Context,
    packages: List<ReactPackage>,
    val jsBundleFilePath: String?,
    exceptionHandler: (Exception) -> Unit,
) {
  val currentReactContext = ReactApplicationContext(context)

  init {
    try {
      currentReactContext.setNativeModules(packages.flatMap { it.createNativeModules(currentReactContext) })
    } catch (e: Exception) {
      exceptionHandler(e)
    }
  }

  /** Invalidates every native module, as React Native does when its host is destroyed. */
  fun destroy() = currentReactContext.destroy()
}

object ReactNativeApplicationEntryPoint {
  /** React Native loads its native libraries here; the stand-in only turns the new architecture on. */
  fun loadReactNative(context: Context) = DefaultNewArchitectureEntryPoint.load()
}
