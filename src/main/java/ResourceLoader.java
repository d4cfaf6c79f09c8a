/*
 * Loads encoded resources from the classpath: images are decoded, handed to the AWT toolkit and
 * waited on until loaded, and string tables are decoded into an id-to-string Hashtable. Both paths
 * pass the raw bytes through decrypt with a fixed key, which takes its seed from the buffer's last
 * three bytes. The constructor stores the screen in a static field that loadImage uses to prepare
 * and track images, so every instance shares the screen given most recently.
 */
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.InputStream;
import java.util.Hashtable;

public class ResourceLoader
{
      protected static PixScreen screen;
      private Hashtable strings;

      /**
       * red, green and blue are appended after the resource bytes and become decrypt's three-byte
       * seed, so the decoded length equals the resource length. Any failure while reading,
       * decoding or creating the image returns null; an interrupted wait still returns the image.
       */
      public final Image loadImage(String path, int red, int green, int blue)
      {
            Toolkit defaultToolkit = Toolkit.getDefaultToolkit();
            InputStream resourceAsStream = getClass().getResourceAsStream(path);
            byte[] data;
             Image image;
             try
            {
                  // available() is taken as the whole resource length; the loop reads until that
                  // many bytes arrive or the stream ends.
                  int available = resourceAsStream .available();
                  data = new byte[available + 3];
                  for (int offset = 0, count = 0; offset < available && count >= 0; offset += Math.max(count, 0))
                  {
                        count = resourceAsStream.read(data, offset, available - offset);
                  }
                  resourceAsStream.close();
                  data[available] = (byte)red;
                  data[available + 1] = (byte)green;
                  data[available + 2] = (byte)blue;
                  byte[] decoded = decrypt(data, 1278932113);
                 image = defaultToolkit.createImage(decoded);
             }
            catch (Exception e)
            {
                  return null;
            }
            screen.prepareImage(image, screen);
            MediaTracker tracker = new MediaTracker(screen);
          tracker.addImage(image, 0);
            try
            {
                  tracker.waitForAll();
            }
            catch (InterruptedException e)
            {
            }
            data = null;
            return image;
      }

      /**
       * Returns the string loaded for id, or null when the table has no such id.
       */
      public final String getString(int id)
      {
          return (String)strings.get(new Integer(id));
     }

      public ResourceLoader(PixScreen screen)
      {
           ResourceLoader.screen = screen;
     }

      /**
       * Reads a 4-byte little-endian length at offset, then that many bytes, one char per byte.
       */
      public final String readString(byte[] data, int offset)
      {
          int length = readInt(data, offset);
            StringBuffer buffer = new StringBuffer(length);
            for (int i1 = 0; i1 < length; i1++)
           {
                  buffer.append((char)data[i1 + 4 + offset]);
            }
            return new String(buffer.toString());
      }

      /**
       * Unlike loadImage, the seed here is the resource's own last three bytes, so the decoded
       * table is three bytes shorter. If reading or decoding fails, the previous table is kept.
       */
      public final void loadStrings(String path)
      {
         InputStream resourceAsStream = getClass().getResourceAsStream(path);
         byte[] bs;
         try
            {
                  int available = resourceAsStream.available();
                  byte[] raw = new byte[available];
                  for (int offset = 0; offset < available; offset += resourceAsStream.read(raw, offset, available - offset))
                 { }
                 bs = decrypt(raw, 1357549999);
            }
            catch (Exception e)
            {
                  return;
            }
            strings = new Hashtable();
          int pos = 0;
            // records: 4-byte id, 4-byte length, then the string bytes
            while (pos < bs.length)
          {
                  int id = readInt(bs, pos);
                  pos += 4;
                  int len = readInt(bs, pos);
                  pos += 4;
                   // Decoded with the platform default charset.
                   String value = new String(bs, pos, len);
                  pos += len;
                   strings.put(new Integer(id), value);
            }
      }

      /**
       * Little-endian 32-bit read with each byte made unsigned first, e.g. 1, 1, 0, 0 gives 257.
       */
      public final int readInt(byte[] data, int offset)
      {
            int[] parts = new int[4];
            int k = 0;
             do
            {
                   parts[k] = data[offset + k];
                  if (parts[k] < 0)
                  {
                         parts[k] += 256;
                   }
             }
          while (++k < 4);
            return parts[0] | parts[1] << 8 | parts[2] << 16 | parts[3] << 24;
      }

      /**
       * Input must be at least three bytes; exactly three yields an empty array. Each output byte
       * is the top byte of key times the 24-bit state combined with the input byte, and the low 24
       * bits carry to the next byte, so every output byte depends on all the input after it.
       */
      public final byte[] decrypt(byte[] data, int key)
     {
           int n = data.length - 3;
            byte[] out = new byte[n];
        // the trailing three bytes seed the rolling state; bytes are decoded back to front
        int state = ((data[n] & 255) << 8 | data[n + 1] & 255) << 8 | data[n + 2] & 255;
          for (int j = n - 1; j >= 0; j--)
            {
                  // data[j] << 24 sign-extends first, but only its low eight bits survive the
                  // shift.
                  int t = (state | data[j] << 24) * key;
                  state = t & 16777215;
                  out[j] = (byte)(t >>> 24);
            }
            return out;
     }
}
