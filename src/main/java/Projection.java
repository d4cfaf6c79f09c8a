/**
 * Holds the image geometry, view size and field-of-view limits shared by the renderers, and works
 * out how far a view may zoom or tilt while staying inside the image. setImage validates and
 * stores the image and must run before rendering or limit queries. computeBounds measures the
 * extreme pitches and horizontal extent of a view and leaves them in topLimit, bottomLimit and
 * spanLimit. computeFovForSize, findMaxPitch and findMinPitch read those fields while stepping in
 * 0.1 degree increments. An image covering a full 360 by 180 degrees counts as unconstrained and
 * skips the searches, and the base render draws nothing.
 */
public class Projection {
    public int[] pixels;
    public int viewWidth;
    public int viewHeight;
    public int imageWidth;
    /**
     * Image width and height minus one, set by setImage.
     */
    public int maxX;
    public int maxY;
    public double horizontalFov;
    public double verticalFov;
    /**
     * setImage rewrites fov to 179 and minFov to 1 and leaves maxFov at 120; computeFovForSize
     * stores its result in fov.
     */
    public double fov = 60.0d;
    public double minFov = 5.0d;
    public double maxFov = 120.0d;
    public double spanX;
    public double minPitch = -90.0d;
    public double maxPitch = 90.0d;
    /**
     * Results of the last computeBounds call, in degrees.
     */
    public double topLimit;
    public double bottomLimit;
    public double spanLimit;
    public boolean bilinear = false;

    /**
     * Computes the highest and lowest pitch and the horizontal extent (in degrees)
     * covered by a view with the given field of view sizes, looking at the given pitch.
     */
    public final synchronized void computeBounds(double fov, double verticalFov, double pitch, long viewWidth, long viewHeight) {
        double halfWidth = Math.tan(toRadians(fov / 2.0d));
        double halfHeight = Math.tan(toRadians(verticalFov / 2.0d));
        double sin = Math.sin(toRadians(pitch));
        double cos = Math.cos(toRadians(pitch));
        // top edge of the view
        double topZ = cos - (halfHeight * sin);
        double topUp = sin + (halfHeight * cos);
        double cornerX = -halfWidth;
        // The top bound is whichever is higher, the corner ray's pitch or the centre ray's pitch;
        // when the top edge is below the horizon, the corners are higher than the centre.
        double topCornerPitch = Math.atan2(topUp, Math.sqrt((cornerX * cornerX) + (topZ * topZ)));
        // Half the horizontal angle subtended by the edge, which grows as topZ shrinks.
        double topHalfSpan = -Math.atan2(cornerX, topZ);
        double topCentrePitch = Math.atan2(topUp, Math.sqrt(topZ * topZ));
        // bottom edge of the view
        double bottomY = -halfHeight;
        double bottomZ = cos - (bottomY * sin);
        double bottomUp = sin + (bottomY * cos);
        double bottomCornerPitch = Math.atan2(bottomUp, Math.sqrt((cornerX * cornerX) + (bottomZ * bottomZ)));
        double bottomHalfSpan = -Math.atan2(cornerX, bottomZ);
        double bottomCentrePitch = Math.atan2(bottomUp, Math.sqrt(bottomZ * bottomZ));
        double top = topCornerPitch > topCentrePitch ? topCornerPitch : topCentrePitch;
        double bottom = bottomCornerPitch < bottomCentrePitch ? bottomCornerPitch : bottomCentrePitch;
        this.topLimit = toDegrees(top);
        this.bottomLimit = toDegrees(bottom);
        // spanLimit is the wider of the two edges' full horizontal angles.
        this.spanLimit = toDegrees((topHalfSpan > bottomHalfSpan ? topHalfSpan : bottomHalfSpan) * 2.0d);
    }

    public final synchronized boolean isSpanLimited() {
        if (this.spanX < 360.0d) {
            return true;
        }
        return false;
    }

    public final synchronized boolean isPitchLimited() {
        // Only a range within 0.0001 degrees of -90 to 90 counts as unlimited.
        if (Math.abs(this.minPitch + 90.0d) <= 1.0E-4d && Math.abs(this.maxPitch - 90.0d) <= 1.0E-4d) {
            return false;
        }
        return true;
    }

    public final synchronized boolean isConstrained() {
        if (!isSpanLimited() && !isPitchLimited()) {
            return false;
        }
        return true;
    }

    public final double toRadians(double degrees) {
        return (degrees / 180.0d) * Math.PI;
    }

    public final double toDegrees(double radians) {
        return (radians / Math.PI) * 180.0d;
    }

    public final synchronized double getSpanX() {
        return this.spanX;
    }

    public final synchronized double getFov() {
        return this.fov;
    }

    public final synchronized double findMaxPitchForFov() {
        return findMaxPitch(this.horizontalFov);
    }

    public final synchronized void clearPixels() {
        this.pixels = null;
    }

