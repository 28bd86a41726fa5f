/*
 * Supplies identity strings for the running app: its package name and a device identifier. getCuid
 * looks up a static getCUID(Context) on CommonParam by reflection and calls it with the
 * application context, falling back to DeviceId.getCUID when that class or method cannot be found.
 */
package app.speechutil;

import android.content.Context;
import android.util.Log;

import com.baidu.android.common.util.DeviceId;

import java.lang.reflect.Method;

public abstract class AppIdentity {
    
    public static final int DEFAULT_ID  = 0;

    /**
     * Returns the context's package name, except that one fixed package name is reported as an
     * empty string.
     */
    public static String getAppPackage(Context context) {
        if("com.baidu.speech.demo".equals(context.getPackageName())){
            return "";
        }
        return context.getPackageName();
    }

    public static String getCuid(Context context) {
        try {
            // This first lookup only tests whether the method exists; any failure here picks the
            // fallback path.
            Class<?> commonParamClass = Class.forName("com.baidu.android.common.util.CommonParam");
            commonParamClass.getDeclaredMethod("getCUID", new Class[] {
                android.content.Context.class
            });
        } catch (Exception e) {
            Log.i("e", "cannot find [baidu util DevId]");
            return DeviceId.getCUID(context);
        }
        try {
            Class<?> commonParamClass = Class.forName("com.baidu.android.common.util.CommonParam");
            Method method = commonParamClass.getDeclaredMethod("getCUID", new Class[]{Context.class});
            // Once the method was found, any failure while calling it, including an exception
            // thrown inside getCUID, becomes an IllegalArgumentException with the cause attached
            // instead of falling back.
            return (String)method.invoke(null, new Object[] {context.getApplicationContext()});
        } catch (Exception e) {
            throw new IllegalArgumentException("[Asr session] android.permission.READ_PHONE_STATE", e);
        }
    }
}
