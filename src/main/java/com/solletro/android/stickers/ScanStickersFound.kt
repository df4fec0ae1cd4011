/*
 * Walks two WhatsApp sticker folders under external storage, the media path and the older
 * top-level one, and skips any that are missing or are not directories. Every .webp file found, in
 * any letter case, becomes a StickerItem with its file URI, name, size and modification time.
 */
package com.solletro.android.stickers

import android.net.Uri
import android.os.Environment
import java.io.File

internal suspend fun StickerViewModel.scanStickersFound(): List<StickerItem> {
        val externalStorage = Environment.getExternalStorageDirectory()
        val directories = listOf(
            File(externalStorage, "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Stickers"),
            File(externalStorage, "WhatsApp/Media/WhatsApp Stickers")
        )
        val allFiles = mutableListOf<StickerItem>()
        val seenPaths = mutableSetOf<String>()

        directories.forEach { dir ->
            if (dir.exists() && dir.isDirectory) {
                dir.walkTopDown()
                    .filter { it.isFile && it.extension.equals("webp", ignoreCase = true) }
                    .forEach { file ->
                        val path = file.absolutePath
                        // add returns false for a path already in the set, so a file reached by
                        // both walks is listed only once.
                        if (seenPaths.add(path)) {
                            allFiles.add(StickerItem(file, Uri.fromFile(file), file.name, file.length(), file.lastModified()))
                        }
                    }
            }
        }
        return allFiles
    }
