/*
 * Loads the native bimostitch library when the class loads and exposes its stitch entry point.
 */
package com.facebook.rethinkvision.Bimostitch;

public class BimostitchJNIWrapper {
    public static native String[] stitch(String[] files_list_, BimostitchSettings settings,
                                         BimostitchCallBacks call_backs);

    static{
        System.loadLibrary("bimostitch");
    }
}
