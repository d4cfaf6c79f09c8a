import java.util.Enumeration;
import java.util.Vector;

public class Panorama {
    public int sequence = 1;
    public String label;
    public double lat;
    public String error;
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
    public ImageScaler flatImage;
    public double zoom;
    public String name;
    public double roll;
    public static ChannelSwapper imageCache;

    public final synchronized double getSpanX() {
        if (this.projection != null) {
            return this.projection.getSpanX();
        }
        return 360.0d;
    }

    public final synchronized int[] getPixels() {
        return this.pixels;
    }

    public final synchronized void setBilinear(boolean z) {
        boolean z2 = z;
        if (this.type == 3) {
            this.flatImage.blending = z2;
        } else if (this.projection != null) {
            this.projection.setBilinear(z2);
        }
    }

    public final synchronized double getFov() {
        if (this.projection != null) {
            return this.projection.getFov();
        }
        return 60.0d;
    }

    public final synchronized void applyAlphaMask(byte[] bArr, int i, int i2) {
        int i3 = i;
        int i4 = i2;
        // The mask is applied only when its size matches the image and it is not null; otherwise
        // the call does nothing.
        if (i3 == this.width && i4 == this.height && bArr != null) {
            int i5 = i3 * i4;
            for (int i6 = 0; i6 < i5; i6++) {
                // The mask byte is sign-extended, so any mask value of 128 or more sets all the
                // high bits.
                this.pixels[i6] = this.pixels[i6] | (bArr[i6] << 24);
            }
        }
    }

    public final synchronized void invalidateEntries() {
        // A panorama with an error has no hotspots to restore, so its own pixels are swapped back
        // instead.
        if (this.error != null) {
            evictPixels();
            return;
        }
        Enumeration elements = this.entries.elements();
        while (elements.hasMoreElements()) {
            ((PixSprite) elements.nextElement()).restorePixels();
        }
    }

    public final synchronized void cachePixels() {
        if (imageCache == null) {
            imageCache = new ChannelSwapper();
        }
        imageCache.applySwap(this.pixels, this.width, this.height);
    }

    public final synchronized void refreshEntries() {
        // When an error is set, the image pixels are swapped instead of redrawing the hotspots.
        if (this.error != null) {
            cachePixels();
            return;
        }
        Enumeration elements = this.entries.elements();
        while (elements.hasMoreElements()) {
            PixSprite pixSprite = (PixSprite) elements.nextElement();
            pixSprite.initScale();
            pixSprite.drawSprite();
        }
    }

    public final synchronized void drawHotspots(int[] iArr, int i, int i2, double d, double d2, double d3, boolean z) {
        int[] iArr2 = iArr;
        int i3 = i;
        int i4 = i2;
        double d4 = d;
        double d5 = d2;
        double d6 = d3;
        boolean z2 = z;
        if (this.error == null) {
            // Buckets are sized to the view height before any hotspot is drawn; projection must
            // already be set.
            Rasterizer.initBuckets(this.projection.viewHeight);
            Enumeration elements = this.entries.elements();
            while (elements.hasMoreElements()) {
                PixSprite pixSprite = (PixSprite) elements.nextElement();
                pixSprite.initScale();
                // The last flag is true only when the caller allows it and the hotspot is in state
                // 30.
                pixSprite.drawTransformed(d4, d5, d6, this.projection.getVerticalFov(), iArr2, i3, i4, this.projection.bilinear, z2 && pixSprite.state == 30);
            }
        }
    }

    public final synchronized void resetHotspotStates() {
        Enumeration elements = this.entries.elements();
        while (elements.hasMoreElements()) {
            ((PixSprite) elements.nextElement()).state = 30;
        }
    }

