/*
 * Checks how Exercise summarises and reads its fields, and how AdminForm reads its server date.
 */
package taldarel.model

import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelTest {
    private fun exercise(sets: String, tempo: String, state: String?) = Exercise(
        "Squat", "", null, "", false, 0, "", 0, 0, sets, "10", "", tempo, "70%", "60s",
        1, 1, "", null, null, null, state
    )

    @Test
    fun exerciseSummary() {
        val exercise = exercise("3-4", "", "connected")
        // Time and Tempo are both empty here, so they are left out of the summary.
        assertEquals("Sets: 3-4, Reps: 10, Intensity: 70%, Rest: 60s", exercise.parameters)
        assertEquals(1, exercise.totalSets)
        assertEquals(4, exercise("4", "2010", null).totalSets)
        assertEquals(Circuit.Connected, exercise.circuit)
        // A state string that is not one of the known states maps to Circuit.None.
        assertEquals(Circuit.None, exercise("3", "", "looped").circuit)
    }

    @Test
    fun adminFormDate() {
        // 2021-03-04T05:06:07Z is 1614834367000 ms after the epoch. Text that does not parse gives
        // a date no earlier than one taken just before.
        assertEquals(1614834367000L, AdminForm("", "", true, "2021-03-04T05:06:07Z").date.time)
        val before = Date()
        assertTrue(!AdminForm("", "", true, "soon").date.before(before))
    }
}
