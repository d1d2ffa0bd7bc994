/*
 * Holds a fixed, ordered list of nine built-in tracks. Each track pairs a short id with a Chinese
 * title and an asset path under audio/.
 */
package com.fenrilin.babyfeed.data

/**
 * 内置音乐目录。
 */
object MusicCatalog {
    val tracks: List<MusicTrack> = listOf(
        MusicTrack("yaolan", "摇篮曲", "audio/yaolan.mp3"),
        MusicTrack("tingyu", "听雨", "audio/tingyu.mp3"),
        MusicTrack("muma", "木马", "audio/muma.mp3"),
        MusicTrack("qianchang", "浅唱", "audio/qianchang.mp3"),
        MusicTrack("qingting", "蜻蜓", "audio/qingting.mp3"),
        MusicTrack("xile", "喜乐", "audio/xile.mp3"),
        MusicTrack("xingxing", "小星星", "audio/xingxing.mp3"),
        MusicTrack("yueguang", "月光", "audio/yueguang.mp3"),
        MusicTrack("meimeng", "美梦", "audio/meimeng.mp3"),
    )
}
