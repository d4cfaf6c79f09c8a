/*
 * Renders one textured polygon in software. Vertices are edited in inVerts and copied or rotated
 * into tmpVerts; render then rotates them into view, projects them, clips them against five planes
 * and maps them to pixels. Scan conversion uses a static per-row table of EdgeBucket objects
 * shared by every instance, and render draws nothing until initBuckets has run. fillPolygon walks
 * the rows with an x-sorted active edge list and passes each left/right pair to drawSpan, which
 * writes perspective-corrected texels (nearest or bilinear, masked or alpha-only).
 */
import java.util.Vector;

public class Rasterizer {
    /**
     * Fixed pools of ten; a convex quad clipped by five planes gains at most one vertex per plane,
     * so it needs at most nine.
     */
    public Vertex[] inVerts = new Vertex[10];
    public Vertex[] tmpVerts = new Vertex[10];
    public Vertex[] edgeVerts = new Vertex[10];
    public Vertex[] outVerts = new Vertex[10];
    /**
     * Number of inVerts in use; tmpCount, edgeCount and outCount hold the counts of the other
     * pools.
     */
    public int vertexCount = 4;
    public int tmpCount;
    public int edgeCount;
    public int outCount;
    public int tileIndex;
    /**
     * Picks a square texWidth by texWidth tile; drawSpan offsets texture reads by
     * texWidth*texWidth*textureId.
     */
    public int textureId;
    /**
     * Picks a mask frame; drawSpan offsets mask reads by frameIndex*24*24 entries.
     */
    public int frameIndex;
    /**
     * Pixels per block between perspective divides in drawSpan.
     */
    public int stepSize = 32;
    /**
     * Per-row edge table indexed by scanline, shared by all instances and allocated once by
     * initBuckets.
     */
    private static EdgeBucket[] buckets;

    /**
     * Changes only inVerts, so it takes effect after copyToTemp or transformTemp copies them into
     * tmpVerts.
     */
    public final void scaleVertices(double scaleX, double scaleY, double scaleZ) {
        for(int i = 0; i < this.vertexCount; ++i) {
            this.inVerts[i].x *= scaleX;
            this.inVerts[i].y *= scaleY;
            this.inVerts[i].z *= scaleZ;
        }
    }

