/*
 * Runs a panorama viewer as an applet. init reads the numbered page parameters scene0, hotspot0,
 * area0 and on into Panorama objects, then opens the first scene. showScene loads a scene's data
 * file into pixels and swaps it in as current while holding the applet's lock. paint holds the
 * same lock while it renders current into the int[] view, which an animated MemoryImageSource
 * turns into an image. Mouse and key handlers change yaw, pitch and fov, pass them through
 * clampView and then repaint. The top byte of each view pixel carries a hotspot id, which
 * mouseMove reads to pick the sprite under the pointer.
 */
import java.applet.Applet;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The panorama viewer's applet: shows the scenes its page lists, each loaded from a scene data
 * file, with their hotspots, the licence check, the info window and message pop-ups.
 */
public class PixScreen extends Applet
{
      /**
       * The resource name that init hands to ResourceLoader.loadStrings before anything else is
       * built.
       */
      public static final String STRINGS_FILE = "strings.bin";

      /**
       * The one pop-up that openWindow tracks; each new pop-up disposes the previous one first.
       */
      public Frame infoWindow;
      public PixSprite activeLink;
      /**
       * 1 after mouseDown on empty view (a drag is turning the view), 0 after mouseUp; mouseDrag
       * ignores moves unless it is 1.
       */
      public int dragState;
      /**
       * Set by showScene to true exactly when the loaded scene brought maskPixels, which are kept
       * in altPixels.
       */
      public boolean useAltPixels;
      public int[] altPixels;
      public int blendMode;
      /**
       * A copy of current.type; the value 3 switches paint, mouseDrag, keyDown and clampView to
       * the framed-image path.
       */
      public int projectionMode;
      /**
       * On unless the page parameter showHotspots is exactly "false"; the 'h' key flips it.
       */
      public boolean showHotspots = true;
      /**
       * When non-null, paint draws it in the bottom-left corner, and mouseDown treats a click in
       * that 16 x 16 corner as a request for the info window.
       */
      public Image logoImage;

      public ResourceLoader strings;
      public LicenseFile info;
      /**
       * Null until the first scene loads; paint, clampView, mouseDrag and keyDown do nothing while
       * it is null.
       */
      public Panorama current;
      /** The view: yaw and pitch in degrees, fov the horizontal field (type 3: a zoom scale). */
      public double yaw;
      public double pitch;
      public double fov;
      /**
       * viewWidth * viewHeight pixels, row by row: the low 24 bits are colour and the top byte is
       * the id of the hotspot drawn there.
       */
      public int[] view;
      public int viewWidth;
      public int viewHeight;
      /**
       * Animated, so each newPixels call in paint pushes the changed view into viewImage without
       * building a new image.
       */
      private MemoryImageSource viewSource;
      private Image viewImage;
      /**
       * Scenes in page order; index 0 is opened by init, and findScene takes the first one with a
       * matching name.
       */
      private Vector scenes = new Vector();
      /** Per scene: span, minPitch, maxPitch and frame count, as the page gives them. */
      private Hashtable limits = new Hashtable();
      /**
       * Read once in init and applied to each scene as showScene loads it.
       */
      private boolean bilinear;
      /**
       * The sprite under the pointer; it changes only through selectSprite, which also sets sprite
       * states.
       */
      private PixSprite selected;
      /**
       * Last pointer position of a drag; in type 3 lastX moves in whole 8-pixel steps, so leftover
       * movement carries into the next drag event.
       */
      private int lastX;
      private int lastY;

