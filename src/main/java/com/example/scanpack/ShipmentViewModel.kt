/*
 * Holds the in-memory photo list for the shipment being captured and turns it into stored and
 * uploaded shipment records. Photos are added, removed and reordered through LiveData.
 * saveShipment writes a PENDING record, and saveAndUploadShipment writes the same record, uploads
 * each photo in order and then sends the shipment request. syncUnsyncedRecords re-sends the
 * records the DAO returns from getUnsynced. All work runs in viewModelScope, and results reach
 * callers only through the supplied callbacks, each guarded so that an exception thrown by a
 * callback is logged rather than treated as a save failure.
 */
package com.example.scanpack

import android.app.Application
import android.provider.Settings
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.example.scanpack.data.AppDatabase
import com.example.scanpack.data.ShipmentRecord
import com.example.scanpack.network.ApiClient
import com.example.scanpack.network.ShipmentUploadRequest
import java.io.File
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import retrofit2.HttpException

class ShipmentViewModel(application: Application) : AndroidViewModel(application) {
    private val shipmentDao = AppDatabase.getInstance(application).shipmentDao()

    // ── 单次发货拍摄的图片（内存临时列表，与 DB 隔离）──
    private val _photos = MutableLiveData<List<GalleryItem>>(emptyList())
    /**
     * Read-only view of the capture list; every change below replaces the whole list rather than
     * mutating it, so observers always receive a new list instance.
     */
    val photos: LiveData<List<GalleryItem>> = _photos

    fun addPhoto(path: String, timestamp: Long = System.currentTimeMillis(), hash: String? = null) {
        // A null current value is treated as empty, and the new item goes to the end, so two
        // photos become three with the new one at index 2.
        _photos.value = (_photos.value ?: emptyList()) + GalleryItem(path, timestamp, hash)
    }

    fun removePhoto(pos: Int) {
        val list = (_photos.value ?: emptyList()).toMutableList()
        // An out-of-range position is ignored and no new value is posted.
        if (pos in list.indices) {
            list.removeAt(pos)
            _photos.value = list
        }
    }

    /**
     * Moves one item and shifts the items in between; for [A, B, C], movePhoto(0, 2) removes A to
     * give [B, C], then inserts it at 2 to give [B, C, A]. Both indices are checked against the
     * original size, which still works because add accepts an index equal to the shortened size.
     */
    fun movePhoto(from: Int, to: Int) {
        val list = (_photos.value ?: emptyList()).toMutableList()
        if (from in list.indices && to in list.indices) {
            val item = list.removeAt(from)
            list.add(to, item)
            _photos.value = list
        }
    }

    /**
     * Called after a successful local save and after any finished upload attempt, so the next
     * shipment starts from an empty list.
     */
    fun clearPhotos() {
        _photos.value = emptyList()
    }

    /** 实时监听存档记录 */
    val allRecords: LiveData<List<ShipmentRecord>>
        get() = shipmentDao.getAllLive()

