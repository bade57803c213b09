/*
 * Robolectric tests of the application and main activity. onCreate keeps the hot update store
 * while the recorded native build matches; otherwise it wipes the store and records the current
 * build. The activity starts the React host with the module registered.
 */
package com.zalvavia.network

import android.app.NotificationManager
import android.content.Context.MODE_PRIVATE
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
  @Test
  fun startWipesTheHotUpdateStoreOnlyForANewNativeBuild() {
    val store = app.getSharedPreferences("HOT-UPDATE-REACT_NATIVE", MODE_PRIVATE)
    val contract = app.getSharedPreferences("zalvavia.ota.contract", MODE_PRIVATE)
    val update = File(app.filesDir, "update.bundle").apply { writeText("") }
    store.edit().putString("PATH", update.path).commit()
    // The recorded build matches here, so the stored PATH survives.
    app.onCreate()
    assertEquals(update.path, store.getString("PATH", null))

    // A different recorded build makes the next onCreate wipe the store, record the current build
    // and load the bundle from assets again.
    contract.edit().putString("nativeBuild", "v1:87").commit()
    app.onCreate()
    assertTrue(store.all.isEmpty())
    assertEquals("v1:88", contract.getString("nativeBuild", null))
    assertEquals("assets://index.android.bundle", app.reactHost.jsBundleFilePath)
    assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("1001"))
  }

  @Test
  fun activityStartsTheHostWithTheXrayModule() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val context = app.reactHost.currentReactContext
    assertEquals("ZalvaviaNetwork", activity.reactActivityDelegate.mainComponentName)
    assertSame(activity, context.currentActivity)
    // The module must be registered under this name on the running host.
    assertTrue(context.getNativeModule("RNXrayModule") is RNXrayModule)
  }
}
