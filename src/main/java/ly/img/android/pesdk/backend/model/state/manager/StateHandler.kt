package ly.img.android.pesdk.backend.model.state.manager

/**
 * Holds one state model of each class, created on its first request.
 */
class StateHandler {
    private val stateModels = HashMap<Class<*>, Any>()

    @Synchronized
    fun <T : Any> getStateModel(modelClass: Class<T>): T =
        modelClass.cast(stateModels.getOrPut(modelClass) { modelClass.getDeclaredConstructor().newInstance() })
}
