/*
 * Serializable exercise record whose derived properties turn raw fields into display text, counts
 * and a circuit state. parameters reads each ExerciseParam case's path as a property name by
 * reflection and joins the non-empty values. setNumber and totalSets default to 1.
 */
package taldarel.model

import android.text.TextUtils
import java.io.Serializable
import kotlin.reflect.full.memberProperties

data class Exercise(
        var name: String,
        var thumb_url: String,
        var poster_url: String?,
        var video_url: String,
        var has_video: Boolean,
        var position: Int,
        var section: String,
        var section_position: Int,
        var workout: Int,
        var sets: String,
        var reps: String,
        var time: String,
        var tempo: String,
        var intensity: String,
        var rest: String,
        var exercise_id: Int,
        var detail_id: Int,
        var description: String,
        var form_video_url: String?,
        var set_index: Int?,
        var results: ExerciseResult?,
        var circuit_connection_state: String?
) : Serializable {

    val parameters: String
        get() {
            val strValues = mutableListOf<String>()
            ExerciseParam.allCases.forEach { exerciseParam ->
                val exerciseValue: String? =
                        getField<String>(exerciseParam.path)
                if (!exerciseValue.isNullOrEmpty()) {
                    strValues.add(String.format("%s: %s", exerciseParam.label, exerciseValue))
                }
            }

            // An exercise with all values empty gives an empty string.
            return TextUtils.join(", ", strValues)
        }

    val setNumber: Int
        get() = set_index ?: 1

    val totalSets: Int
        get() = sets.toIntOrNull() ?: 1

    val circuit: Circuit
        get() = when (this.circuit_connection_state) {
            Circuit.Start.type -> Circuit.Start
            Circuit.Connected.type -> Circuit.Connected
            Circuit.End.type -> Circuit.End
            Circuit.None.type -> Circuit.None
            else -> Circuit.None
        }

    // Reads a property by name via reflection; null when no such property exists
    @Throws(IllegalAccessException::class, ClassCastException::class)
    private inline fun <reified T> Any.getField(fieldName: String): T? {
        // Matches by exact property name and scans all member properties on every call.
        return this.javaClass.kotlin.memberProperties.firstOrNull { fieldName == it.name }?.getter?.call(this) as T?
    }
}
