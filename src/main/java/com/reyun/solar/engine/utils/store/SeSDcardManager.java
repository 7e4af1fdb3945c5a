/*
 * Stores small SDK payloads as files in a public external-storage folder named after the app's
 * package. Callers get one shared instance through getInstance. Every read, write and existence
 * check builds its path from getSeFileDir. Each path first checks that the storage is mounted and
 * otherwise logs and fails. saveToCache and writeEditString overwrite the single SE_EDITING file,
 * and readEditString reads it back as one line. readApps and writeFileAppend work on line-based
 * files that callers name.
 */
package com.reyun.solar.engine.utils.store;

import android.content.Context;
import android.os.Environment;

import com.reyun.solar.engine.Global;
import com.reyun.solar.engine.utils.Objects;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 持久化数据管理类
 */
public class SeSDcardManager {
    private static final String TAG = "SELog.SeSDcardManager";

    /**
     * Lazily created singleton; the context from the first getInstance call is kept and later
     * arguments are ignored.
     */
    private static SeSDcardManager instance;
    private Context mContext;

    private SeSDcardManager(Context context){
        mContext = context;
    }

    public static SeSDcardManager getInstance(Context context) {
        if(instance == null)
            instance = new SeSDcardManager(context);
        return instance;
    }

    private String getSeFileDir(){
        if(hasSdcard()){
            // The folder name is the package name with its dots removed, e.g. "com.foo.app"
            // becomes "comfooapp". The name comes from the Global context, not mContext.
            File file = Environment.getExternalStoragePublicDirectory(OsUtil.getPackageName(Global.getInstance().getContext()).replace(".",""));
            if(!file.exists()){
                file.mkdirs();
            }
            return file.getAbsolutePath();
        }
        return null;
    }

    /***
     * 描述：读取缓存事件
     */
    public String readEditString(){
            String filePath = getSeFileDir() + "/" + "SE_EDITING";
            String editingEventStr = readFile(filePath);
            // Newlines are stripped so the stored event reads as a single line. No content, as
            // judged by Objects.isEmpty, becomes "".
            return !Objects.isEmpty(editingEventStr) ? editingEventStr.replace("\n", "") : "";
    }

    /***
     * 描述：文件是否写入成功
     */
    public boolean writeEditString(String editingEventStr){
        String filePath = getSeFileDir() + "/" + "SE_EDITING";
        return writeFile(filePath, editingEventStr);
    }

    /***
     * 描述：判定文件是否存在
     */
    public boolean existFile(String fileName){
        // Builds the path the same way as the other methods, so the check looks in the same folder
        // they write to.
        String seFileDir = getSeFileDir();
        File file = new File(seFileDir+"/"+fileName);
        return file.exists();
    }

    /***
     * 描述：读取指定文件全部内容(一行，short)
     */
    private String readFile(String path){
        String content = null;
        if(hasSdcard()){
            File file = new File(path);
            if (!file.exists())
                return null;
            try (FileInputStream f = new FileInputStream(file)) {
                // The whole file must fit in one read of up to 1024 bytes.
                byte[] buf = new byte[1024];
                int len = f.read(buf,0,buf.length);
                // Content is accepted only if something was read and nothing is left. For a
                // 1500-byte file, len is 1024 and 476 bytes remain, so the method returns null. An
                // empty file gives len -1 and also null.
                if(len>0 && f.available()<=0) {
                    // Decoded with the platform default charset, matching how writeFile encodes.
                    content = new String(buf, 0, len);
                }
                else
                {
                    //过长等异常，记录日志
                    Global.getInstance().getLogger().logDebug(TAG,"Either file (" +path +") is too long or it is corrupted.");
                    return null;
                }
            }
            catch(IOException ioe) {
                // After an I/O error, content is still null, so the method returns null.
                Global.getInstance().getLogger().logError(new Exception("Fails to read file: " +path));
            }
        }
        else
        {
            Global.getInstance().getLogger().logError(new Exception("读存储卡失败 存储卡挂载状态 " + SeSDcardManager.getInstance(mContext).hasSdcard()));
            return null;
        }
        return content;

    }

