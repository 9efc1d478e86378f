package co.melnoria.e57scan;

import co.melnoria.geometry.hit.HitSelector;

import java.nio.file.Path;
import java.util.Locale;

/**
 * Model built from an E57 file with a single point cloud without grid but
 * with normals, and a spherical {@code Image2D} with a pose that covers the
 * whole sphere.
 * <p>
 * The points are given, in the file's frame, to a {@link PlaneVisitor}
 * together with their normals.
 */
public final class ScanModel implements PlaneSource {
    /** E57 file the model is built from. */
    public final Path path;

    private int counter = 0;

    /** Point cloud read by {@link #accept}. */
    public final org.zalvorio.model.Data3D scan;

    /** Index of the spherical {@code Image2D} in the file. */
    public final int imageIndex;

    /** Descriptor of the spherical image. */
    public final org.zalvorio.model.Image2D image;

    /** Up axis: X when the file mentions "navvis", Y otherwise. */
    public final Axis viewAxis;

    /** Point sink of the next scan pass. */
    private HitSelector pointSink;

    /** Progress listener invoked during the passes, may be absent. */
    private ProgressListener listener;

    /** File extensions removed from the image names. */
    private static final String[] IMAGE_EXTENSIONS = { ".jpg", ".jpeg", ".png" };

    /** Constructor. */
    private ScanModel(Path path, org.zalvorio.model.Data3D scan, int imageIndex,
            org.zalvorio.model.Image2D image, Axis viewAxis) {
        this.path = path;
        this.scan = scan;
        this.imageIndex = imageIndex;
        this.image = image;
        this.viewAxis = viewAxis;
    }

    /**
     * Opens {@code path} and checks that its point cloud and the
     * {@code Image2D} {@code scanIndex} can be used by this model. Only the
     * headers are read, no point is loaded.
     *
     * @throws VpzFormatException if the file cannot be used.
     */
    public static ScanModel open(Path path, int scanIndex) {
        org.zalvorio.model.E57File file = new org.zalvorio.model.E57File(path.toString(), 0);
        try {
            String unsupported = checkSupported(file, scanIndex);
            if (unsupported != null)
                throw new VpzFormatException(unsupported);

            // checkSupported allows exactly one point cloud, so cloud 0 is read, and scanIndex is
            // used as the image index.
            return new ScanModel(path, file.getData3D(0), scanIndex,
                    file.getImage2D(scanIndex), detectViewAxis(file));
        } finally {
            file.close();
        }
    }

    /**
     * Reason why the E57 file cannot be used (number of point clouds, grid,
     * missing normals, unsuitable image), otherwise {@code null}.
     */
    static String checkSupported(org.zalvorio.model.E57File f, int imageIndex) {
        long clouds = f.getData3DCount();
        // Zero point clouds are rejected just like several.
        if (clouds != 1)
            return "E57 without grid with " + clouds + " point clouds: "
                    + "only one is handled";
        org.zalvorio.model.Data3D scan = f.getData3D(0);
        // A grid is recognised only when both index fields exist.
        if (scan.pointFormat.hasRowIndex
                && scan.pointFormat.hasColumnIndex)
            return "the point cloud has a grid: use model GRID_TABLES_V1";
        if (!scan.pointFormat.hasNormalX
                || !scan.pointFormat.hasNormalY
                || !scan.pointFormat.hasNormalZ)
            return "point cloud without normals (nor:normalX/Y/Z): model RANGE_MAP_V1 cannot be built";

        // The index is checked here, before f.getImage2D(imageIndex) is called.
        if (imageIndex < 0 || imageIndex >= f.getImage2DCount())
            return "Image2D " + imageIndex + " does not exist ("
                    + f.getImage2DCount() + " Image2D in the file)";

        org.zalvorio.model.Image2D image = f.getImage2D(imageIndex);
        int width = image.sphericalRepresentation.imageWidth;
        int height = image.sphericalRepresentation.imageHeight;
        // A width of zero or less means the image has no spherical representation.
        if (width <= 0)
            return "Image2D " + imageIndex + " is not a spherical image";

        if (!f.getImages2D().getChild(imageIndex).castTo(org.zalvorio.tree.StructureNode.class)
                .acceptsChild("pose"))
            return "spherical Image2D " + imageIndex + " has no pose";

        // the pixel sizes must span 2π horizontally and π vertically
        if (Math.abs(image.sphericalRepresentation.pixelWidth * width - 2 * Math.PI) > 1e-6
                || Math.abs(image.sphericalRepresentation.pixelHeight * height - Math.PI) > 1e-6)
            return "the spherical image does not cover the whole sphere "
                    + "(pixelWidth * W != 2pi or pixelHeight * H != pi): "
                    + "view model 2 cannot be used";

        return null;
    }

