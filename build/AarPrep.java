// Run with: java build/AarPrep.java key=value ...  (JEP 330 single-file program, JDK 11+)
// Puts the classes of every AAR on the class path (by extracting classes.jar and libs/*.jar into
// target/classes or target/test-classes), runs aapt v1 to generate R.java for every AAR package
// (the app's own generated R is dropped) plus a resource APK, and writes Robolectric's com/android/tools/test_config.properties.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class AarPrep {
  static Map<String, String> a = new HashMap<>();

  public static void main(String[] args) throws Exception {
    for (String s : args) { int i = s.indexOf('='); a.put(s.substring(0, i), s.substring(i + 1)); }
    Path work = Paths.get(a.get("work"));
    List<Path> mainAars = paths(a.getOrDefault("mainAars", ""));
    List<Path> testAars = paths(a.getOrDefault("testAars", ""));
    Set<String> seenModules = new HashSet<>();
    List<Path> resDirs = new ArrayList<>();
    Set<String> pkgs = new TreeSet<>();
    testAars.removeAll(mainAars); // dependency:build-classpath's excludeScope does not drop compile-scope AARs
    for (int pass = 0; pass < 2; pass++) {
      List<Path> aars = pass == 0 ? mainAars : testAars;
      Path classesOut = Paths.get(a.get(pass == 0 ? "classes" : "testClasses"));
      Files.createDirectories(classesOut);
      for (Path aar : aars) {
        // ~/.m2/repository/<group path>/<artifact>/<version>/<artifact>-<version>.aar
        Path g = aar.getParent().getParent().getParent();
        String name = g.getParent().getFileName() + "." + g.getFileName() + "_" + aar.getFileName().toString().replaceFirst("\\.aar$", "");
        Path dir = work.resolve(name);
        if (!Files.isDirectory(dir)) {
          unzip(Files.newInputStream(aar), dir, null, null);
          if (Files.isDirectory(dir.resolve("res"))) fixResForAapt1(dir.resolve("res"));
        }
        // classes.jar and libs/*.jar -> classes output dir
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs")))
          try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir.resolve("libs"), "*.jar")) { ds.forEach(jars::add); }
        for (Path jar : jars) unzip(Files.newInputStream(jar), classesOut, seenModules, name);
        if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res"));
        Path mf = dir.resolve("AndroidManifest.xml");
        if (Files.exists(mf)) {
          Matcher m = Pattern.compile("\\bpackage\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(mf));
          if (m.find()) pkgs.add(m.group(1));
        }
      }
    }
    pkgs.remove(a.get("package"));
    // aapt v1: first -S wins, so the app's res comes first
    List<String> cmd = new ArrayList<>(List.of(a.get("aapt"), "package", "-f", "-m", "--auto-add-overlay",
        "--no-version-vectors", "-M", a.get("manifest"), "-I", a.get("framework"),
        "-J", a.get("rJava"), "-F", a.get("resApk")));
    if (a.containsKey("appRes") && Files.isDirectory(Paths.get(a.get("appRes")))) { cmd.add("-S"); cmd.add(a.get("appRes")); }
    for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
    if (a.containsKey("assets") && Files.isDirectory(Paths.get(a.get("assets")))) { cmd.add("-A"); cmd.add(a.get("assets")); }
    if (!pkgs.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", pkgs)); }
    Files.createDirectories(Paths.get(a.get("rJava")));
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    if (p.waitFor() != 0) throw new RuntimeException("aapt failed: " + String.join(" ", cmd));
    // the app keeps its hand-written R.java (ids pinned by res/values/public.xml)
    Files.deleteIfExists(Paths.get(a.get("rJava"), a.get("package").replace('.', '/'), "R.java"));
    Path cfg = Paths.get(a.get("testClasses"), "com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    Files.writeString(cfg,
        "android_resource_apk=" + a.get("resApk") + "\n" +
        "android_merged_manifest=" + a.get("manifest") + "\n" +
        "android_merged_assets=" + a.getOrDefault("assets", "") + "\n" +
        "android_custom_package=" + a.get("package") + "\n");
    System.out.println("[AarPrep] " + mainAars.size() + " main + " + testAars.size() + " test AARs, "
        + resDirs.size() + " res dirs, R for " + (pkgs.size() + 1) + " packages");
  }

  // AARs are built with aapt2, whose values XML uses forms aapt v1 does not accept.
  // Attributes newer than Debian's framework-res.apk (API 29) are dropped: android:lStar (API 31).
  static final String NEW_ANDROID_ATTRS = "lStar";

  static void fixResForAapt1(Path res) throws IOException {
    try (var dirs = Files.list(res)) {
      for (Path d : (Iterable<Path>) dirs::iterator) {
        boolean values = d.getFileName().toString().startsWith("values");
        try (var files = Files.list(d)) {
          for (Path f : (Iterable<Path>) files::iterator) {
            if (!f.toString().endsWith(".xml")) continue;
            String x = Files.readString(f), y = x
                .replaceAll("<attr\\s+name=\"android:(" + NEW_ANDROID_ATTRS + ")\"\\s*/>", "")
                .replaceAll("\\s+android:(" + NEW_ANDROID_ATTRS + ")=\"[^\"]*\"", "");
            if (values) y = y
                .replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>");
            if (!y.equals(x)) Files.writeString(f, y);
          }
        }
      }
    }
  }

  static List<Path> paths(String s) {
    List<Path> out = new ArrayList<>();
    for (String p : s.split(File.pathSeparator)) if (!p.isBlank()) out.add(Paths.get(p.trim()));
    return out;
  }

  static void unzip(InputStream in, Path dest, Set<String> seenModules, String owner) throws IOException {
    try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(in))) {
      for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
        String n = e.getName();
        if (seenModules != null && n.equalsIgnoreCase("META-INF/MANIFEST.MF")) continue;
        Path out = dest.resolve(n).normalize();
        if (!out.startsWith(dest)) throw new IOException("bad entry " + n);
        if (e.isDirectory()) { Files.createDirectories(out); continue; }
        if (seenModules != null && n.endsWith(".kotlin_module") && !seenModules.add(n))
          System.out.println("[AarPrep] WARNING: duplicate " + n + " (from " + owner + ")");
        Files.createDirectories(out.getParent());
        Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }
}
