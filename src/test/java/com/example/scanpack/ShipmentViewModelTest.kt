/*
 * Drives ShipmentViewModel through a Robolectric-started MainActivity, using a real Room database
 * and a MockWebServer that answers the API calls. Each test queues server replies in the order the
 * view model should make its requests. It starts an operation with callbacks, then runs the main
 * looper through await until a callback fires. It then reads the received requests in arrival
 * order with sent() and checks the stored rows through the DAO or the live list. The database and
 * the server are shared by all tests, so @Before empties the tables first.
 */
package com.example.scanpack

import android.os.Looper
import android.provider.Settings
import androidx.lifecycle.ViewModelProvider
import com.example.scanpack.data.AppDatabase
import com.example.scanpack.data.ShipmentDao
import com.example.scanpack.data.ShipmentRecord
import com.example.scanpack.network.ApiClient
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShipmentViewModelTest {
    companion object {
        // One server for every test: ApiClient reads its address once, at the first call.
        private val server = MockWebServer().apply { start() }

        init {
            // This runs before any test touches the service, so the lazy apiService is built
            // against the mock server's port.
            ApiClient.baseUrl = server.url("/").toString()
        }
    }

    private lateinit var activity: MainActivity
    private lateinit var vm: ShipmentViewModel
    private lateinit var dao: ShipmentDao

    @Before
    fun startApp() {
        // setup() takes the activity through create, start and resume, so the view model already
        // exists.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        vm = activity.viewModel
        val db = AppDatabase.getInstance(activity)
        // The database is shared by every test; Room refuses to clear it on the main thread.
        thread { db.clearAllTables() }.join()
        dao = db.shipmentDao()
        // The upload test expects this value as uploadDeviceId in the shipment body.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
    }

    /** Runs the main looper until [take] gives a value: Room and Retrofit finish off the main thread. */
    private fun <T> await(take: () -> T?): T {
        // 500 rounds of a 10 ms sleep allow about five seconds before timing out.
        repeat(500) {
            // Idling delivers LiveData updates and callbacks that were posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle()
            take()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    private fun paths() = vm.photos.value!!.map { it.path }

    private fun records(): List<ShipmentRecord> {
        var shown: List<ShipmentRecord>? = null
        // The observer keeps the latest list. await returns once Room delivers the first one.
        vm.allRecords.observeForever { shown = it }
        return await { shown }
    }

    /**
     * The barcode copies the waybill. By default the record is PENDING with no photos.
     */
    private fun record(waybill: String, status: String = "PENDING", uris: List<String> = emptyList(), hashes: List<String> = emptyList()) =
        ShipmentRecord(waybill = waybill, barcode = waybill, productName = "Shoes", note = "", photoUris = uris, photoHashes = hashes, status = status)

    /**
     * A real readable file, unlike the /gone/ paths, which the tests use for photos that cannot be
     * read.
     */
    private fun photo(content: String) = File.createTempFile("photo", ".jpg").apply { writeText(content) }

    private fun reply(body: String) = MockResponse().setBody(body)

    /** The body of the next request that the server received. */
    private fun sent() = server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8()

    @Test
    fun mainActivityHoldsTheViewModel() {
        assertEquals("com.example.scanpack", activity.packageName)
        // by viewModels() and a ViewModelProvider on the same activity give the same instance.
        assertSame(vm, ViewModelProvider(activity)[ShipmentViewModel::class.java])
        assertEquals(emptyList<String>(), paths())
    }

    @Test
    fun photoListAddsMovesRemovesAndClears() {
        listOf("A", "B", "C").forEach { vm.addPhoto(it) }
        // Moving index 0 to index 2 turns A, B, C into B, C, A.
        vm.movePhoto(0, 2)
        assertEquals(listOf("B", "C", "A"), paths())
        // Indices 3 and -1 fall outside the three-item list, so these calls leave it unchanged.
        vm.movePhoto(0, 3)
        vm.removePhoto(3)
        vm.removePhoto(-1)
        assertEquals(listOf("B", "C", "A"), paths())
        vm.removePhoto(1)
        assertEquals(listOf("B", "A"), paths())
        vm.clearPhotos()
        assertEquals(emptyList<String>(), paths())
    }

    @Test
    fun archiveShowsSavedRecords() {
        runBlocking { dao.insert(record("W1")); dao.insert(record("W2")) }
        assertEquals(setOf("W1", "W2"), records().map { it.waybill }.toSet())
    }

    @Test
    fun saveShipmentStoresPendingRecordAndClearsPhotos() {
        vm.addPhoto("/p/1.jpg", 1L, "h1")
        vm.addPhoto("/p/2.jpg", 2L)
        var ok: Boolean? = null
        vm.saveShipment("W1", "Shoes", "fragile", vm.photos.value!!) { success, _ -> ok = success }
        assertTrue(await { ok })
        val saved = runBlocking { dao.getUnsynced() }.single()
        // The first argument, W1, is stored as the barcode.
        assertEquals(listOf("PENDING", "W1", "fragile"), listOf(saved.status, saved.barcode, saved.note))
        assertEquals(listOf("/p/1.jpg", "/p/2.jpg"), saved.photoUris)
        // A photo added without a hash is stored with "", so there is one hash per photo.
        assertEquals(listOf("h1", ""), saved.photoHashes)
        assertEquals(emptyList<String>(), paths())
    }

    @Test
    fun saveAndUploadSyncsRecordWithServerId() {
        listOf(photo("a"), photo("b")).forEach { vm.addPhoto(it.path) }
        // A file that does not exist sends no request but still counts as a step. Its local path
        // goes into photoUrls unchanged.
        vm.addPhoto("/gone/3.jpg", 3L, "h3")
        server.enqueue(reply("""{"success":true,"data":{"photoUrl":"http://srv/1.jpg"}}"""))
        server.enqueue(reply("""{"success":true,"data":{"photoUrl":"http://srv/2.jpg"}}"""))
        server.enqueue(reply("""{"success":true,"data":{"id":42}}"""))
        val progress = mutableListOf<Pair<Int, Int>>()
        var ok: Boolean? = null
        vm.saveAndUploadShipment("W1", "Shoes", "", vm.photos.value!!, { step, total -> progress += step to total }) { success, _ -> ok = success }
        assertTrue(await { ok })
        // Three photos plus the shipment make four steps.
        assertEquals(listOf(1 to 4, 2 to 4, 3 to 4, 4 to 4), progress)
        assertTrue(sent().contains("name=\"photo\""))
        sent()
        val shipment = sent()
        assertTrue(shipment, shipment.contains("\"photoUrls\":[\"http://srv/1.jpg\",\"http://srv/2.jpg\",\"/gone/3.jpg\"]"))
        assertTrue(shipment, shipment.contains("\"uploadDeviceId\":\"device-1\""))
        val synced = records().single()
        assertEquals("SYNCED" to 42L, synced.status to synced.serverId)
        assertEquals(emptyList<String>(), paths())
    }

    @Test
    fun failedUploadsMarkRecordFailedAndSendNoShipmentAfterAFailedPhoto() {
        val photos = listOf(GalleryItem(photo("a").path, 0L, null))
        // A dropped connection and a refused photo, then a refused shipment.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST))
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setResponseCode(500))
        // Each round saves a new record, so three FAILED records remain.
        for (items in listOf(photos, photos, emptyList())) {
            val progress = mutableListOf<Int>()
            var ok: Boolean? = null
            vm.saveAndUploadShipment("W1", "Shoes", "", items, { step, _ -> progress += step }) { success, _ -> ok = success }
            assertFalse(await { ok })
            // Progress still reaches the photo count plus one on failure: 2 for one photo, 1 for
            // none.
            assertEquals(items.size + 1, progress.last())
        }
        // Only three requests arrive, so no shipment was posted after either failed photo.
        repeat(2) { assertTrue(sent().contains("name=\"photo\"")) }
        assertTrue(sent().contains("\"photoUrls\":[]"))
        assertEquals(listOf("FAILED", "FAILED", "FAILED"), records().map { it.status })
    }

    @Test
    fun syncWithNothingUnsyncedReportsZeroCounts() {
        val progress = mutableListOf<Int>()
        var counts: Pair<Int, Int>? = null
        vm.syncUnsyncedRecords({ step, _ -> progress += step }) { synced, failed -> counts = synced to failed }
        assertEquals(0 to 0, await { counts })
        // With nothing to sync, no progress step fires.
        assertEquals(emptyList<Int>(), progress)
    }

    @Test
    fun syncRetriesFailedRecordsAndHashesUnhashedPhotos() {
        val file = photo("abc")
        runBlocking {
            // W1 has a readable photo with an empty hash and a missing file whose hash is h2.
            dao.insert(record("W1", uris = listOf(file.path, "/gone/2.jpg"), hashes = listOf("", "h2")))
            dao.insert(record("W2", "FAILED", listOf(file.path)))
            dao.insert(record("W3", "FAILED"))
        }
        server.enqueue(reply("""{"success":true,"data":{"photoUrl":"http://srv/1.jpg"}}"""))
        server.enqueue(reply("""{"success":true,"data":{"id":7}}"""))
        // Replies follow getUnsynced's id order: W1's photo, W1's shipment, W2's refused photo,
        // then W3's shipment answered with success false.
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(reply("""{"success":false}"""))
        var counts: Pair<Int, Int>? = null
        vm.syncUnsyncedRecords({ _, _ -> }) { synced, failed -> counts = synced to failed }
        // W1 syncs. W2 fails on its photo, and W3 fails because success is false.
        assertEquals(1 to 2, await { counts })
        sent()
        val sha256OfAbc = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"
        val shipment = sent()
        // The empty hash is replaced by one computed from the file. The missing file keeps its
        // local path and its stored hash.
        assertTrue(shipment, shipment.contains("\"photoUrls\":[\"http://srv/1.jpg\",\"/gone/2.jpg\"],\"photoHashes\":[\"$sha256OfAbc\",\"h2\"]"))
        // This is W2's refused photo. No shipment follows it, so the next request is W3's.
        sent()
        assertTrue(sent().contains("\"waybill\":\"W3\""))
        assertEquals(mapOf("W1" to "SYNCED", "W2" to "FAILED", "W3" to "FAILED"), records().associate { it.waybill to it.status })
    }
}
