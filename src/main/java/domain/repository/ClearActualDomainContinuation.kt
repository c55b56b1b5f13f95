package domain.repository

/**
 * Тело корутины первой инициализации в setActualDomain: применяет пустой
 * список доменов с `isUpdate=false` — пишет
 * [DynamicDomainRepository.defaultHost] в перехватчик хоста и сообщает его.
 */
internal class ClearActualDomainContinuation(
    private val repository: DynamicDomainRepository,
    private val callback: suspend (String) -> Unit,
) {
    /**
     * The empty list is ignored because isUpdate is false. Only the default host reaches the
     * callback.
     */
    suspend fun run() {
        repository.applyDomains(
            isUpdate = false,
            parsedUrls = emptyList(),
            callback = callback,
        )
    }
}