    /**
     * Draws the tmpCount vertices in tmpVerts into screen. Angles are in degrees, and texture
     * coordinates come from each vertex's u and v.
     */
    public final void render(double yawDeg, double pitchDeg, double fovXDeg, double fovYDeg, int[] texture, int texWidth, int texHeight, int[] screen, int screenWidth, int screenHeight, int[] mask, boolean bilinear, int alpha, boolean alphaOnly) {
        // Projected z is zero at the near depth, and plane 0 keeps z >= 0, so geometry nearer than
        // 0.2 is clipped; no far plane is tested.
        double nearPlane = 0.2F;
        double farPlane = 2.5F;
        this.edgeCount = this.tmpCount;

        for(int i = 0; i < this.tmpCount; ++i) {
            this.edgeVerts[i].copyFrom(this.tmpVerts[i]);
            // Degrees to radians; yaw is negated and applied before pitch.
            this.edgeVerts[i].rotateY(-yawDeg * 0.017453292519943295D);
            this.edgeVerts[i].rotateX(pitchDeg * 0.017453292519943295D);
            // Half extents of the view window at the near plane, e.g. fovX 90 gives 0.2 * tan(45
            // degrees) = 0.2.
            this.edgeVerts[i].project(nearPlane, farPlane, nearPlane * Math.tan(fovXDeg * 0.017453292519943295D / 2.0D), nearPlane * Math.tan(fovYDeg * 0.017453292519943295D / 2.0D));
        }

        // clip the polygon against each frustum plane in turn
        this.outCount = this.clipPolygon(this.edgeVerts, this.outVerts, this.edgeCount, 0);
        // Each pass reads one pool and writes the other; the plane order is 0, 1, 3, 2, 4, and the
        // result ends in outVerts.
        this.edgeCount = this.clipPolygon(this.outVerts, this.edgeVerts, this.outCount, 1);
        this.outCount = this.clipPolygon(this.edgeVerts, this.outVerts, this.edgeCount, 3);
        this.edgeCount = this.clipPolygon(this.outVerts, this.edgeVerts, this.outCount, 2);
        this.outCount = this.clipPolygon(this.edgeVerts, this.outVerts, this.edgeCount, 4);

        for(int i = 0; i < this.outCount; ++i) {
            // Divides by w and caches u/w, v/w and 1/w, which the edges interpolate linearly in
            // screen space.
            this.outVerts[i].homogenize();
        }

        double width = screenWidth;
        double height = screenHeight;

        for(int i = 0; i < this.outCount; ++i) {
            // Coordinates just outside -1..1 from clipping round-off are snapped back onto the
            // edge so they stay on screen.
            if (this.outVerts[i].x < -1.0D && Math.abs(this.outVerts[i].x + 1.0D) < 1.0E-5D) {
                this.outVerts[i].x = -1.0D;
            }

            if (this.outVerts[i].x > 1.0D && Math.abs(this.outVerts[i].x - 1.0D) < 1.0E-5D) {
                this.outVerts[i].x = 1.0D;
            }

            if (this.outVerts[i].y < -1.0D && Math.abs(this.outVerts[i].y + 1.0D) < 1.0E-5D) {
                this.outVerts[i].y = -1.0D;
            }

            if (this.outVerts[i].y > 1.0D && Math.abs(this.outVerts[i].y - 1.0D) < 1.0E-5D) {
                this.outVerts[i].y = 1.0D;
            }

            // Maps -1..1 to 0..width-0.5 and flips y so +1 lands on row 0; e.g. width 320 maps x 0
            // to 159.75.
            this.outVerts[i].x = (this.outVerts[i].x + 1.0D) / 2.0D * (width - 0.5D);
            this.outVerts[i].y = (this.outVerts[i].y + 1.0D) / 2.0D * (height - 0.5D);
            this.outVerts[i].y = height - 0.5D - this.outVerts[i].y;
            this.outVerts[i].x = this.snapToZero(this.outVerts[i].x);
            this.outVerts[i].y = this.snapToZero(this.outVerts[i].y);
            this.outVerts[i].z = this.snapToZero(this.outVerts[i].z);
        }

        if (buckets != null) {
            this.fillPolygon(this.outVerts, this.outCount, texture, texWidth, texHeight, screen, screenWidth, screenHeight, mask, bilinear, alpha, alphaOnly);
        }

    }

    /**
     * Solves from + t*(to-from) for the point where the plane's boundary function reaches zero;
     * e.g. plane 1 uses x + w, so t = -(from.x+from.w)/(delta.x+delta.w). x, y, z, w, u and v are
     * all interpolated by the same t.
     */
    public final void clipAgainstPlane(Vertex from, Vertex to, Vertex result, int plane) {
        Vertex delta = new Vertex();
        double t = 0.0D;
        to.subtractInto(delta, from);
        switch(plane) {
        case 0:
            t = -from.z / delta.z;
            break;
        case 1:
            t = (-from.x - from.w) / (delta.x + delta.w);
            break;
        case 2:
            t = (from.w - from.x) / (delta.x - delta.w);
            break;
        case 3:
            t = (from.w - from.y) / (delta.y - delta.w);
            break;
        case 4:
            t = (-from.y - from.w) / (delta.y + delta.w);
        }

        // result = from + t*delta; u_w, v_w and w_w are left for homogenize to compute.
        delta.scaleInto(result, t);
        result.addInto(result, from);
    }

    /**
     * Orders the ends so the edge runs downward and files it under ceil of its smaller y, the
     * first row it covers; that row must lie within the size given to initBuckets.
     */
    public final void addEdge(Vertex start, Vertex end) {
        if (start.y < end.y) {
            int row = (int)Math.ceil(start.y);
            buckets[row].insertEdge(start, end);
        } else {
            int row = (int)Math.ceil(end.y);
            buckets[row].insertEdge(end, start);
        }
    }

    /**
     * Preallocates every slot so copyFrom and appendVertex can write into the pools without
     * allocating.
     */
    public Rasterizer() {
        int i = 0;

        do {
            this.inVerts[i] = new Vertex();
            this.tmpVerts[i] = new Vertex();
            this.edgeVerts[i] = new Vertex();
            this.outVerts[i] = new Vertex();
        } while(++i < 10);

    }