    /**
     * Finds the largest field of view, starting from the maximum, that fits the
     * image limits for a view of the given size.
     */
    public synchronized double computeFovForSize(int width, int height) {
        double fov = this.maxFov;
        double pitchRange = this.maxPitch - this.minPitch;
        long halfWidth = width / 2;
        // An empty or inverted pitch range yields 0 without touching fov.
        if (pitchRange <= 0.0d) {
            return 0.0d;
        }
        // The search starts at maxFov capped to the image's horizontal span, then shrinks by 0.1
        // degrees until the view fits or minFov is reached.
        if (fov > this.spanX) {
            fov = this.spanX;
        }
        while (fov > this.minFov) {
            // Same formula as computeVerticalFov but for the requested size: width 800, height 400
            // and fov 90 give 2 × atan(200/400) ≈ 53.13 degrees.
            double verticalFov = toDegrees(Math.atan2(height / 2, halfWidth / Math.tan(toRadians(fov / 2.0d)))) * 2.0d;
            if (!isSpanLimited() && !isPitchLimited()) {
                if (verticalFov < pitchRange) {
                    break;
                }
            } else {
                // Bounds are checked at the middle of the pitch range, rounded down to a tenth of
                // a degree.
                computeBounds(fov, verticalFov, Math.floor(((this.maxPitch + this.minPitch) / 2.0d) * 10.0d) / 10.0d, this.viewWidth, this.viewHeight);
                if (this.topLimit <= this.maxPitch && this.bottomLimit >= this.minPitch && this.spanLimit < this.spanX) {
                    break;
                }
            }
            fov -= 0.1d;
        }
        this.fov = fov;
        // If the search ran past minFov, minFov is lowered to the result, so minFov never exceeds
        // fov here.
        if (this.minFov > this.fov) {
            this.minFov = this.fov;
        }
        return fov;
    }

    public final synchronized double computeVerticalFov(double fov) {
        return toDegrees(Math.atan2(this.viewHeight / 2, (this.viewWidth / 2) / Math.tan(toRadians(fov / 2.0d)))) * 2.0d;
    }

    public synchronized double findMaxPitch(double fov) {
        double pitch;
        if (isPitchLimited() || isSpanLimited()) {
            // Stores the vertical field of view in the field that PanoramaRenderer and Panorama
            // also read.
            this.verticalFov = computeVerticalFov(fov);
            // Steps down from maxPitch, floored to a tenth of a degree, until the whole view lies
            // strictly inside the pitch range and is narrower than spanX. If no pitch fits, the
            // loop ends at or just below minPitch.
            pitch = Math.floor(this.maxPitch * 10.0d) / 10.0d;
            while (pitch > this.minPitch) {
                computeBounds(fov, this.verticalFov, pitch, this.viewWidth, this.viewHeight);
                if (this.topLimit < this.maxPitch && this.spanLimit < this.spanX && this.bottomLimit > this.minPitch) {
                    break;
                }
                pitch -= 0.1d;
            }
        } else {
            // A full sphere imposes no pitch limit.
            pitch = 90.0d;
        }
        return pitch;
    }

    public synchronized double findMinPitch(double fov) {
        double pitch;
        if (isPitchLimited() || isSpanLimited()) {
            this.verticalFov = computeVerticalFov(fov);
            // Starts one tenth above the floored minPitch (e.g. -45 gives -44.9) and steps upward
            // under the same fit test.
            pitch = (Math.floor(this.minPitch * 10.0d) / 10.0d) + 0.1d;
            while (pitch < this.maxPitch) {
                computeBounds(fov, this.verticalFov, pitch, this.viewWidth, this.viewHeight);
                if (this.bottomLimit > this.minPitch && this.spanLimit < this.spanX && this.topLimit < this.maxPitch) {
                    break;
                }
                pitch += 0.1d;
            }
        } else {
            pitch = -90.0d;
        }
        return pitch;
    }

    public final synchronized void setBilinear(boolean bilinear) {
        this.bilinear = bilinear;
    }

    public synchronized int setImage(int[] pixels, int width, int height, int viewWidth, int viewHeight, double span, double minPitch, double maxPitch) {
        // Status 1 rejects a missing image, sizes outside 1 to 100000, a negative span or an
        // inverted pitch range, and leaves the earlier state in place.
        if (pixels == null || width > 100000 || height > 100000 || viewWidth > 100000 || viewHeight > 100000 || width <= 0 || height <= 0 || viewWidth <= 0 || viewHeight <= 0 || span < 0.0d || maxPitch < minPitch) {
            return 1;
        }
        this.spanX = span;
        this.minPitch = minPitch;
        this.maxPitch = maxPitch;
        this.pixels = pixels;
        this.maxY = height - 1;
        this.maxX = width - 1;
        this.imageWidth = width;
        // Resets the zoom range to 1 through 179 degrees, which computeFovForSize later narrows.
        this.fov = 179.0d;
        this.minFov = 1.0d;
        this.horizontalFov = this.fov;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        return 0;
    }

    public synchronized int render(int[] view, double yaw, double pitch, double fov) {
        // The base projection draws nothing and reports status 0.
        return 0;
    }

    public synchronized double computeAngleOffset(double pitch, double fov) {
        // Only a horizontally limited image has an offset: half the angular width of the view's
        // edge at the given pitch, plus a 0.5 degree margin.
        if (isSpanLimited()) {
            double verticalFov = computeVerticalFov(fov);
            double halfWidth = Math.tan(toRadians(fov / 2.0d));
            double halfHeight = Math.tan(toRadians(verticalFov / 2.0d));
            double sin = Math.sin(toRadians(Math.abs(pitch)));
            return toDegrees(Math.atan2(halfWidth, Math.cos(toRadians(pitch)) - (halfHeight * sin))) + 0.5d;
        }
        return 0.0d;
    }

    public final synchronized double getVerticalFov() {
        return this.verticalFov;
    }
}
