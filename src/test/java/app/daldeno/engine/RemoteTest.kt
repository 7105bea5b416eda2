/*
 * Checks version comparison in Remote.newer and the extraction of the What's New section from
 * release text in Remote.whatsNew.
 */
package app.daldeno.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RemoteTest {
    @Test fun versionsCompareAsNumbers() {
        // Parts compare as numbers, so 10 beats 9.
        assertTrue(Remote.newer("1.10.0", "1.9.9"))
        // A suffixed version is not newer than the same plain one, and a missing part counts as
        // zero.
        assertFalse(Remote.newer("2.0.0-beta", "2.0.0"))
        assertFalse(Remote.newer("1.2", "1.2.0"))
        assertTrue(Remote.newer("1.2.1", "1.2"))
    }

    @Test fun whatsNewSection() {
        val body = """
            Intro text
            ## What's New
            - **Faster** start, see [the notes](https://x/y)
              wrapped onto a second line
              * sub point with `code`
            Plain line<br>after a break
            > [!NOTE] mind this
            ### Fixes
            - not included
        """.trimIndent()
        // Only lines under What's New up to the next heading are kept. Link text stays without its
        // URL, code marks and <br> are dropped, and wrapped lines are joined. A star sub-item
        // becomes an indented dash, and a quote sign is stripped.
        assertEquals(
            listOf("- **Faster** start, see the notes wrapped onto a second line", "  - sub point with code",
                "Plain line after a break", "[!NOTE] mind this"),
            Remote.whatsNew(body),
        )
        assertEquals(emptyList<String>(), Remote.whatsNew("no heading\n- item"))
    }
}
