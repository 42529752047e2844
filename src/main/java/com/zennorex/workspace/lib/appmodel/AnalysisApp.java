/*
 * Extends the package model with the outcome of a threat analysis: a risk level, a ready flag, a
 * status text and the raw report. Its parcel data is App's fields followed by these four, and
 * WorkApp appends its own after them, so the write and read order here must stay aligned.
 */
package com.zennorex.workspace.lib.appmodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.zennorex.active.shield.engine.model.App;
import com.zennorex.workspace.lib.analysis.AppAnalysisResult.AppThreatLevel;

public class AnalysisApp extends App {

  /**
   * Package-private, and UNKNOWN until the three-argument constructor, the parcel or setAppRisk
   * replaces it.
   */
  AppThreatLevel mAppRisk = AppThreatLevel.UNKNOWN;
  private boolean mReady;
  private String mStatusString;
  private String mRawAnalysisReport;

  public AnalysisApp(String packageName) {
    super(packageName);
  }

  public AnalysisApp(String packageName, String versionCode) {
    super(packageName, versionCode);
  }

  public AnalysisApp(String packageName, String versionCode, AppThreatLevel appThreatLevel) {
    super(packageName, versionCode);
    mAppRisk = appThreatLevel;
  }

  public AnalysisApp(Parcel parcel) {
    super(parcel);
    // Risk travels as its enum ordinal. Reordering AppThreatLevel constants changes how stored
    // parcels decode, and an ordinal past the last constant throws ArrayIndexOutOfBoundsException.
    mAppRisk = AppThreatLevel.values()[parcel.readInt()];
    if(parcel.readInt() == 1) {
      mReady = true;
    } else {
      mReady = false;
    }
    mStatusString = parcel.readString();
    mRawAnalysisReport = parcel.readString();
  }

  /**
   * Declared here so an AnalysisApp parcel is rebuilt through AnalysisApp(Parcel) and its four
   * extra fields are read.
   */
  public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
    public AnalysisApp createFromParcel(Parcel parcel) {
      return new AnalysisApp(parcel);
    }

    public AnalysisApp[] newArray(int size) {
      return new AnalysisApp[size];
    }
  };

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    // mAppRisk must be non-null here because ordinal() is called on it.
    dest.writeInt(mAppRisk.ordinal());
    if(mReady) {
      dest.writeInt(1);
    } else {
      dest.writeInt(0);
    }
    dest.writeString(mStatusString);
    dest.writeString(mRawAnalysisReport);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public AppThreatLevel getAppRisk() {
    return mAppRisk;
  }

  public void setAppRisk(AppThreatLevel appRisk) {
    mAppRisk = appRisk;
  }

  public boolean isReady() {
    return mReady;
  }

  public void setReady(boolean ready) {
    mReady = ready;
  }

  public String getStatusString() {
    return mStatusString;
  }

  public void setStatusString(String statusString) {
    mStatusString = statusString;
  }

  public String getRawAnalysisReport() {
    return mRawAnalysisReport;
  }

  public void setRawAnalysisReport(String rawAnalysisReport) {
    mRawAnalysisReport = rawAnalysisReport;
  }
}
