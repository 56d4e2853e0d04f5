/*
 * Binds an Android service once and shares the object mapped from its binder with later callers.
 * bind holds a mutex and returns the stored value if there is one. Otherwise it suspends until the
 * connection callback resumes it with the mapped value, or until bindService refuses the bind. The
 * stored value lives in a state flow that the connection callbacks set and clear.
 * getIfServiceAvailable and doIfServiceAvailable read that flow without taking the mutex.
 */
package unified.vpn.sdk

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Instances come only from Builder.build, since the constructor is private.
 */
class RemoteServiceSource<T> private constructor(
    private val mapper: RemoteServiceMapper<T>,
    private val actionOnConnect: (T) -> Unit,
    private val actionOnDisconnect: (T) -> Unit,
) {

    /**
     * Names the service class to bind and turns its binder into the value handed to callers.
     */
    interface RemoteServiceMapper<T> {
        val service: Class<out Service>
        fun map(binder: IBinder): T
    }

    private val logger = Logger.create("RemoteServiceSource")
    /**
     * Serializes bind so that concurrent callers cannot each call bindService while no value is
     * stored.
     */
    private val mutex = Mutex()
    /**
     * Null before the first connection, after a disconnect and after a cancelled bind.
     */
    private val serviceConnection: MutableStateFlow<T?> = MutableStateFlow(null)

    suspend fun bind(
        context: Context,
        startExtras: Bundle = Bundle.EMPTY
    ): Result<T> {
        // The lock is held across the suspension, so a second caller waits until this bind
        // connects, fails or is cancelled, and then finds the stored value.
        return mutex.withLock {
            serviceConnection.value?.let { Result.success(it) }
                ?: suspendCancellableCoroutine<Result<T>> { cont ->
                    val serviceIntent = Intent(context, mapper.service)
                        .apply {
                            // Extras travel on the bind intent, where the service receives them in
                            // onBind.
                            putExtras(startExtras)
                        }
                    if (!context.bindService(
                            serviceIntent,
                            object : ServiceConnection {
                                init {
                                    // A caller cancelled while it waits for the service leaves
                                    // no binding, nor a value from one, behind; one cancelled
                                    // before bindService has nothing to unbind yet.
                                    cont.invokeOnCancellation {
                                        runCatching { context.unbindService(this) }
                                        serviceConnection.value = null
                                    }
                                }

                                // The caller may be cancelled by the time the service connects,
                                // so the continuation is resumed only while it is still active.
                                override fun onServiceConnected(name: ComponentName, service: IBinder) {
                                    // The value is stored before the caller resumes, so code
                                    // running right after bind returns can already read it.
                                    val vpnService = mapper.map(service)
                                    serviceConnection.update {
                                        vpnService
                                    }
                                    if (cont.isActive) {
                                        cont.resume(Result.success(vpnService))
                                    }
                                    // Running the connect action through doIfServiceAvailable logs
                                    // any exception it throws instead of letting it escape the
                                    // callback.
                                    doIfServiceAvailable {
                                        actionOnConnect(it)
                                    }
                                }

                                override fun onServiceDisconnected(name: ComponentName) {
                                    // Clearing first and acting on the old value unbinds the
                                    // lost connection and fires the disconnect action once per
                                    // connection, and the next bind call binds anew.
                                    val oldValue = serviceConnection.getAndUpdate {
                                        null
                                    }
                                    if (oldValue != null) {
                                        context.unbindService(this)
                                        actionOnDisconnect(oldValue)
                                    }
                                }
                            },
                            Context.BIND_AUTO_CREATE
                        )
                    ) {
                        // A refused bind delivers no callback, so the caller is resumed here with
                        // the failure rather than waiting indefinitely.
                        cont.resume(Result.failure(ServiceBindFailedException()))
                    }
                }
        }
    }

    /**
     * Returns defaultValue when nothing is connected, when function throws (the error is logged),
     * or when function itself returns null.
     */
    fun <K> getIfServiceAvailable(defaultValue: K, function: (T) -> K): K {
        val result = kotlin.runCatching {
            val value = serviceConnection.value
            // The labelled return makes the block yield null, which falls through to defaultValue.
            function(value ?: return@runCatching null)
        }.onFailure {
            logger.error(it, "getIfServiceAvailable")
        }

        return result.getOrNull() ?: defaultValue
    }

    fun doIfServiceAvailable(action: (T) -> Unit) {
        kotlin.runCatching {
            val value = serviceConnection.value
            // Because runCatching is inline, this bare return exits doIfServiceAvailable itself,
            // so nothing runs and nothing is logged.
            action(value ?: return)
        }.onFailure {
            logger.error(it, "doIfServiceAvailable")
        }
    }

    companion object {

        fun <T> newBuilder(mapper: RemoteServiceMapper<T>): Builder<T> {
            return Builder(mapper)
        }
    }

    class Builder<T>(
        private val mapper: RemoteServiceMapper<T>,
    ) {
        /**
         * Both actions default to no-ops, so build works without setting either.
         */
        private var actionOnDisconnect: (T) -> Unit = {}
        private var actionOnConnect: (T) -> Unit = {}

        fun actionOnDisconnect(
            consumer: (T) -> Unit
        ): Builder<T> {
            actionOnDisconnect = consumer
            return this
        }

        fun actionOnConnect(
            consumer: (T) -> Unit
        ): Builder<T> {
            actionOnConnect = consumer
            return this
        }

        /**
         * Each build yields a separate source with its own stored value and mutex.
         */
        fun build() = RemoteServiceSource(
            mapper = mapper,
            actionOnConnect = actionOnConnect,
            actionOnDisconnect = actionOnDisconnect,
        )
    }
}