      /**
       * The order matters: strings must be loaded before LicenseFile takes them, and the view size
       * is fixed from getSize here, so a later resize is not followed.
       */
      public void init()
      {
            strings = new ResourceLoader(this);
            strings.loadStrings(STRINGS_FILE);
            info = new LicenseFile(strings, this);
            info.validate(getDocumentBase());
            viewWidth = getSize().width;
            viewHeight = getSize().height;
            view = new int[viewWidth * viewHeight];
            // The alpha byte of the view holds hotspot ids, so it is left out of the colour model.
            viewSource = new MemoryImageSource(viewWidth, viewHeight, new DirectColorModel(24, 0xff0000, 0xff00, 0xff), view, 0, viewWidth);
            viewSource.setAnimated(true);
            viewImage = createImage(viewSource);
            // bilinear turns on only for the exact text "true"; a missing showHotspots parameter
            // leaves hotspots shown.
            bilinear = "true".equals(getParameter("bilinear"));
            showHotspots = !"false".equals(getParameter("showHotspots"));
            if (getParameter("blendMode") != null)
            {
                  // A value that is not an integer throws NumberFormatException out of init.
                  blendMode = Integer.parseInt(getParameter("blendMode"));
            }
            String p;
            // Reads scene0, scene1 and so on until the first missing index, so a gap ends the
            // list. Field 0 is the type and field 9 the source file. Fields 10 to 12 are span,
            // minPitch and maxPitch, and the optional field 13 is a frame count that defaults to
            // 1. For example, "2,c,C,0,0,90,180,0,0,c.dat,360,-45,45" gives type 2, source c.dat
            // and limits {360, -45, 45, 1}.
            for (int i = 0; (p = getParameter("scene" + i)) != null; i++)
            {
                  String[] f = fields(p);
                  Panorama scene = new Panorama(Integer.parseInt(f[0]), f[1], f[2], number(f[3]), number(f[4]), number(f[5]), number(f[6]), number(f[7]), number(f[8]), f[9]);
                  double[] sceneLimits = { number(f[10]), number(f[11]), number(f[12]), f.length > 13 ? number(f[13]) : 1.0 };
                  limits.put(scene, sceneLimits);
                  scenes.addElement(scene);
            }
            // The first field must name a scene listed earlier, since findScene returns null for
            // any other name and the call on it would then fail.
            for (int i = 0; (p = getParameter("hotspot" + i)) != null; i++)
            {
                  String[] f = fields(p);
                  findScene(f[0]).addHotspot(f[1], f[2], number(f[3]), number(f[4]), this, f[5], Integer.parseInt(f[6]), Integer.parseInt(f[7]), Integer.parseInt(f[8]));
            }
            // Same rule as hotspots: field 0 names an existing scene; an area line needs 13
            // fields.
            for (int i = 0; (p = getParameter("area" + i)) != null; i++)
            {
                  String[] f = fields(p);
                  findScene(f[0]).addAreaHotspot(f[1], f[2], number(f[3]), number(f[4]), this, f[5], Integer.parseInt(f[6]), number(f[7]), number(f[8]), number(f[9]), number(f[10]), number(f[11]), number(f[12]));
            }
            // With no scene parameters nothing loads, current stays null and paint draws nothing.
            if (scenes.size() > 0)
            {
                  Panorama first = (Panorama)scenes.elementAt(0);
                  // The first scene opens at the view its own fields give.
                  showScene(new TransitInfo(first.name, first.yaw, first.pitch, first.zoom));
            }
      }

      /** The comma-separated fields of a parameter, empty ones included. */
      private static String[] fields(String parameter)
      {
            // Splits on every comma and trims each piece; empty fields are kept, including a
            // trailing one. For example, "p,t,Label text,90,0,,0,4,14" keeps an empty sixth field,
            // and "a," gives {"a", ""}.
            Vector v = new Vector();
            int start = 0;
            for (int comma; (comma = parameter.indexOf(',', start)) >= 0; start = comma + 1)
            {
                  v.addElement(parameter.substring(start, comma).trim());
            }
            v.addElement(parameter.substring(start).trim());
            String[] f = new String[v.size()];
            v.copyInto(f);
            return f;
      }

      /**
       * Parses with Double.valueOf, so "-45" and "1e2" are accepted, and any other text throws
       * NumberFormatException.
       */
      private static double number(String s)
      {
            return Double.valueOf(s).doubleValue();
      }

      /**
       * A linear scan returning the first scene whose name equals the argument, or null.
       */
      private Panorama findScene(String name)
      {
            for (int i = 0; i < scenes.size(); i++)
            {
                  Panorama scene = (Panorama)scenes.elementAt(i);
                  if (scene.name.equals(name))
                  {
                        return scene;
                  }
            }
            return null;
      }

