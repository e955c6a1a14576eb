/*
 * Robolectric tests that run the app.net.request builders against a MockWebServer on a free local
 * port. setUp stores that server's base URL as the server URL preference, so config routes such as
 * loginUrl resolve to it. The tests check query encoding and order, the time and secret signing
 * fields, which URLs turn into form POSTs, the paths the history builder accepts and a per-call
 * timeout.
 */
package app.net.request;

import static org.junit.Assert.*;

import android.content.Context;

import org.robolectric.*;

import com.garribex.chat.ApiConstants;
import com.garribex.chat.bean.User;
import com.garribex.chat.bean.UserStatus;
import com.garribex.chat.ui.base.AccountUtil;
import com.garribex.chat.util.PreferenceUtil;

import org.junit.*;
import org.junit.runner.RunWith;

import java.io.*;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.concurrent.*;

import app.net.http.core.HttpClientHolder;
import okhttp3.*;
import okhttp3.mockwebserver.*;

/** GET, POST and history builders sent through HttpClientHolder to a local server, and their signing. */
@RunWith(RobolectricTestRunner.class)
public class RequestBuildersTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private String base;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, so tests never clash over a fixed one.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        base = "http://127.0.0.1:" + server.getPort() + "/";
        // Stored before any request is built, so AccountUtil.getApiConstants resolves its routes
        // against this server.
        PreferenceUtil.putString(ctx, ApiConstants.SERVER_URL_KEY, base);
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    /**
     * Stores a status with token tok and a user with id 42; the signed tests below expect both
     * inside the secret.
     */
    private void signIn() {
        UserStatus status = new UserStatus();
        status.accessToken = "tok";
        AccountUtil.saveUserStatus(ctx, status);
        User user = new User();
        user.setUserId("42");
        new AccountUtil().setUser(user);
    }

    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
        // %032x pads with leading zeros, so a digest that starts with zero bytes still gives 32
        // hex characters.
        return String.format("%032x", new BigInteger(1, d));
    }

    /**
     * Collects the asynchronous response body into a future. get waits at most five seconds, so a
     * hung request fails the test instead of blocking it.
     */
    private static class Result implements Callback {
        final CompletableFuture<String> body = new CompletableFuture<>();

        @Override public void onFailure(Call call, IOException e) { body.completeExceptionally(e); }

        @Override public void onResponse(Call call, Response response) throws IOException {
            body.complete(response.body().string());
        }

        String get() throws Exception { return body.get(5, TimeUnit.SECONDS); }
    }

    private RecordedRequest take() throws InterruptedException {
        // takeRequest returns null after the wait instead of blocking forever, and the assert
        // turns that null into a readable failure.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull("request reached the server", request);
        return request;
    }

    @Test
    public void getSendsEncodedQueryInOrder() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"resultCode\":1}"));
        Result result = new Result();
        HttpClientHolder.get().url(base + "room/list").addParam("q", "a b&c").addParam("n", "1")
                .build().execute(result);
        assertEquals("{\"resultCode\":1}", result.get());
        RecordedRequest request = take();
        assertEquals("GET", request.getMethod());
        // The space encodes as + and the & as %26, and the parameters keep the order they were
        // added in.
        assertEquals("/room/list?q=a+b%26c&n=1", request.getPath());
    }

    @Test
    public void loginPostIsTimeOnlySignedForm() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        Result result = new Result();
        HttpClientHolder.post().url(AccountUtil.getApiConstants(ctx).loginUrl)
                .params(Collections.singletonMap("telephone", "86 138")).build().execute(result);
        assertEquals("ok", result.get());
        RecordedRequest request = take();
        assertEquals("POST", request.getMethod());
        assertEquals("/user/login", request.getPath());
        String body = request.getBody().readUtf8();
        // The time is read back from the body because it is taken when the request is built; the
        // next line rebuilds the whole expected body around it.
        String time = body.replaceAll("^time=(\\d+)&.*", "$1");
        // The login route is signed with the key and the time alone, time and secret come before
        // the caller's parameters, and the form encodes the space as %20.
        assertEquals("time=" + time + "&secret=" + md5("API_KEY_PLACEHOLDER" + time) + "&telephone=86%20138", body);
    }

    @Test
    public void signingBranches() throws Exception {
        // config: never signed; default route: nothing without a token
        assertNull(new PostRequest().url(base + "config").params);
        assertNull(new PostRequest().url(base + "user/get").params);
        signIn();
        assertNull(new PostRequest().url(base + "config").params);
        PostRequest signed = new PostRequest().url(base + "user/get");
        String time = signed.params.get("time");
        // With a token, the secret is the MD5 of the key, the time, user id 42 and token tok
        // joined in that order.
        assertEquals(md5("API_KEY_PLACEHOLDER" + time + "42" + "tok"), signed.params.get("secret"));
        // the auto-login suffix is time-only even with a token
        PostRequest auto = new PostRequest().url(base + "user/login/auto");
        assertEquals(md5("API_KEY_PLACEHOLDER" + auto.params.get("time")), auto.params.get("secret"));
    }

    @Test
    public void ownedRoutesBecomeFormPosts() throws Exception {
        // The request is built but never executed, so the host need not exist; only the resulting
        // request is inspected.
        GetRequest owned = HttpClientHolder.get().url("https://www.service.example/user/get").addParam("a", "x y");
        owned.build();
        assertEquals("POST", owned.request.method());
        FormBody form = (FormBody) owned.request.body();
        assertEquals("a", form.encodedName(0));
        // In this form body the space encodes as +, unlike the %20 in the login POST body.
        assertEquals("x+y", form.encodedValue(0));
        HistoryRequest history = new HistoryRequest();
        history.url = "https://www.service.example/tigase/tig_msgs";
        // fetchHistory on the exact owned URL becomes a POST too, even though the URL is set
        // through the field rather than url().
        history.fetchHistory();
        assertEquals("POST", history.request.method());
        // anything else stays a GET: trailing slash, http, other port, a query
        for (String url : new String[]{"https://www.service.example/user/get/", "http://www.service.example/user/get",
                "https://www.service.example:8443/user/get", "https://www.service.example/user/get?x=1"}) {
            GetRequest other = HttpClientHolder.get().url(url);
            other.build();
            // The url is used as the assertion message, so a failure names the variant that turned
            // into a POST.
            assertEquals(url, "GET", other.request.method());
        }
    }

    @Test
    public void fetchHistoryGetsBothHistoryPathsSigned() throws Exception {
        signIn();
        for (String path : new String[]{"tigase/tig_msgs", "tigase/tig_muc_msgs"}) {
            server.enqueue(new MockResponse().setBody("[]"));
            Result result = new Result();
            HistoryRequest request = new HistoryRequest();
            // The @ in the receiver is percent-encoded as %40 in the query.
            request.url(base + path).addParam("receiver", "7@muc");
            request.fetchHistory().execute(result);
            assertEquals("[]", result.get());
            RecordedRequest recorded = take();
            assertEquals("GET", recorded.getMethod());
            String time = recorded.getRequestUrl().queryParameter("time");
            // These local history paths stay GET requests, with time and secret placed before the
            // caller's receiver parameter.
            assertEquals("/" + path + "?time=" + time + "&secret=" + md5("API_KEY_PLACEHOLDER" + time + "42tok")
                    + "&receiver=7%40muc", recorded.getPath());
        }
        try {
            new HistoryRequest().url(base + "user/get").fetchHistory();
            fail("other routes are refused");
        } catch (IllegalArgumentException expected) {
            // A count of two means only the two history paths reached the server; the refused
            // route threw before sending anything.
            assertEquals(2, server.getRequestCount());
        }
    }

    @Test
    public void buildCallTimesOut() throws Exception {
        // The headers arrive after two seconds, and buildCall is given a timeout of 200 that has
        // to expire before that delay.
        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(2, TimeUnit.SECONDS));
        Result result = new Result();
        HttpClientHolder.get().url(base + "slow").build().buildCall(result, 200);
        try {
            result.get();
            fail("the call should time out");
        } catch (ExecutionException e) {
            // OkHttp reports a call timeout as an InterruptedIOException, and onFailure passes it
            // to the future as the cause.
            assertTrue(e.getCause() instanceof InterruptedIOException);
        }
    }
}
