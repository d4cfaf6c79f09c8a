/**
 * Renders a view of a cylindrical panorama into an int pixel buffer, sampling the source in 16.16
 * fixed point. setImage derives the cylinder radius and pitch limits from the image and allocates
 * two edge tables. render then wraps the yaw, clamps zoom and pitch, and fills the upper and lower
 * edge tables through buildEdgeTable. It hands them to drawSlices, which walks each output column
 * from its lower edge point up to its upper one. computeArc must run whenever horizontalFov
 * changes, because buildEdgeTable reads the verticalFov it sets. Every method here is synchronized
 * on the renderer, so the shared tables and view fields are not rebuilt by another thread while a
 * frame is drawn through them.
 */
public class CylinderRenderer extends Projection
{
         /**
          * Set by computeArc to maxPitch minus half of verticalFov, in degrees.
          */
         public double startAngle;
         /**
          * Horizontal span of the whole panorama, stored in radians after setImage converts it
          * from degrees.
          */
         public double baseAngle;
          /**
           * Cylinder radius in source pixels per radian, so an arc of a radians covers a*radius
           * source columns.
           */
          public double radius;
          /**
           * Upper edge of the view: one (x, y) 16.16 fixed-point source pair per output column,
           * built by render with the top tilt.
           */
          public int[] leftEdges;
          /**
           * Lower edge of the view, same layout as leftEdges, built with the bottom tilt;
           * drawSlices starts each column here.
           */
          public int[] rightEdges;

