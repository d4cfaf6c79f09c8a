/*
 * Builds the binary inputs the viewer reads: encode produces blocks that ResourceLoader.decrypt
 * restores, writeInt and writeBytes lay out little-endian ints and length-prefixed byte runs, and
 * sceneFile wraps a title and image fields in one encoded block behind a four-int header. The
 * image helpers draw test pictures and serialise them as PPM or PNG. main writes every output with
 * paths relative to the working directory, so it has to be run from the project root.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Test helper: the encoder that ResourceLoader.decrypt undoes, and the files made with it: scene
 * data files, the two placeholder resources and the example's scenes. main writes the last two.
 */
public class TestData
{
    /** Encodes plain so that decrypt(result, key) gives it back; the seed is the last 3 bytes. */
    static byte[] encode(byte[] plain, int key, int seed)
    {
        // Output is the plain length plus 3, with the seed stored big-endian in the last 3 bytes.
        int n = plain.length;
        byte[] out = new byte[n + 3];
        out[n] = (byte)(seed >> 16);
        out[n + 1] = (byte)(seed >> 8);
        out[n + 2] = (byte)seed;
        // Bytes are produced from the end backwards, carrying a 24-bit state: each d is tried
        // until the top byte of (state | d << 24) * key equals the plain byte, and the product's
        // low 24 bits become the state for the byte before. For an odd key, as every key in this
        // file is, d * key mod 256 takes each of the 256 values once, so exactly one d matches.
        int state = seed & 0xffffff;
        for (int j = n - 1; j >= 0; j--)
        {
            for (int d = 0; d < 256; d++)
            {
                int t = (state | d << 24) * key;
                if ((byte)(t >>> 24) == plain[j])
                {
                    out[j] = (byte)d;
                    state = t & 0xffffff;
                    break;
                }
            }
        }
        return out;
    }

    /**
     * ByteArrayOutputStream.write keeps only the low 8 bits, so each shift emits the next byte,
     * lowest first: 258 becomes 02 01 00 00.
     */
    static void writeInt(ByteArrayOutputStream out, int v)
    {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }

    static void writeBytes(ByteArrayOutputStream out, byte[] b)
    {
        // A length-prefixed run: its size as a little-endian int, then the bytes themselves.
        writeInt(out, b.length);
        out.write(b, 0, b.length);
    }

    /** A scene data file: title (1000), logo (1001), optional icon strip (1002) and image (1003). */
    static byte[] sceneFile(String title, BufferedImage logo, BufferedImage icons, BufferedImage image) throws IOException
    {
        // Fields are built in plain form first; each starts with its id and a tag, 3 before the
        // title's single string and 6 before an image's name and bytes.
        ByteArrayOutputStream fields = new ByteArrayOutputStream();
        writeInt(fields, 1000);
        writeInt(fields, 3);
        writeBytes(fields, title.getBytes("ISO-8859-1"));
        imageField(fields, 1001, "logo.ppm", ppm(logo));
        if (icons != null)
        {
            imageField(fields, 1002, "icons.ppm", ppm(icons));
        }
        imageField(fields, 1003, "image.png", png(image));
        // The whole field list becomes one encoded block, 3 bytes longer than the plain fields.
        byte[] block = encode(fields.toByteArray(), 1351088001, 0x5a3c71);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Header: type 1953723747, version 101, the field count (3, or 4 with an icon strip) and
        // the encoded block's length, which must match the bytes after it for the loader to accept
        // the file.
        writeInt(file, 1953723747);
        writeInt(file, 101);
        writeInt(file, icons == null ? 3 : 4);
        writeInt(file, block.length);
        file.write(block, 0, block.length);
        return file.toByteArray();
    }

    static void imageField(ByteArrayOutputStream out, int id, String name, byte[] bytes) throws IOException
    {
        writeInt(out, id);
        writeInt(out, 6);
        writeBytes(out, name.getBytes("ISO-8859-1"));
        writeBytes(out, bytes);
    }

