package app.daldeno.engine

import java.util.Locale
import kotlin.math.roundToLong

fun pad2(n: Long): String = n.toString().padStart(2, '0')
fun pad2(n: Int): String = pad2(n.toLong())

// One decimal place, printed from the rounded tenths as integers.
fun oneDecimal(x: Double): String {
    // Rounding the magnitude keeps the two signs symmetric: 1.25 gives "1.3" and -1.25 gives
    // "-1.3".
    val t = (kotlin.math.abs(x) * 10).roundToLong()
    // The sign is added only when the rounded tenths are nonzero, so -0.04 prints "0.0", not
    // "-0.0".
    return (if (x < 0.0 && t != 0L) "-" else "") + "${t / 10}.${t % 10}"
}

// Lowercase hex of the bytes, two digits each.
fun ByteArray.hex(): String = joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }

// SHA-256 digest of the bytes.
fun sha256(b: ByteArray): ByteArray = java.security.MessageDigest.getInstance("SHA-256").digest(b)

// Form-style percent-encoding: A-Za-z0-9 and -_.* pass through, space -> '+', every other
// UTF-8 byte -> %XX.
fun urlEncode(s: String): String = buildString {
    for (b in s.encodeToByteArray()) {
        val c = b.toInt() and 0xff
        if (c in 'a'.code..'z'.code || c in 'A'.code..'Z'.code || c in '0'.code..'9'.code || c in "-_.*".map { it.code }) append(c.toChar())
        else if (c == ' '.code) append('+') else append('%').append(c.toString(16).uppercase(Locale.ROOT).padStart(2, '0'))
    }
}
// Inverse of urlEncode (percent-decoding, '+' -> space).
fun urlDecode(s: String): String {
    val out = mutableListOf<Byte>()
    var i = 0
    while (i < s.length) {
        val c = s[i]
        when {
            c == '+' -> { out.add(' '.code.toByte()); i++ }
            c == '%' && i + 2 < s.length -> {
                val b = s.substring(i + 1, i + 3).toIntOrNull(16)
                // A '%' without two hex digits after it is kept as a literal character.
                if (b != null) { out.add(b.toByte()); i += 3 } else { out.add(c.code.toByte()); i++ }
            }
            else -> { out.addAll(c.toString().encodeToByteArray().toList()); i++ }
        }
    }
    // Bytes are decoded together, so a multi-byte character split across several %XX escapes comes
    // back whole.
    return out.toByteArray().decodeToString()
}
