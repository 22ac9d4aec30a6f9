package taldarel.model

import java.io.Serializable

/**
 * What was done of an Exercise; Serializable like the Exercise that holds it.
 */
class ExerciseResult : Serializable
