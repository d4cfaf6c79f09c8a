/*
 * Keeps one panorama's source pixels, view settings and hotspot sprites, and routes drawing and
 * view-limit queries to a projection object chosen from the type code in setImage. Type 3 bypasses
 * the projection and fills the ImageScaler made in the constructor. Types 2, 4, 5 and 6 each build
 * a renderer and hand it the image. Any other type leaves projection as it was. Most query methods
 * return fixed defaults while projection is null. When error is set, refreshing and invalidating
 * entries act on the raw pixel buffer through the static ChannelSwapper instead of on the sprites.
 */
import java.util.Enumeration;
import java.util.Vector;

public class Panorama {
    public int sequence = 1;
    public String label;
    public double lat;
    /**
     * A non-null value sends refreshEntries and invalidateEntries down the channel swap path and
     * makes drawHotspots draw nothing.
     */
    public String error;
    /**
     * Hotspot sprites in insertion order; every loop here casts the elements to PixSprite, and the
     * add methods append TransitionButton and LinkButton instances.
     */
    public Vector entries = new Vector();
    public int[] pixels;
    public int width;
    public int height;
    public double pitch;
    public Projection projection;
    public double lon;
    public double yaw;
    public String source;
    public boolean disposed = false;
    public int type;
    /**
     * Receives the image geometry for type 3 panoramas in setImage; it is created in the
     * constructor, before setImage writes into it.
     */
    public ImageScaler flatImage;
    public double zoom;
    public String name;
    public double roll;
    /**
     * Shared by every panorama and created lazily by the first channel swap or revert.
     */
    public static ChannelSwapper channelSwapper;

    public final synchronized double getSpanX() {
        if (this.projection != null) {
            return this.projection.getSpanX();
        }
        // Without a projection the panorama is treated as a full 360 degree turn.
        return 360.0d;
    }

    public final synchronized int[] getPixels() {
        return this.pixels;
    }

    public final synchronized void setBilinear(boolean bilinear) {
        // Type 3 has no projection, so blending is toggled on the flat image instead; for any
        // other type with no projection yet, the call has no effect.
        if (this.type == 3) {
            this.flatImage.blending = bilinear;
        } else if (this.projection != null) {
            this.projection.setBilinear(bilinear);
        }
    }

    public final synchronized double getFov() {
        if (this.projection != null) {
            return this.projection.getFov();
        }
        return 60.0d;
    }

    public final synchronized void applyAlphaMask(byte[] mask, int width, int height) {
        // Only a mask with exactly the image dimensions is applied; anything else leaves the
        // pixels unchanged. Each mask byte is shifted into bits 24 to 31 and ORed in, so a byte
        // 0xFF sets those bits to 0xFF000000.
        if (width == this.width && height == this.height && mask != null) {
            int count = width * height;
            for (int i = 0; i < count; i++) {
                this.pixels[i] = this.pixels[i] | (mask[i] << 24);
            }
        }
    }

    public final synchronized void invalidateEntries() {
        // In the error state the swap applied by refreshEntries is undone on the raw pixels;
        // otherwise each sprite restores its own pixels.
        if (this.error != null) {
            revertChannelSwap();
            return;
        }
        Enumeration elements = this.entries.elements();
        while (elements.hasMoreElements()) {
            ((PixSprite) elements.nextElement()).restorePixels();
        }
    }

    public final synchronized void applyChannelSwap() {
        if (channelSwapper == null) {
            channelSwapper = new ChannelSwapper();
        }
        channelSwapper.applySwap(this.pixels, this.width, this.height);
    }

    public final synchronized void refreshEntries() {
        if (this.error != null) {
            applyChannelSwap();
            return;
        }
        Enumeration elements = this.entries.elements();
        while (elements.hasMoreElements()) {
            PixSprite pixSprite = (PixSprite) elements.nextElement();
            // Scale is recomputed before each sprite's drawSprite call.
            pixSprite.initScale();
            pixSprite.drawSprite();
        }
    }

    public final synchronized void drawHotspots(int[] view, int viewWidth, int viewHeight, double yaw, double pitch, double fov, boolean hideIdle) {
        if (this.error == null) {
            // Buckets are sized from the projection's view height before any sprite is
            // transformed.
            Rasterizer.initBuckets(this.projection.viewHeight);
            Enumeration elements = this.entries.elements();
            while (elements.hasMoreElements()) {
                PixSprite pixSprite = (PixSprite) elements.nextElement();
                pixSprite.initScale();
                // The vertical field of view is whatever the projection computed last. The hide
                // flag is true only for sprites in state 30, and only when hideIdle is set.
                pixSprite.drawTransformed(yaw, pitch, fov, this.projection.getVerticalFov(), view, viewWidth, viewHeight, this.projection.bilinear, hideIdle && pixSprite.state == 30);
            }
        }
    }

    public final synchronized void resetHotspotStates() {
        Enumeration elements = this.entries.elements();
        while (elements.hasMoreElements()) {
            ((PixSprite) elements.nextElement()).state = 30;
        }
    }

    public final synchronized PixSprite findHotspotById(int id) {
        Enumeration elements = this.entries.elements();
        while (elements.hasMoreElements()) {
            PixSprite pixSprite = (PixSprite) elements.nextElement();
            // The first sprite with a matching instanceId is returned; null means no sprite
            // matched.
            if (pixSprite.instanceId == id) {
                return pixSprite;
            }
        }
        return null;
    }

