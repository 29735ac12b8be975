/*
 * Handles a Flutter method channel for two jobs: opening the system share chooser for a file, and
 * listing, thumbnailing, copying and deleting media store items. onAttachedToEngine registers the
 * handler and stores the application context, which every call needs and which detaching clears.
 * Share and delete calls reply at once. Listing runs on a new thread, while thumbnail and copy
 * jobs share one worker thread; each posts its reply back to the main looper. Thumbnail and copy
 * paths are cached per URI for the plugin's lifetime.
 */
package cam.camy

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.MediaStore
import android.util.Size
import androidx.core.content.FileProvider
import cam.camy.ph.PhUtils
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors

/**
 * A content URI carried across the channel in its string form.
 */
typealias MediaUri = String

class SharePlugin(var ctx: Context? = null) : MethodChannel.MethodCallHandler, FlutterPlugin {

    /**
     * Written only on the main looper in cacheFromWorker and read by getThumb and getFile. Nothing
     * removes entries, so a repeat request for a URI returns the path made the first time.
     */
    private val thumbs: MutableMap<Uri, String> = mutableMapOf()
    private val files: MutableMap<Uri, String> = mutableMapOf()
    // Thumbnails and copies are made here, in request order, so the main thread stays free.
    private val worker = Executors.newSingleThreadExecutor()

    override fun onMethodCall(call: MethodCall, res: MethodChannel.Result) {
        // A local copy lets the null check hold even if detaching clears the field meanwhile.
        val ctx = ctx
        if (ctx == null) {
            res.error("ctx is null", null, null)
            return
        }

        when (call.method) {
            "localFile" -> {
                // path and mime are required; the chooser action falls back to ACTION_SEND.
                val path = call.argument<String>("path") ?: return res.error("path is null", null, null)
                val mime = call.argument<String>("mime") ?: return res.error("mime is null", null, null)
                val intentAction = call.argument<String>("action") ?: Intent.ACTION_SEND

                // The authority has to match a FileProvider declared for the app. getUriForFile
                // throws for a file outside that provider's configured roots.
                val uri: Uri = FileProvider.getUriForFile(ctx, "cam.camy.fileprovider", File(path))

                val intent = Intent(intentAction)
                intent.type = mime
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                // The read grant lets the chosen app open the URI. NEW_TASK is needed because the
                // start comes from the application context, not an activity.
                intent.addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK,
                )

                val shareIntent = Intent.createChooser(intent, ctx.getString(R.string.share_file_via))
                shareIntent.addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK,
                )

                // Called just before the chooser takes the user out of the app.
                PhUtils.ignoreNextAppStart()
                ctx.startActivity(shareIntent)
                res.success(null)
            }
            "localAsset" -> {
                val path = call.argument<String>("path")
                val mime = call.argument<String>("mime")
                // The path is already a URI string, so no FileProvider step is taken, and the
                // action is always ACTION_SEND.
                val uri: Uri = Uri.parse(path)

                val intent = Intent(Intent.ACTION_SEND)
                intent.type = mime
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                intent.addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK,
                )

