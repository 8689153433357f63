package app.miveria.ui.user

import android.content.Context
import app.miveria.util.DeviceLocation

/** Completa la ubicación con la posición actual del dispositivo; avisa si no está disponible. */
internal suspend fun fetchCurrentLocation(
    context: Context,
    viewModel: UserViewModel,
) {
    val location = DeviceLocation.current(context)
    // A null position is always reported as UNAVAILABLE; this path never reports
    // PERMISSION_DENIED.
    if (location != null) {
        viewModel.onMyLocation(location.latitude, location.longitude)
    } else {
        viewModel.onMyLocationFailed(UserLocationError.UNAVAILABLE)
    }
}
