/*
 * Derives the push notification state from the settings parameters as a bit mask. Each time
 * getState runs, it also writes that mask into the OpenMDI notification-type parameter. Any
 * setting that is missing defaults to "true".
 */
package com.galvenor.appgratis.push;

import com.galvenor.appgratis.AppGratis;
import com.galvenor.appgratis.openmdi.OpenMDIService;
import com.galvenor.appgratis.openmdi.Parameter;

public class PushState
{
    /*
     * PUSH STATE FLAGS
     */
    public static boolean areNotificationsEnabled()
    {
        // Goes through getState, so even this check rewrites the OpenMDI parameter.
        return (PushState.getState() != 0x00);

    }
    public static int getState()
    {
        int flags = 0x00;

        String notificationAs = AppGratis.parameters.get("settings.push.notification", "true");
        boolean enabled = Boolean.parseBoolean(notificationAs);

        // Boolean.parseBoolean returns true only for "true" in any case, so any other stored value
        // turns notifications off and stores "0".
        if (!enabled)
        {
            OpenMDIService.getInstance(AppGratis.getAppContext()).setValueForParameter(Parameter.UID_FIELD_NOTIFTYPE, "0");
            return 0x00;
        }
        else
        {
            // 0x04 marks notifications on; sound adds 1 and vibration adds 2, so all three on
            // gives 7 and notifications alone give 4.
            flags = 0x04;
            boolean soundEnabled = isSoundEnabled();
            if (soundEnabled) { flags |= 1; }
            boolean vibrateEnabled = areVibrationEnabled();
            if (vibrateEnabled) { flags |= 2; }
            OpenMDIService.getInstance(AppGratis.getAppContext()).setValueForParameter(Parameter.UID_FIELD_NOTIFTYPE, String.valueOf(flags));
        }

        return flags;
    }

    public static boolean areVibrationEnabled()
    {
        String vibrateAs = AppGratis.parameters.get("settings.push.vibrate", "true");
        return Boolean.parseBoolean(vibrateAs);
    }

    public static boolean isSoundEnabled()
    {
        String soundAs = AppGratis.parameters.get("settings.push.sound", "true");
        return Boolean.parseBoolean(soundAs);
    }
}