                val shareIntent = Intent.createChooser(intent, ctx.getString(R.string.share_file_via))
                shareIntent.addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK,
                )

                PhUtils.ignoreNextAppStart()
                ctx.startActivity(shareIntent)
                res.success(null)
            }
            "getLocalFiles" -> {
                // The media calls below reply with an error before Android Q (API 29).
                // loadThumbnail in getThumb exists only from that level.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    res.error("Wrong android version", null, null)
                } else {
                    fetchLocalFiles(res)
                }
            }
            "getThumb" -> {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    res.error("Wrong android version", null, null)
                } else {
                    // For this call the channel arguments are the bare URI string, not a map.
                    getThumb(Uri.parse(call.arguments as MediaUri), res)
                }
            }
            "getFile" -> {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    res.error("Wrong android version", null, null)
                } else {
                    // Expects a map with a "uri" string and an "isVideo" boolean.
                    val args = call.arguments as Map<*, *>
                    val uri = Uri.parse(args["uri"] as String)
                    val isVideo = args["isVideo"] as Boolean
                    getFile(uri, isVideo, res)
                }
            }
            "delete" -> {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    res.error("Wrong android version", null, null)
                } else {
                    @Suppress("UNCHECKED_CAST")
                    val files = call.arguments as List<MediaUri>
                    delete(files, res)
                }
            }
            else -> {
                res.notImplemented()
            }
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The channel name has to match the one used on the Dart side.
        val channel = MethodChannel(binding.binaryMessenger, "dimon_share_plugin")
        channel.setMethodCallHandler(this)
        ctx = binding.applicationContext
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        ctx = null
    }

    fun fetchLocalFiles(result: MethodChannel.Result) {
        val ctx = ctx ?: return
        // The query runs on a fresh thread per call, and the reply is posted back to the main
        // looper, since channel results go out on the platform thread.
        Thread {
            val list = mutableListOf<Map<String, Any>>()
            // The Files table of the external volume holds every media type. With no selection or
            // sort order, rows come in the provider's default order and are filtered in the loop.
            val collection: Uri = MediaStore.Files.getContentUri("external")

            val projection = arrayOf(
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.WIDTH,
                MediaStore.Files.FileColumns.HEIGHT,
            )

            val selection: String? = null

            val query: Cursor? = ctx.contentResolver.query(
                collection,
                projection,
                selection,
                null,
                null,
            )
            // A null cursor still leads to a reply, with an empty list.
            if (query != null) {
                query.use {
                    val idColumn: Int = it.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
                    val dateColumn: Int = it.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED)
                    val typeColumn: Int = it.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE)

                    val wColumn: Int = it.getColumnIndexOrThrow(MediaStore.Files.FileColumns.WIDTH)
                    val hColumn: Int = it.getColumnIndexOrThrow(MediaStore.Files.FileColumns.HEIGHT)

                    while (it.moveToNext()) {
                        val id = it.getLong(idColumn)
                        // DATE_ADDED holds seconds since the epoch.
                        val date = it.getInt(dateColumn)
                        val sMime = it.getString(typeColumn)

                        // Rows that are neither images nor videos are skipped. Any MIME type not
                        // containing "video" gets an image URI.
                        if (sMime != null && (sMime.startsWith("image/") || sMime.startsWith("video/"))) {
                            // For example, "video/mp4" maps the id into the Video table and
                            // "image/png" into the Images table.
                            val u: Uri = if (sMime.contains("video")) {
                                ContentUris.withAppendedId(
                                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                    id,
                                )
                            } else {
                                ContentUris.withAppendedId(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    id,
                                )
                            }

                            list.add(
                                mapOf(
                                    "uri" to u.toString(),
                                    "date" to date,
                                    "mime" to sMime,
                                    "w" to it.getInt(wColumn),
                                    "h" to it.getInt(hColumn),
                                ),
                            )
                        }
                    }
                }
            }

            Handler(ctx.mainLooper).post {
                result.success(list)
            }
        }.start()
    }

    fun getThumb(uri: Uri, result: MethodChannel.Result) {
        val t = thumbs[uri]
        if (t != null) return result.success(t)

        val ctx = ctx ?: return

        // The requested bound is half the screen width in pixels, as a square. On a 1080 px wide
        // display that is 540 by 540.
        val maxSize = Resources.getSystem().displayMetrics.widthPixels shr 1
        val thumbSize = Size(maxSize, maxSize)

        cacheFromWorker(ctx, uri, thumbs, result) {
            val bmp = ctx.contentResolver.loadThumbnail(uri, thumbSize, null)

            val timeStamp = System.currentTimeMillis().toString()
            // The name comes from the current millisecond, and the JPEG is written at quality 100.
            val file = File(ctx.cacheDir, "$timeStamp.jpg")
            FileOutputStream(file).use { out ->
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, out)
            }
            // Deletion happens only at a normal VM exit; until then the file stays in the cache
            // directory.
            file.deleteOnExit()
            file
        }
    }

    fun getFile(uri: Uri, isVideo: Boolean, result: MethodChannel.Result) {
        val t = files[uri]
        if (t != null) return result.success(t)

        val ctx = ctx ?: return

        // The extension comes from isVideo alone, not the item's MIME type, so every non-video
        // copy is named .jpg.
        val ext = if (isVideo) "mp4" else "jpg"

        cacheFromWorker(ctx, uri, files, result) {
            val timeStamp = System.currentTimeMillis().toString()
            val file = File(ctx.cacheDir, "$timeStamp.$ext")

            // copied is copyTo's byte count, or null when no input stream was opened. A null makes
            // the job return null, which sends the "no stream" reply.
            val copied = ctx.contentResolver.openInputStream(uri)?.use { input ->
                file.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            if (copied == null) null else file
        }
    }

    /**
     * Runs makeFile off the main thread, one request at a time, and posts the reply back to it:
     * the file's path, cached for uri; "no stream" when there was nothing to read; or the error the
     * channel would have sent for a throw.
     */
    private fun cacheFromWorker(ctx: Context, uri: Uri, cache: MutableMap<Uri, String>, result: MethodChannel.Result, makeFile: () -> File?) {
        worker.execute {
            try {
                val file = makeFile()
                Handler(ctx.mainLooper).post {
                    if (file == null) return@post result.error("no stream", uri.toString(), null)
                    // Caching on the main looper keeps writes on the same thread as the lookups in
                    // getThumb and getFile. Two requests for one URI made before the first
                    // finishes both run the job.
                    cache[uri] = file.absolutePath
                    result.success(file.absolutePath)
                }
            } catch (e: Exception) {
                // A thrown job caches nothing, so a later request for the same URI tries again.
                Handler(ctx.mainLooper).post { result.error("error", e.message, null) }
            }
        }
    }

    fun delete(files: List<MediaUri>, result: MethodChannel.Result) {
        // Deletes run synchronously on the calling thread. Each delete's row count is ignored, so
        // success is sent whatever was actually removed.
        val ctx = ctx ?: return

        files.forEach {
            ctx.contentResolver.delete(Uri.parse(it), null, null)
        }
        result.success(null)
    }
}
