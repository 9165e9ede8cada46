/*
 * Bridges a uni-app host activity to the system document picker for images and fonts, and saves
 * images to the album, reporting each outcome through the caller's callback. Each picker flow sets
 * a module-level busy flag, registers temporary activity-result and activity-destroy listeners,
 * and then starts an ACTION_OPEN_DOCUMENT intent with its own request code. The matching listener
 * removes the listeners and passes the chosen URIs to StorageFiles for import. The ByJs functions
 * adapt a UTSCallback into the typed Kotlin callbacks, caching the adapter on fnJS.
 */
package uts.sdk.modules.handwritingStorage

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build

import io.dcloud.uni_modules.handwritingStorage.StorageFiles
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.plus

import java.io.File

/**
 * These request codes separate this module's picker results from other results delivered to the
 * same host activity; each listener ignores any other code.
 */
val IMAGE_REQUEST = 48272
val FONT_REQUEST = 48271
/**
 * These flags are module-wide, so while a flow is open a second call to the same picker gets
 * PICKER_BUSY; each flow clears its flag when it reports its result.
 */
var imagePickerBusy = false
var fontPickerBusy = false

/**
 * True up to Android 12L (API 32).
 */
fun needsDocumentImagePicker(): Boolean {
	return Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2
}

/**
 * True up to Android 9 (API 28), the same bound as the SDK_INT < Q check in saveAlbumImage.
 */
fun needsLegacyWritePermission(): Boolean {
	return Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
}

fun chooseImageDocuments(
	count: Number,
	callback: (ImagePickerResult) -> Unit
) {
	// A missing host activity is reported with the same PICKER_BUSY code as an already running
	// flow.
	val activity = UTSAndroid.getUniActivity() ?: run {
		callback(ImagePickerResult(
			images = UTSArray(),
			errorCode = "PICKER_BUSY",
			errorMessage = "图片选择器暂不可用"
		));
		return
	}
	// 同一时间只允许一个图片选择流程。
	if (imagePickerBusy) {
		callback(ImagePickerResult(
			images = UTSArray(),
			errorCode = "PICKER_BUSY",
			errorMessage = "图片选择器暂不可用"
		));
		return
	}

	imagePickerBusy = true
	// Floors the requested count and clamps it to 1..9, so 3.7 becomes 3, 0 becomes 1 and 20
	// becomes 9.
	val limit = Math.max(1, Math.min(9, Math.floor(count))).toInt()
	val images = UTSArray<PickedImage>()
	// done makes finish run once. The first call unregisters the listeners, clears imagePickerBusy
	// and fires the callback; later calls from destroy, late imports or exceptions return early.
	var done = false
	// lateinit lets finish and the two listeners refer to each other; both are assigned before
	// they are registered.
	lateinit var activityListener: (Int, Int, Intent?) -> Unit
	lateinit var destroyListener: () -> Unit

	fun finish(errorCode: String, errorMessage: String) {
		if (done) {
			return
		}
		done = true
		UTSAndroid.offAppActivityResult(activityListener)
		UTSAndroid.offAppActivityDestroy(destroyListener)
		imagePickerBusy = false
		// An empty error code means success. On any error, images already copied are deleted and
		// an empty list is returned, so a failed batch leaves no partial copies.
		if (errorCode != "") {
			images.forEach { image ->
				File(image.path).delete()
			}
			callback(ImagePickerResult(
				images = UTSArray(),
				errorCode = errorCode,
				errorMessage = errorMessage
			));
			return
		}
		callback(ImagePickerResult(images = images, errorCode = "", errorMessage = ""));
	}

	destroyListener = {
		finish("CANCELLED", "页面已关闭");
	};

	activityListener = { requestCode, resultCode, data ->
		if (requestCode == IMAGE_REQUEST && !done) {
			// 只处理本模块启动的选择器 requestCode。
			UTSAndroid.offAppActivityResult(activityListener)
			// Any result other than RESULT_OK counts as a cancel.
			if (resultCode != Activity.RESULT_OK) {
				finish("CANCELLED", "已取消选择")
			} else {
				if (data == null) {
					finish("IMPORT_FAILED", "未取得图片地址")
				} else {
					try {
						// Intent 中可能有 ClipData 或 data，
						// 这里统一先去重收集 URI，再交给导入流程处理。
						val uris = UTSArray<Uri>()
						// Multi-select results arrive as ClipData, and includes() drops repeated
						// URIs. getData() is read only when the clip yields nothing, as with a
						// single selection.
						data.getClipData()?.let { clip ->
							for (i in 0 until clip.getItemCount()) {
								clip.getItemAt(i).getUri()?.let { uri ->
									if (!uris.includes(uri)) {
										uris.push(uri)
									}
								}
							}
						}
						if (uris.length == 0) {
							data.getData()?.let { uris.push(it) }
						}
						// The limit is checked before any import. With limit 3 and 4 URIs the
						// result is PICKER_LIMIT and nothing is copied.
						if (uris.length == 0) {
							finish("IMPORT_FAILED", "未取得图片地址")
						} else if (uris.length > limit) {
							finish("PICKER_LIMIT", "选择的图片数量超过限制")
						} else {
							// 按顺序逐个导入 URI，全部成功后结束。
							fun importImage(index: Number) {
								// Imports run one at a time: each StorageFiles callback records
								// its file and recurses with index + 1, so images keep the URI
								// order. If the flow has already ended, for example because the
								// page closed, the chain stops.
								if (done) {
									return
								}
								if (index >= uris.length) {
									finish("", "")
									return
								}
								StorageFiles.importImage(
									activity.getApplicationContext(),
									uris[index.toInt()]
								) { path, _, errorCode, errorMessage ->
									if (done) {
										// A copy that completes after finish is not in images, so
										// it would be left behind; it is deleted here instead.
										if (path != "") {
											File(path).delete()
										}
										return@importImage
									}
									if (errorCode != "") {
										finish(errorCode, errorMessage)
										return@importImage
									}
									// 记录导入后的本地路径和文件大小。
									images.push(PickedImage(
										path = path,
										size = File(path).length().toDouble()
									));
									importImage(index + 1)
								}
							}
							importImage(0)
						}
					} catch (exception: Throwable) {
						// Once the flow has ended, the exception is rethrown rather than reported
						// through the callback a second time.
						if (done) {
							throw exception
						}
						// 导入异常走统一 finish，否则 imagePickerBusy 会一直为 true。
						finish("IMPORT_FAILED", "无法读取系统选择结果")
					}
				}
			}
		}
	}

	UTSAndroid.onAppActivityResult(activityListener)
	UTSAndroid.onAppActivityDestroy(destroyListener)
	try {
		val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
		intent.addCategory(Intent.CATEGORY_OPENABLE)
		intent.setType("image/*")
		// The intent carries no count, which is why the limit is checked against the returned
		// URIs.
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, limit > 1)
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
		// startActivityForResult 在 uni-app 宿主页面调用，系统选择器结果会进入上面的临时监听。
		activity.startActivityForResult(intent, IMAGE_REQUEST)
	} catch (exception: Throwable) {
		// The listeners were already registered, so finish is needed here to unregister them and
		// clear imagePickerBusy.
		finish("IMPORT_FAILED", "无法打开系统图片选择器")
	}
}

