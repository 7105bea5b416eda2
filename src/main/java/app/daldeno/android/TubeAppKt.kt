/*
 * Lets any Context reach the process-wide TubeApp through its application context.
 */
package app.daldeno.android

import android.content.Context

private const val RELEASE_KEY_SHA256 =
    "2d827d6ab148e56e3b45d6b84ec6e7cf8e36a4c6bb90babbb994f2fb7dfea595"

val Context.tube: TubeApp
    get() = applicationContext as TubeApp
