package com.zenvetec.xmlreaderlite;

import android.app.Activity;
import android.os.Build;

import com.actionbarsherlock.ActionBarSherlock;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * ActionBarSherlock.wrap builds HoloEverywhere's private implementation by reflection, which Dalvik
 * allowed and a JVM refuses. This wrap picks the registered implementation as the original does,
 * the highest api not above SDK_INT, and makes its constructor accessible.
 */
@Implements(value = ActionBarSherlock.class, isInAndroidSdk = false)
public class ShadowActionBarSherlock {

    @Implementation
    @SuppressWarnings("unchecked")
    public static ActionBarSherlock wrap(Activity activity, int flags) throws Exception {
        Field field = ActionBarSherlock.class.getDeclaredField("IMPLEMENTATIONS");
        field.setAccessible(true);
        Class<? extends ActionBarSherlock> best = null;
        int bestApi = -1;
        for (Map.Entry<ActionBarSherlock.Implementation, Class<? extends ActionBarSherlock>> entry
                : ((Map<ActionBarSherlock.Implementation, Class<? extends ActionBarSherlock>>) field.get(null)).entrySet()) {
            int api = entry.getKey().api();
            if (api <= Build.VERSION.SDK_INT && api > bestApi) {
                best = entry.getValue();
                bestApi = api;
            }
        }
        Constructor<? extends ActionBarSherlock> constructor =
                best.getDeclaredConstructor(Activity.class, int.class);
        constructor.setAccessible(true);
        return constructor.newInstance(activity, flags);
    }
}
