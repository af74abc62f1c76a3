package com.valvimex.mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class])
class LaunchTest {
    @Test
    fun startsAndServesThePageFromTheVirtualHost() {
        assertEquals(ValviMexApplication::class.java, RuntimeEnvironment.getApplication().javaClass)
        val activity = launch().get()
        assertEquals("https://valvimex.local/index.html", activity.page.lastLoadedUrl)
        val client = activity.page.webViewClient
        val page = client.shouldInterceptRequest(activity.web, request("https://valvimex.local/index.html"))!!
        assertEquals(200, page.statusCode)
        assertEquals("text/html", page.mimeType)
        assertEquals(activity.assets.open("index.html").readBytes().toList(), page.data.readBytes().toList())
        assertEquals("application/javascript", client.shouldInterceptRequest(activity.web, request("https://valvimex.local/app.js"))!!.mimeType)
        assertEquals(403, client.shouldInterceptRequest(activity.web, request("https://valvimex.local/a/../index.html"))!!.statusCode)
        assertEquals(404, client.shouldInterceptRequest(activity.web, request("https://valvimex.local/missing.js"))!!.statusCode)
        assertNull(client.shouldInterceptRequest(activity.web, request("https://www.arcade.example/index.html")))
    }
}
