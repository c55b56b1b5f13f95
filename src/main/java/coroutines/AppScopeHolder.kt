package coroutines

import kotlinx.coroutines.CoroutineScope

/**
 * The application-wide coroutine scope.
 */
class AppScopeHolder(val scope: CoroutineScope)
