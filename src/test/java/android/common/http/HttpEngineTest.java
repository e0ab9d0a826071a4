package android.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.common.AppConstants;
import android.common.AuthorizationFailedListener;
import android.common.PageNotFoundListener;
import android.common.json.JsonWriter;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.RecordedRequest;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HttpEngineTest {

    private StubServer server;
    private HttpEngine engine;

    /** Records the one callback an asynchronous call makes. */
    private static class Outcome implements HttpEngineCallback {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicInteger calls = new AtomicInteger();
        volatile boolean succeeded;
        volatile boolean fromCache;

        @Override
        public void handleSuccess(HttpInvokeItem item, boolean isCache) {
            succeeded = true;
            fromCache = isCache;
            calls.incrementAndGet();
            done.countDown();
        }

        @Override
        public void handleFailure(HttpInvokeItem item, boolean isCache) {
            fromCache = isCache;
            calls.incrementAndGet();
            done.countDown();
        }

        void await() throws InterruptedException {
            assertTrue("no callback", done.await(20, TimeUnit.SECONDS));
        }
    }

    @Before
    public void setUp() {
        server = StubServer.start(0);
        System.setProperty(AppConstants.SERVER_PROPERTY, server.root());
        HttpCacheDb.init(RuntimeEnvironment.getApplication());
        engine = new HttpEngine(AppConstants.getGlobalDirectoryService(RuntimeEnvironment.getApplication()), "token-1", null);
    }

    @After
    public void tearDown() {
        server.stop();
        HttpCacheDb.close();
        System.clearProperty(AppConstants.SERVER_PROPERTY);
    }

    private static HttpInvokeItem lookupItem() {
        HttpInvokeItem item = new HttpInvokeItem();
        item.setRelativeUrl("CorporationServices/Lookup?accountName=alex");
        return item;
    }

    private static ThreadPoolExecutor pool() {
        return (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
    }

    /** Waits until the engine's background task, started after the count was read, has ended. */
    private static void awaitTaskEnd(long finishedBefore) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (pool().getCompletedTaskCount() == finishedBefore && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertTrue("the task did not end", pool().getCompletedTaskCount() > finishedBefore);
    }

    private static long code(HttpInvokeItem item) {
        return ((HttpInvokeItem.HttpInvokeItemStandardOutput) item.getResultObject()).code;
    }

    @Test
    public void getGoesToTheGlobalServiceAndIsThenServedFromTheCache() throws Exception {
        HttpInvokeItem item = lookupItem();
        Outcome network = new Outcome();
        engine.invokeAsync(item, 3, false, network);
        network.await();

        assertTrue(network.succeeded);
        assertFalse(network.fromCache);
        assertEquals(0, code(item));
        RecordedRequest request = server.requests().get(0);
        assertEquals("GET", request.method);
        assertEquals("/globaldirectory/CorporationServices/Lookup", request.path);
        assertEquals("accountName=alex", request.query);
        assertEquals("token-1", request.headers.get("AccessToken"));

        server.stop();
        HttpInvokeItem cachedItem = lookupItem();
        Outcome cache = new Outcome();
        engine.invokeAsync(cachedItem, 2, false, cache);
        cache.await();

        assertTrue(cache.succeeded);
        assertTrue(cache.fromCache);
        assertEquals(item.getResponseBody(), cachedItem.getResponseBody());
        assertEquals(0, code(cachedItem));
    }

    @Test
    public void aSynchronousCallServedFromTheCacheCarriesTheCachedResult() {
        HttpInvokeItem item = lookupItem();
        engine.invoke(item, 3);

        server.stop();
        HttpInvokeItem cachedItem = lookupItem();
        engine.invoke(cachedItem, 1);

        assertEquals(item.getResponseBody(), cachedItem.getResponseBody());
        assertEquals(0, code(cachedItem));
    }

    @Test
    public void postSendsItsBody() {
        HttpInvokeItem item = lookupItem();
        item.setMethod(HttpEngine.HTTPMETHOD_POST);
        String body = new JsonWriter().beginObject().name("AccountName").value("alex@example.com").endObject().close();
        item.setRequestBody(body);

        engine.invoke(item, 3);

        assertEquals(200, item.getStatusCode());
        assertEquals(0, code(item));
        List<RecordedRequest> requests = server.requests();
        assertEquals(1, requests.size());
        assertEquals("POST", requests.get(0).method);
        assertEquals(body, requests.get(0).body);
    }

    @Test
    public void notFoundGoesToThePageNotFoundHandlerInsteadOfTheCallback() throws Exception {
        final CountDownLatch notFound = new CountDownLatch(1);
        engine.pageNotFound = new PageNotFoundListener() {
            @Override
            public void onPageNotFound() {
                notFound.countDown();
            }
        };
        long finishedBefore = pool().getCompletedTaskCount();
        HttpInvokeItem item = new HttpInvokeItem();
        item.setRelativeUrl("CorporationServices/Missing");
        Outcome outcome = new Outcome();

        engine.invokeAsync(item, 3, false, outcome);

        assertTrue(notFound.await(20, TimeUnit.SECONDS));
        awaitTaskEnd(finishedBefore);
        assertEquals(404, item.getStatusCode());
        assertEquals(0, outcome.calls.get());
        assertNull(item.getResultObject());
    }

    @Test
    public void unauthorizedGoesToTheListenerWhichSendsTheCallAgainWithANewToken() throws Exception {
        // The stand-in server answers only 200 and 404, so this server of its own refuses an old token.
        HttpServer tokenServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tokenServer.createContext("/", exchange -> {
            boolean fresh = "token-2".equals(exchange.getRequestHeaders().getFirst("AccessToken"));
            byte[] answer = "{\"Code\":0,\"Description\":\"fresh\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(fresh ? 200 : 401, fresh ? answer.length : -1);
            if (fresh) {
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
            exchange.close();
        });
        tokenServer.start();
        try {
            final AtomicInteger refusals = new AtomicInteger();
            final HttpInvokeContext[] refused = new HttpInvokeContext[1];
            AuthorizationFailedListener listener = new AuthorizationFailedListener() {
                @Override
                public void onAuthorizationFailed(HttpEngine httpEngine, HttpInvokeContext context) {
                    refusals.incrementAndGet();
                    refused[0] = context;
                }
            };
            HttpEngine tokenEngine = new HttpEngine("http://127.0.0.1:" + tokenServer.getAddress().getPort() + "/service/", "token-1", listener);
            HttpInvokeItem item = new HttpInvokeItem();
            item.setRelativeUrl("Users/Me");
            Outcome outcome = new Outcome();

            long finishedBefore = pool().getCompletedTaskCount();
            tokenEngine.invokeAsync(item, 3, false, outcome);
            awaitTaskEnd(finishedBefore);

            assertEquals(1, refusals.get());
            assertEquals(401, item.getStatusCode());
            assertEquals(0, outcome.calls.get());

            // As the program does once it has signed in again: the new token, then the same call.
            tokenEngine.setAccessToken("token-2");
            tokenEngine.invokeAsync(refused[0].item, refused[0].invokeType, refused[0].isCallbackOnUIThread, refused[0].callback);
            outcome.await();

            assertTrue(outcome.succeeded);
            assertEquals(200, item.getStatusCode());
            assertEquals("fresh", ((HttpInvokeItem.HttpInvokeItemStandardOutput) item.getResultObject()).description);
            assertEquals(1, refusals.get());
        } finally {
            tokenServer.stop(0);
        }
    }
}
