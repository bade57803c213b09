/*
 * Registers the VPN bridge with React Native. Each createNativeModules call builds a new
 * RNXrayModule for the given context, and no view managers are supplied.
 */
package com.zalvavia.network

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

import java.util.ArrayList

class RNXrayModulePackage : ReactPackage {
    override fun getModule(name: String?, reactContext: ReactApplicationContext): NativeModule? {
      // Falls back to the default ReactPackage lookup.
      return super.getModule(name, reactContext)
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>?> {
      return mutableListOf<ViewManager<*, *>?>()
    }

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
      val modules: MutableList<NativeModule> = ArrayList()
      modules.add(RNXrayModule(reactContext))
      return modules
    }
}
