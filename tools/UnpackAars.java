/*
 * Scans the AAR folder, copying the contents of each archive's classes.jar into the classes folder
 * and gathering its R.txt lines, grouped by manifest package and resource type, into sorted maps.
 * Those maps are then rendered as R.java sources under r-src and compiled in a single javac run
 * into the classes folder, beside the unpacked library classes. The ids and typeNo maps are shared
 * across all AARs, so a given type and name keeps one id in every package.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import javax.tools.ToolProvider;

/**
 * Build helper, run by Maven: puts each AAR's classes.jar into the classes folder and writes and
 * compiles the R class of each AAR's package from its R.txt, which an Android build would make.
 * Library ids are 0x7e…… so they never clash with the app's own 0x7f…….
 * Usage: java tools/UnpackAars.java AAR_FOLDER CLASSES_FOLDER
 */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        Path aars = Path.of(args[0]), classes = Path.of(args[1]);
        Path src = aars.resolve("r-src");
        // Package name to resource type to field declarations; TreeMaps keep packages and nested
        // classes in sorted order, and AARs declaring the same package merge into one R.
        Map<String, Map<String, List<String>>> rs = new TreeMap<>();
        Map<String, Integer> ids = new HashMap<>(), typeNo = new HashMap<>();
        try (var list = Files.list(aars)) {
            for (Path aar : list.filter(p -> p.toString().endsWith(".aar")).toList()) {
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    ZipEntry jar = zip.getEntry("classes.jar");
                    if (jar != null) unzip(zip.getInputStream(jar).readAllBytes(), classes);
                    ZipEntry txt = zip.getEntry("R.txt");
                    if (txt == null) continue;
                    String manifest = new String(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes(), StandardCharsets.UTF_8);
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                    if (!m.find()) continue;
                    Map<String, List<String>> types = rs.computeIfAbsent(m.group(1), k -> new TreeMap<>());
                    for (String line : new String(zip.getInputStream(txt).readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                        // A split limit of 4 keeps the rest of a line such as an int[] styleable
                        // entry's brace list whole in p[3].
                        String[] p = line.trim().split(" ", 4);
                        if (p.length < 4) continue;
                        // AARs give 0x0 for most ids: each type and name gets one id, the same in every package.
                        String value = p[0].equals("int") && !p[1].equals("styleable")
                            ? "0x" + Integer.toHexString(ids.computeIfAbsent(p[1] + "/" + p[2], k ->
                                0x7e000000 | (typeNo.computeIfAbsent(p[1], t -> typeNo.size() + 1) << 16) | ids.size()))
                            : p[3].replace("0x7f", "0x7e");
                        // Example of the id rule: a first line "int anim fade 0x0" gets type
                        // number 1 and ids.size() 0, so 0x7e010000; a next "int string title 0x0"
                        // gets type 2 and size 1, so 0x7e020001, because the low counter is
                        // global, not per type. For int[], prefixing "new int[]" turns the brace
                        // list into an array initializer.
                        types.computeIfAbsent(p[1], k -> new ArrayList<>()).add(
                            "public static " + p[0] + " " + p[2] + " = " + (p[0].equals("int[]") ? "new int[]" : "") + value + ";");
                    }
                }
            }
        }
        List<String> files = new ArrayList<>();
        for (var pkg : rs.entrySet()) {
            StringBuilder java = new StringBuilder("package " + pkg.getKey() + ";\npublic final class R {\n");
            for (var type : pkg.getValue().entrySet()) {
                java.append("public static final class ").append(type.getKey()).append(" {\n");
                for (String field : type.getValue()) java.append(field).append('\n');
                java.append("}\n");
            }
            // Each package's R.java goes under r-src at the path given by its dotted name.
            Path file = src.resolve(pkg.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, java.append("}\n"));
            files.add(file.toString());
        }
        // Options must come before the source paths, and -d sends the compiled R classes into the
        // classes folder.
        files.addAll(0, List.of("-nowarn", "-d", classes.toString()));
        // The compiler returns 0 on success, so any other result stops the build.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, files.toArray(new String[0])) != 0)
            throw new IOException("R classes did not compile");
    }

    /**
     * Unpacks an in-memory jar, writing each file entry at its entry path under the target and
     * replacing any existing file; parent folders are created because jars need not list directory
     * entries.
     */
    private static void unzip(byte[] jar, Path into) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                Path out = into.resolve(e.getName());
                Files.createDirectories(out.getParent());
                Files.write(out, in.readAllBytes());
            }
        }
    }
}
