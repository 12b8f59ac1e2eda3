/*
 * Finds the launcher activity through the package manager and runs it through Robolectric's
 * lifecycle at the configured 360x640 dp xhdpi size. It then walks the window's view tree for
 * visible texts and draws the whole decor view into a PNG.
 */
package ru.fenviro.mortgagecalc

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import org.robolectric.RuntimeEnvironment

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

import java.io.File

/**
 * Starts the app as Android's launcher does, under Robolectric: prints the texts on the screen
 * and writes a picture of it to target/screen.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // Fails with a null pointer when the manifest declares no launcher activity.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // The cast is unchecked: the launcher class is only assumed to extend AppCompatActivity.
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<AppCompatActivity>
        val activity = Robolectric.buildActivity(activityClass, launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get()
        // Runs tasks posted to the main looper, so content bound after setup is on screen before
        // it is read.
        ShadowLooper.idleMainLooper()

        val screen = activity.window.decorView
        printTexts(screen)
        // The bitmap takes the decor view's laid-out size. The NATIVE graphics mode makes draw
        // produce real pixels.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The relative path is resolved against the working directory, and the target directory
        // must already exist or opening the stream throws.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/screen.png")
    }

    private fun printTexts(view: View) {
        // Returning here skips INVISIBLE and GONE views together with all of their children.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        // Children are visited in index order, depth first, so texts print in view-tree order.
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
