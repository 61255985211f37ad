/*
 * Walks a directory tree, parses each file whose name ends in .apk with PackageManager, and
 * appends a MyFile holding icon, labels, package, version, path and formatted size to a list that
 * getMyFiles returns. Nothing clears that list, so repeated calls on one instance add to the
 * earlier results.
 */
package com.pelrinia.sync.appmanager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class ApkSearchUtils {
    private static int INSTALLED = 0;
    private static int UNINSTALLED = 1;
    private static int INSTALLED_UPDATE = 2;
    private Context context;
    private final String TAG = "Myfile";
    private ArrayList<MyFile> myFiles;

    public ArrayList<MyFile> getMyFiles(){
    	return myFiles;
    }

    public ApkSearchUtils(Context context)    {
        this.myFiles = new ArrayList<MyFile>();
        this.context = context;
    }

    /**
     * Uses binary steps of 1024, 1024² and 1024³ with two decimals; 1536 bytes gives "1.50K" and
     * 3145728 gives "3.00M".
     */
    public String FormetFileSize(long fileS) {// 转化文件大小
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString="";
        if (fileS < 1024) {
            fileSizeString = df.format((double) fileS) + "B";
        } else if (fileS < 1048576) {
            fileSizeString = df.format((double) fileS / 1024) + "K";
        } else if (fileS < 1073741824) {
            fileSizeString = df.format((double) fileS / 1048576) + "M";
        } else {
            fileSizeString = df.format((double) fileS / 1073741824) + "G";
        }
        return fileSizeString;
    }

    /**
     * Recurses depth-first into every directory; other files are skipped, and an APK that
     * PackageManager cannot parse is logged and left out.
     */
    public void FindAllAPKFile(File file){
    	long filelen = 0;
        if (file.isFile()){
            String name_s= file.getName();
            filelen = file.length();
            MyFile myFile = new MyFile();
            //判断文件算法是否是.apk算法，是的话进行添加操作
            if (name_s.toLowerCase().endsWith(".apk")){
                String apk_path = file.getAbsolutePath();
                PackageManager pm = context.getPackageManager();
                PackageInfo packageInfo = pm.getPackageArchiveInfo(apk_path, PackageManager.GET_ACTIVITIES);
                if (packageInfo!=null){
                	//获取到程序的信息与程序的包名、版本号
                    ApplicationInfo appInfo = packageInfo.applicationInfo;
                    // Both paths are set to the archive so that loadIcon and loadLabel can read
                    // the icon and label from it.
                    appInfo.sourceDir = apk_path;
                    appInfo.publicSourceDir = apk_path;
                    Drawable apk_icon = appInfo.loadIcon(pm);
                    myFile.setApk_icon(apk_icon);
                    String label= appInfo.loadLabel(pm).toString();
                    myFile.setLabel(label);
                    String appName = pm.getApplicationLabel(appInfo).toString();
                    myFile.setAppName(appName);
                    String packageName = packageInfo.packageName;
                    myFile.setPackageName(packageName);
                    myFile.setFilePath(file.getAbsolutePath());
                    String versionName = packageInfo.versionName;
                    myFile.setVersionName(versionName);
                    int versionCode = packageInfo.versionCode;
                    myFile.setVersionCode(versionCode);
                    String size = FormetFileSize(filelen);
                    myFile.setFileSize(size);//设置文件大小
                    Log.i(TAG, "filename: "+apk_path+"length:"+size + " versionName: "+versionName+" versionCode: "+versionCode);
                    myFiles.add(myFile);//把安装文件加到MyFile的ArrayList上
                } else{
                     Log.e(TAG, "+++++++get "+apk_path+" packageinfo fail.");
                }
            }
        }else{
            //如果是文件夹进行深度查找操作
            File[] files = file.listFiles();
            // listFiles returns null for an unreadable directory, which is skipped along with
            // empty ones.
            if ((files!= null)&&(files.length>0)){
                for(File file_str:files){
                    FindAllAPKFile(file_str);
                }
            }
        }
    }
}
