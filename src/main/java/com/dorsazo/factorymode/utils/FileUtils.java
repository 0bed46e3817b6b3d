/*
 * Static helpers for a file browser: they classify paths by extension into the TYPE_ codes, build
 * FileEntity lists for one folder, hand files to other apps through ACTION_VIEW intents, show a
 * one-button dialog, and look up storage volume paths and descriptions. getFileType is the shared
 * classifier. Both list builders call it for each entry: one keeps directories, videos and
 * pictures, the other only videos and pictures. Volume lookups call the hidden
 * StorageVolume.getPath through reflection, so a lookup failure ends the scan and returns whatever
 * was gathered up to then.
 */
package com.dorsazo.factorymode.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.dorsazo.factorymode.custom.FileEntity;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

    /**
     * Log tag used by every log call in this class.
     */
    public static final String TAG = "SDX";

    /**
     * Type codes stored in FileEntity: getFileType yields 1 to 6 or -1, and initFileList assigns
     * TYPE_DIR to directories.
     */
    public static final int TYPE_DIR = 0;
    public static final int TYPE_MUSIC = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_PIC = 3;
    public static final int TYPE_APK = 4;
    public static final int TYPE_ZIP = 5;
    public static final int TYPE_DOC = 6;
    public static final int TYPE_OTHER = 7;
    public static final int TYPE_ROOT = 8;

    //check file type
    public static int getFileType(String file) {
        // Tests the lower-cased path's suffix against fixed extension groups in order, and the
        // first group that matches wins. For example, "Clip.MKV" becomes "clip.mkv" and returns
        // TYPE_VIDEO, and "a.tar.gz" ends in ".gz" and returns TYPE_ZIP. A null argument throws
        // NullPointerException.
        String path = file.toLowerCase();

        if (path.endsWith(".doc") || path.endsWith(".docx") || path.endsWith(".xls")
                || path.endsWith(".xlsx") || path.endsWith(".ppt") || path.endsWith(".pptx")) {
            return TYPE_DOC;
        } else if (path.endsWith(".apk")) {
            return TYPE_APK;
        } else if (path.endsWith(".zip") || path.endsWith(".rar") || path.endsWith(".tar") || path.endsWith(".gz")) {
            return TYPE_ZIP;
        } else if (path.endsWith(".mp3") || path.endsWith(".ape") || path.endsWith(".flac")
                || path.endsWith(".m4a") || path.endsWith(".wav") || path.endsWith(".aac")) {
            return TYPE_MUSIC;
        } else if (path.endsWith(".mp4") || path.endsWith(".mkv") || path.endsWith(".avi") || path.endsWith(".rmvb")
                || path.endsWith(".rm") || path.endsWith(".mov") || path.endsWith(".mpeg")) {
            return TYPE_VIDEO;
        } else if (path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".bmp") || path.endsWith(".gif")) {
            return TYPE_PIC;
        }

        // No match, including a name with no extension, gives -1, which equals none of the TYPE_
        // constants.
        return -1;
    }

    /**
     * Lists one directory level, with no recursion, in the order File.listFiles gives. Each kept
     * entry becomes a FileEntity with two empty string fields, and other entries are dropped.
     * Returns null when listFiles does, for example when folderPath is not a readable directory,
     * so callers must tell null apart from an empty folder.
     */
    public static List<FileEntity> initFileList(Context context,String folderPath,String rootPath) {
        List<FileEntity> fileList = new ArrayList<FileEntity>();

        File currentPath = new File(folderPath);
        File[] files = currentPath.listFiles();

        if (files == null) {
            return null;
        }
        FileEntity myFile;
        for (File file : files) {
            // Skips names that start with a dot, such as ".thumbnails".
            if (!file.getName().substring(0, 1).equals(".")) {
                int type;
                if (file.isDirectory()) {
                    type = TYPE_DIR;
                    myFile = new FileEntity(file.getName(), file.getPath(), type, "", "");
                    fileList.add(myFile);
                }else if (FileUtils.getFileType(file.getPath()) == FileUtils.TYPE_VIDEO) {
                    type = TYPE_VIDEO;
                    myFile = new FileEntity(file.getName(), file.getPath(), type, "", "");
                    fileList.add(myFile);
                } else if (FileUtils.getFileType(file.getPath()) == FileUtils.TYPE_PIC) {
                    type = TYPE_PIC;
                    myFile = new FileEntity(file.getName(), file.getPath(), type, "", "");
                    fileList.add(myFile);

                }

            }

        }
        return fileList;
    }

    /**
     * Does the same scan for a playlist, except that directories are ignored and dot-named files
     * are not filtered, so ".x.mp4" is included. Returns null when the folder cannot be listed.
     */
    public static List<FileEntity> initPlayerList(Context context,String folderPath,String rootPath) {
        List<FileEntity> fileList = new ArrayList<FileEntity>();

	Log.d(TAG,"=====initPlayerList====="+folderPath);
        File currentPath = new File(folderPath);
        File[] files = currentPath.listFiles();

        if (files == null) {
            return null;
        }
        FileEntity myFile;
        for (File file : files) {
            int type;
            if (FileUtils.getFileType(file.getPath()) == FileUtils.TYPE_VIDEO) {
                type = TYPE_VIDEO;
                myFile = new FileEntity(file.getName(), file.getPath(), type, "", "");
                fileList.add(myFile);
            } else if (FileUtils.getFileType(file.getPath()) == FileUtils.TYPE_PIC) {
                type = TYPE_PIC;
                myFile = new FileEntity(file.getName(), file.getPath(), type, "", "");
                fileList.add(myFile);
            }

        }
        return fileList;
    }

    public static void installAPK(Context context, String path) {
        if (context == null || TextUtils.isEmpty(path)) {
            Log.e(TAG, "installAPK installation failed");
            return;
        }
        File filePath = new File(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 参数1 上下文, 参数2 Provider主机地址 和配置文件中保持一致   参数3  共享的文件
            Uri apkUri = FileProvider.getUriForFile(context, "com.dorsazo.factorymode.fileprovider", filePath);
            //设置临时的权限，这权限是只读的
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            //在新的栈中启动activity
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            // Before N a plain file URI is accepted, and the new-task flag lets a non-Activity
            // context start the installer.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(filePath),
                    "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
    }

    /**
     * Asks another app to play a local file, always declaring the type audio/mp3 whatever the
     * extension. No new-task flag is added, so the context should be an Activity. Failures such as
     * a null path, no matching app, or a refused file URI are caught and only logged.
     */
    public static void audioPlay(Context context, String audioPath) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            File file = new File(audioPath);
            Uri audioUri = Uri.fromFile(file);
            String type = "audio/mp3";
/*设置intent的data和Type属性。*/
            intent.setDataAndType(audioUri, type);
/*跳转*/
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "audioPlay:" + e.getMessage());
        }
    }

    /**
     * Follows the same pattern as audioPlay for a text/plain viewer, but adds the new-task flag so
     * any context can start it. Errors are logged and swallowed.
     */
    public static void openText(Context context, String textPath) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Uri uri = Uri.fromFile(new File(textPath));
            intent.setDataAndType(uri, "text/plain");
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "openText:" + e.getMessage());
        }
    }

    /**
     * Builds and shows a dialog whose single positive button only closes it. Call it on the UI
     * thread with a context that can show windows, usually an Activity.
     */
    public static void showDialog(Context context, String title, String message, String functionButton) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButton(functionButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                dialogInterface.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Returns each storage volume's path as a raw List of Strings, in the order StorageManager
     * reports the volumes. getStorageVolumes needs API 24. getPath is looked up and invoked
     * reflectively; if that fails, the exception is logged and the paths collected so far are
     * returned, possibly none.
     */
    public static List getExternalPath(Context context, String ep) {

        List data = new ArrayList();
        //获取系统服务
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        List<StorageVolume> storageVolumes = storageManager.getStorageVolumes();

        try {
            //反射调用方法和属性
            Class<?> storageVolumeClass = Class.forName("android.os.storage.StorageVolume");
            Method getPath = storageVolumeClass.getMethod("getPath");
            Method isRemovable = storageVolumeClass.getMethod("isRemovable");
            //遍历循环
            for (int i = 0; i < storageVolumes.size(); i++) {
                //获取storageVolume对象
                StorageVolume storageVolume = storageVolumes.get(i);

                //调用方法和属性获取值
                String storagePath = (String) getPath.invoke(storageVolume);
                Boolean removable = (Boolean) isRemovable.invoke(storageVolume);
                String description = storageVolume.getDescription(context);

                // Only the path is kept; the description goes to the log alone.
                data.add(storagePath);
                Log.d(TAG, "getExternalPath=" + i + " ,storagePath=" + storagePath+ " ,description=" + description);
            }
        } catch (Exception e) {
            Log.d(TAG, "getExternalPath:" + e);
        }
        return data;
    }
    /**
     * Returns the description of the volume whose path equals the given path. If several match,
     * the last one wins. If none matches, or the reflective lookup fails, the result is "".
     */
    public static String getExternalName(Context context, String path) {

        List data = new ArrayList();
        String name = "";
        //获取系统服务
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        List<StorageVolume> storageVolumes = storageManager.getStorageVolumes();

        try {
            //反射调用方法和属性
            Class<?> storageVolumeClass = Class.forName("android.os.storage.StorageVolume");
            Method getPath = storageVolumeClass.getMethod("getPath");
            //遍历循环
            for (int i = 0; i < storageVolumes.size(); i++) {
                //获取storageVolume对象
                StorageVolume storageVolume = storageVolumes.get(i);

                //调用方法和属性获取值
                String storagePath = (String) getPath.invoke(storageVolume);
                String description = storageVolume.getDescription(context);
                // Paths must match exactly: "/storage/x" does not match "/storage/x/". A null path
                // with a non-null volume path throws inside the loop, so the catch returns the
                // name found so far.
                if (storagePath == path || path.equals(storagePath)) {
                	name = description;
                }

                data.add(storagePath);
                Log.d(TAG, "getExternalName  getExternalPath=" + i + " ,storagePath=" + storagePath+ " ,description=" + description);
            }
        } catch (Exception e) {
            Log.d(TAG, "getExternalPath:" + e);
        }
        return name;
    }
}
