/**
 * Reversibly remaps the colour channels of an ARGB array in place and skips fully transparent
 * pixels. The swapped flag makes a repeated applySwap or revertSwap do nothing.
 */
public class ChannelSwapper {
    public boolean swapped = false;

    // For pixels with a non-zero alpha byte: new red = old blue, new blue = 255 - old red.
    public final synchronized void applySwap(int[] pixels, int width, int height) {
        if (!this.swapped) {
            int count = width * height;

            for(int i = 0; i < count; ++i) {
                int pixel = pixels[i];
                if ((pixel & 0xff000000) != 0) {
                    pixels[i] = (pixel & 255) << 16 | ((pixel & 0xff00) >> 8) << 8 | 255 - ((pixel & 0xff0000) >> 16) | pixel & 0xff000000;
                }
            }

            this.swapped = true;
        }
    }

    public final synchronized void revertSwap(int[] pixels, int width, int height) {
        if (this.swapped) {
            int count = width * height;

            for(int i = 0; i < count; ++i) {
                int pixel = pixels[i];
                if ((pixel & 0xff000000) != 0) {
                    // Shift binds more loosely than minus, so red becomes 255 minus the current
                    // blue; e.g. red 40, blue 90 swaps to red 90, blue 215 and reverts to 40, 90.
                    pixels[i] = 255 - (pixel & 255) << 16 | ((pixel & 0xff00) >> 8) << 8 | (pixel & 0xff0000) >> 16 | pixel & 0xff000000;
                }
            }

            this.swapped = false;
        }
    }

    public final synchronized void flush() {
    }
}
