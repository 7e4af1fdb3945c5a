/*
 * Singleton that copies a local image file into the shared DCIM/Camera album through MediaStore
 * and handles the storage permission that releases before Android 10 need. initSdk stores the
 * activity that every other method uses for its content resolver, permission checks and intents,
 * so it has to run first. requestSaveGalleryPermission keeps one pending callback. It is answered
 * at once on Android 10 and later or when the permission is already granted; otherwise it waits
 * until onSaveGalleryPermissionResp passes on the system's answer.
 */
package com.fenvitra.bcm;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DjSaveGallery implements IDjSdkBase {
    public final static String TAG = "DjSaveGallery";
    private static DjSaveGallery msInstance;

    public interface OnBoolCallback {
        void onCallback(boolean result);
    }

    private Activity mMainActivity = null;
    /**
     * Holds at most one pending permission callback; a new request replaces an unanswered one, and
     * it is cleared as soon as it is invoked.
     */
    private OnBoolCallback onRequestSaveGalleryPermissionCallback = null;

    // 私有化构造
    private DjSaveGallery() {
    }

    public static DjSaveGallery getInstance() {
        if (msInstance == null) {
            msInstance = new DjSaveGallery();
        }
        return msInstance;
    }

    // 接口实现
    @Override
    public void initSdk(Activity activity, IOnInitSdkCallback callback) {
        mMainActivity = activity;

        callback.onSuccess();
    }


    /**
     * 图片保存到系統相册，入参为本地圖片路徑
     *
     * @param imagePath   圖片路徑
     * @param displayName 相册中的圖片名稱，為空時使用源文件名
     * @return true:保存成功；false:保存失敗
     */
    public boolean saveImageToGallery(String imagePath, String displayName) {
        // 参数校验
        File sourceFile = new File(imagePath);
        // A missing source file fails before any MediaStore row is created.
        if (!sourceFile.exists()) {
            return false;
        }
        // Null or empty names fall back to the source file name, so a source named shot.png is
        // stored as shot.png.
        if (displayName == null || displayName.isEmpty()) {
            displayName = sourceFile.getName();
        }
        try {
            ContentResolver resolver = mMainActivity.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName); // 图片名稱
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");

            // From Android 10 the row only names a relative folder and MediaStore chooses the file
            // location; earlier releases need an explicit absolute path in the DATA column, built
            // below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + "Camera");
            } else {
                File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                File albumDir = new File(dcimDir, "Camera");
                if (!albumDir.exists()) {
                    albumDir.mkdirs();
                }
                File imageFile = new File(albumDir, displayName);
                // A name clash is resolved by inserting the current time in milliseconds before
                // the last dot: photo.png becomes photo_<millis>.png, and a name without a dot
                // such as photo becomes photo_<millis>.
                if (imageFile.exists()) {
                    String baseName = displayName;
                    String extension = "";
                    int lastDot = displayName.lastIndexOf(".");
                    if (lastDot != -1) {
                        baseName = displayName.substring(0, lastDot);
                        extension = displayName.substring(lastDot);
                    }
                    displayName = baseName + "_" + System.currentTimeMillis() + extension;
                    imageFile = new File(albumDir, displayName);
                }
                values.put(MediaStore.Images.Media.DATA, imageFile.getAbsolutePath());
            }
            // The insert creates the gallery entry before any bytes are written; the null-stream
            // and I/O-error paths below delete it again so no empty entry is left.
            Uri destinationUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (destinationUri == null) {
                Log.e(TAG, "保存失败: 无法创建 MediaStore 记录");
                return false;
            }
            // try-with-resources skips a null resource, so a null output stream reaches the
            // explicit check below instead of failing at close.
            try (InputStream in = new FileInputStream(sourceFile);
                 OutputStream out = resolver.openOutputStream(destinationUri)) {
                if (out == null) {
                    Log.e(TAG, "Failed to open output stream for URI: " + destinationUri);
                    resolver.delete(destinationUri, null, null);
                    return false;
                }
                // 使用 1KB 的缓冲区逐块复制
                byte[] buffer = new byte[1024];
                int length;
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
                out.flush();

                // 对于 Android 10 (API 29) 以下，额外通知媒体库，以便立即在相册中可见。
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // Reuses the absolute path stored in values, which is only set on the branch
                    // for releases below Android 10.
                    MediaScannerConnection.scanFile(mMainActivity, new String[]{values.getAsString(MediaStore.Images.Media.DATA)}, new String[]{"image/png"}, null);
                }
                Log.d(TAG, "Image saved successfully to: " + destinationUri.toString());
                return true;
            } catch (IOException e) {
                Log.e(TAG, "Error writing image to MediaStore", e);
                resolver.delete(destinationUri, null, null);
                return false;
            }
        } catch (Exception e) {
            // Catches any other exception, such as a SecurityException from the resolver, and
            // reports it as a failed save.
            Log.e(TAG, "General error during saving process", e);
            return false;
        }
    }

    /**
     * 申請保存圖片到系統相冊的權限，這個早期Android版本(<= 28)才需要申請的，高版本(Android 10起)不需要
     *
     * @param callback    權限申請結果回調
     * @param requestCode 權限請求碼
     */
    public void requestSaveGalleryPermission(OnBoolCallback callback, int requestCode) {
        // Stored before branching so that both the immediate answers and a later
        // onSaveGalleryPermissionResp reach the same callback.
        onRequestSaveGalleryPermissionCallback = callback;
        // Below Android 10 with the permission missing, nothing is answered here: the system
        // request goes out with requestCode, and the callback waits for
        // onSaveGalleryPermissionResp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10及以上版本不需要權限
            callSaveGalleryPermissionResp(true);
        } else {
            // Android 9及以下版本需要檢查權限
            if (ContextCompat.checkSelfPermission(mMainActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // 已經有權限了
                callSaveGalleryPermissionResp(true);
            } else {
                // 沒有權限，請求權限
                ActivityCompat.requestPermissions(mMainActivity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * Answers the pending callback once; calls made with nothing pending are ignored.
     */
    public void onSaveGalleryPermissionResp(boolean isSuccess) {
        callSaveGalleryPermissionResp(isSuccess);
    }

    // 回調一次後清除，避免重複回調
    private void callSaveGalleryPermissionResp(boolean bIsSuccess) {
        // Clearing the field before invoking lets the callback start a new request whose callback
        // then survives, and makes repeated responses no-ops.
        OnBoolCallback cCallback = onRequestSaveGalleryPermissionCallback;
        onRequestSaveGalleryPermissionCallback = null;
        if (cCallback != null)
            cCallback.onCallback(bIsSuccess);
    }

    /**
     * Opens the system details page for this app's package, where the user can change its
     * permissions.
     */
    public void openSystemSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", mMainActivity.getPackageName(), null);
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mMainActivity.startActivity(intent);
    }
}
