/*
 * Adds work-profile state to an analysed app: whether it is protected, approved for personal use,
 * approved for work use, and added. These four flags are parcelled as 1 or 0 after AnalysisApp's
 * fields, in the same order on write and read. EnterpriseApp appends its own data after them.
 */
package com.zennorex.workspace.lib.appmodel;

import android.os.Parcel;
import android.os.Parcelable;

public class WorkApp extends AnalysisApp {

  /**
   * Protected is false unless the three-argument constructor or setProtected sets it, and the
   * other three flags start false.
   */
  private boolean mProtected;
  private boolean mApprovedForPersonal;
  private boolean mApprovedForWork;
  private boolean mAdded = false;

  public WorkApp(String packageName) {
    super(packageName);
    mProtected = false;
  }

  public WorkApp(String packageName, String versionCode) {
    super(packageName, versionCode);
    mProtected = false;
  }

  public WorkApp(String packageName, String versionCode, boolean aProtected) {
    super(packageName, versionCode);
    mProtected = aProtected;
  }

  public WorkApp(Parcel parcel) {
    super(parcel);
    // Reads protected, personal approval, work approval, then added, the order writeToParcel uses.
    // Any value other than 1 reads as false.
    if(parcel.readInt() == 1) {
      mProtected = true;
    } else {
      mProtected = false;
    }
    if(parcel.readInt() == 1) {
      mApprovedForPersonal = true;
    } else {
      mApprovedForPersonal = false;
    }
    if(parcel.readInt() == 1) {
      mApprovedForWork = true;
    } else {
      mApprovedForWork = false;
    }
    if(parcel.readInt() == 1) {
      mAdded = true;
    } else {
      mAdded = false;
    }
  }

  /**
   * Its own CREATOR, so a parcelled WorkApp comes back as a WorkApp with its four flags, not as an
   * AnalysisApp.
   */
  public static final Parcelable.Creator CREATOR= new Parcelable.Creator() {
    public WorkApp createFromParcel(Parcel parcel) {
      return new WorkApp(parcel);
    }

    public WorkApp[] newArray(int size) {
      return new WorkApp[size];
    }
  };

  public boolean isAdded() {
    return mAdded;
  }

  public void setAdded(boolean added) {
    mAdded = added;
  }

  public boolean isProtected() {
    return mProtected;
  }

  public void setProtected(boolean aProtected) {
    mProtected = aProtected;
  }

  public boolean isApprovedForPersonal() {
    return mApprovedForPersonal;
  }

  public void setApprovedForPersonal(boolean approvedForPersonal) {
    mApprovedForPersonal = approvedForPersonal;
  }

  public boolean isApprovedForWork() {
    return mApprovedForWork;
  }

  public void setApprovedForWork(boolean approvedForWork) {
    mApprovedForWork = approvedForWork;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Parent fields are written first because WorkApp(Parcel) reads them through super(parcel)
    // before its own flags.
    super.writeToParcel(dest, flags);
    if(mProtected) {
      dest.writeInt(1);
    } else {
      dest.writeInt(0);
    }
    if(mApprovedForPersonal) {
      dest.writeInt(1);
    } else {
      dest.writeInt(0);
    }
    if(mApprovedForWork) {
      dest.writeInt(1);
    } else {
      dest.writeInt(0);
    }
    if(mAdded) {
      dest.writeInt(1);
    } else {
      dest.writeInt(0);
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }
}
