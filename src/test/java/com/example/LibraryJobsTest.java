/*
 * Runs the library with no beans of the application's own, configured only by properties: an
 * order-pool thread pool, a running delay queue consumer, a two-second batch expiry and a 300 ms
 * read timeout for HCRestemplate. A local HTTP server is created while dynamic properties are
 * registered, so its port can be listed as the discovery instance echo for the load-balanced
 * template. All tests share one context, and the static poll helper is also used by
 * CustomizedApplicationTest.
 */
package com.example;

import com.dorvilin.asyn.AsyncImplHandler;
import com.dorvilin.asyn.AsyncWithBackService;
import com.dorvilin.asyn.DefaultThreadPoolTaskExecutor;
import com.dorvilin.asyn.vo.AsyncBatchNoVo;
import com.dorvilin.asyn.vo.GetRequestStateVo;
import com.dorvilin.common.exception.WarningException;
import com.dorvilin.common.model.http.ConfirmRequest;
import com.dorvilin.task.DelayQueueManager;
import com.dorvilin.task.DelayTask;
import com.dorvilin.task.TaskBase;
import com.dorvilin.task.TaskExecute;
import com.dorvilin.warn.WarnExceptionHandler;
import com.dorvilin.warn.WarnExceptionService;
import com.dorvilin.warn.vo.WarnResponse;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The library's jobs in an application that takes it by auto-configuration alone.
 */
@SpringBootTest(classes = LibraryJobsTest.App.class, properties = {
        "com.dorvilin.asyn.asyn-configs.order-pool.task-executor-id=order-pool",
        "com.dorvilin.asyn.asyn-configs.order-pool.core-size=3",
        "com.dorvilin.asyn.asyn-configs.order-pool.maz-size=5",
        "com.dorvilin.asyn.asyn-configs.order-pool.queue-capacity=7",
        "com.dorvilin.asyn.asyn-delay-start=true",
        "com.dorvilin.asyn.request.expire=2",
        "com.dorvilin.restemplate.read-timeout=300"})
class LibraryJobsTest {

