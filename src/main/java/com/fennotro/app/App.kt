/*
 * Application subclass that lazily creates one BootstrapManager, ConfigManager and UpdateManager
 * per process and exposes itself through a static instance.
 */
package com.fennotro.app

import android.app.Application
import android.content.Context
import com.fennotro.app.bootstrap.BootstrapManager
import com.fennotro.app.config.ConfigManager
import com.fennotro.app.update.UpdateManager

class App : Application() {

    val bootstrapManager: BootstrapManager by lazy { BootstrapManager(this) }
    val configManager: ConfigManager by lazy { ConfigManager(this) }
    val updateManager: UpdateManager by lazy { UpdateManager(this) }

    override fun onCreate() {
        super.onCreate()
        // The instance is assigned only here, so reading instance or context() before onCreate
        // throws because the lateinit property is still uninitialized.
        instance = this
    }

    companion object {
        const val BOOTSTRAP_URL = "https://d1.config-host.example/app-config.json"

        lateinit var instance: App
            private set

        fun context(): Context = instance.applicationContext
    }
}
