/*
 * Parses a release manifest with fastjson, checks each release entry against fixed platform,
 * architecture, channel, identity and signer rules, and exposes an accepted entry as an immutable
 * value. selectRelease is the entry point. It checks the envelope, skips entries for other
 * platforms, architectures or channels, and runs each remaining entry through parseManifest. It
 * then keeps the newest entry that upgrades the installed build. Validation failures throw
 * IllegalArgumentException, so one malformed matching entry aborts the whole selection instead of
 * being skipped. verifyInstalled checks an installed package against a chosen release and refuses
 * anything that is not a strict build increase.
 */
package com.garribex.chat.update;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;

/**
 * Immutable release descriptor parsed and validated from the update manifest.
 */
public final class UpdateManifest {
    public static final String MANIFEST_URL = "https://www.updates.example/download/updates/v1/manifest.json";

    public final String version;
    public final long build;
    public final long size;
    public final String url;
    public final String sha256;
    public final String channel;
    public final String releaseNotes;
    public final String signerSha256;

    /**
     * Reads fields without checking them; parseManifest confirms that signer is present beforehand
     * and validates the values afterwards.
     */
    private UpdateManifest(JSONObject json) {
        version = json.getString("version"); releaseNotes = json.getString("releaseNotes");
        url = json.getString("url"); sha256 = json.getString("sha256"); channel = json.getString("channel");
        build = json.getLongValue("build"); size = json.getLongValue("size");
        signerSha256 = json.getJSONObject("signer").getString("certificateSha256");
    }

    /**
     * Compares exactly three dot-separated numeric segments from left to right; for example,
     * 1.10.0 against 1.9.3 is positive at the second segment because 10 > 9. Other segment counts
     * throw, and non-numeric segments make parseLong throw.
     */
    public static int compareVersions(String left, String right) {
        String[] a = left.split("\\.");
        String[] b = right.split("\\.");
        if (a.length != 3 || b.length != 3) throw new IllegalArgumentException("版本必须为三段数字");
        for (int i = 0; i < 3; ++i) {
            int comparison = Long.compare(Long.parseLong(a[i]), Long.parseLong(b[i]));
            if (comparison != 0) return comparison;
        }
        return 0;
    }

    /**
     * Accepts only https to one fixed host on the default port, with no user info, query or
     * fragment, and a raw path free of percent escapes, '..' and double backslashes; any parse
     * failure returns false.
     */
    public static boolean isTrustedUrl(String value) {
        try {
            URI uri = new URI(value); String host = uri.getHost();
            return "https".equals(uri.getScheme()) && "www.updates.example".equals(host)
                    && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null
                    && uri.getFragment() == null && uri.getRawQuery() == null && uri.getRawPath() != null
                    && !uri.getRawPath().contains("%") && !uri.getRawPath().contains("..") && !uri.getRawPath().contains("\\\\");
        } catch (Exception ignored) { return false; }
    }

    public static UpdateManifest parseManifest(String body, String channel) {
        JSONObject json = JSON.parseObject(body);
        if (json == null || !"android".equals(json.getString("platform"))
                || !"arm64-v8a".equals(json.getString("arch"))
                || !channel.equals(json.getString("channel"))
                || !"published".equals(json.getString("status"))
                || !"im.example.app".equals(json.getString("identity"))
                || Boolean.TRUE.equals(json.getBoolean("mandatory"))
                || json.getJSONObject("signer") == null
                || !"apk".equals(json.getJSONObject("signer").getString("scheme")))
            throw new IllegalArgumentException("更新尚未发布或平台/通道不匹配");
        // fastjson yields Integer or Long for whole JSON numbers, so quoted or fractional build
        // and size values are rejected here before getLongValue reads them.
        if (!(json.get("build") instanceof Integer || json.get("build") instanceof Long)
                || !(json.get("size") instanceof Integer || json.get("size") instanceof Long))
            throw new IllegalArgumentException("版本和大小必须为整数");
        UpdateManifest value = new UpdateManifest(json);
        // Version segments are 0 or up to nine digits with no leading zero. build must fit in an
        // int. size is capped at 300 MiB (314,572,800 bytes). Both hashes must be 64 lowercase hex
        // characters, and the url must also pass DownloadPathCheck.
        if (value.version == null || !value.version.matches("(0|[1-9][0-9]{0,8})\\.(0|[1-9][0-9]{0,8})\\.(0|[1-9][0-9]{0,8})")
                || value.build <= 0 || value.build > Integer.MAX_VALUE
                || value.size <= 0 || value.size > 300L * 1024L * 1024L
                || value.sha256 == null || !value.sha256.matches("[0-9a-f]{64}")
                || value.signerSha256 == null || !value.signerSha256.matches("[0-9a-f]{64}")
                || !isTrustedUrl(value.url) || !new DownloadPathCheck(value.url).valid
                || value.releaseNotes != null && value.releaseNotes.length() > 8192)
            throw new IllegalArgumentException("更新清单无效");
        return value;
    }

    /**
     * Checks that the decoded path begins with /downloads/; a parse failure or a null path leaves
     * valid false.
     */
    private static class DownloadPathCheck {
        final boolean valid;
        DownloadPathCheck(String value) {
            boolean ok = false;
            try { ok = new URI(value).getPath().startsWith("/downloads/"); } catch (Exception ignored) {}
            valid = ok;
        }
    }

    public static UpdateManifest selectRelease(String body, String channel,
                                               long installedBuild, String installedVersion) {
        JSONObject root = JSON.parseObject(body);
        // Only a schemaVersion equal to Integer 1 is accepted.
        if (root == null || !Integer.valueOf(1).equals(root.get("schemaVersion"))
                || !(root.get("releases") instanceof JSONArray)) {
            throw new IllegalArgumentException("更新清单格式不匹配");
        }
        UpdateManifest best = null;
        for (Object item : root.getJSONArray("releases")) {
            if (!(item instanceof JSONObject)) throw new IllegalArgumentException("更新条目无效");
            JSONObject value = (JSONObject) item;
            if (!"android".equals(value.getString("platform")) || !"arm64-v8a".equals(value.getString("arch"))
                    || !channel.equals(value.getString("channel"))) continue;
            UpdateManifest candidate = parseManifest(value.toJSONString(), channel);
            // Keeps the highest version and breaks a version tie by the larger build; for example,
            // 2.0.0 build 50 replaces 2.0.0 build 48. null is returned when no entry is an
            // upgrade.
            if (candidate.isUpgradeFor(installedBuild, installedVersion)
                    && (best == null || UpdateManifest.compareVersions(candidate.version, best.version) > 0
                    || UpdateManifest.compareVersions(candidate.version, best.version) == 0
                    && candidate.build > best.build)) {
                best = candidate;
            }
        }
        return best;
    }

    public boolean isUpgradeFor(long installedBuild, String installedVersion) {
        // Both conditions must hold: 1.2.0 build 31 upgrades 1.2.0 build 30, but 1.1.9 build 40
        // does not, because its version is lower.
        return compareVersions(version, installedVersion) >= 0 && build > installedBuild;
    }

    public void verifyInstalled(String installedPackage, String expectedPackage, long installedBuild, String installedVersion,
                                long originalBuild) {
        // The installed package must match this release exactly in name, build and version, and
        // its build must exceed the one recorded before installing.
        if (!expectedPackage.equals(installedPackage) || installedBuild != build || !version.equals(installedVersion)
                || build <= originalBuild) {
            throw new IllegalArgumentException("安装包标识或版本不匹配，拒绝降级");
        }
    }
}
