package app.daldeno.engine

import kotlin.io.encoding.Base64

/** Search filters, encoded as the base64 protobuf `params` of an InnerTube search.
 *
 * Filter fields 1 (date), 2 (type), 3 (duration) and 8 (live) go into a nested message
 * (field 2); sort is written as field 1 of the outer message. Zero values are omitted. */
data class SearchOptions(
    val type: Int = 0,
    val date: Int = 0,
    val duration: Int = 0,
    val sort: Int = 0,
    val live: Boolean = false,
) {
    /** Number of active filters (for the button badge). Type is not counted. */
    val count get() = listOf(date != 0, duration != 0, sort != 0, live).count { it }

    /** Base64 params for InnerTube; null for pure default (no key). */
    fun params(): String? {
        val inner = ArrayList<Byte>()
        fun field(field: Int, value: Int) {
            if (value == 0) return // zero values are omitted
            inner.add((field shl 3).toByte()) // varint tag (wire type 0)
            // Each value is written as one varint byte, so it is only encoded correctly below 128.
            inner.add(value.toByte())
        }
        field(1, date)
        field(2, type)
        field(3, duration)
        field(8, if (live) 1 else 0)
        val outer = ArrayList<Byte>()
        // For example, sort 1 alone gives bytes 08 01, which encodes as "CAE=".
        if (sort != 0) { outer.add((1 shl 3).toByte()); outer.add(sort.toByte()) } // field 1 varint
        if (inner.isNotEmpty()) {
            // Wire type 2 is length-delimited. At most four 2-byte fields keep the length within
            // one byte.
            outer.add(((2 shl 3) or 2).toByte()); outer.add(inner.size.toByte())
            outer.addAll(inner)
        }
        // When all fields are at their defaults nothing is written, so no params key is sent.
        if (outer.isEmpty()) return null
        return Base64.encode(outer.toByteArray())
    }
}
