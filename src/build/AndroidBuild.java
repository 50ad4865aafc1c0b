// Build step run by maven-antrun-plugin at generate-sources (see pom.xml).
// Maven has no Android plugin here, so this does what the Android build would:
//  1. unpacks each AndroidX/Material AAR's classes.jar and libs/*.jar into target/classes (test AARs into target/test-classes);
//  2. compiles every AAR's res/ and src/main/res with aapt2 and links them into target/android/resources.ap_,
//     keeping each id that src/main/java/com/zenvifen/vpn/R.java gives (stable ids), and fails when one differs;
//  3. writes and compiles the libraries' own R classes (androidx.appcompat.R, com.google.android.material.R, ...)
//     with the final ids of the linked table.
// Usage: java AndroidBuild.java <project dir> <build dir>
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;

/**
 * main sets the static paths below before any helper runs. unpack, writeLibraryR and others read
 * them, so the helpers only work after main has assigned them.
 */
public class AndroidBuild {
    static final String APP_PACKAGE = "com.zenvifen.vpn";
    /**
     * base is the project dir and target the build dir. android, which is target/android, holds
     * the AAR lists and the link inputs and outputs. cache is target/android/aars and holds the
     * exploded AARs.
     */
    static Path base, target, android, cache;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]);
        target = Paths.get(args[1]);
        android = target.resolve("android");
        cache = android.resolve("aars");
        Files.createDirectories(cache);

        List<Path> libs = new ArrayList<>();
        // Only the main AARs are kept in libs, because they feed resource linking and library R
        // classes. Test AARs add classes only.
        for (Path aar : readList(android.resolve("aars.txt"))) libs.add(unpack(aar, target.resolve("classes")));
        for (Path aar : readList(android.resolve("test-aars.txt"))) unpack(aar, target.resolve("test-classes"));

        // android-all-14.jar serves as the framework table. With --auto-add-overlay, a later -R
        // input may add new resources instead of failing. Among conflicting -R inputs the last one
        // wins, so the app's resources, added after the libraries, override them.
        List<String> link = new ArrayList<>(List.of("aapt2", "link", "-o", android.resolve("resources.ap_").toString(),
                "-I", android.resolve("android-all-14.jar").toString(),
                "--manifest", base.resolve("src/main/AndroidManifest.xml").toString(), "--auto-add-overlay"));
        for (Path lib : libs) {
            Path res = lib.resolve("res");
            // Skips AARs with no res or with only empty directories, since isEmpty looks for
            // regular files.
            if (!Files.isDirectory(res) || isEmpty(res)) continue;
            Path flata = lib.resolve("res.flata");
            // res.flata is cached in the exploded AAR dir, so it is compiled once per exploded
            // AAR. inlineMacros rewrites the cached res files in place before that first compile.
            if (!Files.exists(flata)) {
                inlineMacros(res);
                run(List.of("aapt2", "compile", "--dir", res.toString(), "-o", flata.toString()));
            }
            link.addAll(List.of("-R", flata.toString()));
        }
        Path appRes = base.resolve("src/main/res");
        Map<String, String> resNames = new HashMap<>();
        if (Files.isDirectory(appRes) && !isEmpty(appRes)) {
            Path flata = android.resolve("app-res.flata");
            // The app's resources are always recompiled because they change between builds, unlike
            // the size-keyed AAR cache.
            Files.deleteIfExists(flata);
            run(List.of("aapt2", "compile", "--dir", appRes.toString(), "-o", flata.toString()));
            link.addAll(List.of("-R", flata.toString()));
            // Only app resources are collected, because stable ids are written only for the app
            // package.
            collectNames(appRes, resNames);
        }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) link.addAll(List.of("-A", assets.toString()));

        Map<String, Integer> appIds = readAppR(base.resolve("src/main/java/com/zenvifen/vpn/R.java"));
        StringBuilder stable = new StringBuilder();
        for (Map.Entry<String, Integer> e : appIds.entrySet()) {
            // Turns a key like "style/Theme_App" into type "style" and name "Theme_App". When
            // collectNames found no such key, style names fall back to underscores read as dots,
            // giving "Theme.App". Other types keep the name as written.
            String type = e.getKey().substring(0, e.getKey().indexOf('/'));
            String name = e.getKey().substring(type.length() + 1);
            String real = resNames.getOrDefault(e.getKey(), type.equals("style") ? name.replace('_', '.') : name);
            // Each line pins one app resource to its R.java id, padded to eight hex digits, so
            // aapt2 link assigns that same id.
            stable.append(String.format("%s:%s/%s = 0x%08x%n", APP_PACKAGE, type, real, e.getValue()));
        }
        Path stableIds = android.resolve("stable-ids.txt");
        Files.writeString(stableIds, stable);
        Path rTxt = android.resolve("R.txt");
        // R.txt lists every final id of the linked table, and both the id check and the library R
        // classes read it.
        link.addAll(List.of("--stable-ids", stableIds.toString(), "--output-text-symbols", rTxt.toString()));
        run(link);

        Symbols linked = Symbols.read(rTxt);
        // The check runs before the library R classes are written, so a mismatch stops the build
        // first.
        checkAppIds(appIds, linked);
        writeLibraryR(libs, linked);
    }

    static List<Path> readList(Path file) throws IOException {
        // A missing or blank list file means no AARs, not an error.
        if (!Files.exists(file)) return List.of();
        String text = Files.readString(file).trim();
        if (text.isEmpty()) return List.of();
        // Entries are separated by File.pathSeparator, which is ':' on Unix and ';' on Windows,
        // like a classpath.
        return Arrays.stream(text.split(File.pathSeparator)).map(Paths::get).collect(Collectors.toList());
    }

    static boolean isEmpty(Path dir) throws IOException {
        // Files.walk includes the directory itself. A tree of nested empty folders still counts as
        // empty.
        try (Stream<Path> s = Files.walk(dir)) {
            return s.noneMatch(Files::isRegularFile);
        }
    }

    /** Explodes an AAR into the cache (once) and copies its classes into classesDir. */
    static Path unpack(Path aar, Path classesDir) throws IOException {
        // The cache dir name is the file name without .aar plus the byte size. For example,
        // core.aar of 52311 bytes becomes "core-52311", so a changed AAR of a different size gets
        // a fresh dir.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = cache.resolve(name + "-" + Files.size(aar));
        // .done is written only after a complete unzip. An interrupted run leaves no marker, and
        // the half-filled dir is wiped and extracted again.
        if (!Files.exists(dir.resolve(".done"))) {
            deleteTree(dir);
            unzip(aar, dir, e -> true);
            Files.writeString(dir.resolve(".done"), "");
        }
        Files.createDirectories(classesDir);
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        // Drops META-INF entries except service registrations and .kotlin_module files, which also
        // live under META-INF. When jars share a path, the later jar's copy overwrites the earlier
        // one.
        for (Path jar : jars) unzip(jar, classesDir, e -> !e.startsWith("META-INF/") || e.startsWith("META-INF/services/")
                || e.endsWith(".kotlin_module"));
        // Returns the exploded dir, not classesDir, because main and writeLibraryR look in it for
        // res/, R.txt and the manifest.
        return dir;
    }

    interface EntryFilter { boolean keep(String name); }

    static void unzip(Path zip, Path dest, EntryFilter filter) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Directory entries are skipped, and the parents of each file are created just
                // before it is written.
                if (e.isDirectory() || !filter.keep(e.getName())) continue;
                Path out = dest.resolve(e.getName()).normalize();
                // An entry whose normalized path leaves dest, such as "../x", is skipped.
                if (!out.startsWith(dest)) continue;
                Files.createDirectories(out.getParent());
                // Copies the bytes of the current entry only, replacing any file already there.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse path order puts children before their parents, so each directory is empty
            // when deleted. The walk is collected first so deletion doesn't run during traversal.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    /** aapt2 2.19 predates <macro>: replace each @macro/x by its value and drop the macro definitions. */
    static void inlineMacros(Path res) throws IOException {
        // Matches only macros whose body has no '<', and removes the whitespace after each
        // definition together with it.
        Pattern def = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
        Map<String, String> macros = new HashMap<>();
        List<Path> xml;
        try (Stream<Path> s = Files.walk(res)) {
            xml = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        // First pass: macros are collected from every file before any reference is replaced, so a
        // reference may use a macro defined in another file.
        for (Path p : xml) {
            String text = Files.readString(p);
            Matcher m = def.matcher(text);
            boolean found = false;
            while (m.find()) { macros.put(m.group(1), m.group(2)); found = true; }
            // Only files that held definitions are rewritten.
            if (found) Files.writeString(p, def.matcher(text).replaceAll(""));
        }
        // With no macros found, references are left as they are.
        if (macros.isEmpty()) return;
        for (Path p : xml) {
            String text = Files.readString(p);
            if (!text.contains("@macro/")) continue;
            // A reference is replaced only when followed by '"' or '<'. So macro "foo" leaves
            // "@macro/foobar\"" alone, because the character after "foo" is 'b'.
            for (Map.Entry<String, String> e : macros.entrySet()) text = text.replace("@macro/" + e.getKey() + "\"", e.getValue() + "\"")
                    .replace("@macro/" + e.getKey() + "<", e.getValue() + "<");
            Files.writeString(p, text);
        }
    }

    /** Real resource names of src/main/res, keyed as R.java spells them (dots become underscores). */
    static void collectNames(Path res, Map<String, String> names) throws IOException {
        // Captures the element kind, the name, and a type attribute that follows name in the same
        // tag. \b after the kind keeps "<string" from matching "<string-array".
        Pattern item = Pattern.compile("<(string-array|integer-array|string|color|dimen|style|plurals|integer|bool|attr|declare-styleable|array|item)\\b[^>]*\\bname=\"([^\"]+)\"(?:[^>]*\\btype=\"([^\"]+)\")?");
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path p : files) {
            // Strips qualifiers, so values-night and values-v21 count as values. Layouts,
            // drawables and other folders are skipped.
            String dir = p.getParent().getFileName().toString().split("-")[0];
            if (!dir.equals("values")) continue;
            Matcher m = item.matcher(Files.readString(p));
            while (m.find()) {
                String type = m.group(1);
                // An <item> without type, such as a style or array child, is skipped. One with
                // type, such as type="id", is recorded under that type.
                if (type.equals("item")) { if (m.group(3) == null) continue; type = m.group(3); }
                // string-array and integer-array map to "array", as R.java groups them.
                if (type.endsWith("-array")) type = "array";
                // Styleables are left out, matching readAppR.
                if (type.equals("declare-styleable")) continue;
                // "Theme.App" is stored under "style/Theme_App", the key readAppR builds from
                // R.java.
                names.put(type + "/" + m.group(2).replace('.', '_'), m.group(2));
            }
        }
    }

    /** The ids that the app's hand-kept R.java gives, as "type/name" -> id (styleable arrays left out). */
    static Map<String, Integer> readAppR(Path rJava) throws IOException {
        Map<String, Integer> ids = new LinkedHashMap<>();
        Pattern cls = Pattern.compile("public static final class (\\w+)");
        // Each class or field must sit on one line. Values may be decimal, negative or 0x hex, and
        // Integer.decode accepts all three.
        Pattern field = Pattern.compile("public static (?:final )?int (\\w+) = (-?\\d+|0x[0-9a-fA-F]+);");
        String type = null;
        for (String line : Files.readAllLines(rJava)) {
            Matcher c = cls.matcher(line);
            // A nested class line sets the type for the fields after it. Fields before any class
            // line are ignored.
            if (c.find()) { type = c.group(1); continue; }
            Matcher f = field.matcher(line);
            // Styleable fields are skipped because they hold arrays and attribute indices, not
            // resource ids.
            if (f.find() && type != null && !type.equals("styleable")) {
                ids.put(type + "/" + f.group(1), Integer.decode(f.group(2)));
            }
        }
        return ids;
    }

    static void checkAppIds(Map<String, Integer> appIds, Symbols linked) {
        List<String> differ = new ArrayList<>();
        int missing = 0;
        for (Map.Entry<String, Integer> e : appIds.entrySet()) {
            String v = linked.values.get(e.getKey());
            // An R.java id with no linked resource is only counted. Only differing ids fail the
            // build.
            if (v == null) { missing++; continue; }
            // Linked values here are plain hex strings, since styleable keys never reach appIds.
            if (Integer.decode(v).intValue() != e.getValue()) {
                differ.add(String.format("%s: R.java 0x%08x, aapt2 %s", e.getKey(), e.getValue(), v));
            }
        }
        System.out.println("AndroidBuild: " + (appIds.size() - missing) + " of " + appIds.size()
                + " R.java ids have a resource" + (missing > 0 ? ", " + missing + " not (yet) in src/main/res" : ""));
        // All differences are collected first, so one failure lists every bad id.
        if (!differ.isEmpty()) {
            throw new IllegalStateException("R.java ids differ from the linked resources:\n" + String.join("\n", differ));
        }
    }

    /** Symbols of an R.txt: "type/name" -> value ("0x7f..." or "{ 0x.., 0x.. }" or an index). */
    static class Symbols {
        /**
         * values and kinds share keys. kinds holds the first R.txt token, "int" or "int[]".
         */
        final Map<String, String> values = new LinkedHashMap<>();
        final Map<String, String> kinds = new HashMap<>();

        static Symbols read(Path file) throws IOException {
            Symbols s = new Symbols();
            for (String line : Files.readAllLines(file)) {
                // Splitting into at most four parts keeps array values whole. For example, "int[]
                // styleable Foo { 0x1, 0x2 }" gives kind int[], type styleable, name Foo and value
                // "{ 0x1, 0x2 }".
                String[] p = line.trim().split(" ", 4);
                // Lines with fewer than four fields are skipped.
                if (p.length < 4) continue;
                s.values.put(p[1] + "/" + p[2], p[3]);
                s.kinds.put(p[1] + "/" + p[2], p[0]);
            }
            return s;
        }
    }

    static void writeLibraryR(List<Path> libs, Symbols linked) throws IOException {
        Path srcDir = android.resolve("library-r");
        // Sources from the last run are removed, so a dropped library leaves no stale R.java.
        deleteTree(srcDir);
        List<File> sources = new ArrayList<>();
        Set<String> done = new HashSet<>();
        Pattern pkgAttr = Pattern.compile("package=\"([^\"]+)\"");
        for (Path lib : libs) {
            Path rTxt = lib.resolve("R.txt");
            Path manifest = lib.resolve("AndroidManifest.xml");
            // Libraries without a usable R.txt or manifest get no R class.
            if (!Files.exists(rTxt) || Files.size(rTxt) == 0 || !Files.exists(manifest)) continue;
            Matcher m = pkgAttr.matcher(Files.readString(manifest));
            // The first package attribute names the R class. A package already written is skipped,
            // so the first library with it wins.
            if (!m.find() || !done.add(m.group(1))) continue;
            String pkg = m.group(1);
            // TreeMap sorts the nested classes by type name.
            Map<String, StringBuilder> byType = new TreeMap<>();
            Symbols symbols = Symbols.read(rTxt);
            // Each library symbol takes its value from the app's linked table, not its own R.txt,
            // so ids match resources.ap_. Symbols missing from the link are dropped.
            for (Map.Entry<String, String> e : symbols.values.entrySet()) {
                String value = linked.values.get(e.getKey());
                if (value == null) continue;
                String type = e.getKey().substring(0, e.getKey().indexOf('/'));
                // The library's kind drives the declaration, so arrays come out as "public static
                // int[] Foo = { 0x.., 0x.. };".
                String decl = "public static " + symbols.kinds.get(e.getKey()) + " " + e.getKey().substring(type.length() + 1) + " = " + value + ";";
                byType.computeIfAbsent(type, k -> new StringBuilder()).append("    ").append(decl).append('\n');
            }
            StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
            for (Map.Entry<String, StringBuilder> e : byType.entrySet()) {
                java.append("  public static final class ").append(e.getKey()).append(" {\n").append(e.getValue()).append("  }\n");
            }
            java.append("}\n");
            Path out = srcDir.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, java);
            sources.add(out.toFile());
        }
        // With no library R sources there is nothing to compile.
        if (sources.isEmpty()) return;
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        Path classes = target.resolve("classes");
        // Compiles into target/classes next to the unpacked library classes. Null streams send
        // javac output to the console.
        int rc = javac.run(null, null, null, Stream.concat(Stream.of("-d", classes.toString(), "-nowarn", "--release", "17"),
                sources.stream().map(File::getPath)).toArray(String[]::new));
        if (rc != 0) throw new IllegalStateException("javac failed on the libraries' R classes");
    }

    static void run(List<String> cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO puts tool output in the build log. A nonzero exit fails with the first two
        // words, such as "failed: aapt2 link".
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd.subList(0, 2)));
    }
}
