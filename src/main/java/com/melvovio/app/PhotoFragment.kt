/*
 * Shows the picked image in photoView. The button opens the source choice that
 * AbstractImagePickerFragment handles, and the picker hands back the file and decoded bitmap
 * through onImageReady.
 */
package com.melvovio.app

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.melvovio.app.utils.AbstractImagePickerFragment
import com.melvovio.synergysummit300001185.R

import java.io.File

/**
 * The photo screen: its button offers the camera and the gallery, and the picked image is shown.
 */
class PhotoFragment : AbstractImagePickerFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_photo, container, false)
        view.findViewById<View>(R.id.photoButton)!!.setOnClickListener { showCaptureOptions() }
        return view
    }

    override fun onImageReady(file: File, bitmap: Bitmap) {
        // view is null once the fragment's view is gone, so a late image is dropped instead of
        // throwing.
        view?.findViewById<ImageView>(R.id.photoView)?.setImageBitmap(bitmap)
    }
}
