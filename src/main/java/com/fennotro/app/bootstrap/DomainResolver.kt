/*
 * Builds an ordered list of domains: the bootstrap primary first, then its fallbacks, then the
 * domain stored by saveLastKnownGood, with duplicates removed. With a null bootstrap, only the
 * saved domain is returned, if one exists.
 */
package com.fennotro.app.bootstrap

import android.content.Context
import android.content.SharedPreferences

class DomainResolver(private val context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("fhd_domain", Context.MODE_PRIVATE)

    fun resolve(bootstrap: BootstrapConfig?): List<String> {
        val list = mutableListOf<String>()
        bootstrap?.let { cfg ->
            cfg.primaryDomain.takeIf { it.isNotBlank() }?.let(list::add)
            list.addAll(cfg.fallbackDomains)
        }
        lastKnownGood()?.let { if (it !in list) list.add(it) }
        // distinct keeps the first occurrence, so a primary that is repeated among the fallbacks
        // stays at the front.
        return list.distinct()
    }

    fun saveLastKnownGood(domain: String) {
        prefs.edit().putString(KEY_LAST_GOOD, domain).apply()
    }

    fun lastKnownGood(): String? = prefs.getString(KEY_LAST_GOOD, null)

    companion object {
        private const val KEY_LAST_GOOD = "last_known_good"
    }
}
