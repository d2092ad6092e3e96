// Build tool run by android-resources.sh (java -cp asm.jar:asm-commons.jar Jetify.java JAR...):
// rewrites, in place, the Android support library class names in an AAR's classes.jar to their
// androidx names, as the Android Gradle plugin's jetifier does. SmartRefreshLayout 2.x as Maven
// Central serves it is built against the support library.
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * Rewrites class references inside each jar named on the command line: every .class entry goes
 * through ASM's ClassRemapper, whose Remapper swaps the first matching MAP prefix, and all entries
 * are copied in order into an in-memory zip. The static changed flag ties the two together: main
 * resets it for each jar, map sets it on any match, and the file is overwritten only when it is
 * set.
 */
public class Jetify {
    // support name (a prefix of internal names) -> androidx name
    static final String[][] MAP = {
            {"android/support/annotation/", "androidx/annotation/"},
            {"android/support/design/widget/AppBarLayout", "com/google/android/material/appbar/AppBarLayout"},
            {"android/support/design/widget/CoordinatorLayout", "androidx/coordinatorlayout/widget/CoordinatorLayout"},
            {"android/support/v4/app/Fragment", "androidx/fragment/app/Fragment"},
            {"android/support/v4/content/ContextCompat", "androidx/core/content/ContextCompat"},
            {"android/support/v4/view/NestedScrolling", "androidx/core/view/NestedScrolling"},
            {"android/support/v4/view/ScrollingView", "androidx/core/view/ScrollingView"},
            {"android/support/v4/view/ViewCompat", "androidx/core/view/ViewCompat"},
            {"android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager"},
            {"android/support/v4/widget/NestedScrollView", "androidx/core/widget/NestedScrollView"},
            {"android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView"},
    };

    static boolean changed;

    static final Remapper REMAPPER = new Remapper(Opcodes.ASM9) {
        @Override
        public String map(String name) {
            for (String[] m : MAP) {
                if (name.startsWith(m[0])) {
                    changed = true;
                    // Keeps the rest of the name, e.g. android/support/annotation/NonNull becomes
                    // androidx/annotation/NonNull.
                    return m[1] + name.substring(m[0].length());
                }
            }
            return name;
        }
    };

    public static void main(String[] args) throws IOException {
        for (String jar : args) {
            // Reset here so one jar's match cannot cause another unmatched jar to be rewritten.
            changed = false;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipInputStream in = new ZipInputStream(Files.newInputStream(Path.of(jar)));
                 ZipOutputStream out = new ZipOutputStream(bytes)) {
                for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                    byte[] data = in.readAllBytes();
                    if (entry.getName().endsWith(".class")) {
                        // Flags 0 mean no frames or max values are recomputed, so the classes
                        // named need not be loadable.
                        ClassWriter writer = new ClassWriter(0);
                        new ClassReader(data).accept(new ClassRemapper(writer, REMAPPER), 0);
                        data = writer.toByteArray();
                    }
                    // Only the name is carried over; other entry fields take their defaults.
                    out.putNextEntry(new ZipEntry(entry.getName()));
                    out.write(data);
                    out.closeEntry();
                }
            }
            // The try block has closed the zip output first, so the buffer is a complete archive.
            if (changed) {
                Files.write(Path.of(jar), bytes.toByteArray());
            }
        }
    }
}
