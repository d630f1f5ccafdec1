/*
 * Checks that beans supplied by the application replace or extend the library's own: a map-backed
 * AsyncCache, an extra message converter and a client certificate for HCRestemplate. A static
 * HTTPS server that demands client authentication is started before any test, so the certificate
 * test succeeds only if the template presents the key from client.p12. No asyn-delay-start
 * property is set here, unlike LibraryJobsTest, and the delay queue test expects that to leave
 * queued tasks untouched.
 */
package com.example;

import com.dorvilin.asyn.AsyncCache;
import com.dorvilin.asyn.AsyncWithBackService;
import com.dorvilin.asyn.vo.AsyncBatchNoVo;
import com.dorvilin.asyn.vo.GetRequestStateVo;
import com.dorvilin.service.HttpMessageConverterService;
import com.dorvilin.service.RestemplateService;
import com.dorvilin.task.DelayQueueManager;
import com.dorvilin.task.DelayTask;
import com.dorvilin.task.TaskBase;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

import static org.junit.jupiter.api.Assertions.*;

/**
 * An application that gives its own cache, converter and client certificate, and leaves the delay
 * queue's consumer off.
 */
@SpringBootTest(classes = CustomizedApplicationTest.App.class)
class CustomizedApplicationTest {

    /**
     * Shared by the keystore, the key manager and the trust store property; the certificate bean
     * passes the same value as a string.
     */
    static final char[] PASSWORD = "changeit".toCharArray();
    static HttpsServer server;

    /**
     * Reports a fixed certificate path and password; StartupFailureTest reuses it with a wrong
     * password.
     */
    static class Certificate implements RestemplateService {
        final String path;
        final String password;

        Certificate(String path, String password) {
            this.path = path;
            this.password = password;
        }

        @Override
        public String getCertLocalPath() {
            return path;
        }

        @Override
        public String getCertPassword() {
            return password;
        }
    }

    /**
     * Keeps batches in a concurrent map keyed by batch number; a repeated number overwrites the
     * earlier entry and saving always reports success.
     */
    static class MapCache implements AsyncCache {
        final Map<String, AsyncBatchNoVo> saved = new ConcurrentHashMap<>();

        @Override
        public AsyncBatchNoVo getRequestState(GetRequestStateVo vo) {
            return saved.get(vo.getBatchNo());
        }

        @Override
        public boolean saveRequestState(AsyncBatchNoVo vo) {
            saved.put(vo.getBatchNo(), vo);
            return true;
        }
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
        /**
         * Static so a test can compare the template's converter with assertSame.
         */
        static final HttpMessageConverter<?> CONVERTER = new ByteArrayHttpMessageConverter();

        @Bean
        MapCache mapCache() {
            return new MapCache();
        }

        @Bean
        HttpMessageConverterService converterService() {
            return () -> CONVERTER;
        }

        @Bean
        RestemplateService certificate() {
            return new Certificate("client.p12", "changeit");
        }
    }

    /** An HTTPS server that takes only clients presenting client.p12, which the client trusts too. */
    @BeforeAll
    static void startServer() throws Exception {
        // The one PKCS12 store gives the server both its key and its trust anchors, so only a
        // client holding a certificate from this store passes the handshake.
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new ClassPathResource("client.p12").getInputStream(), PASSWORD);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters parameters = ssl.getDefaultSSLParameters();
                // Needing, not just wanting, client authentication makes the handshake fail for a
                // client without a certificate.
                parameters.setNeedClientAuth(true);
                params.setSSLParameters(parameters);
            }
        });
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        // Points the JVM's default trust store at the same file so clients using default trust
        // accept the server; getFile needs the resource to exist as a file, not inside a jar.
        System.setProperty("javax.net.ssl.trustStore", new ClassPathResource("client.p12").getFile().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @Autowired
    ApplicationContext context;

    @Test
    void applicationCacheReplacesTheLocalOne(@Autowired AsyncWithBackService<String> asyncService, @Autowired MapCache cache) throws Exception {
        // A single AsyncCache bean shows the library's local cache stood aside for MapCache.
        assertEquals(1, context.getBeansOfType(AsyncCache.class).size());
        AsyncBatchNoVo batch = asyncService.requestWithBack("req", (req, batchNo) -> null);
        assertEquals(1, LibraryJobsTest.poll(asyncService, batch.getBatchNo()).getState());
        // Identity with the returned batch shows the library saved that very object through
        // MapCache.
        assertSame(batch, cache.saved.get(batch.getBatchNo()));
    }

    @Test
    void templateAddsTheApplicationConverter(@Autowired @Qualifier("HCRestemplate") RestTemplate rest) {
        List<HttpMessageConverter<?>> converters = rest.getMessageConverters();
        // The application's converter is expected at the end of the list, after the template's own
        // ones.
        assertSame(App.CONVERTER, converters.get(converters.size() - 1));
    }

    @Test
    void templatePresentsTheClientCertificate(@Autowired @Qualifier("HCRestemplate") RestTemplate rest) {
        // The plain ok body comes back only if the mutual TLS handshake succeeded.
        assertEquals("ok", rest.getForObject("https://127.0.0.1:" + server.getAddress().getPort() + "/", String.class));
    }

    @Test
    void delayQueueTakesNothingWithoutTheFlag(@Autowired DelayQueueManager queue) throws Exception {
        AtomicBoolean ran = new AtomicBoolean();
        // Delay 0 makes the task due at once, so ran still false after 300 ms means no consumer
        // took it.
        queue.put(new DelayTask<>(new TaskBase("never"), task -> ran.set(true), 0));
        Thread.sleep(300);
        assertFalse(ran.get());
    }
}
