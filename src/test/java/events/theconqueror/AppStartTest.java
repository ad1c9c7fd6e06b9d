/*
 * Starts MainApplication and MainActivity under Robolectric and checks that the activity reaches
 * RESUMED and is the current activity of the React host's context. It also checks that string
 * resources resolve to the expected English text, looked up both through R fields and through raw
 * integer ids.
 */
package events.theconqueror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartsAndResumesMainActivity() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume in one call.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Lifecycle.State.RESUMED, controller.get().getLifecycle().getCurrentState());
        // assertSame checks identity, so the React context must hold this exact activity instance.
        assertSame(controller.get(), app.getReactHost().getCurrentReactContext().getCurrentActivity());
    }

    @Test
    public void stringsResolveByTheirGivenIds() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("The Conqueror", context.getString(R.string.app_name));
        assertEquals("Something went wrong. Please try again.",
                context.getString(com.lanrilix.android.googlefit.R.string.something_went_wrong));
        // These lookups pass raw integer ids instead of R fields, so they hold only while these
        // ids map to these strings.
        assertEquals("No internet connection. Please try again.", context.getString(2131952351));
        assertEquals("Permission denied.", context.getString(2131952585));
        assertEquals("Could not read your sign-in from the keychain.", context.getString(2131951644));
    }
}
