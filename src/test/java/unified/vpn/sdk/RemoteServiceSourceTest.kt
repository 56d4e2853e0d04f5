/*
 * Tests a source that binds an Android service on demand, maps the connected binder to an API
 * object and runs callbacks only while connected. Robolectric's shadow application routes every
 * bind of TestService to one fixed binder, and a wrapping context records each bindService intent
 * and flags. Each test builds a source from TestMapper, binds through that context, then checks
 * the results, the recorded binds, the shadow's bound and unbound connections, or logs under the
 * "RemoteServiceSource" tag. Binds connect synchronously unless a test turns that off, and every
 * test runs under a five-second timeout.
 */
package unified.vpn.sdk

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class RemoteServiceSourceTest {

    class TestService : Service() {
        override fun onBind(intent: Intent): IBinder = TestBinder()
    }

    class TestBinder : Binder() {
        val api = Any()
    }

    /**
     * Because map returns the binder's api object, assertSame against binder.api proves a result
     * came from the shadow-provided binder.
     */
    object TestMapper : RemoteServiceSource.RemoteServiceMapper<Any> {
        override val service = TestService::class.java
        override fun map(binder: IBinder): Any = (binder as TestBinder).api
    }

    private val app = RuntimeEnvironment.getApplication()
    private val component = ComponentName(app, TestService::class.java)
    private val binder = TestBinder()
    private val binds = mutableListOf<Pair<Intent, Int>>()

    // The caller's context, recording each bindService call before Android handles it.
    private val context = object : ContextWrapper(app) {
        override fun bindService(service: Intent, conn: ServiceConnection, flags: Int): Boolean {
            binds += service to flags
            return super.bindService(service, conn, flags)
        }
    }

    init {
        // Any bind to component receives this binder instance, not one created by
        // TestService.onBind.
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder)
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true)
    }

    @Test
    fun bindsOnDemandAndConcurrentCallsShareOneConnection() = runWithTimeout {
        // With direct connection off, both binds stay suspended until the main looper runs, so the
        // two calls overlap.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(false)
        val source = RemoteServiceSource.newBuilder(TestMapper).build()
        val first = async { source.bind(context, Bundle().apply { putString("mode", "start") }) }
        val second = async { source.bind(context) }
        // Lets both async binds start before idle() delivers the connection to them.
        yield()
        shadowOf(Looper.getMainLooper()).idle()

        assertSame(binder.api, first.await().getOrThrow())
        assertSame(binder.api, second.await().getOrThrow())
        // single() fails if the second caller issued its own bindService, so one connection must
        // serve both; the first call's bundle ends up as intent extras.
        val (intent, flags) = binds.single()
        assertEquals(component, intent.component)
        assertEquals("start", intent.getStringExtra("mode"))
        assertEquals(Context.BIND_AUTO_CREATE, flags)
    }

    @Test
    fun bindFailureReturnsServiceBindFailedException() = runWithTimeout {
        // The shadow then makes bindService fail for this component.
        shadowOf(app).declareComponentUnbindable(component)

        val error = RemoteServiceSource.newBuilder(TestMapper).build().bind(context)
            .exceptionOrNull() as ServiceBindFailedException

        assertEquals("Can not bind remote service", error.message)
        assertEquals("ServiceBindFailedException", error.toTrackerName())
    }

    @Test
    fun connectActionRunsAndItsFailureIsOnlyLogged() = runWithTimeout {
        val connected = mutableListOf<Any>()
        // The action records the api before throwing, so the test sees both that it ran and that
        // bind still succeeded.
        val source = RemoteServiceSource.newBuilder(TestMapper)
            .actionOnConnect { connected += it; error("connect action failed") }
            .build()

        assertTrue(source.bind(context).isSuccess)
        assertEquals(listOf(binder.api), connected)
        assertTrue(logged("doIfServiceAvailable"))
    }

    @Test
    fun lostConnectionRunsDisconnectActionOnceAndNextBindRebinds() = runWithTimeout {
        val disconnected = mutableListOf<Any>()
        val source = RemoteServiceSource.newBuilder(TestMapper)
            .actionOnDisconnect { disconnected += it }
            .build()
        source.bind(context)

        val connection = shadowOf(app).boundServiceConnections.single()
        // The second callback checks that the disconnect action runs once per lost connection, not
        // once per callback.
        connection.onServiceDisconnected(component)
        connection.onServiceDisconnected(component)
        source.bind(context)

        assertEquals(listOf(binder.api), disconnected)
        // One bind for the first connection plus one rebind after it was lost.
        assertEquals(2, binds.size)
        // The lost connection is unbound exactly once.
        assertEquals(listOf(connection), shadowOf(app).unboundServiceConnections)
    }

    @Test
    fun getIfServiceAvailableFallsBackToDefault() = runWithTimeout {
        val source = RemoteServiceSource.newBuilder(TestMapper).build()
        // Not yet bound, so the block is skipped and the default returned.
        assertEquals("default", source.getIfServiceAvailable("default") { "connected" })

        source.bind(context)

        assertEquals("connected", source.getIfServiceAvailable("default") { "connected" })
        // A null result falls back to the default just as a thrown error does.
        assertEquals("default", source.getIfServiceAvailable<String?>("default") { null })
        assertEquals("default", source.getIfServiceAvailable("default") { error("failed") })
        assertTrue(logged("getIfServiceAvailable"))
    }

    @Test
    fun doIfServiceAvailableRunsOnlyWhileConnectedAndDoesNotThrow() = runWithTimeout {
        val source = RemoteServiceSource.newBuilder(TestMapper).build()
        val seen = mutableListOf<Any>()
        // Runs before any bind, so this block must not see the api.
        source.doIfServiceAvailable { seen += it }

        source.bind(context)
        source.doIfServiceAvailable { seen += it }
        source.doIfServiceAvailable { error("failed") }

        assertEquals(listOf(binder.api), seen)
    }

    // A bind that never resumes fails the test instead of hanging it.
    private fun runWithTimeout(block: suspend CoroutineScope.() -> Unit) = runBlocking { withTimeout(5_000, block) }

    /**
     * Only entries with a throwable count, so a message logged without an exception does not
     * match.
     */
    private fun logged(message: String) =
        ShadowLog.getLogsForTag("RemoteServiceSource").any { it.msg == message && it.throwable != null }
}
