/*
 * Stand-in for the grouping engine (splg-grouper-cli.jar), which is outside code that can't be had
 * here. It is a plain replacement that lets the GUI run its jobs: it answers the GUI's arguments
 * with the engine's pipe-separated line protocol on stdout, in three modes:
 *   --analyze-input <dir>                 lists the augment, data and old-format files of <dir>
 *   --convert-files <dir> --tech-output   turns each old-format *.alt file into a *.dat file
 *   --release R --cfg-dir D --input I --output-dir O [options]   groups the cases of I
 * It works on its own plain formats (pipe-separated UTF-8 text, one record a line):
 *   case data *.dat        fallid|burnr|tarifsystem|austritt(yyyyMMdd)|wohnkanton|code,code,...
 *   augment file *.aug     fallid|code,code,...
 *   old format *.alt       admin|fallid|burnr|tarifsystem|austritt|wohnkanton, diag|fallid|code,
 *                          beh|fallid|code, neu|fallid|..., bew|fallid|...
 *   D/R/definitions.txt    first line the definitions' version, then SPLG|prefix,prefix,...
 *   spital list *-sl.dat   burnr|kanton|plz|kuerzel|name|SPLG,SPLG,... (the same when *-sl.scm)
 */
package engine;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.dhatim.fastexcel.Workbook;
import org.dhatim.fastexcel.Worksheet;

public class GroupingEngine {

