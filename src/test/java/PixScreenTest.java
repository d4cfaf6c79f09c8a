import static org.junit.Assert.*;

import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The viewer's jobs, through PixScreen as a browser joins it, on generated scene data. */
public class PixScreenTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static final String[] NAMES = { "c", "o", "p", "s", "f" };
    static final int[] COLOURS = { 0x11aa22, 0x2233cc, 0xcc4411, 0x55cc66, 0x7711ee };

    TestHost host = new TestHost();
    PixScreen screen = new PixScreen();

    @Before
    public void setUp() throws Exception
    {
        File dir = folder.getRoot();
        int[][] sizes = { { 360, 120 }, { 100, 100 }, { 240, 80 }, { 360, 180 }, { 300, 150 } };
        for (int i = 0; i < NAMES.length; i++)
        {
            int height = i == 1 ? 300 : sizes[i][1];
            TestData.write(new File(dir, NAMES[i] + ".dat"), TestData.sceneFile("T" + NAMES[i], TestData.flat(16, 16, 0), null, TestData.flat(sizes[i][0], height, COLOURS[i])));
        }
        host.page = new File(dir, "page.html").toURI().toURL();
        host.parameters.put("scene0", "2,c,C,0,0,90,180,0,0,c.dat,360,-45,45");
        host.parameters.put("scene1", "3,o,O,0,0,1,0,0,0,o.dat,360,0,0,3");
        host.parameters.put("scene2", "4,p,P,0,0,60,90,0,0,p.dat,180,-30,30");
        host.parameters.put("scene3", "5,s,S,0,0,90,180,0,0,s.dat,360,-90,90");
        host.parameters.put("scene4", "6,f,F,0,0,60,60,0,0,f.dat,120,-10,10");
        host.parameters.put("scene5", "5,m,M,0,0,90,0,0,0,missing.dat,360,-90,90");
        host.start(screen);
    }

    @After
    public void tearDown()
    {
        if (screen.infoWindow != null)
        {
            screen.infoWindow.dispose();
        }
        host.frame.dispose();
    }

    /** Paints as the host does and reads the view's centre before the event thread paints again. */
    int centre()
    {
        synchronized (screen)
        {
            screen.paint(screen.getGraphics());
            return screen.view[90 * 240 + 120] & 0xffffff;
        }
    }

    @Test
    public void eachTypeRendersItsImage()
    {
        assertEquals("c", screen.current.name);
        for (int i = 0; i < NAMES.length; i++)
        {
            screen.showScene(new TransitInfo(NAMES[i], 60, 0, i == 1 ? 1 : 60));
            assertEquals(NAMES[i], screen.current.name);
            assertEquals(COLOURS[i], centre());
            assertEquals("T" + NAMES[i], host.statuses.lastElement());
        }
    }

    @Test
    public void dragAndZoomMoveTheViewAndStopAtTheLimits()
    {
        screen.showScene(new TransitInfo("p", 90, 0, 60));
        double fov = screen.fov;
        TestHost.send(screen, java.awt.Event.MOUSE_DOWN, 120, 90, 0);
        TestHost.send(screen, java.awt.Event.MOUSE_DRAG, 130, 80, 0);
        assertEquals(90 + 10 * fov / 240, screen.yaw, 1e-9);
        assertEquals(10 * fov / 240, screen.pitch, 1e-9);
        TestHost.send(screen, java.awt.Event.MOUSE_DRAG, 5000, -5000, 0);
        TestHost.send(screen, java.awt.Event.MOUSE_UP, 5000, -5000, 0);
        Panorama p = screen.current;
        assertEquals(p.computePitchLimit(fov), screen.pitch, 1e-9);
        assertEquals(180 - p.computeAngleOffset(screen.pitch, fov), screen.yaw, 1e-9);
        assertTrue(screen.pitch < 30 && screen.yaw < 180);

        for (int i = 0; i < 30; i++)
        {
            TestHost.send(screen, java.awt.Event.KEY_PRESS, 0, 0, '-');
        }
        assertEquals(p.getFov(), screen.fov, 1e-9);
        for (int i = 0; i < 30; i++)
        {
            TestHost.send(screen, java.awt.Event.KEY_PRESS, 0, 0, '+');
        }
        assertEquals(p.projection.minFov, screen.fov, 1e-9);

        screen.showScene(new TransitInfo("o", 0, 0, 1));
        TestHost.send(screen, java.awt.Event.MOUSE_DOWN, 100, 90, 0);
        TestHost.send(screen, java.awt.Event.MOUSE_DRAG, 117, 90, 0);
        assertEquals(2, screen.current.flatImage.frameIndex);
        TestHost.send(screen, java.awt.Event.KEY_PRESS, 0, 0, '-');
        assertEquals(1.0, screen.fov, 1e-9);
    }

    @Test
    public void withoutALicenceFileTheMessageShowsAndFlagsAreMinusOne()
    {
        assertEquals(-1, screen.info.flags);
        assertEquals("#1004", ((InfoPanel)screen.infoWindow.getComponent(0)).text);
        assertTrue(screen.infoWindow.isVisible());
        assertFalse(new File(folder.getRoot(), "page.html_psk2.ext").exists());
    }

    @Test
    public void aClickOnTheLogoOpensTheInfoWindowAndAClickClosesIt()
    {
        TestHost.send(screen, java.awt.Event.MOUSE_DOWN, 3, 177, 0);
        InfoPanel panel = (InfoPanel)screen.infoWindow.getComponent(0);
        assertEquals(1, panel.mode);
        assertTrue(screen.infoWindow.isVisible());
        panel.handleEvent(new java.awt.Event(panel, 0, java.awt.Event.MOUSE_DOWN, 5, 5, 0, 0));
        assertFalse(screen.infoWindow.isVisible());
    }

    @Test
    public void aMissingSceneFileIsNamedAndTheSceneStays()
    {
        screen.showScene(new TransitInfo("m", 0, 0, 90));
        assertEquals("missing.dat", ((InfoPanel)screen.infoWindow.getComponent(0)).text);
        assertEquals("c", screen.current.name);
        assertEquals(COLOURS[0], centre());
    }
}
