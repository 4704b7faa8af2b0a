import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the resource bundles /RP<n> that the game reads (GameScreen.readResource) from the
 * plain text sources in data/: data/bundles.txt (what each bundle holds), data/strings/*.txt
 * (the texts, one file per language) and data/font.txt (the HUD pixel font).
 *
 * Run from the project root: java tools/MakeBundles.java
 * Output: src/main/resources/RP*  (see data/bundles.txt for the format of each child).
 */
public class MakeBundles {

    static final Path DATA = Paths.get("data");
    static final Path OUT = Paths.get("src/main/resources");
    /** Language letters of the localized bundles, in selector order (KeyMap.languageIndex 0..4). */
    static final String[] LANGS = {"e", "f", "g", "i", "s"};

    public static void main(String[] args) throws IOException {
        Files.createDirectories(OUT);
        List<String> lines = Files.readAllLines(DATA.resolve("bundles.txt"), StandardCharsets.UTF_8);
        // Join continuation lines (starting with whitespace) to the line before them.
        List<String> joined = new ArrayList<>();
        for (String raw : lines) {
            // Everything after the first '#' is cut, so values here can't hold '#'.
            String line = stripComment(raw);
            if (line.trim().isEmpty()) continue;
            // Tested after the cut, so an indented comment line is blank and skipped.
            if (Character.isWhitespace(line.charAt(0)) && !joined.isEmpty()) {
                joined.set(joined.size() - 1, joined.get(joined.size() - 1) + " " + line.trim());
            } else {
                joined.add(line.trim());
            }
        }
        // Child lines before the first bundle line are dropped when that line resets the list.
        int bundle = -1;
        boolean localized = false;
        List<String[]> children = new ArrayList<>();
        int written = 0;
        for (String line : joined) {
            String[] w = line.split("\\s+");
            if (w[0].equals("bundle")) {
                if (bundle >= 0) written += write(bundle, localized, children);
                bundle = Integer.parseInt(w[1]);
                localized = w.length > 2 && w[2].equals("localized");
                children = new ArrayList<>();
            } else if (w[0].equals("child")) {
                int index = Integer.parseInt(w[1]);
                // Indexes must run 0, 1, 2 within a bundle; a gap or repeat throws.
                if (index != children.size()) throw new IllegalStateException("RP" + bundle + ": child " + index + " out of order");
                String[] rest = new String[w.length - 2];
                System.arraycopy(w, 2, rest, 0, rest.length);
                children.add(rest);
            } else {
                throw new IllegalStateException("bad line: " + line);
            }
        }
        if (bundle >= 0) written += write(bundle, localized, children);
        System.out.println(written + " files written to " + OUT);
    }

    static String stripComment(String s) {
        int i = s.indexOf('#');
        return i < 0 ? s : s.substring(0, i);
    }

    /** Writes /RP<n>, or /RP<n>e../RP<n>s for a localized bundle. Returns the file count. */
    static int write(int bundle, boolean localized, List<String[]> specs) throws IOException {
        // Localized bundle 7 gives RP7e to RP7s; otherwise one file with no suffix.
        String[] langs = localized ? LANGS : new String[] {""};
        for (String lang : langs) {
            List<byte[]> out = new ArrayList<>();
            List<byte[]> images = new ArrayList<>();
            for (String[] spec : specs) {
                // declared is the child count: with 3 declared children the first PNG is child 3,
                // the next child 4.
                out.add(child(spec, lang, specs.size(), images));
            }
            out.addAll(images); // the PNGs of the sprite children follow the declared children
            Files.write(OUT.resolve("RP" + bundle + lang), container(out));
        }
        return langs.length;
    }

