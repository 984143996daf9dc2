// Stand-in for the outside image loader that AbstractImagePickerFragment.loadBitmap calls, which
// can't be had here. It keeps the names the picker calls and does the work with the platform's
// decoder: it opens the uri through the context's content resolver, decodes it on a thread of its
// own and gives a bitmap of exactly the requested width x height.
package v5

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import java.util.concurrent.FutureTask

class eleflkjbvwelkfj_2 private constructor(private val context: Context) {

    private lateinit var uri: Uri
    private var width = 0
    private var height = 0
    private lateinit var task: FutureTask<Bitmap?>

    fun wpeoijqpwdvdfbq(uri: Uri) = apply { this.uri = uri }

    fun ergbrbfbfbbbbfb() = this

    fun uropiwpdzxcmvxn(width: Int, height: Int) = apply {
        this.width = width
        this.height = height
    }

    fun weporicvyjjtpon() = apply {
        task = FutureTask { decode() }
        Thread(task).start()
    }

    fun kvnkasjvnaksdsj(): Bitmap? = task.get()

    private fun decode(): Bitmap? {
        val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
        return Bitmap.createScaledBitmap(bitmap, width, height, true)
    }

    companion object {
        fun eowepiervqwerty(context: Context) = eleflkjbvwelkfj_2(context)
    }
}
