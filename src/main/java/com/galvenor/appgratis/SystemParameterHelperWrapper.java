package com.galvenor.appgratis;

import android.content.pm.ApplicationInfo;
import android.net.NetworkInfo;

import com.galvenor.appgratis.core.ListHelper;
import com.galvenor.appgratis.core.SystemParameterHelper;

import java.util.List;

/**
 * Holds no state. Every call passes AppGratis.getAppContext() to the static SystemParameterHelper,
 * so an instance can be created anywhere without a context.
 */
public class SystemParameterHelperWrapper {

    public SystemParameterHelperWrapper() {
    }

    /**
     * Get the bundle name of current package.
     */
    public String getBundleName() {
        return SystemParameterHelper.getBundleName(AppGratis.getAppContext());
    }

    public String getProductID() {
        return SystemParameterHelper.getProductID(AppGratis.getAppContext());
    }

    /**
     * Returns the time zone of the device.
     */
    public String getDeviceTimezone() {
        return SystemParameterHelper.getDeviceTimezone();
    }

    public long getFirstInstallDate() {
        return SystemParameterHelper.getFirstInstallDate(AppGratis.getAppContext());
    }

    public long getLastUpdateDate() {
        return SystemParameterHelper.getLastUpdateDate(AppGratis.getAppContext());
    }

    public String getSerialNumber() {
        return SystemParameterHelper.getSerialNumber(AppGratis.getAppContext());
    }

    public String getMacAddress() {
        return SystemParameterHelper.getMacAddress(AppGratis.getAppContext());
    }

    public String getMac1Address() {
        return SystemParameterHelper.getMac1Address(AppGratis.getAppContext());
    }

    public String getMac5Address() {
        return SystemParameterHelper.getMac5Address(AppGratis.getAppContext());
    }

    /**
     * Gets the device UDID (Unique Device Identifier).
     *
     * @return UDID as String.
     */
    public String getDeviceUDID() {
        return SystemParameterHelper.getDeviceUDID(AppGratis.getAppContext());
    }

    /**
     * Gets the device IMSI (International Mobile Subscriber Identity).
     *
     * @return IMSI as String.
     */
    public String getDeviceIMSI() {
        return SystemParameterHelper.getDeviceIMSI(AppGratis.getAppContext());
    }

    public String getDeviceBrand() {
        return SystemParameterHelper.getDeviceBrand();
    }

    public int getDeviceSDKLevel() {
        return SystemParameterHelper.getDeviceSDKLevel();
    }

    public String getDeviceProductName() {
        return SystemParameterHelper.getDeviceProductName();
    }

    public String getDeviceHardwareName() {
        return SystemParameterHelper.getDeviceHardwareName();
    }

    public String getDeviceUserName() {
        return SystemParameterHelper.getDeviceUserName();
    }

    public String getDeviceFingerprint() {
        return SystemParameterHelper.getDeviceFingerprint();
    }

    /**
     * Returns the device model.
     *
     * @return The device model as a String.
     */
    public String getDeviceModel() {
        return SystemParameterHelper.getDeviceModel();
    }

    /**
     * Gets the ANDROID ID
     *
     * @return ANDROID ID as String.
     */
    public String getAndroidID() {
        return SystemParameterHelper.getAndroidID(AppGratis.getAppContext());
    }

    /**
     * Gets the application version
     *
     * @return The application version as String.
     */
    public String getAppVersion() {
        return SystemParameterHelper.getAppVersion(AppGratis.getAppContext());
    }

    /**
     * Gets the application version code
     *
     * @return The application version code as String.
     */
    public String getAppVersionCode() {
        return SystemParameterHelper.getAppVersionCode(AppGratis.getAppContext());
    }

    /**
     * Gets the operating system version.
     *
     * @return The operating system version as String.
     */
    public String getOSVersion() {
        return SystemParameterHelper.getOSVersion();
    }

    /**
     * Gets the screen density.
     *
     * @return The screen density.
     */
    public Float getScreenDensity() {
        return SystemParameterHelper.getScreenDensity(AppGratis.getAppContext());
    }

    public String getSimSerialNumber() {
        return SystemParameterHelper.getSimSerialNumber(AppGratis.getAppContext());
    }

    public String getSimOperatorName() {
        return SystemParameterHelper.getSimOperatorName(AppGratis.getAppContext());
    }

    public String getSimOperator() {
        return SystemParameterHelper.getSimOperator(AppGratis.getAppContext());
    }

    public String getSimCountryIso() {
        return SystemParameterHelper.getSimCountryIso(AppGratis.getAppContext());
    }

    public String getNetworkOperatorName() {
        return SystemParameterHelper.getNetworkOperatorName(AppGratis.getAppContext());
    }

    public String getNetworkCountryIso() {
        return SystemParameterHelper.getNetworkCountryIso(AppGratis.getAppContext());
    }

