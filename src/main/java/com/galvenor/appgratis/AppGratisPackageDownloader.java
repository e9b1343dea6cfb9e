/*
 * Extends PackageDownloader so that each download-completion stage is also announced as a local
 * broadcast. Each callback sends its own action name and then runs the base behaviour in a finally
 * block, so the base class still proceeds even when sending the broadcast throws.
 */
package com.galvenor.appgratis;

import android.content.Context;
import android.content.Intent;

import com.galvenor.appgratis.core.ressources.Package;
import com.galvenor.appgratis.core.ressources.PackageDownloader;
import com.galvenor.appgratis.core.webservice.WebserviceExecutor;

import java.util.List;

public class AppGratisPackageDownloader extends PackageDownloader {

    public AppGratisPackageDownloader(Context context, List<Package> packages, WebserviceExecutor executor) {
        super(context, packages, executor);
    }

    @Override
    protected void onAllRequiredPackagesDownloaded() {
        // The broadcast goes out before the base callback runs, so receivers are notified first.
        try {
            // Send local broadcast
            AppGratisBroadcastManager.getInstance(context).sendBroadcast(new Intent("package.downloaded.all.required"));
        } finally {
            super.onAllRequiredPackagesDownloaded();
        }
    }

    @Override
    protected void onAllNewRequiredPackagesDownloaded() {
        // The finally block guarantees the inherited handling runs whatever the broadcast does.
        try {
            // Send local broadcast
            AppGratisBroadcastManager.getInstance(context).sendBroadcast(new Intent("package.downloaded.new.required"));
        } finally {
            super.onAllNewRequiredPackagesDownloaded();
        }
    }

    @Override
    protected void onAllPackagesDownloaded() {
        try {
            // Send local broadcast
            AppGratisBroadcastManager.getInstance(context).sendBroadcast(new Intent("package.downloaded.all"));
        } finally {
            super.onAllPackagesDownloaded();
        }
    }

    @Override
    protected void onAllNewPackagesDownloaded() {
        // This stage sends "package.downloaded.new", the action AppGratisScenario listens for to
        // reload its scenario.
        try {
            // Send local broadcast
            AppGratisBroadcastManager.getInstance(context).sendBroadcast(new Intent("package.downloaded.new"));
        } finally {
            super.onAllNewPackagesDownloaded();
        }
    }
}
