/*
 * Draws small hotspot sprites, cut from a shared strip of 24x24 tiles, into a panorama's pixel
 * buffer, with an optional text label beside them. For flat drawing, drawSprite saves the
 * background under the sprite and label into per-sprite buffers and then blends the tile through a
 * mask tile. restorePixels and restoreBackground write the saved pixels back, and the next draw
 * saves again. For panoramic projection, drawTransformed passes the tile and label to a shared
 * Rasterizer instead. setState moves between states 30, 20 and 10, picks the normal or highlighted
 * tile, sets the screen's status text and redraws; the screen, tile strip, grabber and renderer
 * are static and shared.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;

public class PixSprite implements ImageObserver { 

    /**
     * text is what showMessage puts in the screen's status line when no visible label already
     * shows it.
     */
    public String name = null;  public String text;

    /**
     * azimuth and elevation place the sprite; left/right/top/bottom are filled by updateBounds or
     * updateLabelBounds, and rowStride is overwritten by getScreenY in projection mode 3.
     */
    protected double elevation = 0.0;  protected double azimuth = 0.0;  public int left;   public int right; public int top;    public int bottom; public int rowStride;

    /**
     * Starts at 30 in the constructor; setState only acts on 10, 20 and 30.
     */
    public int state;
    protected static PixScreen   screen;
    
    public static ResourceLoader loader;

    private Panorama panoWorld; private int   worldWidth;   private int   worldHeight;

    /**
     * scale converts azimuth to an x pixel for getScreenX; angleScale is used only in projection
     * mode 3 and tanScale only in the other modes.
     */
    private double scale;  private double angleScale;  private double tanScale;  public int baseFrame;
    /**
     * frame is the tile drawn now, either baseFrame or highlightFrame; frames holds the two mask
     * tiles and is indexed by frame itself.
     */
    public int highlightFrame;  public int frame;  public int frames[];

    protected static PixelGrabber sharedGrabber = null;


    /**
     * Tile n of the strip starts at 576*n (24*24); after loadSharedPixels, tiles 2 and 3 hold
     * plain 0..255 values used as masks.
     */
    protected static int sharedPixels[] = null;
  	/**
  	 * Background under this sprite, one 24x24 tile, saved by drawSprite and written back by
  	 * restorePixels.
  	 */
  	protected int pixels[];


    /**
     * Rectangle and wrap-adjusted x offset recorded at save time, so restorePixels puts the pixels
     * back where they were taken even if the sprite has since moved.
     */
    protected int savedX0 = 0; protected int savedY0 = 0; protected int savedX1 = 0;
    protected int savedY1 = 0; protected int savedShift = 0; protected int savedTop; protected int savedStride;
    /**
     * The same record for the label area, read by restoreBackground.
     */
    protected int labelSavedX0 = 0; protected int labelSavedY0 = 0; protected int labelSavedX1 = 0;
    protected int labelSavedY1 = 0; protected int labelSavedShift = 0; protected int labelSavedTop;

    /**
     * True until drawSprite has saved the background; restorePixels sets it again so the next draw
     * saves fresh pixels.
     */
    protected boolean needsSave = true;

    public Image image = null;


    /**
     * labelPixels holds the background under the label and labelSourcePixels the rendered label,
     * both labelWidth*labelHeight from buildLabel.
     */
    protected int[] labelPixels;  
    public int labelWidth;   public int labelHeight;  public int fontSize; 

    public String labelText = null;  public boolean hasLabel = false;   
    protected boolean labelVisible = true; 
    public int[] labelSourcePixels; 
    protected double unitsPerPixel; 
    /**
     * Unique per panorama, taken from its sequence counter, and written into the alpha byte of
     * every pixel this sprite draws.
     */
    public int instanceId;

    public static Rasterizer renderer;

    /**
     * Returns false when the world, grabber, background buffer or needed tile pixels are missing.
     * Returns true when it draws, when the sprite or label top is below the buffer, and for world
     * types 4 and 5, where nothing is drawn here.
     */
    public final boolean drawSprite()
    {
        int pix, destpix, maskpix, savedpix;
        int ystart, yend, xstart, xend, xdest, ydest;
        int msgxstart, msgxend, msgystart, msgyend, msgxdest, msgydest, msgydest2;
        int srcvalue, pixvalue;
        long maskvalue, inverse, red, green, blue;
        long savedvalue;
        if (panoWorld == null || sharedGrabber == null || pixels == null) {
            return false;
        }
       
        if(panoWorld.type == 5 || panoWorld.type == 4)
        { 
            return true;
        }

        int[] targetPixels = panoWorld.getPixels();  int destWidth  = panoWorld.getWidth();
        int destHeight = panoWorld.getHeight();
        msgxstart = msgystart = msgxend = msgyend = 0;
        msgxdest = msgydest = msgydest2 = 0;
        // The sprite is a 24x24 tile centred on its screen point, so the destination starts 12
        // pixels up and left of it.
        xstart = ystart = 0; xend    = xstart + 24;
        yend   = ystart + 24; xdest    = getScreenX() - 24 / 2;
        ydest   = getScreenY() - 24/ 2;
        int xdest2 = xdest + 24;
        int ydest2 = ydest + 24; 
        if (hasLabel)
        {
            msgxstart = 0;
            msgystart = 0;
            msgxend = msgxstart + labelWidth;
            msgyend = msgystart + labelHeight;
            // the label is placed to the right of the sprite
            msgxdest = xdest + 24 + 5;
            msgydest = ydest;
            msgydest2 = msgydest + labelHeight;
        }
        // A sprite above the top edge is moved down to row 0 rather than clipped, so all 24 rows
        // are still drawn.
        if (ydest < 0)
        {
            ydest = 0;
            ydest2 = ydest + 24;
        }
        if (hasLabel && msgydest < 0)
        {
            msgydest = 0;
            msgydest2 = msgydest + labelHeight;
        }
        if (ydest >= destHeight)
        {
            return true;
        }
        if (msgydest >= destHeight)
        {
            return true;
        }
        // Rows past the bottom are clipped: with destHeight 100 and ydest 90, ydest2 is 114 and
        // yend drops to 10, so only rows 90..99 are touched.
        if (ydest2 >= destHeight)
        {
            yend -= ydest2 - destHeight;
            ydest2 = destHeight - 1;
        }
        if (msgydest2 >= destHeight)
        {
            msgyend -= msgydest2 - destHeight;
            msgydest2 = destHeight - 1;
        }

          if (yend < ystart || xend < xstart)
        {
            return false;
        }
        if (sharedPixels == null)
        {
            return false;
        }
        if (screen.useAltPixels && screen.altPixels == null)
        {
            return false;
        }


        // Saving happens only once per restore cycle, so repeated draws blend over the original
        // background rather than over their own earlier output.
        if(needsSave == true)
        {
            for (int y0 = 0; y0 < yend - ystart; y0++)
            {
                destpix  = (ydest + y0) * destWidth;
                pix    = (ystart + y0) * 24 + xstart;
                for (int x0 = xstart; x0 < xend; x0++)
                {
                    // x wraps across the panorama seam: when a column falls off either side, the
                    // whole offset moves by destWidth and stays moved for the remaining columns
                    // and rows.
                    if (xdest + x0 < 0)
                    {
                        xdest += destWidth;
                    }
                    if (xdest + x0 > destWidth - 1)
                    {
                        xdest -= destWidth;
                    }
            		pixels[pix + x0] = targetPixels[destpix + x0 + xdest];
				}
			}
			if(hasLabel)
			{
				for (int y1 = 0; y1 < msgyend - msgystart; y1++)
				{
					destpix = (msgydest + y1) * destWidth;
					pix = (msgystart + y1) * labelWidth + msgxstart;
					for (int x1 = msgxstart; x1 < msgxend; x1++)
					{
						if (msgxdest + x1 < 0)
						{
							msgxdest += destWidth;
						}
						if (msgxdest + x1 > destWidth - 1)
						{
							msgxdest -= destWidth;
						}
						labelPixels[pix + x1] = targetPixels[destpix + x1 + msgxdest];
					}
				}

				labelSavedX0 = msgxstart;
				labelSavedY0 = msgystart;
				labelSavedX1 = msgxend;
				labelSavedY1 = msgyend;
				labelSavedShift = msgxdest;
				labelSavedTop = msgydest;
			}
			savedX0 = xstart;
			savedY0 = ystart;
			savedX1 = xend;
			savedY1 = yend;
			savedShift = xdest;
			savedTop = ydest;
			savedStride = 24;
			needsSave = false;
		}
		// Every pixel written carries the sprite's id in the alpha byte; the colour bits are kept
		// in the lower 24 bits.
		int alpha = instanceId << 24;

		for (int y0 = 0; y0 < yend - ystart; y0++)
		{
			destpix  = (ydest + y0) * destWidth;
			// The colour comes from tile frame and the coverage from tile frames[frame]; the saved
			// background uses the same offset without a tile term.
			pix    = (ystart + y0) * 24 + xstart + (576 * frame);
			savedpix    = (ystart + y0) * 24 + xstart;
			maskpix  = (ystart + y0) * 24 + xstart + (576 * frames[frame]);
			for (int x0 = xstart; x0 < xend; x0++)
			{
				if (screen.useAltPixels )
				{
					maskvalue = screen.altPixels[maskpix + x0];
				}
				else
				{
					maskvalue = sharedPixels[maskpix + x0];
				}
				// A mask value of 0 leaves the target pixel untouched.
				if(maskvalue != 0)
				{
					if (screen.useAltPixels)
					{
						srcvalue = screen.altPixels[pix + x0];
					}
					else
					{
						srcvalue = sharedPixels[pix + x0];
					}
					if (screen.blendMode == 0)
					{
						// Partial mask mixes saved background and tile: mask 128, tile 200 and
						// background 100 give 100*127+200*128 = 38300, and 38300>>8 is 149.
						if (maskvalue != 255)
						{
							red = (srcvalue & 255) * maskvalue;
							green = ((srcvalue & 65280) >> 8) * maskvalue;
							blue   = ((srcvalue & 16711680) >> 16) * maskvalue;
							inverse = 255 - maskvalue;
							savedvalue = pixels[savedpix + x0];
							pixvalue = (int) ((((savedvalue & 255) *
										inverse +
										red) & 65280) >>
							8 | ((((savedvalue & 65280) >> 8) *
						inverse +
						green) & 65280) |
						((((savedvalue & 16711680) >> 16) *
						inverse +
						blue) & 65280) << 8 |
						alpha);
						}
						else
						{
							// A full mask of 255 copies the tile colour directly.
							pixvalue = srcvalue & 16777215 |
							alpha;
						}
					}
					else
					{
						// Other blend modes add half the tile colour to the saved background and
						// clamp: background 200 plus tile 120 gives 200+60 = 260, stored as 255.
						savedvalue  = pixels[savedpix + x0];
						red  = (savedvalue & 255) + (srcvalue & 255) / 2;
						green = ((savedvalue & 65280) >> 8) + ((srcvalue & 65280) >> 8) / 2;
						blue   = ((savedvalue & 16711680) >> 16) + ((srcvalue & 16711680) >> 16) / 2;
						if (red > 255)
						{
							red = 255;
						}
						if (green > 255)
						{
							green = 255;
						}
						if (blue > 255)
						{
							blue = 255;
						}
						pixvalue = (int) (red | green << 8 | blue << 16 | alpha);
					}
					if (xdest + x0 < 0)
					{
						xdest += destWidth;
					}
					if (xdest + x0 > destWidth - 1)
					{
						xdest -= destWidth;
					}
					targetPixels[destpix + xdest + x0] = pixvalue;
				}
			}
		}

		// Label pixels are copied as-is in blend mode 0; otherwise they are mixed 40% saved
		// background and 60% label, so background 100 and label 200 give 160.
		if (hasLabel && labelVisible)
		{
			for (int y0 = 0; y0 < msgyend - msgystart; y0++)
			{
				destpix = (msgydest + y0) * destWidth;
				pix = (msgystart + y0) * labelWidth + msgxstart;
				for (int x0 = msgxstart; x0 < msgxend; x0++)
				{
					pixvalue = labelSourcePixels[pix + x0];
					if (msgxdest + x0 < 0)
					{
						msgxdest += destWidth;
					}
					if (msgxdest + x0 > destWidth - 1)
					{
						msgxdest -= destWidth;
					}
					if (screen.blendMode == 0)
					{
						targetPixels[destpix + msgxdest + x0] = pixvalue;
					}
					else
					{
						savedvalue = labelPixels[pix + x0];
						double blend = 0.4;
						red   = (int) ((savedvalue & 255) * blend +
										(pixvalue & 255) * (1 - blend));
						green = (int) (((savedvalue & 65280) >> 8) *
										blend + ((pixvalue & 65280) >> 8) *
										(1 - blend));
						blue   = (int) (((savedvalue & 16711680) >> 16) *
										blend +
										((pixvalue & 16711680) >> 16) *
										(1 - blend));
						if (red > 255)
						{
							red = 255;
						}
						if (green > 255)
						{
							green = 255;
						}
						if (blue > 255)
						{
							blue = 255;
						}
						targetPixels[destpix + msgxdest + x0] = (int) (
                        red | green << 8 | blue << 16 | alpha);
					}
				}
			}
		}
		// With the label hidden, the label area just saved is written back, so only the sprite
		// stays on screen.
		if (!labelVisible)
		{
			restoreBackground();
		}
		return true;
	}

    /**
     * In mode 3 the image is split into frameCount horizontal bands, and the band index comes from
     * the azimuth. For example, height 1200 and frameCount 4 give 300-pixel bands. Elevation 30
     * with angleScale 300/180 then gives 150-50 = 100, and azimuth 200 with unitsPerPixel 90 is
     * band 2, so the result is 100+600 = 700.
     */
    public final int getScreenY()
    {   int result;
        if (screen.projectionMode == 3)
        {
            double heightFactor  = (double) panoWorld.getHeight() /
                                          panoWorld.flatImage.frameCount;
            result = (int) ((heightFactor + 0.5) / 2.0) -
                                (int) (elevation * angleScale + 0.5);
            rowStride = (int) (azimuth /
                                            unitsPerPixel);
            result += (int) (heightFactor + 0.5) * rowStride;
        }
        else
        {
            // Elevation is in degrees. With worldWidth 3600 and a 360 degree span, tanScale is
            // about 573, so 45 degrees lands about 573 rows above the centre. Only the bottom is
            // clamped here; drawSprite moves negative rows to row 0.
            result = (int)(worldHeight / 2 -
                    Math.tan(elevation * Math.PI / 180.0) * tanScale);
            if (result >= worldHeight)
            {
                result = worldHeight - 1;
            }
        }
        return result;
    }

    

    public final void reset()
    {
    }

    /**
     * A visible label already shows the sprite's text, so the status line is cleared instead.
     */
    public final void showMessage()
    {
        if (screen != null)
        {
            if (hasLabel && labelVisible)
            {
                screen.setStatusText(null);
            }
            else
            {
                screen.setStatusText(text);
            }
        }
    }

    /**
     * Writes the saved label background back, full 32-bit values included; it does nothing beyond
     * returning true when there is no label, and returns false only without a world.
     */
    public final boolean restoreBackground()
    {
        int pixelWidth, srcPixel;
        int pix[], destPixel; 
        if (panoWorld == null)
        {
            return false;
        }
        pixelWidth  = panoWorld.getWidth();
        pix = panoWorld.getPixels();

        if (hasLabel)
        {
            for (int y = 0; y < labelSavedY1 - labelSavedY0; y++)
            {
                destPixel  = (labelSavedTop + y) * pixelWidth;
                srcPixel = (labelSavedY0 + y) * labelWidth + labelSavedX0;
                for (int x = labelSavedX0; x < labelSavedX1; x++)
                {
                    if (labelSavedShift + x < 0)
                    {
                        labelSavedShift += pixelWidth;
                    }
                    if (labelSavedShift + x > pixelWidth - 1)
                    {
                        labelSavedShift -= pixelWidth;
                    }
                    pix[destPixel + labelSavedShift + x] = labelPixels[srcPixel + x];
                }
            }
        }

        return true;
    }



    /**
     * normalFrame and highlightFrame are the normal and highlighted tile indexes; normalMask and
     * highlightMask are the mask tiles for frame 0 and frame 1. The screen is static, so the last
     * sprite built sets it for every sprite.
     */
    public PixSprite(String name, String text, Panorama world, PixScreen screen,
                     double azimuth, double elevation, int normalFrame, int highlightFrame,
                     int normalMask,
                     int highlightMask)
    {
        // Geometry, tile buffers and id must be set before initScale, which reads the static
        // screen set just below and may load the shared strip.
        this.name = name;
        this.text   = text;
        panoWorld   = world;
        baseFrame   = normalFrame;
        this.highlightFrame = highlightFrame;
        frames = new int[2];
        frames[0] = normalMask;
        frames[1] = highlightMask;
        frame       = baseFrame;
        PixSprite.screen = screen;
        state = 30;
        pixels = new int[576];
        this.azimuth  = azimuth;
        this.elevation = elevation;
        image       = null;
        labelPixels = null;
        labelWidth  = 0;
        labelHeight = 0;
        hasLabel = false;
        fontSize   = 16;
        // Taking the id advances the panorama's counter, so each sprite built on one panorama gets
        // a different id.
        instanceId = panoWorld.sequence++;
        // One renderer is created for all sprites, the first time a panoramic world is used.
        if (panoWorld.usesPanoramicProjection() && (this.renderer == null))
        {
            this.renderer = new Rasterizer();
            this.renderer.tileIndex = -5636096;
            this.renderer.textureId = 1; 
        }
        initScale();
    }

    /**
     * From 30 only 20 is accepted. From 20, 0 goes to 10 and 30 hides the message. From 10, asking
     * for 10 again flips label visibility, goes to 20 and fires onActivate after the redraw; 30
     * hides. Any other request leaves the state and picture as they are.
     */
    public final void setState(int destState)
    {   boolean f;
        int oldState = state; f = false;
        switch (state)
        {
            case 10:
                switch (destState)
                {
                    case 10:
                        if (hasLabel)
                        {
                            labelVisible = !labelVisible;
                        }
                        f = true;
                        state = 20;
                        showMessage();
                        break;

                    case 30:
                        hideMessage();
                        state = 30;
                        break;

                    default:
                        break;
                }
                break;

            case 20:
                switch (destState)
                {
                    case 0:
                        reset();
                        state = 10;
                        break;

                    case 30:
                        hideMessage();
                        state = 30;
                        break;

                    default:
                        break;
                }
                break;

            case 30:
                switch (destState)
                {
                    case 20:
                        showMessage();
                        state = 20;
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
        // Only a real change redraws: state 10 shows the highlight tile, the others the base tile.
        // Moving to 30 while hotspots are hidden erases the sprite without drawing it again.
        if (oldState != state)
        {
            if (state == 10)
            {
                frame = highlightFrame;
            }
            else
            {
                frame = baseFrame;
            }
            if (state == 30 && screen.showHotspots == false)
            {
                restorePixels();
            }
            else
            {
                restorePixels();
                drawSprite();
            }
        }
        if (f)
        {
            onActivate();
        }
    }

    /**
     * Bounds are the 24x24 tile box around the screen point, e.g. centre (100, 50) gives left 88,
     * top 38, right 112, bottom 62.
     */
    public final void updateBounds()
    {
        int centerX = getScreenX();
        int centerY = getScreenY();
        left = centerX - 24 / 2;
        top = centerY - 24 / 2;
        right = centerX + 24 / 2;
        bottom = centerY + 24 / 2;
    }

    /**
     * Loads the shared tile strip once for all sprites; a grab that gives no pixels is tried again
     * on the next draw. If the wait is interrupted, the grab is still tried; if the grab is
     * interrupted, sharedPixels stays null and drawSprite returns false.
     */
    protected static final void loadSharedPixels()
    {   Image img; String name; int offset;
        // The strip is shared, so once a grabber exists later sprites skip loading.
        if (sharedGrabber != null)
        {
            return;
        }
        loader = new ResourceLoader(screen);
        name = "hs.gif";
        img   = loader.loadImage(name, 76, 73, -62);
        MediaTracker tracker = new MediaTracker(screen);
        tracker.addImage(img, 0);
        try
        {
            tracker.waitForAll();
        }
        catch (InterruptedException exception)
        {
        }
        // Width and height of -1 grab the whole image, converted to default RGB.
        sharedGrabber = new PixelGrabber(img, 0, 0, -1, -1, true);
        try
        {
            sharedGrabber.grabPixels();
        }
        catch (InterruptedException exception)
        {
            return;
        }
        sharedPixels = (int[]) sharedGrabber.getPixels();
        if (sharedPixels == null)
        {
            sharedGrabber = null;
            return;
        }
        // Offset 1152 is two tiles of 576, so the loop turns tiles 2 and 3 into their green
        // channel values, 0..255, for use as masks.
        offset = 1152;
        for (int i = offset; i < offset + 1152; i++)
        {
            sharedPixels[i] = (sharedPixels[i] & 65280) >> 8;
        }
    }

    /**
     * Mode 3 fills unitsPerPixel and angleScale, and the other modes fill worldWidth, worldHeight
     * and tanScale. An empty world height returns early, so the strip is not loaded and the bounds
     * are left as they were.
     */
    public final void initScale()
    {
        if (screen.projectionMode == 3)
        {
            // Mode 3 works in band units: unitsPerPixel is the panorama span in azimuth units
            // split across frameCount, and angleScale maps 180 degrees to one band height.
            unitsPerPixel = panoWorld.getSpanX() /
                                 panoWorld.flatImage.frameCount;
            scale        = panoWorld.getWidth() / unitsPerPixel;
            angleScale   = (double) panoWorld.getHeight() /
                                   panoWorld.flatImage.frameCount /
                                   180.0;
        }
        else
        {
            worldWidth  = panoWorld.getWidth();
            worldHeight = panoWorld.getHeight();
            if (worldHeight < 1)
            {
                return;
            }
            double viewRadians  = panoWorld.getSpanX() / 180.0 *
                                          Math.PI;
            // viewRadians/PI*180 turns the span back into degrees, so scale is pixels per degree:
            // 3600 pixels over 360 degrees gives 10, and azimuth 90 maps to x 900.
            scale        = worldWidth / (viewRadians / Math.PI * 180.0);
            tanScale     = worldWidth / viewRadians;
        }
        if (sharedGrabber == null)
        {
            loadSharedPixels();
        }
        if (hasLabel)
        {
            updateLabelBounds();
        }
        else
        {
            updateBounds();
        }
    }

    /**
     * Only stores the text and size; buildLabel must run afterwards to render it, and hasLabel is
     * not changed here.
     */
    public final void setLabel(String label, int labelFontSize)
    {
        labelText = label;
        fontSize  = labelFontSize;
    }

    /**
     * Returning true tells AWT that further updates for the image are still wanted.
     */
    public final boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height)
    {
        return true;
    }

    public final int getScreenX()
    {
        // Adding 0.5 before the cast rounds non-negative positions to the nearest pixel.
        return (int) (azimuth * scale + 0.5);
    }

    /**
     * The label is drawn first, then the quad is reset and the sprite tile is drawn with its mask
     * tile and id. The label path uses the shared renderer even when the panoramic check below
     * would skip the sprite.
     */
    public final void drawTransformed(double yaw, double pitch, double fov, double verticalFov,
                                      int[] destPixels, int destWidth, int destHeight, boolean bilinear,
                                      boolean alphaOnly)
    {
        setQuadCorners();
        if (hasLabel && labelVisible && (labelSourcePixels != null))
        {
            renderer.frameIndex = 0;
            renderer.textureId = 0;  
            // The label quad is scaled by its size in 24-pixel tile units and moved right of the
            // sprite's quad corner plus 0.07.
            double xv = labelWidth / 24.0;
            double zv = labelHeight / 24.0;
            renderer.scaleVertices(xv, zv, 1);
            renderer.translateVertices(renderer.inVerts[2].x + 0.07, 0.0, 0.0);
            renderer.transformTemp(azimuth, elevation);
            renderer.render(yaw, pitch, fov, verticalFov, labelSourcePixels, labelWidth, labelHeight, destPixels, destWidth, destHeight, null, bilinear, 0, false);
            setQuadCorners();
        }
        if(panoWorld.usesPanoramicProjection() && (this.renderer != null))
        {
            renderer.textureId = frame; 
            renderer.frameIndex = frames[frame];
            renderer.transformTemp(azimuth, elevation);
            renderer.render(yaw, pitch, fov, verticalFov, !screen.useAltPixels ? sharedPixels : screen.altPixels, 24, 24, destPixels, destWidth, destHeight, !screen.useAltPixels ? sharedPixels : screen.altPixels, bilinear, instanceId, alphaOnly);
        }
    }

    /**
     * Sets the four corners of the renderer's input quad to a square of half-side 0.05;
     * drawTransformed calls it again after the label scaling so the sprite uses the unscaled
     * square.
     */
    public final void setQuadCorners()
    {
        double lenv = 0.05;
        renderer.inVerts[0].set(-lenv, -lenv, 1, 0, 1);
        renderer.inVerts[1].set(-lenv, lenv, 1, 0, 0);
        renderer.inVerts[2].set(lenv, lenv, 1, 1, 0);
        renderer.inVerts[3].set(lenv, -lenv, 1, 1, 1);
    }

    /**
     * Unlike updateBounds, the box is the label's size, centred on the sprite's screen point.
     */
    public final void updateLabelBounds()
    {
		int centerX = getScreenX();
		int centerY = getScreenY();
		left = centerX - labelWidth / 2;
		top = centerY - labelHeight / 2;
		right = left + labelWidth;
		bottom = top + labelHeight;
    }

    /**
     * Does nothing for world types 4 and 5, matching drawSprite. Otherwise it writes the saved
     * sprite background and then the label background, and marks the background for saving on the
     * next draw.
     */
    public final boolean restorePixels()
    {
        int pixelWidth, destX1;
        int pix[], destPixel; int pixvalue;
        if (panoWorld == null)
        {
            return false;
        }
        if ((panoWorld.type != 5) && (panoWorld.type != 4))
        {
            pixelWidth  = panoWorld.getWidth();
            pix = panoWorld.getPixels();
            for (int y = 0; y < savedY1 - savedY0; y++)
            {
                destPixel  = (savedTop + y) * pixelWidth;
                destX1 = (savedY0 + y) * savedStride + savedX0;
                for (int x = savedX0; x < savedX1; x++)
                {
                    if (savedShift + x < 0)
                    {
                        savedShift += pixelWidth;
                    }
                    if (savedShift + x > pixelWidth - 1)
                    {
                        savedShift -= pixelWidth;
                    }
                    // keep the alpha byte of the target, restore the colour
                    pixvalue = pix[destPixel + savedShift +
                                      x] & 0xff000000;
                    pix[destPixel + savedShift + x] = pixvalue |
                            (pixels[destX1 + x] & 16777215);
                }
            }

            if (hasLabel)
            {
                restoreBackground();
            }
            needsSave = true;
        }
        return true;
    }

    public final void hideMessage()
    {
        if (screen != null)
        {
            screen.setStatusText(null);
        }
    }

    /**
     * Called by setState after the 10-to-20 move; empty here so subclasses can act on activation.
     */
    public void onActivate()
    {
    }

    /**
     * Renders labelText in the screen font at fontSize onto yellow with a black border, padded by
     * 6. For example, fontSize 16 gives height 22 and a text baseline at row 17, and a
     * 40-pixel-wide string gives width 46.
     */
    public final void buildLabel()
    {
        int x, y, padding = 6, w, h;
        Graphics g;
        Image img;
        PixelGrabber pg;
        Font f, labelFont;
        FontMetrics fm;
        f = screen.getFont();
        labelFont = new Font(f.getName(), f.getStyle(), fontSize);
        fm = Toolkit.getDefaultToolkit().getFontMetrics(labelFont);
        labelWidth = fm.stringWidth(labelText) + padding;
        labelHeight = fontSize + padding;
        w = labelWidth; h = labelHeight;
        img = screen.createImage(w, h);
        g    = img.getGraphics();
        g.setFont(labelFont);
        g.setColor(Color.yellow);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.black);
        g.drawRect(0, 0, w - 1, h - 1);
        x     = padding / 2;
        y     = h - padding + 1;
        g.drawString(labelText, x, y);
        g.dispose();
        pg = new PixelGrabber(img, 0, 0, w, h, true);
        try
        {
            pg.grabPixels();
        }
        catch (InterruptedException exception)
        {
            // On interruption both pixel arrays keep their old values, though labelWidth and
            // labelHeight have already changed.
            System.out.println("Error in grabbing label pixels ");
            return;
        }
        labelSourcePixels = (int[]) pg.getPixels();
        // The background buffer is allocated fresh for the new size; drawSprite fills it on its
        // next save.
        labelPixels = new int[labelWidth * labelHeight];
    }
}