      /**
       * Loads the named scene's data file and shows it at the given view; a file that does not
       * load is named in a pop-up and the current scene stays.
       */
      public void showScene(TransitInfo t)
      {
            // t.name must be a listed scene; with null here, the Hashtable lookup throws before
            // anything loads.
            Panorama scene = findScene(t.name);
            double[] sceneLimits = (double[])limits.get(scene);
            ImageResourceLoader loader = new ImageResourceLoader(strings);
            int loaded;
            try
            {
                  // The source is resolved against the page's URL, so "c.dat" is read from the
                  // page's folder. An exception and a 0 result are both treated as a failed load.
                  loaded = loader.load(new URL(getDocumentBase(), scene.source).toString(), this);
            }
            catch (Exception e)
            {
                  loaded = 0;
            }
            if (loaded == 0)
            {
                  // Shows the source name for 3000 ms and returns before touching any state, so
                  // the old scene and view stay as they were.
                  showMessage(scene.source, 3000);
                  return;
            }
            // Waits until the decoded image has fully arrived; if the wait is interrupted,
            // grabbing still goes ahead.
            MediaTracker tracker = new MediaTracker(this);
            tracker.addImage(loader.image, 0);
            try
            {
                  tracker.waitForAll();
            }
            catch (InterruptedException e)
            {
            }
            // Width and height -1 grab the whole image, and forceRGB true makes the pixels
            // default-RGB ints. On interruption the scene is not switched.
            PixelGrabber grabber = new PixelGrabber(loader.image, 0, 0, -1, -1, true);
            try
            {
                  grabber.grabPixels();
            }
            catch (InterruptedException e)
            {
                  return;
            }
            // paint holds the same lock; the pop-up above must not, since closing a window waits
            // for the event thread.
            synchronized (this)
            {
                  // The old scene's hotspot states and pixels are dropped, and selected and
                  // activeLink are cleared, so no handler keeps acting on a sprite of the previous
                  // scene.
                  if (current != null)
                  {
                        current.resetHotspotStates();
                        current.releasePixels();
                  }
                  selected = null;
                  activeLink = null;
                  current = scene;
                  // Passes the grabbed pixels, the view size and the span, minPitch and maxPitch
                  // from the page's limits.
                  scene.setImage((int[])grabber.getPixels(), grabber.getWidth(), grabber.getHeight(), viewWidth, viewHeight, sceneLimits[0], sceneLimits[1], sceneLimits[2]);
                  if (scene.type == 3)
                  {
                        // The fourth limit, 1 unless the page gave it, truncated to an int.
                        scene.flatImage.frameCount = (int)sceneLimits[3];
                  }
                  scene.setBilinear(bilinear);
                  scene.computeFovForSize(viewWidth, viewHeight);
                  altPixels = loader.maskPixels;
                  useAltPixels = altPixels != null;
                  projectionMode = scene.type;
                  // Types 2, 3 and 6 carry their hotspots in the image; types 4 and 5 draw them per
                  // frame.
                  if (!scene.usesPanoramicProjection())
                  {
                        scene.refreshEntries();
                        if (!showHotspots)
                        {
                              scene.invalidateEntries();
                        }
                  }
                  // The transit's x, y and size become yaw, pitch and fov (for type 3, the zoom
                  // scale) and are then clamped to the new scene.
                  yaw = t.x;
                  pitch = t.y;
                  fov = t.size;
                  clampView();
                  setStatusText(loader.title);
            }
            // Called after leaving the lock, so the event thread's paint can take it.
            repaint();
      }

      /**
       * Keeps fov, then pitch, then yaw inside what the current scene can show; type 3 only keeps
       * its zoom scale at 1 (fit) or more.
       */
      private void clampView()
      {
            // The order matters because pitch limits depend on fov and the yaw margin depends on
            // both. Type 3: a scale of 0.8 becomes 1.0. Otherwise, when minFov is above getFov(),
            // the outer min makes getFov() win.
            if (current == null)
            {
                  return;
            }
            if (projectionMode == 3)
            {
                  fov = Math.max(fov, 1.0);
                  return;
            }
            fov = Math.min(Math.max(fov, current.projection.minFov), current.getFov());
            pitch = Math.min(Math.max(pitch, current.computeMinPitch(fov)), current.computePitchLimit(fov));
            if (current.isHorizontallyLimited())
            {
                  double off = current.computeAngleOffset(pitch, fov);
                  // Keeps yaw in [off, spanX - off]; with a span of 180 and off = 20, a yaw of 250
                  // becomes 160.
                  yaw = Math.min(Math.max(yaw, off), current.getSpanX() - off);
            }
            else
            {
                  // An unbounded scene wraps yaw into [0, 360): -30 becomes 330, and 725 becomes
                  // 5.
                  yaw = yaw % 360.0;
                  if (yaw < 0.0)
                  {
                        yaw += 360.0;
                  }
            }
      }