    public final synchronized PixSprite findHotspotById(int i) {
        int i2 = i;
        Enumeration elements = this.entries.elements();
        while (elements.hasMoreElements()) {
            PixSprite pixSprite = (PixSprite) elements.nextElement();
            if (pixSprite.instanceId == i2) {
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

    public final synchronized double computeFovForSize(int i, int i2) {
        double d;
        if (this.projection != null) {
            d = this.projection.computeFovForSize(i, i2);
        } else {
            d = 60.0d;
        }
        return d;
    }

    public final synchronized double computeAngleOffset(double d, double d2) {
        if (this.projection != null) {
            return this.projection.computeAngleOffset(d, d2);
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
        // Only types 4 and 5 get hotspots drawn over the rendered view.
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
        if (imageCache != null) {
            // The shared cache is flushed for every panorama, because imageCache is static.
            imageCache.flush();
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

    public final synchronized void setImage(int[] iArr, int i, int i2, int i3, int i4, double d, double d2, double d3) {
        int[] iArr2 = iArr;
        int i5 = i;
        int i6 = i2;
        int i7 = i3;
        int i8 = i4;
        double d4 = d;
        double d5 = d2;
        double d6 = d3;
        this.width = i5;
        this.height = i6;
        this.pixels = iArr2;
        // Type 3 keeps using flatImage and has no projection; an unknown type also leaves
        // projection unset, so render would fail.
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
            // The projection's return code is ignored, so rejected input leaves that projection
            // with default limits.
            this.projection.setImage(iArr2, i5, i6, i7, i8, d4, d5, d6);
            return;
        }
        this.flatImage.sourceHeight = i6;
        this.flatImage.sourceWidth = i5;
        this.flatImage.pixels = iArr2;
        this.flatImage.targetHeight = i8;
        this.flatImage.targetWidth = i7;
        this.flatImage.angle = d4;
    }

    public final synchronized double computePitchLimit(double d) {
        double d2;
        if (this.projection != null) {
            d2 = this.projection.findMaxPitch(d);
        } else {
            d2 = 0.0d;
        }
        return d2;
    }

    public final synchronized int render(int[] iArr, double d, double d2, double d3, PixScreen pixScreen) {
        // Throws if setImage never created a projection; pixScreen must not be null for types 4
        // and 5.
        int render = this.projection.render(iArr, d, d2, d3);
        if (usesPanoramicProjection()) {
            drawHotspots(iArr, this.projection.viewWidth, this.projection.viewHeight, d, d2, d3, !pixScreen.showHotspots);
        }
        return render;
    }

    public final synchronized double computeMinPitch(double d) {
        double d2;
        if (this.projection != null) {
            d2 = this.projection.findMinPitch(d);
        } else {
            d2 = 0.0d;
        }
        return d2;
    }

    public final void addAreaHotspot(String name, String label, double yaw, double pitch, PixScreen parent, String targetUrl, int cursorMode, double p1x, double p1y, double p2x, double p2y, double p3x, double p3y) {
        TransitionButton button = new TransitionButton(name, label, this,
            parent, yaw, pitch, targetUrl, cursorMode, p1x, p1y, p2x, p2y, p3x, p3y);
        this.entries.addElement(button);
    }

    public final void addHotspot(String name, String label, double yaw, double pitch, PixScreen parent, String targetUrl, int cursorMode, int kind, int lineBreak) {
        PixSprite sprite = new LinkButton(name, label, this, parent, yaw, pitch,
            targetUrl, cursorMode, kind);
        this.entries.addElement(sprite);
        // Only kind 4 hotspots build a text label.
        if (kind == 4) {
            sprite.hasLabel = true;
            sprite.setLabel(label, lineBreak);
            sprite.buildLabel();
        }
    }

    public Panorama(int i, String str, String str2, double d, double d2, double d3, double d4, double d5, double d6, String str3) {
        this.type = i;
        this.name = str;
        this.label = str2;
        this.lat = d;
        this.lon = d2;
        this.zoom = d3;
        this.yaw = d4;
        this.pitch = d5;
        this.roll = d6;
        this.source = str3;
        this.flatImage = new ImageScaler();
    }

    public final synchronized void evictPixels() {
        if (imageCache == null) {
            imageCache = new ChannelSwapper();
        }
        imageCache.revertSwap(this.pixels, this.width, this.height);
    }
}
