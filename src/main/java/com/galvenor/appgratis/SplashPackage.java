/*
 * Subclass of the resource Package that overrides the result broadcast. When a download ends, it
 * sends the action "package.downloaded.splash" through the app's broadcast manager, without
 * calling the base method.
 */
package com.galvenor.appgratis;

import android.content.Context;
import android.content.Intent;

import com.galvenor.appgratis.core.ressources.PackageInfo;

import java.net.MalformedURLException;

public class SplashPackage extends com.galvenor.appgratis.core.ressources.Package {
    public SplashPackage(Context context, String url, boolean required,
                         String archiveType, PackageInfo infos) throws MalformedURLException {
        super(context, url, required, archiveType, infos);
    }

    @Override
    protected void broadcastResult(){
        Intent sendIntent = new Intent("package.downloaded.splash");
        // The "result" extra is "package.download.success" when the inherited success flag is set,
        // and "package.download.fail" otherwise.
        if (success)
            sendIntent.putExtra("result", "package.download.success");
        else
            sendIntent.putExtra("result", "package.download.fail");
        AppGratisBroadcastManager.getInstance(applicationContext).sendBroadcast(sendIntent);
    }
}