    /**
     * Like scaleVertices, this acts on inVerts; translating then scaling differs from scaling then
     * translating.
     */
    public final void translateVertices(double dx, double dy, double dz) {
        for(int i = 0; i < this.vertexCount; ++i) {
            this.inVerts[i].x += dx;
            this.inVerts[i].y += dy;
            this.inVerts[i].z += dz;
        }

    }

    /**
     * Half-spaces in clip space: 0 z >= 0, 1 x >= -w, 2 x <= w, 3 y <= w, 4 y >= -w; any other
     * plane number counts as outside.
     */
    public final boolean isInside(Vertex vertex, int plane) {
        switch(plane) {
        case 0:
            if (!(vertex.z >= 0.0D)) {
                return false;
            }
            return true;
        case 1:
            if (!(vertex.x + vertex.w >= 0.0D)) {
                return false;
            }
            return true;
        case 2:
            if (!(vertex.x - vertex.w <= 0.0D)) {
                return false;
            }
            return true;
        case 3:
            if (!(vertex.y - vertex.w <= 0.0D)) {
                return false;
            }
            return true;
        case 4:
            return vertex.y + vertex.w >= 0.0D;
        default:
            return false;
        }
    }

    /**
     * Removes round-off near zero, e.g. 3e-5 becomes 0 while 2e-4 is kept.
     */
    public final double snapToZero(double value) {
        if (value != 0.0D && Math.abs(value) < 1.0E-4D) {
            value = 0.0D;
        }

        return value;
    }

