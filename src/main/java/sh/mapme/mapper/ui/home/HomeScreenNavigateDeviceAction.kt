/*
 * Wraps a navigation callback in a lambda that just invokes it.
 */
package sh.mapme.mapper.ui.home

internal val HomeScreenNavigateDeviceAction = { onNavigateToDevice: () -> Unit ->
    onNavigateToDevice()
}
