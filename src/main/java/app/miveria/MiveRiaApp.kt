package app.miveria

import android.app.Application
import app.miveria.di.AppContainer

/** Application entry point used to wire the small app-scoped dependency container. */
class MiveRiaApp : Application() {
    val container: AppContainer by lazy { AppContainer(this) }

    override fun onCreate() {
        super.onCreate()
        // Creates the channels at process start, before anything can post a notification.
        container.notifications.ensureChannels()
    }
}
