/*
 * A WorkApp that also carries an app id, installation and icon URLs, and whether it is installed
 * directly or requested. fromWorkApp promotes an existing WorkApp by copying its display, risk and
 * approval state into a new instance. Its parcel data follows WorkApp's and ends with the id, the
 * two URLs and the installation-type ordinal.
 */
package com.zennorex.workspace.lib.appmodel;

import android.os.Parcel;

public class EnterpriseApp extends WorkApp {

  private String mAppId;
  /**
   * Defaults to INSTALL, and EnterpriseApp(Parcel) overwrites it from the stored ordinal.
   */
  private InstallationType mInstallationType = InstallationType.INSTALL;
  private String mInstallationUrl;
  private String mIconUrl;


  public enum InstallationType {
    INSTALL,
    REQUEST
  }

  public EnterpriseApp(String appId, String packageName, String versionCode) {
    super(packageName, versionCode);
    mAppId = appId;
  }

  public EnterpriseApp(Parcel parcel) {
    super(parcel);
    mAppId = parcel.readString();
    mInstallationUrl = parcel.readString();
    mIconUrl = parcel.readString();
    // Read last, to match writeToParcel. INSTALL is ordinal 0 and REQUEST is 1, so adding
    // constants before them changes what stored values decode to.
    mInstallationType = InstallationType.values()[parcel.readInt()];
  }

  public static EnterpriseApp fromWorkApp(WorkApp workApp) {
    // The new object gets a null app id, and the class has no setter for it, so getAppId returns
    // null.
    EnterpriseApp enterpriseApp = new EnterpriseApp(null, workApp.getPackageName(), workApp.getVersionCode());
    enterpriseApp.setName(workApp.getName());
    // Only the Bitmap reference is assigned, so both objects share the same icon.
    enterpriseApp.icon = workApp.icon;
    enterpriseApp.setAdded(workApp.isAdded());
    enterpriseApp.setSystemApp(workApp.isSystemApp());
    enterpriseApp.setVersionName(workApp.getVersionName());
    enterpriseApp.setAppRisk(workApp.getAppRisk());
    enterpriseApp.setStatusString(workApp.getStatusString());
    enterpriseApp.setReady(workApp.isReady());
    enterpriseApp.setApprovedForPersonal(workApp.isApprovedForPersonal());
    enterpriseApp.setApprovedForWork(workApp.isApprovedForWork());
    enterpriseApp.setProtected(workApp.isProtected());
    // UID, SHA-256, certificate hashes, binary path and URL, installation source, preloaded and
    // installed flags, and the raw analysis report are not copied and keep their defaults.
    return enterpriseApp;
  }

  public String getAppId() {
    return mAppId;
  }

  public String getInstallationUrl() {
    return mInstallationUrl;
  }

  public void setInstallationUrl(String installationUrl) {
    mInstallationUrl = installationUrl;
  }

  public String getIconUrl() {
    return mIconUrl;
  }

  public void setIconUrl(String iconUrl) {
    mIconUrl = iconUrl;
  }

  public InstallationType getInstallationType() {
    return mInstallationType;
  }

  public void setInstallationType(InstallationType installationType) {
    mInstallationType = installationType;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeString(mAppId);
    dest.writeString(mInstallationUrl);
    dest.writeString(mIconUrl);
    // mInstallationType must be non-null because its ordinal is written.
    dest.writeInt(mInstallationType.ordinal());
  }

  public static final Creator CREATOR = new Creator() {
    public EnterpriseApp createFromParcel(Parcel parcel) {
      return new EnterpriseApp(parcel);
    }

    public EnterpriseApp[] newArray(int size) {
      return new EnterpriseApp[size];
    }
  };

}
