/*
 * Keeps a simple key-value store where each file path holds one JSON object whose keys map to
 * string values, plus helpers that read and write text and Base64 file contents. SetStorageItem,
 * GetStorageItem and GetStorageKeys all go through _LoadDoc, which serves the document from the
 * mStorage cache or parses the file and caches it. When the file is missing, empty or not a JSON
 * object, _RetryLoadDoc renames the ".bak" copy back into place and loads it once more with retry
 * turned off. Each changed document is written whole after the current file is renamed to ".bak".
 * The cache is only added to, never cleared, so a file changed by other means after its first load
 * is not re-read.
 */
package com.fenvitra.bcm;

import android.app.Activity;

import com.fenvitra.platform.alipay.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*简单存储*/
public class DjStorage implements IDjSdkBase {

    /**
     * Created lazily by the first getInstance call and then reused.
     */
    private static DjStorage msInstance;
    private Activity mMainActivity = null;
    /**
     * Maps each path to its parsed document; SetStorageItem edits these same objects in place, so
     * the cache matches what was last written.
     */
    private HashMap<String, JSONObject> mStorage = new HashMap<String, JSONObject>();

    public static DjStorage getInstance() {
        if (msInstance == null) {
            msInstance = new DjStorage();
        }
        return msInstance;
    }

    private DjStorage() {
    }

    @Override
    public void initSdk(Activity mainActivity, IOnInitSdkCallback onInitSdkCallback) {
        //存储功能总是可用的，直接返回成功
        mMainActivity = mainActivity;
        onInitSdkCallback.onSuccess();
    }


