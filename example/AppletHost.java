/*
 * Stand-in for the browser, which no longer runs applets: it does the host's part and no more.
 * Run as: java -cp target/classes example/AppletHost.java PAGE [METHOD TEXT]
 * It reads the page's <applet code width height> and its <param name value>s, shows the applet in
 * a Frame of that size, hands it its parameters, document base (the page) and code base (the
 * page's folder), then calls init() and start(); with METHOD TEXT it then calls the applet's
 * public METHOD(String) with TEXT, as a page script would. The context prints what showStatus and
 * showDocument get; its other members answer null or nothing.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("removal")
public class AppletHost implements AppletStub, AppletContext
{
    private final Map<String, String> parameters = new HashMap<>();
    private URL page;

    public static void main(String[] args) throws Exception
    {
        // Made absolute so the page URL is a full file URL and the code base resolves to its
        // folder.
        File file = new File(args[0]).getAbsoluteFile();
        String html = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        AppletHost host = new AppletHost();
        host.page = file.toURI().toURL();
        // Only the first <applet> tag is used, and its attributes run to the first '>', so a '>'
        // inside a quoted value cuts them short.
        Matcher tag = Pattern.compile("<applet\\b([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(html);
        if (!tag.find())
        {
            throw new IllegalArgumentException("no <applet> in " + args[0]);
        }
        Map<String, String> applet = attributes(tag.group(1));
        // Every <param> in the page is taken, wherever it sits; a later one with the same name
        // replaces an earlier one, and one without a name throws.
        Matcher param = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(html);
        while (param.find())
        {
            Map<String, String> a = attributes(param.group(1));
            host.parameters.put(a.get("name").toLowerCase(), a.get("value"));
        }
        // A code of "PixScreen.class" loads class PixScreen from the class path by that name.
        String code = applet.get("code").replaceAll("\\.class$", "");
        Applet instance = (Applet)Class.forName(code).getDeclaredConstructor().newInstance();
        int width = Integer.parseInt(applet.get("width"));
        int height = Integer.parseInt(applet.get("height"));
        Frame frame = new Frame(code);
        frame.add(instance);
        // The peer must exist before getInsets reports the border; the frame is then the applet's
        // size plus its border, e.g. width 240 with insets 8 and 8 gives 256.
        frame.addNotify();
        Insets insets = frame.getInsets();
        frame.setSize(width + insets.left + insets.right, height + insets.top + insets.bottom);
        frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                System.exit(0);
            }
        });
        // Shown before init, so the applet already has its laid-out size when init reads getSize.
        frame.setVisible(true);
        // The stub is set before init so that getParameter and getDocumentBase answer inside init.
        instance.setStub(host);
        instance.init();
        instance.start();
        if (args.length > 2)
        {
            // getMethod finds only public methods taking one String; any exception leaves main.
            instance.getClass().getMethod(args[1], String.class).invoke(instance, args[2]);
        }
    }

    private static Map<String, String> attributes(String text)
    {
        Map<String, String> map = new HashMap<>();
        // A value is double-quoted, single-quoted or bare up to whitespace or '>'; e.g.
        // code="A.class" width=240 gives code A.class and width 240. Names are lowercased and a
        // repeated name keeps the last value.
        Matcher m = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))").matcher(text);
        while (m.find())
        {
            String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
            map.put(m.group(1).toLowerCase(), value);
        }
        return map;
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
            // "." against file:/d/page.html gives file:/d/.
            return new URL(page, ".");
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public String getParameter(String name)
    {
        // Lookups ignore case because the names were stored lowercased.
        return parameters.get(name.toLowerCase());
    }

    public AppletContext getAppletContext()
    {
        return this;
    }

    /**
     * The frame keeps the size the page gave.
     */
    public void appletResize(int width, int height)
    {
    }

    public void showStatus(String status)
    {
        System.out.println("status: " + status);
    }

    public void showDocument(URL url)
    {
        System.out.println("showDocument: " + url);
    }

    public void showDocument(URL url, String target)
    {
        System.out.println("showDocument: " + url + " " + target);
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
