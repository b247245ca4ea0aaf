/*
 * Reads the app.json that FeatureCheck installs and checks that the config loads and the support
 * contact matches the file's phone and email. It then rewrites the file without its
 * "support_contact" section and expects loading to fail. The file is changed in place, so any
 * later load in the same process reads the reduced config.
 */
package com.ralravel.zaloads.cache3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralravel.zaloads.AppHarness;
import com.ralravel.zaloads.entity.TextLimitEntity;
import com.ralravel.zaloads.feature.FeatureCheck;
import com.ralravel.zaloads.util.StorageManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The installed app.json loads only with every section present; the support contact screen reads
 * its section from it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

    @Test
    public void configLoadsWithEverySectionAndFailsWithoutOne() throws Exception {
        AppHarness.freshProcess();
        assertTrue(FeatureCheck.isFeatureEnabled());
        File appJson = new File(StorageManager.getInstance().getRootPath(), "app.json");
        // Expectations come from the installed file, not fixed strings, so they follow whatever
        // bundle is shipped.
        JSONObject config = new JSONObject(new String(Files.readAllBytes(appJson.toPath()), StandardCharsets.UTF_8));

        assertTrue(ConfigManager.getInstance().downloadConfig());
        TextLimitEntity contact = ConfigManager.getInstance().getSupportContact();
        assertEquals(config.getJSONObject("support_contact").getString("phone"), contact.phone);
        assertEquals(config.getJSONObject("support_contact").getString("email"), contact.email);

        config.remove("support_contact");
        // Writes back the same JSON minus the one section. Every other section stays as installed,
        // so the missing section alone causes the failure.
        Files.write(appJson.toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
        assertFalse(ConfigManager.getInstance().downloadConfig());
    }
}
