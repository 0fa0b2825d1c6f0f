/*
 * Suspends until the deferred completes and returns its byte array, which may be null; if the
 * deferred failed, its exception is thrown here.
 */
package sh.mapme.mapper.data

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitSignBytesResult(deferred: CompletableDeferred<ByteArray?>): ByteArray? = deferred.await()