    public String getWiFiSSID() {
        return SystemParameterHelper.getWiFiSSID(AppGratis.getAppContext());
    }

    public String getWiFiBSSID() {
        return SystemParameterHelper.getWiFiBSSID(AppGratis.getAppContext());
    }

    public boolean canBroadcastSSID() {
        return SystemParameterHelper.canBroadcastSSID(AppGratis.getAppContext());
    }

    public String getWiFiAddress() {
        return SystemParameterHelper.getWiFiAddress(AppGratis.getAppContext());
    }

    public String getBTName() {
        return SystemParameterHelper.getBTName();
    }

    public String getBTAddress() {
        return SystemParameterHelper.getBTAddress();
    }

    /**
     * Gets the type of the currently active network.
     *
     * @return The type name of the currently active network.
     */
    public String getNetTypeName() {
        return SystemParameterHelper.getNetTypeName(AppGratis.getAppContext());
    }

    /**
     * Gets the subtype of the currently active network.
     *
     * @return The subtype name of the currently active network.
     */
    public String getNetSubTypeName() {
        return SystemParameterHelper.getNetSubTypeName(AppGratis.getAppContext());
    }

    /**
     * Gets the coarse state of the active network.
     *
     * @return The state of the active network.
     */
    public NetworkInfo.State getNetState() {
        return SystemParameterHelper.getNetState(AppGratis.getAppContext());
    }

    /**
     * Gets the detailed state of the active network.
     *
     * @return the detailed network state of the active network.
     */
    public NetworkInfo.DetailedState getNetDetailedState() {
        return SystemParameterHelper.getNetDetailedState(AppGratis.getAppContext());
    }

    public boolean isNetRoaming() {
        return SystemParameterHelper.isNetRoaming(AppGratis.getAppContext());
    }

    public boolean isAppInstalled(String bundle){
        return SystemParameterHelper.isAppInstalled(bundle, AppGratis.getAppContext());
    }

    public List<ApplicationInfo> getInstalledApplicationsInfo() {
        return SystemParameterHelper.getInstalledApplicationsInfo(AppGratis.getAppContext());
    }

    /**
     * Returns the value for a parameter short name; "ag" and "ap" give the installed bundles bitmasks.
     * @param shortName short name of the wanted parameter
     * @return the parameter value
     */
    public String getValue(String shortName){
        // "ag" and "ap" are handled here before delegation, so SystemParameterHelper.getValue
        // never receives them. Both branches may return null.
        if("ag".equals(shortName))
            return getBitwiseOldVersions();
        if("ap".equals(shortName))
            return getBitwiseApplications();
        return SystemParameterHelper.getValue(shortName, AppGratis.getAppContext());
    }

    /**
     * Bitmask of the installed applications listed in appgratis.bundles.list, or null if none.
     */
    public String getBitwiseOldVersions(){
        // A missing key yields "", which falls through to the null return below.
        String bundlesList = AppGratis.parameters.get(ParametersKeys.APPGRATIS_BUNDLES_LIST, "");

        if(bundlesList != null && bundlesList.length() > 0) {
            // Integer.MAX_VALUE places no cap on how many entries are split out.
            List<String> bundles = ListHelper.getListWithSeparator(bundlesList,",", Integer.MAX_VALUE);
            if(bundles != null && bundles.size() > 0){
                int appData = 0;
                for(int i = 0; i < bundles.size(); i++){
                    if(isAppInstalled(bundles.get(i))){
                        // Bit i marks the i-th list entry. For "a,b,c" with a and c installed, 1|4
                        // = 5, returned as "5". Java masks int shift counts to five bits, so only
                        // the first 32 entries get their own bit. Entry 32 sets bit 0 again, and
                        // bit 31 makes the value negative.
                        appData |= (1 << i);
                    }
                }
                // A mask of zero means nothing listed is installed; the method then returns null
                // rather than "0".
                if(appData != 0) return String.valueOf(appData);
            }
        }
        return null;
    }

    /**
     * Bitmask of the installed applications listed in application.bundles.list, or null if none.
     */
    public String getBitwiseApplications(){
        // Same logic as getBitwiseOldVersions over a different key. A change to one method belongs
        // in both.
        String bundlesList = AppGratis.parameters.get(ParametersKeys.APPLICATION_BUNDLES_LIST, "");
        if(bundlesList != null && bundlesList.length() > 0) {
            List<String> bundles = ListHelper.getListWithSeparator(bundlesList,",", Integer.MAX_VALUE);
            if(bundles != null && bundles.size() > 0){
                int appData = 0;
                for(int i = 0; i < bundles.size(); i++){
                    if(isAppInstalled(bundles.get(i))){
                        appData |= (1 << i);
                    }
                }
                if(appData != 0) return String.valueOf(appData);
            }
        }
        return null;
    }
}
