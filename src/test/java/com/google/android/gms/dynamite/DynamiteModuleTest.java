/*
 * Runs under Robolectric and checks the loader object DynamiteModule$2 against the bundled
 * brasaria_test descriptor. Its zzA must give 7 for that module and 0 for an unknown one. Its zza
 * must return a value for version 7 and throw DynamiteModule.zza for version 8. Its zzb with true
 * must throw with a staging-forced message.
 */
package com.google.android.gms.dynamite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DynamiteModuleTest {
    @Test
    public void loader_forwardsToTheStaticHelpers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DynamiteModule.zzb.zza loader = new DynamiteModule$2();
        // 7 is the MODULE_VERSION of the test-only descriptor class.
        assertEquals(7, loader.zzA(context, "brasaria_test"));
        assertEquals(0, loader.zzA(context, "missing"));
        assertNotNull(loader.zza(context, "brasaria_test", 7));
        try {
            loader.zza(context, "brasaria_test", 8);
            fail();
        } catch (DynamiteModule.zza e) {
            assertTrue(e.getMessage().startsWith("Module brasaria_test version 8 "));
        }
        try {
            loader.zzb(context, "brasaria_test", true);
            fail();
        } catch (DynamiteModule.zza e) {
            assertTrue(e.getMessage().endsWith("no remote module brasaria_test (staging forced)"));
        }
    }
}
