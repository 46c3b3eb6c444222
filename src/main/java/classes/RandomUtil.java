package classes;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Random numbers, rectangle tests, image packs and text resources.
 * An image pack (.fpi) is a short image count followed by one record per image: an int byte
 * length and that many bytes of PNG data.
 */
public final class RandomUtil
{
    private static final Random random = new Random();

    private RandomUtil() {}

    /**
     * A whole number between a and b, both included, in whichever order they are given.
     */
    public static int randomRange(int a, int b)
    {
        int low = a < b ? a : b;
        return low + nextInt((a < b ? b - a : a - b) + 1);
    }

    /**
     * 0 .. n - 1.
     */
    public static int nextInt(int n)
    {
        return random.nextInt(n);
    }

    public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /**
     * True while the rectangle lies wholly inside the area.
     */
    public static boolean withinRect(int x, int y, int w, int h, int areaX, int areaY, int areaW, int areaH)
    {
        return x >= areaX && y >= areaY && x + w <= areaX + areaW && y + h <= areaY + areaH;
    }

    public static boolean inRange(short value, short low, short high)
    {
        return value >= low && value <= high;
    }

    /**
     * The ids from offset on, length of them; ids above maxId are left out.
     */
    public static short[] copyShorts(short[] source, int offset, int length, int maxId)
    {
        short[] copy = new short[length];
        int kept = 0;
        for (int i = offset; i < offset + length; ++i)
            if (source[i] <= maxId) copy[kept++] = source[i];
        short[] result = new short[kept];
        System.arraycopy(copy, 0, result, 0, kept);
        return result;
    }

    /**
     * [0] is the table indexed by image id, holding the requested images; null ids loads every
     * image of the pack.
     */
    public static Image[][] loadImages(String path, short[] ids) throws IOException
    {
        return readPacks(new String[] { path }, ids);
    }

    /**
     * The same over several packs; image ids go on from one pack to the next.
     */
    public static Image[][] loadImages(String[] paths, short[] ids)
    {
        try {
            return readPacks(paths, ids);
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    private static Image[][] readPacks(String[] paths, short[] ids) throws IOException
    {
        Vector images = new Vector();
        for (int p = 0; p < paths.length; ++p) {
            InputStream stream = RandomUtil.class.getResourceAsStream(paths[p]);
            if (stream == null) throw new IOException(paths[p]);
            DataInputStream in = new DataInputStream(stream);
            int count = in.readShort();
            for (int i = 0; i < count; ++i) {
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                images.addElement(isWanted(ids, images.size()) ? Image.createImage(data, 0, data.length) : null);
            }
            in.close();
        }
        Image[] table = new Image[images.size()];
        images.copyInto(table);
        return new Image[][] { table };
    }

    private static boolean isWanted(short[] ids, int id)
    {
        if (ids == null) return true;
        for (int i = 0; i < ids.length; ++i) if (ids[i] == id) return true;
        return false;
    }

    /**
     * One entry a line; with a font each line is wrapped to the 118 px text box.
     */
    public static String[] readLines(String path, ImageFont font) throws IOException
    {
        InputStream stream = RandomUtil.class.getResourceAsStream(path);
        if (stream == null) throw new IOException(path);
        InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int c;
        while ((c = reader.read()) != -1) {
            if (c == '\n') { addLine(lines, line.toString(), font); line.setLength(0); }
            else if (c != '\r') line.append((char) c);
        }
        if (line.length() > 0) addLine(lines, line.toString(), font);
        reader.close();
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static void addLine(Vector lines, String line, ImageFont font)
    {
        if (font == null) { lines.addElement(line); return; }
        String[] wrapped = wrapText(line, 118, font);
        for (int i = 0; i < wrapped.length; ++i) lines.addElement(wrapped[i]);
    }

    /**
     * Breaks the text at spaces into lines no wider than width; a longer word stands alone.
     */
    public static String[] wrapText(String text, int width, ImageFont font)
    {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) end = text.length();
            String word = text.substring(start, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && font.textWidth(joined) > width) {
                lines.addElement(line);
                line = word;
            } else line = joined;
            start = end + 1;
        }
        lines.addElement(line);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Turns each digit five places on, so a number sent openly is not read at a glance.
     */
    public static String encrypt(String text)
    {
        StringBuffer out = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            out.append(c >= '0' && c <= '9' ? (char) ('0' + (c - '0' + 5) % 10) : c);
        }
        return out.toString();
    }
}
