/*
 * Runs a real JDK HTTP or HTTPS server on the loopback address, on a port the OS picks, and points
 * the Get and Post classes at it. The handler records each POST body and always answers "answer "
 * followed by the status held in the status field, with that status. Tests change status to get
 * error replies. Post works in the background, so finish polls its status until it leaves
 * POST_IN_PROGRESS. setUp copies a test CA certificate into the common folder so that HTTPS
 * connections accept the server's certificate.
 */
package eft.com.eftservicelib.downloader.upload;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import eft.com.Mal;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {

    private HttpServer server;
    /**
     * written on the server's handler threads and read by the test thread, hence a thread-safe
     * list
     */
    private final List<String> posted = new CopyOnWriteArrayList<>();
    /**
     * volatile so the handler thread sees a value the test changes just before a request
     */
    private volatile int status = 200;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Mal.initialise().intitialiseUI(app, null);
        // the CA certificate, where createSSLContext looks for it
        for (String name : new String[]{"liquidtms.pem", "liquid-ca.pem"}) {
            try (InputStream pem = getClass().getResourceAsStream("/tls/ca.pem")) {
                Files.copy(pem, new File(Mal.getInstance().getFile().getCommonDir(), name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    @After
    public void tearDown() {
        // start is called in every test, so server is always set by the time this runs
        server.stop(0);
    }

    private String start(boolean https) throws Exception {
        // port 0 lets the OS choose a free port, and the real port is read back when the URL is
        // built
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        if (https) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = getClass().getResourceAsStream("/tls/server.p12")) {
                keys.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, "changeit".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            // the server only presents its key, with no trust managers and no client certificates
            // checked
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = httpsServer;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", this::handle);
        server.start();
        // every path reaches the handler, since the context is registered at "/"
        return (https ? "https" : "http") + "://localhost:" + server.getAddress().getPort() + "/batch";
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        if ("POST".equals(exchange.getRequestMethod())) {
            posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }
        byte[] body = ("answer " + status).getBytes(StandardCharsets.UTF_8);
        // the exact body length is sent as the content length, so the reply is not chunked
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Post.POST_STATUS finish(Post post) throws InterruptedException {
        // up to 500 checks 20 ms apart, about 10 seconds, before the current status is returned as
        // it stands
        for (int i = 0; i < 500 && post.getPost_status() == Post.POST_STATUS.POST_IN_PROGRESS; i++) {
            Thread.sleep(20);
        }
        return post.getPost_status();
    }

    @Test
    public void getBlocksUntilTheAnswer() throws Exception {
        // the constructor runs the request and blocks until the reply has been read
        Get get = new Get(start(false), null);
        assertEquals(200, get.getResponseCode());
        assertEquals("answer 200", get.getResponseData().toString());

        status = 404;
        // a 404 reply is reported as response code -1
        assertEquals(-1, new Get(get.getGetURL().toString(), null).getResponseCode());
    }

    @Test
    public void postSendsItsDataOnce() throws Exception {
        Post post = new Post(start(false), "batch-1");
        post.startPost();
        assertEquals(Post.POST_STATUS.POST_COMPLETE, finish(post));
        // a success on the first attempt gives a try count of 1, and the body reaches the server
        // once
        assertEquals(1, post.getTryCount());
        assertEquals("[batch-1]", posted.toString());
    }

    @Test
    public void postIsRetriedOnAServerError() throws Exception {
        // with every reply at 500 the post is tried three times before it ends as
        // POST_FAILED_COMMS, and the server sees all three bodies
        status = 500;
        Post post = new Post(start(false), "batch-2");
        post.startPost();
        assertEquals(Post.POST_STATUS.POST_FAILED_COMMS, finish(post));
        assertEquals(3, post.getTryCount());
        assertEquals(3, posted.size());
    }

    @Test
    public void getAndPostOverHttpsTrustTheCaCertificate() throws Exception {
        // both clients must accept the server only through the CA copied in setUp
        String url = start(true);
        Get get = new Get(url, null);
        assertEquals(200, get.getResponseCode());
        assertEquals("answer 200", get.getResponseData().toString());

        Post post = new Post(url, "batch-3");
        post.startPost();
        assertEquals(Post.POST_STATUS.POST_COMPLETE, finish(post));
        assertEquals("[batch-3]", posted.toString());
    }
}