    // Non-ASCII, so reading it back checks that the template decodes the body as UTF-8.
    static final String TEXT = "你好，世界";
    static HttpServer server;
    // Volatile because a server thread writes it and the test thread reads it.
    static volatile Headers received;

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
    }

    @DynamicPropertySource
    static void serverProperties(DynamicPropertyRegistry registry) throws Exception {
        // Built here because the OS-chosen port must be known before the context reads the
        // discovery property.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received = exchange.getRequestHeaders();
            byte[] body = TEXT.getBytes(StandardCharsets.UTF_8);
            // No charset is declared, so reading TEXT back correctly needs the client to default
            // to UTF-8.
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/slow", exchange -> {
            try {
                // One second outlasts the 300 ms read timeout, so the client gives up first.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        // A cached pool keeps a sleeping /slow exchange from holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        registry.add("spring.cloud.discovery.client.simple.instances.echo[0].uri",
                () -> "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @Autowired
    ApplicationContext context;
    @Autowired
    AsyncWithBackService<String> asyncService;

    /** The batch once it has left state 0, as a caller polls it. */
    static AsyncBatchNoVo poll(AsyncWithBackService<?> service, String batchNo) throws InterruptedException {
        // Tries up to 100 times 10 ms, about one second, while the state is 0, then reads once
        // more, so a batch still pending is returned as it is.
        GetRequestStateVo query = new GetRequestStateVo();
        query.setBatchNo(batchNo);
        for (int i = 0; i < 100 && Integer.valueOf(0).equals(service.getRequestState(query).getState()); i++) {
            Thread.sleep(10);
        }
        return service.getRequestState(query);
    }

    AsyncBatchNoVo poll(String batchNo) throws InterruptedException {
        return poll(asyncService, batchNo);
    }

    @Test
    void poolFromProperties() throws Exception {
        // The bean is named after task-executor-id and is the default executor class, since no
        // executor class is configured.
        ThreadPoolTaskExecutor pool = context.getBean("order-pool", ThreadPoolTaskExecutor.class);
        assertEquals(DefaultThreadPoolTaskExecutor.class, pool.getClass());
        assertEquals(3, pool.getCorePoolSize());
        assertEquals(5, pool.getMaxPoolSize());
        // Remaining capacity equals the configured 7 only while the queue is empty.
        assertEquals(7, pool.getThreadPoolExecutor().getQueue().remainingCapacity());
        assertTrue(pool.submit(() -> Thread.currentThread().getName()).get().startsWith("order-pool-pool"));
    }

    @Test
    void asyncRequestIsPendingThenDoneOnTheDefaultPool() throws Exception {
        // The latch keeps the handler running so the batch can be seen in state 0 first.
        CountDownLatch release = new CountDownLatch(1);
        List<String> threads = new CopyOnWriteArrayList<>();
        AsyncBatchNoVo batch = asyncService.requestWithBack("req", (req, batchNo) -> {
            threads.add(Thread.currentThread().getName());
            release.await();
            return null;
        });
        // With no service named, the batch number carries the defaultAsyncRequestService: prefix
        // and a defaultAsyncRequestTask pool bean appears.
        assertTrue(batch.getBatchNo().startsWith("defaultAsyncRequestService:"));
        assertEquals(0, batch.getState());
        assertTrue(context.containsBean("defaultAsyncRequestTask"));
        release.countDown();
        // State 1 follows a null return, while the failure test expects 2 for a non-null return or
        // a throw.
        assertEquals(1, poll(batch.getBatchNo()).getState());
        assertTrue(threads.get(0).startsWith("defaultAsyncRequestTask-pool"), threads.toString());
    }

    @Test
    void failedRequestsKeepTheirMessage() throws Exception {
        AsyncImplHandler<String> returns = (req, batchNo) -> "bad " + req;
        AsyncImplHandler<String> throwsMessage = (req, batchNo) -> {
            throw new IllegalStateException("boom");
        };
        AsyncImplHandler<String> throwsBare = (req, batchNo) -> {
            throw new IllegalStateException();
        };
        // The second and third arguments join with a colon into the batch number, a blank second
        // leaves only the third, and both empty give a 32-character id.
        AsyncBatchNoVo one = poll(asyncService.requestWithBack(null, "p", "s1", "x", returns).getBatchNo());
        assertEquals("p:s1", one.getBatchNo());
        assertEquals(2, one.getState());
        assertEquals("bad x", one.getErrorMsg());
        AsyncBatchNoVo two = poll(asyncService.requestWithBack(null, " ", "s2", "x", throwsMessage).getBatchNo());
        assertEquals("s2", two.getBatchNo());
        assertEquals("boom", two.getErrorMsg());
        AsyncBatchNoVo three = poll(asyncService.requestWithBack(null, "", "", "x", throwsBare).getBatchNo());
        assertEquals(32, three.getBatchNo().length());
        assertEquals(2, three.getState());
        // An exception with no message is recorded by its class name.
        assertEquals("java.lang.IllegalStateException", three.getErrorMsg());
        // A service name with no matching bean makes the call return null rather than throw.
        assertNull(asyncService.requestWithBack("noSuchService", "p", "s4", "x", returns));
    }

    @Test
    void localCacheSavesChangesAndDropsStaleBatches() throws Exception {
        // A batch saved directly is read back, then 40000 other batches are saved from 4 threads
        // before waiting past the expiry.
        AsyncBatchNoVo batch = new AsyncBatchNoVo();
        batch.setBatchNo("kept-then-dropped");
        batch.setState(2);
        assertTrue(asyncService.updateRequestState(batch));
        assertEquals(2, poll("kept-then-dropped").getState());
        ExecutorService requests = Executors.newFixedThreadPool(4);
        for (int i = 0; i < 40000; i++) {
            AsyncBatchNoVo other = new AsyncBatchNoVo();
            other.setBatchNo("other-" + i);
            requests.execute(() -> asyncService.updateRequestState(other));
        }
        requests.shutdown();
        assertTrue(requests.awaitTermination(10, TimeUnit.SECONDS));
        // 2.5 s exceeds the 2 s expire setting, so the first batch and the earliest flood entry
        // must both be gone.
        Thread.sleep(2500);
        GetRequestStateVo query = new GetRequestStateVo();
        query.setBatchNo("kept-then-dropped");
        assertNull(asyncService.getRequestState(query));
        query.setBatchNo("other-0");
        assertNull(asyncService.getRequestState(query));
    }

    @Test
    void plainTemplateReadsUtf8SendsDefaultHeadersAndTimesOut(@Autowired @Qualifier("HCRestemplate") RestTemplate rest) {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        assertEquals(TEXT, rest.getForObject(url, String.class));
        // The template is expected to send a browser-style User-Agent and a zh-CN Accept-Language
        // by default.
        assertTrue(received.getFirst("User-Agent").startsWith("Mozilla/5.0"));
        assertEquals("zh-CN", received.getFirst("Accept-Language"));
        // The read timeout shows as ResourceAccessException.
        assertThrows(ResourceAccessException.class, () -> rest.getForObject(url + "slow", String.class));
    }

    @Test
    void loadBalancedTemplateReachesTheDiscoveredInstance(@Autowired @Qualifier("LoadHCRestemplate") RestTemplate rest) {
        // The host echo is a service id, which the load-balanced template resolves to the local
        // server.
        assertEquals(TEXT, rest.getForObject("http://echo/", String.class));
    }

    @Test
    void delayQueueRunsEarliestFirstAndSkipsRemoved(@Autowired DelayQueueManager queue) throws Exception {
        List<String> ran = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(3);
        TaskExecute<TaskBase> execute = task -> {
            ran.add(task.getId());
            done.countDown();
        };
        // Queued out of due order, b at 100, c at 200 and a at 300 must still run in that order,
        // while d and e, both due at 150, are removed first, one by task object and one by id.
        DelayTask<TaskBase> cancelled = new DelayTask<>(new TaskBase("d"), execute, 150);
        queue.put(new DelayTask<>(new TaskBase("a"), execute, 300));
        queue.put(new DelayTask<>(new TaskBase("b"), execute, 100));
        queue.put(cancelled);
        queue.put(new DelayTask<>(new TaskBase("e"), execute, 150));
        queue.put(new DelayTask<>(new TaskBase("c"), execute, 200));
        assertTrue(queue.remove(cancelled));
        assertTrue(queue.remove("e"));
        assertTrue(done.await(2, TimeUnit.SECONDS));
        // Waits past the last due time so any extra run would show in ran before the order is
        // checked.
        Thread.sleep(100);
        assertEquals(Arrays.asList("b", "c", "a"), ran);
    }

    @Test
    void delayQueueGoesOnAfterAFailedTask(@Autowired DelayQueueManager queue) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // Only a consumer that survives this throw can run the later task and release the latch.
        queue.put(new DelayTask<>(new TaskBase("fails"), task -> {
            throw new IllegalStateException("boom");
        }, 50));
        queue.put(new DelayTask<>(new TaskBase("after"), task -> done.countDown(), 100));
        assertTrue(done.await(2, TimeUnit.SECONDS));
    }

    @Test
    void warningUnlessConfirmedOrUnneeded(@Autowired WarnExceptionService<ConfirmRequest, WarnResponse> warnService) {
        WarnResponse response = new WarnResponse();
        ConfirmRequest request = new ConfirmRequest();
        // Check true with confirm false throws, carrying the 是否强制执行 text as the message.
        WarningException warning = assertThrows(WarningException.class, () -> warnService.request(request, new Handler(true, response)));
        assertEquals("是否强制执行", warning.getMessage());
        // With check false the action runs without confirmation.
        assertSame(response, warnService.request(request, new Handler(false, response)));
        request.setConfirm(true);
        // Once confirm is set, the action runs although check still asks for a warning.
        assertSame(response, warnService.request(request, new Handler(true, response)));
    }

    // Check result fixed at construction; the action returns the given response so assertSame can
    // identify it.
    static class Handler implements WarnExceptionHandler<ConfirmRequest, WarnResponse> {
        final boolean needsWarning;
        final WarnResponse response;

        Handler(boolean needsWarning, WarnResponse response) {
            this.needsWarning = needsWarning;
            this.response = response;
        }

        @Override
        public boolean check(ConfirmRequest param) {
            return needsWarning;
        }

        @Override
        public WarnResponse doAction(ConfirmRequest param) {
            return response;
        }

        @Override
        public boolean doActionTrue(ConfirmRequest param) {
            return true;
        }
    }
}
