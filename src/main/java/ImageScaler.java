/**
 * Draws one frame of a strip whose frames are stacked by rows into an int buffer, fitted and
 * centred in a target area and optionally zoomed about a centre point. drawScaled works out the
 * frame's row range and the letterboxed destination rectangle, records it with setBounds, and
 * passes both rectangles to drawRows. drawRows samples with 16.16 fixed-point steps,
 * nearest-neighbour or bilinear when blending is set. advanceFrame moves frameIndex, stopping at
 * the ends or wrapping as isClamped decides. pixels, the source and target sizes and frameCount
 * must be set before drawing; every method is synchronized on the scaler.
 */
public class ImageScaler
{
      /**
       * Number of frames stacked in pixels; zero makes drawScaled return without drawing.
       */
      public int frameCount = 1;
      public int frameIndex = 0;
      public int frameOffset;
      public double angleStep;
      public double angle;
      private int offsetX;
      private int offsetY;
      private int drawRight;
      private int drawBottom;
      /**
       * Zoom last passed to drawScaled; exactly 1.0 selects the plain stretch path in drawRows.
       */
      private double scale;
      /**
       * Zoom centre in destination-rectangle coordinates; a negative value makes drawScaled use
       * the middle of the drawn area.
       */
      public int centerX;
      public int centerY;
      public int left;
      public int right;
      public int top;
      public int bottom;
      public int width;
      public int height;
      public int halfWidth;
      public int halfHeight;
      public boolean dirty = false;
      /**
       * Rows per frame, rounded; drawRows uses it as the source height on the zoomed path.
       */
      public int scaledHeight;
      public boolean blending;
      public int sourceWidth;
      public int sourceHeight;
      public int targetWidth;
      public int targetHeight;
      /**
       * Source strip, row-major; drawRows indexes it with the source rectangle width, which
       * drawScaled makes equal to sourceWidth.
       */
      public int[] pixels;

