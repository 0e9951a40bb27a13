/*
 * Robolectric tests of the API client against the shared backend server. They cover login and node
 * list through the view model, recovery from a stored user that cannot be parsed, falling back
 * from a dead primary URL to a backup and then to a Firebase callable function, re-login on HTTP
 * 403, and a country lookup from a local IP-info file. Before each test the primary base URL goes
 * back to the server and the cached user is cleared, so tests that change either do not leak into
 * the next. Every path is expected to yield the nodes US-01, US-02 and DE-01, in that order.
 */
package com.elrinix.linkapi.api

import com.elrinix.linkapi.api.request.GoxApiClient
import com.elrinix.linkapi.api.request.GoxApiRepository
import com.elrinix.linkapi.api.request.NetworkResult
import com.elrinix.linkapi.api.request.bean.GoxApiReportMetadata
import com.elrinix.linkapi.api.utils.GoxApiPrefs
import com.elrinix.linkapi.api.viewmodel.GoxApiUserViewModel
import com.google.firebase.functions.FirebaseFunctions
import com.google.gson.Gson
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ApiTestApp::class)
class GoxApiBackendTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val backend = StandIns.backend
    private val names = listOf("US-01", "US-02", "DE-01")

    @Before
    fun primaryOnStandIn() {
        GoxApiClient.applyPrimaryBaseUrl(backend.url)
        GoxApiCoreApp.userInfo = null
    }

    private suspend fun login(repository: GoxApiRepository) =
        (repository.login("test-aid", GoxApiReportMetadata(true)) as NetworkResult.Success).data.token

    private fun names(result: NetworkResult<Map<String, List<com.elrinix.linkapi.api.data.GoxApiNode>>>): Any =
        (result as? NetworkResult.Success)?.data?.values?.flatten()?.map { it.name } ?: result

    @Test
    fun loginThenNodeList() {
        val viewModel = GoxApiUserViewModel()
        viewModel.requestUserInfo()
        waitUntil { GoxApiCoreApp.userInfo != null }
        val user = GoxApiCoreApp.userInfo!!
        // The token must be one the server issued, and the user must be stored in prefs as the
        // same Gson JSON.
        assertTrue(backend.tokens.containsKey(user.token))
        assertEquals(Gson().toJson(user), GoxApiPrefs.getInstance().pfUserInfo)
        viewModel.queryNodeFlow(user.token)
        waitUntil { viewModel.apiNodes.replayCache.isNotEmpty() }
        // replayCache.last() is the most recent node list the flow emitted.
        assertEquals(names, viewModel.apiNodes.replayCache.last().map { it.name })
    }

    @Test
    fun unreadableStoredUserLogsInAgain() {
        GoxApiPrefs.getInstance().pfUserInfo = "{not a user"
        GoxApiUserViewModel().requestUserInfo()
        waitUntil { GoxApiCoreApp.userInfo != null }
        // The unparsable prefs value must not block requestUserInfo; a fresh login is expected to
        // supply a user with a token the server issued.
        assertTrue(backend.tokens.containsKey(GoxApiCoreApp.userInfo!!.token))
    }

    @Test
    fun primaryFailureFallsBackToBackupThenToFunction() = runBlocking {
        val repository = GoxApiRepository()
        val token = login(repository)
        // ServerSocket(0) takes a free port and use closes it immediately, so the primary URL
        // points at a port nothing is listening on.
        GoxApiClient.applyPrimaryBaseUrl("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        // With the function handler removed, this first query can succeed only through the backup.
        // The handler is restored before the second query.
        val function = FirebaseFunctions.handlers.remove("getClientSubscriptionJson")!!
        assertEquals(names, names(repository.queryNode(token)))
        FirebaseFunctions.handlers["getClientSubscriptionJson"] = function
        // With the server stopped too, only the function path remains. finally restarts the server
        // because the other tests share it.
        backend.stop()
        try {
            assertEquals(names, names(repository.queryNode(token)))
        } finally {
            backend.start()
        }
    }

    @Test
    fun http403LogsInOnceAndReplays() = runBlocking {
        // The server does not know the token expired-token. The test expects the repository to log
        // in exactly once, adding one token, and then replay the query.
        val issued = backend.tokens.size
        assertEquals(names, names(GoxApiRepository().queryNode("expired-token")))
        assertEquals(issued + 1, backend.tokens.size)
        assertTrue(backend.tokens.containsKey(GoxApiCoreApp.userInfo!!.token))
    }

    @Test
    fun localIpLookupRemembersCountryForLanguage() {
        val info = tmp.newFile().apply {
            writeText("""{"ip":"127.0.0.1","city":"Moscow","region":"Moscow","country":"RU","loc":"55.7,37.6","org":"AS0","timezone":"Europe/Moscow"}""")
        }
        // The property points the IP lookup at this file. It is cleared in finally so later tests
        // run without it.
        System.setProperty("gox.ipinfo", info.path)
        try {
            // Clearing the field first keeps a value left by an earlier test from answering
            // instead of the file.
            GoxApiIpManager.ipLocalInfo = null
            var country: String? = null
            GoxApiIpManager.getInstance().getLocalIp { country = it?.country }
            waitUntil { country != null }
            // The country RU from the file is expected to make resolve pick the language code ru.
            assertEquals("ru", GoxApiLanguage.resolve(RuntimeEnvironment.getApplication()))
        } finally {
            System.clearProperty("gox.ipinfo")
        }
    }
}
