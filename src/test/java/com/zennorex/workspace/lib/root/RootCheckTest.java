/*
 * Checks RootCheck against Robolectric's package manager, whose installed packages the test sets
 * itself. With nothing installed, localCheck finds nothing; installing the Magisk package makes it
 * report, with that package named in its first reason. safetyNetCheck returns a pair of true
 * values both when Play services is absent and when it is present but attestation gives no result,
 * which isSuccessInObtainingResultFromSafetyNet then shows as false.
 */
package com.zennorex.workspace.lib.root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Pair;

import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.slf4j.LoggerFactory;

/** The local root check answers by what is installed; SafetyNet answers "pass" when it can't attest. */
@RunWith(RobolectricTestRunner.class)
public class RootCheckTest {

    @Test
    public void rootCheckAnswers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RootCheck check = new RootCheck(context, LoggerFactory.getLogger("root"), "udid-8");
        assertFalse(check.localCheck());

        PackageInfo magisk = new PackageInfo();
        magisk.packageName = "com.topjohnwu.magisk";
        shadowOf(context.getPackageManager()).installPackage(magisk);
        assertTrue(check.localCheck());
        assertTrue(check.getLocalCheckReason().get(0).contains("com.topjohnwu.magisk"));

        // no play services, then play services whose attestation fails: both give the default pass
        assertEquals(new Pair<>(true, true), check.safetyNetCheck("key"));
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(context.getPackageManager()).installPackage(gms);
        // Runs on another thread and is awaited with get(), which rethrows any failure as an
        // ExecutionException.
        Pair<Boolean, Boolean> attested = Executors.newSingleThreadExecutor().submit(() -> check.safetyNetCheck("key")).get();
        assertEquals(new Pair<>(true, true), attested);
        // false shows that the pair above is the default answer, not an attested one.
        assertFalse(check.isSuccessInObtainingResultFromSafetyNet());
    }
}
