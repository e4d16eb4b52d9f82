/*
 * Measures and empties the internal and external cache directories. Sizes are summed recursively
 * and shown with two decimals in the largest unit under 1024.
 */
package cn.sinata.xldutils.utils

import android.content.Context
import java.io.File

/**
 * 应用缓存（内部与外部cache目录）的大小统计与清除
 */
object CacheCleanUtil {

    @JvmStatic
    fun getTotalCacheSize(context: Context): String {
        // externalCacheDir can be null, and folderSize counts that as 0.
        val size = folderSize(context.cacheDir) + folderSize(context.externalCacheDir)
        return formatSize(size)
    }

    @JvmStatic
    fun clearAllCache(context: Context) {
        deleteContents(context.cacheDir)
        deleteContents(context.externalCacheDir)
    }

    private fun folderSize(file: File?): Long {
        if (file == null || !file.exists()) return 0
        if (file.isFile) return file.length()
        return file.listFiles()?.sumOf { folderSize(it) } ?: 0
    }

    private fun deleteContents(dir: File?) {
        // Deletes what is inside each directory but keeps the directory itself.
        dir?.listFiles()?.forEach { it.deleteRecursively() }
    }

    private fun formatSize(size: Long): String {
        // Example: 1536 bytes prints "1.50K", and 5242880 bytes is 5120 KB, which prints "5.00M".
        val kb = size / 1024.0
        if (kb < 1024) return String.format("%.2fK", kb)
        val mb = kb / 1024
        if (mb < 1024) return String.format("%.2fM", mb)
        val gb = mb / 1024
        if (gb < 1024) return String.format("%.2fG", gb)
        return String.format("%.2fT", gb / 1024)
    }
}
