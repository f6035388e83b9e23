/*
 * Checks that PermissionsChecker.lacksPermissions stays true while any named permission is missing
 * and turns false only when all are granted. The permissions are granted one at a time through
 * Robolectric's shadow application.
 */
package com.ralnolin.control.tool;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class PermissionsCheckerTest {

    @Test
    public void lacksPermissionsUntilEveryOneIsGranted() {
        Application app = RuntimeEnvironment.getApplication();
        PermissionsChecker checker = new PermissionsChecker(app);

        assertTrue(checker.lacksPermissions(Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE));

        // With only CAMERA granted, CALL_PHONE is still missing, so the result stays true.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(checker.lacksPermissions(Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE));

        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        assertFalse(checker.lacksPermissions(Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE));
    }
}
