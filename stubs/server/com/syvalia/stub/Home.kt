// Stand-in for the server's home, news, settings and H5 paths.
package com.syvalia.stub

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

internal fun homeRoutes() {
    val s = StubServer.store
    on("usercomment/getHome") { r ->
        val u = s.user(r.int("userId"))
        val city = s.city(u.cityId)
        val notice = orderNotice(u)
        val coupons = s.usableCoupons(u.id, null)
        mapOf(
            "banner" to city?.banner?.let { mapOf("id" to it.id, "img" to s.url(it.img), "context" to it.context, "type" to it.type) },
            "msg" to (notice?.first ?: ""), "orderId" to (notice?.second ?: 0), "orderType" to (notice?.third ?: 0),
            "couponNumber" to coupons.size, "couponMoney" to "%.2f".format(coupons.sumOf { it.kind.usableMoney })
        )
    }
    on("usercomment/getMationRecommend") { r ->
        s.seed.news.filter { it.cityId == r.int("cityId") && it.state == 1 && it.isDing == 1 }
            .sortedBy { it.sort }.map { news(it) }
    }
    on("usercomment/getMation") { r ->
        val notice = r.intOrNull("userId")?.let { s.users[it] }?.let { orderNotice(it) }
        mapOf(
            "fdb" to s.seed.news.filter { it.cityId == r.int("cityId") && it.state == 1 }
                .sortedWith(compareBy<News> { it.sort }.thenByDescending { it.addTime }).page(r).map { news(it) },
            "msg" to (notice?.first ?: ""), "orderId" to (notice?.second ?: 0), "orderType" to (notice?.third ?: 0)
        )
    }
    on("usercomment/getMationH5") { r ->
        val n = s.seed.news.firstOrNull { it.id == r.int("id") } ?: throw Fail("资讯不存在")
        page(n.title, "<p style=\"color:#999\">${n.addTime}</p><p>${n.context}</p>")
    }
    on("param/getH5") { r ->
        val h = s.seed.h5.firstOrNull { it.type == r.int("type") } ?: throw Fail("页面不存在")
        page(h.title, h.content)
    }
    on("param/getPhone") { mapOf("phone" to s.seed.servicePhone) }
    on("usercomment/getPhoneList") { s.seed.phones }
    on("set/getVersions") { r ->
        val v = s.seed.versions.filter { it.type == r.int("type", 1) }.maxWithOrNull { a, b -> compareVersions(a.versions, b.versions) }
            ?: throw Fail("暂无版本信息")
        mapOf("type" to v.type, "versions" to v.versions, "content" to v.content, "url" to s.url("/stub/files/" + v.file))
    }
    onStub("files/") { r ->
        val name = r.path.removePrefix("/stub/files/")
        if (name.endsWith(".png")) return@onStub Blob("image/png", picture(name))
        val v = s.seed.versions.firstOrNull { it.file == name } ?: return@onStub Blob("text/plain", "not found".toByteArray(), 404)
        val bytes = ByteArrayOutputStream()
        // The archive holds only a version.txt with the version and its notes, so although it is
        // served with the Android package content type it is not an installable APK, which Android
        // expects to contain at least an AndroidManifest.xml and to be signed.
        ZipOutputStream(bytes).use {
            it.putNextEntry(ZipEntry("version.txt"))
            it.write("versions=${v.versions}\n${v.content}\n".toByteArray())
            it.closeEntry()
        }
        Blob("application/vnd.android.package-archive", bytes.toByteArray())
    }
    on("ride/car") { r ->
        val city = s.city(r.int("cityId")) ?: throw Fail("该城市暂未开通")
        if (city.wycModule != 2) throw Fail("该城市暂未开通网约车")
        mapOf("cityId" to city.id, "url" to s.url(city.netCarUrl), "imgs" to city.netCarImgs.map { mapOf("img" to s.url(it.img), "url" to s.url(it.url)) })
    }
}

private fun news(n: News) = mapOf(
    "id" to n.id, "cityId" to n.cityId, "title" to n.title, "context" to n.context, "img" to StubServer.store.url(n.img),
    "addTime" to n.addTime, "isDing" to n.isDing, "sort" to n.sort, "state" to n.state
)

/** A plain picture in a colour taken from the name, for the seed's image paths. */
private fun picture(name: String): ByteArray {
    val img = BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.color = java.awt.Color(name.hashCode() and 0xffffff)
    g.fillRect(0, 0, 64, 36)
    g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}

private fun page(title: String, body: String) = Html(
    "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">" +
            "<title>$title</title></head><body><h3>$title</h3>$body</body></html>"
)

private fun compareVersions(a: String, b: String): Int {
    val x = a.split('.').map { it.toIntOrNull() ?: 0 }
    val y = b.split('.').map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(x.size, y.size)) {
        val c = (x.getOrElse(i) { 0 }).compareTo(y.getOrElse(i) { 0 })
        if (c != 0) return c
    }
    return 0
}