fun saveAlbumImage(path: String, callback: (StorageResult) -> Unit) {
	val activity = UTSAndroid.getUniActivity() ?: run {
		callback(StorageResult(
			path = "",
			fontFamily = "",
			errorCode = "SAVE_FAILED",
			errorMessage = "当前页面不可用"
		));
		return
	}
	// Forwards the four values from StorageFiles.saveImage unchanged into a StorageResult.
	val write = fun() {
		StorageFiles.saveImage(activity.getApplicationContext(), path, fun(
			targetPath: String,
			fontFamily: String,
			errorCode: String,
			errorMessage: String
		) {
			callback(StorageResult(
				path = targetPath,
				fontFamily = fontFamily,
				errorCode = errorCode,
				errorMessage = errorMessage
			));
		})
	}

	val permissions = _uA(Manifest.permission.WRITE_EXTERNAL_STORAGE)
	// 仅 Android 9 及以下需要先申请 WRITE_EXTERNAL_STORAGE，授权后再保存。
	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !UTSAndroid.checkSystemPermissionGranted(activity, permissions)) {
		// allRight is true only when every requested permission is granted. The second callback
		// reports PERMISSION_DENIED whatever the value of doNotAskAgain.
		UTSAndroid.requestSystemPermission(
			activity,
			permissions,
			fun(allRight: Boolean, grantedList: UTSArray<String>) {
				if (allRight) {
					write()
				} else {
					callback(StorageResult(
						path = "",
						fontFamily = "",
						errorCode = "PERMISSION_DENIED",
						errorMessage = "保存图片需要写入权限"
					));
				}
			},
			fun(doNotAskAgain: Boolean, grantedList: UTSArray<String>) {
				callback(StorageResult(
					path = "",
					fontFamily = "",
					errorCode = "PERMISSION_DENIED",
					errorMessage = "保存图片需要写入权限"
				));
			}
		)
		return
	}
	// On Android 10 and later, or when the permission is already granted, the image is saved
	// without asking.
	write()
}