    /**
     * Replaces any existing file with the content as UTF-8 and returns true once write returns
     * without an IOException; a failure while closing is only printed and does not change the
     * result.
     */
    public boolean SaveTextFile(String path, final StringBuilder content) {
        FileOutputStream outputStream = null;
        OutputStreamWriter outputStreamWriter = null;
        boolean bRet = false;

        try {
            outputStream = new FileOutputStream(path);
            outputStreamWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
            outputStreamWriter.write(content.toString());
            bRet = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the writer flushes its buffered characters into outputStream, so it must
            // close before the stream it wraps.
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return bRet;
    }

    /**
     * Reads the file line by line as UTF-8 and appends "\n" after every line, so "a\r\nb" comes
     * back as "a\nb\n". Returns null for a missing or empty file. If reading fails partway, the
     * lines read so far are returned.
     */
    public String LoadTextFile(String path) {
        BufferedReader bufferedReader = null;
        InputStreamReader inputStreamReader = null;
        FileInputStream fileInputStream = null;
        String sLine;
        StringBuilder stringBuilder = null;
        try {
            File fileToLoad = new File(path);
            if (!fileToLoad.exists()) {
                return null;
            }
            fileInputStream = new FileInputStream(fileToLoad);
            inputStreamReader = new InputStreamReader(fileInputStream, StandardCharsets.UTF_8);
            bufferedReader = new BufferedReader(inputStreamReader);
            sLine = bufferedReader.readLine();
            while (sLine != null) {
                // The builder is created only on the first line, which is why an empty file gives
                // null rather than "".
                if (stringBuilder == null) {
                    stringBuilder = new StringBuilder();
                }
                stringBuilder.append(sLine).append("\n");
                sLine = bufferedReader.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return stringBuilder != null ? stringBuilder.toString() : null;
    }

    /**
     * Restores the backup that SetStorageItem makes by renaming path + ".bak" to path. It then
     * loads with bCanRetry false so a bad backup cannot start another retry. With no backup, an
     * empty document is cached for the path.
     */
    private JSONObject _RetryLoadDoc(String szPath) {
        if (RenameFile(szPath + ".bak", szPath)) {
            return _LoadDoc(szPath, false);
        }

        JSONObject jo = new JSONObject();
        mStorage.put(szPath, jo);
        return jo;
    }

    /**
     * Example: "a.json" is empty and "a.json.bak" holds {"k":"v"}. The first call sees the empty
     * text and calls _RetryLoadDoc. The rename succeeds and the second call parses {"k":"v"}. If
     * the backup were also empty, the second call would fall back to "{}".
     */
    private JSONObject _LoadDoc(String szPath, boolean bCanRetry) {
        JSONObject jo = null;

        if (mStorage.containsKey(szPath)) {
            jo = mStorage.get(szPath);
        } else {
            String sContentStr = LoadTextFile(szPath);
            if (sContentStr == null || sContentStr.equals("")) {
                if (bCanRetry) {
                    return _RetryLoadDoc(szPath);
                } else {
                    sContentStr = "{}";
                }
            }

            try {
                // A JSONException here means the text is not a JSON object; jo stays null and the
                // branch below handles that.
                jo = new JSONObject(sContentStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jo == null) {
                if (bCanRetry) {
                    return _RetryLoadDoc(szPath);
                }
                jo = new JSONObject();
            }
            // Once cached, later calls for this path skip the disk, including after a restore.
            mStorage.put(szPath, jo);
        }

        return jo;
    }

    //返回是否重命名成功
    public boolean RenameFile(String old_path, String new_path) {
        // Returns true only when the source exists and renameTo succeeds; the assignment inside
        // the if keeps the result in bRet.
        boolean bRet = false;
        File f = new File(old_path);
        //要先判断源文件存在才能做重命名
        if (f.exists()) {
            File newf = new File(new_path);
            if (bRet = f.renameTo(newf)) {
                return true;
            }
        }

        return bRet;
    }

    /*
     * path相当于表名
     * key相当于记录主键
     * value相当于记录内容
     * */
    public void SetStorageItem(String path, String key, StringBuilder value) {
        // A null value deletes the key. Any other value is stored as its string form.
        JSONObject jo = _LoadDoc(path, true);
        boolean bNeedChangeDoc = false;

        try {
            if (value == null) {
                if (jo.has(key)) {
                    jo.remove(key);
                    bNeedChangeDoc = true;
                }
            } else {
                String newValue = value.toString();
                if (!jo.has(key)) {
                    jo.put(key, newValue);
                    bNeedChangeDoc = true;
                } else {
                    //往已经存在的值再次写入相同内容直接返回，避免频繁写文件
                    if (!newValue.equals(jo.getString(key))) {
                        jo.put(key, newValue);
                        bNeedChangeDoc = true;
                    }
                }
            }
            // The file is written only when the document changed, so deleting a missing key writes
            // nothing.
            if (bNeedChangeDoc) {
                StringBuilder sb = new StringBuilder(jo.toString());
                // The rename leaves the previous contents in ".bak" before the file is rewritten.
                // If the new file later reads as empty or broken, a fresh load falls back to that
                // copy. The results of the rename and the save are not checked, so the caller gets
                // no failure signal.
                RenameFile(path, path + ".bak");/* 先做一个备份  */
                SaveTextFile(path, sb);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /*
     * path相当于表名
     * key相当于记录主键
     * 返回值相当于记录内容
     * */
    public String GetStorageItem(String path, String key) {
        // Wraps the single value in a one-key object, so key "hp" with value "10" returns
        // {"hp":"10"}. A missing key or a JSONException returns "{}".
        String value_str = null;
        JSONObject jo = _LoadDoc(path, true);
        try {
            if (jo.has(key)) {
                JSONObject oneJo;
                oneJo = new JSONObject();
                value_str = jo.getString(key);
                oneJo.put(key, value_str);
                value_str = oneJo.toString();
            } else {
                value_str = "{}";
            }
        } catch (JSONException e) {
            e.printStackTrace();
            value_str = "{}";
        }

        return value_str;
    }

    /**
     * Returns the document's keys as a JSON array string, for example ["hp","name"].
     */
    public String GetStorageKeys(String path) {
        JSONArray names = _LoadDoc(path, true).names();
        //空文档没有键时names()返回null
        return names != null ? names.toString() : "[]";
    }

    /**
     * Returns the file's bytes as Base64, or null when the file can't be read.
     */
    public String LoadBase64FromFile(String RealPath) {
        try {
            // Reads the whole file into memory before encoding. java.nio.file.Files needs Android
            // API level 26 or higher.
            return Base64.encode(java.nio.file.Files.readAllBytes(new File(RealPath).toPath()));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes base64Data with the project's Base64 class and overwrites the file with the bytes.
     * Returns true only when the write finished without an IOException.
     */
    public boolean SaveBase64ToFile(String RealPath, StringBuilder base64Data) {
        FileOutputStream fos = null;
        boolean bRet = false;

        try {
            fos = new FileOutputStream(RealPath);
            fos.write(Base64.decode(base64Data.toString()));
            bRet = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bRet;
    }

}
