/*
 * Holds the camera open exactly while the preview surface exists. The camera is opened in
 * surfaceCreated and released in surfaceDestroyed, in onDestroy or after the first successful
 * decode. Every preview frame's luminance plane goes to ZXing's QR reader. A frame without a code
 * is skipped, and the first decoded text is returned under EXTRA_TEXT before the activity
 * finishes.
 */
package chat.diyu.inputmethod

import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/** Shows the camera preview and returns the text of the first QR code found in it. */
class QrCaptureActivity : Activity(), SurfaceHolder.Callback, Camera.PreviewCallback {
    lateinit var preview: SurfaceView
    var camera: Camera? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preview = SurfaceView(this)
        preview.holder.addCallback(this)
        setContentView(preview)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        camera = Camera.open().apply {
            setPreviewDisplay(holder)
            setPreviewCallback(this@QrCaptureActivity)
            startPreview()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) = releaseCamera()

    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        // Reads the frame size from the camera's current parameters, so the buffer is interpreted
        // with the dimensions the preview is running at.
        val size = camera.parameters.previewSize
        // Preview frames are NV21: the first width × height bytes are the luminance plane.
        val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
        val text = try {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (exception: ReaderException) {
            return // no code in this frame: wait for the next one
        }
        // Released before finishing so no further frames are decoded and the camera is free for
        // the calling screen.
        releaseCamera()
        setResult(RESULT_OK, Intent().putExtra(EXTRA_TEXT, text))
        finish()
    }

    override fun onDestroy() {
        releaseCamera()
        super.onDestroy()
    }

    /**
     * Safe to repeat: camera is nulled, so later calls from surfaceDestroyed or onDestroy do
     * nothing.
     */
    private fun releaseCamera() {
        camera?.run {
            // The callback is cleared first so no frame is delivered while the camera is being
            // stopped and released.
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
    }

    companion object {
        /**
         * Key under which MainActivity.onActivityResult reads the decoded text.
         */
        const val EXTRA_TEXT = "qr_text"
    }
}
