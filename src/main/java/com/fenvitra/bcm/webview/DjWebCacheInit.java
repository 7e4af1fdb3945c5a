/*
 * Keeps a writable copy of the bundled assets folder djAppData in a cache directory and rebuilds
 * it whenever the installed package's lastUpdateTime changes. initWebCache compares that timestamp
 * with the one stored in an updateTime file next to the copy. On a match it returns at once;
 * otherwise it deletes the old copy, copies the assets recursively and then writes the new
 * timestamp. It sets the shared static cacheDir, flagPath and lastUpdateTimeVal, so it must run
 * before delFlag, resaveFlag or any reader of cacheDir. The text and file helpers are also called
 * from DjWebAppInterface.
 */
package com.fenvitra.bcm.webview;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

public class DjWebCacheInit {
    public static String TAG = "DjWebCacheInit";

    /**
     * Absolute path of the djAppData copy; null until initWebCache runs, and set there even when
     * that call later returns false.
     */
    public static String cacheDir = null;
    private static long lastUpdateTimeVal = 0;     // 安装包最后更新时间
    /**
     * Stays null before initWebCache, which makes delFlag and resaveFlag return false.
     */
    private static File flagPath = null;    // 更新标记文件路径
    private DjWebCacheInit() {

    }

    // 获取最后 app 更新时间
    private static long getAppUpdateTime(Context ctx) {
        // Returns 0 when the package lookup fails, and initWebCache treats that 0 as an error.
        PackageManager packageManager = ctx.getPackageManager();
        String packageName = ctx.getPackageName();
        long lastUpdateTime = 0;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            lastUpdateTime = packageInfo.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
        return lastUpdateTime;
    }

    /**
     * Walks the asset paths depth first; an entry counts as a folder only when listing it yields
     * at least one child, and anything else is streamed as a file. The first failing entry aborts
     * with false, leaving whatever was already copied in place.
     */
    public static boolean copyAssetsFolderToTargetDir(Context context, String sourceFolder, File targetDir) {
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }

        try {
            String[] assetsFiles = context.getAssets().list(sourceFolder);
            if (assetsFiles != null) {
                for (String fileName : assetsFiles) {
                    String sourcePath = sourceFolder + File.separator + fileName;
                    boolean isFolder;
                    try {
                        String[] subFiles = context.getAssets().list(sourcePath);
                        isFolder = (subFiles != null && subFiles.length > 0);
                    } catch (IOException e) {
                        isFolder = false;
                    }

                    File target = new File(targetDir, fileName);
                    if (isFolder) {
                        if (!copyAssetsFolderToTargetDir(context, sourcePath, target)) {
                            return false;
                        }
                    } else {
                        if (!copyFileFromAssets(context, sourcePath, target)) {
                            return false;
                        }
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Error copying assets folder: " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Copies in 1024-byte chunks and overwrites any existing target; errors while closing the
     * streams are only logged and do not change the true result.
     */
    private static boolean copyFileFromAssets(Context context, String sourceFile, File targetFile) {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = context.getAssets().open(sourceFile);
            out = new FileOutputStream(targetFile);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } catch (IOException e) {
            Log.e(TAG, "Error copying file from assets: " + e.getMessage());
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Error closing streams: " + e.getMessage());
            }
        }
        return true;
    }

    /**
     * Children are deleted before the folder itself because File.delete refuses non-empty
     * directories; a null or absent path counts as already deleted, and the first failure stops
     * the walk.
     */
    public static boolean deleteDirectory(File directory) {
        if (directory == null || !directory.exists()) {
            return true;
        }

        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!deleteDirectory(file)) {
                        return false;
                    }
                }
            }
        }

        return directory.delete();
    }

    public static boolean saveTextFile(File fp, String text) {
        // Overwrites the file; getBytes uses the platform default charset, which is UTF-8 on
        // Android.
        try (FileOutputStream fos = new FileOutputStream(fp)) {
            fos.write(text.getBytes());
            fos.flush();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Error saving file: " + e.getMessage());
            return false;
        }
    }

    public static String readTextFile(File fp) {
        if (!fp.exists()) {
            return null;
        }
        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader(fp);
            br = new BufferedReader(fr);
            StringBuilder sb = new StringBuilder();
            // The first line goes in bare and each later one gets a \n prefix, so "a\r\nb\n" reads
            // back as "a\nb" with no trailing newline; an empty file gives "".
            String line = br.readLine();
            if (line != null) {
                sb.append(line);
            }
            while (line != null) {
                line = br.readLine();
                if (line != null) {
                    sb.append("\n" + line);
                }
            }
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 删除标记
    public static boolean delFlag() {
        // Removing the flag makes the next initWebCache find no saved time and rebuild the copy.
        if (flagPath == null) {
            return false;
        }
        if (flagPath.exists()) {
            return flagPath.delete();
        }
        return true;
    }

    // 重新保存标记文件
    public static boolean resaveFlag() {
        if (flagPath == null) {
            return false;
        }
        // Writes the timestamp captured by the last initWebCache, so the next init with the same
        // installed package skips the rebuild.
        return saveTextFile(flagPath, "" + lastUpdateTimeVal);
    }


    // 初始化：app 更新时间变化后，把 assets 下的 djAppData 复制到缓存目录
    // @param ctx: 应用上下文
    // @param rootPathName: 存储缓存的根目录
    public static boolean initWebCache(Activity ctx, File rootPathName) {
        lastUpdateTimeVal = getAppUpdateTime(ctx);
        if (lastUpdateTimeVal == 0) {
            Log.e(TAG, "获取app更新时间失败");
            return false;
        }

        File destinationFolder = new File(rootPathName, "djAppData");
        cacheDir = destinationFolder.toString();
        flagPath = new File(rootPathName, "updateTime");
        String savedUpdateTime = readTextFile(flagPath);
        // An empty flag, e.g. from an interrupted write, counts as missing, so the cache is rebuilt.
        if (savedUpdateTime != null && !savedUpdateTime.isEmpty()) {
            long timeVal = 0;
            try {
                // A non-numeric flag is treated as an error: the method returns false without
                // rebuilding.
                timeVal = Long.parseLong(savedUpdateTime);
            } catch (NumberFormatException e) {
                Log.e(TAG, "字符串无法转换为 long 类型: " + e.getMessage());
                return false;
            }
            if (timeVal == lastUpdateTimeVal) {
                return true;
            }
        }

        // The old copy is removed first so that files dropped from the assets do not linger. For
        // example, stored "5" and installed 7 lead to delete, copy, then write "7".
        if (!deleteDirectory(destinationFolder)) {
            return false;
        }

        if (!copyAssetsFolderToTargetDir(ctx, "djAppData", destinationFolder)) {
            return false;
        }

        // The flag is written only after the copy succeeds, so a run cut off earlier leaves a
        // missing or stale flag and the next launch rebuilds.
        if (!saveTextFile(flagPath, "" + lastUpdateTimeVal)) {
            return false;
        }

        return true;
    }
}
