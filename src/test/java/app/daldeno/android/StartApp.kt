/*
 * Runs the login flow against the stubs as a demonstration rather than a check. It opens the
 * launcher activity, waits for the form, fills in the stubs' own credentials and presses the
 * sign-in button. It prints the visible texts before and after, and whether access was granted. It
 * then renders the window's root view into a bitmap with native graphics and writes it out as a
 * PNG.
 */
package app.daldeno.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.Stubs

/**
 * The app's start (README): starts the stubs, launches the manifest's launcher activity, signs in
 * with the stubs' account, prints what the screen shows and saves it as target/start.png. Not a
 * test of its own (surefire's default names leave it out): `mvn -q test -Dtest=StartApp -Dplain.skip=true`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun start() {
        // Stubs.start returns the address that is printed; the panel address is read only after
        // the stubs have started.
        println("stubs at " + Stubs.start() + ", panel at " + Stubs.panel)
        val ctx = ApplicationProvider.getApplicationContext<TubeApp>()
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        println("launcher: " + launch.component!!.className)
        val a = Robolectric.buildActivity(SonicLoginActivity::class.java, launch).setup().get()
        val all = views(a.window.decorView)
        val enter = all.filterIsInstance<Button>().first { it.text.startsWith("Entrar") }
        idleUntil { enter.isEnabled }
        // Prints the text of each shown TextView in view order. Edit fields print as hint: value,
        // passed through the field's transformation so a password shows as it appears on screen.
        // Blank texts are dropped.
        fun show(when_: String) = println("[$when_] " + views(a.window.decorView).filter { it.isShown }.mapNotNull { v ->
            (v as? TextView)?.let { t -> if (t is EditText) "${t.hint}: " + (t.transformationMethod?.getTransformation(t.text, t) ?: t.text) else t.text }
                ?.toString()?.takeIf { it.isNotBlank() }
        }.joinToString(" | "))
        show("opened")
        val (user, pass) = all.filterIsInstance<EditText>()
        user.setText(Stubs.USER); pass.setText(Stubs.PASS)
        // The button is enabled again once the sign-in attempt has finished.
        enter.performClick(); idleUntil { enter.isEnabled }
        show("after Entrar")
        println("signed in: " + SonicAccess.authenticated())
        val root = a.window.decorView
        // coerceAtLeast(1) keeps createBitmap from getting a zero width or height, which it
        // rejects, if the root view has no size.
        val shot = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        // The path is relative to the working directory.
        val file = File("target/start.png")
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: " + file.absolutePath + " (" + root.width + "x" + root.height + ")")
    }
}