      /**
       * Copies the source rectangle into the destination rectangle of dest, whose rows are
       * destStride ints apart.
       */
      private final synchronized void drawRows(int[] dest, int destStride, int unusedOffset, int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0, int dstX1, int dstY1, int unusedFlag)
      {
            double scaleX = 1.0;
            double originX = 0.0;
            int srcWidth = srcX1 - srcX0;
            int scaledH = this.scaledHeight;
            int stepX = 0;
            int stepY;
            int srcY;
            // At scale 1.0 the source rectangle is simply stretched over the destination with
            // fixed steps.
            if (scale == 1.0)
            {
                  stepX = (srcX1 - srcX0 << 16) / (dstX1 - dstX0);
                  stepY = (srcY1 - srcY0 << 16) / (dstY1 - dstY0);
                  srcY = srcY0 << 16;
            }
            else 
            {
                  int destW = dstX1 - dstX0;
                  int destH = dstY1 - dstY0;
                  if (srcWidth != destW)
                  {
                        scaleX = (double)srcWidth / destW;
                  }
                  else 
                  {
                        scaleX = 1.0;
                  }
                  double ratioY;
                  if (scaledH != destH)
                  {
                        ratioY = (double)scaledH / destH;
                  }
                  else 
                  {
                        ratioY = 1.0;
                  }
                  double twoScale = 2.0 * scale;
                  // The zoomed window is destW/scale wide around centerX, so its left edge is
                  // centerX - destW/(2*scale).
                  originX = centerX - destW / twoScale;
                  double originYAdj = centerY - destH / twoScale;
                  double srcYOffset = ratioY * dstY0 / scale - originYAdj;
                  // 16.16 fixed-point step through the source rows
                  stepY = (int)(ratioY / scale * 65536.0);
                  // E.g. ratioY 1, scale 2, dstY0 0, destH 100, centerY 50: originYAdj is 25,
                  // srcYOffset -25 and stepY 32768, so rows start at srcY0+25 and advance half a
                  // row per output row, covering 25..75 around the centre.
                  srcY = stepY * dstY0 - (int)(srcYOffset * 65536.0) + (srcY0 << 16);
            }
            for (int y = dstY0; y < dstY1; y++)
            {
                  if (scale != 1.0)
                  {
                        int srcRow = srcY >> 16;
                        // Rows on the first or last row of the whole strip are skipped, leaving
                        // dest untouched there; this also keeps srcRow+1 below sourceHeight for
                        // the bilinear read.
                        if (srcRow <= 0 || srcRow >= sourceHeight - 1)
                        {
                              srcY += stepY;
                              continue;
                        }
                        int rowBase = srcRow * srcWidth;
                        double xOffset = scaleX * dstX0 / scale - originX;
                        // Same set-up as the vertical one; e.g. scaleX 1 and scale 2 give a step
                        // of 32768, half a column per output pixel.
                        stepX = (int)(scaleX / scale * 65536.0);
                        int srcX = stepX * dstX0 - (int)(xOffset * 65536.0);
                        int outIndex = y * destStride + dstX0;
                        if (!blending)
                        {
                              for (int x = dstX0; x < dstX1; x++)
                              {
                                    // Adding 32768 rounds to the nearest source column.
                                    int sx = srcX + 32768 >> 16;
                                    // Columns at either edge are skipped, leaving the pixel
                                    // under them.
                                    if (sx > 0.0 && sx < srcWidth - 1)
                                    {
                                          dest[outIndex] = pixels[rowBase + sx];
                                    }
                                    outIndex++;
                                    srcX += stepX;
                              }
                        }
                        else 
                        {
                              for (int x = dstX0; x < dstX1; x++)
                              {
                                    int sx = srcX + 32768 >> 16;
                                    if (sx > 0.0 && sx < srcWidth - 1)
                                    {
                                          // bilinear blend of the four neighbouring source pixels
                                          int idx = (srcY >> 16) * srcWidth + (srcX >> 16);
                                          int fx = (srcX & 65535) >> 8;
                                          int fy = (srcY & 65535) >> 8;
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
                                          int idx2 = idx + srcWidth;
                                          int p10 = pixels[idx2];
                                          int b10 = p10 & 255;
                                          int g10 = (p10 & 65280) >> 8;
                                          int r10 = (p10 & 16711680) >> 16;
                                          int p11 = pixels[idx2 + 1];
                                          dest[outIndex] = (w00 * b00 + w01 * b01 + w10 * b10 + w11 * (p11 & 255) & 16711680) >> 16 | (w00 * g00 + w01 * g01 + w10 * g10 + w11 * ((p11 & 65280) >> 8) & 16711680) >> 8 | w00 * r00 + w01 * r01 + w10 * r10 + w11 * ((p11 & 16711680) >> 16) & 16711680 | a00;
                                    }
                                    outIndex++;
                                    srcX += stepX;
                              }
                        }
                  }
                  else 
                  {
                        // Unzoomed path: truncated source position, with no rounding and no edge
                        // checks.
                        int srcXFixed = srcX0 << 16;
                        int outIndex = y * destStride + dstX0;
                        for (int x = dstX0; x < dstX1; x++)
                        {
                              dest[outIndex++] = pixels[(srcY >> 16) * srcWidth + (srcXFixed >> 16)];
                              srcXFixed += stepX;
                        }
                  }
                  srcY += stepY;
            }
      }

      /**
       * Releases the source strip; pixels must be set again before the next draw.
       */
      public final synchronized void clearPixels()
      {
            pixels = null;
      }

      /**
       * Records the destination rectangle and its half sizes. While zoomed with a centre already
       * set (centerX not negative), that centre is kept; otherwise it moves to the rectangle's
       * middle and dirty is cleared.
       */
      public final synchronized void setBounds(int left, int right, int top, int bottom)
      {
            this.left = left;
            this.right = right;
            this.top = top;
            this.bottom = bottom;
            width = right - left;
            height = bottom - top;
            halfWidth = width / 2;
            halfHeight = height / 2;
            if (centerX >= 0 && scale != 1.0)
            {
                  return;
          }
          dirty = false;
          centerX = halfWidth;
          centerY = halfHeight;
      }

