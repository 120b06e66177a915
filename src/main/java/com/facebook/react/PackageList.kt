/*
 * Each read of packages builds a fresh list holding a new MainReactPackage, so no caller shares
 * another's list or package instance.
 */
package com.facebook.react

import com.facebook.react.shell.MainReactPackage

/**
 * The autolinked package list. React Native's autolinking generates it from node_modules; with no
 * native dependency linked, it holds React Native's core package alone.
 */
class PackageList(reactNativeHost: ReactNativeHost) {
    val packages: ArrayList<ReactPackage>
        get() = arrayListOf(MainReactPackage())
}
