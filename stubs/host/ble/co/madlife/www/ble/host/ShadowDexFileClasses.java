// Host piece, not app code: Robolectric's Android runtime has no dex files, so DexFile lists no
// classes and Sugar ORM 1.3 could not find its tables. This shadow lists the classes of the class
// path's folders instead, each name once, as the dex file of the app would.
package ble.co.madlife.www.ble.host;

import dalvik.system.DexFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDexFile;

import java.io.File;
import java.nio.file.Files;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Stream;

@Implements(DexFile.class)
public class ShadowDexFileClasses extends ShadowDexFile {

    @Implementation
    protected static String[] getClassNameList(Object cookie) throws Exception {
        Set<String> names = new LinkedHashSet<>();
        Enumeration<URL> roots = ShadowDexFileClasses.class.getClassLoader().getResources("");
        while (roots.hasMoreElements()) {
            URL url = roots.nextElement();
            if (!url.getProtocol().equals("file")) {
                continue;
            }
            Path root = Paths.get(url.toURI());
            try (Stream<Path> files = Files.walk(root)) {
                files.map(p -> root.relativize(p).toString())
                        .filter(p -> p.endsWith(".class"))
                        .forEach(p -> names.add(p.substring(0, p.length() - 6).replace(File.separatorChar, '.')));
            }
        }
        return names.toArray(new String[0]);
    }
}
