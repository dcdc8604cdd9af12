// Build helper run by maven-antrun-plugin (java build/Helper.java unpack|resources TARGET), from the project root.
// unpack:    each AAR copied to target/aar/<scope> gives its classes.jar and libs/*.jar to target/classes
//            (compile scope) or target/test-classes (test scope); the first file wins.
// resources: aapt packs src/main/res with the res/ of every AAR that has ids into target/resources.ap_,
//            checks that src/main/java/.../R.java agrees with aapt's ids, compiles the libraries' R classes
//            into target/test-classes and writes Robolectric's test_config.properties.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class Helper {
    /**
     * Set once by main from args[1]. Every other method resolves its paths against it, so none of
     * them may run before main assigns it.
     */
    static Path TARGET;
    /**
     * Relative to the working directory, which is why the build must run from the project root.
     */
    static final String APP_R = "src/main/java/com/example/dalnetec/R.java";

    /**
     * args[0] picks the mode. Any value other than "unpack" runs resources.
     */
    public static void main(String[] args) throws Exception {
        TARGET = Paths.get(args[1]);
        if (args[0].equals("unpack")) {
            // Compile-scope AARs go to classes and test-scope ones to test-classes. Each output
            // directory keeps its own first-wins rule.
            unpack(TARGET.resolve("aar/compile"), TARGET.resolve("classes"));
            unpack(TARGET.resolve("aar/test"), TARGET.resolve("test-classes"));
        } else {
            resources();
        }
    }

    static List<Path> aars(Path dir) throws IOException {
        // A missing scope directory gives an empty list, so a build with no AARs in that scope
        // unpacks nothing.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            // Sorting by path fixes the order, so when two AARs hold the same class, the first by
            // name wins on every run.
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    static void unpack(Path aarDir, Path out) throws IOException {
        Files.createDirectories(out);
        for (Path aar : aars(aarDir)) {
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) { unjar(in, out); }
                    }
                }
            }
        }
    }

    static void unjar(InputStream in, Path out) throws IOException {
        // The ZipInputStream is not closed here. The caller's try-with-resources closes the entry
        // stream beneath it.
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().startsWith("META-INF/") && e.getName().endsWith(".SF")) continue;
            Path f = out.resolve(e.getName());
            // An existing file is kept. This covers files from an earlier AAR, from an earlier run
            // and from the project's own compiled classes.
            if (Files.exists(f)) continue;
            Files.createDirectories(f.getParent());
            // Copies only the current entry, because the ZipInputStream stops at that entry's end.
            Files.copy(jar, f);
        }
    }

    static void resources() throws Exception {
        Path work = TARGET.resolve("aar-res");
        Path gen = TARGET.resolve("generated-sources/aapt");
        // Clearing gen keeps the R.java of a library that was removed from being compiled again.
        deleteTree(gen);
        Files.createDirectories(gen);
        // Debian's framework-res predates android:localeConfig (API 33): aapt gets the manifest without it
        Path manifest = TARGET.resolve("AndroidManifest.xml");
        Files.writeString(manifest, Files.readString(Paths.get("src/main/AndroidManifest.xml"))
                .replaceAll("\\s*android:localeConfig=\"[^\"]*\"", ""));
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-S", "src/main/res"));
        List<String> packages = new ArrayList<>();
        // Test AARs follow compile AARs, so the -S order and the package list match the unpack
        // order.
        List<Path> all = new ArrayList<>(aars(TARGET.resolve("aar/compile")));
        all.addAll(aars(TARGET.resolve("aar/test")));
        for (Path aar : all) {
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                ZipEntry rtxt = zip.getEntry("R.txt");
                // An AAR without an R.txt, or with an empty one, adds no resources and no package.
                if (rtxt == null || rtxt.getSize() == 0) continue;
                String libManifest = new String(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes());
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(libManifest);
                // An AAR whose manifest has no package attribute is skipped.
                if (!m.find()) continue;
                Path res = work.resolve(aar.getFileName().toString()).resolve("res");
                // Re-extracted on each run, so files dropped from a newer AAR do not linger.
                deleteTree(res);
                for (ZipEntry e : Collections.list(zip.entries())) {
                    if (e.isDirectory() || !e.getName().startsWith("res/")) continue;
                    Path f = res.getParent().resolve(e.getName());
                    Files.createDirectories(f.getParent());
                    byte[] data = zip.getInputStream(e).readAllBytes();
                    // "/values" also matches qualified folders such as values-fr. For example, <id
                    // name="foo"/> becomes <item name="foo" type="id"/>, and any line containing
                    // android:lStar becomes an empty line.
                    if (e.getName().endsWith(".xml") && e.getName().contains("/values")) {
                        // aapt 1 knows neither <id name=".."/> in values nor the API 31 attribute lStar
                        String text = new String(data, "UTF-8")
                                .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>")
                                .replaceAll("(?m)^.*android:lStar.*$", "");
                        data = text.getBytes("UTF-8");
                    }
                    Files.write(f, data);
                }
                // An AAR with an R.txt but no res/ entries gets no directory here, so it adds
                // neither a -S nor a package.
                if (!Files.isDirectory(res)) continue;
                // Each package named here makes aapt write a separate R.java under gen.
                packages.add(m.group(1));
                cmd.add("-S");
                cmd.add(res.toString());
            }
        }
        cmd.addAll(List.of("-F", TARGET.resolve("resources.ap_").toString(), "-J", gen.toString()));
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            // The packages are joined with colons, for example "a.b:c.d".
            cmd.add(String.join(":", packages));
        }
        run(cmd);

        Path appR = gen.resolve("com/example/dalnetec/R.java");
        Map<String, String> ids = ids(new String(Files.readAllBytes(appR)));
        List<String> bad = new ArrayList<>();
        // Only the names in the checked-in R.java are checked. A name aapt did not generate gives
        // got null and is reported as "resources null". Names that only aapt produced go
        // unreported.
        ids(new String(Files.readAllBytes(Paths.get(APP_R)))).forEach((name, value) -> {
            String got = ids.get(name);
            if (!value.equals(got)) bad.add(name + ": R.java " + value + ", resources " + got);
        });
        if (!bad.isEmpty()) throw new IllegalStateException("R.java and the resources disagree:\n" + String.join("\n", bad));
        // Only the libraries' R files are compiled next. The app's R class is compiled from the
        // checked-in R.java.
        Files.delete(appR);

        List<String> sources;
        try (Stream<Path> s = Files.walk(gen)) {
            sources = s.filter(p -> p.toString().endsWith(".java")).map(Path::toString).collect(Collectors.toList());
        }
        Path out = TARGET.resolve("test-classes");
        Files.createDirectories(out);
        // With no library packages, gen holds no sources and javac is not run.
        if (!sources.isEmpty()) {
            List<String> javac = new ArrayList<>(List.of("-nowarn", "-d", out.toString()));
            javac.addAll(sources);
            // Null streams send javac's diagnostics to the console. A non-zero return fails the
            // build.
            if (javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0)
                throw new IllegalStateException("javac failed on the libraries' R classes");
        }
        // Written into test-classes, so the file sits on the test classpath at this resource path.
        Path config = out.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config,
                "android_merged_manifest=" + Paths.get("src/main/AndroidManifest.xml").toAbsolutePath() + "\n"
                + "android_resource_apk=" + TARGET.resolve("resources.ap_").toAbsolutePath() + "\n"
                + "android_custom_package=com.example.dalnetec\n");
    }

    /** "type/name" -> value of every `int name = value` in an R.java. */
    static Map<String, String> ids(String java) {
        // type follows the most recent nested class and ignores the outer R. For example, "class
        // string {" followed by "int app_name = 0x7f0a0001;" gives the key "string/app_name" with
        // the value "2131361793". Array fields such as "int[] x" do not match.
        Map<String, String> ids = new HashMap<>();
        String type = "";
        for (String line : java.split("\n")) {
            Matcher c = Pattern.compile("class (\\w+)").matcher(line);
            if (c.find() && !c.group(1).equals("R")) type = c.group(1);
            Matcher m = Pattern.compile("int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+);").matcher(line);
            // Long.decode accepts both hex and decimal, so the two R files compare equal when they
            // write the same value in different forms.
            if (m.find()) ids.put(type + "/" + m.group(1), String.valueOf(Long.decode(m.group(2))));
        }
        return ids;
    }

    static void run(List<String> cmd) throws Exception {
        // inheritIO sends aapt's output to the build log.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // The message names only the first two words of the command, such as "failed: aapt
        // package".
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + cmd.get(0) + " " + cmd.get(1));
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // In reverse order deeper paths come first, so each directory is already empty when it
            // is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
