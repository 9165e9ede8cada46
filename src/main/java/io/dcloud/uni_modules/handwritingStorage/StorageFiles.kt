/*
 * Copies user-chosen fonts and images into app storage and saves images to the shared Pictures
 * collection, all off the main thread. Each public entry point queues its work on one
 * single-thread executor, so imports and saves run one at a time in submission order. Results go
 * back through reply on the main looper as path, name, code and message: success fills path and
 * name, and failure fills code and message. All reading goes through open, and a failed step
 * deletes any partial output before reporting.
 */
package io.dcloud.uni_modules.handwritingStorage

import android.content.ContentValues
import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors

object StorageFiles {
  /**
   * One thread means two jobs never write into the same directory at once.
   */
  private val worker = Executors.newSingleThreadExecutor()
  private val main = Handler(Looper.getMainLooper())
  private const val FONT_LIMIT = 30L * 1024L * 1024L

  /**
   * The empty-string defaults let success calls omit code and message, and let failure calls omit
   * path and name.
   */
  private fun reply(callback: (String, String, String, String) -> Unit, path: String = "", name: String = "", code: String = "", message: String = "") {
    main.post { callback(path, name, code, message) }
  }

  /**
   * A value with no scheme, such as a bare absolute path, falls to the last branch and is opened
   * as a file path.
   */
  private fun open(context: Context, value: String): InputStream {
    val uri = Uri.parse(value)
    return when (uri.scheme) {
      "content" -> context.contentResolver.openInputStream(uri) ?: error("无法读取所选文件")
      "file" -> FileInputStream(uri.path ?: throw IllegalArgumentException("文件地址无效"))
      else -> FileInputStream(value)
    }
  }

  @JvmStatic
  fun importFont(context: Context, uri: Uri, callback: (String, String, String, String) -> Unit) {
    worker.execute {
      var out: File? = null
      try {
        // A missing row or column yields an empty name or a size of -1. A declared size over the
        // limit is rejected here, before anything is copied.
        val metadata = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use {
          if (!it.moveToFirst()) return@use Pair("", -1L)
          val name = it.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { index -> index >= 0 }?.let { index -> it.getString(index) }.orEmpty()
          val size = it.getColumnIndex(OpenableColumns.SIZE).takeIf { index -> index >= 0 && !it.isNull(index) }?.let { index -> it.getLong(index) } ?: -1L
          if (size > FONT_LIMIT) throw IllegalArgumentException("FONT_TOO_LARGE")
          Pair(name, size)
        } ?: Pair("", -1L)
        // The extension comes from the display name, so "Font.TTF" becomes "ttf". An empty name
        // gives an empty extension and ends in FONT_FORMAT.
        val ext = metadata.first.substringAfterLast('.', "").lowercase(Locale.ROOT)
        if (ext !in listOf("ttf", "otf", "eot")) throw IllegalArgumentException("FONT_FORMAT")
        val directory = File(context.filesDir, "imported-fonts")
        if (!directory.isDirectory && !directory.mkdirs()) error("无法创建字体目录")
        val target = File(directory, "${UUID.randomUUID()}.$ext")
        // This is set before copying so that the catch block removes a partly written file.
        out = target
        var total = 0L
        open(context, uri.toString()).use { input ->
          target.outputStream().use { output ->
            val buffer = ByteArray(32 * 1024)
            while (true) {
              val read = input.read(buffer)
              if (read < 0) break
              total += read
              // Counting the bytes actually read enforces the 30 MiB (31457280-byte) cap even when
              // the declared size was -1 or understated.
              if (total > FONT_LIMIT) throw IllegalArgumentException("FONT_TOO_LARGE")
              output.write(buffer, 0, read)
            }
          }
        }
        if (total == 0L) throw IllegalArgumentException("FONT_EMPTY")
        reply(callback, target.absolutePath, metadata.first)
      } catch (error: Exception) {
        out?.delete()
        // Only the three known messages pass through as codes; any other failure reports
        // IMPORT_FAILED with its raw message.
        reply(callback, code = error.message?.takeIf { it in listOf("FONT_TOO_LARGE", "FONT_EMPTY", "FONT_FORMAT") } ?: "IMPORT_FAILED", message = error.message ?: "字体导入失败")
      }
    }
  }

