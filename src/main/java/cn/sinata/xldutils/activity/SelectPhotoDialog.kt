/*
 * Screenless activity that launches a picker for one image and copies the chosen content into a
 * new file in the app cache. It then finishes with that path, or with RESULT_CANCELED.
 */
package cn.sinata.xldutils.activity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.widget.Toast
import java.io.File

/**
 * 从相册选择一张图片，复制到缓存目录后以extra "path" 返回文件路径
 */
class SelectPhotoDialog : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs only on first creation. After recreation the earlier picker's result still arrives
        // here, so launching again would open a second picker.
        if (savedInstanceState == null) {
            pick()
        }
    }

    private fun pick() {
        val getContent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
        try {
            startActivityForResult(getContent, REQUEST_PICK)
        } catch (e: ActivityNotFoundException) {
            // Fallback for when no GET_CONTENT handler exists. With neither handler, the activity
            // ends cancelled.
            try {
                startActivityForResult(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_PICK)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this, "没有可用的相册", Toast.LENGTH_SHORT).show()
                setResult(RESULT_CANCELED)
                finish()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode != REQUEST_PICK || resultCode != RESULT_OK || uri == null) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        try {
            // The time in the name gives each pick its own file rather than overwriting an earlier
            // one.
            val file = File(cacheDir, "select_photo_${System.currentTimeMillis()}.jpg")
            // A null stream throws from !!, and the catch below turns that, like any read or write
            // failure, into a toast and a cancelled result.
            contentResolver.openInputStream(uri)!!.use { input ->
                file.outputStream().use { input.copyTo(it) }
            }
            setResult(RESULT_OK, Intent().putExtra("path", file.absolutePath))
        } catch (e: Exception) {
            Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show()
            setResult(RESULT_CANCELED)
        }
        finish()
    }

    companion object {
        private const val REQUEST_PICK = 1
    }
}
