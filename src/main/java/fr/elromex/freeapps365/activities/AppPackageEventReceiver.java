package fr.elromex.freeapps365.activities;

import com.galvenor.appgratis.packages.PackageEventReceiver;

/**
 * AppPackageEventReceiver receives packages uninstall and install notifications
 * if the applications has capability of them.
 *
 */
public class AppPackageEventReceiver extends PackageEventReceiver {
}
