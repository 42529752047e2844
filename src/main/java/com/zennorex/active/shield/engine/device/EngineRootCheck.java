/*
 * Decides whether the device should be reported as rooted, using an on-device check and a
 * SafetyNet attestation fetched at most once per hour. checkSafetyNetRootIntegrity runs
 * RootCheck's attestation only when no result is stored in private SharedPreferences or the stored
 * one is an hour old or more; otherwise it answers from the stored values. Only successful
 * attestations are stored, so a failed one is retried on the next call. The reason getters expose
 * details of the last local run and the last fresh attestation.
 */
package com.zennorex.active.shield.engine.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import java.util.ArrayList;

import org.slf4j.Logger;

public class EngineRootCheck {

  private static final String ROOT_CHECK_PREF = "device_in_pref";
  private static final String BASIC_INTEGRITY_CHECK = "basic_integrity";
  private static final String PROFILE_MISMATCH = "profile_mismatch";
  private static final String SAFETY_NET_LAST_FETCHED = "safety_net_last_fetched";
  /**
   * 3,600,000 ms: a result stored at time t serves calls up to t + 3,599,999 ms, and a call at t +
   * 3,600,000 fetches again.
   */
  private static final long SAFETY_CHECK_INTERVAL = 60 * 60 * 1000; // Ping Safety Net only once in an hour for root

  private RootCheck mRootCheck;
  private SharedPreferences mRootCheckPref;
  private ArrayList<String> mReasonLocal;
  private String safetyNetReason;

  public EngineRootCheck(Context context, Logger logger, String requestHash) {
    mRootCheck = new RootCheck(context, logger, requestHash);
    mRootCheckPref = context.getSharedPreferences(ROOT_CHECK_PREF, Context.MODE_PRIVATE);
  }

  public boolean checkLocally() {
    boolean status = mRootCheck.localCheck();
    // The reason list is only filled here, so getReasonLocal returns null until this has run.
    mReasonLocal = mRootCheck.getLocalCheckReason();
    return status;
  }

  public ArrayList<String> getReasonLocal() {
    return mReasonLocal;
  }

  public String getSafetyNetReason() {
    return safetyNetReason;
  }

  public boolean isSuccessful() {
    return mRootCheck.isSuccessInObtainingResultFromSafetyNet();
  }

  /**
   * Returns true when the device should be flagged. Synchronized so concurrent callers cannot both
   * find the cache stale and start two attestations at once.
   */
  public synchronized boolean checkSafetyNetRootIntegrity(String apiKey, int timeOutSeconds) {
    if (apiKey != null) {
      long lastFetchedTimeStamp = getLastFetchedTimestampForSafetyNet();
      // -1 marks that nothing was ever stored.
      if (lastFetchedTimeStamp == -1 || System.currentTimeMillis() - lastFetchedTimeStamp >= SAFETY_CHECK_INTERVAL) {
        Pair<Boolean, Boolean> safetyNetResult = mRootCheck.safetyNetCheck(apiKey, timeOutSeconds);
        safetyNetReason = mRootCheck.getSafetyNetReason();
        if (mRootCheck.isSuccessInObtainingResultFromSafetyNet()) {
          // RootCheck returns (CTS profile match, basic integrity); the first is stored under
          // BASIC_INTEGRITY_CHECK and the second under PROFILE_MISMATCH, so stored values follow
          // the pair's order rather than the key names, and the result is true exactly when basic
          // integrity failed.
          cacheSafetyNetResults(safetyNetResult.first, safetyNetResult.second);
          return !safetyNetResult.second;
        } else {
          //failed to obtain result from safety net -> so we don't report the device as rooted
          return false;
        }
      } else {
        // Reached only when a timestamp exists, and the timestamp is only written together with
        // both flags, so the false defaults in the read are not expected to apply; safetyNetReason
        // keeps what an earlier fresh fetch set, or null.
        Pair<Boolean, Boolean> cachedSafetyNetResults = getCachedSafetyNetResults();
        return !cachedSafetyNetResults.second;
      }
    } else {
      //Status unknown
      return false;
    }
  }

  private Pair<Boolean, Boolean> getCachedSafetyNetResults() {
    boolean basicIntegrity = mRootCheckPref.getBoolean(BASIC_INTEGRITY_CHECK, false);
    boolean profileMismatch = mRootCheckPref.getBoolean(PROFILE_MISMATCH, false);
    return new Pair<>(basicIntegrity, profileMismatch);
  }

  private void cacheSafetyNetResults(boolean basicIntegrity, boolean profileMismatch) {
    SharedPreferences.Editor editor = mRootCheckPref.edit();
    editor.putBoolean(BASIC_INTEGRITY_CHECK, basicIntegrity);
    editor.putBoolean(PROFILE_MISMATCH, profileMismatch);
    editor.putLong(SAFETY_NET_LAST_FETCHED, System.currentTimeMillis());
    editor.apply();
  }

  private long getLastFetchedTimestampForSafetyNet() {
    return mRootCheckPref.getLong(SAFETY_NET_LAST_FETCHED, -1);
  }
}
