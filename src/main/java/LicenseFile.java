/*
 * Loads and checks a license record stored next to a page URL. validate builds the record's URL
 * from the page URL plus a fixed or configured suffix; loadInfo downloads it, decodes it through
 * ResourceLoader and fills flags, host, title, validDays, date and accessBits. validate then
 * checks these against the license kind in the low 12 bits of flags, and reports failures through
 * screen.showMessage, setting flags to -1, or to 0 on a host mismatch. checkHost matches the page
 * host against the space-separated host list and rewrites host to the matching entry.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

public class LicenseFile {
  /**
   * Static, so the last LicenseFile constructed with a screen sets it for every instance.
   */
  protected static PixScreen screen = null;
  public boolean useSuffix=false;
  public String suffix;
  public	int		flags;
  public String	host;
  public String title;
  public int		validDays;
  public long elapsedMillis;
  private Date date;
  private long accessBits;
  public ResourceLoader strings;
  public LicenseFile() {
  }
  public LicenseFile(ResourceLoader strings_in, PixScreen screen_in) {
    strings = strings_in;
    screen = screen_in;
  }
  /**
   * Returns 1 when the whole record was read and 0 on a bad URL, a failed download or a failed
   * decode.
   */
  private final int loadInfo(String url_in) {
    byte buf[] = null;
    int num = 0;
    URL url = null;
    try {
      url = new URL(url_in);
    } catch (MalformedURLException m1) {
      return 0;
    }
    try {
      URLConnection con = url.openConnection();
      java.io.InputStream reader = con.getInputStream();
      // When the server gives no length, at most 1027 bytes are read.
      int flen = con.getContentLength();
      if (flen == -1) {
        flen = 1027;
      }
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      byte chunk[] = new byte[4096];
      num = 0;
      // Stops after flen bytes or at end of stream, whichever comes first.
      while (num < flen) {
        int count = reader.read(chunk, 0, Math.min(chunk.length, flen - num));
        if (count == -1) {
          break;
        }
        data.write(chunk, 0, count);
        num += count;
      }
      reader.close();
      buf = data.toByteArray();
    } catch (Exception e) {
      return 0;
    }
    try {
      byte bin2[] = strings.decrypt(buf, 1357549999);
      int pos = 0;
      int marker = 0;
      // In the decoded record each int takes 4 bytes and each string a 4-byte length followed by
      // its characters, as the pos steps show; the first int must equal a fixed marker.
      marker = strings.readInt(bin2, pos);
      pos += 4;
      if (marker != 856110) {
        return 0;
      }
      String shouldBePsk2 = strings.readString(bin2, pos);
      pos += 4 + shouldBePsk2.length();
      strings.readInt(bin2, pos);
      pos += 4;
      // The value at this position must not be greater than 1, or the record is rejected.
      if (strings.readInt(bin2, pos) > 1) {
        return 0;
      }
      pos += 4;
      strings.readInt(bin2, pos);
      pos += 4;
      flags = strings.readInt(bin2, pos);
      pos += 4;
      int day = strings.readInt(bin2, pos);
      pos += 4;
      int month = strings.readInt(bin2, pos);
      pos += 4;
      int year = strings.readInt(bin2, pos);
      pos += 4;
      // Date takes years since 1900 and a zero-based month, hence the adjustments.
      date = new Date(year - 1900, month - 1, day);
      host = strings.readString(bin2, pos);
      pos += 4 + host.length();
      String agent = strings.readString(bin2, pos);
      pos += 4 + agent.length();
      String server = strings.readString(bin2, pos);
      pos += 4 + server.length();
      if ((flags & 0xfff) == 1973
      || (flags & 0xfff) == 1010)
      {
        String fileURL = server.trim();
        try {
          URL fu = new URL(fileURL);
          fileURL = fu.getHost();
        } catch (MalformedURLException eeee) {
          String withScheme = "http://" + fileURL;
          try {
            fileURL = new URL(withScheme).getHost();
          } catch (MalformedURLException ee) {
          }
        }
        host = fileURL;
      }
      title = strings.readString(bin2, pos);
      pos += 4 + title.length();
      strings.readInt(bin2, pos);
      pos += 4;
      validDays = strings.readInt(bin2, pos);
      pos += 4;
      accessBits = strings.readInt(bin2, pos);
      pos += 4;
    } catch (RuntimeException e) {
      return 0;
    }
    return 1;
  }
  public final synchronized void validate(URL url) {
    String extFile = url.toString() + "_psk2.ext";
    if (useSuffix) {
      extFile = url.toString() + suffix;
    }
    if (loadInfo(extFile) == 0) {
      screen.showMessage(strings.getString(1004), 3000);
      flags = -1;
      return;
    }
    // Kind 1011 needs a date and one of the two access bits; validDays must not be negative.
    if ((flags & 0xfff) == 1011) {
      if (date == null) {
        screen.showMessage(strings.getString(1001), 3000);
        flags = -1;
        return;
      }
      if ((accessBits & 0x10000000L) == 0x10000000L) {
        if (validDays < 0) {
          screen.showMessage(strings.getString(1001), 3000);
          flags = -1;
          return;
        }
      } else if ((accessBits & 0x20000000L) == 0x20000000L) {
        if (validDays < 0) {
          screen.showMessage(strings.getString(1001), 3000);
          flags = -1;
          return;
        }
      } else {
        screen.showMessage(strings.getString(1004), 3000);
        flags = -1;
        return;
      }
      Date current = new java.util.Date();
      // The cast to long before multiplying keeps the day limit from overflowing int; e.g.
      // validDays=30 gives 2,592,000,000 ms. A date in the future also fails this test.
      elapsedMillis =
        current.getTime() - date.getTime();
      if (
        elapsedMillis < 0
        || elapsedMillis > validDays*(long)1000*60*60*24
      )
      {
        screen.showMessage(strings.getString(1000), 3000);
        return;
      }
    } else {
			// Kinds 1010, 1973 and 1974 must have neither access bit set and validDays exactly -1.
			switch (flags & 0xfff) {
			case 1010: 
       		    if (
					(accessBits & 0x10000000L) == 0x10000000L
					|| (accessBits & 0x20000000L) == 0x20000000L
				) {
					screen.showMessage(strings.getString(1004), 3000);
					flags = -1;
					return;
				} else {
					if (validDays != -1) {
						screen.showMessage(strings.getString(1004), 3000);
						flags = -1;
						return;
					}
				}
				break;
			case 1973: 
				if (
				    (accessBits & 0x10000000L) == 0x10000000L
				    || (accessBits & 0x20000000L) == 0x20000000L
				) {
				    screen.showMessage(strings.getString(1004), 3000);
					flags = -1;
				    return;
				} else {
				    if (validDays != -1) {
						screen.showMessage(strings.getString(1004), 3000);
						flags = -1;
						return;
					}
				}
				break;
			case 1974: 
				if (
					(accessBits & 0x10000000L) == 0x10000000L
					|| (accessBits & 0x20000000L) == 0x20000000L
				) {
					screen.showMessage(strings.getString(1004), 3000);
					flags = -1;
					return;
				} else {
					if (validDays != -1) {
						screen.showMessage(strings.getString(1004), 3000);
						flags = -1;
						return;
					}
				}
				break;
			}
   		    // Bit 0x1000 marks a host-locked license for every kind except 1974.
   		    if ((flags & 0x1000) != 0
				&&(flags&0xfff)!=1974)
			{
				// host-locked licenses are only checked for pages not loaded from local files
				if (url.getProtocol().equalsIgnoreCase("File")) {
				} else {
					boolean hostAllowed = checkHost(url.getHost());
					if (!hostAllowed) {
						screen.showMessage(strings.getString(1002)+host, 1000);
						// A host mismatch sets flags to 0 rather than -1.
						flags = 0;
					}
				}
			}
		}
	}
  public final boolean checkHost(String addr) {
    // An empty address never matches, and one starting with string 1006 always does.
    if (addr.length() == 0)
      return false;
    
    System.out.println("hostname:"+addr);
    
    if(addr.toString().startsWith(strings.getString(1006)))
      return true;
    String hostList = null;
    hostList = host;
    
    String firstURL = null;
    int snap = -1;
    do {
      String idx;
      String remainder;
      // split off the next space-separated entry
      int spaceIdx = hostList.indexOf(' ');
      // snap is fixed on the first pass: 1 if the list holds more than one entry, in which case a
      // matching host gets a "*" appended.
      if (spaceIdx == -1) {
        idx = hostList;
        remainder = "";
        if (snap == -1)
          snap = 0;
      } else {
        idx = hostList.substring(0, spaceIdx);
        remainder = hostList.substring(spaceIdx + 1, hostList.length());
        if (snap == -1)
          snap = 1;
      }
      // Each entry is reduced to its host name in the same way as in loadInfo; an entry that
      // cannot be parsed becomes empty and matches nothing.
      String w = idx.trim();
      try {
        w = new URL(w).getHost();
      } catch (MalformedURLException ex) {
        String wi = "http://" + w;
        try {
          w = new URL(wi).getHost();
        } catch (MalformedURLException ex2) {
          w = "";
        }
      }
      if (w.length() > 0 && firstURL == null) {
        firstURL = w;
      }
      if (addr.equalsIgnoreCase(w)) {
        if (snap == 1)
          w += "*";
        host = w;
        return true;
      }
      if (addr.length() >= 4 && w.equalsIgnoreCase(addr.substring(4,addr.length()))
      &&addr.startsWith("www"))
      {
        if (snap == 1)
          w += "*";
        host = w;
        return true;
      }
      if (spaceIdx == -1) {
        break;
      }
      hostList = remainder;
    } while (true);
    // With no match, host becomes the first entry that could be parsed, which validate then shows
    // in its message.
    if (firstURL != null) {
      host = firstURL;
    }
    return false;
  }
}
