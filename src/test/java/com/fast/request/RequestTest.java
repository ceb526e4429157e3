/*
 * One in-process HTTP server is started for the whole class and stopped after it. Its endpoints
 * record request bodies and content types into static lists. The tests send requests through
 * Transmitter.http and Transmitter.ok and check string, JSON, buffer and file results. They also
 * cover retries on a failing endpoint, XOR body security, multipart upload, async callbacks on a
 * scheduler, and HTTPS with a given trust manager.
 */
package com.fast.request;

import com.fast.data.json.JSONObject;
import com.fast.request.executors.Executor;
import com.fast.request.executors.StreamExecutor;
import com.fast.schedules.IScheduler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class RequestTest
{
    static HttpServer server;
    static String base;
    /**
     * Written by server threads and read by tests, hence copy-on-write lists.
     */
    static final List<byte[]> bodies = new CopyOnWriteArrayList<>();
    static final List<String> types = new CopyOnWriteArrayList<>();
    /**
     * Counts hits on /fail; the first two get 500.
     */
    static final AtomicInteger failures = new AtomicInteger();

    static void reply(HttpExchange ex, int code, byte[] out) throws IOException
    {
        // -1 means no body; 0 would mean a chunked body of unknown length.
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        if (out.length > 0) ex.getResponseBody().write(out);
        ex.close();
    }

    @BeforeAll
    static void start() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            bodies.add(body);
            types.add(ex.getRequestHeaders().getFirst("Content-Type"));
            // Replies "METHOD query body"; a request without a query prints null, as in "POST null
            // hi".
            reply(ex, 200, (ex.getRequestMethod() + " " + ex.getRequestURI().getQuery() + " " + new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/raw", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            bodies.add(body);
            reply(ex, 200, body);
        });
        server.createContext("/json", ex -> reply(ex, 200, "{\"a\":1}".getBytes()));
        // Hit counts 0 and 1 get 500 and the third gets 200.
        server.createContext("/fail", ex -> reply(ex, failures.getAndIncrement() < 2 ? 500 : 200, "ok".getBytes()));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop()
    {
        server.stop(0);
    }

    @Test
    void plainAndOkHttpSendQueryAndBody() throws Exception
    {
        // An empty body leaves a trailing space after the query.
        assertEquals("GET q=1 ", Transmitter.http(base + "/echo?q=1").method(Request.Method.Get)
                .from(byte[].class).toString("utf-8").execute(new byte[0]).result());
        assertEquals("POST null hi", Transmitter.http(base + "/echo").method(Request.Method.Post)
                .from(byte[].class).toString("utf-8").execute("hi".getBytes()).result());
        assertEquals("POST z=2 ok", Transmitter.ok(base + "/echo?z=2").method(Request.Method.Post)
                .from(byte[].class).toString("utf-8").execute("ok".getBytes()).result());
        assertEquals("PUT null up", Transmitter.ok(base + "/echo").method(Request.Method.Put)
                .from(byte[].class).toString("utf-8").execute("up".getBytes()).result());
        assertEquals("DELETE null ", Transmitter.ok(base + "/echo").method(Request.Method.Delete)
                .from(byte[].class).toString("utf-8").execute(new byte[0]).result());
    }

    @Test
    void responsesAsJsonBufferAndFile(@TempDir File dir) throws Exception
    {
        JSONObject json = Transmitter.http(base + "/json").from(byte[].class).toJson("utf-8").execute(new byte[0]).result();
        assertEquals(1, json.optInt("a", 0));
        // {"a":1} is 7 bytes.
        assertEquals(7, Transmitter.http(base + "/json").from(byte[].class).toBuffer().execute(new byte[0]).result().length);
        File file = Transmitter.http(base + "/json").from(byte[].class).toFile(new File(dir, "r.json").getPath()).execute(new byte[0]).result();
        assertEquals("{\"a\":1}", Files.readString(file.toPath()));
    }

    @Test
    void failedCodesThrowUnlessRetried() throws Exception
    {
        failures.set(0);
        // Without retry, the 500 answer throws RequestException.
        assertThrows(RequestException.class, () -> Transmitter.http(base + "/fail").from(byte[].class).toString("utf-8").execute(new byte[0]).result());
        failures.set(0);
        // Retries while the code is not 200: 500, 500, then 200 gives "ok" after exactly 3 hits.
        assertEquals("ok", Transmitter.http(base + "/fail").from(byte[].class).retry(3, res -> res.code() != 200)
                .toString("utf-8").execute(new byte[0]).result());
        assertEquals(3, failures.get());
        failures.set(0);
        CountDownLatch latch = new CountDownLatch(1);
        String[] result = new String[1];
        // The same retry runs asynchronously; the latch waits up to 5 s for the success callback.
        Transmitter.http(base + "/fail").from(byte[].class).retry(3, res -> res.code() != 200).toString("utf-8").async()
                .success(r -> { result[0] = r.result(); latch.countDown(); }).execute(new byte[0]);
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        assertEquals("ok", result[0]);
    }

    @Test
    void xorSecurityEncryptsTheBodyAndDecryptsTheAnswer() throws Exception
    {
        // /raw returns the body as received, so getting "secret" back shows the answer is
        // decrypted.
        StreamExecutor executor = (StreamExecutor) Transmitter.http(base + "/raw").method(Request.Method.Post).security(Transmitter.XOR("k"));
        String answer = executor.from(byte[].class).toString("utf-8").execute("secret".getBytes()).result();
        assertEquals("secret", answer);
        byte[] sent = bodies.get(bodies.size() - 1);
        assertEquals(6, sent.length);
        // The stored body keeps the 6-byte length but differs from the plain bytes.
        assertFalse(Arrays.equals("secret".getBytes(), sent));
    }

    @Test
    void multipartUploadAndAsyncCall(@TempDir File dir) throws Exception
    {
        File file = new File(dir, "a.txt");
        Files.writeString(file.toPath(), "file-content");
        Multipart multipart = new Multipart();
        multipart.addParsms().parameter("name", "value");
        multipart.addFile(file, "upload");
        String answer = Transmitter.http(base + "/echo").method(Request.Method.Post).from(Multipart.class)
                .toString("utf-8").content(multipart).execute().result();
        // The upload is sent with a multipart/form-data content type.
        assertTrue(types.get(types.size() - 1).startsWith("multipart/form-data"));
        assertTrue(answer.contains("file-content") && answer.contains("value"), answer);

        // Callbacks run on the chosen scheduler, and a second run of one executor calls back again.
        CountDownLatch latch = new CountDownLatch(2);
        List<String> results = new CopyOnWriteArrayList<>();
        List<Thread> threads = new CopyOnWriteArrayList<>();
        // One executor is reused for both async runs below.
        Executor<byte[], String> json = Transmitter.http(base + "/json").from(byte[].class).toString("utf-8");
        for (int i = 0; i < 2; i++)
            json.async().scheduler(IScheduler.Thread).success(r -> {
                results.add(r.result());
                threads.add(Thread.currentThread());
                latch.countDown();
            }).execute(new byte[0]);
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("{\"a\":1}", "{\"a\":1}"), results);
        assertFalse(threads.contains(Thread.currentThread()));
    }

    @Test
    void httpsCallTrustsTheGivenCertificate(@TempDir File dir) throws Exception
    {
        File store = new File(dir, "server.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keyalg", "RSA", "-alias", "local", "-keystore", store.getPath(), "-storetype", "PKCS12",
                "-storepass", "secret", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-validity", "2")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        java.security.KeyStore keys = java.security.KeyStore.getInstance("PKCS12");
        try (java.io.InputStream in = new java.io.FileInputStream(store)) { keys.load(in, "secret".toCharArray()); }
        javax.net.ssl.KeyManagerFactory keyManagers = javax.net.ssl.KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, "secret".toCharArray());
        javax.net.ssl.SSLContext context = javax.net.ssl.SSLContext.getInstance("TLS");
        // Null trust managers and random source fall back to the JSSE defaults.
        context.init(keyManagers.getKeyManagers(), null, null);
        com.sun.net.httpserver.HttpsServer https = com.sun.net.httpserver.HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new com.sun.net.httpserver.HttpsConfigurator(context));
        https.createContext("/secure", ex -> reply(ex, 200, "tls".getBytes()));
        https.start();
        try
        {
            javax.net.ssl.TrustManagerFactory trust = javax.net.ssl.TrustManagerFactory.getInstance("PKIX");
            // Trust is built from the same keystore, so the server's self-signed certificate is
            // accepted.
            trust.init(keys);
            String url = "https://127.0.0.1:" + https.getAddress().getPort() + "/secure";
            StreamExecutor trusted = (StreamExecutor) Transmitter.http(url).trustManager(trust.getTrustManagers()[0]);
            assertEquals("tls", trusted.from(byte[].class).toString("utf-8").execute(new byte[0]).result());
            // Without the trust manager, the default trust store rejects the self-signed
            // certificate and the call throws.
            assertThrows(Exception.class, () -> Transmitter.http(url).from(byte[].class).toString("utf-8").execute(new byte[0]).result());
        } finally
        {
            https.stop(0);
        }
    }
}
