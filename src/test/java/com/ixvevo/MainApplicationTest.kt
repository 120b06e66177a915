/*
 * Checks what MainApplication set up when Robolectric created it, through the SoLoader shadow's
 * records, and the packages and modules the harness gets from its host.
 */
package com.ixvevo

import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.ixvevo.push.FirebasePushPackage
import com.ixvevo.stubs.ShadowSoLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
    @Test
    fun startMapsNativeLibrariesAndLoadsNewArchitecture() {
        // assertSame needs the very mapping object that was passed to SoLoader.init, not merely an
        // equal one.
        assertSame(OpenSourceMergedSoMapping, ShadowSoLoader.mapping)
        assertTrue(DefaultNewArchitectureEntryPoint.bridgelessEnabled)
        assertTrue("react_newarchdefaults" in ShadowSoLoader.loaded)
    }

    @Test
    fun hostListsAutolinkedAndOwnPackagesWithTheirModules() {
        val react = ReactHarness()
        assertEquals(
            listOf(MainReactPackage::class, FirebasePushPackage::class, DriveUploaderPackage::class, FileOpenerPackage::class),
            react.packages.map { it::class })
        // The keys keep package order because associateBy builds an insertion-ordered map;
        // MainReactPackage adds none, since the harness skips it.
        assertEquals(listOf("FirebasePush", "DriveUploader", "FileOpener"), react.modules.keys.toList())
    }
}