    /** 仅保存记录到本地 */
    fun saveShipment(
        waybill: String,
        productName: String,
        note: String,
        galleryItems: List<GalleryItem>,
        callback: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            try {
                val photoUris = galleryItems.map { it.path }
                // Null hashes become empty strings so photoHashes stays the same length as
                // photoUris; syncUnsyncedRecords treats an empty entry as missing and recomputes
                // it from the file.
                val photoHashes = galleryItems.map { it.hash ?: "" }
                val record = ShipmentRecord(
                    waybill = waybill,
                    barcode = waybill,
                    productName = productName,
                    note = note,
                    photoUris = photoUris,
                    photoHashes = photoHashes,
                    status = "PENDING"
                )
                shipmentDao.insert(record)
                // The callback is wrapped on its own so an exception from the caller's code is
                // logged instead of reaching the outer catch, which would report a failure for a
                // record that is already inserted. Photos are cleared only after the insert
                // succeeds.
                try { callback(true, "记录保存成功，本地存档完成。") } catch (e: Exception) { Log.e("ShipmentVM", "saveShipment callback crash", e) }
                clearPhotos()
            } catch (e: Exception) {
                // Reached when building or inserting the record throws; the photo list is left
                // intact, so the same photos can be saved again.
                try { callback(false, "保存失败：${e.message}") } catch (e2: Exception) { Log.e("ShipmentVM", "saveShipment error callback crash", e2) }
            }
        }
    }

    /** 保存并立即上传到云端 */
    fun saveAndUploadShipment(
        waybill: String,
        productName: String,
        note: String,
        galleryItems: List<GalleryItem>,
        onProgress: (Int, Int) -> Unit,
        callback: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            try {
                val photoUris = galleryItems.map { it.path }
                val photoHashes = galleryItems.map { it.hash ?: "" }
                val record = ShipmentRecord(
                    waybill = waybill,
                    barcode = waybill,
                    productName = productName,
                    note = note,
                    photoUris = photoUris,
                    photoHashes = photoHashes,
                    status = "PENDING"
                )
                // The record is inserted as PENDING before any network call, so a failed upload
                // still leaves a local copy, and the returned id is what the status updates below
                // target.
                val recordId = shipmentDao.insert(record)

                // 顺序上传图片
                val serverPhotoUrls = mutableListOf<String>()
                // A photo that fails to upload fails the shipment, so the record is marked FAILED
                // and sent again by the sync job.
                var photoError: Exception? = null
                // One step per photo plus one for the shipment request; with 3 photos, progress
                // reports 1/4, 2/4 and 3/4, then 4/4 once the shipment step ends, whether it
                // succeeds or fails.
                val totalSteps = galleryItems.size + 1

                // Photos upload one at a time in list order; a failure only stores the error, so
                // the later photos are still attempted.
                for ((index, item) in galleryItems.withIndex()) {
                    onProgress(index + 1, totalSteps)
                    try {
                        val file = File(item.path)
                        if (file.exists()) {
                            val reqFile = file.asRequestBody("image/jpeg".toMediaTypeOrNull())
                            val part = MultipartBody.Part.createFormData("photo", file.name, reqFile)
                            val resp = ApiClient.apiService.uploadPhoto(part)
                            if (resp.isSuccessful && resp.body()?.success == true) {
                                // A successful response without a photoUrl falls back to the local
                                // path, keeping one entry per photo.
                                serverPhotoUrls.add(resp.body()?.data?.photoUrl ?: item.path)
                            } else {
                                photoError = HttpException(resp)
                            }
                        } else {
                            // A missing file keeps its place with its local path, so photoUrls
                            // stays index-aligned with photoHashes.
                            serverPhotoUrls.add(item.path)
                        }
                    } catch (e: Exception) {
                        photoError = e
                    }
                }

                // getString may return null, which the request replaces with "unknown_device".
                val deviceId = Settings.Secure.getString(getApplication<Application>().contentResolver, Settings.Secure.ANDROID_ID)
                // The request reuses the inserted record's timestamp and the hashes gathered
                // before upload, and sends the waybill as the barcode as well, matching what was
                // stored locally.
                val uploadReq = ShipmentUploadRequest(
                    waybill = waybill,
                    barcode = waybill,
                    productName = productName,
                    note = note,
                    timestamp = record.timestamp,
                    photoUrls = serverPhotoUrls,
                    photoHashes = photoHashes,
                    uploadDeviceId = deviceId ?: "unknown_device"
                )

                try {
                    // Rethrowing a stored photo error skips the shipment request and sends control
                    // to the catch below, which marks the record FAILED and still reports full
                    // progress.
                    photoError?.let { throw it }
                    val uploadResponse = ApiClient.apiService.uploadShipment(uploadReq)
                    onProgress(totalSteps, totalSteps)
                    if (uploadResponse.isSuccessful && uploadResponse.body()?.success == true) {
                        // The server id is read from data only when data is a map with a numeric
                        // id; any other shape, or an id written as 42.0, makes toLongOrNull return
                        // null.
                        shipmentDao.updateSyncStatus(
                            recordId, "SYNCED",
                            (uploadResponse.body()?.data as? Map<*, *>)?.get("id")?.toString()?.toLongOrNull()
                        )
                        try { callback(true, "云端同步完成！") } catch (e: Exception) { Log.e("ShipmentVM", "upload callback crash", e) }
                    } else {
                        // A response that is unsuccessful or lacks success == true marks the
                        // record FAILED without throwing.
                        shipmentDao.updateSyncStatus(recordId, "FAILED", null)
                        try { callback(false, "服务器上传异常，请稍后重试") } catch (e: Exception) { Log.e("ShipmentVM", "upload callback crash", e) }
                    }
                } catch (e: Exception) {
                    onProgress(totalSteps, totalSteps)
                    shipmentDao.updateSyncStatus(recordId, "FAILED", null)
                    try { callback(false, "服务器上传异常：${e.message}") } catch (e2: Exception) { Log.e("ShipmentVM", "upload error callback crash", e2) }
                }
                // 上传完成后清空临时照片列表
                clearPhotos()
            } catch (e: Exception) {
                // Reached when building or inserting the record fails, or when a status update
                // throws; clearPhotos is skipped in those cases.
                try { callback(false, "保存失败：${e.message}") } catch (e2: Exception) { Log.e("ShipmentVM", "saveAndUpload error callback crash", e2) }
            }
        }
    }

    /** 计算文件的 SHA-256 哈希值 */
    private fun computeSha256(file: File): String {
        // Reads the file in DEFAULT_BUFFER_SIZE chunks so a large photo is never loaded whole, and
        // returns 64 lowercase hex characters, two per digest byte. Any failure, including a
        // missing file, yields an empty string instead of an exception.
        return try {
            val digest = java.security.MessageDigest.getInstance("SHA-256")
            file.inputStream().use { fis ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var bytesRead: Int
                // read returns -1 at end of stream; also stores the count first, so only the bytes
                // actually read are fed to the digest.
                while (fis.read(buffer).also { bytesRead = it } != -1) {
                    digest.update(buffer, 0, bytesRead)
                }
            }
            digest.digest().joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            ""
        }
    }

    /** 批量上传本地未同步的记录到云端 */
    fun syncUnsyncedRecords(onProgress: (Int, Int) -> Unit, onComplete: (Int, Int) -> Unit) {
        viewModelScope.launch {
            // Records are processed one after another, in the order the DAO returns them.
            val unsynced = shipmentDao.getUnsynced()
            // With nothing to send, onComplete(0, 0) fires at once and onProgress is never called.
            if (unsynced.isEmpty()) {
                onComplete(0, 0)
                return@launch
            }
            val total = unsynced.size
            var successCount = 0
            var failCount = 0

            for ((index, record) in unsynced.withIndex()) {
                onProgress(index + 1, total)
                try {
                    val serverPhotoUrls = mutableListOf<String>()
                    val photoHashes = mutableListOf<String>()
                    for ((pi, photoPath) in record.photoUris.withIndex()) {
                        val file = File(photoPath)
                        // A stored hash is reused when it exists at the same index and is not
                        // empty; otherwise it is computed from the file, which gives an empty
                        // string if the file is gone.
                        val hash = if (pi < record.photoHashes.size && record.photoHashes[pi].isNotEmpty()) {
                            record.photoHashes[pi]
                        } else {
                            computeSha256(file)
                        }
                        photoHashes.add(hash)
                        if (file.exists()) {
                            val reqFile = file.asRequestBody("image/jpeg".toMediaTypeOrNull())
                            val part = MultipartBody.Part.createFormData("photo", file.name, reqFile)
                            val resp = ApiClient.apiService.uploadPhoto(part)
                            // Unlike saveAndUploadShipment, a failed photo throws at once, so the
                            // remaining photos of this record are not attempted.
                            if (resp.isSuccessful && resp.body()?.success == true) {
                                serverPhotoUrls.add(resp.body()?.data?.photoUrl ?: photoPath)
                            } else {
                                // A failed photo fails the record, which stays unsynced.
                                throw HttpException(resp)
                            }
                        } else {
                            // A missing file keeps its place, as in saveAndUploadShipment.
                            serverPhotoUrls.add(photoPath)
                        }
                    }

                    val deviceId = Settings.Secure.getString(getApplication<Application>().contentResolver, Settings.Secure.ANDROID_ID)
                    val uploadReq = ShipmentUploadRequest(
                        waybill = record.waybill,
                        barcode = record.barcode,
                        productName = record.productName,
                        note = record.note,
                        timestamp = record.timestamp,
                        photoUrls = serverPhotoUrls,
                        photoHashes = photoHashes,
                        uploadDeviceId = deviceId ?: "unknown_device"
                    )
                    val uploadResponse = ApiClient.apiService.uploadShipment(uploadReq)
                    if (uploadResponse.isSuccessful && uploadResponse.body()?.success == true) {
                        shipmentDao.updateSyncStatus(
                            record.id, "SYNCED",
                            (uploadResponse.body()?.data as? Map<*, *>)?.get("id")?.toString()?.toLongOrNull()
                        )
                        successCount++
                    } else {
                        shipmentDao.updateSyncStatus(record.id, "FAILED", null)
                        failCount++
                    }
                } catch (e: Exception) {
                    // Any exception for one record, whether from a photo upload, the shipment
                    // request or the DAO, counts as one failure, and the loop moves on to the next
                    // record.
                    shipmentDao.updateSyncStatus(record.id, "FAILED", null)
                    failCount++
                }
            }
            // Called once after the loop; when reached, successCount plus failCount equals total.
            onComplete(successCount, failCount)
        }
    }

}
