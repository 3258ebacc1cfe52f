package com.dravinor.michaudplayer.v2.list

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.robolectric.Shadows.shadowOf
import testsupport.Provider
import java.io.ByteArrayOutputStream
import java.io.File

// Shared helpers for the native view tests.

/** Events sent by the mounted view [id], as (name, body) pairs. */
fun Host.eventsOf(id: String): List<Pair<String, Any?>> = synchronized(events) { events.filter { it.from == id }.map { it.name to it.body } }

/** Texts of the TextViews shown under this view, in layout order. */
fun View.shownTexts(): List<String> = when {
  !isShown -> emptyList()
  this is TextView -> listOf(text.toString())
  this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).shownTexts() }
  else -> emptyList()
}

fun View.all(): List<View> = listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()

fun View.imageViews(): List<ImageView> = all().filterIsInstance<ImageView>()

/** Runs the main looper until [done] holds (background loads post back to it). */
fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
  val deadline = System.currentTimeMillis() + timeoutMs
  while (!done()) {
    check(System.currentTimeMillis() < deadline) { "timed out" }
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(5)
  }
}

/** A PNG of the given size in one colour. */
fun png(width: Int, height: Int, color: Int = Color.RED): ByteArray =
  ByteArrayOutputStream().also { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

/** Writes a PNG of the given size into the provider's folder; returns its URL. */
fun Provider.png(name: String, width: Int, height: Int): String {
  File(root, name).writeBytes(png(width, height))
  return "$url/$name"
}

/** Item [path] of nested RecyclerViews: item(2) is row 2, item(1, 3) card 3 of row 1. */
fun View.item(vararg path: Int): View =
  path.fold(this) { v, i -> v.all().filterIsInstance<RecyclerView>().first().findViewHolderForAdapterPosition(i)!!.itemView }

/** The fallback drawn under an ImageView: the first TextView of its frame. */
val ImageView.fallback: TextView get() = (parent as ViewGroup).all().filterIsInstance<TextView>().first()

/** Waits until the image's load has been applied: a bitmap shown, the fallback hidden. */
fun ImageView.awaitBitmap(): Bitmap {
  waitFor { drawable is BitmapDrawable }
  assertEquals(View.VISIBLE, visibility)
  assertEquals(View.GONE, fallback.visibility)
  return (drawable as BitmapDrawable).bitmap
}

/** Lets pending loads finish, then checks that the image stays empty and the fallback shown. */
fun ImageView.assertFallbackShown() {
  repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
  assertNull(drawable)
  assertEquals(View.VISIBLE, fallback.visibility)
}

fun ev(name: String, vararg body: Pair<String, Any?>) = name to mapOf(*body)
