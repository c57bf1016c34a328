package de.calsatra

suspend fun connectSelectedBlock(
    candidate: RadioBackend,
    repository: RadioRepository,
) {
    var state = candidate.state.value
    // Each emission is merged into the accumulated state, which is then published whole.
    candidate.state.collect { newState ->
        state = state.mergeWith(newState)
        repository.publishConnectedBatch(state)
    }
}
