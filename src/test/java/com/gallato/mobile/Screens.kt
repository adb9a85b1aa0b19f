package com.gallato.mobile

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import org.robolectric.Shadows.shadowOf

import java.io.File
import java.time.Duration

/**
 * What the tests and the start program share: waiting for the app's background work, reading the
 * rows a list shows, and saving a screenshot.
 */
object Screens {

    /**
     * Glide keeps its engine between tests, with loads still waiting on the last test's main
     * loop: a test that looks at images starts it afresh.
     */
    fun resetGlide() {
        Glide::class.java.getDeclaredMethod("tearDown").apply { isAccessible = true }.invoke(null)
    }

    /**
     * Runs the main looper until the condition holds (the app's requests run on other threads),
     * moving the looper's clock on by stepMs each turn.
     */
    fun idleUntil(timeoutMs: Long = 15000, stepMs: Long = 0, condition: () -> Boolean) {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            if (condition()) return
            check(System.nanoTime() < end) { "timed out waiting" }
            Thread.sleep(10)
        }
    }

    /** The texts of each row the list has laid out, in order. */
    fun rows(list: RecyclerView): List<List<String>> =
        (0 until list.childCount).map { texts(list.getChildAt(it)) }

    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun findEditText(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEditText(view.getChildAt(it)) }
        else -> null
    }

    /** The colour in the middle of the view as drawn (needs graphicsMode NATIVE). */
    fun centerColor(view: View): Int {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap.getPixel(view.width / 2, view.height / 2)
    }

    /** Draws the activity's window into a PNG (needs graphicsMode NATIVE). */
    fun screenshot(activity: Activity, path: String): File {
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(path)
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
