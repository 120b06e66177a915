// Stand-in for React Native's native libraries, which can't load on this machine: Robolectric
// shadows for the JNI entry points that the jobs reach (robolectric.properties lists them).
package com.ixvevo.stubs

import android.content.Context
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Maps no library and loads none; it remembers what it was asked for. */
@Implements(SoLoader::class)
class ShadowSoLoader {
    companion object {
        var mapping: ExternalSoMapping? = null
        val loaded = mutableListOf<String>()

        @JvmStatic
        @Implementation
        fun init(context: Context, externalSoMapping: ExternalSoMapping) {
            mapping = externalSoMapping
        }

        /**
         * Records the name and always returns true; SoLoader loads the library and throws when it
         * can't.
         */
        @JvmStatic
        @Implementation
        fun loadLibrary(shortName: String): Boolean = loaded.add(shortName)
    }
}

@Implements(Arguments::class)
class ShadowArguments {
    companion object {
        /**
         * Returns a JavaOnlyArray; Arguments gives a native WritableNativeArray.
         */
        @JvmStatic
        @Implementation
        fun createArray(): WritableArray = JavaOnlyArray()

        @JvmStatic
        @Implementation
        fun createMap(): WritableMap = JavaOnlyMap()
    }
}
