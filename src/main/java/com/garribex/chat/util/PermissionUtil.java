/*
 * Wraps Android runtime permissions: checking grants, requesting only the missing ones, turning
 * the grant results into callbacks, building explanation text, and opening the app's system
 * settings page. requestPermissions starts the system dialog, and the activity's result handler is
 * expected to pass requestCode, permissions and grantResults on to dispatchResult, which splits
 * them into a granted callback and a denied callback. checkCameraPermissions and
 * checkStoragePermissions do not request anything; when a permission is missing, they show a toast
 * and send the user to the settings page with request code 0.
 */
package com.garribex.chat.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garribex.chat.R;
import com.garribex.chat.AppLogger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PermissionUtil {

    /* 检测应用是否具有某些许可 */
    public static boolean hasAllPermissions(@NonNull Activity context, @NonNull String... permissions) {
        // An empty permission list returns true. The first permission that is not granted stops
        // the loop with false.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same check as hasAllPermissions but accepts any Context, so it also works outside an
     * activity.
     */
    public static boolean hasPermissions(@NonNull Context context, @NonNull String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /* 检测拍照权限 */
    public static boolean checkCameraPermissions(Activity context) {
        // 是否有(拍照||存储||读写)权限
        if (!hasAllPermissions(context, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ToastUtil.showToast(context, R.string.please_turn_on_camera_and_storage_permissions);
            openAppSettingsForResult(context, 0);
            return false;
        }
        return true;
    }

    /* 检测存储空间权限 */
    public static boolean checkStoragePermissions(Activity context) {
        // 是否有(存储||读写)权限
        if (!hasAllPermissions(context, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ToastUtil.showToast(context, R.string.please_turn_on_storage_permission);
            openAppSettingsForResult(context, 0);
            return false;
        }
        return true;
    }

    /* 判断是否存在系统不要求显示申请理由的权限 */
    public static boolean shouldShowRationale(@NonNull Activity activity, @NonNull String... permissions) {
        for (String permission : permissions) {
            // Returns true as soon as one permission is one the system would show no rationale
            // for. It returns false only when every permission, or none, is listed.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    /* 筛选出未授权的权限(未授权的才对话框申请) */
    public static List<String> getDeniedPermissions(@NonNull Activity context, @NonNull String... permissions) {
        List<String> deniedList = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                deniedList.add(permission);
            }
        }
        // Returns null rather than an empty list when everything is granted, so callers must
        // null-check, as requestPermissions does.
        if (!deniedList.isEmpty()) {
            return deniedList;
        }
        return null;
    }

    /* 获得权限申请提示列表 */
    public static List<String> getPermissionTips(Context context, String... permissions) {
        // Each tip is added once per listed permission, except that the two location permissions
        // share one tip and the two storage permissions share another. For example, FINE_LOCATION,
        // COARSE_LOCATION and CAMERA give two tips: location, then camera.
        List<String> deniedList = new LinkedList<>();
        boolean isExternalStorageDenied = false;
        boolean isLocationDenied = false;
        for (String permission : permissions) {
            switch (permission) {
                case Manifest.permission.ACCESS_FINE_LOCATION:
                case Manifest.permission.ACCESS_COARSE_LOCATION:
                    if (!isLocationDenied) {
                        deniedList.add(context.getString(R.string.tip_permission_location));
                        isLocationDenied = true;
                    }
                    break;
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    if (!isExternalStorageDenied) {
                        deniedList.add(context.getString(R.string.tip_permission_storage));
                        isExternalStorageDenied = true;
                    }
                    break;
                case Manifest.permission.READ_PHONE_STATE:
                    deniedList.add(context.getString(R.string.tip_permission_phone));
                    break;
                case Manifest.permission.CAMERA:
                    deniedList.add(context.getString(R.string.tip_permission_camera));
                    break;
                case Manifest.permission.RECORD_AUDIO:
                    deniedList.add(context.getString(R.string.tip_permission_voice));
                    break;
                case Manifest.permission.READ_CONTACTS:
                    deniedList.add(context.getString(R.string.tip_permission_contacts));
                    break;
                default:
                    // A permission without a tip is logged and contributes no line to the message.
                    AppLogger.log("权限说明没定义, " + permission);
            }
        }
        return deniedList;
    }

    /* 生成权限申请提示文本 */
    public static String getPermissionMessage(Context context, String... permissions) {
        List<String> tipList = getPermissionTips(context, permissions);
        // The header comes first, then one tip per line. With no known permissions, the result is
        // the header followed by a bare newline.
        return context.getString(R.string.tip_permission_header) + "\n" + TextUtils.join("\n", tipList);
    }

    /* 处理权限申请结果 */
    public static void dispatchResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults, @NonNull PermissionCallback callback) {
        List<String> grantedList = new ArrayList<>();
        List<String> deniedList = new ArrayList<>();

		/* 保存授权状态 */
        for (int index = 0; index < permissions.length; index++) {
            String permission = permissions[index];
            if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                grantedList.add(permission);
            } else {
                deniedList.add(permission);
            }
        }

		/* 分别回调 */
        if (!grantedList.isEmpty()) {
            // isAll is true only when nothing was denied. Granted is reported before denied, and
            // both callbacks can fire for one request. For CAMERA granted and RECORD_AUDIO denied,
            // the calls are onGranted([CAMERA], false) and then onDenied([RECORD_AUDIO], false).
            // Empty arrays trigger neither callback.
            callback.onGranted(requestCode, grantedList, deniedList.isEmpty());
        }
        if (!deniedList.isEmpty()) {
            // isAll here means no permission at all was granted.
            callback.onDenied(requestCode, deniedList, grantedList.isEmpty());
        }
    }

    /* 权限申请回调接口 */
    public interface PermissionCallback {
        void onGranted(int requestCode, List<String> permissions, boolean isAll);

        void onDenied(int requestCode, List<String> permissions, boolean isAll);
    }

    /* 申请权限(status少权限返回false) */
    public static boolean requestPermissions(Activity activity, int requestCode, String... permissions) {
        boolean status = true;
        // Returns true only when everything was already granted. A false result means the dialog
        // was launched for just the missing permissions, and the outcome arrives later through the
        // activity's result callback with the same requestCode.
        if (!hasAllPermissions(activity, permissions)) {
            status = false;
            List<String> deniedList = getDeniedPermissions(activity, permissions);
            if (deniedList != null) {
                ActivityCompat.requestPermissions(activity, deniedList.toArray(new String[deniedList.size()]),
                        requestCode);
            }
        }
        return status;
    }

    /**
     * 打开系统权限设置界面
     */
    public static void openAppSettingsForResult(@NonNull Activity activity, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package" URI with this app's package name makes the details screen open for this
        // app.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        // The settings screen's return arrives through onActivityResult with requestCode; callers
        // typically re-check permissions there, since the user may have changed them.
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 打开系统权限设置界面
     */
    public static void openAppSettings(@NonNull Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        // Started without expecting a result, so nothing notifies the caller when the user comes
        // back from settings.
        context.startActivity(intent);
    }
}
