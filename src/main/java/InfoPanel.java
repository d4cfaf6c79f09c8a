/*
 * Canvas that paints in one of two modes chosen at construction: mode 1 draws a license details
 * page from ResourceLoader strings and LicenseFile fields, and mode 2 draws a single bordered
 * message that sizes itself to its text. Any other mode paints nothing. A mouse press on the panel
 * hides and disposes screen.infoWindow.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;

public class InfoPanel extends Canvas{
  public ResourceLoader  strings;
  public LicenseFile     info;
  public PixScreen screen;
  public int           mode;
  public String text          = "";
  
  public Color     borderColor = new Color(0x666666);
  public Color     textColor   = new Color(0xffffff);
  public Color     background  = new Color(0x888888);
  /**
   * Added to both the text width and the line height, so the text sits padding/2 inside the border
   * on each side.
   */
  private int          padding     = 4;
  
  public InfoPanel(
    PixScreen scr_in, ResourceLoader str_in, LicenseFile inf_in,
    int mode_in
  )
  {
    screen = scr_in;  
    strings = str_in; 
    info = inf_in;    
    mode = mode_in;
    if (mode == 1) {
      setBackground(new Color(0x44));
    }
  }
  public final void paint(Graphics g) {
    switch (mode) {
    case 1: drawDetails(g); break;
    case 2: drawMessage(g); break;
    }
  }
  public final void drawDetails(Graphics g) {
    if (screen == null) {
      return;
    }
    Color white = new Color(0xffffffff);
    g.setColor(white);
    int start_x = 10;
    g.drawString(strings.getString(10), start_x, 20);
    g.drawString(strings.getString(11), start_x, 36);
    g.drawString(strings.getString(12), start_x, 52);
    g.drawString(strings.getString(13), start_x, 68);
    int boxWidth = 42;
    g.setColor(new Color(0x555555));
    g.fillRect(start_x, 87, boxWidth, 20);
    g.setColor(white);
    int pro_offset = 10;
    g.drawString(strings.getString(14), start_x+pro_offset, 102);

    // The low 12 bits of flags pick the license kind: 1011 adds a days-left text, kinds 1010, 1973
    // and 1974 leave licenseString empty, and every other value uses string 25.
    int errc = info.flags & 0xfff;
    String licenseString = "";
  	String daysLeftText = "";
    switch (errc) {
    case 1010: 
    case 1973: 
    case 1974: {
      break;
    }
    case 1011: {
      licenseString=strings.getString(24);
      // Whole days elapsed are subtracted from validDays; e.g. validDays=30 and 10.5 days elapsed
      // gives 20.
      long valDays=info.validDays-info.elapsedMillis/(1000*60*60*24);
      daysLeftText=Long.toString(valDays)+strings.getString(33);
      break;
    }
    default: {
      licenseString=strings.getString(25);
    }    
    }
    if((info.flags & 0x1000)!=0&&(info.flags&0xfff)!=1974) {
    }
    String hostLine = null;
    // With no host, string 26 is shown; otherwise string 27 is shown followed by the host.
    if (info.host == null) {
      hostLine = strings.getString(26);
    } else {
      hostLine = strings.getString(27)+info.host;
    }
    start_x = 10;
    int start_y = 130;
    g.drawString(hostLine, start_x, start_y);
    String licenseStatus=null;
    // Kinds 1010 and 1973 share one status line, 1974 uses string 36, and every other kind builds
    // a longer line that includes the days-left text.
    if ((info.flags & 0xfff) == 1973
        ||(info.flags & 0xfff) == 1010)
    {
			licenseStatus=licenseString+strings.getString(35)+info.title;
			start_y += 16;
			g.drawString(licenseStatus, start_x, start_y);
		} else {
		 	if ((info.flags & 0xfff) == 1974) {
	    	licenseStatus=
		        licenseString
			+strings.getString(36)
			+info.title;
	    	start_y += 16;
	    	g.drawString(licenseStatus, start_x, start_y);
		} else {
					licenseStatus=
	    	strings.getString(28)
	    	+licenseString
	    	+strings.getString(29)
	    	+daysLeftText
	    	+strings.getString(30)
	    	+info.title;
	    	start_y += 16;
	    	g.drawString(licenseStatus, start_x, start_y);
		}
  }
	    // The closing line goes 16 pixels below the status line, at y=162.
	    start_y += 16;
			g.drawString(strings.getString(32), start_x, start_y);
  }

  public final int getLineHeight() {
    // Needs the panel to be displayable, since getGraphics returns null otherwise; the Graphics
    // created here is disposed before returning.
    Graphics g = getGraphics();
    int height = g.getFontMetrics().getHeight()+padding;
    g.dispose();
    return height;
  }
  public final int getTextWidth() {
    Graphics g = getGraphics();
    int width = g.getFontMetrics().stringWidth(text)+padding;
    g.dispose();
    return width;
  }
  public final boolean mouseDown(Event e, int x, int y) {
    screen.infoWindow.setVisible(false);
    screen.infoWindow.dispose();
    return true;
  }
  
  public final void drawMessage(Graphics g) {
    // Each paint resizes the panel to the text plus padding, and the border is drawn one pixel
    // inside that size.
    resize(getTextWidth(), getLineHeight());
    setBackground(background);
    g.setColor(borderColor);
    g.drawRect(0, 0, getTextWidth()-1, getLineHeight()-1);
    g.setColor(textColor);
    // The baseline sits padding/2+2 pixels above the bottom of the line box.
    g.drawString(
      text, 
      padding/2, getLineHeight()-padding/2-2
    );
  }
}
