/*
 * Reduces server addresses to bare https origins for comparison, and tags completed website
 * addresses with a migration marker in the fragment.
 */
package com.valvimex.mobile

import java.net.URI
import java.util.Locale

object ServerMigrationPolicy {
    private fun origin(value: String?): String? = runCatching {
        val parsed = URI(value)
        require(parsed.scheme.equals("https", ignoreCase = true) && parsed.rawUserInfo == null)
        require(parsed.host != null && (parsed.port == -1 || parsed.port == 443))
        require(parsed.rawPath.isNullOrEmpty() || parsed.rawPath == "/")
        require(parsed.rawQuery == null && parsed.rawFragment == null)
        "https://${requireNotNull(parsed.host).lowercase(Locale.ROOT)}"
    }.getOrNull()

    fun sameServer(value: String, configured: String): Boolean {
        // An invalid value never counts as the same server, even when configured is invalid too.
        val left = origin(value) ?: return false
        return left == origin(configured)
    }

    fun websiteUrl(value: String, completed: Boolean): String {
        if (!completed) return value
        return runCatching {
            val parsed = URI(value)
            require(parsed.scheme.equals("https", ignoreCase = true) && parsed.rawUserInfo == null && (parsed.port == -1 || parsed.port == 443))
            require(parsed.host?.lowercase(Locale.ROOT) in setOf("arcade.example", "www.arcade.example"))
            val marker = "migration-complete"
            val fragment = parsed.rawFragment.orEmpty()
            if (fragment == marker || fragment.startsWith("$marker:")) return@runCatching value
            val suffix = if (fragment.isEmpty()) "" else ":$fragment"
            "${value.substringBefore('#')}#$marker$suffix"
        }.getOrDefault(value)
    }
}
