// Stand-in for Anko (anko-sdk) resource properties: backgroundColorResource, textColorResource, imageResource.
package org.jetbrains.anko

import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.TextView

/**
 * Reading throws UnsupportedOperationException here, where Anko throws AnkoException with this
 * message.
 */
var View.backgroundColorResource: Int
    get() = throw UnsupportedOperationException("Property does not have a getter")
    set(colorId) = setBackgroundColor(ContextCompat.getColor(context, colorId))

var TextView.textColorResource: Int
    get() = throw UnsupportedOperationException("Property does not have a getter")
    set(colorId) = setTextColor(ContextCompat.getColor(context, colorId))

var ImageView.imageResource: Int
    get() = throw UnsupportedOperationException("Property does not have a getter")
    set(resId) = setImageResource(resId)
