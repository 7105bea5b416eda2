package app.daldeno.ui

// Callbacks the home screen installs so other screens can drive it; no-ops until set.
object HomeCtl {
    /**
     * Plain vars, not state: replacing a callback triggers no recomposition.
     */
    var show: (Boolean) -> Unit = {}
    var fresh: () -> Unit = {}
    var changed: () -> Unit = {}
}