    static byte[] ppm(BufferedImage image) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Binary P6 header with maxval 255, then one red, green, blue triple per pixel, row by
        // row; write keeps each shifted value's low byte.
        out.write(("P6\n" + image.getWidth() + " " + image.getHeight() + "\n255\n").getBytes("ISO-8859-1"));
        for (int y = 0; y < image.getHeight(); y++)
        {
            for (int x = 0; x < image.getWidth(); x++)
            {
                int rgb = image.getRGB(x, y);
                out.write(rgb >> 16);
                out.write(rgb >> 8);
                out.write(rgb);
            }
        }
        return out.toByteArray();
    }

    static byte[] png(BufferedImage image) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static BufferedImage flat(int width, int height, int rgb)
    {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        g.dispose();
        return image;
    }

    /** An icon strip laid out like hs.gif: tiles 0 and 1 in the two colours, masks 2 and 3 white. */
    static BufferedImage iconStrip(int normal, int highlighted)
    {
        // Tiles are 24 by 24, stacked down the 96-pixel strip: rows 0 to 23 normal, 24 to 47
        // highlighted, and the white background left in rows 48 to 95.
        BufferedImage image = flat(24, 96, 0xffffff);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(normal));
        g.fillRect(0, 0, 24, 24);
        g.setColor(new Color(highlighted));
        g.fillRect(0, 24, 24, 24);
        g.dispose();
        return image;
    }

    /** A scene image: hue across, brightness down, with a grid every twelfth of its width. */
    static BufferedImage pattern(int width, int height)
    {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                // Grid lines fall every width / 12 pixels both across and down, so cells are
                // square; for width 720 that is every 60 pixels. A width under 12 makes the step 0
                // and the modulo throws ArithmeticException.
                boolean grid = x % (width / 12) == 0 || y % (width / 12) == 0;
                // Off the grid, brightness rises from 0.5 at the top towards 1 at the bottom; grid
                // lines are dimmed to 0.2.
                float brightness = grid ? 0.2f : 0.5f + 0.5f * y / height;
                image.setRGB(x, y, Color.HSBtoRGB((float)x / width, 0.6f, brightness));
            }
        }
        return image;
    }

    /** A strip of frames stacked top to bottom, each with a block that moves round by frame. */
    static BufferedImage frames(int width, int height, int count)
    {
        BufferedImage image = flat(width, height * count, 0x304050);
        Graphics2D g = image.createGraphics();
        for (int i = 0; i < count; i++)
        {
            g.setColor(Color.getHSBColor((float)i / count, 0.7f, 0.9f));
            // The 30 by 60 block is centred in its frame's height and swings across on a cosine:
            // for width 200 and 8 frames the offset width / 3 is 66 by integer division, so frame
            // 0 sits at x 151 and frame 4 at x 19.
            int x = (int)(width / 2 + width / 3 * Math.cos(2 * Math.PI * i / count)) - 15;
            g.fillRect(x, i * height + height / 2 - 30, 30, 60);
        }
        g.dispose();
        return image;
    }

    static void write(File file, byte[] bytes) throws IOException
    {
        // FileOutputStream replaces any existing file of that name.
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
    }

    /** The string table: every id the code reads holds "#" + id. */
    static byte[] stringTable()
    {
        int[] ids = { 10, 11, 12, 13, 14, 24, 25, 26, 27, 28, 29, 30, 32, 33, 35, 36, 1000, 1001, 1002, 1004, 1006 };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < ids.length; i++)
        {
            writeInt(out, ids[i]);
            // getBytes uses the default charset, which gives one byte per character for these
            // ASCII strings.
            writeBytes(out, ("#" + ids[i]).getBytes());
        }
        // The table gets its own key and seed, with the 3 seed bytes kept at the end.
        return encode(out.toByteArray(), 1357549999, 0x2b9e05);
    }

    /** hs.gif: the GIF stored so that decrypt(file + {76, 73, -62}, key) gives it back. */
    static byte[] hotspotIcons() throws IOException
    {
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        ImageIO.write(iconStrip(0x3070c0, 0xe0a020), "gif", gif);
        // The GIF is encoded with a seed made of the bytes 76, 73 and 0xc2; dropping the 3 seed
        // bytes leaves a file that the reader completes by appending {76, 73, -62}, -62 being 0xc2
        // as a signed byte.
        byte[] encoded = encode(gif.toByteArray(), 1278932113, 76 << 16 | 73 << 8 | 0xc2);
        byte[] file = new byte[encoded.length - 3];
        System.arraycopy(encoded, 0, file, 0, file.length);
        return file;
    }

    /** Writes the placeholders to src/main/resources and the example's scene data files. */
    public static void main(String[] args) throws IOException
    {
        // Using STRINGS_FILE keeps the written file's name the same as the one the viewer loads.
        write(new File("src/main/resources/" + PixScreen.STRINGS_FILE), stringTable());
        write(new File("src/main/resources/hs.gif"), hotspotIcons());
        BufferedImage logo = flat(16, 16, 0x20a040);
        write(new File("example/cylinder.dat"), sceneFile("Cylinder", logo, null, pattern(720, 240)));
        write(new File("example/object.dat"), sceneFile("Object", logo, null, frames(200, 150, 8)));
        // Only the partial scene carries an icon strip, so its header counts 4 fields and the
        // other scenes 3.
        write(new File("example/partial.dat"), sceneFile("Partial sphere", logo, iconStrip(0xc03040, 0x40e0e0), pattern(480, 160)));
        write(new File("example/sphere.dat"), sceneFile("Sphere", logo, null, pattern(720, 360)));
        write(new File("example/flat.dat"), sceneFile("Flat", logo, null, pattern(600, 300)));
    }
}
