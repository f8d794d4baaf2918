package com.example.scanpack

/** 一张待上传的照片：本地路径、拍摄时间和可选的 SHA-256 */
data class GalleryItem(val path: String, val timestamp: Long, val hash: String?)
