/*
 * Unpacks the AAR dependencies, runs aapt once and writes BuildConfig, all driven from main. Each
 * AAR's classes go to the class output folders, and its resources go to a per-AAR folder under
 * aar-res. Values files are rewritten on the way so aapt 1 accepts them, and enumAttrs is shared
 * by every AAR of a run. main then runs aapt over the app's own res plus the runtime AAR folders
 * to make R sources and resources.ap_, and writes BuildConfig. A marker file makes later runs skip
 * unpacking but still read each manifest and R.txt, so the folder and package lists match a fresh
 * run.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The Android part of the Maven build, run at generate-sources: unpacks each AAR's classes into
 * target/classes (test-only AARs into target/test-classes) and its res/ into target/aar-res, runs
 * Debian's aapt for R (com.velsadex.afterthen, com.velsadex.slib and each AAR package) and
 * target/resources.ap_, and writes com.velsadex.slib.BuildConfig.
 *
 * Arguments: basedir, build directory, local repository, framework-res.apk, runtime AARs, test AARs.
 */
public class PrepareAndroid {
    /**
     * Group 1 is the attr's name. Group 2 is "/>" for a self-closing attr, or the text through the
     * first </attr>, with the body in group 3 (null when self-closing). The lazy quantifiers and
     * DOTALL let one match span lines without running past its own closing tag.
     */
    private static final Pattern ATTR = Pattern.compile(
            "<attr\\b[^>]*?\\bname=\"([^\"]+)\"[^>]*?(/>|>(.*?)</attr>)", Pattern.DOTALL);
    /**
     * Only the first package attribute found in the manifest text is used.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]);
        Path target = Path.of(args[1]);
        Path repo = Path.of(args[2]);
        String framework = args[3];
        Path aarRes = target.resolve("aar-res");
        Path marker = target.resolve("aar-res.done");
        List<String> resDirs = new ArrayList<>();
        resDirs.add(base.resolve("src/main/res").toString());
        Set<String> packages = new LinkedHashSet<>();
        packages.add("com.velsadex.slib");
        Set<String> enumAttrs = new HashSet<>();
        // True only when no marker exists, so removing aar-res.done or the build directory forces
        // a fresh unpack of every AAR.
        boolean unpack = !Files.exists(marker);
        // Index 4 holds the runtime AARs and index 5 the test ones, each a list joined by the
        // platform path separator. Arguments past index 5 are never read.
        for (int i = 4; i < args.length && i < 6; i++) {
            // Runtime classes go to classes and test-only ones to test-classes.
            Path classes = target.resolve(i == 4 ? "classes" : "test-classes");
            for (String aar : args[i].split(File.pathSeparator)) {
                if (aar.isBlank()) continue;
                Path aarPath = Path.of(aar);
                // Expects the repository layout group/artifact/version/file. Dropping two levels
                // leaves group and artifact. For repo/com/example/lib/1.0/lib-1.0.aar, rel is
                // com/example/lib and dir is aar-res/com.example_lib.
                Path rel = repo.relativize(aarPath).getParent().getParent();
                Path dir = aarRes.resolve(rel.getParent().toString().replace(File.separatorChar, '.')
                        + "_" + rel.getFileName());
                String manifest = "", rTxt = "";
                // Cleared before unpacking so a folder never mixes files from an earlier copy of
                // the AAR.
                if (unpack) deleteTree(dir);
                try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aarPath))) {
                    // Manifest and R.txt are read on every run, unpacking or not, because the
                    // package list below depends on them.
                    for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                        String name = e.getName();
                        if (e.isDirectory()) continue;
                        if (name.equals("AndroidManifest.xml")) {
                            manifest = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                        } else if (name.equals("R.txt")) {
                            // Any later entry, jar or res, is only handled when unpacking.
                            rTxt = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                        } else if (!unpack) {
                            continue;
                        } else if (name.equals("classes.jar")
                                || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                            // The nested reader wraps the same stream, so it sees only the current
                            // entry: the embedded jar. It is not closed here, since that would
                            // close the AAR stream as well.
                            unzip(new ZipInputStream(zip), classes);
                        } else if (name.startsWith("res/")) {
                            // Drops the leading "res/", so res/layout/a.xml lands at
                            // dir/layout/a.xml.
                            Path out = dir.resolve(name.substring(4));
                            Files.createDirectories(out.getParent());
                            // Only XML under a res/values folder is rewritten through enumAttrs;
                            // every other resource is copied byte for byte.
                            if (name.startsWith("res/values") && name.endsWith(".xml")) {
                                Files.writeString(out, fixValues(
                                        new String(zip.readAllBytes(), StandardCharsets.UTF_8), enumAttrs));
                            } else {
                                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                            }
                        }
                    }
                }
                // Only runtime AARs join the aapt resource list. Test AAR resources are unpacked
                // but not passed on.
                if (i == 4 && Files.isDirectory(dir)) resDirs.add(dir.toString());
                Matcher m = PACKAGE.matcher(manifest);
                // A package counts only when the AAR has a non-blank R.txt and the manifest names
                // one. The LinkedHashSet keeps first-seen order and drops repeats.
                if (i == 4 && !rTxt.isBlank() && m.find()) packages.add(m.group(1));
            }
        }
        Files.createDirectories(target);
        // Written only after every AAR is done, so a run that stops midway unpacks again next
        // time.
        Files.writeString(marker, "");

        Path gen = target.resolve("generated-sources/android");
        Files.createDirectories(gen);
        // -m makes package folders under the -J folder. --auto-add-overlay lets later -S folders
        // add resources that earlier ones lack.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString()));
        // The app's own res comes first, then each runtime AAR folder in argument order.
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) {
            cmd.add("-A");
            cmd.add(assets.toString());
        }
        // Packages are joined with ':', so two packages a.b and c.d become "a.b:c.d".
        cmd.addAll(List.of("--extra-packages", String.join(":", packages), "-I", framework,
                "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString()));
        // inheritIO sends aapt's output to the build console. A non-zero exit stops the build and
        // reports the full command.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed: " + cmd);

        // No folder is made here: the write relies on aapt -m having made the slib package folder
        // for the R it generates for that package.
        Path buildConfig = gen.resolve("com/velsadex/slib/BuildConfig.java");
        Files.writeString(buildConfig, "package com.velsadex.slib;\n\n"
                + "public final class BuildConfig {\n"
                + "    public static final boolean DEBUG = false;\n"
                + "}\n");
    }

    /**
     * aapt 1 refuses an enum or flag attr defined in two res folders: later ones become references.
     * It also wants {@code <item type="id">} for {@code <id>}.
     */
    private static String fixValues(String xml, Set<String> enumAttrs) {
        // Example: <id name="x"/> becomes <item type="id" name="x"/>.
        xml = xml.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        Matcher m = ATTR.matcher(xml);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String body = m.group(3) == null ? "" : m.group(3);
            String replacement = m.group();
            if (body.contains("<enum") || body.contains("<flag")) {
                // add returns false when an earlier values file, from this AAR or one before it,
                // already defined an enum or flag attr with this name. That first definition stays
                // whole and each later one is reduced.
                if (!enumAttrs.add(m.group(1))) {
                    String before = xml.substring(0, m.start());
                    // The attr is inside a styleable when the last <declare-styleable before it
                    // comes after the last closing tag. There it becomes a bare reference; at top
                    // level it is removed.
                    boolean styleable = before.lastIndexOf("<declare-styleable")
                            > before.lastIndexOf("</declare-styleable>");
                    replacement = styleable ? "<attr name=\"" + m.group(1) + "\"/>" : "";
                }
            }
            // quoteReplacement keeps any $ or backslash in the attr text literal instead of
            // treating it as a group reference.
            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        // Copies the text after the last match, or the whole file when nothing matched.
        m.appendTail(out);
        return out.toString();
    }

    /**
     * Each jar's files land under dir at their own paths, so a later jar overwrites a same-named
     * class from an earlier one. META-INF and module-info.class are skipped.
     */
    private static void unzip(ZipInputStream zip, Path dir) throws IOException {
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().startsWith("META-INF/")
                    || e.getName().endsWith("module-info.class")) continue;
            Path out = dir.resolve(e.getName());
            Files.createDirectories(out.getParent());
            Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> paths = Files.walk(dir)) {
            // Reverse order puts each child before its parent, because a parent path is a prefix
            // and sorts first. Every directory is therefore already empty when it is deleted.
            for (Path p : (Iterable<Path>) paths.sorted((a, b) -> b.compareTo(a))::iterator) {
                Files.delete(p);
            }
        }
    }
}
