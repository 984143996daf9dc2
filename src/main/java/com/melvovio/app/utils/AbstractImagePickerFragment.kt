/*
 * Lets a subclass fragment get an image from the camera or the document picker, then hands it a
 * decoded bitmap together with a JPEG copy saved under the app's external pictures directory.
 * showCaptureOptions, openCamera or pickFromGallery checks the needed runtime permission; if it is
 * missing, it requests it and continues in onRequestPermissionsResult, otherwise it starts the
 * external activity. onActivityResult decodes the returned URI on a worker thread and writes the
 * file there, then posts to a main-looper Handler that calls onImageReady. tmpPictureName is set
 * at every launch and captureImgUri at camera launch, and both are read when the result arrives,
 * so a result is handled correctly only after the matching launch.
 */
package com.melvovio.app.utils

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.melvovio.app.BaseFragment
import com.melvovio.app.views.OptionListDialog
import com.melvovio.synergysummit300001185.R

import launch.ExternalActivityLaunch
import localization.Translations
import v5.eleflkjbvwelkfj_2

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * Subclasses implement onImageReady and may override the target size; everything else is driven by
 * the launch and result callbacks below.
 */
abstract class AbstractImagePickerFragment : BaseFragment() {

    /**
     * Assigned on the worker thread before the message is sent, then read on the main thread in
     * handleMessage.
     */
    private lateinit var capturedBitmap: Bitmap
    private lateinit var capturedImgFile: File

    /**
     * For the camera this is also the name of the file the camera writes to, so the saved copy
     * replaces that same file.
     */
    private lateinit var tmpPictureName: String
    private lateinit var captureImgUri: Uri

    /**
     * Called on the main thread after the file has been written, and only when decoding succeeded.
     */
    abstract fun onImageReady(file: File, bitmap: Bitmap)

    /**
     * Returning 0 keeps the default; loadBitmap takes the sized path only when both this and
     * getTargetWidth are positive.
     */
    open fun getTargetHeight(): Int {
        return 0
    }

    open fun getTargetWidth(): Int {
        return 0
    }

