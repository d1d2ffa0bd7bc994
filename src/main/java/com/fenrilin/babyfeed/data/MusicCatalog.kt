package com.fenrilin.babyfeed.data

/**
 * 内置音乐目录。
 */
object MusicCatalog {
    val tracks: List<MusicTrack> = listOf(
        MusicTrack("", "", ""),
        MusicTrack("tingyu", "", "audio/tingyu.mp3"),
        MusicTrack("muma", "", "audio/muma.mp3"),
        MusicTrack("qianchang", "", "audio/qianchang.mp3"),
        MusicTrack("qingting", "", "audio/qingting.mp3"),
        MusicTrack("xile", "", "audio/xile.mp3"),
        MusicTrack("", "", ""),
        MusicTrack("", "", ""),
        MusicTrack("meimeng", "", "audio/meimeng.mp3"),
    )
}
