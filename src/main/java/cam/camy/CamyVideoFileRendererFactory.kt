/*
 * Supplies WebRTC recording renderers and, after each recording stops, muxes the separate .webm
 * video and .ogg audio into one .webm with FFmpegKit, deletes the inputs and publishes the result
 * to the MediaStore or a Camy folder. initialize must run first, because it sets cacheDir, sp and
 * the SD card paths that glueTogether, getCamyDir and addWatermarkToVideo read, and it writes the
 * watermark PNG. When isPremium is false, the published video is re-encoded once more with the
 * watermark overlaid into an .mp4. The earlier MediaStore row is deleted when that step succeeds.
 * initialize also converts any .h264 files left in the app's external Camy folder.
 */
package cam.camy

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode
import com.valsaza.webrtc.record.IVideoFileRenderer
import com.valsaza.webrtc.record.VideoFileRendererFactory
import java.io.File
import java.io.FileInputStream
import java.io.FilenameFilter
import java.util.Timer
import kotlin.concurrent.schedule
import org.webrtc.EglBase

/**
 * As a single object, it lets the fields set by initialize be read by renderer stops and by the
 * background conversion thread alike.
 */
object CamyVideoFileRendererFactory: VideoFileRendererFactory {
    /**
     * initialize sets this to the external cache directory, or to the internal one when that is
     * null; reading it before initialize throws UninitializedPropertyAccessException.
     */
    lateinit var cacheDir: File
    lateinit var sp: SharedPreferences
    /**
     * This holds the second external media directory with a trailing slash, or null when the
     * device reports one directory; getCamyDir falls back to shared storage when it is null.
     */
    var sdCardPath: String? = null
    /**
     * This holds the second external cache directory; when it is null, glueTogether writes to
     * cacheDir instead.
     */
    var sdCacheDir: File?  = null
    /**
     * initialize replaces this with the saved watermark PNG's path when the drawable loads;
     * addWatermarkToVideo passes it to FFmpeg as the second input.
     */
    var watermarkPath = "/data/user/0/cam.camy/files/watermark"

    override fun init(
        outputFile: String,
        sharedContext: EglBase.Context,
        withAudio: Boolean,
        rotationDegrees: Int
    ): IVideoFileRenderer {
        Log.d("ffmpeg", "init")
        return LpVideoFileRenderer(outputFile, sharedContext, withAudio, rotationDegrees)
    }

    override fun onStop(
        outputFile: String,
        contentResolver: ContentResolver,
        isPremium: Boolean,
        isSDCard: Boolean
    ) {
        // Both sibling paths come from swapping the extension: /x/rec.mp4 gives /x/rec.webm and
        // /x/rec.ogg. A path with no dot is returned unchanged.
        val videoPath = outputFile.replaceAfterLast('.', "webm")
        val audioInPath = outputFile.replaceAfterLast('.', "ogg")

        Log.wtf("WTF", "Status for file $videoPath $audioInPath is not zero")
        Log.d("ffmpeg", "onStop")
        // Each stop starts a new Timer thread, and glueTogether runs there after one second rather
        // than on the caller's thread; the timer is cancelled after it, which ends its thread.
        val timer = Timer()
        timer.schedule(1000) {
            glueTogether(videoPath, audioInPath, contentResolver, isPremium, isSDCard)
            timer.cancel()
        }
    }