    // Texture coordinates are perspective-corrected every `step` pixels and
    // interpolated linearly in 16.16 fixed point in between.
    private final void drawSpan(int[] dest, int destWidth, int row, int[] texture, int texWidth, int texHeight, Edge left, Edge right, int step, int[] mask, boolean bilinear, int alpha, boolean alphaOnly) {
        int maskValue = 0;
        // Draws pixels with left.x <= x < right.x; e.g. left 10.2 and right 14.0 draw 11 to 13.
        int startX = (int)Math.ceil(left.x);
        int endX = (int)Math.ceil(right.x) - 1;
        int spanLength = endX - startX + 1;
        double spanWidth = right.x - left.x;
        if (spanLength <= 0) {
            return;
        }

        int maxU;
        int maxV;
        // Bilinear reads also use the texel to the right and the one below, so coordinates stop
        // one texel earlier to stay inside the tile.
        if (bilinear) {
            maxU = texWidth - 2;
            maxV = texHeight - 2;
        } else {
            maxU = texWidth - 1;
            maxV = texHeight - 1;
        }

        double u = left.curU;
        double v = left.curV;
        double w = left.curW;
        // u/w, v/w and 1/w vary linearly in screen x; they are pre-stepped to the first integer x,
        // as insertEdge does for rows.
        double uStep = (right.curU - u) / spanWidth;
        double vStep = (right.curV - v) / spanWidth;
        double wStep = (right.curW - w) / spanWidth;
        double subPixel = startX - left.x;
        if (subPixel > 0.0D) {
            u += subPixel * uStep;
            v += subPixel * vStep;
            w += subPixel * wStep;
        }

        int destIndex = row * destWidth + startX;
        // Tiles are square, so texHeight plays no part in the offset.
        int texOffset = texWidth * texWidth * this.textureId;
        double uStepBlock = uStep * step;
        double vStepBlock = vStep * step;
        double wStepBlock = wStep * step;
        // E.g. spanLength 70 with step 32 gives two full blocks and remainder 6, so three blocks
        // of 32, 32 and 6 are drawn.
        int blocks = spanLength / step;
        int remainder = spanLength - blocks * step;
        double invW = 1.0D / w;
        double startU = u * invW;
        double startV = v * invW;
        // The true coordinates at the span start are clamped to 0..1 before being scaled to
        // texels.
        if (startU > 1.0D) {
            startU = 1.0D;
        }

        if (startV > 1.0D) {
            startV = 1.0D;
        }

        if (startU < 0.0D) {
            startU = 0.0D;
        }

        if (startV < 0.0D) {
            startV = 0.0D;
        }

        double texU = startU * maxU;
        double texV = startV * maxV;
        if (remainder > 0) {
            ++blocks;
        }

        while(blocks-- > 0) {
            int count;
            // The post-decrement leaves blocks at 0 during the last pass, which then draws the
            // remainder.
            if (remainder > 0 && blocks == 0) {
                count = remainder;
            } else {
                count = step;
            }

            u += uStep * count;
            v += vStep * count;
            w += wStep * count;
            invW = 1.0D / w;
            // Perspective divide at the block end, clamped to the texel range.
            double endU = u * invW * maxU;
            double endV = v * invW * maxV;
            if (endU > maxU) {
                endU = maxU;
            }

            if (endV > maxV) {
                endV = maxV;
            }

            if (endU < 0.0D) {
                endU = 0.0D;
            }

            if (endV < 0.0D) {
                endV = 0.0D;
            }

            // 16.16 fixed-point step per pixel; e.g. moving 8 texels over 32 pixels gives 0.25 *
            // 65536 = 16384.
            int du = (int)((endU - texU) / count * 65536.0D);
            int dv = (int)((endV - texV) / count * 65536.0D);
            int fixedU = (int)(texU * 65536.0D);
            int fixedV = (int)(texV * 65536.0D);
            // Casting truncates toward zero; moving negative steps one more unit toward zero keeps
            // the stepped coordinate from passing below the clamped end, so the >> 16 index stays
            // non-negative.
            if (du < 0) {
                ++du;
            }

            if (dv < 0) {
                ++dv;
            }

            int alphaBits = alpha << 24;
            int pixel;
            int maskOffset;
            if (!bilinear) {
                if (mask != null) {
                    // The mask uses the same row stride, texWidth, as the texture, and it is read
                    // at the same truncated texel.
                    maskOffset = this.frameIndex * 24 * 24;

                    while(count-- > 0) {
                        int texIndex = (fixedV >> 16) * texWidth + (fixedU >> 16);
                        maskValue = mask[texIndex + maskOffset];
                        // Mask 0 skips the pixel, 255 writes the texel as it is, and any other
                        // value blends it over dest through blendPixel.
                        if (maskValue != 0) {
                            if (alphaOnly) {
                                // alphaOnly keeps dest's colour and replaces only its top byte.
                                dest[destIndex] = dest[destIndex] & 16777215 | alphaBits;
                            } else {
                                pixel = texture[texIndex + texOffset] & 16777215 | alphaBits;
                                if (maskValue != 255) {
                                    pixel = this.blendPixel(pixel, dest[destIndex], maskValue, alphaBits);
                                }

                                dest[destIndex] = pixel;
                            }
                        }

                        ++destIndex;
                        fixedU += du;
                        fixedV += dv;
                    }
                } else {
                    while(count-- > 0) {
                        // Unmasked nearest sampling rounds by adding 0.5 (32768) and copies the
                        // texel with its own alpha byte, ignoring alpha.
                        dest[destIndex++] = texture[((fixedV + 32768 >> 16) * texWidth + (fixedU + 32768 >> 16) + texOffset)];
                        fixedU += du;
                        fixedV += dv;
                    }
                }
            } else {
                maskOffset = this.frameIndex * 24 * 24;

                while(count-- > 0) {
                    int texIndex = (fixedV >> 16) * texWidth + (fixedU >> 16);
                    if (mask != null) {
                        // The mask is read at the rounded position, while the texels come from the
                        // truncated top-left corner.
                        int maskIndex = (fixedV + 32768 >> 16) * texWidth + (fixedU + 32768 >> 16);
                        maskValue = mask[maskIndex + maskOffset];
                        if (maskValue == 0) {
                            ++destIndex;
                            fixedU += du;
                            fixedV += dv;
                            continue;
                        }
                    }

                    if (alphaOnly) {
                        dest[destIndex] = dest[destIndex] & 16777215 | alphaBits;
                        ++destIndex;
                        fixedU += du;
                        fixedV += dv;
                    } else {
                        int srcIndex = texIndex + texOffset;
                        // The top eight bits of each fraction weight the four texels, and the
                        // weights always sum to 255*255 = 65025.
                        int fracU = fixedU & 0xffff;
                        fracU = fracU >> 8;
                        int fracV = fixedV & 0xffff;
                        fracV = fracV >> 8;
                        int w00 = (255 - fracU) * (255 - fracV);
                        int w10 = (255 - fracV) * fracU;
                        int w01 = (255 - fracU) * fracV;
                        int w11 = fracU * fracV;
                        int texel = texture[srcIndex];
                        int b00 = texel & 255;
                        int g00 = (texel & 0xff00) >> 8;
                        int r00 = (texel & 0xff0000) >> 16;
                        texel = texture[srcIndex + 1];
                        int b10 = texel & 255;
                        int g10 = (texel & 0xff00) >> 8;
                        int r10 = (texel & 0xff0000) >> 16;
                        texel = texture[srcIndex = srcIndex + texWidth];
                        int b01 = texel & 255;
                        int g01 = (texel & 0xff00) >> 8;
                        int r01 = (texel & 0xff0000) >> 16;
                        texel = texture[srcIndex + 1];
                        int b11 = texel & 255;
                        int g11 = (texel & 0xff00) >> 8;
                        int r11 = (texel & 0xff0000) >> 16;
                        // Each channel's weighted sum is taken from bits 16 to 23 and shifted into
                        // place; e.g. with both fractions 0, blue 200 gives 200*65025 >> 16 = 198.
                        int blended = (w00 * b00 + w10 * b10 + w01 * b01 + w11 * b11 & 0xff0000) >> 16 | (w00 * g00 + w10 * g10 + w01 * g01 + w11 * g11 & 0xff0000) >> 8 | w00 * r00 + w10 * r10 + w01 * r01 + w11 * r11 & 0xff0000 | alphaBits;
                        if (mask != null && maskValue != 255) {
                            blended = this.blendPixel(blended, dest[destIndex], maskValue, alphaBits);
                        }

                        dest[destIndex++] = blended;
                        fixedU += du;
                        fixedV += dv;
                    }
                }
            }

            // The next block starts from this block's clamped end.
            texU = endU;
            texV = endV;
        }

    }

