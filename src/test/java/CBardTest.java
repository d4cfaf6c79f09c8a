import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import org.junit.After;
import org.junit.Test;

/** CBard as a host joins it: parameters from the stub, then init, start and SetStory. */
public class CBardTest
{
    TestHost host = new TestHost();
    CBard bard = new CBard();
    /** The size of the font the last paint drew with. */
    int fontSize;

    @After
    public void tearDown()
    {
        host.frame.dispose();
    }

    /** Paints into an image as AWT does, background first; returns the bands of rows with ink. */
    int rowsOfText()
    {
        // The far corner must still be background, so a paint that floods the whole image fails.
        BufferedImage image = new BufferedImage(240, 180, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(bard.getBackground());
        g.fillRect(0, 0, 240, 180);
        g.setColor(Color.black);
        bard.paint(g);
        fontSize = g.getFont().getSize();
        int background = bard.getBackground().getRGB();
        assertEquals(background, image.getRGB(239, 179));
        int bands = 0;
        boolean inked = false;
        for (int y = 0; y < 180; y++)
        {
            boolean row = false;
            for (int x = 0; x < 240; x++)
            {
                row |= image.getRGB(x, y) != background;
            }
            // Counts runs of inked rows, so each line of text, separated by blank rows, counts
            // once.
            bands += row && !inked ? 1 : 0;
            inked = row;
        }
        return bands;
    }

    @Test
    public void theStoryIsDrawnOneLinePerRowAndANullStoryKeepsIt() throws Exception
    {
        host.parameters.put("backgroundColor", "336699");
        host.parameters.put("fontSize", "10");
        host.start(bard);
        assertEquals(new Color(0x336699), bard.getBackground());
        bard.SetStory("a\nb");
        assertEquals(2, rowsOfText());
        assertEquals(16, fontSize);
        // A null story leaves the earlier one drawn.
        bard.SetStory(null);
        assertEquals(2, rowsOfText());
    }

    @Test
    public void withoutParametersTheBackgroundIsWhiteAndTheFontSize8() throws Exception
    {
        host.start(bard);
        assertEquals(Color.white, bard.getBackground());
        bard.SetStory("a");
        assertEquals(1, rowsOfText());
        assertEquals(8, fontSize);
    }
}