          /**
           * Fills dest one column at a time, interpolating linearly from the lower edge point to
           * the upper one and writing from the bottom row upward, with every x shifted by the yaw
           * offset. offset is in spanX units, e.g. offset 90 with spanX 360 and maxX 4000 shifts
           * by 1000 columns (65536000 in fixed point).
           */
          public final synchronized void drawSlices(int[] dest, double offset)
          {
                int shift = (int)(offset / spanX * maxX * 65536.0);
                 int wrapMax = maxX - 1 << 16;
                 // Panorama width in fixed point; x values are brought back under it to wrap
                 // across the seam.
                 int wrapLimit = maxX << 16;
                for (int slice = 0; slice < viewWidth; slice++)
               {
                      int rightX0 = rightEdges[slice * 2];
                      int rightY0 = rightEdges[slice * 2 + 1];
                      int leftX0 = leftEdges[slice * 2];
                      int leftY0 = leftEdges[slice * 2 + 1];
                     int x0 = shift + rightX0;
                     int x1 = shift + leftX0;
                    // Pulls both column ends back by whole panorama widths until neither is past
                    // the right edge, keeping their difference.
                    for (; x0 > wrapLimit || x1 > wrapLimit; x0 -= wrapLimit, x1 -= wrapLimit)
                   { }
                    // Integer division drops a remainder, so the start points below are moved by
                    // it and the walk lands exactly on the upper point after viewHeight steps.
                    // E.g. x0 0, x1 10, viewHeight 4: xStep 2, xCur starts at 2 and ends at 10.
                    int xStep = (x1 - x0) / viewHeight;
                      int yStep = (leftY0 - rightY0) / viewHeight;
                      int yCur = rightY0 + (leftY0 - (rightY0 + yStep * viewHeight));
                    int xCur = x0 + (x1 - (x0 + xStep * viewHeight));
                      // Bottom row of this column; each sample moves up one row by subtracting
                      // viewWidth.
                      int outIdx = slice + (viewHeight - 1) * viewWidth;
                     // the column crosses the panorama seam: draw the part left of it first
                     if (x1 < 0)
                   {
                           // Samples while x is non-negative, then moves x one panorama width
                           // right so the rest of the column reads from the image's right end.
                           while (xCur >= 0)
                          {
                                if (!bilinear)
                               {
                                       dest[outIdx] = pixels[(yCur >> 16) * imageWidth + (xCur >> 16)];
                                }
                               else 
                                {
                                    dest[outIdx] = sampleBilinear(xCur, yCur);
                                }
                                xCur += xStep;
                               yCur += yStep;
                                outIdx -= viewWidth;
                          }
                      xCur += wrapLimit;
                        }
                      // A column starting left of zero is sampled one panorama width to the right
                      // while that stays below the right edge, then mapped back.
                      if (xCur < 0)
                        {
                           int xWrap = xCur + wrapLimit;
                         while (xWrap < wrapLimit - 1)
                           {
                              if (!bilinear)
                                {
                                     dest[outIdx] = pixels[(yCur >> 16) * imageWidth + (xWrap >> 16)];
                               }
                             else 
                              {
                                  dest[outIdx] = sampleBilinear(xWrap, yCur);
                             }
                              xWrap += xStep;
                                yCur += yStep;
                              outIdx -= viewWidth;
                          }
                          xCur = xWrap - wrapLimit;
                      }
                       // The remaining samples are in range; the loop is bounded by y, which falls
                       // toward leftY0 because a larger tilt gives a smaller row.
                       if (!bilinear)
                      {
                             while (yCur > leftY0)
                            {
                                  dest[outIdx] = pixels[(yCur >> 16) * imageWidth + (xCur >> 16)];
                                 xCur += xStep;
                               yCur += yStep;
                                 outIdx -= viewWidth;
                           }
                       }
                      else 
                     {
                           // Same blend as sampleBilinear, written inline.
                           while (yCur > leftY0)
                           {
                                  int idx = (yCur >> 16) * imageWidth + (xCur >> 16);
                                 int fx = (xCur & 65535) >> 8;
                                  int fy = (yCur & 65535) >> 8;
                                 int w00 = (255 - fx) * (255 - fy);
                                 int w01 = (255 - fy) * fx;
                                 int w10 = (255 - fx) * fy;
                                  int w11 = fx * fy;
                                int p00 = pixels[idx];
                                int b00 = p00 & 255;
                                  int g00 = (p00 & 65280) >> 8;
                                  int r00 = (p00 & 16711680) >> 16;
                                 int a00 = p00 & (-16777216);
                                  int p01 = pixels[idx + 1];
                                 int b01 = p01 & 255;
                                int g01 = (p01 & 65280) >> 8;
                                 int r01 = (p01 & 16711680) >> 16;
                                 int idx2 = idx + imageWidth;
                               int p10 = pixels[idx2];
                                  int b10 = p10 & 255;
                                  int g10 = (p10 & 65280) >> 8;
                                 int r10 = (p10 & 16711680) >> 16;
                                 int p11 = pixels[idx2 + 1];
                                 dest[outIdx] = (w00 * b00 + w01 * b01 + w10 * b10 + w11 * (p11 & 255) & 16711680) >> 16 | (w00 * g00 + w01 * g01 + w10 * g10 + w11 * ((p11 & 65280) >> 8) & 16711680) >> 8 | w00 * r00 + w01 * r01 + w10 * r10 + w11 * ((p11 & 16711680) >> 16) & 16711680 | a00;
                                 xCur += xStep;
                                 yCur += yStep;
                                 outIdx -= viewWidth;
                             }
                          }
                    }
          }

          /**
           * Recomputes verticalFov from horizontalFov, capped at maxPitch, and startAngle from it.
           * Returns 1 and changes nothing when the view has no size or horizontalFov is not
           * positive, otherwise 0.
           */
          public final synchronized int computeArc()
          {
              if (viewHeight == 0 || viewWidth == 0 || horizontalFov <= 0.0)
              {
                      return 1;
                   }
                 verticalFov = computeVerticalFov(horizontalFov);
              if (verticalFov > maxPitch)
                {
                       verticalFov = maxPitch;
                  }
                startAngle = maxPitch - verticalFov / 2.0;
                 return 0;
         }