    /** Bundle container: flag (bit 0 = 4-byte sizes), u16 count, sizes, type bytes, s32 length, data. */
    static byte[] container(List<byte[]> children) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeByte(1);
        // A 16-bit count, so more than 65535 children wrap.
        d.writeShort(children.size());
        int total = 0;
        for (byte[] c : children) {
            d.writeInt(c.length);
            total += c.length;
        }
        // Example: children of 3 and 5 bytes give 17 header bytes (1+2+8+2+4), then 8 data bytes.
        for (int i = 0; i < children.size(); i++) d.writeByte(0);
        d.writeInt(total);
        for (byte[] c : children) d.write(c);
        return bytes.toByteArray();
    }

    static byte[] child(String[] s, String lang, int declared, List<byte[]> images) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        switch (s[0]) {
            case "empty":
                break;
            case "bytes":
                // Only the low 8 bits are kept: 300 is stored as 44.
                for (int i = 1; i < s.length; i++) d.writeByte(num(s[i]));
                break;
            case "shorts":
                for (int i = 1; i < s.length; i++) d.writeShort(num(s[i]));
                break;
            case "bgrid": case "sgrid": case "igrid": {
                int rowLength = num(s[1]);
                // The first value is the row length and the rest must fill whole rows: bgrid 3 1 2
                // 3 4 5 6 writes int 3, then six bytes.
                if (rowLength <= 0 || (s.length - 2) % rowLength != 0) throw new IllegalStateException("ragged grid " + String.join(" ", s));
                d.writeInt(rowLength);
                for (int i = 2; i < s.length; i++) {
                    if (s[0].equals("bgrid")) d.writeByte(num(s[i]));
                    else if (s[0].equals("sgrid")) d.writeShort(num(s[i]));
                    else d.writeInt(num(s[i]));
                }
                break;
            }
            case "strings":
                return strings(lang, s[1], s.length > 2 ? num(s[2]) : 0);
            case "sprite":
                // The index is taken before sprite adds its PNG, so it points at that PNG.
                return sprite(s, declared + images.size(), images);
            case "font":
                return font(declared + images.size(), images);
            case "palette": {
                // Palette bytes + CRC of "PLTE"+palette: swapped into the font PNG's PLTE chunk.
                ByteArrayOutputStream p = new ByteArrayOutputStream();
                for (int i = 1; i < s.length; i++) p.write(rgb(s[i]), 0, 3);
                byte[] pal = p.toByteArray();
                d.write(pal);
                d.writeInt(crc("PLTE", pal));
                break;
            }
            default:
                throw new IllegalStateException("unknown child type " + s[0]);
        }
        return bytes.toByteArray();
    }

    static int num(String s) {
        // Leading-zero values are octal: 010 is 8 and 08 throws.
        return Integer.decode(s);
    }

    static byte[] rgb(String hex) {
        int v = Integer.parseInt(hex, 16);
        return new byte[] {(byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    // ---- strings: data/strings/<lang>.txt, sections "[name]", lines "id text" ----

    static Map<String, Map<String, Map<Integer, String>>> stringCache = new LinkedHashMap<>();

    static Map<Integer, String> table(String lang, String name) throws IOException {
        // Unlocalized bundles read English; each file is parsed once per run.
        String file = lang.isEmpty() ? "e" : lang;
        Map<String, Map<Integer, String>> tables = stringCache.get(file);
        if (tables == null) {
            tables = new LinkedHashMap<>();
            Map<Integer, String> current = null;
            for (String line : Files.readAllLines(DATA.resolve("strings/" + file + ".txt"), StandardCharsets.UTF_8)) {
                if (line.startsWith("#") || line.trim().isEmpty()) continue;
                if (line.startsWith("[")) {
                    current = new LinkedHashMap<>();
                    tables.put(line.substring(1, line.indexOf(']')), current);
                    continue;
                }
                int sp = line.indexOf(' ');
                int id = Integer.parseInt(sp < 0 ? line.trim() : line.substring(0, sp));
                String text = sp < 0 ? "" : line.substring(sp + 1);
                // An id line before any section throws; a bare id gives empty text; a later
                // duplicate id wins; a literal \n becomes a newline.
                current.put(id, text.replace("\\n", "\n"));
            }
            stringCache.put(file, tables);
        }
        Map<Integer, String> t = tables.get(name);
        if (t == null) throw new IllegalStateException("no table [" + name + "] in strings/" + file + ".txt");
        return t;
    }

    /** s16 count, then per string s16 length + UTF-8 bytes (GameScreen.loadStrings). Gaps are empty. */
    static byte[] strings(String lang, String name, int minCount) throws IOException {
        Map<Integer, String> t = table(lang, name);
        int count = minCount;
        // Ids 0 and 2 with minimum 5 give five strings, with 1, 3 and 4 empty.
        for (int id : t.keySet()) count = Math.max(count, id + 1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeShort(count);
        for (int i = 0; i < count; i++) {
            String text = t.getOrDefault(i, "");
            for (char c : text.toCharArray()) {
                // A surrogate means a character outside the BMP, which is refused.
                if (c >= 0xD800 && c <= 0xDFFF) throw new IllegalStateException("only BMP text: " + text);
            }
            byte[] utf = text.getBytes(StandardCharsets.UTF_8);
            // The length counts UTF-8 bytes, so é counts 2.
            d.writeShort(utf.length);
            d.write(utf);
        }
        return bytes.toByteArray();
    }

    // ---- glyph/frame tables (GameScreen.parseGlyphs) ----

    /**
     * char imageId, byte 0, short 4+records, char mask1 = 0 (all 10 fields, 2 bytes each),
     * char mask2 = frame count, then one column per field holding that field for every frame.
     * Fields: offsetX, offsetY, regionX, regionY, width, height, trimX, trimY, sourceWidth, sourceHeight.
     */
    static byte[] glyphTable(int imageId, int[][] frames) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeChar(imageId);
        d.writeByte(0);
        // Ten 2-byte fields per frame plus the 4-byte masks: 3 frames give 64.
        d.writeShort(4 + 10 * 2 * frames.length);
        d.writeChar(0);
        d.writeChar(frames.length);
        for (int field = 0; field < 10; field++) {
            for (int[] f : frames) d.writeShort(f[field]);
        }
        return bytes.toByteArray();
    }

    /**
     * sprite W H N COLOR ANCHOR [ops]: N frames of W x H side by side on one PNG, each a filled
     * box in COLOR with a dark outline and a white dot that moves with the frame number.
     * ANCHOR "foot" draws the frame centred above the sprite's position (Sprite.drawFrame),
     * "top" at its top-left (the callers that place frames themselves).
     * ops (backgrounds): rect:C:X:Y:W:H and line:C:X1:Y1:X2:Y2 with C = palette index 1..3.
     */
    static byte[] sprite(String[] s, int imageChild, List<byte[]> images) throws IOException {
        int w = num(s[1]), h = num(s[2]), n = num(s[3]);
        int color = Integer.parseInt(s[4], 16);
        boolean foot = s[5].equals("foot");
        // Each channel is halved: ff8040 becomes 7f4020.
        int dark = ((color >> 17 & 0x7f) << 16) | ((color >> 9 & 0x7f) << 8) | (color >> 1 & 0x7f);
        // Index 0 is transparent, so pixels left at 0 show through.
        int[] palette = {0x000000, color, dark, 0xffffff};
        int width = w * n;
        byte[][] px = new byte[h][width];
        for (int i = 0; i < n; i++) {
            int x0 = i * w;
            boolean plain = s.length > 6; // a background with drawn shapes gets no outline box
            if (!plain) {
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                        px[y][x0 + x] = (byte) (edge ? 2 : 1);
                    }
                }
                // The dot moves right a pixel a frame over span columns, then down a row, wrapping
                // inside the outline: w=6, h=6, frame 4 puts it at 2, 2. Frames 3 px or less
                // across or high get no dot, which keeps span above 0.
                if (w > 3 && h > 3) {
                    int span = w - 3, dx = 1 + i % span, dy = 1 + (i / span) % (h - 2);
                    px[dy][x0 + dx] = 3;
                    if (dx + 1 < w - 1) px[dy][x0 + dx + 1] = 3;
                }
            } else {
                for (int k = 6; k < s.length; k++) draw(px, x0, s[k]);
            }
        }
        images.add(png(width, h, palette, px));
        int[][] frames = new int[n][];
        for (int i = 0; i < n; i++) {
            // A 16 x 24 foot frame gets offsets -8, -24; any word but foot means top.
            int ox = foot ? -(w / 2) : 0, oy = foot ? -h : 0;
            frames[i] = new int[] {ox, oy, i * w, 0, w, h, 0, 0, w, h};
        }
        return glyphTable(imageChild, frames);
    }

    static void draw(byte[][] px, int x0, String op) {
        String[] a = op.split(":");
        int c = num(a[1]);
        int[] v = new int[a.length - 2];
        for (int i = 0; i < v.length; i++) v[i] = num(a[i + 2]);
        if (a[0].equals("rect")) {
            for (int y = v[1]; y < v[1] + v[3]; y++)
                for (int x = v[0]; x < v[0] + v[2]; x++) put(px, x0, x, y, c);
        } else if (a[0].equals("line")) {
            // Integer division places the points, each two pixels tall: line:1:0:0:4:2 sets (0,0)
            // (1,0) (2,1) (3,1) (4,2) and the pixel below each.
            int steps = Math.max(Math.abs(v[2] - v[0]), Math.abs(v[3] - v[1]));
            for (int k = 0; k <= steps; k++) {
                int x = v[0] + (steps == 0 ? 0 : (v[2] - v[0]) * k / steps);
                int y = v[1] + (steps == 0 ? 0 : (v[3] - v[1]) * k / steps);
                put(px, x0, x, y, c);
                put(px, x0, x, y + 1, c);
            }
        } else {
            throw new IllegalStateException("unknown draw op " + op);
        }
    }

    static void put(byte[][] px, int x0, int x, int y, int c) {
        // Clipping is to the whole strip, not the frame, so x past w draws into the next frame.
        if (y >= 0 && y < px.length && x >= 0 && x0 + x < px[0].length) px[y][x0 + x] = (byte) c;
    }

    /**
     * The HUD font from data/font.txt: one glyph a line, "C ROW ROW ROW ROW ROW" with '#' set,
     * 3 px wide, 5 rows. Glyphs 0, 1 and 2 carry the line height, baseline and the advance of
     * characters without a glyph in sourceHeight (GameScreen.setGlyphs); glyphs are sorted by code.
     */
    static byte[] font(int imageChild, List<byte[]> images) throws IOException {
        // Sorted by char code, so glyphs 0 to 2 are the three lowest codes; a repeated char keeps
        // its last line.
        Map<Character, String[]> glyphs = new java.util.TreeMap<>();
        for (String line : Files.readAllLines(DATA.resolve("font.txt"), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith(";")) continue;
            String[] w = line.substring(2).trim().split("\\s+");
            glyphs.put(line.charAt(0), w);
        }
        int gw = 3, gh = 5, n = glyphs.size();
        byte[][] px = new byte[gh][gw * n];
        int[][] frames = new int[n][];
        int i = 0;
        for (Map.Entry<Character, String[]> e : glyphs.entrySet()) {
            String[] rows = e.getValue();
            for (int y = 0; y < gh; y++)
                for (int x = 0; x < gw; x++)
                    if (rows.length > y && rows[y].length() > x && rows[y].charAt(x) == '#') px[y][i * gw + x] = 1;
            // Line height 7, baseline 6, missing-glyph advance 4; other glyphs get 7.
            int metric = i == 0 ? 7 : i == 1 ? 6 : i == 2 ? 4 : 7;
            frames[i] = new int[] {0, 1, i * gw, 0, gw, gh, e.getKey(), 0, 4, metric};
            i++;
        }
        images.add(png(gw * n, gh, new int[] {0x000000, 0xffffff}, px));
        return glyphTable(imageChild, frames);
    }

    // ---- PNG: 8-bit indexed with palette (PLTE) and colour 0 transparent (tRNS) ----

    static byte[] png(int w, int h, int[] palette, byte[][] px) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(ihdr);
        hd.writeInt(w);
        hd.writeInt(h);
        // Bit depth 8, colour type 3 (palette), no interlace.
        hd.write(new byte[] {8, 3, 0, 0, 0});
        chunk(d, "IHDR", ihdr.toByteArray());
        byte[] pal = new byte[palette.length * 3];
        for (int i = 0; i < palette.length; i++) {
            pal[3 * i] = (byte) (palette[i] >> 16);
            pal[3 * i + 1] = (byte) (palette[i] >> 8);
            pal[3 * i + 2] = (byte) palette[i];
        }
        chunk(d, "PLTE", pal);
        // Only palette index 0 becomes transparent; the rest stay opaque.
        chunk(d, "tRNS", new byte[] {0});
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (byte[] row : px) {
            raw.write(0);
            raw.write(row);
        }
        // IDAT needs the zlib wrapper, which Deflater writes by default.
        Deflater z = new Deflater(9);
        z.setInput(raw.toByteArray());
        z.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!z.finished()) idat.write(buf, 0, z.deflate(buf));
        chunk(d, "IDAT", idat.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        d.writeInt(data.length);
        d.write(type.getBytes(StandardCharsets.US_ASCII));
        d.write(data);
        // The CRC covers type and data, not the length.
        d.writeInt(crc(type, data));
    }

    static int crc(String type, byte[] data) {
        CRC32 c = new CRC32();
        c.update(type.getBytes(StandardCharsets.US_ASCII));
        c.update(data);
        // The int cast keeps the same 32 bits for writeInt.
        return (int) c.getValue();
    }
}
