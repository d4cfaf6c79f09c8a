public class Projection {
    public int[] pixels;
    public int viewWidth;
    public int viewHeight;
    public int imageWidth;
    public int maxX;
    public int maxY;
    public double horizontalFov;
    public double verticalFov;
    public double fov = 60.0d;
    public double minFov = 5.0d;
    public double maxFov = 120.0d;
    public double spanX;
    public double minPitch = -90.0d;
    public double maxPitch = 90.0d;
    public double topLimit;
    public double bottomLimit;
    public double spanLimit;
    public boolean bilinear = false;

    /**
     * Computes the highest and lowest pitch and the horizontal extent (in degrees)
     * covered by a view with the given field of view sizes, looking at the given pitch.
     */
    public final synchronized void computeBounds(double d, double d2, double d3, long j, long j2) {
        // Half-angle tangents give the view-plane extents at unit distance; the view edges are
        // rotated by the pitch to find where they land on the sphere.
        double tan = Math.tan(toRadians(d / 2.0d));
        double tan2 = Math.tan(toRadians(d2 / 2.0d));
        double sin = Math.sin(toRadians(d3));
        double cos = Math.cos(toRadians(d3));
        // top edge of the view
        double d7 = cos - (tan2 * sin);
        double d8 = sin + (tan2 * cos);
        double tan3 = -tan;
        double atan2 = Math.atan2(tan3, d7);
        double atan22 = Math.atan2(d8, Math.sqrt((tan3 * tan3) + (d7 * d7)));
        double d11 = -atan2;
        double zero = 0.0d;
        Math.atan2(zero, d7);
        double atan24 = Math.atan2(d8, Math.sqrt((zero * zero) + (d7 * d7)));
        // bottom edge of the view
        double tan4 = -tan2;
        double d9 = cos - (tan4 * sin);
        double d10 = sin + (tan4 * cos);
        double tan5 = -tan;
        double atan25 = Math.atan2(tan5, d9);
        double atan26 = Math.atan2(d10, Math.sqrt((tan5 * tan5) + (d9 * d9)));
        double d12 = -atan25;
        double zero2 = 0.0d;
        Math.atan2(zero2, d9);
        double atan28 = Math.atan2(d10, Math.sqrt((zero2 * zero2) + (d9 * d9)));
        // The edge corner and the edge centre are both tested, because above the horizon the
        // corner sits lower than the centre and below it the centre sits lower.
        double top = atan22 > atan24 ? atan22 : atan24;
        double bottom = atan26 < atan28 ? atan26 : atan28;
        this.topLimit = toDegrees(top);
        this.bottomLimit = toDegrees(bottom);
        // The horizontal extent is twice the widest half-angle seen at either edge; looking
        // towards a pole widens it.
        this.spanLimit = toDegrees((d11 > d12 ? d11 : d12) * 2.0d);
    }

    public final synchronized boolean isSpanLimited() {
        if (this.spanX < 360.0d) {
            return true;
        }
        return false;
    }

    public final synchronized boolean isPitchLimited() {
        // Pitch counts as unlimited only when the range is -90 to 90 within 1e-4, so small
        // rounding in the configured limits is tolerated.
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

    public final double toRadians(double d) {
        return (d / 180.0d) * 3.141592653589793d;
    }

    public final double toDegrees(double d) {
        return (d / 3.141592653589793d) * 180.0d;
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
    public synchronized double computeFovForSize(int i, int i2) {
        double d = this.maxFov;
        // An empty or inverted pitch range leaves no fov that fits, so 0 is returned and fov is
        // left unchanged.
        double d2 = this.maxPitch - this.minPitch;
        long j = (long) (i / 2);
        if (d2 <= 0.0d) {
            return 0.0d;
        }
        if (d > this.spanX) {
            d = this.spanX;
        }
        while (d > this.minFov) {
            // Vertical fov for this horizontal fov at the given aspect; a 400x300 view at 90
            // degrees gives about 73.7 degrees.
            double d3 = toDegrees(Math.atan2((double) (i2 / 2), ((double) j) / Math.tan(toRadians(d / 2.0d)))) * 2.0d;
            if (!isSpanLimited() && !isPitchLimited()) {
                if (d3 < d2) {
                    break;
                }
            } else {
                // Bounds are measured at the midpoint of the pitch range, rounded down to 0.1
                // degree.
                computeBounds(d, d3, Math.floor(((this.maxPitch + this.minPitch) / 2.0d) * 10.0d) / 10.0d, (long) this.viewWidth, (long) this.viewHeight);
                if (this.topLimit <= this.maxPitch && this.bottomLimit >= this.minPitch && this.spanLimit < this.spanX) {
                    break;
                }
            }
            d -= 0.1d;
        }
        this.fov = d;
        double d6 = d;
        // minFov is lowered so later clamps still admit the fov just chosen.
        if (this.minFov > this.fov) {
            this.minFov = this.fov;
        }
        return d6;
    }

    public final synchronized double computeVerticalFov(double d) {
        return toDegrees(Math.atan2((double) (this.viewHeight / 2), ((double) (this.viewWidth / 2)) / Math.tan(toRadians(d / 2.0d)))) * 2.0d;
    }

    public synchronized double findMaxPitch(double d) {
        double d2;
        if (isPitchLimited() || isSpanLimited()) {
            this.verticalFov = computeVerticalFov(d);
            // Walks down from maxPitch in 0.1 degree steps until the whole view lies strictly
            // inside the limits; if nothing fits, the loop ends at or just below minPitch.
            d2 = Math.floor(this.maxPitch * 10.0d) / 10.0d;
            while (d2 > this.minPitch) {
                computeBounds(d, this.verticalFov, d2, (long) this.viewWidth, (long) this.viewHeight);
                if (this.topLimit < this.maxPitch && this.spanLimit < this.spanX && this.bottomLimit > this.minPitch) {
                    break;
                }
                d2 -= 0.1d;
            }
        } else {
            d2 = 90.0d;
        }
        return d2;
    }

    public synchronized double findMinPitch(double d) {
        double d2;
        double d3;
        if (isPitchLimited() || isSpanLimited()) {
            this.verticalFov = computeVerticalFov(d);
            // Mirror of findMaxPitch, walking up from just above minPitch.
            d2 = (Math.floor(this.minPitch * 10.0d) / 10.0d) + 0.1d;
            while (d2 < this.maxPitch) {
                computeBounds(d, this.verticalFov, d2, (long) this.viewWidth, (long) this.viewHeight);
                if (this.bottomLimit > this.minPitch && this.spanLimit < this.spanX && this.topLimit < this.maxPitch) {
                    break;
                }
                d2 += 0.1d;
            }
        } else {
            d3 = -90.0d;
            return d3;
        }
        d3 = d2;
        return d3;
    }

    public final synchronized void setBilinear(boolean z) {
        boolean z2 = z;
        this.bilinear = z2;
    }

    public synchronized int setImage(int[] iArr, int i, int i2, int i3, int i4, double d, double d2, double d3) {
        int[] iArr2 = iArr;
        int i5 = i;
        int i6 = i2;
        int i7 = i3;
        int i8 = i4;
        double d4 = d;
        double d5 = d2;
        double d6 = d3;
        // Returns 1 when the input is rejected and 0 when it is accepted; sizes must be in
        // 1..100000 and minPitch must not exceed maxPitch.
        if (iArr2 == null || i5 > 100000 || i6 > 100000 || i7 > 100000 || i8 > 100000 || i5 <= 0 || i6 <= 0 || i7 <= 0 || i8 <= 0 || d4 < 0.0d || d6 < d5) {
            return 1;
        }
        this.spanX = d4;
        this.minPitch = d5;
        this.maxPitch = d6;
        this.pixels = iArr2;
        this.maxY = i6 - 1;
        this.maxX = i5 - 1;
        this.imageWidth = i5;
        // A wide starting fov is set on purpose so that computeFovForSize can narrow it later.
        this.fov = 179.0d;
        this.minFov = 1.0d;
        this.horizontalFov = this.fov;
        this.viewWidth = i7;
        this.viewHeight = i8;
        return 0;
    }

    /**
     * Returns 0 without drawing; each projection type provides its own rendering.
     */
    public synchronized int render(int[] iArr, double d, double d2, double d3) {
        return 0;
    }

    public synchronized double computeAngleOffset(double d, double d2) {
        double d3;
        double d4 = d;
        double d5 = d2;
        if (isSpanLimited()) {
            double computeVerticalFov = computeVerticalFov(d5);
            double tan = Math.tan(toRadians(d5 / 2.0d));
            double tan2 = Math.tan(toRadians(computeVerticalFov / 2.0d));
            double sin = Math.sin(toRadians(Math.abs(d4)));
            // The extra half degree adds a small margin to the yaw offset.
            d3 = toDegrees(Math.atan2(tan, Math.cos(toRadians(d4)) - (tan2 * sin))) + 0.5d;
        } else {
            d3 = 0.0d;
        }
        return d3;
    }

    public final synchronized double getVerticalFov() {
        return this.verticalFov;
    }
}
