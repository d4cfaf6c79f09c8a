/**
 * Renders a perspective view from an image whose columns and rows are linear in yaw and pitch,
 * covering spanX degrees across and minPitch to maxPitch vertically. Each output row casts a ray
 * tilted by the view pitch. The row is then cut into segments: segment end points are mapped
 * exactly with atan2, while the pixels between them are stepped linearly in 16.16 fixed point.
 * Columns wrap around the image width, and a four-neighbour bilinear blend replaces nearest
 * sampling when the inherited bilinear flag is set.
 */
public class PanoramaRenderer extends Projection {
    public final synchronized int render(int[] outPixels, double yaw, double pitch, double fieldOfView) {
        // Status 3 means nothing was drawn: there is no view size, no image rows, no output buffer
        // or an empty pitch range.
        if (this.viewWidth == 0 || this.viewHeight == 0 || this.maxY == 0 || outPixels == null || this.minPitch >= this.maxPitch) {
            return 3;
        }
        // The vertical field of view is recomputed only when the horizontal one changes; Panorama
        // also reads it when drawing hotspots.
        if (this.horizontalFov != fieldOfView) {
            this.horizontalFov = fieldOfView;
            this.verticalFov = computeVerticalFov(fieldOfView);
        }
        // Yaw in degrees becomes a column offset. With spanX 360 and a 3600 pixel wide image, maxX
        // is 3599, so yaw 90 gives 90/360 × 3598 = 899.5.
        double yawOffset = (yaw / this.spanX) * (this.maxX - 1);
        // Shifts rows so that minPitch lands at the image bottom. With the range -90 to 90,
        // pitchOffset is -(maxY-1)/2, so a level ray maps to row (maxY-1)/2.
        double pitchOffset = (this.minPitch / (this.maxPitch - this.minPitch)) * (this.maxY - 1);
        int wrapWidth = this.maxX << 16;
        double bottomRow = this.maxY - 1;
        double tan = Math.tan(toRadians(this.horizontalFov / 2.0d));
        // stepX and stepY are the image-plane distances between neighbouring output pixels at unit
        // depth.
        double stepX = tan / (this.viewWidth / 2);
        double tan2 = Math.tan(toRadians(this.verticalFov / 2.0d));
        double stepY = tan2 / (this.viewHeight / 2);
        double scaleX = (this.maxX - 1) / toRadians(this.spanX);
        double scaleY = (this.maxY - 1) / toRadians(this.maxPitch - this.minPitch);
        // Rays start at the top row and move down by stepY per row.
        double rayY = tan2;
        double sin = Math.sin(toRadians(pitch));
        double cos = Math.cos(toRadians(pitch));
        for (int row = 0; row < this.viewHeight; row++) {
            // Rotates the row's ray about the horizontal axis by the view pitch.
            double rayZ = cos - (rayY * sin);
            double rayUp = sin + (rayY * cos);
            double rayX = -tan;
            // The elevation of the row's centre ray, with the horizontal component ignored,
            // decides the segment length.
            double rowPitch = toDegrees(Math.asin(Math.abs(rayUp) / Math.sqrt((rayUp * rayUp) + (rayZ * rayZ))));
            // rows near the poles are mapped in shorter linear spans
            int span;
            if (rowPitch < 80.0d) {
                span = 32;
            } else if (rowPitch < 89.0d) {
                span = 8;
            } else {
                span = 1;
            }
            int next = row * this.viewWidth;
            double direction = 0.0d;
            // Example: viewWidth 500 with 32 pixel segments gives 15 full segments and a remainder
            // of 20, so 16 segments are drawn and the last covers 20 pixels.
            int spans = this.viewWidth / span;
            int remainder = this.viewWidth - (spans * span);
            if (remainder > 0) {
                spans++;
            }
            double startU = (Math.atan2(rayX, rayZ) * scaleX) + yawOffset;
            double startV = bottomRow - ((Math.atan2(rayUp, Math.sqrt((rayX * rayX) + (rayZ * rayZ))) * scaleY) - pitchOffset);
            while (spans-- > 0) {
                int count;
                if (spans == 0 && remainder > 0) {
                    count = remainder;
                } else {
                    count = span;
                }
                rayX += stepX * count;
                double endU = (Math.atan2(rayX, rayZ) * scaleX) + yawOffset;
                double endV = bottomRow - ((Math.atan2(rayUp, Math.sqrt((rayX * rayX) + (rayZ * rayZ))) * scaleY) - pitchOffset);
                // The first segment records the sign of the column change; a later segment with
                // the opposite sign has jumped across the atan2 discontinuity.
                if (direction == 0.0d) {
                    direction = endU - startU;
                } else if ((endU - startU) * direction < 0.0d) {
                    // the span crosses the seam of the image
                    if (endU < 0.0d) {
                        endU += this.maxX;
                    } else {
                        endU -= this.maxX;
                    }
                }
                // 16.16 fixed point source coordinates and steps
                int fixedU = (int) (startU * 65536.0d);
                int fixedV = (int) (startV * 65536.0d);
                // Per-pixel steps divide each coordinate's change over the segment by its pixel
                // count; for scale, a startU of 10.5 becomes 688128 in fixed point.
                int stepU = (int) ((endU - startU) / count * 65536.0d);
                int stepV = (int) ((endV - startV) / count * 65536.0d);
                if (this.bilinear) {
                    while (count-- > 0) {
                        // A single add or subtract of the wrap width brings the column back inside
                        // the image.
                        if (fixedU < 0) {
                            fixedU += wrapWidth;
                        } else if (fixedU >= wrapWidth) {
                            fixedU -= wrapWidth;
                        }
                        int index = ((fixedV >> 16) * this.imageWidth) + (fixedU >> 16);
                        // Only the top 8 of the 16 fraction bits are used, so each fraction runs 0
                        // to 255 and the four weights sum to 255 × 255 = 65025.
                        int fracU = (fixedU & 0xffff) >> 8;
                        int fracV = (fixedV & 0xffff) >> 8;
                        int weight00 = (255 - fracU) * (255 - fracV);
                        int weight10 = (255 - fracV) * fracU;
                        int weight01 = (255 - fracU) * fracV;
                        int weight11 = fracU * fracV;
                        int pixel00 = this.pixels[index];
                        int blue00 = pixel00 & 0xff;
                        int green00 = (pixel00 & 0xff00) >> 8;
                        int red00 = (pixel00 & 0xff0000) >> 16;
                        // Alpha is taken from the top-left sample alone, not blended.
                        int alpha = pixel00 & ~0xffffff;
                        int pixel10 = this.pixels[index + 1];
                        int blue10 = pixel10 & 0xff;
                        int green10 = (pixel10 & 0xff00) >> 8;
                        int red10 = (pixel10 & 0xff0000) >> 16;
                        int below = index + this.imageWidth;
                        int pixel01 = this.pixels[below];
                        int blue01 = pixel01 & 0xff;
                        int green01 = (pixel01 & 0xff00) >> 8;
                        int red01 = (pixel01 & 0xff0000) >> 16;
                        int pixel11 = this.pixels[below + 1];
                        // Each weighted sum is below 255 × 65025, so masking bits 16 to 23 yields
                        // the sum divided by 65536. Blue and green are then shifted down into
                        // their own bytes, while red stays in place.
                        outPixels[next++] = ((((weight00 * blue00) + (weight10 * blue10) + (weight01 * blue01) + (weight11 * (pixel11 & 0xff))) & 0xff0000) >> 16)
                                | ((((weight00 * green00) + (weight10 * green10) + (weight01 * green01) + (weight11 * ((pixel11 & 0xff00) >> 8))) & 0xff0000) >> 8)
                                | (((weight00 * red00) + (weight10 * red10) + (weight01 * red01) + (weight11 * ((pixel11 & 0xff0000) >> 16))) & 0xff0000)
                                | alpha;
                        fixedU += stepU;
                        fixedV += stepV;
                    }
                    startU = endU;
                    startV = endV;
                    continue;
                }
                while (count-- > 0) {
                    if (fixedU < 0) {
                        fixedU += wrapWidth;
                    } else if (fixedU >= wrapWidth) {
                        fixedU -= wrapWidth;
                    }
                    // Nearest-neighbour path: the fixed point coordinates are truncated to whole
                    // pixels.
                    outPixels[next++] = this.pixels[((fixedV >> 16) * this.imageWidth) + (fixedU >> 16)];
                    fixedU += stepU;
                    fixedV += stepV;
                }
                startU = endU;
                startV = endV;
            }
            rayY -= stepY;
        }
        // Status 0 means every pixel of the view was written.
        return 0;
    }
}