          /**
           * Fills edges with the source point seen by each output column along one line of the
           * view tilted by tilt degrees. Column rays are spaced step apart on a flat plane and
           * turned into angles with atan2; x is that angle times the radius, and y is the middle
           * image row minus the ray's height on the cylinder. edges must hold 2*viewWidth ints.
           */
          public final synchronized void buildEdgeTable(double tilt, int[] edges)
          {
                double tan = Math.tan(tilt * Math.PI / 180.0);
                 int fullY = maxY << 16;
                int halfY = fullY / 2;
               // Radius scaled by cos(tilt)/cos(verticalFov/2); at pitch zero both tables have
               // tilt plus or minus verticalFov/2, so this equals radius exactly.
               double dist = radius / Math.cos(verticalFov / 2.0 * Math.PI / 180.0) * Math.cos(tilt * Math.PI / 180.0);
                 double step = Math.tan(horizontalFov / 2.0 * Math.PI / 180.0) * radius * 2.0 / viewWidth;
               int radiusFixed = (int)(radius * 65536.0);
                // Starts at the centre column's pair; only the right half is computed here, and
                // the left half is mirrored afterwards.
                int idx = viewWidth / 2 * 2;
                int halfCount;
              double angle;
                 // Even widths have no column on the centre line, so the first ray sits half a
                 // step off it; odd widths put the middle column at angle zero and compute one
                 // extra pair.
                 if ((viewWidth & 1) == 0)
                 {
                       halfCount = viewWidth / 2;
                     angle = step / 2.0;
                }
              else 
               {
                     halfCount = viewWidth / 2 + 1;
                   angle = 0.0;
                }
              for (int k = 0; k < halfCount; k++)
                {
                        double atan2 = Math.atan2(angle, dist);
                       angle += step;
                        // Arc length along the cylinder in fixed point, i.e. the source column
                        // offset from the view centre.
                        edges[idx++] = (int)(atan2 * radiusFixed);
                       edges[idx++] = fullY - ((int)(radiusFixed * Math.cos(atan2) * tan) + halfY);
                  }
           // the left half mirrors the right half
           int mirror = 0;
                // For viewWidth 5 the loop above filled columns 2, 3 and 4; here column 0 copies
                // column 4 and column 1 copies column 3, x negated and y kept.
                int back = (viewWidth - 1) * 2;
               int half = viewWidth / 2;
             for (int m = 0; m < half; m++)
            {
                    edges[mirror++] = -edges[back];
                   edges[mirror++] = edges[back + 1];
                   back -= 2;
              }
          }

          /**
           * Draws one frame for a yaw angle, a pitch and a zoom that is the horizontal field of
           * view in degrees. Returns 3 if the view or the edge tables are not set up, otherwise 0.
           */
          public final synchronized int render(int[] dest, double angle, double pitch, double zoom)
          {
              if (viewWidth == 0 || viewHeight == 0 || leftEdges == null || rightEdges == null)
               {
                        return 3;
                  }
                 // Wraps yaw into 0..spanX, e.g. -30 with spanX 360 becomes 330.
                 for (; angle < 0.0; angle += spanX) { }
                 for (; angle > spanX; angle -= spanX) { }
                  // Zoom is clamped to 1..fov; if fov were below 1, the lower bound wins because
                  // it is applied second.
                  if (zoom > fov)
                  {
                      zoom = fov;
                  }
                if (zoom < 1.0)
                    {
                        zoom = 1.0;
              }
                  // Only a changed field of view recomputes verticalFov.
                  if (horizontalFov != zoom)
                 {
                        horizontalFov = zoom;
                      computeArc();
                  }
            // Pitch is clamped symmetrically to the limit findMaxPitchForFov gives for the current
            // field of view.
            double limit = findMaxPitchForFov();
               if (pitch > limit)
                {
                        pitch = limit;
                  }
              else if (pitch < -limit)
                  {
                     pitch = -limit;
                }
                // drawSlices walks from the rightEdges points up to the leftEdges points, so the
                // upper tilt must go into leftEdges for its loop bound to hold.
                buildEdgeTable(pitch + verticalFov / 2.0, leftEdges);
                 buildEdgeTable(pitch - verticalFov / 2.0, rightEdges);
               drawSlices(dest, angle);
              return 0;
      }

