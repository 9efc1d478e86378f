package co.melnoria.components.imaging;

/**
 * Bicubic sampling using the Catmull-Rom cubic convolution kernel.
 *
 * Samples a 4x4 grid of surrounding pixels and computes a weighted
 * sum based on the cubic kernel.
 */
public final class BicubicSampler {

    /**
     * Samples a pixel value using bicubic interpolation.
     *
     * @param s   Source image pixel data.
     * @param w   Source image width.
     * @param h   Source image height.
     * @param srcX Floating point source X coordinate.
     * @param srcY Floating point source Y coordinate.
     * @return The interpolated RGB pixel value.
     */
    static int sampleBicubic(final int[] s, int w, int h, double srcX, double srcY) {
        // Double % keeps the sign of the dividend, so w is added and the remainder taken again.
        // For example, -1.5 with w = 100 becomes 98.5.
        srcX = (srcX % w + w) % w; // wrap X for spherical panorama
        // Subtracting 0.001 keeps floor(srcY) at most h - 1.
        srcY = Math.max(0, Math.min(h - 0.001, srcY)); // clamp Y

        final int x0 = (int) Math.floor(srcX);
        final int y0 = (int) Math.floor(srcY);
        final double fx = srcX - x0;
        final double fy = srcY - y0;

        double rS = 0, gS = 0, bS = 0;

        final double[] wx = cubicWeights(fx);
        final double[] wy = cubicWeights(fy);

        for (int dy = -1; dy <= 2; dy++) {
            // Rows are clamped at the top and bottom edges while columns wrap, matching a panorama
            // that wraps horizontally only.
            final int py = Math.max(0, Math.min(h - 1, y0 + dy));
            final double weightY = wy[dy + 1];
            // At fy = 0 the weights are [0, 1, 0, 0], so three of the four rows are skipped.
            if (weightY == 0) continue;

            double rLine = 0, gLine = 0, bLine = 0;
            for (int dx = -1; dx <= 2; dx++) {
                // Java's int % can return a negative value; x0 = 0 with dx = -1 gives -1, which
                // becomes w - 1.
                final int px = (x0 + dx) % w;
                final int actualPx = px < 0 ? px + w : px;
                final int color = s[py * w + actualPx];
                final double weightX = wx[dx + 1];
                
                // Only the RGB channels are read. Alpha bits are ignored and the result carries
                // none.
                rLine += weightX * ((color >> 16) & 0xFF);
                gLine += weightX * ((color >> 8) & 0xFF);
                bLine += weightX * (color & 0xFF);
            }
            rS += weightY * rLine;
            gS += weightY * gLine;
            bS += weightY * bLine;
        }

        // Catmull-Rom weights can be negative, so sums can overshoot 0..255 near sharp edges. They
        // are clamped here.
        return (clampByte((int) Math.round(rS)) << 16)
             | (clampByte((int) Math.round(gS)) << 8)
             | (clampByte((int) Math.round(bS)));
    }

    /**
     * Calculates the weights for the Catmull-Rom cubic kernel.
     */
    private static double[] cubicWeights(double t) {
        double t2 = t * t;
        double t3 = t2 * t;
        double[] w = new double[4];
        // The weights sum to 1 for any t. For example, t = 0.5 gives [-0.0625, 0.5625, 0.5625,
        // -0.0625].
        w[0] = -0.5 * t3 + 1.0 * t2 - 0.5 * t;
        w[1] = 1.5 * t3 - 2.5 * t2 + 1.0;
        w[2] = -1.5 * t3 + 2.0 * t2 + 0.5 * t;
        w[3] = 0.5 * t3 - 0.5 * t2;
        return w;
    }

    private static int clampByte(int v) {
        if (v < 0) return 0;
        if (v > 255) return 255;
        return v;
    }
}
