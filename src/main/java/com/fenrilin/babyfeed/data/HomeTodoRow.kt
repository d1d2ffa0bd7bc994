package com.fenrilin.babyfeed.data

/** 首页待办列表中的一行。 */
data class HomeTodoRow(
    val item: ReminderItem,
    /** 该行对应的时间戳，可为空。 */
    val atEpochMs: Long? = null,
    /** 给药序号，可为空。 */
    val doseSlot: Int? = null,
    /** 各次给药时间及完成状态，可为空。 */
    val doseMarks: List<DoseMark>? = null,
) {
    /** 取对应提醒的 id。 */
    val id: String get() = item.id

    /** 给药次数多于一次时为 true。 */
    val isMultiDose: Boolean get() = (doseMarks?.size ?: 0) > 1

    /** 单次给药时间；[taken] 表示是否已完成。 */
    data class DoseMark(val time: String, val taken: Boolean)
}
