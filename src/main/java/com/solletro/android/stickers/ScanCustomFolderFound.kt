/*
 * Names a user-picked document tree after the last segment of its tree document ID and stores that
 * name in the folder-name state. It then fills a list via scanDocumentTree, starting from the
 * tree's child-documents URI.
 */
package com.solletro.android.stickers

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract

internal suspend fun StickerViewModel.scanCustomFolderFound(treeUri: Uri, context: Context): List<StickerItem> {
        val treeDocId = DocumentsContract.getTreeDocumentId(treeUri)
        val folderName = treeDocId.substringAfterLast('/')
        // If the segment is blank, for example when the ID ends with '/', a fixed fallback label
        // is used instead.
        _customFolderName.value = if (folderName.isBlank()) "\u00d6zel Klas\u00f6r" else folderName

        val allFiles = mutableListOf<StickerItem>()
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, treeDocId)
        scanDocumentTree(context, treeUri, childrenUri, allFiles)
        return allFiles
    }
