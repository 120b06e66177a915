/*
 * Sets up the application for the React Native host: it supplies the package list, the JS entry
 * module and the engine settings, and prepares native libraries at startup.
 */
package com.ixvevo

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.ixvevo.push.FirebasePushPackage

class MainApplication : Application(), ReactApplication {
  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        // PackageList supplies the autolinked packages, and the three local packages are appended
        // so their modules, including the Drive and file-opener bridges, are visible to
        // JavaScript.
        override fun getPackages(): List<ReactPackage> =
            PackageList(this).packages.apply {
              add(FirebasePushPackage())
              add(DriveUploaderPackage())
              add(FileOpenerPackage())
            }

        override fun getJSMainModuleName(): String = "index"

        // With developer support off, the app runs the JavaScript bundle packaged with it.
        override fun getUseDeveloperSupport(): Boolean = false

        override val isNewArchEnabled: Boolean = true
        override val isHermesEnabled: Boolean = true
      }

  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // SoLoader must be initialised before the new-architecture entry point loads its native
    // libraries, so these two calls must stay in this order.
    SoLoader.init(this, OpenSourceMergedSoMapping)
    DefaultNewArchitectureEntryPoint.load()
  }
}