    /**
     * One Sutherland-Hodgman pass: each edge previous-to-current keeps its inside end and adds the
     * crossing point when it enters or leaves the half-space. Returns the new count, and 0 for
     * empty input.
     */
    public final int clipPolygon(Vertex[] src, Vertex[] dst, int count, int plane) {
        if (count <= 0) {
            return 0;
        } else {
            // Scratch point that can be reused because appendVertex copies it into dst.
            Vertex intersection = new Vertex();
            int written = 0;
            Vertex previous = src[count - 1];

            for(int i = 0; i < count; ++i) {
                Vertex current = src[i];
                if (this.isInside(current, plane)) {
                    if (this.isInside(previous, plane)) {
                        written = this.appendVertex(current, dst, written);
                    } else {
                        this.clipAgainstPlane(previous, current, intersection, plane);
                        written = this.appendVertex(intersection, dst, written);
                        written = this.appendVertex(current, dst, written);
                    }
                } else if (this.isInside(previous, plane)) {
                    this.clipAgainstPlane(previous, current, intersection, plane);
                    written = this.appendVertex(intersection, dst, written);
                }

                previous = current;
            }

            return written;
        }
    }

    /**
     * render reads tmpVerts and tmpCount, so this or transformTemp must run before it.
     */
    public final void copyToTemp() {
        for(int i = 0; i < this.vertexCount; ++i) {
            this.tmpVerts[i].copyFrom(this.inVerts[i]);
        }

        this.tmpCount = this.vertexCount;
    }

    /**
     * Rotates by minus pitch then yaw, the inverse of the rotation render applies for the same
     * angles.
     */
    public final void transformTemp(double yawDeg, double pitchDeg) {
        for(int i = 0; i < this.vertexCount; ++i) {
            this.tmpVerts[i].copyFrom(this.inVerts[i]);
            this.tmpVerts[i].rotateX(-pitchDeg * 0.017453292519943295D);
            this.tmpVerts[i].rotateY(yawDeg * 0.017453292519943295D);
        }

        this.tmpCount = this.vertexCount;
    }

    /**
     * Copies into a preallocated slot and returns the next free index, so the list needs a slot at
     * index.
     */
    public final int appendVertex(Vertex vertex, Vertex[] list, int index) {
        list[index++].copyFrom(vertex);
        return index;
    }

