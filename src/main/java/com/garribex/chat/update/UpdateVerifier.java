/*
 * Checks a downloaded APK again just before install and throws on the first mismatch. It re-reads
 * the file to confirm its length and SHA-256 against the manifest, then requires native libraries
 * only under lib/arm64-v8a/, with at least one present. Next it passes the archive's package name
 * and versions, with the installed version code, to the manifest's checks. Finally it requires the
 * archive's signer set to equal both the installed app's set and the manifest's single signer.
 */
package com.garribex.chat.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class UpdateVerifier {
    /** Verifies a downloaded update package before installation. */
    public static void verifyUpdatePackage(Context context, File apk, UpdateManifest manifest)
            throws Exception {
        // The file is hashed again from disk, since it may have changed after download.
        if (apk == null || apk.length() != manifest.size) throw new SecurityException("更新文件长度已改变");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(apk)) {
            byte[] buffer = new byte[32768];
            for (int read; (read = input.read(buffer)) != -1; )
                digest.update(buffer, 0, read);
        }
        StringBuilder hex = new StringBuilder();
        for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        if (!manifest.sha256.equals(hex.toString()))
            throw new SecurityException("安装前更新散列校验失败");

        // An entry such as lib/armeabi-v7a/libx.so fails at once, and an APK with no .so files
        // fails after the loop.
        boolean arm64 = false;
        try (ZipFile zip = new ZipFile(apk)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                if (name.startsWith("lib/") && name.endsWith(".so")) {
                    if (!name.startsWith("lib/arm64-v8a/"))
                        throw new SecurityException("安装包架构不匹配");
                    arm64 = true;
                }
            }
        }
        if (!arm64) throw new SecurityException("未找到ARM64安装包");

        PackageManager manager = context.getPackageManager();
        // GET_SIGNATURES fills the signatures arrays that are compared below.
        PackageInfo installedPackage = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        PackageInfo archivePackage = manager.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // A null result means the archive could not be parsed.
        if (archivePackage == null) throw new SecurityException("无法解析安装包或签名");
        manifest.verifyInstalled(archivePackage.packageName, context.getPackageName(),
                archivePackage.versionCode, archivePackage.versionName, installedPackage.versionCode);
        if (!manifest.isUpgradeFor(installedPackage.versionCode, installedPackage.versionName))
            throw new SecurityException("拒绝低语义版本更新");
        Set<String> installedSigners = hashes(installedPackage.signatures);
        Set<String> archiveSigners = hashes(archivePackage.signatures);
        // Both sets must be equal and also consist of exactly manifest.signerSha256, so two
        // matching signers still fail.
        if (!installedSigners.equals(archiveSigners) ||
                !installedSigners.equals(Collections.singleton(manifest.signerSha256)))
            throw new SecurityException("更新发布者与当前应用不一致");
    }

    /**
     * Returns the lowercase hex SHA-256 of each signature's bytes, collapses duplicates, and
     * throws on a null or empty array.
     */
    private static Set<String> hashes(Signature[] signatures) throws Exception {
        if (signatures == null || signatures.length == 0) throw new SecurityException("无法读取发布者签名");
        Set<String> result = new HashSet<>();
        for (Signature signature : signatures) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            StringBuilder hex = new StringBuilder();
            for (byte value : digest.digest(signature.toByteArray()))
                hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            result.add(hex.toString());
        }
        return result;
    }
}