     /**
      * Blends the four source pixels around (x, y), both 16.16 fixed point, with 8-bit fraction
      * weights. It reads one pixel right and one row down, so x>>16 must be below imageWidth-1 and
      * the next row must exist.
      */
     public final synchronized int sampleBilinear(int x, int y)
         {
               int index = (y >> 16) * imageWidth + (x >> 16);
                int fx = (x & 65535) >> 8;
              int fy = (y & 65535) >> 8;
              int w00 = (255 - fx) * (255 - fy);
               int w01 = (255 - fy) * fx;
              int w10 = (255 - fx) * fy;
                int w11 = fx * fy;
             int p00 = pixels[index];
                int b00 = p00 & 255;
                 int g00 = (p00 & 65280) >> 8;
               int r00 = (p00 & 16711680) >> 16;
                 int a00 = p00 & (-16777216);
                int p01 = pixels[index + 1];
                int b01 = p01 & 255;
                int g01 = (p01 & 65280) >> 8;
               int r01 = (p01 & 16711680) >> 16;
                int idx2 = index + imageWidth;
               int p10 = pixels[idx2];
                 int b10 = p10 & 255;
               int g10 = (p10 & 65280) >> 8;
               int r10 = (p10 & 16711680) >> 16;
                int p11 = pixels[idx2 + 1];
              // The weights total 255*255 = 65025; masking bits 16-23 of each sum puts blue in
              // bits 0-7, green in 8-15 and red in 16-23, while alpha comes from the top-left
              // pixel alone. E.g. fx = fy = 0 and blue 200: 200*65025 = 13005000, whose bits 16-23
              // give 198.
              return (w00 * b00 + w01 * b01 + w10 * b10 + w11 * (p11 & 255) & 16711680) >> 16 | (w00 * g00 + w01 * g01 + w10 * g10 + w11 * ((p11 & 65280) >> 8) & 16711680) >> 8 | w00 * r00 + w01 * r01 + w10 * r10 + w11 * ((p11 & 16711680) >> 16) & 16711680 | a00;
         }

          /**
           * Pitch limits are symmetric about the horizon.
           */
          public final synchronized double findMinPitch(double angle)
         {
              return -findMaxPitch(angle);
          }

          /**
           * Passes the image to the parent, then sets up the cylinder: baseAngle is the panorama's
           * horizontal span in degrees, e.g. maxX 3600 over 360 degrees gives a radius of about
           * 573 pixels per radian. The field of view starts at its 179-degree maximum, and each
           * edge table gets two ints per output column.
           */
          public final synchronized int setImage(int[] pixels, int width, int height, int outWidth, int outHeight, double baseAngle, double lowPitch, double highPitch)
           {
             super.setImage(pixels, width, height, outWidth, outHeight, baseAngle, lowPitch, highPitch);
               this.baseAngle = baseAngle * Math.PI / 180.0;
              fov = 179.0;
              maxFov = 179.0;
              horizontalFov = fov;
             radius = maxX / this.baseAngle;
             // Pitch of the top image row: half the image height over the radius, taken as an
             // angle.
             maxPitch = toDegrees(Math.atan(maxY / 2.0 / radius));
             minPitch = -maxPitch;
              computeArc();
                leftEdges = new int[viewWidth * 2];
             if (leftEdges == null)
               {
                   return 2;
               }
              else 
              {
                  rightEdges = new int[viewWidth * 2];
                      return rightEdges == null ? 2 : 0;
              }
         }
}
