/*
 * Stages a hot update of the cached web pages. Files are downloaded and MD5-checked, or written as
 * text, into a staging directory beside DjWebCacheInit.cacheDir, and names are registered to move
 * or delete. applyHotUpdateFile then carries out those moves and deletions in the cache, between
 * removing DjWebCacheInit's flag and saving it again. The two name lists live on the one shared
 * instance, so the push calls must come before the apply call. cleanHotUpdate resets both lists
 * along with the staging directory.
 */
package com.fenvitra.bcm.webview;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

// 热更新：文件先暂存在缓存目录旁的 djHotUpdate，应用时再移入 DjWebCacheInit.cacheDir
// 文件名都是相对页面根目录的路径
public class DjWebCacheMgr {
    public static String TAG = "DjWebCacheMgr";

    /**
     * Made on the first getInstance call; the name lists below live on it until they are cleared.
     */
    private static DjWebCacheMgr msInstance = null;
    private final ArrayList<String> moveFiles = new ArrayList<String>();     // 应用时要移动的文件
    private final ArrayList<String> deleteFiles = new ArrayList<String>();   // 应用后要删除的文件

    private DjWebCacheMgr() {

    }

    public static DjWebCacheMgr getInstance() {
        if (msInstance == null) {
            msInstance = new DjWebCacheMgr();
        }
        return msInstance;
    }

    // 暂存目录，与 djAppData 同级
    private File getHotUpdateDir() {
        // For a cacheDir of .../files/djAppData this gives .../files/djHotUpdate.
        return new File(new File(DjWebCacheInit.cacheDir).getParentFile(), "djHotUpdate");
    }

    // 清理热更新内容
    public boolean cleanHotUpdate() {
        // The lists are emptied too, so a later apply never refers to staged files that were just
        // deleted; the result is that of the directory delete.
        moveFiles.clear();
        deleteFiles.clear();
        return DjWebCacheInit.deleteDirectory(getHotUpdateDir());
    }

    // 下载文件到暂存目录，md5 不符时不保留
    public boolean downloadHotUpdateFile(String url, String filename, String md5) {
        File dir = getHotUpdateDir();
        dir.mkdirs();
        File tmp = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "下载失败: " + url + " http " + conn.getResponseCode());
                return false;
            }
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // A uniquely named temp file in the same directory keeps a partial or wrong download
            // off the target name and lets renameTo move it without copying.
            tmp = File.createTempFile("download", ".tmp", dir);
            try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[8192];
                int read;
                // Hashing the bytes as they are written avoids reading the file a second time.
                while ((read = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                    out.write(buffer, 0, read);
                }
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Two lowercase hex digits per byte, 32 for MD5, so byte 0x0a gives 0a; the
                // compare that follows ignores case.
                hex.append(String.format("%02x", b));
            }
            if (!hex.toString().equalsIgnoreCase(md5)) {
                Log.e(TAG, "md5 不符: " + filename + " " + hex);
                tmp.delete();
                return false;
            }
            File target = new File(dir, filename);
            target.getParentFile().mkdirs();
            // The target's old file or directory is cleared first; if that fails, the rename is
            // not tried and false is returned.
            return DjWebCacheInit.deleteDirectory(target) && tmp.renameTo(target);
        } catch (IOException | NoSuchAlgorithmException e) {
            Log.e(TAG, "下载出错: " + url + " " + e.getMessage());
            if (tmp != null) {
                tmp.delete();
            }
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    // 写入一个热更新用的文本文件
    public boolean saveTextToHotUpdateFile(String filename, String jsonStr) {
        File fp = new File(getHotUpdateDir(), filename);
        fp.getParentFile().mkdirs();
        return DjWebCacheInit.saveTextFile(fp, jsonStr);
    }

    // 登记应用热更新时要移动的文件
    public void pushMoveFileAtApplyHotUpdate(String filename) {
        moveFiles.add(filename);
    }

    // 登记应用热更新后要删除的文件
    public void pushDeleteFileAfterApplyHotUpdate(String filename) {
        deleteFiles.add(filename);
    }

    // 应用热更新：改动缓存期间去掉标记，中断后下次启动会重新复制 assets
    public boolean applyHotUpdateFile() {
        // If the flag cannot be removed, the cache is left untouched.
        if (!DjWebCacheInit.delFlag()) {
            return false;
        }
        File dir = getHotUpdateDir();
        // Moves run in push order and stop at the first failure, which leaves earlier moves done,
        // both lists intact and the flag not saved again.
        for (String filename : moveFiles) {
            File target = new File(DjWebCacheInit.cacheDir, filename);
            target.getParentFile().mkdirs();
            if (!DjWebCacheInit.deleteDirectory(target) || !new File(dir, filename).renameTo(target)) {
                Log.e(TAG, "移动文件失败: " + filename);
                return false;
            }
        }
        // Deletions start only after every move has succeeded.
        for (String filename : deleteFiles) {
            if (!DjWebCacheInit.deleteDirectory(new File(DjWebCacheInit.cacheDir, filename))) {
                Log.e(TAG, "删除文件失败: " + filename);
                return false;
            }
        }
        moveFiles.clear();
        deleteFiles.clear();
        // The result is whether the flag was saved again; the lists were cleared just before, and
        // only on full success.
        return DjWebCacheInit.resaveFlag();
    }
}
