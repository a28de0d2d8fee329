package com.zenmevan.nudgecorev2.quiz

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.io.FileOutputStream

fun qshot(a: Activity, name: String) {
    val v = a.window.decorView
    val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
    v.draw(Canvas(b))
    FileOutputStream(File("/tmp/jquizac-$name.png")).use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

fun qdump(v: View, d: Int = 0) {
    println("  ".repeat(d) + v.javaClass.simpleName + " " + (if (v is TextView) "'" + v.text + "'" else "") + " tag=${v.tag} ${v.width}x${v.height} vis=${v.visibility}")
    if (v is ViewGroup) for (i in 0 until v.childCount) qdump(v.getChildAt(i), d + 1)
}
