package com.htc.viveport.internal;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class Utils {

    /**
     * The class name of the Activity behind the context, unwrapping ContextWrappers; "" when there
     * is none.
     */
    public static String getCurrentActivityName(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? context.getClass().getName() : "";
    }
}
