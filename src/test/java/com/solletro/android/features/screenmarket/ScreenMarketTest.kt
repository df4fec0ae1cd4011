/*
 * Tests the screen market against the device stub and the data server stub: installing a catalogue
 * plugin, refreshing and deleting an installed one, uploading a local folder, saving settings
 * built from a plugin's schema, the diagnostics check and the cap on active plugins. uploadFolder
 * writes a plugin folder to a temp directory, points TreeProvider at it and answers the folder
 * picker the screen starts with a tree URI for that folder. The screen then reaches the files
 * through TreeProvider's query and openFile, which map document ids to paths under root. Results
 * are checked in the device stub's plugin lists, settings and render, in the data stub's served
 * paths and in messages on screen.
 */
package com.solletro.android.features.screenmarket

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.solletro.android.composeHost
import com.solletro.android.withComposeHost
import com.solletro.shared.domain.repository.DeviceRepository
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class ScreenMarketTest {
    @get:Rule
    val device = marketDevice()
    private val compose = composeHost()
    @get:Rule
    val chain: TestRule = withComposeHost(compose)

    @Test
    fun marketPluginIsInstalledWithItsFilesAndActivated() {
        // Keeps the data stub so the test can check which catalogue paths the install fetched.
        val data = compose.openMarket(device)
        compose.tapInList(described("Yükle Takvim"))
        compose.waitForText("Takvim yüklendi ve aktif edildi.", substring = true)
        assertEquals(listOf("takvim"), device.stub.activePlugins())
        // The device must hold the render file exactly as the data server stub serves it from
        // disk.
        assertEquals(File("stubs/data-server/plugins/takvim/render.json").readText(), device.stub.pluginRender("takvim"))
        assertTrue(data.served().containsAll(listOf("plugins/index.json", "plugins/takvim/config_schema.json", "plugins/takvim/preview.png")))
        // Its detail shows the settings of the catalogue's schema.
        compose.tapInList(hasText("Takvim") and hasClickAction())
        compose.waitForText("Bugün")
    }

    @Test
    fun installedPluginIsRefreshedAndDeleted() {
        val repository = device.get<DeviceRepository>()
        repository.setManualIp(device.address)
        // Puts a minimal plugin on the device before the screen opens, so the refresh finds
        // exactly one.
        runBlocking { repository.uploadScreenPlugin("""{"id":"takvim","name":"Takvim","version":"1"}""".toByteArray(), "takvim") }
        compose.openMarket(device)
        compose.onNode(described("Yenile")).performClick()
        compose.waitForText("Plugin listesi güncellendi (1 plugin)")
        compose.tapInList(described("Sil Takvim"))
        // Confirms the delete in the dialog that the row's delete button opens.
        compose.onNodeWithText("Sil").performClick()
        compose.waitUntilHolds { device.stub.pluginIds().isEmpty() }
    }

    @Test
    fun localFolderIsValidatedAndUploaded() {
        compose.openMarket(device)
        uploadFolder()
        compose.waitForText("\"Merhaba\" başarıyla yüklendi!")
        assertTrue("merhaba" in device.stub.pluginIds())
    }

    @Test
    fun pluginSettingsFromItsSchemaAreSavedOnTheDevice() {
        compose.openMarket(device)
        uploadFolder()
        compose.tapInList(hasText("Merhaba") and hasClickAction())
        compose.waitForText("Selam")
        // "Selam" is the default from the schema uploadFolder writes, so finding it shows the
        // schema was read.
        compose.onNodeWithText("Selam").performTextReplacement("Günaydın")
        compose.onNodeWithText("Kur ve Uygula").performClick()
        compose.waitUntilHolds { device.stub.pluginSettings("merhaba")?.get("mesaj") == "Günaydın" }
    }

    @Test
    fun diagnosticsCheckTheDeviceThenTheServer() {
        compose.openMarket(device)
        compose.tapInList(hasText("Market Bağlantısını Test Et"))
        compose.waitForText("✅ Market OK — 2 plugin bulundu")
    }

    @Test
    fun fourthBuiltinStaysInstalledButPassive() {
        compose.openMarket(device)
        // Installs three built-ins, waiting after each for its open button so the installs happen
        // in order.
        for (name in listOf("Tamagochi", "Sosyal Pil", "Ekran Notu")) {
            compose.tapInList(described("Kur $name"))
            compose.waitFor(described("Aç $name"))
        }
        compose.tapInList(described("Kur Zamanlayıcı"))
        // The fourth install is still kept on the device (four ids), but the active list stays at
        // the first three, in install order.
        compose.waitForText("En fazla 3 ekran eklentisi", substring = true)
        assertEquals(4, device.stub.pluginIds().size)
        assertEquals(listOf("tamagochi", "sosyal_pil", "ekran_notu"), device.stub.activePlugins())
    }

    /** Picks a plugin folder "merhaba" (manifest + schema) through the screen's folder picker. */
    private fun uploadFolder() {
        // A fresh temp directory per call, so files from other tests never show up in the tree.
        val root = Files.createTempDirectory("tree").toFile()
        File(root, "merhaba").mkdirs()
        File(root, "merhaba/manifest.json").writeText(
            """{"id":"merhaba","name":"Merhaba","description":"Selamlar","version":"1.0","target_resolution":"240x240","schema_version":1}"""
        )
        File(root, "merhaba/config_schema.json").writeText("""{"settings":[{"id":"mesaj","label":"Mesaj","type":"text","default":"Selam"}]}""")
        // root is lateinit and static, so it must be set before the provider gets any query.
        TreeProvider.root = root
        Robolectric.setupContentProvider(TreeProvider::class.java, TreeProvider.AUTHORITY)
        compose.tapInList(hasText("Klasörden Plugin Yükle"))
        val activity = shadowOf(compose.activity)
        // Tapping the upload entry starts the folder picker for a result;
        // nextStartedActivityForResult takes that request, and null fails the test.
        val picker = activity.nextStartedActivityForResult
        assertNotNull(picker)
        // Answers the picker with a tree URI whose document id is "merhaba", the folder's path
        // relative to root.
        activity.receiveResult(
            picker.intent, Activity.RESULT_OK,
            Intent().setData(DocumentsContract.buildTreeDocumentUri(TreeProvider.AUTHORITY, "merhaba"))
        )
    }

    /** A folder tree as the system's document picker hands it to the app (ids are paths under root). */
    class TreeProvider : ContentProvider() {
        companion object {
            const val AUTHORITY = "test.tree"
            /**
             * Shared by every provider instance, since the framework creates the instance.
             */
            lateinit var root: File
        }

        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor {
            // In document URIs built from a tree, such as tree/merhaba/document/merhaba/children,
            // segment 3 is the document id.
            val docId = uri.pathSegments[3]
            // Without a projection, only the id and display name columns are returned.
            val cursor = MatrixCursor(projection ?: arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME))
            // A "children" URI lists the directory's entries; any other URI describes the document
            // itself; listFiles!! fails if the id is not a directory.
            val files = if (uri.pathSegments.last() == "children") File(root, docId).listFiles()!!.toList() else listOf(File(root, docId))
            files.forEach { f ->
                val id = f.relativeTo(root).path
                // The id column gets the path relative to root and every other requested column
                // gets the file name; for example merhaba/manifest.json gives id
                // "merhaba/manifest.json" and name "manifest.json".
                cursor.addRow(cursor.columnNames.map { if (it == DocumentsContract.Document.COLUMN_DOCUMENT_ID) id else f.name }.toTypedArray())
            }
            return cursor
        }

        /**
         * Opens the file at the id's path read-only, whatever mode is asked for.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(root, uri.pathSegments[3]), ParcelFileDescriptor.MODE_READ_ONLY)

        /**
         * Type lookups and writes are not supported: they return null or 0.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }
}
