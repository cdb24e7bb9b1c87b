/*
 * Gives the app one shared object for calling the functions of the native library "native-lib",
 * which is loaded when the class is first initialized. Every method other than getInstance is
 * declared native, so its behavior lives in that library.
 */
package com.welrovio.touchmacro;

import android.content.Context;

import java.nio.ByteBuffer;

public class ServiceJNI {
	static ServiceJNI instance;
	static { System.loadLibrary("native-lib"); }
	/**
	 * Creates the instance on the first call and returns that same object on each later call.
	 */
	public static ServiceJNI getInstance() {
		if(instance == null) {
			instance = new ServiceJNI();
		}
		return instance;
    }
    public native ByteBuffer inputMotion (int code, String pkg, int out_values);
    public native void loggingEvent(int out_resultCode, final String pkg, long time1, long time2, int out_errorCode, int msg, final long text);
    public native String inputMapper(String pkg, int code, long out_endTimeSeconds, long out_endTimeMicros, int out_errorCode, int msg, int device);

    public native int ScreenCapture(String param, String param1, int factor);
    public native ByteBuffer getLastImage();
    public native void resetLastImage();
    public native String startService(Context ctx, int out_endTimeSeconds, String param, String param1);
    public native String Init(Context context, String param, String path);
    public native int getFileInfo(String filename, int out_endTimeSeconds);

    public native int startPlay(boolean flag);
    public native int startPlay2(boolean flag);
    public native int startRecord(int out_resultCode, boolean flag, int device);
    public native String exec(String cmd, int value);
    public native String exec2(String cmd, int out_errorCode, String brand);
    public native String execArgs(String[] values, int value, String in);
    public native long getLongValue(Context ctx, int key);
    public native boolean getBooleanValue(Context ctx, int key);
    public native String getStringValue(Context ctx, int key);
    public native void setValue(Context ctx, int key, int value);
    public native void setStringValue(Context ctx, int key, String value);

}
