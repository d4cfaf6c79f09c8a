/*
 * Hotspot sprite that, when activated, opens its URL, resolved against the applet's code base,
 * through the applet context.
 */
import java.applet.AppletContext;
import java.net.MalformedURLException;
import java.net.URL;

public class LinkButton extends PixSprite
{
    public String url;
    private int targetMode;
    private int kind;

    public LinkButton(String name, String text, Panorama panorama, PixScreen screen, double azimuth, double elevation, String url, int targetMode, int kind)
    {
        super(name, text, panorama, screen, azimuth, elevation, 0, 1, 2, 3);
        this.url = url;
        this.targetMode = targetMode;
        this.kind = kind;
    }

    /**
     * Clears the screen's selection, active link and drag state and sets state to 30 before
     * opening the page; targetMode 0 replaces the current page and any other value opens a new
     * window. A malformed URL is ignored, with those changes already made.
     */
    public final void onActivate()
   {
            // A kind of 4 (a text label) disables the link.
            if (kind == 4)
           {
                return;
            }
         AppletContext appletContext = PixSprite.screen.getAppletContext();
            PixSprite.screen.selectSprite(null);
            PixSprite.screen.activeLink = null;
            state = 30;
            PixSprite.screen.dragState = 0;
            try
            {
                    appletContext.showDocument(new URL(PixSprite.screen.getCodeBase(), url), ((targetMode == 0) ? "_self" : "_blank"));
           }
            catch (MalformedURLException e)
           {
            }
    }
}
