/*
 * Builds a display message for a Threat in two passes. The first switch picks a template by threat
 * type, some of them with '[wifi]' or '[app]' placeholders; a type with no case leaves the empty
 * string. The second switch resolves placeholders by threat category. NETWORK removes the wifi
 * part, APPLICATION substitutes the app's package name, and any other category returns the
 * template unchanged.
 */
package com.zennorex.smartblocker.features.activeshield;

import com.zennorex.active.shield.engine.threat.AppThreat;
import com.zennorex.active.shield.engine.threat.Threat;

public class ThreatUtils {

    public static String getMessage(Threat threat) {
        // Returned as is for any threat type that has no case below.
        String message = "";
        switch (threat.getThreatType()) {
            case NETWORK_MITM:
                message = "MiTM detected on '[wifi]'";
                break;

            case NETWORK_SSL_STRIPPING:
                message = "SSL strip detected on '[wifi]'";
                break;

            case APP_REPACKAGED:
                message = "Installed version of [app] is repackaged";
                break;

            case ROOT:
                message = "Device is rooted";
                break;

            case PINEAPPLE_WIFI:
                message = "Pineapple '[wifi]' detected";
                break;

            case MALWARE:
                message = "Malware detected";
                break;

            case MALICIOUS_IP:
                message = "Malicious IP detected";
                break;

            case CAPTIVE_PORTAL:
                message = "Captive portal detected on '[wifi]'";
                break;

            case WIFI_CONNECTION:
                message = "Forbidden network '[wifi]'";
                break;

            case UNKNOWN_SOURCE_INSTALLATION:
                message = "App can be installed from unknown source";
                break;

            case USB_DEBUGGING_ENABLED:
                message = "USB Debugging is enabled";
                break;

            case DEV_MODE_ENABLED:
                message = "Device has developer mode enabled";
                break;

            case FAKE_SSL_CERTIFICATES:
                message = "Fake ceritificates detected";
                break;

            case THIRD_PARTY_STORES:
                message = "Installation of apps from unknown sources is possible";
                break;

            case DEVICE_ADMIN_LIST:
                message = "Unknown device admin present";
                break;

            case DEVICE_ENCRYPTED:
                message = "Device encrypted";
                break;

            case SCREEN_PASS_CODE_NOT_PRESENT:
                message = "Passcode protection missing";
                break;

            case ROUGE_WIFI:
                message = "Rogue network '[wifi]' detected";
                break;

            case OUT_OF_DATE_OS:
                message = "Outdated Android";
                break;

            case PORT_SCANNING:
                message = "Port scanning detected on '[wifi]'";
                break;

            case STAGE_FRIGHT:
                message = "Stage fright detected on '[wifi]'";
                break;

            case ARP_SPOOFING:
                message = "ARP spoofing detected on '[wifi]'";
                break;

            case ICMP_REDIRECT:
                message = "ICMP redirection detected";
                break;

            case APP_BLACK_LIST:
                message = "[app] has been blacklisted by your administrator.";
                break;

            case SYSTEM_EVENT:
                message = "System event";
                break;
        }

        // Placeholders are resolved by category, not by type, so a template keeps its placeholder
        // unless the threat's category is one of the cases handled here.
        switch (threat.getThreatCategory()) {
            case NETWORK:
                // The longer pattern is removed first: "MiTM detected on '[wifi]'" becomes "MiTM
                // detected", whereas removing only " '[wifi]'" would leave "MiTM detected on". The
                // second replace covers templates without "on", e.g. "Rogue network '[wifi]'
                // detected" becomes "Rogue network detected".
                message = message
                        .replace(" on '[wifi]'", "")
                        .replace(" '[wifi]'", "");
                break;

            case APPLICATION:
                // Requires every APPLICATION-category threat to be an AppThreat; otherwise the
                // cast throws ClassCastException.
                AppThreat appThreat = (AppThreat) threat;

                String packageName = null;

                if (appThreat.getApp() != null) {
                    packageName = appThreat.getApp().getPackageName();
                }

                // With package com.example.app, "Installed version of [app] is repackaged" becomes
                // "Installed version of com.example.app is repackaged". Without an app or a
                // package name, the word "app" is used instead.
                if (packageName != null) {
                    message = message.replace("[app]", packageName);
                } else {
                    message = message.replace("[app]", "app");
                }
                break;

            default:
                break;
        }

        return message;
    }


}