      /**
       * Goes straight to paint without the background clear that Component.update does first,
       * since the view image is drawn over the whole view area.
       */
      public void update(Graphics g)
      {
            paint(g);
      }

      /**
       * Synchronized with showScene's switch, so render never sees a scene half replaced.
       */
      public synchronized void paint(Graphics g)
      {
            if (current == null)
            {
                  return;
            }
            if (projectionMode == 3)
            {
                  // The frame covers only its letterboxed part of the view.
                  for (int i = 0; i < view.length; i++)
                  {
                        // Zeroing leaves everything outside the drawn frame black on each paint.
                        view[i] = 0;
                  }
                  current.flatImage.drawScaled(view, fov, -1, -1);
            }
            else
            {
                  current.render(view, yaw, pitch, fov, this);
            }
            // Pushes the freshly written view pixels into viewImage before it is drawn.
            viewSource.newPixels();
            g.drawImage(viewImage, 0, 0, null);
            if (logoImage != null)
            {
                  g.drawImage(logoImage, 0, viewHeight - 16, this);
            }
      }

      public boolean mouseMove(Event e, int x, int y)
      {
            if (current != null && x >= 0 && y >= 0 && x < viewWidth && y < viewHeight)
            {
                  // The >>> 24 takes the top byte unsigned, so a pixel 0x01xxxxxx gives id 1.
                  // Points outside the view are skipped so the index stays inside the array.
                  selectSprite(current.findHotspotById(view[y * viewWidth + x] >>> 24));
            }
            return true;
      }

      public boolean mouseExit(Event e, int x, int y)
      {
            // Leaving the applet deselects, which sets the old sprite to state 30 through
            // selectSprite.
            selectSprite(null);
            return true;
      }

      /**
       * Checked in this order: logo corner, then a hovered sprite, then the start of a drag. A
       * pressed sprite gets state 0 here, and mouseUp gives it state 10.
       */
      public boolean mouseDown(Event e, int x, int y)
      {
            if (logoImage != null && x < 16 && y >= viewHeight - 16)
            {
                  openWindow(new InfoPanel(this, strings, info, 1), 300, 200);
            }
            else if (selected != null)
            {
                  activeLink = selected;
                  activeLink.setState(0);
                  repaint();
            }
            else
            {
                  dragState = 1;
                  lastX = x;
                  lastY = y;
            }
            return true;
      }

      public boolean mouseDrag(Event e, int x, int y)
      {
            if (dragState != 1 || current == null)
            {
                  return true;
            }
            // Each whole 8 pixels of horizontal movement steps one frame; dragging from 100 to 117
            // steps twice and leaves lastX at 116. Vertical movement is ignored.
            if (projectionMode == 3)
            {
                  for (; x - lastX >= 8; lastX += 8)
                  {
                        current.flatImage.advanceFrame(1);
                  }
                  for (; lastX - x >= 8; lastX -= 8)
                  {
                        current.flatImage.advanceFrame(-1);
                  }
            }
            else
            {
                  // The view turns with the mouse by one fov per view width.
                  yaw += (x - lastX) * fov / viewWidth;
                  // Both axes scale by viewWidth, so a pixel is the same angle either way, and
                  // pitch subtracts because screen y grows downward. With fov 60 in a 240-wide
                  // view, 10 pixels up raise pitch by 2.5.
                  pitch -= (y - lastY) * fov / viewWidth;
                  lastX = x;
                  lastY = y;
                  clampView();
            }
            repaint();
            return true;
      }

      public boolean mouseUp(Event e, int x, int y)
      {
            if (activeLink != null)
            {
                  activeLink.setState(10);
            }
            activeLink = null;
            dragState = 0;
            repaint();
            return true;
      }

