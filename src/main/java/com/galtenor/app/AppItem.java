package com.galtenor.app;

import android.graphics.drawable.Drawable;

/**
 * Adds an icon resource id and a drawable to AppTaskListener. Both constructors with arguments
 * pass them straight to the superclass.
 */
public class AppItem extends AppTaskListener {
	 
	public int iconResId;
	public Drawable icon;
	
	/**
	 * Leaves every field at its default value.
	 */
	public AppItem(){
		 
	}
	
	public AppItem(String authority, String appName, String packageName, 
			String className, int iconResId, int spaceType, String uid, String scheme, long appPoolId, 
			String tableName, String computerHashcode, String accountName, String md5, int runType, 
			boolean isUsed, String orientation, String permission, String originalPackage, boolean isClassify,
			int isHidePackage, String categoryname, String currency) {
		
		super(authority, appName, packageName, className, iconResId, spaceType, uid, scheme, appPoolId, 
				tableName, computerHashcode, accountName, md5, runType, 
			 isUsed, orientation, permission, originalPackage, isClassify, isHidePackage, categoryname, currency);

	}
	
	
	public AppItem(String authority, String appName, String packageName, 
			String className, String uid, String manager_pkg, String manager_cls, 
			int appaction, int isReProcessPool, int statrType){
			
		super(authority, appName, packageName, className, uid, manager_pkg, manager_cls,
				appaction, isReProcessPool, statrType);
	}
	
}
