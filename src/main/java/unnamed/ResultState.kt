package unnamed

/** The state of a result: [Running], a [ValueResult] or an [ErrorResult]. */
interface ResultState {
    /** Still in flight. */
    object Running : ResultState
}
