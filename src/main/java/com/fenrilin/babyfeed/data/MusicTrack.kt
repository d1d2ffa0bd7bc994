package com.fenrilin.babyfeed.data

/**
 * 内置音乐目录项。[assetFile] 为音频文件路径。
 */
data class MusicTrack(
    val id: String,
    val title: String,
    val assetFile: String,
)
