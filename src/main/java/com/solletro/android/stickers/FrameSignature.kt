package com.solletro.android.stickers

import android.graphics.Bitmap

// Kare imzaları: aynı görüntü aynı imzayı verir, böylece tekrar eden kareler birleştirilir ve
// animasyonun başa döndüğü anlaşılır. Kanal başına alt 2 bit atılır, küçük ölçek gürültüsü imzayı değiştirmez.

/** 16×16 örnek noktadan imza; döngü tespiti için yeterince hızlı. */
internal fun computeFrameSignature(bitmap: Bitmap, size: Int): Long = signature(bitmap, size, 16)

/** 60×60 örnek noktadan imza; küçük hareketleri de ayırt eder. */
internal fun computeDenseFrameSignature(bitmap: Bitmap, size: Int): Long = signature(bitmap, size, 60)

private fun signature(bitmap: Bitmap, size: Int, grid: Int): Long {
    val w = minOf(size, bitmap.width)
    val h = minOf(size, bitmap.height)
    var hash = -0x340d631b7bdddcdbL // FNV-1a offset basis
    for (gy in 0 until grid) {
        for (gx in 0 until grid) {
            val px = bitmap.getPixel((gx * w) / grid, (gy * h) / grid) and 0xFCFCFC
            hash = (hash xor px.toLong()) * 0x100000001b3L
        }
    }
    return hash
}
