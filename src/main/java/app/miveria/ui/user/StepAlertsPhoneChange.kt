package app.miveria.ui.user

/** Reenvía el cambio de teléfono del paso de alertas al ViewModel. */
internal class StepAlertsPhoneChange(
    private val viewModel: UserViewModel,
) : (String) -> Unit {
    /**
     * Forwards the text unchanged; no trimming or checks happen here.
     */
    override fun invoke(phone: String) {
        viewModel.onPhoneChange(phone)
    }
}
