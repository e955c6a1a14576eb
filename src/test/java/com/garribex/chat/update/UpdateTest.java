package com.garribex.chat.update;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.*;

import com.garribex.chat.downloader.AppUpdater;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.zip.*;

import javax.net.SocketFactory;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.*;
import okhttp3.tls.*;
import okio.Buffer;

/** Update check, download, verify and hand-off, against a local HTTPS server standing for the update host. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String HOST = "www.updates.example";
    private static final HeldCertificate CERT = new HeldCertificate.Builder().addSubjectAlternativeName(HOST).build();
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private UpdateDownloader downloader;
    private File dir;

    /** Connects every socket to the local server, whatever port (443) the URL names. */
    private static final class LocalPort extends SocketFactory {
        private final int port;

        LocalPort(int port) { this.port = port; }

        @Override public Socket createSocket() {
            return new Socket() {
                @Override public void connect(SocketAddress address, int timeout) throws IOException {
                    super.connect(new InetSocketAddress(((InetSocketAddress) address).getAddress(), port), timeout);
                }
            };
        }

        @Override public Socket createSocket(String h, int p) { return null; }
        @Override public Socket createSocket(String h, int p, InetAddress l, int lp) { return null; }
        @Override public Socket createSocket(InetAddress h, int p) { return null; }
        @Override public Socket createSocket(InetAddress h, int p, InetAddress l, int lp) { return null; }
    }

    @Before
    public void setUp() throws IOException {
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(CERT).build().sslSocketFactory(), false);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        HandshakeCertificates trust = new HandshakeCertificates.Builder().addTrustedCertificate(CERT.certificate()).build();
        downloader = new UpdateDownloader(new OkHttpClient.Builder()
                .dns(host -> Collections.singletonList(InetAddress.getByName("127.0.0.1")))
                .socketFactory(new LocalPort(server.getPort()))
                .sslSocketFactory(trust.sslSocketFactory(), trust.trustManager())
                .followRedirects(true).build()); // the downloader turns this off
        dir = new File(app.getCacheDir(), "updates");
    }

    @After
    public void tearDown() throws IOException { server.shutdown(); }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    private static String release(String version, long build, String platform, byte[] apk) throws Exception {
        return "{\"platform\":\"" + platform + "\",\"arch\":\"arm64-v8a\",\"channel\":\"stable\",\"status\":\"published\","
                + "\"identity\":\"im.example.app\",\"mandatory\":false,\"signer\":{\"scheme\":\"apk\",\"certificateSha256\":\""
                + sha256(new byte[0]) + "\"},\"version\":\"" + version + "\",\"build\":" + build + ",\"size\":" + apk.length
                + ",\"url\":\"https://www.updates.example/downloads/chat.apk\",\"sha256\":\"" + sha256(apk) + "\"}";
    }

    private static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String name : entries) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes("UTF-8"));
            }
        }
        return out.toByteArray();
    }

    private static void expect(String message, Callable<?> action) {
        try {
            action.call();
            fail("expected: " + message);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void checkSelectsNewestReleaseAndDownloadFollowsRedirect() throws Exception {
        byte[] apk = zip("lib/arm64-v8a/libchat.so", "classes.dex");
        String manifest = "{\"schemaVersion\":1,\"releases\":[" + release("1.0.8", 108, "android", apk) + ","
                + release("1.0.9", 109, "android", apk) + "," + release("2.0.0", 200, "ios", apk) + "]}";
        server.enqueue(new MockResponse().setBody(manifest));
        UpdateManifest chosen = UpdateManifest.selectRelease(downloader.fetchText(UpdateManifest.MANIFEST_URL), "stable", 107L, "1.0.7");
        assertEquals("1.0.9", chosen.version);
        assertEquals("/download/updates/v1/manifest.json", server.takeRequest().getPath());

        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/downloads/real.apk"));
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
        List<Long> progress = new ArrayList<>();
        File file = downloader.downloadApk(chosen, dir, (done, total) -> progress.add(done));
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertEquals("candidate.apk", file.getName());
        assertFalse(new File(dir, "candidate.part").exists());
        assertEquals(Long.valueOf(apk.length), progress.get(progress.size() - 1));
        assertEquals("/downloads/chat.apk", server.takeRequest().getPath());
        assertEquals("/downloads/real.apk", server.takeRequest().getPath());
    }

    @Test
    public void downloaderRefusals() throws Exception {
        String url = "https://www.updates.example/downloads/chat.apk";
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "http://www.updates.example/downloads/x"));
        expect("更新地址不是已核自有HTTPS域", () -> downloader.fetchText(url));
        for (int i = 0; i < 5; i++) server.enqueue(new MockResponse().setResponseCode(301).setHeader("Location", "/downloads/" + i));
        expect("更新重定向过多", () -> downloader.fetchText(url));
        server.enqueue(new MockResponse().setResponseCode(404));
        expect("更新通道暂不可用（404）", () -> downloader.fetchText(url));
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[65537])));
        expect("更新清单读取失败", () -> downloader.fetchText(url));
        assertEquals(8, server.getRequestCount());

        byte[] apk = zip("lib/arm64-v8a/libchat.so");
        UpdateManifest manifest = UpdateManifest.parseManifest(release("1.0.8", 108, "android", apk), "stable");
        byte[] other = apk.clone();
        other[other.length - 1] ^= 1;
        server.enqueue(new MockResponse().setBody(new Buffer().write(other)));
        expect("更新校验失败", () -> downloader.downloadApk(manifest, dir, (d, t) -> { }));
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk, 0, apk.length - 1)));
        expect("下载长度不匹配", () -> downloader.downloadApk(manifest, dir, (d, t) -> { }));
        assertFalse(new File(dir, "candidate.part").exists());
        assertFalse(new File(dir, "candidate.apk").exists());
        downloader.cancel();
        expect("已取消", () -> downloader.fetchText(url));
    }

    private Callable<?> verify(byte[] data, UpdateManifest manifest) {
        return () -> {
            dir.mkdirs();
            UpdateVerifier.verifyUpdatePackage(app, Files.write(new File(dir, "candidate.apk").toPath(), data).toFile(), manifest);
            return null;
        };
    }

    @Test
    public void verifierRefusals() throws Exception {
        byte[] good = zip("lib/arm64-v8a/libchat.so");
        UpdateManifest manifest = UpdateManifest.parseManifest(release("1.0.8", 108, "android", good), "stable");
        expect("更新文件长度已改变", verify(zip("a", "b"), manifest));
        byte[] changed = good.clone();
        changed[changed.length - 1] ^= 1;
        expect("安装前更新散列校验失败", verify(changed, manifest));
        for (String[] entries : new String[][]{{"lib/x86_64/libchat.so", "lib/arm64-v8a/libchat.so"}, {"classes.dex"}}) {
            byte[] data = zip(entries);
            UpdateManifest m = UpdateManifest.parseManifest(release("1.0.8", 108, "android", data), "stable");
            expect(entries.length == 2 ? "安装包架构不匹配" : "未找到ARM64安装包", verify(data, m));
        }
        // a zip with an arm64 library but no package inside is not an installable archive
        expect("无法解析安装包或签名", verify(good, manifest));
    }

    private static <T> T child(UpdateActivity activity, int index) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (T) ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    private static void awaitFailure(TextView status) throws InterruptedException {
        for (int i = 0; i < 300 && !status.getText().toString().startsWith("更新未完成"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void activityShowsFailureWhenHostUnreachableAndStaysUsable() throws Exception {
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        TextView status = child(activity, 0);
        Button action = child(activity, 2);
        Button cancel = child(activity, 3);
        awaitFailure(status);
        assertTrue(status.getText().toString(), status.getText().toString().endsWith("当前版本仍可使用，可重试或返回"));
        assertTrue(action.isEnabled());

        action.performClick();
        assertFalse("checking again", action.isEnabled());
        status.setText("");
        awaitFailure(status);
        assertTrue(action.isEnabled());
        cancel.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recoveryMarkerIsConsumedOnce() {
        assertFalse(UpdateRecovery.consumeRecovery(app, 108));
        UpdateRecovery.markUpgrade(app, 107, 108);
        assertFalse("still the old build", UpdateRecovery.consumeRecovery(app, 107));
        assertTrue(UpdateRecovery.consumeRecovery(app, 108));
        assertFalse("once only", UpdateRecovery.consumeRecovery(app, 108));
        UpdateRecovery.markUpgrade(app, 107, 108);
        UpdateRecovery.clearRecovery(app);
        assertFalse(UpdateRecovery.consumeRecovery(app, 108));
        expect("No upgrade", () -> { UpdateRecovery.markUpgrade(app, 108, 108); return null; });
    }

    @Test
    public void appUpdaterOpensUpdateActivity() {
        new AppUpdater(app, null).openUpdatePage("https://www.updates.example/downloads/chat.apk", "新版本");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
