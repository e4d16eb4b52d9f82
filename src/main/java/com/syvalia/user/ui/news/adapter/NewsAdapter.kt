/*
 * Binds each NewsItem into an item_news row: its img URL goes into the image view, and its title
 * and context fields go into the two text views.
 */
package com.syvalia.user.ui.news.adapter

import cn.sinata.xldutils.adapter.HFRecyclerAdapter
import cn.sinata.xldutils.adapter.util.ViewHolder

import com.facebook.drawee.view.SimpleDraweeView
import com.syvalia.user.R
import com.syvalia.user.network.entity.NewsItem

import java.util.ArrayList

class NewsAdapter(data: ArrayList<NewsItem>) : HFRecyclerAdapter<NewsItem>(data,R.layout.item_news) {
    override fun onBind(holder: ViewHolder, position: Int, data: NewsItem) {
        // setImageURI gets the raw img string, and the drawee view loads the image from it.
        holder.bind<SimpleDraweeView>(R.id.iv_news).setImageURI(data.img)
        holder.setText(R.id.tv_title,data.title)
        holder.setText(R.id.tv_content,data.context)
    }
}
