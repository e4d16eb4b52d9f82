package com.syvalia.user.network.entity

import com.github.promeg.pinyinhelper.Pinyin

data class Brand(val addTime: String = "", val id: Int = 0, val name: String = "") {
    val initial: String
        get() {
            // Names starting with 重庆 are always filed under "C"
            if (name.startsWith("重庆")) {
                return "C"
            }
            // Takes the first letter of the first character's pinyin; an empty name throws here.
            return Pinyin.toPinyin(name[0])[0].toString()
        }
}
