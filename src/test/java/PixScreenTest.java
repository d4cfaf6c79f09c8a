/*
 * Tests PixScreen end to end on generated data. setUp writes one data file for each of the scene
 * types 2 to 6 into a temporary folder, lists those scenes, one scene whose file does not exist
 * and three hotspots as page parameters on a TestHost, and starts the applet. Tests then send
 * events or call showScene and check view pixels, status texts, opened documents and pop-up texts.
 * An anonymous subclass counts paints to show that an idle view is not redrawn.
 */
import static org.junit.Assert.*;

import java.awt.Event;
import java.awt.Graphics;
import java.io.File;
import java.net.URL;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The viewer's jobs, through PixScreen as a browser joins it, on generated scene data. */
public class PixScreenTest
{
    /**
     * Gives each test a fresh folder that is deleted afterwards; page.html itself is never
     * written, and only its URL serves as the document base.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Paired by index: each scene's image is filled with its colour, so the centre pixel tells
     * which scene was drawn.
     */
    static final String[] NAMES = { "c", "o", "p", "s", "f" };
    static final int[] COLOURS = { 0x11aa22, 0x2233cc, 0xcc4411, 0x55cc66, 0x7711ee };

    /** The colours of hs.gif's normal and highlighted tiles. */
    static final int NORMAL = 0x3070c0;
    /**
     * Expected at the centre once a hotspot is pressed.
     */
    static final int HIGHLIGHTED = 0xe0a020;

    TestHost host = new TestHost();
    /**
     * Volatile because the event thread increments it while the test thread resets and reads it.
     */
    volatile int paints;
    PixScreen screen = new PixScreen()
    {
        public void paint(Graphics g)
        {
            paints++;
            super.paint(g);
        }
    };

    @Before
    public void setUp() throws Exception
    {
        File dir = folder.getRoot();
        // The object (type 3) holds three frames of 100 x 100.
        int[][] sizes = { { 360, 120 }, { 100, 300 }, { 240, 80 }, { 360, 180 }, { 300, 150 } };
        for (int i = 0; i < NAMES.length; i++)
        {
            // Each title is "T" plus the scene name, which eachTypeRendersItsImage expects as the
            // status text.
            TestData.write(new File(dir, NAMES[i] + ".dat"), TestData.sceneFile("T" + NAMES[i], TestData.flat(16, 16, 0), null, TestData.flat(sizes[i][0], sizes[i][1], COLOURS[i])));
        }
        host.page = new File(dir, "page.html").toURI().toURL();
        host.parameters.put("scene0", "2,c,C,0,0,90,180,0,0,c.dat,360,-45,45");
        host.parameters.put("scene1", "3,o,O,0,0,1,0,0,0,o.dat,360,0,0,3");
        host.parameters.put("scene2", "4,p,P,0,0,60,90,0,0,p.dat,180,-30,30");
        host.parameters.put("scene3", "5,s,S,0,0,90,180,0,0,s.dat,360,-90,90");
        host.parameters.put("scene4", "6,f,F,0,0,60,60,0,0,f.dat,120,-10,10");
        // missing.dat is never written, so showing scene m fails to load.
        host.parameters.put("scene5", "5,m,M,0,0,90,0,0,0,missing.dat,360,-90,90");
        host.parameters.put("hotspot0", "c,l,Link text,180,0,x.html,1,0,16");
        host.parameters.put("hotspot1", "p,t,Label text,90,0,,0,4,14");
        // Area on scene s leading to scene p; its 100, 5 and 40 come back as yaw, pitch and fov
        // after the transition test's release.
        host.parameters.put("area0", "s,a,Area text,180,0,p,1,100,5,40,170,0,30");
        host.start(screen);
    }

    @After
    public void tearDown()
    {
        // Needed because the licence message opens a pop-up during init.
        if (screen.infoWindow != null)
        {
            screen.infoWindow.dispose();
        }
        host.frame.dispose();
    }

    /** Paints as the host does and reads the view's centre before the event thread paints again. */
    int centre()
    {
        // Holding the applet's lock, as paint does, stops the event thread from repainting between
        // this paint and the read. Index 90 * 240 + 120 is the centre of a 240 x 180 view, and the
        // mask drops the hotspot id byte.
        synchronized (screen)
        {
            screen.paint(screen.getGraphics());
            return screen.view[90 * 240 + 120] & 0xffffff;
        }
    }

