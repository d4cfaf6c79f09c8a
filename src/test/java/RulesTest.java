import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules the viewer's jobs rest on, in the classes that hold them. */
public class RulesTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    int load(int type, int version, int extraLength) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TestData.writeInt(out, type);
        TestData.writeInt(out, version);
        TestData.writeInt(out, 0);
        TestData.writeInt(out, 3 + extraLength);
        out.write(new byte[3]);
        File file = folder.newFile();
        TestData.write(file, out.toByteArray());
        return new ImageResourceLoader(new ResourceLoader(null)).load(file.toURI().toString(), null);
    }

    @Test
    public void sceneDataLoadRefusesAWrongMasterTypeVersionOrLength() throws Exception
    {
        assertEquals(1, load(1953723747, 101, 0));
        assertEquals(0, load(1953723748, 101, 0));
        assertEquals(0, load(1953723747, 100, 0));
        assertEquals(0, load(1953723747, 101, 1));
    }

    @Test
    public void projectionLimitsKeepAPartialImageInView()
    {
        Projection p = new PanoramaRenderer();
        p.setImage(new int[240 * 80], 240, 80, 240, 180, 180, -30, 30);
        double fov = p.computeFovForSize(240, 180);
        assertTrue(fov > 1 && fov < 180);
        assertTrue(p.computeVerticalFov(fov) <= 60);
        assertTrue(p.computeVerticalFov(fov + 0.15) > 60);
        double max = p.findMaxPitch(30);
        assertTrue(max > 0 && max + p.computeVerticalFov(30) / 2 < 30);
        assertEquals(-max, p.findMinPitch(30), 0.2);
        assertTrue(p.findMaxPitch(20) > max);
    }

    @Test
    public void advanceFrameClampsUnder360AndWrapsAt360()
    {
        ImageScaler scaler = new ImageScaler();
        scaler.frameCount = 3;
        scaler.angle = 180;
        assertTrue(scaler.advanceFrame(-1));
        assertEquals(0, scaler.frameIndex);
        scaler.advanceFrame(1);
        scaler.advanceFrame(1);
        assertTrue(scaler.advanceFrame(1));
        assertEquals(2, scaler.frameIndex);
        scaler.angle = 360;
        assertFalse(scaler.advanceFrame(1));
        assertEquals(0, scaler.frameIndex);
        assertFalse(scaler.advanceFrame(-1));
        assertEquals(2, scaler.frameIndex);
    }

    @Test
    public void checkHostMatchesPlainAndWwwHostsFromTheList()
    {
        LicenseFile licence = new LicenseFile();
        licence.strings = new ResourceLoader(null);
        licence.strings.loadStrings(PixScreen.STRINGS_FILE);
        licence.host = "example.org http://pages.example.net/";
        assertTrue(licence.checkHost("pages.example.net"));
        assertEquals("pages.example.net*", licence.host);
        licence.host = "example.org";
        assertTrue(licence.checkHost("www.example.org"));
        assertEquals("example.org", licence.host);
        licence.host = "example.org other.net";
        assertFalse(licence.checkHost("elsewhere.com"));
        assertEquals("example.org", licence.host);
    }
}
