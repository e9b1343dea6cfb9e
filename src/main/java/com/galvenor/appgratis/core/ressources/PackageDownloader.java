/*
 * Coordinates a batch of Package downloads and reports progress through four overridable hooks:
 * all new required, all required, all new, and all packages finished. startDownloads registers a
 * local receiver for both result actions, then submitDownloads sorts packages into new,
 * new-required and required lists, submits only packages PackageManager does not already hold, and
 * settles the rest at once as successes. Each finish, whether from the receiver or called
 * directly, removes the package from its lists and fires a hook when a list becomes empty.
 */
package com.galvenor.appgratis.core.ressources;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.webservice.WebserviceExecutor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PackageDownloader {

	/**
	 * Copy of the caller's list, shrunk as packages finish; empty means the whole batch is done.
	 */
	private List<Package> packages;
	private WebserviceExecutor executor;
	
	
	// Downloading only new packages
	private List<Package> newPackages;
	private List<Package> newRequiredPackages;
	
	private List<Package> requiredPackages;
	
	private BroadcastReceiver receiver;
	
	
	protected Context context;
	
	public PackageDownloader(Context context, List<Package> packages, WebserviceExecutor executor) {
		if (packages == null) {
			throw new NullPointerException("Null packages");
		}
		if (executor == null) {
			throw new NullPointerException("Null executor");
		}
		if (context == null) {
			throw new NullPointerException("Null context");
		}
		// Copied so removals during the batch never touch the caller's list.
		this.packages = new ArrayList<Package>(packages);
		this.context = context.getApplicationContext();
		this.executor = executor;
	}
	
	public void startDownloads() {
		// With nothing to download, every hook fires at once and no receiver is registered.
		if (packages.size() == 0) {
			onAllNewRequiredPackagesDownloaded();
			onAllRequiredPackagesDownloaded();
			onAllNewPackagesDownloaded();
			onAllPackagesDownloaded();
		} else {
			requiredPackages = new ArrayList<Package>();
			newPackages = new ArrayList<Package>();
			newRequiredPackages = new ArrayList<Package>();
			
			receiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent != null) {
						// Any other action, which the filter limits to the fail action, counts as
						// a failure; isNew is passed as true because only submitted packages
						// report here.
						boolean success = intent.getAction().equals(Package.DOWNLOAD_SUCCESS_ACTION);
						boolean required = intent.getBooleanExtra("required", false);
						onPackageFinish((PackageInfo) intent.getSerializableExtra("infos"), success, required, true);
					}
				}
				
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction(Package.DOWNLOAD_SUCCESS_ACTION);
			filter.addAction(Package.DOWNLOAD_FAIL_ACTION);
			// Registered before submitting, so a download that finishes quickly cannot broadcast
			// before anyone listens.
			LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
			submitDownloads();
		}
	}
	
	private void submitDownloads() {
		PackageManager manager = PackageManager.getInstance(context);
		// Iterates over a copy because onPackageFinish removes entries from packages during the
		// second loop.
		List<Package> tmpPackage = new ArrayList<Package>(packages);
		
		for (Package packageToDownload : tmpPackage) {
			boolean isNew = !manager.isPackageAlreadyDownloaded(packageToDownload.infos);
			if (isNew) {
				newPackages.add(packageToDownload);
				if (packageToDownload.required) {
					newRequiredPackages.add(packageToDownload);
				}
			}
			if (packageToDownload.required) {
				requiredPackages.add(packageToDownload);
			}
		}
		
		// Lists that start empty never pass through onPackageFinish, so their hooks must fire
		// after the loop; the others fire from onPackageFinish only.
		boolean noNewRequired = newRequiredPackages.isEmpty();
		boolean noNew = newPackages.isEmpty();
		boolean noRequired = requiredPackages.isEmpty();
		// Already downloaded packages finish synchronously as successes with isNew false, so they
		// only shrink requiredPackages and packages.
		for (Package packageToDownload : tmpPackage) {
			boolean isNew = !manager.isPackageAlreadyDownloaded(packageToDownload.infos);
			if (isNew) {
				executor.submit(packageToDownload);
			} else {
				onPackageFinish(packageToDownload.infos, true, packageToDownload.required, false);
			}
		}
		
		// Example: if every package is already downloaded, newPackages stays empty, so
		// onAllNewPackagesDownloaded fires here, while onAllPackagesDownloaded fired from the last
		// direct finish in the loop above.
		if (noNewRequired) {
			onAllNewRequiredPackagesDownloaded();
		}
		if (noNew) {
			onAllNewPackagesDownloaded();
		}
		if (noRequired) {
			onAllRequiredPackagesDownloaded();
		}
	}
	
	/**
	 * Synchronized on this downloader so finishes from the receiver and from submitDownloads
	 * update the lists one at a time.
	 */
	private synchronized void onPackageFinish(PackageInfo ressource, boolean success, boolean required, boolean isNew) {
		Logger.debug("Package " + ressource.name + " downloaded");
		if (isNew) {
			if (required) {
				removePackage(ressource, newRequiredPackages);
				if (newRequiredPackages.isEmpty()) {
					onAllNewRequiredPackagesDownloaded();
				}
			}
			removePackage(ressource, newPackages);
			if (newPackages.isEmpty()) {
				onAllNewPackagesDownloaded();
			}
		}
		// A failed download is removed just like a successful one, so every hook means finished,
		// not succeeded.
		if (required) {
			removePackage(ressource, requiredPackages);
			if (requiredPackages.isEmpty()) {
				onAllRequiredPackagesDownloaded();
			}
		}
		removePackage(ressource, packages);
		if (packages.isEmpty()) {
			onAllPackagesDownloaded();
		}
	}
	
	private void removePackage(PackageInfo ressource, List<Package> list) {
		synchronized(list) {
			Iterator<Package> iterator = list.iterator();
			while (iterator.hasNext()) {
				Package listPackage = iterator.next();
				// Matches by PackageInfo.equals rather than identity, since the info from an
				// intent extra need not be the same object; every equal entry is removed.
				if (listPackage.infos.equals(ressource)) {
					iterator.remove();
				}
			}
		}
	}
	
	protected void onAllRequiredPackagesDownloaded() {
		
	}
	
	protected void onAllNewRequiredPackagesDownloaded() {
		
	}
	
	/**
	 * An override that does not call super leaves the receiver registered.
	 */
	protected void onAllPackagesDownloaded() {
		try {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		} catch (Exception e) {
			Logger.error("Error while unregistering PackageDownloaded receiver", e);
		}
	}
	
	protected void onAllNewPackagesDownloaded() {
		
	}
}
