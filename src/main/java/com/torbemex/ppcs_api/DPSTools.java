/*
 * Reads meta-data entries of the calling package's manifest by key, either as a string or as an
 * int. DPS_Service uses these to load the server, port and key.
 */
package com.torbemex.ppcs_api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class DPSTools
{
    public static String getStringMetaData(Context ctx, String name)
    {
    /*根据字段名获取AndroidManifest.xml中的内容*/
        String rStr = null;
        ApplicationInfo ai;
        try
        {
            ai = ctx.getPackageManager().getApplicationInfo(   ctx.getPackageName(), PackageManager.GET_META_DATA);
            // If the package lookup fails, the stack trace is printed and null is returned. A key
            // that is absent from the bundle also yields null.
            rStr = ai.metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return rStr;
    }
    public static int getIntMetaData(Context ctx, String name)
    {
    /*根据字段名获取AndroidManifest.xml中的内容*/
        int rInt = 0;
        ApplicationInfo ai;
        try
        {
            ai = ctx.getPackageManager().getApplicationInfo(   ctx.getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getInt returns 0 for an absent key, which is the same 0 returned when the
            // package lookup fails.
            rInt = ai.metaData.getInt(name);
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return rInt;
    }
}
