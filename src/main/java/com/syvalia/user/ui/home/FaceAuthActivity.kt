/*
 * Takes a front-camera photo for face verification, uploads it to OBS storage and sends its URL
 * for review. initView asks for permissions, opens the front camera and shows its preview. The
 * tv_action click focuses and takes a picture, which arrives in mPictureCallback. That callback
 * rotates, mirrors and shrinks the image, writes it to the cache directory, uploads it on a worker
 * thread and then calls HttpManager.faceAuth. The activity finishes after any upload or review
 * outcome, with RESULT_OK only when auditState is 1, and onDestroy releases the camera.
 */
package com.syvalia.user.ui.home

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.hardware.Camera
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.Const
import cn.sinata.xldutils.utils.SPUtils
import cn.sinata.xldutils.utils.myToast
import cn.sinata.xldutils.utils.optInt
import com.google.gson.JsonObject
import com.obs.services.ObsClient
import com.obs.services.model.PutObjectRequest
import com.syvalia.user.R
import com.syvalia.user.network.HttpManager
import com.syvalia.user.ui.TransparentStatusBarActivity
import com.syvalia.user.views.CameraPreview
import com.tbruyelle.rxpermissions2.RxPermissions
import kotlinx.android.synthetic.main.activity_face_auth.*
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class FaceAuthActivity : TransparentStatusBarActivity() {
    val DATA = "path";

    override fun initClick() {
        tv_action.setOnClickListener {
            // No front camera, or no camera permission: nothing to capture with.
            if (mCamera == null) return@setOnClickListener
            // Disabling the button blocks repeated taps while a capture is pending. It is enabled
            // again on a focus failure or when writing the file fails.
            tv_action.isEnabled = false
            val localParameters = mCamera!!.parameters
            localParameters.pictureFormat = ImageFormat.JPEG
            localParameters.setPreviewSize(1024, 1024)
            localParameters.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
            // takePicture runs only when autofocus reports success. Otherwise the button is enabled
            // again for another try.
            mCamera!!.autoFocus { success, camera ->
                if (success) {
                    mCamera!!.takePicture(null, null, mPictureCallback)
                } else tv_action.isEnabled = true
            }
        }
    }

    override fun initView() {
        setTitle("实名认证");
        // RxPermissions emits true only when both permissions are granted, so a refusal of either
        // one shows the toast and opens no camera.
        RxPermissions(this).request(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe {
                    if (it) {
                        val numberOfCameras = Camera.getNumberOfCameras()
                        // The loop looks at every camera index and opens each one whose facing is
                        // front. If there is none, mCamera stays null.
                        for (i in 0..(numberOfCameras - 1)) {
                            val cameraInfo = Camera.CameraInfo();
                            Camera.getCameraInfo(i, cameraInfo);
                            when (cameraInfo.facing) {
                                Camera.CameraInfo.CAMERA_FACING_FRONT -> mCamera = Camera.open(i)
                            }
                        }
                        val mPreview = CameraPreview(this, mCamera)
                        camera_preview.addView(mPreview)
                    } else {
                        myToast("请打开摄像头权限和文件读写权限")
                    }
                }
    }

    private var mCamera: Camera? =null


    /**
     * Rotates the shot by 270 degrees and mirrors it. It shrinks the image and writes it as JPEG
     * at quality 70 to <app cache>/<userId>.jpeg, which other apps cannot read. It uploads the file
     * to OBS, then passes the object URL to faceAuth.
     */
    var mPictureCallback: Camera.PictureCallback = object : Camera.PictureCallback {
        override fun onPictureTaken(bs: ByteArray, camera: Camera) {
            val bmp = BitmapFactory.decodeByteArray(bs, 0, bs.size)
            val matrix = Matrix()
            matrix.setRotate(270F)
            var b = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrix, true)
            b = mirror(b)
            val compressed = compressScale(b)
            // b can be recycled here because compressed is a separate bitmap decoded from JPEG
            // bytes.
            b.recycle()
            var fos: FileOutputStream? = null
            val userId = SPUtils.instance().getInt("userId")
            // 应用私有缓存目录
            val path = cacheDir.path + File.separator + userId + ".jpeg"
            // bmp is no longer needed, since the rotated copy was made from it in createBitmap.
            bmp.recycle()
            val file = File(path)
            try {
                fos = FileOutputStream(file)
                compressed.compress(Bitmap.CompressFormat.JPEG, 70, fos)
                if (file.exists()) {
                    overridePendingTransition(0, 0);
                    showDialog("认证中...");
                    val client = ObsClient(Const.OBS_AK, Const.OBS_AKS, Const.OBS_END_POINT)
                    val putObjectRequest = PutObjectRequest(Const.BUCKET_NAME, file.name, file);

                    // putObject does network work and blocks, so it runs on its own thread. Its
                    // failure path switches back to the UI thread for the toast, the dialog and
                    // finish().
                    Thread(Runnable {
                        val result = try {
                            client.putObject(putObjectRequest)
                        } catch (e: Exception) {
                            runOnUiThread {
                                // The cached photo is deleted on every outcome: here on upload
                                // failure, and in both subscriber callbacks.
                                file.delete()
                                dismissDialog()
                                myToast("人脸认证失败")
                                finish()
                            }
                            return@Runnable
                        }
                        // The object URL returned by the upload is what the review request sends,
                        // together with the user id.
                        defaultScheduler(HttpManager.faceAuth(userid, result.objectUrl))
                                .subscribe(object : ResultDataSubscriber<Any>(this@FaceAuthActivity) {
                                    override fun isShowToast(): Boolean {
                                        return true
                                    }

                                    override fun onError(code: Int, msg: String) {
                                        super.onError(code, msg)
                                        file.delete()
                                        finish()
                                        dismissDialog()
                                    }

                                    override fun onSuccess(msg: String?, data: Any?) {
                                        val resultJson = data as JsonObject?
                                        file.delete()
                                        dismissDialog()
                                        // An auditState of 1 is the only case that sets RESULT_OK.
                                        // Any other value, or a null body, finishes the activity
                                        // with the default result, so a caller started for a
                                        // result can tell the two apart.
                                        if (resultJson?.optInt("auditState") == 1) {
                                            myToast("人脸认证成功");
                                            setResult(Activity.RESULT_OK);
                                        } else {
                                            myToast("人脸认证失败");
                                        }
                                        finish()
                                        dismissDialog()
                                    }
                                })

                    }).start()
                }
            } catch (ex: Exception) {
                // A failure before the upload starts leaves the activity open and enables the
                // button again for another capture.
                ex.printStackTrace()
                tv_action.isEnabled = true
            } finally {
                try {
                    if (fos != null) {
                        fos.close()
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Scaling x by -1 flips the image left to right. createBitmap returns a new bitmap and leaves
     * rawBitmap unchanged.
     */
    private fun mirror(rawBitmap: Bitmap): Bitmap {
        val matrix = Matrix();
        matrix.postScale(-1f, 1f)   //镜像水平翻转
        return Bitmap.createBitmap(rawBitmap, 0, 0, rawBitmap.width, rawBitmap.height, matrix, true);
    }


    /**
     * 质量压缩+内存压缩图片
     */
    fun compressScale(image: Bitmap): Bitmap {

        val baos = ByteArrayOutputStream()
        // The bitmap is first encoded to JPEG in memory. The later decode works from those bytes,
        // not from the original bitmap.
        image.compress(Bitmap.CompressFormat.JPEG, 80, baos)

        if (baos.toByteArray().size / 1024 > 1024) {
            baos.reset()
            image.compress(Bitmap.CompressFormat.JPEG, 80, baos)
        }

        var isBm = ByteArrayInputStream(baos.toByteArray())

        val newOpts = BitmapFactory.Options()
        // With inJustDecodeBounds true, decodeStream reads only the header, filling outWidth and
        // outHeight without allocating pixels.
        newOpts.inJustDecodeBounds = true

        BitmapFactory.decodeStream(isBm, null, newOpts)
        newOpts.inJustDecodeBounds = false
        val w = newOpts.outWidth
        val h = newOpts.outHeight

        /*
         * 最大纵向像素数
         */
        val hh = 800f

        /*
         * 最大横向像素数
         */
        val ww = 800f

        /*
         * 设置缩放比例
         */
        var be = 1

        // The scale factor comes from the longer side against 800, cut to an integer. For
        // 1200x1600, h is larger, so be = 1600/800 = 2 and the result is about 600x800. For
        // 1000x900, be = 1000/800 = 1.25, which becomes 1. A square image matches neither branch
        // and keeps be = 1.
        if (w > h && w > ww) {
            be = (newOpts.outWidth / ww).toInt()
        } else if (w < h && h > hh) {
            be = (newOpts.outHeight / hh).toInt()
        }
        if (be <= 0)
            be = 1
        newOpts.inSampleSize = be

        // A fresh stream is needed because the bounds-only decode has already consumed the first
        // one.
        isBm = ByteArrayInputStream(baos.toByteArray())

        return BitmapFactory.decodeStream(isBm, null, newOpts)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Preview is stopped and the camera released so other apps can open it. The safe calls
        // make this a no-op when no camera was opened.
        mCamera?.stopPreview()
        mCamera?.setPreviewCallback(null)
        mCamera?.release()
        mCamera = null
    }

    override fun setContentView(): Int {
        return R.layout.activity_face_auth
    }
}
