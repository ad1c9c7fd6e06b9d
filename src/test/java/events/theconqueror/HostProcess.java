package events.theconqueror;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/**
 * The host's part of a process start: Android creates the manifest's providers before the first activity,
 * androidx.startup's among them (it attaches ProcessLifecycleOwner to the app). Robolectric creates none and
 * runs every test in one process, so the startup and process-lifecycle singletons are first set back as a
 * new process has them.
 */
public final class HostProcess {
    private HostProcess() {
    }

    public static void createProviders() throws ReflectiveOperationException {
        set(AppInitializer.class, "sInstance", null, null);
        Object owner = ProcessLifecycleOwner.get();
        set(ProcessLifecycleOwner.class, "startedCounter", owner, 0);
        set(ProcessLifecycleOwner.class, "resumedCounter", owner, 0);
        set(ProcessLifecycleOwner.class, "pauseSent", owner, true);
        set(ProcessLifecycleOwner.class, "stopSent", owner, true);
        set(ProcessLifecycleOwner.class, "registry", owner, new LifecycleRegistry(ProcessLifecycleOwner.get()));
        Robolectric.setupContentProvider(InitializationProvider.class, "events.theconqueror.androidx-startup");
    }

    private static void set(Class<?> type, String name, Object target, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