    @Test
    public void eachTypeRendersItsImage() throws Exception
    {
        assertEquals("c", screen.current.name);
        for (int i = 0; i < NAMES.length; i++)
        {
            // Type 3 takes a scale of 1, and the others a 60-degree fov.
            screen.showScene(new TransitInfo(NAMES[i], 60, 0, i == 1 ? 1 : 60));
            assertEquals(NAMES[i], screen.current.name);
            assertEquals(COLOURS[i], centre());
            assertEquals("T" + NAMES[i], host.statuses.lastElement());
        }
        // A shown and painted view asks for no further paint while nothing happens.
        Thread.sleep(500);
        // The first sleep lets pending paints finish; the second must see none.
        paints = 0;
        Thread.sleep(500);
        assertEquals(0, paints);
    }

    @Test
    public void dragAndZoomMoveTheViewAndStopAtTheLimits()
    {
        screen.showScene(new TransitInfo("p", 90, 0, 60));
        double fov = screen.fov;
        TestHost.send(screen, Event.MOUSE_DOWN, 120, 90, 0);
        TestHost.send(screen, Event.MOUSE_DRAG, 130, 80, 0);
        // 10 pixels right and 10 up move yaw and pitch by the same 10 * fov / 240.
        assertEquals(90 + 10 * fov / 240, screen.yaw, 1e-9);
        assertEquals(10 * fov / 240, screen.pitch, 1e-9);
        // A huge drag pushes both angles past scene p's limits, a 180 span and a pitch of at most
        // 30, so clamping must hold them inside.
        TestHost.send(screen, Event.MOUSE_DRAG, 5000, -5000, 0);
        TestHost.send(screen, Event.MOUSE_UP, 5000, -5000, 0);
        Panorama p = screen.current;
        assertEquals(p.computePitchLimit(fov), screen.pitch, 1e-9);
        assertEquals(180 - p.computeAngleOffset(screen.pitch, fov), screen.yaw, 1e-9);
        assertTrue(screen.pitch < 30 && screen.yaw < 180);

        for (int i = 0; i < 30; i++)
        {
            // 30 presses change fov by 1.25^30, far beyond any range, so fov must stop at
            // getFov(); the '+' run ends at minFov.
            TestHost.send(screen, Event.KEY_PRESS, 0, 0, '-');
        }
        assertEquals(p.getFov(), screen.fov, 1e-9);
        for (int i = 0; i < 30; i++)
        {
            TestHost.send(screen, Event.KEY_PRESS, 0, 0, '+');
        }
        assertEquals(p.projection.minFov, screen.fov, 1e-9);

        screen.showScene(new TransitInfo("o", 0, 0, 1));
        TestHost.send(screen, Event.MOUSE_DOWN, 100, 90, 0);
        // 17 pixels hold two whole 8-pixel steps, so frame index 2 is expected; then '-' would
        // take scale 1 to 0.8, which clamps back to 1.
        TestHost.send(screen, Event.MOUSE_DRAG, 117, 90, 0);
        assertEquals(2, screen.current.flatImage.frameIndex);
        TestHost.send(screen, Event.KEY_PRESS, 0, 0, '-');
        assertEquals(1.0, screen.fov, 1e-9);
    }

    @Test
    public void withoutALicenceFileTheMessageShowsAndFlagsAreMinusOne()
    {
        assertEquals(-1, screen.info.flags);
        assertEquals("#1004", ((InfoPanel)screen.infoWindow.getComponent(0)).text);
        assertTrue(screen.infoWindow.isVisible());
        // The check leaves no such file next to the page.
        assertFalse(new File(folder.getRoot(), "page.html_psk2.ext").exists());
    }

    @Test
    public void aClickOnTheLogoOpensTheInfoWindowAndAClickClosesIt()
    {
        // (3, 177) lies in the 16 x 16 logo corner at the bottom of the 180-row view.
        TestHost.send(screen, Event.MOUSE_DOWN, 3, 177, 0);
        InfoPanel panel = (InfoPanel)screen.infoWindow.getComponent(0);
        assertEquals(1, panel.mode);
        assertTrue(screen.infoWindow.isVisible());
        panel.handleEvent(new Event(panel, 0, Event.MOUSE_DOWN, 5, 5, 0, 0));
        assertFalse(screen.infoWindow.isVisible());
    }

    @Test
    public void aMissingSceneFileIsNamedAndTheSceneStays()
    {
        screen.showScene(new TransitInfo("m", 0, 0, 90));
        assertEquals("missing.dat", ((InfoPanel)screen.infoWindow.getComponent(0)).text);
        assertEquals("c", screen.current.name);
    }

