package app.miveria.di

import android.content.Context
import app.miveria.data.ApiClient
import app.miveria.data.AppPreferences
import app.miveria.notifications.Notifications

/** App-scoped dependencies, created once by [app.miveria.MiveRiaApp]. */
class AppContainer(context: Context) {
    val preferences = AppPreferences(context)

    // The stored server choice is read on every request, so a change applies to the next one.
    val apiClient = ApiClient { preferences.apiBaseUrl ?: PRODUCTION_API_URL }

    val notifications = Notifications(context.applicationContext)

    companion object {
        const val PRODUCTION_API_URL = "https://api.miveria.example"

        // A backend on this device (for a development machine, after `adb reverse tcp:8080 tcp:8080`).
        const val LOCAL_API_URL = "http://localhost:8080"
    }
}
