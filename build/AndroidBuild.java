/*
 * main makes one pass over target/aar in sorted order, and each archive feeds two shared lists:
 * the aapt command, which gains one -S per library with resources, and the packages that need
 * their own R class. Only after the pass are both lists used. aapt then runs once over every
 * resource directory, and its generated sources are compiled into the same target/classes that the
 * unpacked jars filled. The helpers jars and unzip only locate and extract archive contents.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.tools.ToolProvider;

/**
 * The Android part of the Maven build (generate-sources): jetifies the AARs built on the old
 * support library, unpacks every AAR's classes into target/classes and its resources, runs
 * Debian's aapt over the app's and the libraries' resources, and compiles the generated R classes.
 */
public class AndroidBuild {

    public static void main(String[] args) throws Exception {
        // args[0] must be the project directory, and target/aar must already exist, because
        // Files.list fails on a missing directory.
        Path base = Path.of(args[0]);
        Path target = base.resolve("target");
        Path aars = target.resolve("aar");
        Path jetified = Files.createDirectories(target.resolve("aar-jetified"));
        Path classes = Files.createDirectories(target.resolve("classes"));
        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);

        // The app's own manifest and res come first. --auto-add-overlay lets the library -S
        // directories added later bring in resources the app lacks. -m makes aapt write the R
        // sources under package folders inside gen.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", gen.toString(), "-F", target.resolve("resources.apk").toString()));
        // The manifest packages of libraries that declare resources, in the sorted AAR order.
        List<String> packages = new ArrayList<>();
        try (Stream<Path> list = Files.list(aars)) {
            // Sorting gives the same -S order and package order on every build, whatever order the
            // file system lists.
            for (Path aar : (Iterable<Path>) list.sorted()::iterator) {
                String name = aar.getFileName().toString();
                // Archives named androidx.* are used as they are. Every other archive is first
                // rewritten by Jetifier to the androidx names.
                if (!name.startsWith("androidx.")) {
                    Path out = jetified.resolve(name);
                    // The jetified copy is made once and reused on later builds, even if the
                    // source AAR has changed since, until aar-jetified is cleared.
                    if (!Files.exists(out)) {
                        Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                                false, false, true, false, false, null)
                                .transform2(Collections.singleton(new FileMapping(aar.toFile(), out.toFile())), true, false);
                    }
                    // From here on only the jetified copy is unpacked.
                    aar = out;
                }
                // Each archive unpacks into its own folder named after the archive file, e.g.
                // target/aar-unpacked/foo.aar.
                Path unpacked = target.resolve("aar-unpacked").resolve(name);
                unzip(aar, unpacked);
                // All jars of all AARs land in the one classes folder. A class path that appears
                // twice keeps the copy from the jar unzipped last.
                for (Path jar : jars(unpacked)) {
                    unzip(jar, classes);
                }
                // AARs without a res folder add no -S.
                if (Files.isDirectory(unpacked.resolve("res"))) {
                    aapt.add("-S");
                    aapt.add(unpacked.resolve("res").toString());
                }
                Path rTxt = unpacked.resolve("R.txt");
                // A missing or empty R.txt means the library has no resources, so no R class is
                // generated for it.
                if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                    // The first package="..." attribute in the manifest text names the R package,
                    // e.g. package="a.b" gives a.b. A manifest without one adds nothing.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                            .matcher(Files.readString(unpacked.resolve("AndroidManifest.xml")));
                    if (m.find()) {
                        packages.add(m.group(1));
                    }
                }
            }
        }
        aapt.add("--extra-packages");
        // The packages are joined with colons, e.g. a.b:c.d, and aapt writes an R class for each
        // of them as well as the app's.
        aapt.add(String.join(":", packages));
        // aapt writes to this process's console. A non-zero exit stops the build before any
        // compiling.
        if (new ProcessBuilder(aapt).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        // The R classes compile straight into target/classes, next to the unpacked library
        // classes.
        List<String> javac = new ArrayList<>(List.of("-d", classes.toString(), "-nowarn"));
        try (Stream<Path> sources = Files.walk(gen)) {
            sources.filter(p -> p.toString().endsWith(".java")).forEach(p -> javac.add(p.toString()));
        }
        // Null streams send javac's messages to the console. A non-zero result means the R sources
        // did not compile.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) {
            throw new IllegalStateException("compiling R failed");
        }
    }

    /**
     * Returns classes.jar first, then any .jar under libs in the order Files.list gives. An AAR
     * with neither yields an empty list.
     */
    private static List<Path> jars(Path unpacked) throws Exception {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(unpacked.resolve("classes.jar"))) {
            jars.add(unpacked.resolve("classes.jar"));
        }
        if (Files.isDirectory(unpacked.resolve("libs"))) {
            try (Stream<Path> libs = Files.list(unpacked.resolve("libs"))) {
                libs.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        return jars;
    }

    /**
     * Extracts every file entry of zip under into, creating parent folders as needed and
     * overwriting existing files. Directory entries are skipped, because their folders appear when
     * their files are written.
     */
    private static void unzip(Path zip, Path into) throws Exception {
        try (InputStream in = Files.newInputStream(zip); ZipInputStream entries = new ZipInputStream(in)) {
            for (ZipEntry e; (e = entries.getNextEntry()) != null; ) {
                Path out = into.resolve(e.getName());
                if (e.isDirectory()) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                // Files.copy reads the ZipInputStream only to the end of the current entry, so the
                // loop can go on to the next one.
                Files.copy(entries, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
