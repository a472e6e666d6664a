import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Test helper: writes a book as the resources "/0", "/1", … and "/h" in the packed format that
 * CompactBookCanvas and BookImageCache read. Every character is a chain of one state that goes
 * back to the root, chosen by 5 stream bits and a walk down a complete tree of leaves.
 *
 * Run as: BookWriter SOURCE OUTPUT_DIR. SOURCE starts with five lines (language, author, name,
 * comment, length of the whole work), then the text. A line "# Title" starts a chapter and
 * "## Title" a section of the last chapter; both stay in the text as headings. "# Title @ N"
 * is a chapter at position N of the whole work, outside this book's text. "[[file.png]]" puts
 * the picture from SOURCE's folder into the text.
 */
public class BookWriter {
    private static final int ROOT_STATE = 0xfff;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private int pending;
    private int pendingBits;
    private int bitCount;

    private void bits(int value, int count) {
        for (int i = count - 1; i >= 0; i--) {
            pending |= ((value >> i) & 1) << pendingBits;
            bitCount++;
            if (++pendingBits == 8) {
                out.write(pending);
                pending = 0;
                pendingBits = 0;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        File source = new File(args[0]);
        List<String> lines = Files.readAllLines(source.toPath(), StandardCharsets.UTF_8);
        StringBuilder text = new StringBuilder();
        // Chapters come first, then the sections of each chapter, so that siblings stand together.
        List<Integer> parents = new ArrayList<>(), targets = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<List<Object[]>> sections = new ArrayList<>();
        List<byte[]> pictures = new ArrayList<>();
        for (String line : lines.subList(5, lines.size())) {
            if (line.startsWith("## ")) {
                line = line.substring(3);
                sections.get(sections.size() - 1).add(new Object[] {text.length(), line});
            } else if (line.startsWith("# ")) {
                line = line.substring(2);
                int at = line.lastIndexOf(" @ ");
                targets.add(at < 0 ? text.length() : Integer.parseInt(line.substring(at + 3).trim()));
                names.add(at < 0 ? line : line.substring(0, at));
                sections.add(new ArrayList<Object[]>());
                if (at >= 0) {
                    continue;
                }
            }
            int start;
            while ((start = line.indexOf("[[")) >= 0) {
                int end = line.indexOf("]]", start);
                text.append(line, 0, start).append('\r');
                pictures.add(Files.readAllBytes(new File(source.getParentFile(), line.substring(start + 2, end)).toPath()));
                line = line.substring(end + 2);
            }
            text.append(line).append('\n');
        }
        for (int i = 0; i < names.size(); i++) {
            parents.add(-1);
        }
        for (int i = 0; i < sections.size(); i++) {
            for (Object[] section : sections.get(i)) {
                parents.add(i);
                targets.add((Integer) section[0]);
                names.add((String) section[1]);
            }
        }
        new BookWriter().write(new File(args[1]), text.toString(),
            new String[] {lines.get(0), lines.get(1), lines.get(2), lines.get(3)}, Integer.parseInt(lines.get(4).trim()),
            parents, targets, names, pictures);
    }

    /** strings: language (3 chars), author, name, comment. */
    public void write(File dir, String text, String[] strings, int totalLength, List<Integer> parents,
            List<Integer> targets, List<String> names, List<byte[]> pictures) throws IOException {
        TreeSet<Character> chars = new TreeSet<>();
        for (String s : names) {
            for (char c : s.toCharArray()) chars.add(c);
        }
        for (char c : (text + strings[1] + strings[2] + strings[3] + " \n\r").toCharArray()) {
            chars.add(c);
        }
        // Characters that end a word come first; wordBreakCount counts them.
        StringBuilder ordered = new StringBuilder();
        for (char c : chars) {
            if (!Character.isLetterOrDigit(c)) ordered.append(c);
        }
        int wordBreakCount = ordered.length();
        for (char c : chars) {
            if (Character.isLetterOrDigit(c)) ordered.append(c);
        }
        String alphabet = ordered.toString();
        int depth = 0;
        while (32 << depth < alphabet.length()) depth++;
        int leaves = 1 << depth;
        int states = 32 * leaves;

        // Header and table: byte 9 is the leading-section length minus 1, bytes 10-11 the state count.
        byte[] header = new byte[12];
        header[9] = (byte) (2 * leaves - 2);
        header[10] = (byte) states;
        header[11] = (byte) (states >> 8);
        out.write(header);
        for (int i = 0; i < 2 * leaves - 1; i++) {
            // Node i leads to 2i+1 or 2i+2; the last level holds the leaves.
            out.write(i < leaves - 1 ? i : 0x80 | (i - leaves + 1));
        }
        for (int s = 0; s < states; s++) out.write(s < alphabet.length() ? s : 0);
        for (int s = 0; s < states; s++) out.write(ROOT_STATE >> 4);
        for (int s = 0; s < (states + 1) / 2; s++) out.write(0xff);
        bitCount = out.size() * 8;

        bits(ROOT_STATE, 12);
        bits(alphabet.length() - 1, 8);
        bits(wordBreakCount, 8);
        for (int i = 0; i < alphabet.length(); i++) bits(alphabet.charAt(i), 16);
        bits(0, 1);
        for (int i = 0; i < 3; i++) bits(strings[0].charAt(i), 16);
        for (int i = 1; i < 4; i++) {
            bits(strings[i].length(), 8);
            symbols(strings[i], alphabet, depth);
        }
        bits(totalLength, 32);
        bits(names.size(), 16);
        for (int i = 0; i < names.size(); i++) {
            bits(parents.get(i), 16);
            bits(targets.get(i), 32);
            bits(names.get(i).length(), 8);
            symbols(names.get(i), alphabet, depth);
        }
        bits(0, (8 - pendingBits) & 7);
        // No registers, base offset 0, text-start delta 0, no align bits, lead offset 0.
        bits(0, 8 + 32 + 16 + 8 + 16);

        List<Integer> blockBits = new ArrayList<>();
        int blockStart = bitCount;
        int picture = 0;
        for (int i = 0; i < text.length(); i++) {
            symbols(text.substring(i, i + 1), alphabet, depth);
            if (text.charAt(i) == '\r') {
                byte[] png = pictures.get(picture++);
                bits(1, 8);
                bits(4 + png.length, 32);
                // PNG keeps width and height as big-endian ints at bytes 16 and 20.
                bits((png[22] & 0xff) << 24 | (png[23] & 0xff) << 16 | (png[18] & 0xff) << 8 | (png[19] & 0xff), 32);
                for (byte b : png) bits(b & 0xff, 8);
            }
            if ((i + 1) % 1024 == 0) {
                blockBits.add(bitCount - blockStart);
                blockStart = bitCount;
            }
        }
        bits(0, (8 - pendingBits) & 7);

        byte[] data = out.toByteArray();
        for (int part = 0; part * 16384 < data.length; part++) {
            try (FileOutputStream file = new FileOutputStream(new File(dir, Integer.toString(part)))) {
                file.write(data, part * 16384, Math.min(16384, data.length - part * 16384));
            }
        }
        int width = 1;
        for (int size : blockBits) {
            while (size >>> (8 * width) != 0) width++;
        }
        try (FileOutputStream file = new FileOutputStream(new File(dir, "h"))) {
            for (int size : blockBits) {
                for (int k = 0; k < width; k++) file.write(size >> (8 * k));
            }
            file.write(width);
            for (int k = 0; k < 4; k++) file.write(text.length() >> (8 * k));
        }
    }

    private void symbols(String s, String alphabet, int depth) {
        for (char c : s.toCharArray()) {
            int symbol = alphabet.indexOf(c);
            bits(symbol & 31, 5);
            bits(symbol >> 5, depth);
        }
    }
}
