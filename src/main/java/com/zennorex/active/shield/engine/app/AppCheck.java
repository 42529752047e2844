/*
 * Base class for app checks that turns signing, scan-ratio and DeepThinker results into AppThreat
 * objects. Each check has two forms: one parses a JSON string and passes the values to its Impl
 * counterpart, which makes the verdict. Subclasses can call the Impl form directly with values
 * they already hold. Each check returns null when the app is not judged a threat or its JSON is
 * malformed. When a threat is raised and the app's SHA-256 is still null, it is filled in from the
 * installed APK.
 */
package com.zennorex.active.shield.engine.app;

import android.content.Context;

import com.zennorex.active.shield.engine.model.App;
import com.zennorex.active.shield.engine.model.DeviceApps;
import com.zennorex.active.shield.engine.threat.AppThreat;
import com.zennorex.active.shield.engine.threat.ThreatSeverity;
import com.zennorex.active.shield.engine.threat.ThreatType;
import com.socks.library.KLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AppCheck {

    private Context mContext;
    /**
     * Threshold compared against positives/total; zero or below turns the ratio check off.
     */
    protected float mVTRatio;

    public AppCheck(Context context, float vtRatio){
        mContext = context;
        mVTRatio = vtRatio;
    }

    /**
     * Expects an object whose certificates array holds objects with a sha1 string; a null string
     * or any missing key gives null.
     */
    protected AppThreat checkRepackaged(App app, String certificatesArray){
        if (certificatesArray != null) {
            try {
                if (app.getPackageName().equals("com.azure.authenticator")) {
                    KLog.d("1");
                }
                JSONObject jsonObject = new JSONObject(certificatesArray);
                JSONArray jsonArray = jsonObject.getJSONArray("certificates");
                String[] certificates = new String[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject certificatesObject = jsonArray.getJSONObject(i);
                    certificates[i] = certificatesObject.getString("sha1");
                }
                return checkRepackagedImpl(app,certificates);
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Raises a HIGH APP_REPACKAGED threat when no known certificate equals any of the app's
     * hashes; an app with no hash array is never flagged. Example: known A and B against app hash
     * B match, so null is returned, while an empty known list always yields a threat.
     */
    protected AppThreat checkRepackagedImpl(App app, String[] certificates){
        if (app.getCertificateHash() == null) {
            return null;
        }

        // set when any known certificate matches one of the app's certificate hashes
        boolean certificateMatched = false;
        for (String cert : certificates) {
            String []certificateHash = app.getCertificateHash();
            for (String hash : certificateHash) {
                if (cert.equals(hash)) {
                    certificateMatched = true;
                    // break leaves only the inner loop; the outer loop continues, which cannot
                    // reset the flag.
                    break;
                }
            }
        }
        if (!certificateMatched) {
            if(app.getSHA256() == null){
                app.setSHA256(DeviceApps.getAPKSHA256(mContext.getPackageManager(),app.getPackageName()));
            }
            AppThreat appThreat = new AppThreat(app);
            appThreat.setSeverity(ThreatSeverity.HIGH);
            appThreat.setThreatType(ThreatType.APP_REPACKAGED);

            return appThreat;
        }
        return null;
    }

    protected AppThreat checkVTMalicious(App app, String vtResult) {
        if (vtResult == null) {
            return null;
        }
        try {
            JSONObject virusTotalObject = new JSONObject(vtResult);
            int positives = virusTotalObject.getInt("positives");
            int total = virusTotalObject.getInt("total");

            return checkVTMaliciousImpl(app,positives,total);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Example: 5 positives of 60 gives about 0.083, a threat at mVTRatio 0.05 but not at 0.1. With
     * a total of 0, a positive count gives infinity and is flagged, while 0 of 0 gives NaN, which
     * compares false.
     */
    protected AppThreat checkVTMaliciousImpl(App app, int positives, int total) {
        if (mVTRatio > 0) {
            float ratio = (float) positives / (float) total;
            if (ratio > mVTRatio) {
                if(app.getSHA256() == null){
                    app.setSHA256(DeviceApps.getAPKSHA256(mContext.getPackageManager(),app.getPackageName()));
                }
                AppThreat appThreat = new AppThreat(app);
                appThreat.setSeverity(ThreatSeverity.HIGH);
                appThreat.setThreatType(ThreatType.MALWARE);
                appThreat.setVtPositives(positives);
                appThreat.setVtTotal(total);
                return appThreat;
            }
        }

        return null;
    }

    /**
     * malicious counts as true only when it equals 1. A missing convicted_by becomes an empty
     * string, while threat_description and malware_family must be present.
     */
    protected AppThreat checkDeepThinker(App app, String deepThinkerResult) {
        try {
            JSONObject deepThinkerObject = new JSONObject(deepThinkerResult);
            int malicious = deepThinkerObject.getInt("malicious");
            boolean isMalicious = false;
            if (malicious == 1) {
                isMalicious = true;
            }
            return checkDeepThinkerImpl(app,isMalicious,deepThinkerObject.optString("convicted_by"),
                    deepThinkerObject.getString("threat_description"),deepThinkerObject.getString("malware_family"));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Only a true malware flag yields a threat; description, family and convictedBy are copied on
     * unchanged, null included.
     */
    protected AppThreat checkDeepThinkerImpl(App app, boolean malware, String convictedBy,
    String descr, String family){
        if(malware){
            if(app.getSHA256() == null){
                app.setSHA256(DeviceApps.getAPKSHA256(mContext.getPackageManager(),app.getPackageName()));
            }
            AppThreat appThreat = new AppThreat(app);
            appThreat.setSeverity(ThreatSeverity.HIGH);
            appThreat.setThreatType(ThreatType.MALWARE);
            appThreat.setDescription(descr);
            appThreat.setFamily(family);
            appThreat.setConvictedBy(convictedBy);
            return appThreat;
        }
        return null;
    }

}
