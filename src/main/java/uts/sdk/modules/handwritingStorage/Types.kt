package uts.sdk.modules.handwritingStorage

import io.dcloud.uts.UTSArray

/** What chooseImageDocuments reports: the imported copies, or an empty list and an error code. */
data class ImagePickerResult(
	val images: UTSArray<PickedImage>,
	val errorCode: String,
	val errorMessage: String
)

/** One imported image: its path in the cache and its size in bytes. */
data class PickedImage(
	val path: String,
	val size: Number
)

/** What saveAlbumImage and chooseFontDocument report; fontFamily is the saved or picked file's name. */
data class StorageResult(
	val path: String,
	val fontFamily: String,
	val errorCode: String,
	val errorMessage: String
)
