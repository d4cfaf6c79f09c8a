/*
 * Plays both the applet stub and its context: start places the applet in a 240 by 180 frame and
 * wires itself in before calling init, getParameter and getDocumentBase answer from the parameters
 * table and page, and showStatus and showDocument append to vectors that a test can inspect
 * afterwards. Tests fill parameters and page before start, then drive input through send. Audio,
 * images, other applets and streams are answered with null or ignored.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Test stub for the browser: shows an applet in a Frame, hands it parameters and a document base,
 * and records what the applet asks of its context.
 */
@SuppressWarnings("removal")
public class TestHost implements AppletStub, AppletContext
{
    /**
     * Read by getParameter, which gives null for any name not put here.
     */
    final Hashtable<String, String> parameters = new Hashtable<String, String>();
    /**
     * Each request is kept in call order; showDocument with a target stores the URL and target
     * joined by a space.
     */
    final Vector<String> statuses = new Vector<String>();
    final Vector<String> documents = new Vector<String>();
    /**
     * Document base; the code base is resolved from it.
     */
    URL page;
    Frame frame;

    /** Shows the applet at 240 x 180, then calls init and start as a browser does. */
    void start(Applet applet) throws Exception
    {
        frame = new Frame();
        // A null layout keeps the bounds set here; setStub comes before init so the applet can
        // read parameters and the document base during init.
        frame.setLayout(null);
        frame.add(applet);
        frame.setBounds(0, 0, 240, 180);
        applet.setBounds(0, 0, 240, 180);
        frame.setVisible(true);
        applet.setStub(this);
        applet.init();
        applet.start();
    }

    /** Delivers an old-style event to the applet on the event thread, through handleEvent. */
    static void send(final Applet applet, int id, int x, int y, int key)
    {
        // Event time and modifiers are 0; key is passed through for key events.
        final Event event = new Event(applet, 0, id, x, y, key, 0);
        try
        {
            // invokeAndWait returns only after handleEvent has run, so a test can check the
            // effects straight away; it must not be called from the event thread itself, and any
            // exception it throws is rethrown unchecked.
            EventQueue.invokeAndWait(new Runnable()
            {
                public void run()
                {
                    applet.handleEvent(event);
                }
            });
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    public boolean isActive()
    {
        return true;
    }

    public URL getDocumentBase()
    {
        return page;
    }

    public URL getCodeBase()
    {
        try
        {
            // Resolving "." drops the page's file name, leaving its directory; with no page the
            // URL cannot be built and null is returned.
            return new URL(page, ".");
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public String getParameter(String name)
    {
        return parameters.get(name);
    }

    public AppletContext getAppletContext()
    {
        return this;
    }

    public void appletResize(int width, int height)
    {
    }

    public void showStatus(String status)
    {
        statuses.addElement(status);
    }

    public void showDocument(URL url)
    {
        documents.addElement(url.toString());
    }

    public void showDocument(URL url, String target)
    {
        documents.addElement(url + " " + target);
    }

    public AudioClip getAudioClip(URL url)
    {
        return null;
    }

    public Image getImage(URL url)
    {
        return null;
    }

    public Applet getApplet(String name)
    {
        return null;
    }

    public Enumeration<Applet> getApplets()
    {
        return null;
    }

    public void setStream(String key, InputStream stream)
    {
    }

    public InputStream getStream(String key)
    {
        return null;
    }

    public Iterator<String> getStreamKeys()
    {
        return null;
    }
}
