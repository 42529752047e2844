/*
 * Holds what is known about one Android package: identity, version, SHA-256, certificate hashes,
 * binary location and URL, system, preloaded and installed flags, icon, parsed manifest and dex
 * classes. It also carries part of that state across Android Parcels. writeToParcel and
 * App(Parcel) must handle fields in the same order, and each subclass appends its fields after
 * this block, so a change here shifts every subclass's layout. Equality uses the SHA-256 when this
 * object has one, otherwise the package name.
 */
package com.zennorex.active.shield.engine.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.jaredrummler.apkparser.model.AndroidManifest;
import com.jaredrummler.apkparser.model.DexClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class App implements Parcelable {

  private String mPackageName;
  private int mUid;
  private String mInstallationSource;
  private boolean isSystemApp = false;
  private boolean isPreloaded = false;
  private String mName = null;
  private String mVersionName;
  private String mVersionCode;
  private String mOnDeviceBinaryLocation;
  private String mBinaryURL;
  private List<DexClass> dexClasses = new ArrayList<>();
  public Bitmap icon;
  private boolean isInstalled = false;
  private String mSHA256;
  private String[] mCertificateHash;
  private AndroidManifest androidManifest;
  /**
   * Stays -1 until setFirstTimeInstallation is called. It is not written to the parcel, so a copy
   * rebuilt from a parcel reads -1 again.
   */
  private long firstTimeInstallation = -1;

  public App(String packageName) {
    mPackageName = packageName;
  }

  public App(String packageName,  String versionCode) {
    mPackageName = packageName;
    mVersionCode = versionCode;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Write order is package, name, version name, version code, SHA-256, UID, certificate hashes,
    // on-device path, URL, three flags, icon, and App(Parcel) reads in exactly this order.
    // Installation source, dex classes, manifest and first install time are not written and return
    // to their defaults after a round trip.
    dest.writeString(mPackageName);
    dest.writeString(mName);
    dest.writeString(mVersionName);
    dest.writeString(mVersionCode);
    dest.writeString(mSHA256);
    dest.writeInt(mUid);
    dest.writeStringArray(mCertificateHash);
    dest.writeString(mOnDeviceBinaryLocation);
    dest.writeString(mBinaryURL);
    // Booleans travel as the ints 1 or 0, and the reader treats only 1 as true.
    if(isSystemApp) {
      dest.writeInt(1);
    } else {
      dest.writeInt(0);
    }
    if(isPreloaded) {
      dest.writeInt(1);
    } else {
      dest.writeInt(0);
    }
    if(isInstalled) {
      dest.writeInt(1);
    } else {
      dest.writeInt(0);
    }
    // The icon goes last, so subclass fields are written after it. A null icon is written as a
    // null Parcelable and read back as null.
    dest.writeParcelable(icon, flags);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public App(Parcel in) {
    mPackageName = in.readString();
    mName = in.readString();
    mVersionName = in.readString();
    mVersionCode = in.readString();
    mSHA256 = in.readString();
    mUid = in.readInt();
    mCertificateHash = in.createStringArray();
    mOnDeviceBinaryLocation = in.readString();
    mBinaryURL = in.readString();
    isSystemApp = in.readInt() == 1;
    isPreloaded = in.readInt() == 1;
    isInstalled = in.readInt() == 1;
    // Uses this class's loader to rebuild the Bitmap written by writeParcelable.
    icon = in.readParcelable(getClass().getClassLoader());
  }

  /**
   * Unmarshalling looks up the CREATOR field on the concrete class, so each subclass declares its
   * own to rebuild its extra fields.
   */
  public static final Creator CREATOR = new Creator() {
    @Override
    public App createFromParcel(Parcel in) {
      return new App(in);
    }

    @Override
    public App[] newArray(int size) {
      return new App[size];
    }
  };

  public int getUid() {
    return mUid;
  }

  public void setUid(int uid) {
    mUid = uid;
  }

  public String getPackageName() {
    return mPackageName;
  }

  public String getInstallationSource() {
    return mInstallationSource;
  }

  public void setInstallationSource(String installationSource) {
    mInstallationSource = installationSource;
  }

  public boolean isSystemApp() {
    return isSystemApp;
  }

  public void setSystemApp(boolean systemApp) {
    isSystemApp = systemApp;
  }

  public boolean isPreloaded() {
    return isPreloaded;
  }

  public void setPreloaded(boolean preloaded) {
    isPreloaded = preloaded;
  }

  public String getName() {
    return mName;
  }

  public void setName(String name) {
    mName = name;
  }

  public String getVersionName() {
    return mVersionName;
  }

  public void setVersionName(String versionName) {
    mVersionName = versionName;
  }

  public String getVersionCode() {
    return mVersionCode;
  }

  public void setVersionCode(String versionCode) {
    mVersionCode = versionCode;
  }

  public String getOnDeviceBinaryLocation() {
    return mOnDeviceBinaryLocation;
  }

  public void setOnDeviceBinaryLocation(String onDeviceBinaryLocation) {
    mOnDeviceBinaryLocation = onDeviceBinaryLocation;
  }

  public String getBinaryURL() {
    return mBinaryURL;
  }

  public void setBinaryURL(String binaryURL) {
    mBinaryURL = binaryURL;
  }

  public List<DexClass> getDexClasses() {
    // Returns the live list, so a caller's changes alter this object.
    return dexClasses;
  }

  public void addDexClasses(DexClass[] dexClasses) {
    // Appends, so call cleanDexClasses first to replace the contents. A null array makes
    // Arrays.asList and addAll throw NullPointerException.
    this.dexClasses.addAll(Arrays.asList(dexClasses));
  }

  public void cleanDexClasses() {
    this.dexClasses.clear();
  }

  public boolean isInstalled() {
    return isInstalled;
  }

  public void setInstalled(boolean installed) {
    isInstalled = installed;
  }

  public String getSHA256() {
    return mSHA256;
  }

  public void setSHA256(String sha256) {
    mSHA256 = sha256;
  }

  public String[] getCertificateHash() {
    return mCertificateHash;
  }

  public void setCertificateHash(String[] certificateHash) {
    mCertificateHash = certificateHash;
  }

  public AndroidManifest getAndroidManifest() {
    return androidManifest;
  }

  public void setAndroidManifest(AndroidManifest androidManifest) {
    this.androidManifest = androidManifest;
  }

  public long getFirstTimeInstallation() {
    return firstTimeInstallation;
  }

  public void setFirstTimeInstallation(long firstTimeInstallation) {
    this.firstTimeInstallation = firstTimeInstallation;
  }

  @Override
  public boolean equals(Object obj) {
    // When this object has a package name and a SHA-256, only the hashes are compared. Two objects
    // for different packages with the same hash are equal, and the same package with different
    // hashes is not. Without a hash the package names decide, and a null package matches only
    // another null package. instanceof admits subclasses, so an AnalysisApp can equal a plain App.
    if (obj != null && obj instanceof App) {
      App other = (App) obj;
      if (mPackageName != null) {
        if (mSHA256 != null) {
          return mSHA256.equals(other.getSHA256());
        }
        return mPackageName.equals(other.getPackageName());
      }
      return other.getPackageName() == null;
    }
    return false;
  }

  /**
   * The package name, which apps equal by SHA-256 share too (one APK holds one package).
   */
  @Override
  public int hashCode() {
    return mPackageName != null ? mPackageName.hashCode() : 0;
  }

  @Override
  public String toString() {
    // Returns only the package name, which may be null.
    return mPackageName;
  }
}
