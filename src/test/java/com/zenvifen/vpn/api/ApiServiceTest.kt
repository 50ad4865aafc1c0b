package com.zenvifen.vpn.api

import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.backend.Backend

@RunWith(RobolectricTestRunner::class)
class ApiServiceTest {

    private lateinit var backend: Backend
    private lateinit var api: ApiService

    @Before
    fun setUp() {
        backend = Backend(0).start().pointAppHere()
        api = ApiService(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        backend.stop()
    }

    @Test
    fun `a seeded access key signs in and the account reads back`() = runBlocking {
        val auth = api.auth(KEY, "Google Pixel 8", "Test phone")
        assertTrue(auth.success)
        // The access key itself is saved as the token, and getStatus and getDevices below depend
        // on it.
        api.saveToken(KEY)

        val status = api.getStatus()
        assertEquals("Anna Test", status.user?.fullName)
        assertTrue(status.hasActiveSubscription)
        // The device name passed to auth shows up in the device list under this client's deviceId.
        assertTrue(api.getDevices().any { it.appDeviceUuid == api.deviceId && it.name == "Test phone" })
    }

    @Test
    fun `a wrong key is refused with user_not_found`() = runBlocking {
        val e = runCatching { api.auth("NO-SUCH-KEY", "Google Pixel 8", "Test phone") }.exceptionOrNull()
        // The login screen maps a non-throttled 4xx to NotFound and user_not_found to its text.
        e as ApiException
        assertEquals(404, e.code)
        assertEquals("user_not_found", e.error)
        // A refused auth leaves the client signed out.
        assertFalse(api.isLoggedIn())
    }

    @Test
    fun `an answer signed by another key is refused`() = runBlocking {
        val other = Backend(0).start()
        try {
            // Same seed, but its own key pair: the trusted key stays the first backend's.
            System.setProperty("zenvifen.api.base", other.baseUrl())
            val e = runCatching { api.auth(KEY, "Google Pixel 8", "Test phone") }.exceptionOrNull()
            assertTrue(e is IOException && e.message.orEmpty().contains("bad response signature"))
        } finally {
            other.stop()
        }
    }

    private companion object {
        const val KEY = "ANNA-7F3Q-K2LD-9XW1"
    }
}
