/*
 * Downloads a resource by URL, checks a fixed header, decrypts its payload through the injected
 * ResourceLoader and walks a list of typed fields to set a title and images. load is the entry
 * point: it reads the whole response into a byte array, checks the master type, version and
 * declared payload length, then handles each field by its ID. Image fields either go straight to
 * the AWT toolkit or are decoded by readPixels, which reads a text header of whitespace-separated
 * integers, skipping '#' comments through the char helpers, and then raw RGB bytes. The screen
 * passed to load is kept in a static field that all instances share. Each failure returns 0 and
 * success returns 1.
 */
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class ImageResourceLoader
{
  /**
   * Fills returnPixels from a header of two marker characters, then width, height and a maximum
   * value as decimal text, then three bytes per pixel. The markers and the maximum are read only
   * to advance the stream, and the method always returns 1.
   */
  private final int readPixels(byte aBytes[], int returnPixels[])
  {
    int   x, y, length;
    char loc0, loc1;

    ByteArrayInputStream stream = new ByteArrayInputStream(aBytes);

    loc0 = (char)stream.read();
    loc1 = (char)stream.read();


    x = readInt(stream);
    y = readInt(stream);

    int max255 = readInt(stream);

    // The product is taken in long so a large width times height cannot overflow int, then capped
    // at the array size; a 20 by 20 header with a 256-element array copies only 256 pixels.
    length = (int)Math.min((long)x * y, (long)returnPixels.length);
    for (int iLoop=0; iLoop<length; ++iLoop)
    {
      // A byte present in the stream reads as 0 to 255, so bytes 0x12, 0x34 and 0x56 pack to
      // 0xFF123456.
      int r = stream.read();
      int g = stream.read();
      int b = stream.read();

      // Pack the RGB triplet as an opaque ARGB pixel.
      returnPixels[iLoop] = (r << 16) | (g << 8) | b | 0xff000000;
    }
    return 1;
  }



  /**
   * load later uses this decoder for its integer and string reads and for decryption.
   */
  public ImageResourceLoader(ResourceLoader decoder)
  {
    this.decoder = decoder;
  }

  /**
   * Returns the next character that is not a space, tab, newline or carriage return.
   */
  private static final char readNonBlankChar(ByteArrayInputStream stream)
  {
    char result;

    do
    {
      result = readCharSkippingComments(stream);
    } while ((result == ' ') ||
             (result == '\t') ||
             (result == '\n') ||
             (result == '\r'));
	return result;
  }



  /**
   * A '#' starts a comment: the rest of the line is consumed and its newline or carriage return is
   * returned instead, so readNonBlankChar treats the whole comment as whitespace.
   */
  private static final char readCharSkippingComments(ByteArrayInputStream stream)
  {
    char result;

    result = (char)stream.read();

    if (result == '#')
    {
      do
        result = (char)stream.read();
      while ((result != '\n') && (result != '\r'));
	  return result;
	}
    return result;
  }

  /**
   * Parses an unsigned decimal number after any leading whitespace and consumes the first
   * non-digit that ends it; for "48 " it computes 4, then 4*10+8 = 48, and eats the space. A
   * non-digit first character gives 0.
   */
  private static final int readInt(ByteArrayInputStream stream)
  {
    char result = readNonBlankChar(stream);

    if ((result >= '0') && (result <= '9'))
    {
      int number = 0;

      for (;;)
      {
        number = number * 10 + result - '0';

        result = readCharSkippingComments(stream);

        if ((result < '0') || (result > '9'))
        {
          break;
        }

      }
		return number;
    }
    return 0;
  }




  /**
   * Scratch buffer for the logo, allocated and cleared within the handling of one field.
   */
  private int[] pixels;
  /**
   * Set from field 1000 with surrounding whitespace trimmed.
   */
  public String title;

  /**
   * Set from field 1002: 48 by 48 ARGB values, with the second half reduced to green-channel
   * values.
   */
  public int[] maskPixels;
  public Image image;

  /**
   * Static, so the screen from the most recent load is shared by every instance.
   */
  protected static PixScreen screen;

  public ResourceLoader decoder;

  /*
  ** Main load
  */
  public final synchronized int load(String aURL, PixScreen aScreen)
  {
    // Set before parsing because the logo and image handlers use it.
    ImageResourceLoader.screen = aScreen;

    byte bytes[] = null;

    URL url;


    try
    {
      url = new URL(aURL);
    }
    catch (MalformedURLException e)
    {
      // An unparsable URL returns 0 before any connection is opened.
      return 0;
    }

    InputStream inputStream = null;
    try
    {
      URLConnection connection = url.openConnection();
      inputStream = connection.getInputStream();

      int totalLength = connection.getContentLength();
      System.out.println("Length of url connection = " + totalLength);

      // Fallback size when the length is unknown.
      if (totalLength == -1)
      {
        totalLength = 1027;
      }

      // The buffer size comes from the reported length, so a longer body is cut off at that size.
      bytes = new byte[totalLength];

      int index = 0;
      int count = 0;
      // A body that ends early leaves the rest of the buffer zero.
      while (index < totalLength && count >= 0)
      {
        // read returns -1 at end of stream, which stops the loop; the max keeps index from moving
        // backwards.
        count = inputStream.read(bytes, index, (totalLength - index));
        index += Math.max(count, 0);
      }
      inputStream.close();
    }
    catch (Exception aException)
    {
      // Any failure while reading closes the stream quietly and returns 0.
      try
      {
        if (inputStream != null)
        {
          inputStream.close();
        }
      }
      catch (Exception closeException)
      {
      }
      return 0;
    }



    ResourceLoader decoder = this.decoder;

    int index = 0;
    int numFields;
    int length;



    // Check the master type field.
    int iMasterType;
    int iXpsVersion;

    // The header is four 4-byte integers: master type, version, field count and payload length, so
    // the payload starts at offset 16.
    iMasterType = decoder.readInt(bytes, index);
    index += 4;

    if (iMasterType != 1953723747)
    {
      // Unexpected master type - error!
      return 0;
    }

    // Now check the version
    iXpsVersion = decoder.readInt(bytes, index);
    index += 4;

    if (iXpsVersion != 101)
    {
      // Unsupported version - error!
      return 0;
    }


    numFields = decoder.readInt(bytes, index);
    index += 4;

    length = decoder.readInt(bytes, index);
    index += 4;

    // Rejects a negative length or one larger than the bytes left after the header, so the copy
    // below stays inside the buffer.
    if ((length < 0) || (length > bytes.length - index))
    {
      // Declared length exceeds the data - error!
      return 0;
    }

    byte encrypted[] = new byte[length];
    for (int iLoop=0; iLoop<length; ++iLoop)
    {
      encrypted[iLoop] = bytes[index];
      index += 1;
    }

    // All fields are read from the decrypted copy, with index2 counting from its start.
    byte decrypted[] = decoder.decrypt(encrypted, 1351088001);




    int iFieldID;
    int iFieldType;
    int index2 = 0;

    // An ID that matches no case consumes only its own 4 bytes.
    for (int iLoop=0; iLoop<numFields; ++iLoop)
    {
      iFieldID = decoder.readInt(decrypted, index2);
      index2  += 4;

      switch(iFieldID)
      {
        case 1000:
          // DataFile title
          iFieldType = decoder.readInt(decrypted, index2);
          index2 += 4;

          // Type 3 is the only type accepted for the title; any other ends the whole load with 0.
          if (iFieldType != 3)
          {
            // Error.
            return 0;
          }
          else
          {
            String s = decoder.readString(decrypted, index2);

            // Skips a 4-byte prefix plus one byte per character of the string, e.g. 4 + 5 = 9
            // bytes for a five-character title.
            index2 += 4 + s.length();

            this.title = s.trim();

          }

           break;

        case 1001:
          // DataFile logo
          iFieldType = decoder.readInt(decrypted, index2);
          index2 += 4;

          System.out.println("iFieldType = " + iFieldType);

          // Every type 6 field has the same layout: a name string, a 4-byte byte count, then that
          // many image bytes.
          if (iFieldType != 6)
          {
            // Error.
            // The logo must be stored as an image.
            System.out.println("Incorrect field type.");
            return 0;
          }
          else
          {
            String s = decoder.readString(decrypted, index2);

            index2 += 4 + s.length();

            System.out.println("logo image = " + s);

            // number of image bytes
            int iNumImageBytes;
            iNumImageBytes = decoder.readInt(decrypted, index2);
            index2 += 4;

            System.out.println("iNumberOfImageBytes = " + iNumImageBytes);

            if ((iNumImageBytes < 0) || (iNumImageBytes > decrypted.length - index2))
            {
              // Error.
              return 0;
            }

            byte imageBytes[] = new byte[iNumImageBytes];

            for (int iLoop2=0; iLoop2<iNumImageBytes; ++iLoop2)
            {
              imageBytes[iLoop2] = decrypted[index2];
              index2 += 1;
            }


            // Decode the logo manually
            int width  = 16;
            // The logo is fixed at 16 by 16, so readPixels copies at most 256 pixels, whatever
            // size the embedded header gives.
            int height = 16;

            pixels = new int[height*width];

            readPixels(imageBytes, pixels);

            // With offset 0 and scan width 16, MemoryImageSource reads the pixels row by row.
            this.screen.logoImage = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(width, height, pixels, 0, width));
            this.screen.prepareImage(this.screen.logoImage, this.screen);

            pixels     = null;

          }
          break;

        case 1002:
          // DataFile hotspot icon strip

          iFieldType = decoder.readInt(decrypted, index2);
          index2 += 4;

          if (iFieldType != 6)
          {
            // Error.
            // The icon strip must be stored as an image.
            return 0;
          }
          else
          {
            String s = decoder.readString(decrypted, index2);

            index2 += 4 + s.length();

            // number of image bytes
            int iNumImageBytes;
            iNumImageBytes = decoder.readInt(decrypted, index2);
            index2 += 4;

            if ((iNumImageBytes < 0) || (iNumImageBytes > decrypted.length - index2))
            {
              // Error.
              return 0;
            }

            byte imageBytes[] = new byte[iNumImageBytes];

            for (int iLoop2=0; iLoop2<iNumImageBytes; ++iLoop2)
            {
              imageBytes[iLoop2] = decrypted[index2];
              index2 += 1;
            }
            // 48*48 = 2304 entries; readPixels fills at most this many.
            maskPixels = new int[48*48];
            this.readPixels(imageBytes, maskPixels);


            // Keep only the green channel in the second half of the pixels.
            int index3 = 48*48/2;
            for (int iLoop2=index3; iLoop2<index3+(48*48/2); iLoop2++)
            {
              // Covers indices 1152 through 2303; a pixel 0xFF12AB34 becomes 0xAB, which is 171.
              maskPixels[iLoop2] = (maskPixels[iLoop2] & 0xff00) >> 8;
            }
          }
          break;

        case 1003:
          // DataFile image

          iFieldType = decoder.readInt(decrypted, index2);
          index2 += 4;

          if (iFieldType != 6)
          {
            // Error.
            return 0;
          }
          else
          {
            String s = decoder.readString(decrypted, index2);

            index2 += 4 + s.length();

            // number of image bytes
            int iNumImageBytes;
            iNumImageBytes = decoder.readInt(decrypted, index2);
            index2 += 4;

            if ((iNumImageBytes < 0) || (iNumImageBytes > decrypted.length - index2))
            {
              // Error.
              return 0;
            }

            byte imageBytes[] = new byte[iNumImageBytes];

            for (int iLoop2=0; iLoop2<iNumImageBytes; ++iLoop2)
            {
              imageBytes[iLoop2] = decrypted[index2];
              index2 += 1;
            }
            // Unlike the logo, these bytes go to the toolkit as encoded image data rather than
            // through readPixels.
            this.image = Toolkit.getDefaultToolkit().createImage(imageBytes);
            // Starts preparing the image, with the screen as its observer.
            screen.prepareImage(image, screen);

          }

          break;
      }
    }

    // Reached only after all numFields fields have been read without an error return.
    return 1;
  }
}