    private static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    private static final PrintStream ERR = new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8);

    /** One case of the case data format. */
    static class Fall {
        String fallid;
        String burnr;
        String tarifsystem;
        String austritt;
        String wohnkanton;
        List<String> codes = new ArrayList<>();
        String splg = "";
        String matchedCode = "";
    }

    /** One hospital entry of a spital list. */
    static class Spital {
        String burnr;
        String kanton;
        String plz;
        String kuerzel;
        String name;
        Set<String> splgs = new LinkedHashSet<>();
    }

    public static void main(String[] args) throws IOException {
        Map<String, List<String>> opts = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            boolean flag = i + 1 >= args.length || args[i + 1].startsWith("--");
            opts.computeIfAbsent(args[i], k -> new ArrayList<>()).add(flag ? "" : args[++i]);
        }
        if (opts.containsKey("--analyze-input")) {
            analyze(new File(opts.get("--analyze-input").get(0)));
        } else if (opts.containsKey("--convert-files")) {
            convert(new File(opts.get("--convert-files").get(0)));
        } else if (opts.containsKey("--release")) {
            System.exit(group(opts));
        } else {
            ERR.println("usage: --analyze-input DIR | --convert-files DIR --tech-output | --release R --cfg-dir D --input I --output-dir O ...");
            System.exit(2);
        }
    }

    // --- analyze ---

    /** Type word shown by the GUI for a file, by its ending; null for a file that is not listed. */
    static String typeOf(String name) {
        if (name.endsWith("-sl.dat") || name.endsWith("-sl.scm")) return null;
        if (name.endsWith(".aug")) return "AUG";
        if (name.endsWith(".dat")) return "DAT";
        if (name.endsWith(".alt")) return "ALT";
        return null;
    }

    /** The files directly in dir with the given type, by name. */
    static List<File> filesOfType(File dir, String type) {
        List<File> result = new ArrayList<>();
        File[] files = dir.listFiles(File::isFile);
        if (files == null) return result;
        Arrays.sort(files);
        for (File f : files) {
            if (type.equals(typeOf(f.getName()))) result.add(f);
        }
        return result;
    }

    private static void analyze(File dir) throws IOException {
        for (File f : filesOfType(dir, "AUG")) OUT.println("AUGMENT|AUG|" + f.getName());
        for (File f : filesOfType(dir, "ALT")) OUT.println("DATA-CONVERT|ALT|" + f.getName());
        for (File f : filesOfType(dir, "DAT")) {
            OUT.println("DATA|DAT|" + f.getName());
            String tarifsystem = null;
            String austritt = "";
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                try {
                    Fall fall = parseFall(line);
                    if (fall == null) continue;
                    if (tarifsystem == null) tarifsystem = fall.tarifsystem;
                    if (fall.austritt.compareTo(austritt) > 0) austritt = fall.austritt;
                } catch (IllegalArgumentException ignored) {
                    // lines that can't be read are reported by the grouping run
                }
            }
            if (tarifsystem != null) OUT.println("INFOS|tarifsystem=" + tarifsystem + "|austritt=" + austritt);
        }
    }

    // --- convert ---

    private static void convert(File dir) throws IOException {
        for (File alt : filesOfType(dir, "ALT")) {
            Map<String, Fall> faelle = new LinkedHashMap<>();
            Map<String, Integer> sections = new LinkedHashMap<>();
            int lineNo = 0;
            for (String line : Files.readAllLines(alt.toPath(), StandardCharsets.UTF_8)) {
                lineNo++;
                if (line.isBlank()) continue;
                String[] p = line.split("\\|", -1);
                if (p.length < 2) {
                    ERR.println(alt.getName() + ":" + lineNo + ": no record");
                    continue;
                }
                int n = sections.merge(p[0], 1, Integer::sum);
                if (n % 1000 == 0) OUT.println("IMPORT-PROGRESS|" + p[0] + "|" + n);
                if (p[0].equals("admin") && p.length >= 6) {
                    Fall fall = new Fall();
                    fall.fallid = p[1];
                    fall.burnr = p[2];
                    fall.tarifsystem = p[3];
                    fall.austritt = p[4];
                    fall.wohnkanton = p[5];
                    faelle.put(fall.fallid, fall);
                } else if ((p[0].equals("diag") || p[0].equals("beh")) && p.length >= 3 && faelle.containsKey(p[1])) {
                    faelle.get(p[1]).codes.add(p[2]);
                }
            }
            for (Map.Entry<String, Integer> s : sections.entrySet()) {
                OUT.println("IMPORT-PROGRESS|" + s.getKey() + "|" + s.getValue());
            }
            String name = alt.getName().substring(0, alt.getName().length() - ".alt".length()) + ".dat";
            List<String> lines = new ArrayList<>();
            for (Fall fall : faelle.values()) {
                lines.add(String.join("|", fall.fallid, fall.burnr, fall.tarifsystem, fall.austritt,
                        fall.wohnkanton, String.join(",", fall.codes)));
                if (lines.size() % 1000 == 0) OUT.println("WRITE-PROGRESS|" + lines.size());
            }
            Files.write(new File(dir, name).toPath(), lines, StandardCharsets.UTF_8);
            OUT.println("WRITE-PROGRESS|" + lines.size());
            File archiv = new File(dir, "archiv");
            archiv.mkdirs();
            Files.move(alt.toPath(), new File(archiv, alt.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            OUT.println("ARCHIVE|" + alt.getName());
        }
    }

    // --- group ---

    /** One case of a case data line; null for a blank line. */
    static Fall parseFall(String line) {
        if (line.isBlank()) return null;
        String[] p = line.split("\\|", -1);
        if (p.length != 6) throw new IllegalArgumentException("expected 6 fields, found " + p.length);
        if (!p[3].matches("\\d{8}")) throw new IllegalArgumentException("austritt is not yyyyMMdd: " + p[3]);
        Fall fall = new Fall();
        fall.fallid = p[0];
        fall.burnr = p[1];
        fall.tarifsystem = p[2];
        fall.austritt = p[3];
        fall.wohnkanton = p[4];
        fall.codes.addAll(commaList(p[5]));
        return fall;
    }

    private static int group(Map<String, List<String>> opts) throws IOException {
        String rel = opts.get("--release").get(0);
        File relDir = new File(opt(opts, "--cfg-dir", "cfg"), rel);
        File defFile = new File(relDir, "definitions.txt");
        if (!defFile.isFile()) {
            ERR.println("release " + rel + " not found: " + defFile.getPath() + " is missing");
            return 1;
        }
        List<String> defLines = Files.readAllLines(defFile.toPath(), StandardCharsets.UTF_8);
        OUT.println("DEF-VERSION|" + (defLines.isEmpty() ? "" : defLines.get(0)));
        // SPLG -> code prefixes, in definitions order; an empty list takes every case left
        Map<String, List<String>> definitions = new LinkedHashMap<>();
        for (String line : defLines.subList(Math.min(1, defLines.size()), defLines.size())) {
            if (line.isBlank()) continue;
            String[] p = line.split("\\|", -1);
            definitions.put(p[0].trim(), p.length > 1 ? commaList(p[1]) : new ArrayList<>());
        }

        // spital lists: internal (the first *-sl.scm or *-sl.dat of the release by name), the
        // chosen files, or none
        List<File> slFiles = new ArrayList<>();
        if (opts.containsKey("--spitalliste")) {
            for (String f : opts.get("--spitalliste")) slFiles.add(new File(f));
        } else if (!opts.containsKey("--no-spitalliste")) {
            File[] internal = relDir.listFiles((d, n) -> n.endsWith("-sl.scm") || n.endsWith("-sl.dat"));
            if (internal != null && internal.length > 0) {
                Arrays.sort(internal);
                slFiles.add(internal[0]);
            }
        }
        Map<String, Spital> spitaeler = new HashMap<>();
        for (File sl : slFiles) {
            OUT.println("SPITALLISTE|" + sl.getPath());
            readSpitalliste(sl, spitaeler);
        }
        boolean listUsed = !slFiles.isEmpty();

        // augment files first, then the data files
        File input = new File(opts.get("--input").get(0));
        Map<String, List<String>> augment = new HashMap<>();
        List<File> augFiles = filesOfType(input, "AUG");
        for (int i = 0; i < augFiles.size(); i++) {
            File f = augFiles.get(i);
            String pos = f.getName() + "|AUG|" + (i + 1) + "|" + augFiles.size();
            OUT.println("AUGMENT-BEGIN|" + pos);
            int lineNo = 0;
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                lineNo++;
                if (line.isBlank()) continue;
                String[] p = line.split("\\|", -1);
                if (p.length != 2) {
                    OUT.println("ERROR|" + f.getName() + ":" + lineNo + ": expected 2 fields, found " + p.length);
                    continue;
                }
                augment.computeIfAbsent(p[0], k -> new ArrayList<>()).addAll(commaList(p[1]));
            }
            OUT.println("AUGMENT-END|" + pos);
        }
        List<Fall> faelle = new ArrayList<>();
        List<File> dataFiles = filesOfType(input, "DAT");
        int casesInRun = 0;
        for (int i = 0; i < dataFiles.size(); i++) {
            File f = dataFiles.get(i);
            String pos = f.getName() + "|DAT|" + (i + 1) + "|" + dataFiles.size();
            OUT.println("DATA-BEGIN|" + pos);
            int casesInFile = 0;
            int lineNo = 0;
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                lineNo++;
                Fall fall;
                try {
                    fall = parseFall(line);
                } catch (IllegalArgumentException e) {
                    OUT.println("ERROR|" + f.getName() + ":" + lineNo + ": " + e.getMessage());
                    continue;
                }
                if (fall == null) continue;
                casesInFile++;
                casesInRun++;
                if (casesInFile % 1000 == 0) OUT.println("PROGRESS|" + f.getName() + "|" + casesInFile + "|" + casesInRun);
                fall.codes.addAll(augment.getOrDefault(fall.fallid, List.of()));
                if (opts.containsKey("--wohnkanton-override")) fall.wohnkanton = opts.get("--wohnkanton-override").get(0);
                if (opts.containsKey("--filter-cases-sl") && !spitaeler.containsKey(fall.burnr)) continue;
                faelle.add(fall);
            }
            OUT.println("DATA-END|" + pos + "|" + casesInFile + "|" + casesInRun);
        }

        for (Fall fall : faelle) assignSplg(fall, definitions);
        List<Object[]> overview = overview(faelle, definitions.keySet(), spitaeler, listUsed);
        for (Object[] row : overview) OUT.println("OVERVIEW|" + row[0] + "|" + row[1] + "|" + row[2]);
        OUT.println("OVERVIEW-END");
        OUT.println("TOTAL|" + faelle.size());

        // output: one overview (and GAF file) per value of the split key, or one for all cases
        File outDir = new File(opts.get("--output-dir").get(0));
        outDir.mkdirs();
        String fmt = opt(opts, "--fmt", "csv");
        String gaf = opt(opts, "--gaf", "");
        String split = opt(opts, "--split", "no");
        Map<String, List<Fall>> parts = new TreeMap<>();
        for (Fall fall : faelle) {
            String key = split.equals("no") ? "" : "-" + splitValue(split, fall, spitaeler.get(fall.burnr));
            parts.computeIfAbsent(key, k -> new ArrayList<>()).add(fall);
        }
        if (parts.isEmpty()) parts.put("", List.of());
        for (Map.Entry<String, List<Fall>> part : parts.entrySet()) {
            String suffix = part.getKey().replaceAll("[^\\p{L}\\p{N}._-]", "_");
            write(new File(outDir, "splg-overview" + suffix), fmt, new String[]{"SPLG", "cases", "groupable"},
                    overview(part.getValue(), definitions.keySet(), spitaeler, listUsed));
            if (!gaf.isEmpty()) {
                boolean verbose = gaf.equals("verbose");
                List<Object[]> rows = new ArrayList<>();
                for (Fall fall : part.getValue()) {
                    rows.add(verbose ? new Object[]{fall.fallid, fall.splg, fall.matchedCode} : new Object[]{fall.fallid, fall.splg});
                }
                write(new File(outDir, "splg-gaf" + suffix), fmt,
                        verbose ? new String[]{"fallid", "SPLG", "code"} : new String[]{"fallid", "SPLG"}, rows);
            }
        }
        return 0;
    }

    /** The non-blank entries of a comma-separated field, trimmed. */
    static List<String> commaList(String field) {
        List<String> entries = new ArrayList<>();
        for (String e : field.split(",")) {
            if (!e.isBlank()) entries.add(e.trim());
        }
        return entries;
    }

    private static String opt(Map<String, List<String>> opts, String name, String dflt) {
        return opts.containsKey(name) ? opts.get(name).get(0) : dflt;
    }

    private static void readSpitalliste(File sl, Map<String, Spital> spitaeler) throws IOException {
        for (String line : Files.readAllLines(sl.toPath(), StandardCharsets.UTF_8)) {
            String[] p = line.split("\\|", -1);
            if (p.length != 6) continue;
            Spital s = spitaeler.computeIfAbsent(p[0], k -> new Spital());
            if (s.burnr == null) {
                s.burnr = p[0];
                s.kanton = p[1];
                s.plz = p[2];
                s.kuerzel = p[3];
                s.name = p[4];
            }
            s.splgs.addAll(commaList(p[5]));
        }
    }

    /** The case falls into the first SPLG one of whose prefixes begins one of its codes. */
    static void assignSplg(Fall fall, Map<String, List<String>> definitions) {
        for (Map.Entry<String, List<String>> def : definitions.entrySet()) {
            if (def.getValue().isEmpty()) {
                fall.splg = def.getKey();
                return;
            }
            for (String code : fall.codes) {
                for (String prefix : def.getValue()) {
                    if (code.startsWith(prefix)) {
                        fall.splg = def.getKey();
                        fall.matchedCode = code;
                        return;
                    }
                }
            }
        }
    }

    /** Rows SPLG, cases, groupable for each SPLG that has cases, in definitions order. */
    static List<Object[]> overview(List<Fall> faelle, Set<String> splgs, Map<String, Spital> spitaeler, boolean listUsed) {
        List<Object[]> rows = new ArrayList<>();
        for (String splg : splgs) {
            int cases = 0;
            int groupable = 0;
            for (Fall fall : faelle) {
                if (!fall.splg.equals(splg)) continue;
                cases++;
                Spital s = spitaeler.get(fall.burnr);
                if (!listUsed || (s != null && s.splgs.contains(splg))) groupable++;
            }
            if (cases > 0) rows.add(new Object[]{splg, cases, groupable});
        }
        return rows;
    }

    /** The value of the split key for a case, compound tokens joined by "_". */
    static String splitValue(String split, Fall fall, Spital s) {
        List<String> values = new ArrayList<>();
        for (String token : split.split("-")) {
            String v;
            switch (token) {
                case "burnr": v = fall.burnr; break;
                case "wohnkanton": v = fall.wohnkanton; break;
                case "kanton": v = s == null ? null : s.kanton; break;
                case "plz": v = s == null ? null : s.plz; break;
                case "skz": v = s == null ? null : s.kuerzel; break;
                case "sn": v = s == null ? null : s.name; break;
                default: throw new IllegalArgumentException("unknown split token " + token);
            }
            values.add(v == null || v.isEmpty() ? "unbekannt" : v);
        }
        return String.join("_", values);
    }

    // --- output formats ---

    private static void write(File base, String fmt, String[] header, List<Object[]> rows) throws IOException {
        if (fmt.equals("excel")) {
            try (FileOutputStream os = new FileOutputStream(base.getPath() + ".xlsx")) {
                Workbook wb = new Workbook(os, "SPLG grouping engine stand-in", "1.0");
                Worksheet ws = wb.newWorksheet("SPLG");
                for (int c = 0; c < header.length; c++) ws.value(0, c, header[c]);
                for (int r = 0; r < rows.size(); r++) {
                    for (int c = 0; c < header.length; c++) {
                        Object v = rows.get(r)[c];
                        if (v instanceof Number) ws.value(r + 1, c, (Number) v);
                        else ws.value(r + 1, c, (String) v);
                    }
                }
                wb.finish();
            }
            return;
        }
        StringBuilder sb = new StringBuilder();
        switch (fmt) {
            case "csv":
                sb.append(String.join(";", header)).append('\n');
                for (Object[] row : rows) {
                    for (int c = 0; c < row.length; c++) {
                        String v = String.valueOf(row[c]);
                        if (v.contains(";") || v.contains("\"")) v = '"' + v.replace("\"", "\"\"") + '"';
                        sb.append(c > 0 ? ";" : "").append(v);
                    }
                    sb.append('\n');
                }
                break;
            case "json":
                sb.append("[\n");
                for (int r = 0; r < rows.size(); r++) {
                    sb.append("  {");
                    for (int c = 0; c < header.length; c++) {
                        Object v = rows.get(r)[c];
                        sb.append(c > 0 ? ", " : "").append(jsonString(header[c])).append(": ")
                                .append(v instanceof Number ? v.toString() : jsonString((String) v));
                    }
                    sb.append(r + 1 < rows.size() ? "},\n" : "}\n");
                }
                sb.append("]\n");
                break;
            case "xml":
                sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rows>\n");
                for (Object[] row : rows) {
                    sb.append("  <row>");
                    for (int c = 0; c < header.length; c++) {
                        String v = String.valueOf(row[c]).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
                        sb.append('<').append(header[c]).append('>').append(v).append("</").append(header[c]).append('>');
                    }
                    sb.append("</row>\n");
                }
                sb.append("</rows>\n");
                break;
            case "scm":
                sb.append("(\n");
                for (Object[] row : rows) {
                    sb.append(" (");
                    for (int c = 0; c < header.length; c++) {
                        Object v = row[c];
                        sb.append(c > 0 ? " " : "").append('(').append(header[c]).append(' ')
                                .append(v instanceof Number ? v.toString() : '"' + ((String) v).replace("\\", "\\\\").replace("\"", "\\\"") + '"')
                                .append(')');
                    }
                    sb.append(")\n");
                }
                sb.append(")\n");
                break;
            default:
                throw new IllegalArgumentException("unknown format " + fmt);
        }
        try (Writer w = Files.newBufferedWriter(Paths.get(base.getPath() + "." + fmt), StandardCharsets.UTF_8)) {
            w.write(sb.toString());
        }
    }

    private static String jsonString(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }
}
