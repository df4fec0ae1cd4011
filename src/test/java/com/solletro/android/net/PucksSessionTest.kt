/*
 * Checks that a PucksSession token survives re-initialisation until clear, and that ServerConfig
 * maps one server_data path to a URL on each of its two servers.
 */
package com.solletro.android.net

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PucksSessionTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun savedSessionIsRestoredOnInitUntilCleared() {
        PucksSession.init(app)
        PucksSession.set("tok-1", "user-1")
        // init runs again after set, so the token read next has to come back through what init
        // restores.
        PucksSession.init(app)
        assertEquals("tok-1", PucksSession.getToken())

        PucksSession.clear()
        PucksSession.init(app)
        assertFalse(PucksSession.hasSession())
    }

    @Test
    fun dataPathsMapToBothServers() {
        assertEquals("${ServerConfig.BASE}/doviz.json", ServerConfig.hostingerUrl("server_data/doviz.json"))
        // The second mapping percent-encodes the whole path: slashes become %2F and spaces %20.
        assertEquals(
            "https://gitlab.com/api/v4/projects/example-owner%2Fexample-repo/repository/files/server_data%2Fmy%20file.json/raw?ref=main",
            ServerConfig.gitlabRawUrl("server_data/my file.json")
        )
    }
}
