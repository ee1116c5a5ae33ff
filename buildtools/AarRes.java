/*
 * Unzips every AAR in the aars folder under work/aar, flattens their jars into the classes folder
 * and, unless unpack-only is set, runs one aapt package over the app res, patched library res
 * copies and a generated ids file. copyPatched both rewrites library XML and fills the shared ids
 * set; collectIds adds the app's own ids before ids.xml is written. The static patterns are shared
 * by those two methods, and read and write use UTF-8 throughout.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step (run by maven-antrun with `java AarRes.java ...`): unpacks the AARs that Maven copied,
 * puts their classes where javac and surefire see them, and links the app's resources with theirs
 * through Debian's aapt (v1) into R classes and a resource apk.
 *
 * aapt v1 does not take some newer resource forms; each library res folder is copied and patched:
 * folders for API 30 and above are dropped, {@code format} is removed from {@code android:} attrs in
 * styleables, percentage dimens become fraction items, {@code <id>} tags become {@code <item type="id">},
 * and every {@code @+id/x} used anywhere is declared up front (aapt v1 refuses forward {@code @id/x}).
 */
public class AarRes {
    /**
     * Arguments come as --key value pairs with the dashes stripped, and a trailing unpaired
     * argument is ignored; aars, classes and work must be present or Paths.get fails on null.
     */
    public static void main(String[] argv) throws Exception {
        Map<String, String> a = new HashMap<>();
        for (int i = 0; i + 1 < argv.length; i += 2) a.put(argv[i].replaceFirst("^--", ""), argv[i + 1]);
        Path aars = Paths.get(a.get("aars"));
        Path classes = Paths.get(a.get("classes"));
        Path work = Paths.get(a.get("work"));
        boolean unpackOnly = Boolean.parseBoolean(a.getOrDefault("unpack-only", "false"));

        Files.createDirectories(classes);
        List<Path> files = new ArrayList<>();
        if (Files.isDirectory(aars)) {
            try (Stream<Path> s = Files.list(aars)) {
                // Sorted so extraction order is fixed; a later AAR overwrites same-named class
                // files from an earlier one.
                s.filter(p -> p.toString().endsWith(".aar")).sorted().forEach(files::add);
            }
        }
        Map<String, Path> unpacked = new LinkedHashMap<>();
        for (Path aar : files) {
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            Path dir = work.resolve("aar").resolve(name);
            // Clears an earlier unpack so files dropped from a newer AAR don't linger.
            deleteTree(dir);
            unzip(aar, dir);
            for (Path jar : jarsOf(dir)) unzipClasses(jar, classes);
            unpacked.put(name, dir);
        }
        if (unpackOnly) return;

        String framework = a.get("framework");
        // canRun only searches PATH, so aapt must be installed there.
        if (!Files.exists(Paths.get(framework)) || !canRun("aapt")) {
            throw new IllegalStateException("aapt or " + framework
                    + " is missing: apt-get install -y aapt android-framework-res");
        }
        Path aaptWork = work.resolve("aapt-work");
        deleteTree(aaptWork);
        Files.createDirectories(aaptWork);

        // With no order given, split yields one empty string, which rank skips, so every name ties
        // and sorting falls back to the name alone.
        List<String> order = Arrays.asList(a.getOrDefault("order", "").split(","));
        List<String> names = new ArrayList<>(unpacked.keySet());
        // This order becomes the order of the library -S folders, and aapt lets the first folder
        // that defines a resource take precedence.
        names.sort(Comparator.comparingInt((String n) -> rank(order, n)).thenComparing(n -> n));

        List<Path> libRes = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        Set<String> ids = new TreeSet<>();
        for (String name : names) {
            Path dir = unpacked.get(name);
            Path res = aaptWork.resolve(name).resolve("res");
            Files.createDirectories(res);
            // A library without res still gets an empty folder and its own -S entry.
            if (Files.isDirectory(dir.resolve("res"))) copyPatched(dir.resolve("res"), res, ids);
            libRes.add(res);
            Path rtxt = dir.resolve("R.txt");
            Path manifest = dir.resolve("AndroidManifest.xml");
            // Only libraries with a non-empty R.txt and a manifest go into --extra-packages, so
            // aapt writes an R class for their package too; the first package attribute found is
            // used.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0 && Files.exists(manifest)) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(manifest));
                if (m.find()) packages.add(m.group(1));
            }
        }
        Path appRes = Paths.get(a.get("res"));
        // Library ids were gathered inside copyPatched; the app tree is walked at every depth.
        if (Files.isDirectory(appRes)) collectIds(appRes, ids);

