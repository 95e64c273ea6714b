package launcher;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the dexopt of Android before 8, which Robolectric's Android no longer does: a
 * DexClassLoader writes the optimized dex of its jar or apk into the optimized directory, named
 * after it with ".dex", when there is none.
 */
@Implements(DexClassLoader.class)
public class ShadowDexClassLoader extends ShadowBaseDexClassLoader {

    @RealObject
    private DexClassLoader realObject;

    @Implementation
    protected void __constructor__(String dexPath, String optimizedDirectory, String librarySearchPath,
            ClassLoader parent) {
        Shadow.invokeConstructor(DexClassLoader.class, realObject, ClassParameter.from(String.class, dexPath),
                ClassParameter.from(String.class, optimizedDirectory),
                ClassParameter.from(String.class, librarySearchPath), ClassParameter.from(ClassLoader.class, parent));
        File source = new File(dexPath);
        File odex = new File(optimizedDirectory, source.getName().replaceAll("\\.[^.]*$", ".dex"));
        try {
            if (!odex.exists()) {
                Files.copy(source.toPath(), odex.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // dexopt failed: no optimized dex, as on the device
        }
    }
}
