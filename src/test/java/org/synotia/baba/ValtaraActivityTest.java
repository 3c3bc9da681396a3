/*
 * Checks that the app's launcher intent names ValtaraActivity, and that starting that activity
 * through Robolectric registers it as SDL's context and logs the loading of the Valtara library.
 */
package org.synotia.baba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ValtaraActivityTest {
    @Test
    public void launcherIntentStartsTheEngineActivity() {
        Context context = RuntimeEnvironment.getApplication();
        // This is null when the package declares no launcher activity, and the next line would
        // then throw.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage("org.synotia.baba");
        assertEquals(ValtaraActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(ValtaraActivity.class, launch).setup().get();
        assertSame(activity, SDLActivity.getContext());
        // The message must match exactly: SDLActivity logs it under the tag SDL before each
        // System.loadLibrary attempt.
        assertTrue(ShadowLog.getLogsForTag("SDL").stream()
                .anyMatch(log -> log.msg.equals("Loading library Valtara")));
    }
}
