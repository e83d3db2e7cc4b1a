/*
 * Exposes the suspending TopicsManager call as a Guava ListenableFuture, so callers that cannot
 * suspend can still request topics. create returns null when TopicsManager.obtain finds no manager
 * for the context. Otherwise it wraps the manager, and each getTopics call runs the request in a
 * new coroutine and hands back its Deferred as a future.
 */
package app.topics

import android.content.Context
import kotlinx.coroutines.guava.asListenableFuture
import androidx.privacysandbox.ads.adservices.topics.GetTopicsRequest
import androidx.privacysandbox.ads.adservices.topics.GetTopicsResponse
import androidx.privacysandbox.ads.adservices.topics.TopicsManager
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

abstract class TopicsProvider {

    abstract fun getTopics(
        request: GetTopicsRequest
    ): ListenableFuture<GetTopicsResponse>

    private class ManagerTopicsProvider(private val topicsManager: TopicsManager) :
        TopicsProvider() {
        override fun getTopics(
            request: GetTopicsRequest
        ): ListenableFuture<GetTopicsResponse> {
            // Each call builds a fresh scope on the Default dispatcher that nothing else holds or
            // cancels, so the request runs until it finishes or the returned future is cancelled.
            return CoroutineScope(Dispatchers.Default).async {
                topicsManager.getTopics(request)
            }.asListenableFuture()
        }
    }

    companion object {
        /** Obtain the instance of [TopicsProvider]. Null if not available. */
        @JvmStatic
        fun create(context: Context): TopicsProvider? {
            // Null here means the device offers no Topics API, which the caller must handle.
            val topicsManager = TopicsManager.obtain(context)

            if (topicsManager != null) {
                return ManagerTopicsProvider(topicsManager)
            }

            return null
        }
    }
}
