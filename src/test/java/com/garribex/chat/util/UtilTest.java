/*
 * Runs several app utilities under Robolectric and checks the results. One test decides which URLs
 * get a bearer Authorization header once a token is saved. Another checks which config URLs
 * ensureConfigUrl returns unchanged and which fall back to ConfigUrlUtil.configUrl. Others cover
 * per-user detection of newly added phone contacts through a fake contacts provider, permission
 * messages with result dispatch and settings intents, and whether a new toast cancels the previous
 * one. The tests share the Robolectric application and the static rows of PhoneContacts.
 */
package com.garribex.chat.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.widget.Toast;

import com.garribex.chat.R;
import com.garribex.chat.bean.Contacts;
import com.garribex.chat.bean.UserStatus;
import com.garribex.chat.ui.base.AccountUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import java.util.*;

import app.toast.ToastExtensionsKt;
import app.toast.ToastManager;

/** Media auth headers, config URL check, new contacts, permissions and toasts. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each rejected variant in the header test comes from this URL by a single replace, so it
     * differs in one respect only.
     */
    private static final String MEDIA = "https://www.messenger.example/media/read/0123456789abcdef0123456789abcdef/main";

    /** The phone's contacts: rows of display name and number. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Static so the test can change what the provider returns between queries without a handle
         * on the instance Robolectric creates; nothing resets it, so the contacts test clears it
         * first.
         */
        static final List<String[]> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        /**
         * Selection, arguments and order are ignored and every row is returned. Each row must have
         * as many values as the projection has columns, or MatrixCursor.addRow throws.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] row : rows) cursor.addRow(row);
            return cursor;
        }

        /**
         * Writes and type lookups are no-ops; only query is exercised.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void authHeadersOnlyForMediaUrlsWithToken() {
        // Until a user status is saved, even a matching media URL gets an empty map.
        assertTrue("nobody signed in", AuthHeaderUtil.buildAuthHeaders(MEDIA).isEmpty());
        UserStatus status = new UserStatus();
        status.accessToken = "tok";
        AccountUtil.saveUserStatus(app, status);
        assertEquals(Collections.singletonMap("Authorization", "Bearer tok"), AuthHeaderUtil.buildAuthHeaders(MEDIA));
        // An explicit default port 443 and the final segment "thumb" are still accepted.
        assertEquals(Collections.singletonMap("Authorization", "Bearer tok"),
                AuthHeaderUtil.buildAuthHeaders(MEDIA.replace("example/", "example:443/").replace("main", "thumb")));
        // None of these gets a header: a query string, plain http, a final segment other than main
        // or thumb, uppercase hex in the path, another host, and null (which must not throw).
        for (String url : new String[]{MEDIA + "?x=1", MEDIA.replace("https", "http"), MEDIA.replace("main", "big"),
                MEDIA.replace("0123", "ABCD"), "https://www.other.example/media/read/x/main", null}) {
            assertTrue(url, AuthHeaderUtil.buildAuthHeaders(url).isEmpty());
        }
    }

    @Test
    public void configUrlCheck() {
        // An accepted URL comes back exactly as passed, including its upper case and its explicit
        // 443.
        assertEquals("HTTPS://WWW.Messenger.example:443/config",
                ConfigUrlUtil.ensureConfigUrl("HTTPS://WWW.Messenger.example:443/config"));
        for (String url : new String[]{"https://www.messenger.example/config?x=1", "https://u@www.messenger.example/config",
                "https://www.messenger.example/config/", "https://www.messenger.example:8443/config", "bad url", null}) {
            // Rejected inputs: a query, user info, a trailing slash, another port, unparseable
            // text and null; String.valueOf keeps the message non-null for null.
            assertEquals(String.valueOf(url), ConfigUrlUtil.configUrl, ConfigUrlUtil.ensureConfigUrl(url));
        }
    }

    private static String numbers(List<Contacts> contacts) {
        List<String> list = new ArrayList<>();
        // Sorting the "name:phone" strings makes the assertion independent of the row order the
        // provider returns.
        for (Contacts c : contacts) list.add(c.getName() + ":" + c.getTelephone());
        Collections.sort(list);
        return list.toString();
    }

    @Test
    public void newContactsAreReportedOncePerUser() {
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        PhoneContacts.rows.clear();
        PhoneContacts.rows.addAll(Arrays.asList(new String[]{"张三", "138 0000-1111"}, new String[]{"李四", "+86 139 0000 2222"}));
        // Numbers are normalised: "138 0000-1111" loses its space and hyphen and gets 86 prefixed,
        // giving 8613800001111, while "+86 139 0000 2222" drops the plus and spaces.
        assertEquals("[张三:8613800001111, 李四:8613900002222]", numbers(ContactsUtil.findNewContacts(app, "7")));
        // The first call stored a snapshot for user "7", so the same rows are no longer new.
        assertEquals("[]", numbers(ContactsUtil.findNewContacts(app, "7")));
        PhoneContacts.rows.add(new String[]{"王五", "13700003333"});
        assertEquals("[王五:8613700003333]", numbers(ContactsUtil.findNewContacts(app, "7")));
        // Snapshots are kept per user id, so user "8" sees all three rows as new.
        assertEquals("another user has no snapshot yet", 3, ContactsUtil.findNewContacts(app, "8").size());
        ContactsUtil.clearLocalContacts(app, "7");
        assertEquals(3, ContactsUtil.findNewContacts(app, "7").size());
    }

    @Test
    public void permissionTipsDispatchAndSettings() {
        // One header line, then one line per group in the order location, storage, camera; the two
        // location permissions give one line, so do the two storage ones, and the unknown
        // permission adds nothing.
        assertEquals(app.getString(R.string.tip_permission_header) + "\n" + app.getString(R.string.tip_permission_location)
                        + "\n" + app.getString(R.string.tip_permission_storage) + "\n" + app.getString(R.string.tip_permission_camera),
                PermissionUtil.getPermissionMessage(app, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA, "unknown.PERMISSION"));

        List<String> calls = new ArrayList<>();
        PermissionUtil.PermissionCallback callback = new PermissionUtil.PermissionCallback() {
            @Override public void onGranted(int code, List<String> permissions, boolean isAll) { calls.add("granted " + code + permissions + isAll); }
            @Override public void onDenied(int code, List<String> permissions, boolean isAll) { calls.add("denied " + code + permissions + isAll); }
        };
        // 0 is granted and -1 is denied: the mixed result calls onGranted with [a, c] and then
        // onDenied with [b], both with isAll false.
        PermissionUtil.dispatchResult(3, new String[]{"a", "b", "c"}, new int[]{0, -1, 0}, callback);
        // When every permission is denied, isAll is true and onGranted is not called.
        PermissionUtil.dispatchResult(4, new String[]{"a"}, new int[]{-1}, callback);
        assertEquals(Arrays.asList("granted 3[a, c]false", "denied 3[b]false", "denied 4[a]true"), calls);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric grants no camera permission here, so the check fails, shows a toast and
        // opens the app's details settings for a result.
        assertFalse(PermissionUtil.checkCameraPermissions(activity));
        assertEquals(app.getString(R.string.please_turn_on_camera_and_storage_permissions), ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.garribex.chat", settings.getDataString());

        PermissionUtil.openAppSettings(activity);
        assertEquals(Uri.fromParts("package", "com.garribex.chat", null), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void toastManagerReplacesAndExtensionAdds() {
        ToastManager.INSTANCE.showToast(app, "一");
        Toast first = ShadowToast.getLatestToast();
        ToastUtil.showToast("二");
        assertEquals("二", ShadowToast.getTextOfLatestToast());
        // ToastManager and ToastUtil share one current toast, so showing "二" cancels "一".
        assertTrue(shadowOf(first).isCancelled());
        Toast second = ShadowToast.getLatestToast();
        ToastExtensionsKt.showToast(app, "三");
        assertEquals("三", ShadowToast.getTextOfLatestToast());
        // The Kotlin extension shows its toast without cancelling the shared one; all three were
        // shown.
        assertFalse(shadowOf(second).isCancelled());
        assertEquals(3, ShadowToast.shownToastCount());
    }
}
