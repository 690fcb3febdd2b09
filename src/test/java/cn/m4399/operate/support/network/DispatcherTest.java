/*
 * Checks how HttpRequest turns network outcomes into Result codes, and how sendJson maps the
 * platform's reply envelope onto a class. Local JDK HttpServer instances on a free port serve a
 * non-JSON page and a code-100 reply, while the shared API server answers the platform URLs. Each
 * helper sends a request, then waits until the callback has filled an AtomicReference on the main
 * thread.
 */
package cn.m4399.operate.support.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import cn.m4399.operate.SdkTestBase;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

public class DispatcherTest extends SdkTestBase {

    // Results are taken only on the main thread: one delivered elsewhere makes await time out.
    private static <T> ResultCallback<T> onMain(AtomicReference<Result<T>> result) {
        return r -> {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                result.set(r);
            }
        };
    }

    /** A local server that answers every request with body. */
    private static HttpServer serve(String body) throws Exception {
        // Port 0 lets the system choose a free port, which callers read back through getAddress,
        // and a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The length given to sendResponseHeaders is the UTF-8 byte count, not the character
            // count, because the body can hold non-ASCII text.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static <T> Result<T> json(String url, Class<T> type) {
        AtomicReference<Result<T>> result = new AtomicReference<>();
        // sendJson parses the body into the given class, while send in raw hands over the response
        // as it came.
        HttpRequest.newGet().setUrl(url).sendJson(type, onMain(result));
        await(() -> result.get() != null);
        return result.get();
    }

    private static Result<HttpResponse> raw(String url) {
        AtomicReference<Result<HttpResponse>> result = new AtomicReference<>();
        HttpRequest.newGet().setUrl(url).send(onMain(result));
        await(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void repliesAndFailuresBecomeResultCodes() throws Exception {
        // A page that answers with HTML instead of JSON.
        HttpServer page = serve("<html>维护中</html>");
        String pageUrl = "http://127.0.0.1:" + page.getAddress().getPort() + "/";
        try {
            // HTML where JSON is expected gives code 185, while the same page fetched raw succeeds
            // with code 0 and keeps its body text.
            assertEquals(185, json(pageUrl, JSONObject.class).getCode());
            Result<HttpResponse> text = raw(pageUrl);
            assertEquals(0, text.getCode());
            assertEquals("<html>维护中</html>", text.getData().getText());
        } finally {
            page.stop(0);
        }
        // Once the server is stopped, the port refuses connections, which gives code 184 with a
        // non-empty message.
        Result<JSONObject> refused = json(pageUrl, JSONObject.class);
        assertEquals(184, refused.getCode());
        assertFalse(refused.getMessage().isEmpty());

        // The API server has no route for this path and answers 404. Both send styles report that
        // as 182, and neither counts it as success.
        String missing = "https://api.example/openapiv2/missing.html";
        assertEquals(182, json(missing, JSONObject.class).getCode());
        assertEquals(182, raw(missing).getCode());
        assertFalse(raw(missing).isSuccess());
    }

    /**
     * The fields mirror the reply's result object by name, so customer.enterUrl and
     * customer.config are filled from result.customer.
     */
    static class Customer {
        Entry customer;
    }

    static class Entry {
        String enterUrl;
        JSONObject config;
    }

    @Test
    public void replyCodeDecidesSuccessAndResultFillsTheClass() throws Exception {
        // Builds a logged-in state by creating an account, issuing a code for it and exchanging
        // that code for the state token the customer endpoint checks.
        String state = api.state.exchange(api.state.issueCode(api.state.createAccount("kf")));
        Result<Customer> ok = customer(state);
        // The envelope's code 200 becomes the Result code and counts as success.
        assertEquals(200, ok.getCode());
        assertTrue(ok.isSuccess());
        assertEquals("https://m.service.example/customer.html", ok.getData().customer.enterUrl);
        assertEquals(1, ok.getData().customer.config.optInt("navigation"));

        // 100 is the platform's other success code
        HttpServer accepted = serve("{\"code\":100,\"message\":\"已受理\",\"result\":{\"customer\":{\"enterUrl\":\"u\"}}}");
        try {
            // The reply carries no config, so only enterUrl can be checked here.
            Result<Customer> hundred = json("http://127.0.0.1:" + accepted.getAddress().getPort() + "/", Customer.class);
            assertTrue(hundred.isSuccess());
            assertEquals("u", hundred.getData().customer.enterUrl);
        } finally {
            accepted.stop(0);
        }

        // An unknown state gets the server's 401 envelope. The Result keeps both its code and its
        // message, and it is not a success.
        Result<Customer> expired = customer("unknown");
        assertEquals(401, expired.getCode());
        assertFalse(expired.isSuccess());
        assertEquals("登录状态已失效", expired.getMessage());
    }

    private static Result<Customer> customer(String state) {
        AtomicReference<Result<Customer>> result = new AtomicReference<>();
        // The parameters go as a form body, which the server merges with any query string before
        // choosing the route.
        HttpRequest.newPost().setUrl("https://sdk-api.example/openapiv2/conf.html")
                .addParam("func", "customer").addParam("game_key", "k").addParam("state", state)
                .sendJson(Customer.class, onMain(result));
        await(() -> result.get() != null);
        return result.get();
    }
}
