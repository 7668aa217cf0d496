package com.galtenor.kxqp.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

public class ContextHelper {
	private Context context;
	
	public ContextHelper(Context context) {
		this.context = context;
	}


	public String getPackageName() {
		return this.context.getPackageName();
	}


	public ComponentName startService(Intent intent) {
		return this.context.startService(intent);
	}


	public void startActivity(Intent intent) {
		this.context.startActivity(intent);
	}


	public void sendBroadcast(Intent intent) {
	    this.context.sendBroadcast(intent);
	}


	public Object getSystemService(String name) {
		return this.context.getSystemService(name);
	}


	public Resources getResources() {
		return this.context.getResources();
	}


	public SharedPreferences getSharedPreferences(String name, int mode) {
		return this.context.getSharedPreferences(name, mode);
	}


}
