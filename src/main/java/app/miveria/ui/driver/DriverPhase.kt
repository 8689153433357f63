/*
 * Three phases, CODE, CONFIRM and ACTIVE, visible only inside this module.
 */
package app.miveria.ui.driver

internal enum class DriverPhase { CODE, CONFIRM, ACTIVE }
