/*
 * Runs a fixed sequence of device integrity checks through one DeviceIntegrity built per
 * collectThreats call. Each failed check becomes one DeviceThreat of category DEVICE with a fixed
 * type and severity. Threats are appended in check order, so the returned list follows that order
 * and holds at most one threat per type. Configuration comes from the constructor and setters: API
 * key, timeout, minimum API level, admin receiver class and the two whitelists. These values are
 * read only inside collectThreats, so setters must be called before it to take effect.
 */
package com.zennorex.active.shield.engine.handlers.Collector;

import android.content.Context;
import android.util.Base64;
import android.util.Pair;

import com.zennorex.active.shield.engine.device.DeviceIntegrity;
import com.zennorex.active.shield.engine.device.EngineRootCheck;
import com.zennorex.active.shield.engine.model.App;
import com.zennorex.active.shield.engine.model.DeviceApps;
import com.zennorex.active.shield.engine.threat.DeviceThreat;
import com.zennorex.active.shield.engine.threat.ThreatCategory;
import com.zennorex.active.shield.engine.threat.ThreatSeverity;
import com.zennorex.active.shield.engine.threat.ThreatType;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@code DeviceThreatCollector} encapsulates all the necessary methods and logic to collect
 * device threats. Device integrity is preformed here and collects relevant threats according
 * to the device integrity information.
 *
 * @see android.content.Context
 */
public class DeviceThreatCollector implements Collector {
    /**
     * Passed unchanged to checkOutdatedOS; stays -1 unless setMinAPILevel is called.
     */
    private int minAPILevel = -1;
    /**
     * Both whitelists stay null until their setters are called and are passed as they are to the
     * admin and certificate checks.
     */
    private String[] mWhitelistedAdminPackages = null;
    private String[] mWhitelistedCertificates = null;
    private Context mContext;
    /**
     * Defaults to 10 and is used only as the timeout argument of the root check.
     */
    private int timeoutInSeconds = 10;
    private String mUuid;
    private String mAdminReceiverClass;
    /**
     * Stays null unless setSafetyNetAPIKey is called; passed together with mUuid to the root
     * check.
     */
    private String mSafetyNetAPIKey;
    /**
     * Handed to each new DeviceIntegrity instance.
     */
    private String[] mAppSigningCertificateHash;

    public DeviceThreatCollector(Context context, String uuid, String adminReceiverClass,
                                 String[] appSigningCertificateHash) {
        mContext = context;
        mUuid = uuid;
        mAdminReceiverClass = adminReceiverClass;
        mAppSigningCertificateHash = appSigningCertificateHash;
    }

    public String getAdminReceiverClass() {
        return mAdminReceiverClass;
    }

    /**
     * Also read by the encryption check, so changing it affects two checks.
     */
    public void setAdminReceiverClass(String adminReceiverClass) {
        this.mAdminReceiverClass = adminReceiverClass;
    }

    public void setWhitelistedAdminPackages(String[] whitelistedAdminPackages) {
        this.mWhitelistedAdminPackages = whitelistedAdminPackages;
    }

    public void setWhitelistedCertificates(String[] whitelistedCertificates) {
        this.mWhitelistedCertificates = whitelistedCertificates;
    }

    public int getMinAPILevel() {
        return minAPILevel;
    }

    public void setMinAPILevel(int minAPILevel) {
        this.minAPILevel = minAPILevel;
    }

    public String[] getWhitelistedAdminPackages() {
        return mWhitelistedAdminPackages;
    }

    public String[] getWhitelistedCertificates() {
        return mWhitelistedCertificates;
    }

    public void setSafetyNetAPIKey(String safetyNetAPIKey) {
        this.mSafetyNetAPIKey = safetyNetAPIKey;
    }

