/*
 * Sends SMS_RECEIVED broadcasts built from hand-made PDUs through the app under Robolectric, then
 * checks what the receiver leaves behind: rows in the history store and violation reports
 * collected by a local HTTP server. Each test points the server address preference at that local
 * server and stores a blocking phishing rule for its own domain. It then sends the broadcast and
 * polls until the expected history row or report appears, running the main looper between checks.
 */
package com.zennorex.smartblocker.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;

import com.zennorex.smartblocker.model.History;
import com.zennorex.smartblocker.model.Policy;
import com.zennorex.smartblocker.model.PolicyAction;
import com.zennorex.smartblocker.model.PolicyAddressType;
import com.zennorex.smartblocker.model.PolicySource;
import com.zennorex.smartblocker.model.PolicyType;
import com.zennorex.smartblocker.service.Database;
import com.zennorex.smartblocker.service.Preferences;

import io.realm.RealmModel;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import localserver.CompanyRoutes;
import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SMSReceiverTest {

    @Test
    public void smsWithBlockedAddressIsReportedAndRecordedOnlyWithTheSwitchOn() throws Exception {
        // Port 0 lets the server take any free port, and its url() then goes into the preferences
        // so that reports reach this server.
        LocalServer server = LocalServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        Preferences.setASServerAddress(server.url());
        // The rule is lowercase, but the message below writes the host in mixed case. The
        // assertions therefore also require the match to ignore case and to record the lowercase
        // target.
        blockPhishing("prize.sms-phish.example");
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{deliverPdu("You won! Claim at https://Prize.SMS-phish.example/now")})
                .putExtra("format", "3gpp");

        // Idling the main looper while the switch is still off delivers the first broadcast before
        // blocking is turned on. Robolectric queues broadcasts on that looper, so without the idle
        // both would be handled with the switch on.
        Preferences.setBlockingSMSEnabled(false);
        app.sendBroadcast(sms);
        shadowOf(Looper.getMainLooper()).idle();
        Preferences.setBlockingSMSEnabled(true);
        app.sendBroadcast(sms);

        // the first SMS, had it been checked, would be in the history and the reports too
        await(() -> reports() > 0);
        // Await only shows that something was reported; these exact counts of one are what rule
        // out the message sent while switched off.
        assertEquals(1, history("prize.sms-phish.example"));
        assertEquals(1, reports());
        server.stop();
    }

    @Test
    public void longSmsIsCheckedInAllItsParts() throws Exception {
        LocalServer server = LocalServer.start(0);
        Preferences.setASServerAddress(server.url());
        blockPhishing("parcel.sms-phish.example");
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{partPdu("Your parcel is held at the depot. Pay the fee to get it: ", 1, 2),
                        partPdu("https://parcel.sms-phish.example/pay", 2, 2)})
                .putExtra("format", "3gpp");

        // The link sits wholly in the second PDU and the first part has none, so a history row
        // appears only if the receiver reads past the first part.
        Preferences.setBlockingSMSEnabled(true);
        RuntimeEnvironment.getApplication().sendBroadcast(sms);

        // Only the history row is awaited here, because the reports helper filters on the other
        // test's domain.
        await(() -> history("parcel.sms-phish.example") == 1);
        server.stop();
    }

    /**
     * Stores one Block/Phishing domain rule from the Phishings source. Passing false to putObjects
     * adds it without the replacement of older firewall rules that true triggers, as DatabaseTest
     * shows.
     */
    private static void blockPhishing(String domain) {
        Policy rule = new Policy();
        rule.setTarget(domain);
        rule.setAction(PolicyAction.Block);
        rule.setType(PolicyType.Phishing);
        rule.setSource(PolicySource.Phishings);
        rule.setAddressType(PolicyAddressType.DOMAIN.toInt());
        ArrayList<RealmModel> rules = new ArrayList<>();
        rules.add(rule);
        Database.getInstance().putObjects(rules, false);
    }

    /**
     * Counts the reports the local server stored for the first test's domain by matching a JSON
     * fragment in each body. The lock on the list keeps it from being changed while the stream
     * reads it.
     */
    private static long reports() {
        synchronized (CompanyRoutes.VIOLATIONS) {
            return CompanyRoutes.VIOLATIONS.stream().filter(v -> v.contains("\"target\":\"prize.sms-phish.example\"")).count();
        }
    }

    /** A GSM SMS-DELIVER from 5551234 with the text in UCS-2. */
    private static byte[] deliverPdu(String text) {
        // UTF-16BE writes two bytes per character and no byte-order mark, so body.length is twice
        // the text length.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // Only the last header byte varies: it is the body length in bytes. Being one byte, it
        // limits the text to 255 bytes, or 127 characters; the 53-character text used above gives
        // 106.
        pdu.writeBytes(new byte[]{0x00, 0x04, 0x07, (byte) 0x81, 0x55, 0x15, 0x32, (byte) 0xf4, 0x00, 0x08,
                0x42, 0x10, 0x10, 0x00, 0x00, 0x00, 0x00, (byte) body.length});
        pdu.writeBytes(body);
        return pdu.toByteArray();
    }

    /** One part of a long SMS: the SMS-DELIVER above with a concatenation header (reference 42). */
    private static byte[] partPdu(String text, int part, int parts) {
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The length byte counts the six bytes written after it, ending with the part count and
        // part number, plus the body. Part 1's 57-character text therefore gives 6 + 114 = 120.
        pdu.writeBytes(new byte[]{0x00, 0x44, 0x07, (byte) 0x81, 0x55, 0x15, 0x32, (byte) 0xf4, 0x00, 0x08,
                0x42, 0x10, 0x10, 0x00, 0x00, 0x00, 0x00, (byte) (6 + body.length), 0x05, 0x00, 0x03, 0x2a,
                (byte) parts, (byte) part});
        pdu.writeBytes(body);
        return pdu.toByteArray();
    }

    private static int history(String target) {
        // -1 marks "no answer yet", since 0 is a valid count; await polls until the listener
        // replaces it.
        int[] found = {-1};
        Database.getInstance().getHistory(new Database.DBListener() {
            @Override
            public void onCompleted(boolean success, Object result) {
                int count = 0;
                // The unchecked cast relies on getHistory handing back a List<History>; the
                // success flag is not looked at.
                for (History history : (List<History>) result) {
                    if (history.getTarget().equals(target)) count++;
                }
                found[0] = count;
            }

            @Override
            public void onLoadRules(String[] ips, String[] domains) {
            }
        });
        // The listener runs only when the main looper is idled, which await does between polls.
        await(() -> found[0] >= 0);
        return found[0];
    }

    private static void await(BooleanSupplier condition) {
        // The condition is checked before each sleep, so one that is already true costs no wait.
        // After at most 250 rounds of 20 ms, about 5 seconds, the final assertion fails with
        // "timed out".
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Idling the main looper each round lets queued broadcasts and Database callbacks run;
            // without it, a condition that depends on them would never turn true.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
