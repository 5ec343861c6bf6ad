/*
 * Checks that ConditionalCache creates a value once, keeps it while the useIf test passes, and,
 * when the test fails, gives the old value to the release callback and creates a replacement.
 */
package ly.img.android.pesdk.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class ConditionalCacheTest {
    @Test
    fun useIfKeepsAPassingValueAndReleasesAFailingOne() {
        val released = mutableListOf<String>()
        val cache = ConditionalCache<String> { released += it }
        assertEquals("a", cache.useOrCreate { "a" })
        assertEquals("a", cache.useIf { it == "a" }.orCreate { "b" })
        assertEquals(listOf<String>(), released)
        assertEquals("b", cache.useIf { it == "b" }.orCreate { "b" })
        assertEquals(listOf("a"), released)
    }
}