      public boolean keyDown(Event e, int key)
      {
            if (current == null)
            {
                  return false;
            }
            if (key == '+' || key == '-')
            {
                  // '+' narrows an angle: 60 becomes 48, and '-' turns 48 back into 60. A type 3
                  // scale is divided instead, so '+' takes scale 1 to 1.25. Any other key returns
                  // false, leaving the event unhandled.
                  double factor = key == '+' ? 0.8 : 1.0 / 0.8;
                  fov = projectionMode == 3 ? fov / factor : fov * factor;
                  clampView();
            }
            else if (key == 'h')
            {
                  showHotspots = !showHotspots;
                  // Panoramic types change nothing here; the other types refresh or drop their
                  // hotspot entries to match the new setting.
                  if (!current.usesPanoramicProjection())
                  {
                        if (showHotspots)
                        {
                              current.refreshEntries();
                        }
                        else
                        {
                              current.invalidateEntries();
                        }
                  }
            }
            else
            {
                  return false;
            }
            repaint();
            return true;
      }

      public void selectSprite(PixSprite s)
      {
            // Returning early keeps repeated moves over the same hotspot from resetting states and
            // repainting. The old sprite gets 30 and the new one gets 20.
            if (s == selected)
            {
                  return;
            }
            if (selected != null)
            {
                  selected.setState(30);
            }
            selected = s;
            if (s != null)
            {
                  s.setState(20);
            }
            repaint();
      }

      public void setStatusText(String t)
      {
            // Null, as from a data file without a title, is shown as an empty status.
            showStatus(t == null ? "" : t);
      }

      /**
       * Shows the text in a pop-up at the applet's top-left corner, closed after millis or by a
       * click.
       */
      public void showMessage(String text, int millis)
      {
            // Mode 2 panel sized to the text in the applet's font, plus 4 pixels each way. The
            // thread disposes the window after millis; the copy into the final wait lets the
            // anonymous class read it.
            InfoPanel panel = new InfoPanel(this, strings, info, 2);
            panel.text = text;
            FontMetrics metrics = getFontMetrics(getFont());
            final Frame window = openWindow(panel, metrics.stringWidth(text) + 4, metrics.getHeight() + 4);
            final long wait = millis;
            new Thread()
            {
                  public void run()
                  {
                        try
                        {
                              Thread.sleep(wait);
                        }
                        catch (InterruptedException e)
                        {
                        }
                        window.dispose();
                  }
            }.start();
      }

      private Frame openWindow(InfoPanel panel, int width, int height)
      {
            if (infoWindow != null)
            {
                  infoWindow.dispose();
            }
            infoWindow = new Frame();
            infoWindow.setFont(getFont());
            infoWindow.add(panel);
            // getLocationOnScreen needs the applet to be showing on screen, or AWT throws
            // IllegalComponentStateException.
            Point corner = getLocationOnScreen();
            infoWindow.setBounds(corner.x, corner.y, width, height);
            infoWindow.setVisible(true);
            return infoWindow;
      }

      /**
       * Opens the named scene at (x, y, size); a type other than 0 first moves the current view to
       * the zoom target in the given number of drawn frames.
       */
      public void TransitTo9(String name, double x, double y, double size, double zoomYaw, double zoomPitch, double zoomFov, int type, double steps)
      {
            // Animates only when type is not 0, a scene is shown and getGraphics gives a context.
            // Frames run at i/steps for i from 1 to steps, so yaw 0 to 40 in 4 steps draws 10, 20,
            // 30 and 40. Each frame is clamped and painted on the calling thread before showScene
            // switches scenes.
            Graphics g = type != 0 && current != null ? getGraphics() : null;
            if (g != null)
            {
                  double startYaw = yaw;
                  double startPitch = pitch;
                  double startFov = fov;
                  for (int i = 1; i <= steps; i++)
                  {
                        yaw = startYaw + (zoomYaw - startYaw) * i / steps;
                        pitch = startPitch + (zoomPitch - startPitch) * i / steps;
                        fov = startFov + (zoomFov - startFov) * i / steps;
                        clampView();
                        paint(g);
                  }
            }
            showScene(new TransitInfo(name, x, y, size));
      }
}
