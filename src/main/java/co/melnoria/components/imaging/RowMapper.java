package co.melnoria.components.imaging;

/**
 * Computes and interpolates the mapping for a single row of the equirectangular
 * reprojection.
 *
 * Uses an adaptive chunked mapping approach to avoid the per-pixel
 * latitude/longitude calculations and wrapNear corrections whenever possible. If
 * the center of a chunk is determined to be linear within a tolerance, the
 * entire chunk is interpolated linearly.
 */
final class RowMapper {

        /**
         * A chunk spans at most 16 output pixels. The tolerance is measured in source pixels.
         */
        private static final int MAX_CHUNK_SIZE = 16;
        private static final double LINEAR_TOLERANCE = 0.01;

        private final int width;
        private final int height;
        private final double[] matrix;
        private final double offset;
        private final boolean viewAlongX;

        private final double[] cosTable;
        private final double[] sinTable;

        /**
         * Constructs a RowMapper and precomputes longitude trigonometry tables.
         *
         * @param width   Width of the output image.
         * @param height  Height of the output image.
         * @param matrix  The 3x3 rotation matrix.
         * @param offset  The sub-pixel offset.
         * @param viewAlongX Selects the axis convention used for the mapping.
         */
        RowMapper(int width, int height, final double[] matrix, double offset, boolean viewAlongX) {
                this.width = width;
                this.height = height;
                // The matrix is cloned so that later changes to the caller's array cannot alter
                // this mapper.
                this.matrix = matrix.clone();
                this.offset = offset;
                this.viewAlongX = viewAlongX;
                // The tables hold width + 1 entries because mapRow looks up x + chunkSize, which
                // equals width for the last chunk.
                this.cosTable = new double[width + 1];
                this.sinTable = new double[width + 1];

                for (int x = 0; x <= width; x++) {
                        // Longitude falls from left to right. With offset 0, x = 0 gives pi, x =
                        // width/2 gives 0, and x = width gives -pi.
                        final double lon = (width / 2.0 - (x + offset)) * 2.0 * Math.PI / width;
                        this.cosTable[x] = Math.cos(lon);
                        this.sinTable[x] = Math.sin(lon);
                }
        }

        /**
         * Maps a full row of equirectangular coordinates to source image coordinates.
         *
         * @param y  The row index.
         * @param xs Output array for X coordinates.
         * @param ys Output array for Y coordinates.
         */
        final void mapRow(int y, final double[] xs, final double[] ys) {
                // Latitude runs from pi/2 at the top edge to -pi/2 at y + offset = height.
                final double lat = (height / 2.0 - (y + offset)) * Math.PI / height;
                final double cosLat = Math.cos(lat);
                final double sinLat = Math.sin(lat);

                final double[] xStart = new double[2];
                final double[] xEnd = new double[2];
                final double[] xMid = new double[2];

                mapPixel(0, cosLat, sinLat, xStart);
                int x = 0;
                while (x < width) {
                        final int remaining = width - x;
                        final int chunkSize = Math.min(MAX_CHUNK_SIZE, remaining);

                        mapPixel(x + chunkSize, cosLat, sinLat, xEnd);
                        
                        // The chunk end is shifted to within half a width of the start, so
                        // interpolation does not sweep across the seam. For example, with width
                        // 1000, a start of 995 and an end of 3 give 1003.
                        double wrappedEnd0 = wrapNear(xEnd[0], xStart[0]);

                        boolean isLinear = false;
                        // Single-pixel chunks are always mapped exactly.
                        if (chunkSize > 1) {
                                final int midX = x + (chunkSize / 2);
                                // Integer division keeps frac consistent with midX. A chunk of 16
                                // gives 8/16 = 0.5, and a chunk of 5 gives 2/5 = 0.4.
                                final double frac = (double) (chunkSize / 2) / chunkSize;
                                
                                mapPixel(midX, cosLat, sinLat, xMid);
                                final double expX = xStart[0] + frac * (wrappedEnd0 - xStart[0]);
                                final double expY = xStart[1] + frac * (xEnd[1] - xStart[1]);
                                // Linearity is checked at the midpoint only, on both axes.
                                isLinear = Math.abs(wrapNear(xMid[0], xStart[0]) - expX) <= LINEAR_TOLERANCE
                                                && Math.abs(xMid[1] - expY) <= LINEAR_TOLERANCE;
                        }

                        for (int i = x; i < x + chunkSize; i++) {
                                if (isLinear) {
                                        final double frac = (double) (i - x) / chunkSize;
                                        // Interpolated X may fall outside [0, width).
                                        // BicubicSampler wraps it.
                                        xs[i] = xStart[0] + frac * (wrappedEnd0 - xStart[0]);
                                        ys[i] = xStart[1] + frac * (xEnd[1] - xStart[1]);
                                } else {
                                        // xMid is reused as scratch for the exact per-pixel
                                        // mapping.
                                        mapPixel(i, cosLat, sinLat, xMid);
                                        xs[i] = xMid[0];
                                        ys[i] = xMid[1];
                                }
                        }
                        
                        // The raw, unwrapped end becomes the next start, so wrap shifts never
                        // accumulate across chunks.
                        xStart[0] = xEnd[0];
                        xStart[1] = xEnd[1];
                        x += chunkSize;
                }
        }

        private void mapPixel(int x, double cosLat, double sinLat, final double[] result) {
                final double cosLon = cosTable[x];
                final double sinLon = sinTable[x];

                final double x3D = viewAlongX ? (cosLat * cosLon) : (-cosLat * sinLon);
                final double y3D = viewAlongX ? (cosLat * sinLon) : ( cosLat * cosLon);
                final double z3D = sinLat;

                // This multiplies the row-major matrix by the column vector.
                final double x1 = matrix[0] * x3D + matrix[1] * y3D + matrix[2] * z3D;
                final double y1 = matrix[3] * x3D + matrix[4] * y3D + matrix[5] * z3D;
                final double z1 = matrix[6] * x3D + matrix[7] * y3D + matrix[8] * z3D;

                final double outLon = viewAlongX ? Math.atan2(y1, x1) : Math.atan2(-x1, y1);
                // Clamped because rounding can push z1 just past ±1, where asin returns NaN.
                final double outLat = Math.asin(Math.max(-1.0, Math.min(1.0, z1)));

                // Example with width 4096 and offset 0: outLon pi/2 maps to 2048 - 1024 = 1024,
                // and outLon pi maps to 0.
                result[0] = (width / 2.0) - (outLon * width / (2.0 * Math.PI)) - offset;
                result[1] = (height / 2.0) - (outLat * height / Math.PI) - offset;
        }

        /**
         * Shifts x by whole widths until it lies within half a width of target.
         */
        private double wrapNear(double x, double target) {
                double res = x;
                while (res - target > width / 2.0) {
                        res -= width;
                }
                while (res - target < -width / 2.0) {
                        res += width;
                }
                return res;
        }
}
