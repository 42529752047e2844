/*
 * Starts the app under Robolectric, the way a launcher does, and prints each screen it reaches.
 * First it builds a PKCS12 trust store that holds the local server's certificate and installs it
 * through the JSSE system properties. It then stores the server address in the default
 * preferences. From there it follows each activity that the current screen starts. run() advances
 * the looper clock and real time together, next() polls for the next started activity, open()
 * builds it, and show() with print() dumps its visible text. The server is stopped in a finally
 * block, even when a step fails.
 */
package com.zennorex.smartblocker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zennorex.smartblocker.features.activeshield.ASAPI;
import com.zennorex.smartblocker.features.splash.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.time.Duration;

import localserver.CompanyRoutes;
import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the launcher does (SBApplication, then SplashActivity) against the local
 * server and prints each screen it shows. With -Demail=... it also fills in the email form, enters
 * the code that the server issued and goes on through onboarding (the rules load from the company
 * server over HTTPS) to the main screen. Run by README's command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        LocalServer server = LocalServer.start(0);
        // the device trusts the company's certificate, as after its administrator installed it:
        // in the trust store that every connection reads
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // Loading from null gives an empty key store, ready to take the certificate entry.
        trust.load(null, null);
        trust.setCertificateEntry("localserver", LocalServer.certificate());
        File store = File.createTempFile("trust", ".p12");
        store.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(store)) {
            trust.store(out, "trust".toCharArray());
        }
        // The default SSL context reads these properties when it is first created, so they have to
        // be set before the app opens any connection.
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "trust");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        try {
            // commit() writes at once, so the splash screen reads the local server's address.
            PreferenceManager.getDefaultSharedPreferences(SBApplication.sharedApplication).edit()
                    .putString(ASAPI.REGISTER_SERVER_KEY, server.url()).commit();
            // a device without managed configuration gives an empty bundle (Robolectric's gives null)
            shadowOf((RestrictionsManager) SBApplication.sharedApplication.getSystemService(Context.RESTRICTIONS_SERVICE))
                    .setApplicationRestrictions(new Bundle());
            // setup() takes the splash screen through create, start and resume.
            Activity screen = show(Robolectric.buildActivity(SplashActivity.class).setup().get());
            String email = System.getProperty("email");
            // The screen the splash screen starts; next() fails if it opens none.
            screen = show(open(next()));
            // The form is filled in only when an email is given and the screen really has the
            // email field.
            if (email != null && screen.findViewById(R.id.et_email) != null) {
                ((EditText) screen.findViewById(R.id.et_firstname)).setText("Test");
                ((EditText) screen.findViewById(R.id.et_lastname)).setText("User");
                ((EditText) screen.findViewById(R.id.et_email)).setText(email);
                screen.findViewById(R.id.bt_register).performClick();
                // Gives the registration request about three seconds of both looper time and real
                // time to finish.
                run(3);
                show(screen);
                // The code the server issued for this email; when there is none, the walk stops at
                // the code screen.
                String code = CompanyRoutes.CODES.get(email);
                if (code != null) {
                    ((EditText) screen.findViewById(R.id.et_code)).setText(code);
                    screen.findViewById(R.id.bt_register).performClick();
                    run(3);
                    show(screen);
                    // Follows the next two screens that onboarding opens, with a pause between
                    // them for the rules to load.
                    show(open(next()));
                    run(3);
                    show(open(next()));
                }
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Runs seconds × 10 steps of 100 ms. Each step advances the main looper's clock and also
     * sleeps, so background threads can progress too. For example, run(3) takes 30 steps and
     * run(0.1) takes one.
     */
    private static void run(double seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /**
     * Tries 100 times, with one 100 ms step each time, so it gives up after about ten seconds of
     * both clocks.
     */
    private static Intent next() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Intent next = shadowOf(SBApplication.sharedApplication).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            run(0.1);
        }
        throw new AssertionError("the app opened no other screen");
    }

    /**
     * Builds the activity class the intent names and gives it that intent, as the system would.
     */
    private static Activity open(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Activity show(Activity activity) {
        // A header per screen, marked when the activity is already finishing.
        System.out.println("=== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (closing)" : ""));
        print(activity.getWindow().getDecorView(), "  ");
        return activity;
    }

    /**
     * Prints the view tree flat, at one indent, and skips any view that is not visible along with
     * all its children. For a TextView, and so for an EditText or a Button, it prints the text,
     * then the hint in brackets only when the text is empty, then any error after "!". Other leaf
     * views are printed by class name only, and only when they have an id.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String line = view.getClass().getSimpleName() + ": " + text.getText()
                    + (text.getHint() != null && text.length() == 0 ? "[" + text.getHint() + "]" : "")
                    + (text.getError() != null ? "  ! " + text.getError() : "");
            System.out.println(indent + line);
        } else if (!(view instanceof ViewGroup) && view.getId() != View.NO_ID) {
            System.out.println(indent + view.getClass().getSimpleName());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