  @JvmStatic
  fun importImage(context: Context, uri: Uri, callback: (String, String, String, String) -> Unit) {
    worker.execute {
      var temporary: File? = null
      try {
        val directory = File(context.cacheDir, "selected-images")
        if (!directory.isDirectory && !directory.mkdirs()) error("无法创建图片缓存目录")
        // The copy gets no extension until the decoder has identified the format.
        temporary = File(directory, UUID.randomUUID().toString())
        open(context, uri.toString()).use { input -> temporary.outputStream().use { output -> input.copyTo(output) } }
        // With inJustDecodeBounds set, only the header is read to fill the size and MIME fields,
        // and no pixels are allocated.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(temporary.absolutePath, options)
        if (options.outWidth <= 0 || options.outHeight <= 0) throw IllegalArgumentException("无法读取所选图片")
        // An unrecognised MIME type falls back to the "img" extension.
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(options.outMimeType) ?: "img"
        val target = File(directory, "${temporary.name}.$extension")
        if (!temporary.renameTo(target)) error("无法保存图片副本")
        temporary = null
        reply(callback, target.absolutePath, target.name)
      } catch (error: Exception) {
        temporary?.delete()
        reply(callback, code = "IMPORT_FAILED", message = error.message ?: "图片导入失败")
      }
    }
  }

  @JvmStatic
  fun saveImage(context: Context, path: String, callback: (String, String, String, String) -> Unit) {
    worker.execute {
      val resolver = context.contentResolver
      var pendingUri: Uri? = null
      var fallback: File? = null
      try {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This stream is used up by the bounds check, so each later copy opens the source again.
        open(context, path).use { input -> BitmapFactory.decodeStream(input, null, options) }
        if (options.outWidth <= 0 || options.outHeight <= 0) throw IllegalArgumentException("无法读取图片内容")
        val mime = options.outMimeType ?: throw IllegalArgumentException("无法识别图片格式")
        // Only PNG, JPEG and WebP are accepted. Anything else fails with SAVE_FAILED.
        val extension = when (mime) {
          "image/png" -> "png"
          "image/jpeg" -> "jpg"
          "image/webp" -> "webp"
          else -> throw IllegalArgumentException("不支持的图片格式")
        }
        val name = "tft_${UUID.randomUUID()}.$extension"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, mime)
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/MiplusTft")
            put(MediaStore.Images.Media.IS_PENDING, 1)
          }
          // The URI is kept so that the catch block can delete a half-written gallery row.
          pendingUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: error("无法创建相册记录")
          open(context, path).use { input ->
            resolver.openOutputStream(pendingUri!!)?.use { output -> input.copyTo(output) } ?: error("无法写入相册")
          }
          if (resolver.update(pendingUri!!, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null) <= 0) error("相册记录发布失败")
          reply(callback, pendingUri.toString(), name)
        } else {
          val directory = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MiplusTft")
          if (!directory.isDirectory && !directory.mkdirs()) error("无法创建相册目录")
          val target = File(directory, name)
          fallback = target
          open(context, path).use { input -> target.outputStream().use { output -> input.copyTo(output) } }
          // The callback fires only after the scan completes. reply posts it to the main thread
          // whichever thread the scanner uses.
          MediaScannerConnection.scanFile(context, arrayOf(target.absolutePath), arrayOf(mime)) { _, _ -> reply(callback, target.absolutePath, name) }
        }
      } catch (error: Exception) {
        pendingUri?.let {
          try {
            resolver.delete(it, null, null)
          } catch (deleteError: Exception) {
            // Cleanup is best effort; the original error is reported below.
          }
        }
        fallback?.delete()
        // A SecurityException from any step, for example writing to shared storage, is reported as
        // PERMISSION_DENIED.
        val code = if (error is SecurityException) "PERMISSION_DENIED" else "SAVE_FAILED"
        reply(callback, code = code, message = error.message ?: "保存图片失败")
      }
    }
  }
}