    fun initialize(ctx: Context) {
        Log.d("ffmpeg", "initialize")
        // The drawable is turned into a bitmap, but saveBitmap writes it only when no file of that
        // name exists yet, so an existing watermark file is kept as it is.
        val drawable = ContextCompat.getDrawable(ctx, R.drawable.outline_camy_watermark)
        val bitmap = drawable?.toBitmap()
        bitmap?.let {
            Log.d("ffmpeg", "bitmap not null")
            saveBitmap(ctx, "watermark", it)
            watermarkPath = File(ctx.filesDir, "watermark").absolutePath
        }
        sp = ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        cacheDir = ctx.externalCacheDir ?: ctx.cacheDir
        val sdCardDirs = ctx.externalMediaDirs
        try {
            // Index 0 is primary storage and index 1, when present and not null, is taken as the
            // SD card volume.
            if (sdCardDirs != null && sdCardDirs.size > 1 && sdCardDirs[1] != null) {
                sdCardPath = sdCardDirs[1].absolutePath + "/"
            }
            // Indexing externalCacheDirs[1] throws when that array has one entry; the empty catch
            // keeps this from stopping initialize.
            Log.d("ffmpeg", "SDCP: $sdCardPath + ${ctx.externalCacheDirs[1]}")
        } catch (e: Exception) {
        }

        try {
            val sdCacheDirs = ctx.externalCacheDirs
            if (sdCacheDirs != null && sdCacheDirs.size > 1 && sdCacheDirs[1] != null) {
                sdCacheDir = sdCacheDirs[1]
            }
            Log.d("ffmpeg", "SDCP: $sdCardPath + $cacheDir")
        } catch (e: Exception) {
        }

        // The scan runs on Android 10 and later unconditionally, and on older versions only when
        // WRITE_EXTERNAL_STORAGE is granted.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P || ctx.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            val dir = ctx.getExternalFilesDirs(null)[0]
            if (dir != null) {
                val camyDir = File("${dir.absolutePath}/Camy")
                // Leftover raw recordings that still need to be converted
                val h264Files = camyDir.listFiles(FilenameFilter { _, filename ->
                    filename.substringAfterLast('.') == "h264"
                })

                if (h264Files != null && h264Files.isNotEmpty()) {
                    val resolver = ctx.contentResolver
                    // Files are converted one after another on a background thread, because each
                    // glueTogether call blocks on FFmpegKit.execute. For Camy/a.h264 the audio
                    // looked for is Camy/a.ogg, and the result is watermarked and kept off the SD
                    // card.
                    Thread {
                        Log.wtf("WTF", "Started converting thread")
                        h264Files.forEach {
                            val h264Path = it.absolutePath
                            val audioInPath = h264Path.replaceAfterLast('.', "ogg")
                            glueTogether(h264Path, audioInPath, resolver, isPremium = false, useSdCard = false)
                        }
                    }.start()
                }
            }
        }

    }

    fun getCamyDir(useSDCard: Boolean): String {
        // sdCardPath is used only when useSDCard is true and it is set; otherwise the path is
        // shared storage plus /Camy/. Both end in a slash, so callers append file names directly.
        var resDir = (if (useSDCard) sdCardPath else null) ?: (Environment.getExternalStorageDirectory().absolutePath + "/Camy/")
        Log.d("ffmpeg", "SDCARDPath: $resDir")
        try {
        val file = File(resDir)
        if (!file.exists()) {
            // mkdir creates only the last level, and its result is not checked; the path is
            // returned either way.
            file.mkdir()
        }
        } catch (e: Exception) {
        }
        return resDir
    }

    /**
     * The bitmap is written as a PNG at quality 100 into the app's internal files folder, and
     * nothing happens when that file already exists.
     */
    fun saveBitmap(context: Context, fileName: String, bitmap: Bitmap) {
        val file = File(context.filesDir, fileName)
        if(file.exists()) {
            Log.d("ffmpeg", "file is exist")
            return
        }else {
            Log.d("ffmpeg", "file save dir is ${context.filesDir.path}")
            file.outputStream().use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
            }
            Log.d("ffmpeg", "file saved absolute path ${file.absolutePath}")
            Log.d("ffmpeg", "file saved space ${file.length()}")
        }
    }

    /**
     * This blocks its thread for the whole FFmpeg run. An FFmpeg failure or a missing output
     * returns early and keeps the inputs; otherwise the inputs are deleted and the muxed file is
     * published according to Android version and useSdCard.
     */
    fun glueTogether(videoPath: String, audioInPath: String, resolver: ContentResolver, isPremium: Boolean, useSdCard: Boolean) {
        Log.d("ffmpeg", "glueTogether")
        var uri: Uri? = null

        val videoFile = File(videoPath)
        val audioIn = File(audioInPath)
        // The SD cache is used when useSdCard is set and sdCacheDir is known, else cacheDir; for
        // rec.webm the output is <dir>/rec.webm.
        val parentDir = (if (useSdCard) sdCacheDir else null) ?: cacheDir
        var outputVideo = File(parentDir, videoFile.nameWithoutExtension + ".webm")
        val outputVideoSimple = File(parentDir, videoFile.nameWithoutExtension + ".webm")

        // VP8 is copied as is; raw H.264 leftovers are re-encoded, since WebM takes no H.264.
        val videoCodec = if (videoFile.extension == "h264") "libvpx" else "copy"
        val exeStrSimple = "-i \"$videoPath\" -c:v $videoCodec \"" + outputVideoSimple.absolutePath + "\""
        // When the audio file is missing, exeStr is empty and the video-only command runs;
        // both commands write the same output path.
        val exeStr =
                if (audioIn.exists()) "-i \"$audioInPath\" -i \"${videoPath}\" -c:v $videoCodec -c:a copy \"" + outputVideo.absolutePath + "\"" else ""
        val session = FFmpegKit.execute(exeStr.takeIf { it.isNotEmpty() } ?: exeStrSimple)

        // Even after a successful return code, a missing output file ends the method before
        // anything is deleted.
        if (ReturnCode.isSuccess(session.returnCode)) {
            if (!outputVideo.exists()) {
                Log.e(
                        "ffmpeg", "File ${outputVideo.absolutePath} does not exist"
                )
                return
            }
            Log.wtf(
                    "ffmpeg", "Status for file $videoPath ${outputVideo.absolutePath} is not zero $session"
            )
        } else {
            Log.wtf(
                    "WTF", "Status for file $videoPath ${outputVideo.absolutePath} is not zero $session"
            )
            return
        }

        // The inputs are deleted only after FFmpeg succeeded and the output exists, so a failed
        // run leaves them in place.
        videoFile.delete()
        audioIn.delete()


        Log.d("ffmpeg", "UseSdCard: $useSdCard")
        Log.d("ffmpeg", "start write to: ${outputVideo.path} + ${outputVideo.absolutePath}")
        // From Android 10 on, primary storage gets a new MediaStore row under Movies/Camy filled
        // by a stream copy, while the cache file stays for the watermark step. The SD card case
        // moves the file into the SD Camy folder with no row, so uri stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Log.d("ffmpeg", "Content Resolver")
            if (!useSdCard) {
                val contentValues = ContentValues().apply {
                    put(MediaStore.Video.VideoColumns.DISPLAY_NAME, videoFile.nameWithoutExtension)
                    put(MediaStore.Video.Media.MIME_TYPE, "video/webm")
                    put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/Camy")
                }
                uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)

                uri?.let {
                    val outputStream = resolver.openOutputStream(it)
                    outputStream?.use { fos ->
                        FileInputStream(outputVideo).use { fis -> fis.copyTo(fos) }
                    }
                }
            }else {
                val toMove = File(getCamyDir(true), outputVideo.name)
                Log.d("ffmpeg", "toMove = $toMove")
                // renameTo reports failure by returning false rather than throwing; on failure the
                // method returns, the watermark step is skipped and the file stays in the SD
                // cache.
                val success = outputVideo.renameTo(toMove)
                if (success) {
                    outputVideo = File(toMove.absolutePath)
                    Log.d("ffmpeg", "New file:  ${outputVideo.absolutePath}")
                } else {
                    Log.e("ffmpeg", "Failed to move file to ${toMove.absolutePath}")
                    return
                }
            }
        } else {
            // Before Android 10 the file is moved into the Camy folder and indexed through the
            // DATA column; outputVideo switches to the new path only when renameTo succeeds.
            val newRecord = File(getCamyDir(useSdCard), outputVideo.name)
            if (outputVideo.renameTo(newRecord)) outputVideo = newRecord
            val values = ContentValues(3).apply {
                put(MediaStore.Video.Media.TITLE, outputVideo.nameWithoutExtension)
                put(MediaStore.Video.Media.MIME_TYPE, "video/webm")
                put(MediaStore.Video.Media.DATA, newRecord.absolutePath)
            }
            uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
        }
        Log.d("ffmpeg", "write success next watermark")
        // Only non-premium recordings get the watermark step. Its onSuccess deletes the .webm's
        // MediaStore row, which exists only on the primary-storage branches, and any exception
        // thrown there is logged and swallowed.
        if (!isPremium) {
            try {
                addWatermarkToVideo(outputVideo.path, useSdCard, resolver) {
                    uri?.let { resolver.delete(it, null, null) }
                }
            }catch (e: Exception) {
                Log.d("ffmpeg", "watermark adding error is $e")
            }
        }
        Log.d("ffmpeg", "glueTogether end")

    }



    /**
     * Re-encodes with the overlay at 10,10 px and 15 Mbit/s into an .mp4 in the cache folder;
     * onSuccess runs only when every step succeeds.
     */
    fun addWatermarkToVideo(path: String, useSdCard: Boolean, resolver: ContentResolver, onSuccess: () -> Unit) {
        Log.d("ffmpeg", "add watermark start")
        Log.d("ffmpeg", "path: $path")
        val file = File(path)
        // The output keeps the base name with .mp4, so .../rec.webm gives rec.mp4 in the chosen
        // cache folder.
        var tempFile = File(if (useSdCard) sdCacheDir  else cacheDir, file.nameWithoutExtension+".mp4")

        // -vsync 2 passes frames through with their timestamps and drops a frame rather than
        // repeat a timestamp.
        val exeStr =
            "-i \"$path\" -i \"$watermarkPath\" -filter_complex overlay=10:10 -b:v 15M -vsync 2 \"" + tempFile.absolutePath + "\""
        val session = FFmpegKit.execute(exeStr)

        if (!ReturnCode.isSuccess(session.returnCode)) {
            Log.wtf(
                "WTF",
                "Status for file ${path} ${tempFile.absolutePath}" + "is not zero " + session
            )
            return
        }
        // The source is deleted before publishing, so if a later step returns early, only the .mp4
        // in the cache folder remains.
        val oldVideoDeleted = file.delete()
        Log.d("ffmpeg", "old photo is deleted  $oldVideoDeleted")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Log.d("ffmpeg", "Content Resolver")
            if (!useSdCard) {
                val contentValues = ContentValues().apply {
                    put(MediaStore.Video.VideoColumns.DISPLAY_NAME, file.nameWithoutExtension)
                    put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                    put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/Camy")
                }
                val uri =
                    resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)
                // A null uri from insert returns without calling onSuccess.
                uri?.let {
                    val outputStream = resolver.openOutputStream(it)
                    outputStream?.use { fos ->
                        FileInputStream(tempFile).use { fis ->
                            fis.copyTo(fos)
                        }
                        // The cache copy is deleted inside the output stream's use block, after
                        // the stream copy has finished.
                        tempFile.delete()
                    }
                } ?: return
            }else {
                // getCamyDir(true) ends in a slash, so for rec.mp4 this concatenation yields
                // <sdCardPath>rec.mp4.
                val newFile = File(getCamyDir(true) + tempFile.name)
                val moved = tempFile.renameTo(newFile)
                if (moved) {
                    tempFile = File(newFile.absolutePath)
                    Log.d("ffmpeg", "New file:  ${tempFile.absolutePath}")
                } else {
                    Log.e("ffmpeg", "Failed to move file to ${newFile.absolutePath}")
                    return
                }
            }
        } else {
            // Before Android 10, the .mp4 is placed under getCamyDir(useSdCard) and indexed
            // through the DATA column, as glueTogether does for the .webm.
            val newFile = File(getCamyDir(useSdCard) + tempFile.name)
            tempFile.renameTo(newFile)
            val values = ContentValues(3).apply {
                put(MediaStore.Video.Media.TITLE, newFile.nameWithoutExtension)
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                put(MediaStore.Video.Media.DATA, newFile.absolutePath)
            }
            resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
        }
        // This is reached on every branch that did not return early; glueTogether uses it to
        // remove the .webm's MediaStore row.
        onSuccess()
        Log.d("ffmpeg", " add watermark end")
    }
}
