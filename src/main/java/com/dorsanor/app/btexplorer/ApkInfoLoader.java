/*
 * Reads a package archive's details through the PackageManager of the context given at
 * construction and copies them into a new ApkFileInfo. The archive path is written into the parsed
 * application info before the label and icon are loaded, because those two lookups read resources
 * from the source directory.
 */
package com.dorsanor.app.btexplorer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

public class ApkInfoLoader {
	private Context context = null;

	public ApkInfoLoader(Context context){
		this.context = context;
	}

	/**
	 * Returns null when the PackageManager cannot parse the file as a package. Otherwise readable
	 * mirrors File.canRead and size is the file length in bytes.
	 */
	public ApkFileInfo readApkInfo(File packagePath) {
		ApkFileInfo apkInfo = new ApkFileInfo();
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo = packageManager.getPackageArchiveInfo(packagePath.getAbsolutePath(), 
				PackageManager.GET_ACTIVITIES);
		if(packageInfo==null){
			apkInfo = null;
		}
		else{
			ApplicationInfo appInfo = packageInfo.applicationInfo;	
			appInfo.sourceDir = packagePath.getAbsolutePath();
			appInfo.publicSourceDir = packagePath.getAbsolutePath();
			apkInfo.label = packageManager.getApplicationLabel(appInfo).toString();
			apkInfo.icon = appInfo.loadIcon(packageManager);	
			apkInfo.file = packagePath;
			apkInfo.version = packageInfo.versionName;
			apkInfo.packageName = packageInfo.packageName;
			if((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) ==1){
				apkInfo.system = true;
			}
			apkInfo.size = packagePath.length();
			if(packagePath.canRead()){
				apkInfo.readable = true;
			}
			else{
				apkInfo.readable = false;
			}
		}
		return apkInfo;
	}
}
