package co.melnoria.components.imaging;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.stream.IntStream;

/**
 * Reprojects an equirectangular image through a 3x3 rotation matrix,
 * processing rows in parallel.
 */
public final class ImageReprojector {

    /**
     * Applies a rotation to an equirectangular image.
     *
     * @param src     Source image.
     * @param matrix  The 3x3 rotation matrix, row-major.
     * @param offset  Sub-pixel offset applied to the pixel coordinates.
     * @param viewAlongX Selects the axis convention used for the mapping.
     * @return The rotated BufferedImage.
     */
    public static BufferedImage reproject(BufferedImage src, double[] matrix, double offset, boolean viewAlongX) {
        final int width = src.getWidth();
        final int height = src.getHeight();

        // The output keeps the source dimensions, so source and destination share width and
        // height.
        BufferedImage converted = src;
        // Other image types are first drawn into a TYPE_INT_RGB copy, so the cast to DataBufferInt
        // below cannot fail. Any alpha from those types is lost.
        if (converted.getType() != BufferedImage.TYPE_INT_ARGB && converted.getType() != BufferedImage.TYPE_INT_RGB) {
            converted = new BufferedImage(converted.getWidth(), converted.getHeight(), BufferedImage.TYPE_INT_RGB);
            converted.getGraphics().drawImage(src, 0, 0, null);
        }
        
        // The pixel arrays are read and written directly, bypassing per-pixel getRGB/setRGB calls.
        final int[] s = ((DataBufferInt) converted.getRaster().getDataBuffer()).getData();
        final BufferedImage dst = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        final int[] d = ((DataBufferInt) dst.getRaster().getDataBuffer()).getData();
        
        final RowMapper mapper = new RowMapper(width, height, matrix, offset, viewAlongX);

        // Each row writes only its own slice [y*width, (y+1)*width) of d, so rows can run in
        // parallel. txs and tys are allocated per row because sharing them would race.
        IntStream.range(0, height).parallel().forEach(y -> {
            final double[] txs = new double[width];
            final double[] tys = new double[width];
            mapper.mapRow(y, txs, tys);

            final int base = y * width;
            for (int x = 0; x < width; x++) {
                d[base + x] = BicubicSampler.sampleBicubic(s, width, height, txs[x], tys[x]);
            }
        });

        return dst;
    }
}