      /**
       * True while angle is below 360, which makes advanceFrame stop at the first and last frame
       * instead of wrapping.
       */
      public final synchronized boolean isClamped()
      {
        if (angle < 360.0)
       {
           return true;
        }  
        return false;
     }

     /**
      * Draws frame frameIndex into dest, targetWidth ints per row. A frame is
      * sourceHeight/frameCount rows, rounded, e.g. 900 rows and 3 frames give 300, and frame 1
      * covers rows 300..600.
      */
     public final synchronized void drawScaled(int[] dest, double scale, int centerX, int centerY)
     {
           this.scale = scale;
            this.centerX = centerX;
            this.centerY = centerY;
            if (frameCount == 0)
            {
                  return;
            }
            double frameStep = (double)sourceHeight / frameCount;
            int scaled = (int)(frameStep + 0.5);
            scaledHeight = scaled;
            int sw = sourceWidth;
            // A frame that fits is centred at its own size; otherwise it is scaled to fill one
            // dimension and centred in the other.
            if (sw <= targetWidth && scaled <= targetHeight)
            {
                  offsetX = (targetWidth - sw) / 2;
                  offsetY = (targetHeight - scaled) / 2;
                  drawRight = offsetX + sw;
                  drawBottom = offsetY + scaled;
            }
            else if ((double)sw / scaled < (double)targetWidth / targetHeight)
            {
                  int fitW = (int)((double)targetHeight / scaled * sw + 0.5);
                  // At least one column, so drawRows never divides by a zero width.
                  if (fitW == 0)
                  {
                        fitW = 1;
                  }
                  offsetY = 0;
                  drawBottom = targetHeight;
                  offsetX = (targetWidth - fitW) / 2;
                  drawRight = offsetX + fitW;
            }
            else 
            {
                  // E.g. an 800x600 frame in a 400x400 target: 800/600 is not below 400/400, so
                  // fitH is 300, offsetY 50, and rows 50..350 are drawn.
                  int fitH = (int)((double)targetWidth / sw * scaled + 0.5);
                  if (fitH == 0)
                  {
                        fitH = 1;
                  }
                  offsetX = 0;
                  drawRight = targetWidth;
                  offsetY = (targetHeight - fitH) / 2;
                  drawBottom = offsetY + fitH;
            }
           int drawW = drawRight - offsetX;
            int drawH = drawBottom - offsetY;
            // Without a valid zoom centre, or at scale 1, the centre becomes the middle of the
            // drawn area.
            if (this.centerX < 0 || this.centerY < 0 || this.scale == 1.0)
            {
                  this.centerX = drawW / 2;
                  this.centerY = drawH / 2;
            }
           setBounds(offsetX, drawRight, offsetY, drawBottom);
            // The source rectangle is the full width over this frame's rows.
            drawRows(dest, targetWidth, targetHeight, 0, (int)(frameStep * frameIndex + 0.5), sourceWidth, (int)(frameStep * (frameIndex + 1) + 0.5), offsetX, offsetY, drawRight, drawBottom, 0);
      }

      /**
       * Steps frameIndex forward when direction is 1, otherwise backward. In clamped mode it stops
       * on the last or first frame and returns true on reaching it; otherwise it wraps and returns
       * false. E.g. frameCount 5, index 4, forward: clamped gives 4 and true, wrapping gives 0 and
       * false.
       */
      public final synchronized boolean advanceFrame(int direction)
      {
            if (direction == 1)
            {
                  frameIndex++;
                  if (isClamped())
                  {
                        if (frameIndex >= frameCount)
                        {
                             frameIndex = frameCount - 1;
                              return true;
                        }
                  }
                  else if (frameIndex >= frameCount)
                  {
                        frameIndex = 0;
                  }
            }
            else 
            {
                frameIndex--;
                if (isClamped())
                {
                       if (frameIndex < 0)
                      {
                          frameIndex = 0;
                         return true;
                      }
                }
                else if (frameIndex < 0)
                {
                     frameIndex = frameCount - 1;
                }
             }
            return false;
     }
}