fun chooseFontDocument(callback: (StorageResult) -> Unit) {
	val activity = UTSAndroid.getUniActivity() ?: run {
		callback(StorageResult(
			path = "",
			fontFamily = "",
			errorCode = "PICKER_BUSY",
			errorMessage = "文件选择器暂不可用"
		));
		return
	}
	// 同一时间只允许一个字体选择流程。
	if (fontPickerBusy) {
		callback(StorageResult(
			path = "",
			fontFamily = "",
			errorCode = "PICKER_BUSY",
			errorMessage = "文件选择器暂不可用"
		));
		return
	}

	// Unlike the image flow there is no done guard, so each exit path removes the listeners and
	// clears fontPickerBusy itself.
	fontPickerBusy = true
	lateinit var activityListener: (Int, Int, Intent?) -> Unit
	lateinit var destroyListener: () -> Unit

	fun removeListeners() {
		UTSAndroid.offAppActivityResult(activityListener)
		UTSAndroid.offAppActivityDestroy(destroyListener)
	}

	destroyListener = {
		removeListeners()
		fontPickerBusy = false
		callback(StorageResult(
			path = "",
			fontFamily = "",
			errorCode = "CANCELLED",
			errorMessage = "页面已关闭"
		));
	};

	activityListener = { requestCode, resultCode, data ->
		if (requestCode == FONT_REQUEST) {
			removeListeners()
			// A result without a data URI is reported as CANCELLED, not IMPORT_FAILED as in the
			// image flow.
			if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
				fontPickerBusy = false
				callback(StorageResult(
					path = "",
					fontFamily = "",
					errorCode = "CANCELLED",
					errorMessage = "已取消选择"
				));
			} else {
				// The listeners are already removed, so closing the page during the import no
				// longer reports CANCELLED. fontPickerBusy stays true until importFont calls back.
				StorageFiles.importFont(
					activity.getApplicationContext(),
					data.getData() as Uri
				) { path, fontFamily, errorCode, errorMessage ->
					fontPickerBusy = false
					callback(StorageResult(
						path = path,
						fontFamily = fontFamily,
						errorCode = errorCode,
						errorMessage = errorMessage
					));
				}
			}
		}
	}

	UTSAndroid.onAppActivityResult(activityListener)
	UTSAndroid.onAppActivityDestroy(destroyListener)
	try {
		val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
		intent.addCategory(Intent.CATEGORY_OPENABLE)
		// Any MIME type is accepted, so the picker does not restrict the choice to font files.
		intent.setType("*/*")
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
		activity.startActivityForResult(intent, FONT_REQUEST)
	} catch (exception: Throwable) {
		removeListeners()
		fontPickerBusy = false
		callback(StorageResult(
			path = "",
			fontFamily = "",
			errorCode = "IMPORT_FAILED",
			errorMessage = "无法打开系统文件选择器"
		));
	}
}

/**
 * Exposes the SDK check unchanged to the JS side.
 */
fun needsDocumentImagePickerByJs(): Boolean {
	return needsDocumentImagePicker()
}

fun needsLegacyWritePermissionByJs(): Boolean {
	return needsLegacyWritePermission()
}

@Suppress("UNCHECKED_CAST")
fun chooseImageDocumentsByJs(
	count: Number,
	callback: UTSCallback
) {
	// 复用已缓存在 UTSCallback 上的 Kotlin 回调。
	if (callback.fnJS == null) {
		// The adapter is stored on fnJS, so repeated calls with the same UTSCallback reuse one
		// Kotlin function; each result is forwarded to callback.invoke.
		callback.fnJS = fun(result: ImagePickerResult) {
			callback.invoke(result)
		}
	}
	chooseImageDocuments(count, callback.fnJS as (ImagePickerResult) -> Unit)
}

@Suppress("UNCHECKED_CAST")
fun saveAlbumImageByJs(
	path: String,
	callback: UTSCallback
) {
	// Same caching pattern as chooseImageDocumentsByJs, typed for StorageResult.
	if (callback.fnJS == null) {
		callback.fnJS = fun(result: StorageResult) {
			callback.invoke(result)
		}
	}
	saveAlbumImage(path, callback.fnJS as (StorageResult) -> Unit)
}

@Suppress("UNCHECKED_CAST")
fun chooseFontDocumentByJs(callback: UTSCallback) {
	// Same caching pattern, with the cached adapter passed to chooseFontDocument.
	if (callback.fnJS == null) {
		callback.fnJS = fun(result: StorageResult) {
			callback.invoke(result)
		}
	}
	chooseFontDocument(callback.fnJS as (StorageResult) -> Unit)
}