    /**
     * The {@code collectThreats} method collects and filters device threats by the enabled
     * device integrity checks.
     *
     * @return The {@code ArrayList<DeviceThreat>}.
     * @see DeviceIntegrity
     * @see DeviceIntegrity#checkDeviceRooted(String, String, int)
     * @see DeviceIntegrity#checkAppsWithAccessibilityPermissions()
     * @see DeviceIntegrity#checkScreenPasscode()
     */
    @SuppressWarnings("unchecked")
    public ArrayList<DeviceThreat> collectThreats() {
        ArrayList<DeviceThreat> deviceThreats = new ArrayList<>();
        // A fresh instance per call, so each call runs every check again.
        DeviceIntegrity integrity = new DeviceIntegrity(mContext, mAppSigningCertificateHash);
        Pair<Boolean, EngineRootCheck> isRooted = integrity
                .checkDeviceRooted(mSafetyNetAPIKey, mUuid, timeoutInSeconds);
        // first is the verdict and second supplies the reasons; second is dereferenced whenever
        // first is true, so it must be non-null then.
        if (isRooted.first) {
            DeviceThreat deviceThreat = new DeviceThreat();
            deviceThreat.setThreatType(ThreatType.ROOT);
            deviceThreat.setSeverity(ThreatSeverity.HIGH);
            deviceThreat.setThreatCategory(ThreatCategory.DEVICE);
            StringBuilder reason = new StringBuilder();
            // Local reasons take precedence, each becoming one "-" prefixed line, so reasons a and
            // b give "-a\n-b\n". The SafetyNet reason is used only when there are no local
            // reasons. With neither, the reason is an empty string.
            if(!isRooted.second.getReasonLocal().isEmpty()){
                for (int i = 0; i < isRooted.second.getReasonLocal().size(); i++) {
                    reason.append("-");
                    reason.append(isRooted.second.getReasonLocal().get(i));
                    reason.append("\n");
                }
            }
            else if(isRooted.second.getSafetyNetReason()!=null){
                reason.append(isRooted.second.getSafetyNetReason());
            }
            deviceThreat.setReason(reason.toString());
            deviceThreats.add(deviceThreat);
        }
        if (integrity.isAppTampered()) {
            DeviceThreat deviceThreat = new DeviceThreat();
            deviceThreat.setThreatType(ThreatType.APP_TAMPERED);
            deviceThreat.setSeverity(ThreatSeverity.HIGH);
            deviceThreat.setThreatCategory(ThreatCategory.DEVICE);
            deviceThreats.add(deviceThreat);
        }
        ArrayList<String> apps = integrity.checkInstallationFromUnknownSourcesAllowed(true);
        // Raised if any package is listed or the global setting allows unknown sources, so the
        // threat can carry an empty affected list.
        if (!apps.isEmpty() || integrity.isInstallationFromUnknownSourcesAllowed()) {
            DeviceThreat deviceThreat = new DeviceThreat();
            deviceThreat.setThreatType(ThreatType.UNKNOWN_SOURCE_INSTALLATION);
            deviceThreat.setSeverity(ThreatSeverity.MEDIUM);
            deviceThreat.setThreatCategory(ThreatCategory.DEVICE);
            ArrayList<App> foundApps = new ArrayList<>();
            // Each package name is resolved to an App through the package manager, in list order.
            for (int i = 0; i < apps.size(); i++) {
                foundApps.add(DeviceApps.GetInfo(mContext.getPackageManager(), apps.get(i)));
            }
            deviceThreat.setAffectedPackages(foundApps);
            deviceThreats.add(deviceThreat);
        }

        // Raised when SELinux is not enforcing; together with root and tampering, one of the three
        // HIGH severity threats.
        if (!integrity.checkIfSeLinuxIsEnforcing()) {
            DeviceThreat deviceThreat = new DeviceThreat();
            deviceThreat.setThreatType(ThreatType.SE_LINUX_SECURITY);
            deviceThreat.setSeverity(ThreatSeverity.HIGH);
            deviceThreat.setThreatCategory(ThreatCategory.DEVICE);
            deviceThreats.add(deviceThreat);
        }
        // The store apps found become the affected packages; an empty list adds no threat.
        ArrayList<App> storeApps = integrity.checkIfThirdPartyStoresExist();
        if (!storeApps.isEmpty()) {
            DeviceThreat deviceThreat = new DeviceThreat();
            deviceThreat.setThreatType(ThreatType.THIRD_PARTY_STORES);
            deviceThreat.setSeverity(ThreatSeverity.MEDIUM);
            deviceThreat.setThreatCategory(ThreatCategory.DEVICE);
            deviceThreat.setAffectedPackages(storeApps);
            deviceThreats.add(deviceThreat);
        }

        ArrayList<App> appsNotFromGooglePlay = integrity.checkAppsInstalledFromNonGooglePlayStore();
        if (!appsNotFromGooglePlay.isEmpty()) {
            DeviceThreat deviceThreat = new DeviceThreat();
            deviceThreat.setThreatType(ThreatType.APP_FROM_UNKNOWN_SOURCE);
            deviceThreat.setSeverity(ThreatSeverity.MEDIUM);
            deviceThreat.setThreatCategory(ThreatCategory.DEVICE);
            deviceThreat.setAffectedPackages(appsNotFromGooglePlay);
            deviceThreats.add(deviceThreat);
        }

        // The outcome depends on minAPILevel, so the default -1 and a configured value can give
        // different results.
        if (integrity.checkOutdatedOS(minAPILevel)) {
            DeviceThreat deviceThreat = new DeviceThreat();
            deviceThreat.setThreatType(ThreatType.OUT_OF_DATE_OS);
            deviceThreat.setSeverity(ThreatSeverity.LOW);
            deviceThreat.setThreatCategory(ThreatCategory.DEVICE);
            deviceThreats.add(deviceThreat);
        }

        // Both the receiver class and the admin whitelist are forwarded; only a non-empty result
        // adds a threat.
        ArrayList<App> deviceAdmins = integrity
                .checkDeviceAdministrators(mAdminReceiverClass, mWhitelistedAdminPackages);
        if (!deviceAdmins.isEmpty()) {
            DeviceThreat deviceThreat = new DeviceThreat();
            deviceThreat.setThreatType(ThreatType.DEVICE_ADMIN_LIST);
            deviceThreat.setSeverity(ThreatSeverity.LOW);
            deviceThreat.setThreatCategory(ThreatCategory.DEVICE);
            deviceThreat.setAffectedPackages(deviceAdmins);
            deviceThreats.add(deviceThreat);
        }
        // The DEVICE_ENCRYPTED threat is added when the encryption check returns false.
        if (!integrity.checkIfDeviceIsEncrypted(mAdminReceiverClass)) {
            DeviceThreat deviceThreat = new DeviceThreat();
            deviceThreat.setThreatType(ThreatType.DEVICE_ENCRYPTED);
            deviceThreat.setSeverity(ThreatSeverity.LOW);
            deviceThreat.setThreatCategory(ThreatCategory.DEVICE);
            deviceThreats.add(deviceThreat);
        }
        // The accessibility check runs only when the host app's package name is one of these two
        // fixed names; any other host never gets DEVICE_ACCESSIBILITY_OPTION.
        if (mContext.getPackageName().equals("com.zennorex.active.shield.enterprise") ||
                mContext.getPackageName().equals("com.zennorex.active.shield")) {
            ArrayList<App> appsWithAccessibilityPermissions = integrity
                    .checkAppsWithAccessibilityPermissions();
            if (!appsWithAccessibilityPermissions.isEmpty()) {
                DeviceThreat deviceThreat = new DeviceThreat();
                deviceThreat.setThreatType(ThreatType.DEVICE_ACCESSIBILITY_OPTION);
                deviceThreat.setSeverity(ThreatSeverity.LOW);
                deviceThreat.setThreatCategory(ThreatCategory.DEVICE);
                deviceThreat.setAffectedPackages(appsWithAccessibilityPermissions);
                deviceThreats.add(deviceThreat);
            }
        }
        if (!integrity.checkScreenPasscode()) {
            DeviceThreat deviceThreat = new DeviceThreat();
            deviceThreat.setThreatType(ThreatType.SCREEN_PASS_CODE_NOT_PRESENT);
            deviceThreat.setSeverity(ThreatSeverity.LOW);
            deviceThreat.setThreatCategory(ThreatCategory.DEVICE);
            deviceThreats.add(deviceThreat);
        }
        // USB debugging and developer settings are separate checks, so both threats can appear in
        // one result.
        if (integrity.checkUSBDebuggingEnabled()) {
            DeviceThreat deviceThreat = new DeviceThreat();
            deviceThreat.setThreatType(ThreatType.USB_DEBUGGING_ENABLED);
            deviceThreat.setSeverity(ThreatSeverity.LOW);
            deviceThreat.setThreatCategory(ThreatCategory.DEVICE);
            deviceThreats.add(deviceThreat);
        }
        if (integrity.checkDevSettingsEnabled()) {
            DeviceThreat deviceThreat = new DeviceThreat();
            deviceThreat.setThreatType(ThreatType.DEV_MODE_ENABLED);
            deviceThreat.setSeverity(ThreatSeverity.LOW);
            deviceThreat.setThreatCategory(ThreatCategory.DEVICE);
            deviceThreats.add(deviceThreat);
        }
        // The certificate whitelist is forwarded; each returned certificate becomes one JSON
        // object in the reason.
        ArrayList<X509Certificate> fakeSSLCertificates = integrity
                .checkFakeSSLCertificates(mWhitelistedCertificates);
        if (!fakeSSLCertificates.isEmpty()) {
            DeviceThreat deviceThreat = new DeviceThreat();
            deviceThreat.setThreatType(ThreatType.FAKE_SSL_CERTIFICATES);
            deviceThreat.setSeverity(ThreatSeverity.MEDIUM);
            deviceThreat.setThreatCategory(ThreatCategory.DEVICE);
            deviceThreat.setFakeCertificates(fakeSSLCertificates);
            JSONArray array = new JSONArray();
            for (int i = 0; i < fakeSSLCertificates.size(); i++) {
                String fp = null;
                try {
                    // SHA-1 is taken over the certificate's DER encoding and hex-formatted; if
                    // either step throws, fp stays null.
                    MessageDigest digest = MessageDigest.getInstance("SHA1");
                    fp = DeviceIntegrity.byte2HexFormatted(digest.digest(fakeSSLCertificates.get(i).getEncoded()));
                } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
                    // NOOP
                }
                JSONObject object = new JSONObject();
                try {
                    // Base64.DEFAULT wraps long output and ends with a newline, so the stored
                    // signature text contains line breaks.
                    String encodedSignature = new String(Base64.encode(fakeSSLCertificates.get(i).getSignature(), Base64.DEFAULT));
                    object.put("IssuerDN Name", fakeSSLCertificates.get(i).getIssuerDN().getName());
                    object.put("Signature (Base64 encoded)", encodedSignature);
                    // org.json removes a key whose value is null, so a certificate whose
                    // fingerprint failed has no "SHA1 Fingerprint" entry.
                    object.put("SHA1 Fingerprint", fp);
                    object.put("SignatureAlgorithm", fakeSSLCertificates.get(i).getSigAlgName());
                } catch (JSONException ignored) {

                }
                // If a put throws, the object keeps the keys set so far and is still appended, so
                // the array keeps one entry per certificate, in list order.
                array.put(object);
            }
            // Unlike the root threat's plain-text lines, this reason holds the JSON array text.
            deviceThreat.setReason(array.toString());
            deviceThreats.add(deviceThreat);
        }
        return deviceThreats;
    }

    public int getTimeoutInSeconds() {
        return timeoutInSeconds;
    }

    /**
     * Read only when collectThreats starts the root check, so a change made after that call does
     * not affect it.
     */
    public void setTimeoutInSeconds(int safetyNetRequestTimeout) {
        this.timeoutInSeconds = safetyNetRequestTimeout;
    }
}
