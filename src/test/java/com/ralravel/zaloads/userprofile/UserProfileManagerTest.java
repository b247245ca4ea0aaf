/*
 * Checks that UserProfileManager writes the access token and session secret to StorageHelper in a
 * form other than the plain text. A new manager, which has nothing in memory, reads them back from
 * storage. Storage the manager did not write, or storage after logout, gives empty strings.
 */
package com.ralravel.zaloads.userprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.ralravel.zaloads.app.AppController;
import com.ralravel.zaloads.util.StorageHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/**
 * The session LoginScreen saves is kept encoded in storage and read back by a manager that starts
 * with nothing in memory, as after the app process restarts. (Fresh managers: the app's singleton
 * keeps the context of the first test in this JVM.)
 */
@RunWith(RobolectricTestRunner.class)
public class UserProfileManagerTest {

    @Test
    public void savedSessionIsStoredEncodedAndReadBackAfterARestart() {
        UserProfileManager signedIn = new UserProfileManager();
        signedIn.saveAccessToken("1234567");
        signedIn.saveSessionSecret("secret-abc");

        Context context = AppController.getInstance().getAppContext();
        String storedToken = StorageHelper.getAccessToken(context);
        // The raw stored value is non-empty but differs from the plain token, so it is kept
        // encoded; the secret likewise differs.
        assertTrue(storedToken.length() != 0);
        assertNotEquals("1234567", storedToken);
        assertNotEquals("secret-abc", StorageHelper.getSessionSecret(context));

        // A new manager can only get the values by decoding storage, as after a restart.
        UserProfileManager restarted = new UserProfileManager();
        assertEquals("1234567", restarted.getAccessToken());
        assertEquals("secret-abc", restarted.getSessionSecret());

        // Saving a blank token leaves the stored one untouched: a new manager still reads the
        // earlier token.
        signedIn.saveAccessToken(" ");
        assertEquals("1234567", new UserProfileManager().getAccessToken());
        signedIn.logout();
    }

    @Test
    public void foreignOrClearedStorageGivesNoSession() {
        Context context = AppController.getInstance().getAppContext();
        // Plain Base64 text that the manager did not encode this way reads back as no token, "",
        // not as decoded text.
        StorageHelper.saveAccessToken(context,
                Base64.encodeToString("OTHER_KEY_1234567".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        assertEquals("", new UserProfileManager().getAccessToken());

        UserProfileManager signedIn = new UserProfileManager();
        signedIn.saveAccessToken("1234567");
        signedIn.saveSessionSecret("secret-abc");
        // After logout, both the same manager and a new one read empty strings, so the stored
        // values are gone too.
        signedIn.logout();
        assertEquals("", signedIn.getAccessToken());
        assertEquals("", new UserProfileManager().getSessionSecret());
    }
}
