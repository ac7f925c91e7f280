/*
 * One-shot cancellation flag: abort completes a deferred once, and aborted, await and onAbort all
 * observe it. Any later abort call does nothing.
 */
package com.calnoro.autoflow.engine

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.selects.SelectClause1

class AbortSignal {
    private val deferred = CompletableDeferred<Unit>()
    val aborted: Boolean get() = deferred.isCompleted
    fun abort() { deferred.complete(Unit) }
    suspend fun await() = deferred.await()
    /** onAwait 選取器，供 select { ... } 搶先 race。 */
    val onAbort: SelectClause1<Unit> get() = deferred.onAwait
}
