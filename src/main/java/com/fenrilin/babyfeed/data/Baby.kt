package com.fenrilin.babyfeed.data

import kotlinx.serialization.Serializable

/**
 * 宝宝档案。
 */
@Serializable
data class Baby(
    val id: String = newId("baby"),
    val name: String,
    val gender: BabyGender = BabyGender.unknown,
    val birthDateEpochMs: Long,
    val createdAtEpochMs: Long = System.currentTimeMillis(),
    val avatarFileName: String? = null,
)