    /**
     * Per channel computes (src*a + dst*(255-a)) >> 8 and sets the alpha byte from alphaBits; e.g.
     * a 128, src blue 200 and dst blue 0 give 25600 >> 8 = 100.
     */
    protected final int blendPixel(int src, int dst, int srcAlpha, int alphaBits) {
        int blue = (src & 255) * srcAlpha;
        int green = ((src & 0xff00) >> 8) * srcAlpha;
        int red = ((src & 0xff0000) >> 16) * srcAlpha;
        srcAlpha = 255 - srcAlpha;
        return ((dst & 255) * srcAlpha + blue & 0xff00) >> 8 | ((dst & 0xff00) >> 8) * srcAlpha + green & 0xff00 | (((dst & 0xff0000) >> 16) * srcAlpha + red & 0xff00) << 8 | alphaBits;
    }

    public final void fillPolygon(Vertex[] verts, int count, int[] texture, int texWidth, int texHeight, int[] screen, int screenWidth, int screenHeight, int[] mask, boolean bilinear, int alpha, boolean alphaOnly) {
        if (count <= 0) {
            return;
        } else {
            // Adds the closing edge from last to first, then each consecutive side.
            this.addEdge(verts[count - 1], verts[0]);

            for(int i = 0; i < count - 1; ++i) {
                this.addEdge(verts[i], verts[i + 1]);
            }

            Vector active = new Vector();

            int row;
            int insertAt;
            int parity;
            // Skips the rows above the first one that holds a new edge.
            for(row = 0; row < screenHeight && buckets[row].poolUsed == 0; ++row) {
            }

            active.removeAllElements();

            while(row < screenHeight) {
                if (buckets[row].poolUsed > 0) {
                    insertAt = 0;

                    // Bucket edges are already sorted by x, so insertAt carries over from one to
                    // the next and this merges them into the active list.
                    for(int i = 0; i < buckets[row].edges.size(); ++i) {
                        Edge edge = (Edge)buckets[row].edges.elementAt(i);
                        if (insertAt < active.size()) {
                            for(Edge other = (Edge)active.elementAt(insertAt); other.x < edge.x && ++insertAt < active.size(); ) {
                                other = (Edge)active.elementAt(insertAt);
                            }
                        }

                        active.insertElementAt(edge, insertAt);
                    }

                    // Emptying the bucket and resetting its pool lets the next polygon reuse it.
                    buckets[row].edges.removeAllElements();
                    buckets[row].poolUsed = 0;
                }

                parity = 0;

                // active edges are filled in pairs: left, right
                for(int i = 0; i < active.size(); ++i) {
                    // Edges 0-1, 2-3 and so on bound spans; an unpaired last edge draws nothing.
                    if ((parity & 1) == 0) {
                        Edge left = (Edge)active.elementAt(i);
                        if (i + 1 == active.size()) {
                            break;
                        }

                        Edge right = (Edge)active.elementAt(i + 1);
                        this.drawSpan(screen, screenWidth, row, texture, texWidth, texHeight, left, right, this.stepSize, mask, bilinear, alpha, alphaOnly);
                    }

                    ++parity;
                }

                ++row;

                // After the move to the next row, edges whose ceil(yEnd) equals that row are
                // retired, so each edge covers rows ceil(yStart) to ceil(yEnd)-1; the rest step by
                // one row. The loop runs backwards so removals don't shift indexes not yet
                // visited.
                for(int i = active.size() - 1; i >= 0; --i) {
                    if (Math.ceil(((Edge)active.elementAt(i)).yEnd) == row) {
                        active.removeElementAt(i);
                    } else {
                        Edge edge = (Edge)active.elementAt(i);
                        edge.x += edge.xStep;
                        edge.curU += edge.stepU;
                        edge.curV += edge.stepV;
                        edge.curW += edge.stepW;
                    }
                }
            }

            return;
        }
    }

    /**
     * Allocates rows+1 buckets on the first call only, and later calls keep that size. rows should
     * be at least screenHeight, because the lowest y maps to height-0.5, whose ceiling is height.
     */
    public static final void initBuckets(int rows) {
        if (buckets == null) {
            buckets = new EdgeBucket[rows + 1];

            for(int i = 0; i < rows + 1; ++i) {
                buckets[i] = new EdgeBucket();
            }

        }
    }
}
