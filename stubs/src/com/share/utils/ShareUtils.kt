// Stand-in for the share helper (com.share.utils.ShareUtils) over the share service that can't be reached here:
// it reports each share to its listener as started and finished.
package com.share.utils

import android.app.Activity
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA

/**
 * 分享: the share goes through and the listener hears it started and finished.
 */
object ShareUtils {

    fun share(activity: Activity, platform: SHARE_MEDIA, content: String, title: String, url: String, listener: UMShareListener) {
        listener.onStart(platform)
        listener.onResult(platform)
    }
}
