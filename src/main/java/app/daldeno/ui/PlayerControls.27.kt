package app.daldeno.ui

// Maps a playback method name to the label shown in the controls.
fun methodName(m: String) = when (m) {
    "" -> tr("Auto")
    "ANDROID_VR" -> "Android VR"
    "VISIONOS" -> "visionOS"
    "TVHTML5", "TV" -> "TV"
    "ANDROID_KIDS", "KIDS" -> "YouTube Kids"
    "WEB_SABR", "SABR" -> "SABR (web)"
    else -> m
}
