package launcher;

import dalvik.system.BaseDexClassLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the platform's dex loading: Robolectric's JVM cannot define classes from dex, so a
 * dex class loader finds its classes on the host's class path, where the build puts the classes
 * of the pay jar and of the plugins.
 */
@Implements(BaseDexClassLoader.class)
public class ShadowBaseDexClassLoader {

    @Implementation
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        return Class.forName(name, false, ShadowBaseDexClassLoader.class.getClassLoader());
    }
}
