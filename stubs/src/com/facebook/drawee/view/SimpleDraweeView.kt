// Stand-in for Fresco (com.facebook.drawee.view.SimpleDraweeView): keeps the image URI and shows a grey placeholder.
package com.facebook.drawee.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.util.AttributeSet
import android.widget.ImageView

class SimpleDraweeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        ImageView(context, attrs, defStyleAttr) {

    var uri: Uri? = null
        private set

    init {
        if (drawable == null) setImageDrawable(ColorDrawable(Color.parseColor("#DDDDDD")))
    }

    fun setImageURI(uriString: String?) {
        setImageURI(if (uriString == null) null else Uri.parse(uriString))
    }

    /**
     * Never loads the image, where Fresco fetches and shows it.
     */
    override fun setImageURI(uri: Uri?) {
        this.uri = uri
        setImageDrawable(ColorDrawable(Color.parseColor("#DDDDDD")))
    }
}
