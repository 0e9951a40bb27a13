package com.elrinix.linkapi.api

import com.elrinix.linkapi.api.request.GoxApiClient
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ApiTestApp::class)
class GoxApiRemoteConfigTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val remoteConfig = GoxApiRemoteConfig.getInstance()

    /** Starts remote config with [values] as the stand-in's fetched parameters; returns what it reported. */
    private fun startWith(values: String): Boolean {
        System.setProperty("gox.remoteconfig", tmp.newFile().apply { writeText(values) }.path)
        var reported: Boolean? = null
        remoteConfig.start(RuntimeEnvironment.getApplication()) { reported = it }
        waitUntil { reported != null }
        return reported!!
    }

    private fun nodeNames() = remoteConfig.currentNodeMap!!.values.flatten().map { it.name }

    @Test
    fun goxlocalAppliesOnlyWithHigherVersion() {
        assertEquals(false, startWith("""{"goxlocal":{"version":1,"defaultUrl":"http://127.0.0.1:18081/"}}"""))
        assertEquals(1, remoteConfig.currentConfig.version)
        assertEquals("http://127.0.0.1:18080/", GoxApiClient.currentPrimaryBaseUrl())
        assertEquals(true, startWith("""{"goxlocal":{"version":2,"defaultUrl":"127.0.0.1:18081"}}"""))
        assertEquals(2, remoteConfig.currentConfig.version)
        assertEquals("https://127.0.0.1:18081/", GoxApiClient.currentPrimaryBaseUrl())
    }

    @Test
    fun goxnodesReadsPlainAssetAndDecodesEncryptedList() {
        startWith("{}")
        assertEquals(listOf("US-01", "US-02", "DE-01"), nodeNames())
        val nodes = """{"version":3,"countries":{"JP":[{"id":9,"name":"JP-01","type":"vless","host":"127.0.0.1",""" +
            """"port":20009,"uri":"vless://00000000-0000-4000-8000-000000000009@127.0.0.1:20009#JP-01","pinned":false,"delay":6000,"sucState":100}]}}"""
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec("12345678901234567890123456789012".toByteArray(), "AES"), GCMParameterSpec(128, iv))
        val encrypted = Base64.getEncoder().encodeToString(iv + cipher.doFinal(nodes.toByteArray()))
        startWith("""{"goxnodes":"$encrypted"}""")
        assertEquals(listOf("JP-01"), nodeNames())
    }
}