    /** Name of the image, without a .jpg, .jpeg or .png extension. */
    public static String stripImageExtension(org.zalvorio.model.Image2D image) {
        // A null name is treated as empty.
        String name = image.name == null ? "" : image.name;
        String lowerCase = name.toLowerCase(Locale.ROOT);
        for (String extension : IMAGE_EXTENSIONS)
            if (lowerCase.endsWith(extension) && name.length() > extension.length())
                return name.substring(0, name.length() - extension.length());
        return name;
    }

    /** Returns the raw data of the {@code Image2D} {@code imageIndex}. */
    public final byte[] readImage() {
        org.zalvorio.model.E57File file = new org.zalvorio.model.E57File(path.toString(), 0);
        try {
            org.zalvorio.tree.ImageInfo image = file.getImageInfo(imageIndex);
            if (image.getImageLength() <= 0L
                    || image.getImageLength() > Integer.MAX_VALUE)
                throw new VpzFormatException("Image2D " + imageIndex
                        + " has no readable image data");
            byte[] data = new byte[(int) image.getImageLength()];
            file.readImageData(imageIndex, image.getProjection(),
                    image.getImageFormat(), data, 0L, data.length);
            return data;
        } finally {
            file.close();
        }
    }

    /** Defines the registered progress listener (may be absent). */
    public final void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Up axis used to interpret the image: {@link Axis#X} when a point cloud
     * or an image of the file mentions "navvis", {@link Axis#Y} otherwise.
     */
    private static Axis detectViewAxis(org.zalvorio.model.E57File file) {
        // Point clouds are checked first, then images; the first match gives X.
        for (int i = 0; i < file.getData3DCount(); i++) {
            org.zalvorio.model.Data3D scan = file.getData3D(i);
            if (isNavvis(scan.sensorVendor) || isNavvis(scan.description))
                return Axis.X;
        }

        for (int i = 0; i < file.getImage2DCount(); i++)
            if (isNavvis(file.getImage2D(i).sensorVendor))
                return Axis.X;

        return Axis.Y;
    }
    private static boolean isNavvis(String value) {
        // Locale.ROOT keeps the lowercasing the same whatever the default locale.
        return value != null
                && value.toLowerCase(Locale.ROOT).contains("navvis");
    }

    /**
     * Defines the point sink of the next pass only; it receives the valid
     * points in the scan's own frame.
     */
    public final void setPointSink(HitSelector pointSink) {
        this.pointSink = pointSink;
    }

    @Override
    public final void accept(PlaneVisitor visitor) {
        try {
            HitSelector pointSink = this.pointSink;
            this.pointSink = null;
            ProgressListener listener = this.listener;
            long readCount = 0;
            long invalidCount = 0;
            // The matrix is computed once per pass and stored row by row: rotation[0..2] is the
            // first row.
            double[] rotation = Matrix3.quaternionToMatrix(scan.pose.rotation.w,
                    scan.pose.rotation.x, scan.pose.rotation.y, scan.pose.rotation.z);
            double[] translation = getScanTranslation();
            boolean cartesian = scan.pointFormat.hasCartesianX;
            // The invalid flag matches the representation that is read.
            boolean checkFlag = cartesian ? scan.pointFormat.hasCartesianInvalidState
                    : scan.pointFormat.hasSphericalInvalidState;
            org.zalvorio.model.E57File file = new org.zalvorio.model.E57File(path.toString(), 0);
            try {
                try (org.zalvorio.model.iterator.PointIterator iterator = new org.zalvorio.model.iterator.PointIterator(file, 0)) {
                    org.zalvorio.model.iterator.PointAccessor point = iterator.getAccessor();
                    while (iterator.advance()) {
                        readCount++;
                        if (listener != null)
                            listener.pointRead(1, readCount);

                        double x;
                        double y;
                        double z;
                        if (cartesian) {
                            // Cartesian points are checked only by their flag; a (0,0,0) point is
                            // not filtered out.
                            if (checkFlag && point.getCartesianInvalidState() != 0) {
                                invalidCount++;
                                continue;
                            }

                            x = point.getCartesianX();
                            y = point.getCartesianY();
                            z = point.getCartesianZ();
                        } else {
                            double range = point.getSphericalRange();
                            // !(range > 0) also rejects NaN ranges.
                            if ((checkFlag && point.getSphericalInvalidState() != 0)
                                    || !(range > 0)) {
                                invalidCount++;
                                continue;
                            }

                            double azimuth = point.getSphericalAzimuth();
                            double elevation = point.getSphericalElevation();
                            x = range * Math.cos(elevation) * Math.cos(azimuth);
                            y = range * Math.cos(elevation) * Math.sin(azimuth);
                            z = range * Math.sin(elevation);
                        }

                        if (pointSink != null)
                            pointSink.offer(-1, 0,
                                    (float) x, (float) y, (float) z);

                        // Normals are directions, so they are rotated but not translated.
                        final double nx = point.getNormalX();
                        final double ny = point.getNormalY();
                        final double nz = point.getNormalZ();
                        visitor.visit(
                                rotation[0] * x + rotation[1] * y + rotation[2] * z
                                        + translation[0],
                                rotation[3] * x + rotation[4] * y + rotation[5] * z
                                        + translation[1],
                                rotation[6] * x + rotation[7] * y + rotation[8] * z
                                        + translation[2],
                                rotation[0] * nx + rotation[1] * ny + rotation[2] * nz,
                                rotation[3] * nx + rotation[4] * ny + rotation[5] * nz,
                                rotation[6] * nx + rotation[7] * ny + rotation[8] * nz);
                    }
                }
            } finally {
                file.close();
            }

            // This is reached only when the pass completes; an exception skips passEnded.
            if (listener != null)
                listener.passEnded(1, readCount, invalidCount);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /** Orientation quaternion [w, x, y, z] of the pose of the image. */
    public final double[] getImageRotation() {
        return new double[] { image.pose.rotation.w, image.pose.rotation.x, image.pose.rotation.y, image.pose.rotation.z };
    }

    /**
     * Rotation about the vertical axis, as a quaternion [w, 0, 0, z], taken
     * from the heading of the image orientation along {@link #viewAxis}. When
     * that direction is vertical, the heading is taken from the whole
     * rotation matrix.
     */
    public final double[] getHorizontalRotation() {
        double[] imageRotation = getImageRotation();
        Axis viewAxis = this.viewAxis;
        double[] rotation = imageRotation;
        double[] m = Matrix3.quaternionToMatrix(rotation[0], rotation[1],
                rotation[2], rotation[3]);
        // Column 0 (X) or 1 (Y) of the matrix is used, and its first two rows give the horizontal
        // direction.
        int horizontal = viewAxis == Axis.X ? 0 : 1;
        double mu = m[horizontal];
        double mv = m[horizontal + 3];
        // For Y, π/2 is subtracted so that the identity gives 0. For example, m[1] = 0 and m[4] =
        // 1 give atan2(1, 0) − π/2 = 0.
        double target = Math.atan2(mv, mu) -
                (viewAxis == Axis.X ? 0 : Math.PI / 2);
        // When that column is near vertical, the heading comes from the whole matrix; the identity
        // gives atan2(0, 2) = 0.
        if (Math.hypot(mu, mv) < 1e-9)
            target = Math.atan2(m[3] - m[1], m[0] + m[4]);
        // The quaternion uses half the angle, giving a rotation by target about z.
        return new double[] { Math.cos(target / 2), 0, 0,
                Math.sin(target / 2) };
    }

    /** Scale of the view: 0.5 when the up axis is X, 1 otherwise. */
    public final double getAxisScale() {
        return viewAxis == Axis.X ? 0.5 : 1;
    }

    /** Translation vector of the pose of the image. */
    public final double[] getImageTranslation() {
        return new double[] { image.pose.translation.x, image.pose.translation.y, image.pose.translation.z };
    }

    /** Orientation quaternion [w, x, y, z] of the scan pose. */
    public final double[] getScanRotation() {
        return new double[] { scan.pose.rotation.w, scan.pose.rotation.x, scan.pose.rotation.y, scan.pose.rotation.z };
    }

    /** Translation vector of the scan pose. */
    public final double[] getScanTranslation() {
        return new double[] { scan.pose.translation.x, scan.pose.translation.y, scan.pose.translation.z };
    }

    /** Rethrows {@code thrown} as is, checked or not. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