    /***
     * 描述：读取文件内容到数组中
     */
    public ArrayList<String> readApps(String fileName){
        ArrayList<String> content = null;
        if(hasSdcard()){
            try {
                File file = new File(getInstance(mContext).getSeFileDir()+"/"+fileName);
                if (!file.exists())
                    return null;
                // The list is created before reading, so an I/O error partway returns only the
                // lines read so far. A missing file returns null instead.
                content = new ArrayList<String>();
                try (BufferedReader bf = new BufferedReader(new InputStreamReader(new FileInputStream(file),"utf8"))) {
                    String line = "";
                    // readLine drops line terminators, so each list entry is one line of the UTF-8
                    // file without its newline.
                    while ((line = bf.readLine()) != null){
                        content.add(line);
                    }
                }

            }
            catch(IOException ioe) {
                Global.getInstance().getLogger().logError(new Exception("Fails to read file: " +fileName));
            }
        }
        else
        {
            Global.getInstance().getLogger().logError(new Exception("读存储卡失败 存储卡挂载状态 " + SeSDcardManager.getInstance(mContext).hasSdcard()));
            return null;
        }
        return content;

    }


    /***
     * 描述：重写覆盖原有内容
     */
    private boolean writeFile(String path,String content){
        if(hasSdcard()){
            File file = new File(path);
            try {
                if (!file.exists())
                    file.createNewFile();

                // Opening without append truncates the file, so the new content replaces the old.
                try (FileOutputStream fop = new FileOutputStream(file)) {
                    fop.write(content.getBytes());
                }
            }
            catch(IOException ioe) {
                //写文件错误（不影响正常的业务，不抛exception)
                Global.getInstance().getLogger().logWarn(TAG,"Failed to read configuration information (does not affect main business)");
                // On failure the partly written file is deleted, so a later readFile finds no file
                // rather than a fragment.
                file.delete();
                return false;
            }
        }
        else
        {
            Global.getInstance().getLogger().logError(new Exception("写SDCARD文件失败！SDCARD 挂载状态 " + SeSDcardManager.getInstance(mContext).hasSdcard()));
            return false;
        }
        return true;
    }
    /***
     * 描述：追加写文件
     */
    public boolean writeFileAppend(String fileName,String content){
        if(hasSdcard()){
            File file = new File(getSeFileDir()+"/"+fileName);
            if(!file.exists()){
                try {
                    // A failed create is only logged. Opening the stream below in append mode
                    // creates the file anyway.
                    file.createNewFile();
                } catch (IOException e) {
                    Global.getInstance().getLogger().logError(e);
                }
            }

            // Opened in append mode, so content is added after the existing bytes. No separator is
            // added, so callers must supply their own newline to keep readApps line-based.
            try (BufferedWriter bfw = new BufferedWriter( new OutputStreamWriter(new FileOutputStream(file,true),"utf8"))) {
                bfw.write(content);
                return true;
            }
            catch(IOException e) {
                Global.getInstance().getLogger().logError(e);
                return false;
            }
        }
        else
        {
            Global.getInstance().getLogger().logError(new Exception("写SDCARD文件失败！SDCARD 挂载状态 " + SeSDcardManager.getInstance(mContext).hasSdcard()));
            return false;
        }
    }

    /***
     * 描述：判断是否存在sd卡
     */
    public boolean hasSdcard(){
        String state = Environment.getExternalStorageState();
        // Only a read-write mount counts, so a read-only mount is treated as having no storage.
        if(state.equals(Environment.MEDIA_MOUNTED)){
            return true;
        }else{
            return false;
        }
    }

    /***
     * 描述：获取sd卡路径
     */
    public String getSDPath(){
        File sdDir = null;
        // Uses the same mounted-state test as hasSdcard. It returns the external storage root, not
        // the SDK folder from getSeFileDir.
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if(sdCardExist){
            sdDir = Environment.getExternalStorageDirectory();
            return sdDir.getAbsolutePath();
        }
        return null;
    }


    public void saveToCache(JSONObject dataJson) {
        // Overwrites SE_EDITING with the serialized JSON and ignores whether the write succeeded.
        writeEditString(dataJson.toString());
    }
}