    /**
     * Null while the fragment has no activity.
     */
    private val picturesDirectory: File?
        get() = activity?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)

    /**
     * Throws if the fragment has no context; FileProvider.getUriForFile needs a provider with this
     * authority that covers the pictures path.
     */
    private val fileProviderAuthority: String
        get() = context!!.packageName + ".fileprovider"

    /**
     * Copies an image into the media store by decoding it fully and inserting the bitmap,
     * returning the new URI. Returns null for a URI with no authority, a stream that does not
     * decode, or a FileNotFoundException; other exceptions are not caught here.
     */
    private fun importContentImageUri(context: Context, uri: Uri): Uri? {
        uri.authority ?: return null

        var iStream: InputStream? = null
        try {
            // Open the input stream to read the file data
            iStream = context.contentResolver.openInputStream(uri)

            // Decode a bitmap from the input stream
            val bitmap = BitmapFactory.decodeStream(iStream) ?: return null

            return insertBitmapUri(context, bitmap)
        } catch (e: FileNotFoundException) {
            Logger.e("TC: AF", "Error while getting image URI : ${e.message}")
            return null
        } finally {
            // Close the input stream
            try {
                iStream?.close()
            } catch (e: IOException) {
                Logger.e("TC: AF", "Error while getting image URI : ${e.message}")
            }
        }
    }

    /**
     * With currentTimeMillis 123456 this gives "tmp_123456.jpg"; two launches in the same
     * millisecond get the same name.
     */
    private fun generateTmpPictureName(): String {
        return "tmp_" + System.currentTimeMillis() + ".jpg"
    }

    /**
     * Callers ensure the CAMERA permission first. The camera writes its full-size image to
     * captureImgUri, which onActivityResult decodes later; if no camera app exists, the exception
     * is only printed and no result ever arrives.
     */
    private fun launchCameraIntent(activity: Activity) {
        ExternalActivityLaunch.prepare(activity)
        try {
            tmpPictureName = generateTmpPictureName()
            val imgFile = File(
                activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                tmpPictureName
            )
            captureImgUri = FileProvider.getUriForFile(
                activity,
                fileProviderAuthority,
                imgFile
            )

            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureImgUri)
            takePictureIntent.putExtra("return-data", true)

            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivityForResult(takePictureIntent, CAPTURE_REQUEST_CODE)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * Opens the system document picker for local images only. The persistable-grant flag is what
     * lets onActivityResult take a lasting read permission on the chosen URI.
     */
    private fun launchGalleryIntent(activity: Activity) {
        ExternalActivityLaunch.prepare(activity)
        tmpPictureName = generateTmpPictureName()

        val photoPickerIntent = Intent()
        photoPickerIntent.setDataAndType(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            "image/*"
        )

        photoPickerIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION

        photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE)
        photoPickerIntent.action = Intent.ACTION_OPEN_DOCUMENT
        photoPickerIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)

        activity.startActivityForResult(photoPickerIntent, IMPORT_REQUEST_CODE)
    }

    /**
     * Ids other than RQ_GALLERY and RQ_CAMERA are ignored, as is any selection made while the
     * fragment has no activity.
     */
    private fun handleSourceSelected(id: Int) {
        when (id) {
            RQ_GALLERY -> if (null != activity) pickFromGallery()
            RQ_CAMERA -> if (null != activity) openCamera()
        }
    }

    /**
     * insertImage returns the new media store row as a string, stored with the title "Title" and
     * no description, and it is parsed back into a Uri.
     */
    private fun insertBitmapUri(context: Context, bitmap: Bitmap): Uri {
        val bytes = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes)

        val path = MediaStore.Images.Media.insertImage(
            context.contentResolver,
            bitmap,
            "Title",
            null
        )

        return Uri.parse(path)
    }

    /**
     * Throws if not attached. When the permission is missing this only requests it; the gallery
     * opens later from onRequestPermissionsResult under RP_READ_MEDIA.
     */
    protected fun pickFromGallery() {
        val activity = this.activity!!

        val externalReadProvided = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

        if (!externalReadProvided) {
            ActivityCompat.requestPermissions(activity, arrayOf<String>(Manifest.permission.READ_EXTERNAL_STORAGE), RP_READ_MEDIA)
        }
        else launchGalleryIntent(activity)
    }

    /**
     * Writes at JPEG quality 50. createNewFile does nothing when the file exists and
     * FileOutputStream truncates it, so earlier content is replaced; use closes the stream even if
     * the write throws, and IO errors reach the caller.
     */
    protected fun saveBitmapToFile(
        destinationFile: File,
        bitmap: Bitmap
    ) {
        destinationFile.createNewFile()
        val bos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos)
        val bitmapdata = bos.toByteArray()

        val fos = FileOutputStream(destinationFile)
        fos.use {
            fos.write(bitmapdata)
            fos.flush()
        }
    }

    /**
     * Picks one of three decoders. For example, width 800 with height 0 skips the
     * eleflkjbvwelkfj_2 chain and uses ImageDecoder on API 28 and above, or BitmapFactory below.
     * Called from worker threads in onActivityResult, and it returns null when the image cannot be
     * decoded.
     */
    fun loadBitmap(context: Context, imageUri: Uri): Bitmap? {
        return if (getTargetHeight() > 0 && getTargetWidth() > 0)
        {
            eleflkjbvwelkfj_2.eowepiervqwerty(context)
                .wpeoijqpwdvdfbq(imageUri)
                .ergbrbfbfbbbbfb()
                .uropiwpdzxcmvxn(getTargetWidth(), getTargetHeight())
                .weporicvyjjtpon()
                .kvnkasjvnaksdsj()
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val source = ImageDecoder.createSource(context.contentResolver, imageUri)
            // An image that can't be decoded gives null, as BitmapFactory does.
            try {
                ImageDecoder.decodeBitmap(source)
            } catch (e: ImageDecoder.DecodeException) {
                null
            }
        } else {
            val inputStream = context.contentResolver.openInputStream(imageUri)
            inputStream.use {
                BitmapFactory.decodeStream(inputStream)
            }
        }
    }

    /**
     * Cancelled or failed results return at once, so neither branch runs and super is not called.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        // The camera result carries no URI of its own; the image is read from captureImgUri, set
        // at launch.
        if (requestCode == CAPTURE_REQUEST_CODE) {
            // Bound to the main looper so onImageReady runs on the UI thread even though decoding
            // happens on the worker thread.
            val handler = object : Handler(Looper.getMainLooper()) {
                override fun handleMessage(msg: Message) {
                    super.handleMessage(msg)
                    onImageReady(capturedImgFile, capturedBitmap)
                }
            }
            val thread = Thread {
                // An image that can't be decoded is neither saved nor shown.
                capturedBitmap = loadBitmap(requireContext(), captureImgUri) ?: return@Thread

                // Same directory and name the camera used, so the JPEG at quality 50 overwrites
                // the camera's full-quality file.
                capturedImgFile = File(picturesDirectory, tmpPictureName)
                saveBitmapToFile(capturedImgFile, capturedBitmap)
                // The message content is unused; handleMessage only reacts to its arrival.
                handler.sendEmptyMessage(1)
            }
            thread.start()
        }

        if (requestCode == IMPORT_REQUEST_CODE && data != null && data.data != null) {
            val actualUri = data.data!!
            // Kept in the shared field so the non-imported branch below decodes it.
            captureImgUri = actualUri

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Relies on the persistable flag set in launchGalleryIntent.
                context!!.contentResolver.takePersistableUriPermission(captureImgUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            val handler = object : Handler(Looper.getMainLooper()) {
                override fun handleMessage(msg: Message) {
                    super.handleMessage(msg)
                    onImageReady(capturedImgFile, capturedBitmap)
                }
            }
            val thread = Thread {
                if (actualUri.scheme == ContentResolver.SCHEME_CONTENT && actualUri.toString().startsWith("content://com.google.android.apps.photos.content")) {
                    // Google Photos content is copied into the media store before decoding
                    val uriGP = context?.let { importContentImageUri(it, actualUri) }
                    // If the context is gone or the import returns null, the thread ends without
                    // saving or notifying.
                    capturedBitmap = context?.let { ctx ->
                        uriGP?.let { loadBitmap(ctx, it) }
                    } ?: return@Thread
                } else {
                    capturedBitmap = loadBitmap(context!!, captureImgUri) ?: return@Thread
                }

                // Uses the name generated when the picker was launched, so each import gets its
                // own file.
                capturedImgFile = File(picturesDirectory, tmpPictureName)
                saveBitmapToFile(capturedImgFile, capturedBitmap)
                handler.sendEmptyMessage(1)
            }
            thread.start()
        }

        // Reached only for OK results, including request codes this class does not handle.
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The camera is always offered and the gallery only when the resource flag allows it; with one
     * option the dialog is skipped and the camera starts directly.
     */
    protected fun showCaptureOptions() {
        val options = ArrayList<PickerOption>()

        options.add(PickerOption(RQ_CAMERA, Translations["photosharer_action_take_picture"]))

        val allowGallery = resources.getBoolean(R.bool.allow_import_from_camera_roll)
        if (allowGallery) {
            options.add(PickerOption(RQ_GALLERY, Translations["photosharer_action_open_gallery"]))
        }

        if (options.size == 1) {
            handleSourceSelected(options[0].id)
        }
        else {
            val context = this.context!!
            OptionListDialog.show(context, options) { id, _ ->
                handleSourceSelected(id)
            }
        }
    }

    /**
     * Rechecks the permission instead of reading grantResults; if it was denied or the fragment is
     * detached, nothing happens.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            RP_CAMERA_LAUNCH -> {
                val activity = this.activity
                if (null != activity && ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    launchCameraIntent(activity)
                }
            }
            RP_READ_MEDIA -> {
                val activity = this.activity
                if (null != activity && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    launchGalleryIntent(activity)
                }
            }
        }
    }

    /**
     * Throws if not attached. When the permission is missing this only requests it, and the camera
     * starts later under RP_CAMERA_LAUNCH.
     */
    protected fun openCamera() {
        val activity = this.activity!!

        val cameraProvided = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        if (!cameraProvided) {
            ActivityCompat.requestPermissions(activity, arrayOf<String>(Manifest.permission.CAMERA), RP_CAMERA_LAUNCH)
        }
        else launchCameraIntent(activity)
    }

    /**
     * Activity-result codes, option ids passed through the dialog, and permission request codes
     * all differ, so each callback routes by value.
     */
    companion object {

        private const val CAPTURE_REQUEST_CODE = 283
        private const val IMPORT_REQUEST_CODE = 282

        internal const val RQ_GALLERY = 120
        internal const val RQ_CAMERA = 129

        private const val RP_CAMERA_LAUNCH = 121
        private const val RP_READ_MEDIA = 122
    }
}