        Path idRes = aaptWork.resolve("generated-ids").resolve("res").resolve("values");
        Files.createDirectories(idRes);
        // ids is a TreeSet, so each name is declared once, in sorted order.
        StringBuilder idXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String id : ids) idXml.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        idXml.append("</resources>\n");
        write(idRes.resolve("ids.xml"), idXml.toString());

        Path gen = work.resolve("generated-sources").resolve("r");
        deleteTree(gen);
        Files.createDirectories(gen);
        // -J receives the generated R sources, -F the packaged resources and -I the framework
        // linked against.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", a.get("manifest"), "-I", framework, "-J", gen.toString(),
                "-F", work.resolve("resources.ap_").toString()));
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            cmd.add(String.join(":", packages));
        }
        if (a.containsKey("assets") && Files.isDirectory(Paths.get(a.get("assets")))) {
            cmd.add("-A");
            cmd.add(a.get("assets"));
        }
        if (Files.isDirectory(appRes)) {
            cmd.add("-S");
            cmd.add(appRes.toString());
        }
        for (Path res : libRes) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        cmd.add("-S");
        cmd.add(idRes.getParent().toString());
        // Kept for rerunning by hand; arguments are joined with spaces, unquoted.
        write(aaptWork.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
        // Stderr is merged into stdout and read to its end before waitFor, so aapt cannot stall on
        // a full output pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        write(aaptWork.resolve("aapt-output.txt"), out);
        if (rc != 0) {
            System.err.println(out);
            throw new IllegalStateException("aapt failed (" + rc + "), see " + aaptWork.resolve("aapt-output.txt"));
        }
    }

    /**
     * Returns the index of the first order entry that, followed by a dash and a digit, matches the
     * whole name, else order.size(). Example: order [appcompat, core] gives appcompat-1.2.0 rank
     * 0, core-1.3.1 rank 1, and core-ktx-1.3.1 rank 2, because -k is not a dash and digit.
     */
    static int rank(List<String> order, String name) {
        for (int i = 0; i < order.size(); i++) {
            String o = order.get(i);
            if (!o.isEmpty() && name.matches(Pattern.quote(o) + "-\\d.*")) return i;
        }
        return order.size();
    }

    /**
     * Example: values-v31 gives 31 and values-night-v30 gives 30, both dropped.
     */
    static final Pattern API = Pattern.compile("-v(\\d+)(?=$|-)");
    /**
     * The replacement keeps only the name: <attr name="android:src" format="reference"/> becomes
     * <attr name="android:src"/>.
     */
    static final Pattern ANDROID_ATTR_FORMAT = Pattern.compile("<attr\\s+(?:format=\"[^\"]*\"\\s+)?(name=\"android:[^\"]+\")(?:\\s+format=\"[^\"]*\")?");
    /**
     * Matches values such as 50% or -10%p.
     */
    static final Pattern PERCENT_DIMEN = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*([-0-9.]+%p?)\\s*</dimen>");
    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");
    static final Pattern NEW_ID = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");

    /**
     * Copies only direct subfolders of from, skipping loose files and API 30+ folders. Every XML
     * file feeds its @+id names into ids before any patching; only values folders are rewritten,
     * and non-XML files are copied byte for byte.
     */
    static void copyPatched(Path from, Path to, Set<String> ids) throws IOException {
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(from)) {
            for (Path d : dirs) {
                if (!Files.isDirectory(d)) continue;
                Matcher m = API.matcher(d.getFileName().toString());
                // A folder with no vN qualifier, such as layout, is always kept.
                if (m.find() && Integer.parseInt(m.group(1)) >= 30) continue;
                Path target = to.resolve(d.getFileName().toString());
                Files.createDirectories(target);
                try (DirectoryStream<Path> fs = Files.newDirectoryStream(d)) {
                    for (Path f : fs) {
                        Path t = target.resolve(f.getFileName().toString());
                        if (f.toString().endsWith(".xml")) {
                            String x = read(f);
                            Matcher idm = NEW_ID.matcher(x);
                            while (idm.find()) ids.add(idm.group(1));
                            if (d.getFileName().toString().startsWith("values")) {
                                x = ANDROID_ATTR_FORMAT.matcher(x).replaceAll("<attr $1");
                                x = PERCENT_DIMEN.matcher(x).replaceAll("<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
                                x = ID_TAG.matcher(x).replaceAll("<item type=\"id\" name=\"$1\"/>");
                            }
                            write(t, x);
                        } else {
                            Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }

    static void collectIds(Path res, Set<String> ids) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                Matcher m = NEW_ID.matcher(read(f));
                while (m.find()) ids.add(m.group(1));
            }
        }
    }

    /**
     * classes.jar comes first and libs jars follow by name, so a libs jar overwrites a same-named
     * class when extracted.
     */
    static List<Path> jarsOf(Path dir) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        Path libs = dir.resolve("libs");
        if (Files.isDirectory(libs)) {
            try (Stream<Path> s = Files.list(libs)) {
                s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
            }
        }
        return jars;
    }

    /**
     * Entries whose normalized path leaves to are skipped; parents are created because archives
     * need not list their folders.
     */
    static void unzip(Path zip, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path t = to.resolve(e.getName()).normalize();
                if (!t.startsWith(to)) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(t);
                } else {
                    Files.createDirectories(t.getParent());
                    Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void unzipClasses(Path jar, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                // && binds tighter than ||: skip directories, and META-INF entries outside
                // services, so service registrations are kept.
                if (e.isDirectory() || n.startsWith("META-INF/") && !n.startsWith("META-INF/services/")) continue;
                Path t = to.resolve(n).normalize();
                if (!t.startsWith(to)) continue;
                Files.createDirectories(t.getParent());
                Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * An unset PATH gives one empty entry, which resolves the program name against the working
     * folder.
     */
    static boolean canRun(String program) {
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            if (Files.isExecutable(Paths.get(dir, program))) return true;
        }
        return false;
    }

    /**
     * Reverse path order lists children before parents, so each folder is empty when deleted; a
     * missing path is a no-op.
     */
    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
        }
    }

    static String read(Path p) throws IOException {
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }

    static void write(Path p, String s) throws IOException {
        Files.createDirectories(p.getParent());
        Files.write(p, s.getBytes(StandardCharsets.UTF_8));
    }
}
