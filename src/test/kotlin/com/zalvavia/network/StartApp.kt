package com.zalvavia.network

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app: Robolectric, the host, launches MainActivity, which creates MainApplication from
 * the manifest. Not a test: run it with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test
  fun start() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val host = app.reactHost
    println("Started ${activity.javaClass.name} in ${app.javaClass.name}")
    println("JavaScript bundle: ${host.jsBundleFilePath}")
    println("Main component: ${activity.reactActivityDelegate.mainComponentName}")
    println("Native modules: ${host.currentReactContext.nativeModules.joinToString { it.name }}")
  }
}
