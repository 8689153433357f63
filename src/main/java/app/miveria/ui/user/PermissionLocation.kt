package app.miveria.ui.user

import android.content.Context
import app.miveria.util.DeviceLocation

/** Tras conceder el permiso, completa la ubicación con la posición actual del dispositivo. */
internal suspend fun requestLocationAfterGrant(
    context: Context,
    viewModel: UserViewModel,
) {
    val location = DeviceLocation.current(context)
    // Same outcome as fetchCurrentLocation: null becomes UNAVAILABLE despite the granted permission.
    if (location != null) {
        viewModel.onMyLocation(location.latitude, location.longitude)
    } else {
        viewModel.onMyLocationFailed(UserLocationError.UNAVAILABLE)
    }
}
