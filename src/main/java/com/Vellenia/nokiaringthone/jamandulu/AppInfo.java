/*
 * Gets the app's display name from its label resource id, or, when that id is 0 (a label that is
 * not a resource), from the label the package manager loads.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import android.content.Context;

/** The app's name, for the texts it shares. */
public class AppInfo {
    /** The resource id of the app's label, which getAppName takes. */
    public static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int labelId) {
        return labelId != 0 ? context.getString(labelId) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
