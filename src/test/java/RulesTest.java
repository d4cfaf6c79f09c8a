/*
 * Checks rules held by the viewer's classes, one test each: the scene loader's header checks and
 * its reading of a chunked HTTP body, the projection's field-of-view and pitch limits, frame
 * stepping, scaled drawing, host matching against a licence list, and the rasterizer's clipping,
 * non-convex filling and alpha-only mode. Scene files come from data, which writes a header
 * through TestData and a three-byte body; load stores them in a per-test temporary folder and
 * returns the loader's result, 1 where a file is accepted and 0 where refused.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules the viewer's jobs rest on, in the classes that hold them. */
public class RulesTest
{
    /**
     * TemporaryFolder makes a fresh directory before each test and deletes it afterwards, so files
     * made by load never outlive their test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds the shortest scene file: four little-endian ints (type, version, 0 where sceneFile
     * puts its field count, and the block length), then three bytes, as many as encode appends for
     * its seed. With extraLength 0 the declared length 3 matches the bytes that follow;
     * extraLength 1 declares 4 and so overstates it.
     */
    static byte[] data(int type, int version, int extraLength) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TestData.writeInt(out, type);
        TestData.writeInt(out, version);
        TestData.writeInt(out, 0);
        TestData.writeInt(out, 3 + extraLength);
        out.write(new byte[3]);
        return out.toByteArray();
    }

    /**
     * Loads by file URI, so a local file goes through the same URL-based path as a served scene.
     */
    int load(int type, int version, int extraLength) throws Exception
    {
        File file = folder.newFile();
        TestData.write(file, data(type, version, extraLength));
        return new ImageResourceLoader(new ResourceLoader(null)).load(file.toURI().toString(), null);
    }

    @Test
    public void sceneDataLoadRefusesAWrongMasterTypeVersionOrLength() throws Exception
    {
        // Only type 1953723747, version 101 and a length matching the body pass; each following
        // line changes one of them by one and must be refused.
        assertEquals(1, load(1953723747, 101, 0));
        assertEquals(0, load(1953723748, 101, 0));
        assertEquals(0, load(1953723747, 100, 0));
        assertEquals(0, load(1953723747, 101, 1));
    }

    /**
     * The timeout turns a loader that keeps waiting for more bytes into a failure rather than a
     * hung build.
     */
    @Test(timeout = 20000)
    public void aSceneServedWithNoLengthAndAShortBodyLoads() throws Exception
    {
        // Port 0 lets the system pick a free port, read back through getAddress when the URL is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", new HttpHandler()
        {
            public void handle(HttpExchange exchange) throws IOException
            {
                // A length of 0 sends the body in chunks, with no content length.
                exchange.sendResponseHeaders(200, 0);
                // The 19-byte body (16 header bytes, 3 block bytes) ends only when close ends the
                // chunked stream, so the loader has to stop at end of stream, not at a known
                // length.
                exchange.getResponseBody().write(data(1953723747, 101, 0));
                exchange.close();
            }
        });
        server.start();
        try
        {
            String url = "http://localhost:" + server.getAddress().getPort() + "/scene.dat";
            assertEquals(1, new ImageResourceLoader(new ResourceLoader(null)).load(url, null));
        }
        finally
        {
            // Stopping in finally with delay 0 frees the port even when the assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void projectionLimitsKeepAPartialImageInView()
    {
        // The last two setImage arguments give the band from -30 to 30 that the assertions treat
        // as a 60 degree vertical limit.
        Projection p = new PanoramaRenderer();
        p.setImage(new int[240 * 80], 240, 80, 240, 180, 180, -30, 30);
        // computeFovForSize yields the widest horizontal field whose vertical field still fits in
        // 60 degrees: widening it by 0.15 degree already exceeds that.
        double fov = p.computeFovForSize(240, 180);
        assertTrue(fov > 1 && fov < 180);
        assertTrue(p.computeVerticalFov(fov) <= 60);
        assertTrue(p.computeVerticalFov(fov + 0.15) > 60);
        // At a 30 degree field the highest pitch keeps the view's top edge, pitch plus half the
        // vertical field, below 30; the lowest pitch mirrors it within 0.2 degree, and a narrower
        // 20 degree field may tilt further.
        double max = p.findMaxPitch(30);
        assertTrue(max > 0 && max + p.computeVerticalFov(30) / 2 < 30);
        assertEquals(-max, p.findMinPitch(30), 0.2);
        assertTrue(p.findMaxPitch(20) > max);
    }

    @Test
    public void advanceFrameClampsUnder360AndWrapsAt360()
    {
        // frameIndex starts at 0, so with frameCount 3 the valid frames are 0 to 2.
        ImageScaler scaler = new ImageScaler();
        scaler.frameCount = 3;
        scaler.angle = 180;
        // Below 360 degrees the frames form an open range: stepping back from frame 0 stays at 0
        // and returns true, as does stepping forward from frame 2.
        assertTrue(scaler.advanceFrame(-1));
        assertEquals(0, scaler.frameIndex);
        scaler.advanceFrame(1);
        scaler.advanceFrame(1);
        assertTrue(scaler.advanceFrame(1));
        assertEquals(2, scaler.frameIndex);
        // At a full 360 degrees the ends join: forward from 2 wraps to 0 and back from 0 wraps to
        // 2, each returning false.
        scaler.angle = 360;
        assertFalse(scaler.advanceFrame(1));
        assertEquals(0, scaler.frameIndex);
        assertFalse(scaler.advanceFrame(-1));
        assertEquals(2, scaler.frameIndex);
    }

    @Test
    public void aZoomedOutFrameIsDrawnInPlace()
    {
        ImageScaler scaler = new ImageScaler();
        scaler.pixels = new int[100 * 100];
        java.util.Arrays.fill(scaler.pixels, 0xff214161);
        scaler.sourceWidth = scaler.sourceHeight = scaler.targetWidth = scaler.targetHeight = 100;
        for (int i = 0; i < 2; i++)
        {
            // Both passes, without and then with blending, must give the same placement.
            scaler.blending = i == 1;
            int[] view = new int[100 * 100];
            // At half size the frame covers the middle half; the source edges skip their pixels.
            scaler.drawScaled(view, 0.5, -1, -1);
            // ORing in 0x10101 sets the lowest bit of each colour channel, so a one-step rounding
            // in any channel is ignored; 0xff214161 already has those bits set.
            assertEquals(0xff214161, view[50 * 100 + 50] | 0x10101);
            assertEquals(0, view[50 * 100 + 10]);
            assertEquals(0, view[10 * 100 + 50]);
        }
    }

    @Test
    public void checkHostMatchesPlainAndWwwHostsFromTheList()
    {
        LicenseFile licence = new LicenseFile();
        licence.strings = new ResourceLoader(null);
        licence.strings.loadStrings(PixScreen.STRINGS_FILE);
        // host is a space-separated list; a matching entry written as a URL, scheme and trailing
        // slash included, is stored back bare with a trailing "*".
        licence.host = "example.org http://pages.example.net/";
        assertTrue(licence.checkHost("pages.example.net"));
        assertEquals("pages.example.net*", licence.host);
        licence.host = "example.org";
        assertTrue(licence.checkHost("www.example.org"));
        assertEquals("example.org", licence.host);
        licence.host = "example.org other.net";
        // With no match the call returns false and host is cut down to the list's first entry.
        assertFalse(licence.checkHost("elsewhere.com"));
        assertEquals("example.org", licence.host);
    }

    @Test
    public void aQuadStraddlingTheViewEdgeIsClippedToIt()
    {
        // initBuckets is static and is given the view height 180 that the render calls below use.
        Rasterizer.initBuckets(180);
        Rasterizer r = new Rasterizer();
        int[] texture = new int[24 * 24];
        java.util.Arrays.fill(texture, 0x123456);
        int[] view = new int[240 * 180];
        for (int i = 0; i < 4; i++)
        {
            // The vertices make a 0.1 by 0.1 square at depth 1, with texture coordinates running
            // from (0, 1) round to (1, 1), so the whole 24 by 24 texture covers it.
            r.inVerts[i].set(i < 2 ? -0.05 : 0.05, i % 3 == 0 ? -0.05 : 0.05, 1, i < 2 ? 0 : 1, i % 3 == 0 ? 1 : 0);
        }
        // Centred on the right edge of a 90 degree view: columns 229 to 252 unclipped.
        r.transformTemp(45, 0);
        r.render(0, 0, 90, 73.74, texture, 24, 24, view, 240, 180, null, false, 0, false);
        // Of the unclipped columns 229 to 252 only 229 to 239 exist, 11 columns, so the middle row
        // 90 should show about 11 texture pixels; 9 to 13 allows for edge rounding, and column 239
        // must be filled right up to the edge.
        int drawn = 0;
        for (int x = 0; x < 240; x++)
        {
            drawn += view[90 * 240 + x] == 0x123456 ? 1 : 0;
        }
        assertEquals(0x123456, view[90 * 240 + 239]);
        assertTrue(drawn >= 9 && drawn <= 13);
    }

    @Test
    public void aNotchedPolygonKeepsItsNotchAndAlphaOnlyKeepsEachColour()
    {
        Rasterizer.initBuckets(180);
        Rasterizer r = new Rasterizer();
        int[] texture = new int[24 * 24];
        java.util.Arrays.fill(texture, 0x123456);
        // Points are screen coordinates with w_w 1; the fourth vertex (11, 10.5) makes a notch
        // rising from the bottom edge between x 2 and 20.
        double[][] points = { { 2, 2 }, { 20, 2 }, { 20, 20 }, { 11, 10.5 }, { 2, 20 } };
        Vertex[] notched = new Vertex[points.length];
        for (int i = 0; i < points.length; i++)
        {
            notched[i] = new Vertex();
            notched[i].set(points[i][0], points[i][1], 0, 0, 0);
            notched[i].w_w = 1;
        }
        int[] view = new int[240 * 180];
        r.fillPolygon(notched, 5, texture, 24, 24, view, 240, 180, null, false, 0, false);
        // On row 15 the notch edges, from (11, 10.5) to (2, 20) and to (20, 20), sit at about x
        // 6.7 and 15.3, so x 4 and 18 are filled and x 11, inside the notch, is not.
        assertEquals(0x123456, view[15 * 240 + 4]);
        assertEquals(0, view[15 * 240 + 11]);
        assertEquals(0x123456, view[15 * 240 + 18]);

        // Each pixel holds its own index, so any change to its RGB bits would show.
        for (int i = 0; i < view.length; i++)
        {
            view[i] = i;
        }
        Vertex[] square = { notched[0], notched[1], notched[2], notched[4] };
        r.fillPolygon(square, 4, texture, 24, 24, view, 240, 180, null, true, 5, true);
        // With the last three arguments true, 5, true the fill sets only the top byte to 5: pixel
        // 3611 becomes 3611 | 5 << 24, its low 24 bits untouched.
        assertEquals(15 * 240 + 11 | 5 << 24, view[15 * 240 + 11]);
        // Column 20 lies on the right edge and stays unchanged, so spans stop before x 20.
        assertEquals(15 * 240 + 20, view[15 * 240 + 20]);
    }
}
