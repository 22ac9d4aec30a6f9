package taldarel.model

/**
 * Where an exercise stands in a circuit; type is the server's circuit_connection_state.
 */
sealed class Circuit(val type: String) {

    object Start : Circuit("start")
    object Connected : Circuit("connected")
    object End : Circuit("end")
    object None : Circuit("none")
}
