/*
 * Tests of rules that need no screen: how AppFormat.truckStatus picks a status from an ETA, how
 * UserViewModel turns a map tap into coordinates, and how a 400 from BackendStub reaches the
 * caller.
 */
package app.miveria

import app.miveria.data.ApiException
import app.miveria.data.EtaStatus
import app.miveria.ui.user.UserViewModel
import app.miveria.util.AppFormat
import app.miveria.util.TruckStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Only the status and the ETA seconds vary; the other fields stay null, empty or false.
     */
    private fun eta(status: String, seconds: Int?) = EtaStatus("hh_1", status, seconds, null, null, null, "", false)

    @Test
    fun truckStatusPrefersNoTruckThenMinutesThenTheStatusString() {
        // no_active_truck wins even when seconds are present. Otherwise the seconds decide, with
        // edges at 240 and 1200: 240 is passing, 241 to 1200 approaching, and 1201 on route
        // whatever the status string says. Only without seconds does the string decide, and an
        // unknown string gives UNKNOWN.
        assertEquals(TruckStatus.NOT_STARTED, AppFormat.truckStatus(eta("no_active_truck", 60)))
        assertEquals(TruckStatus.PASSING_NOW, AppFormat.truckStatus(eta("far", 240)))
        assertEquals(TruckStatus.APPROACHING, AppFormat.truckStatus(eta("far", 241)))
        assertEquals(TruckStatus.APPROACHING, AppFormat.truckStatus(eta("far", 1200)))
        assertEquals(TruckStatus.ON_ROUTE, AppFormat.truckStatus(eta("approaching", 1201)))
        assertEquals(TruckStatus.APPROACHING, AppFormat.truckStatus(eta("approaching", null)))
        assertEquals(TruckStatus.UNKNOWN, AppFormat.truckStatus(eta("otro", null)))
    }

    @Test
    fun mapTapMovesTheHomeByTheMapScale() {
        val model = UserViewModel(prefs, app.container.apiClient, app.container.notifications)
        val start = model.state.value
        // With 0 as the third argument the position stays where it started.
        model.onMarkerPosition(500f, 400f, 0f, 800f)
        assertEquals(start.lat, model.state.value.lat, 0.0)
        // 1000 px span 700 m: 100 px right and 100 px up is 70 m east and 70 m north.
        model.onMarkerPosition(600f, 300f, 1000f, 800f)
        assertEquals(start.mapCenterLat + 70 / AppFormat.METERS_PER_DEGREE_LAT, model.state.value.lat, 1e-9)
        assertEquals(start.mapCenterLng + 70 / AppFormat.metersPerDegreeLongitude(start.mapCenterLat), model.state.value.lng, 1e-9)
    }

    @Test
    fun invalidRequestShowsTheBackendMessage() {
        backend()
        // Lead 0 fails BackendStub's lead_minutes check, and its message and status 400 must come
        // through ApiException unchanged.
        val error = runCatching { runBlocking { app.container.apiClient.createHousehold("Casa", "", 6.2, -75.5, 0, listOf("push")) } }
        assertEquals("El tiempo de aviso debe ser mayor que cero.", (error.exceptionOrNull() as ApiException).message)
        assertEquals(400, (error.exceptionOrNull() as ApiException).status)
    }
}