    void mouse(int id)
    {
        TestHost.send(screen, id, 120, 90, 0);
    }

    @Test
    public void hoverShowsTheTextAndPressAndReleaseOpenTheLink() throws Exception
    {
        // Painting first fills the view's id bytes, which the following mouse move reads.
        centre();
        mouse(Event.MOUSE_MOVE);
        assertEquals("Link text", host.statuses.lastElement());
        mouse(Event.MOUSE_DOWN);
        assertEquals(HIGHLIGHTED, centre());
        mouse(Event.MOUSE_UP);
        // The link resolves against the code base and opens with the target _blank.
        assertEquals(new URL(host.getCodeBase(), "x.html") + " _blank", host.documents.lastElement());
    }

    @Test
    public void releasingATransitionOpensItsSceneAtItsView()
    {
        screen.showScene(new TransitInfo("s", 180, 0, 90));
        centre();
        mouse(Event.MOUSE_MOVE);
        mouse(Event.MOUSE_DOWN);
        mouse(Event.MOUSE_UP);
        assertEquals("p", screen.current.name);
        assertEquals(100, screen.yaw, 1e-9);
        assertEquals(5, screen.pitch, 1e-9);
        assertEquals(40, screen.fov, 1e-9);
    }

    @Test
    public void hiddenHotspotsAreStillFoundUnderTheMouse()
    {
        screen.showScene(new TransitInfo("s", 180, 0, 90));
        TestHost.send(screen, Event.KEY_PRESS, 0, 0, 'h');
        // With hotspots hidden the centre shows the scene colour; the move still finds the area
        // and draws its normal tile.
        assertEquals(COLOURS[3], centre());
        mouse(Event.MOUSE_MOVE);
        assertEquals("Area text", host.statuses.lastElement());
        assertEquals(NORMAL, centre());
    }

    @Test
    public void setStateFollowsItsTransitions()
    {
        final int[] fired = new int[1];
        PixSprite sprite = new PixSprite("x", "X", screen.current, screen, 0, 0, 0, 1, 2, 3)
        {
            public void onActivate()
            {
                fired[0]++;
            }
        };
        // Pairs of requested and resulting state; onActivate must fire once, between steps 4 and
        // 5, when state 10 follows state 0.
        int[][] steps = { { 10, 30 }, { 0, 30 }, { 20, 20 }, { 10, 20 }, { 0, 10 }, { 10, 20 }, { 30, 30 }, { 20, 20 }, { 0, 10 }, { 30, 30 } };
        for (int i = 0; i < steps.length; i++)
        {
            sprite.setState(steps[i][0]);
            assertEquals("step " + i, steps[i][1], sprite.state);
            assertEquals("step " + i, i < 5 ? 0 : 1, fired[0]);
        }
    }

    @Test
    public void aTypeFourSceneDrawsItsLabel()
    {
        screen.showScene(new TransitInfo("p", 90, 0, 60));
        centre();
        int yellow = 0;
        for (int i = 0; i < screen.view.length; i++)
        {
            yellow += (screen.view[i] & 0xffffff) == 0xffff00 ? 1 : 0;
        }
        assertTrue(yellow > 100);
    }

    @Test
    public void aBrokenIconStripIsLoadedAgainOnTheNextDraw() throws Exception
    {
        // A broken hs.gif ahead of the real one on the class path.
        File broken = new File(new File(getClass().getResource("PixScreenTest.class").toURI()).getParentFile(), "hs.gif");
        TestData.write(broken, new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
        try
        {
            PixSprite.sharedGrabber = null;
            PixSprite.loadSharedPixels();
            assertNull(PixSprite.sharedPixels);
        }
        finally
        {
            broken.delete();
        }
        screen.showScene(new TransitInfo("s", 180, 0, 90));
        assertEquals(NORMAL, centre());
    }

    @Test
    public void restorePixelsGivesBackTheImageAndKeepsTheId()
    {
        Panorama c = screen.current;
        PixSprite link = c.findHotspotById(1);
        // Index of the sprite's position in the scene's own pixels; 1 << 24 is hotspot id 1 in the
        // top byte, which restorePixels must keep.
        int at = link.getScreenY() * c.getWidth() + link.getScreenX();
        assertEquals(NORMAL | 1 << 24, c.getPixels()[at]);
        link.restorePixels();
        assertEquals(COLOURS[0] | 1 << 24, c.getPixels()[at]);
        link.drawSprite();
        assertEquals(NORMAL | 1 << 24, c.getPixels()[at]);
    }
}