    public final synchronized boolean isConstrained() {
        if (this.projection != null) {
            return this.projection.isConstrained();
        }
        return false;
    }

    public final synchronized double computeFovForSize(int viewWidth, int viewHeight) {
        if (this.projection != null) {
            return this.projection.computeFovForSize(viewWidth, viewHeight);
        }
        return 60.0d;
    }

    public final synchronized double computeAngleOffset(double pitch, double fov) {
        if (this.projection != null) {
            return this.projection.computeAngleOffset(pitch, fov);
        }
        return 0.0d;
    }

    public final synchronized boolean isHorizontallyLimited() {
        if (this.projection != null) {
            return this.projection.isSpanLimited();
        }
        return false;
    }

    public final synchronized boolean usesPanoramicProjection() {
        // Only types 4 and 5, the two that build a PanoramaRenderer, get hotspots overlaid by
        // render.
        if (this.type == 5 || this.type == 4) {
            return true;
        }
        return false;
    }

    public final synchronized void releasePixels() {
        this.pixels = null;
        if (this.projection != null) {
            this.projection.clearPixels();
        }
        if (channelSwapper != null) {
            // The shared swapper is flushed for every panorama, because channelSwapper is static.
            channelSwapper.flush();
        }
        if (this.flatImage != null) {
            this.flatImage.clearPixels();
        }
    }

    public final synchronized int getHeight() {
        return this.height;
    }

    public final synchronized int getWidth() {
        return this.width;
    }

    public final synchronized void setImage(int[] pixels, int width, int height, int viewWidth, int viewHeight, double span, double minPitch, double maxPitch) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
        // Any type but 3 replaces projection with a fresh renderer. An unknown type returns before
        // the image is passed on, so an earlier projection stays in place while width, height and
        // pixels are already updated.
        if (this.type != 3) {
            switch (this.type) {
                case 2:
                    this.projection = new CylinderRenderer();
                    break;
                case 4:
                    this.projection = new PanoramaRenderer();
                    break;
                case 5:
                    this.projection = new PanoramaRenderer();
                    break;
                case 6:
                    this.projection = new BilinearScaler();
                    break;
                default:
                    return;
            }
            // Sizes, span and pitch range are validated inside the projection's own setImage.
            this.projection.setImage(pixels, width, height, viewWidth, viewHeight, span, minPitch, maxPitch);
            return;
        }
        // For type 3 the view size becomes the scaler's target size, and span is stored as its
        // angle.
        this.flatImage.sourceHeight = height;
        this.flatImage.sourceWidth = width;
        this.flatImage.pixels = pixels;
        this.flatImage.targetHeight = viewHeight;
        this.flatImage.targetWidth = viewWidth;
        this.flatImage.angle = span;
    }

    public final synchronized double computePitchLimit(double fov) {
        if (this.projection != null) {
            return this.projection.findMaxPitch(fov);
        }
        return 0.0d;
    }

    public final synchronized int render(int[] view, double yaw, double pitch, double fov, PixScreen pixScreen) {
        // Requires setImage to have built a projection. The renderer's status is returned
        // unchanged, e.g. 3 from PanoramaRenderer when the view or image is empty.
        int result = this.projection.render(view, yaw, pitch, fov);
        if (usesPanoramicProjection()) {
            // When the screen's showHotspots flag is off, sprites in state 30 are hidden.
            drawHotspots(view, this.projection.viewWidth, this.projection.viewHeight, yaw, pitch, fov, !pixScreen.showHotspots);
        }
        return result;
    }

    public final synchronized double computeMinPitch(double fov) {
        if (this.projection != null) {
            return this.projection.findMinPitch(fov);
        }
        return 0.0d;
    }

    public final void addAreaHotspot(String name, String label, double yaw, double pitch, PixScreen parent, String target, int transitionType, double x, double y, double size, double zoomYaw, double zoomPitch, double zoomFov) {
        TransitionButton button = new TransitionButton(name, label, this,
            parent, yaw, pitch, target, transitionType, x, y, size, zoomYaw, zoomPitch, zoomFov);
        this.entries.addElement(button);
    }

    public final void addHotspot(String name, String label, double yaw, double pitch, PixScreen parent, String url, int targetMode, int kind, int fontSize) {
        PixSprite sprite = new LinkButton(name, label, this, parent, yaw, pitch,
            url, targetMode, kind);
        this.entries.addElement(sprite);
        // Only kind 4 gets a text label, built at fontSize; other kinds ignore fontSize.
        if (kind == 4) {
            sprite.hasLabel = true;
            sprite.setLabel(label, fontSize);
            sprite.buildLabel();
        }
    }

    public Panorama(int type, String name, String label, double lat, double lon, double zoom, double yaw, double pitch, double roll, String source) {
        this.type = type;
        this.name = name;
        this.label = label;
        this.lat = lat;
        this.lon = lon;
        this.zoom = zoom;
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
        this.source = source;
        // The flat scaler exists for every type, even when a projection will be used.
        this.flatImage = new ImageScaler();
    }

    public final synchronized void revertChannelSwap() {
        if (channelSwapper == null) {
            channelSwapper = new ChannelSwapper();
        }
        channelSwapper.revertSwap(this.pixels, this.width, this.height);
    }
}
