package taldarel.model

/**
 * The prescription fields of an Exercise: path is the property's name, label its display name.
 */
enum class ExerciseParam(val path: String, val label: String) {
    Sets("sets", "Sets"),
    Reps("reps", "Reps"),
    Time("time", "Time"),
    Tempo("tempo", "Tempo"),
    Intensity("intensity", "Intensity"),
    Rest("rest", "Rest");

    companion object {
        val allCases = values().toList()
    }
}
