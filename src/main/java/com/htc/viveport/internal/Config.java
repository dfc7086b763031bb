/*
 * Holds process-wide static settings for SDK messaging: the intent action name used to send
 * messages, which falls back to a fixed default, and a flag to skip the host check, which starts
 * as false.
 */
package com.htc.viveport.internal;

public class Config {

    private static final String PREFIX = "com.htc.viveport.intent.action.";
    private static final String DEFAULT_SEND_SDK_MESSAGE_ACTION = PREFIX + "SEND_SDK_MESSAGE";

    private static String sSendSdkMessageActionName;
    private static boolean sIgnoreHostCheck;

    static String getSendSdkMessageActionName() {
        // The default is applied lazily, so setting the name to null makes the next read return
        // the default again.
        if (sSendSdkMessageActionName == null) {
            sSendSdkMessageActionName = DEFAULT_SEND_SDK_MESSAGE_ACTION;
        }
        return sSendSdkMessageActionName;
    }

    /**
     * @param ignore True to skip the host check.
     */
    public static void setIgnoreHostCheck(boolean ignore){
        sIgnoreHostCheck = ignore;
    }

    public static void setSendSdkMessageActionName(String actionName) {
        sSendSdkMessageActionName = actionName;
    }

    static boolean shouldIgnoreHostCheck(){
        return sIgnoreHostCheck;
    }
}
