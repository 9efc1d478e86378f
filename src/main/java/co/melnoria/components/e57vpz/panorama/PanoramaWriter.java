package co.melnoria.components.e57vpz.panorama;

import co.melnoria.components.e57vpz.compressor.ScanContext;
import co.melnoria.components.e57vpz.engine.ProcessorException;
import co.melnoria.components.e57vpz.i18n.Messages;
import co.melnoria.components.imaging.CubeFace;
import co.melnoria.components.spatial.imaging.EquirectConverter;
import co.melnoria.components.spatial.imaging.FaceClassifier;
import co.melnoria.components.imaging.ImageReprojector;
import co.melnoria.components.spatial.imaging.Quaternion;
import co.melnoria.e57scan.Axis;
import co.melnoria.e57scan.ExportResult;
import co.melnoria.e57scan.GridModel;
import co.melnoria.e57scan.Matrix3;
import co.melnoria.e57scan.ScanModel;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes a JPEG panorama from a {@link ScanModel} or a {@link GridModel}.
 */
public final class PanoramaWriter {

  private static final Logger logger = LoggerFactory.getLogger(PanoramaWriter.class);

  /**
   * Static utility class, never instantiated.
   */
  private PanoramaWriter() {}

  /**
   * Builds a face-to-image-index map by classifying the pinhole image rotations against the grid rotation.
   */
  public static Map<CubeFace, Integer> classifyFaces(GridModel grid) {

    // indexes of the pinhole images
    List<Integer> fieldIndexes = grid.findCubeFaceImages();

    // headers of the pinhole images
    final org.zalvorio.model.Image2D[] header = new org.zalvorio.model.Image2D[fieldIndexes.size()];

    // pinhole rotations
    final Quaternion[] pinholes = new Quaternion[header.length];

    // read pinhole rotations
    for (int i = 0; i < pinholes.length; i++) {
      // header, pinholes and fieldIndexes share index i. faces[i] is later paired with
      // fieldIndexes.get(i), so this order must be kept.
      header[i] = grid.images.get(fieldIndexes.get(i));
      pinholes[i] = new Quaternion(
          header[i].pose.rotation.w, header[i].pose.rotation.x, header[i].pose.rotation.y, header[i].pose.rotation.z);
    }

    // corresponding cube faces
    final double[] rotation = grid.getRotation();
    // The grid rotation is passed as four components in stored order. faces is read against
    // fieldIndexes by position, so it cannot be longer than the pinhole list.
    final CubeFace[] faces = FaceClassifier.classify(
        pinholes, new Quaternion(rotation[0], rotation[1], rotation[2], rotation[3]),
        FaceClassifier.ORDER);

    // map CubeFaces faces to image indexes
    final Map<CubeFace, Integer> classifiedFaces = new EnumMap<>(CubeFace.class);
    // If two pinholes classify to the same face, the later image index overwrites the earlier one.
    for (int i = 0; i < faces.length; i++) {
      classifiedFaces.put(faces[i], fieldIndexes.get(i));
    }

    // EnumMap iterates in CubeFace declaration order, not in pinhole order.
    return classifiedFaces;
  }

  /**
   * Writes the panorama of a grid, either from its spherical image or from its pinholes face-to-image-index
   * {@link Map} returned by {@link #classifyFaces}.
   */
  public static void write(ScanContext ctx, GridModel grid, ExportResult northInfo, Map<CubeFace, Integer> classifiedPinholes, Path jpegFile) {

    final BufferedImage source;
    // From a spherical image, the image index is taken from the first element of imageIndices.
    // classifiedPinholes is only used in the other branch.
    if (northInfo.fromSphericalImage) {
      // grid spherical image
      source = readImage(grid, northInfo.imageIndices.get(0));
    } else {
      // equirectangular image assembled from the classified pinholes
      source = fromPinholes(ctx, grid, classifiedPinholes);
    }
    // Both sources pass through the same width check and north shift.
    writeShifted(ctx, source, northInfo, jpegFile);
  }

  /**
   * Writes the panorama of a single scan, leveling its image first when required.
   */
  public static void write(ScanContext ctx, ScanModel scan, ExportResult northInfo, Path jpegFile) {

    final byte[] data;
    try {
      // Any read failure is rethrown as ProcessorException, carrying the scan image index and
      // name.
      data = scan.readImage();
    } catch (Exception e) {
      throw new ProcessorException(
          Messages.getMessage("io.pano.buffer_error", scan.imageIndex, scan.image.name, e.getMessage()));
    }

    // scan image as BufferedImage
    BufferedImage source = decodeImage(scan.imageIndex, scan.image.name, data);

    // level the image with the scan rotations
    if (northInfo.levelled) {

      // Leveling runs only when levelled is set. t0 times it for the verbose log.
      long t0 = System.currentTimeMillis();
      final double[] imageRotation = scan.getImageRotation();
      final double[] horizontalRotation = scan.getHorizontalRotation();
      // The transpose of a rotation matrix is its inverse. leveler is therefore the inverse image
      // rotation multiplied by the horizontal rotation, and swapping the operands gives a
      // different result.
      double[] leveler = Matrix3.multiply(
          Matrix3.transpose(
              Matrix3.quaternionToMatrix(
                  imageRotation[0], imageRotation[1], imageRotation[2], imageRotation[3])),
          Matrix3.quaternionToMatrix(
              horizontalRotation[0], horizontalRotation[1], horizontalRotation[2], horizontalRotation[3]));
      // Only the Axis.X view is treated as horizontal north by the reprojection.
      boolean horizontalNorth = scan.viewAxis == Axis.X;
      source = ImageReprojector.reproject(source, leveler, scan.getAxisScale(), horizontalNorth);

      if (ctx.isVerbose()) {
        ctx.info(logger, "io.pano.leveled", (System.currentTimeMillis() - t0));
      }
    }
    writeShifted(ctx, source, northInfo, jpegFile);
  }

  /**
   * Shifts the image horizontally by the north shift and saves it as JPEG, converting it to RGB when it has alpha.
   *
   * @param source source {@link BufferedImage}
   * @param northInfo export result giving the expected width and the north shift
   * @param jpegFile JPEG {@link Path}
   */
  private static void writeShifted(ScanContext ctx, BufferedImage source, ExportResult northInfo, Path jpegFile) {

    // The source width must equal northInfo.panoramaWidth. The shift below wraps columns modulo this
    // width.
    if (source.getWidth() != northInfo.panoramaWidth) {
      throw new ProcessorException(Messages.getMessage("io.pano.width_mismatch", source.getWidth(), northInfo.panoramaWidth));
    }

    // translate image horizontally by the north shift
    if (ctx.isVerbose()) {
      ctx.info(logger, "io.pano.equirec.north_shift", northInfo.northShiftPixels);
    }
    final int targetWidth = source.getWidth();
    final int targetHeight = source.getHeight();
    // floorMod keeps translate in [0, width), even for negative or oversized shifts. For example,
    // with width 8000, a shift of -100 gives 7900 and a shift of 8100 gives 100.
    final int translate = Math.floorMod(northInfo.northShiftPixels, targetWidth);
    final BufferedImage shifted;
    // A zero shift reuses the source without copying.
    if (translate == 0) {
      shifted = source;
    } else {
      // The shifted image keeps the source type, so the raw buffers below match in layout. A
      // custom type cannot be created by type, so it is shifted into ARGB by the generic branch.
      shifted = new BufferedImage(targetWidth, targetHeight,
          source.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : source.getType());
      // The fast paths copy raster data directly. They take rows as packed at a stride of width
      // ints, or width*3 bytes.
      if (source.getType() == BufferedImage.TYPE_INT_RGB || source.getType() == BufferedImage.TYPE_INT_ARGB) {
        final int[] src = ((DataBufferInt) source.getRaster().getDataBuffer()).getData();
        final int[] dst = ((DataBufferInt) shifted.getRaster().getDataBuffer()).getData();
        for (int y = 0; y < targetHeight; y++) {
          final int row = y * targetWidth;
          // Each row is rotated left by translate. With width 10 and translate 3, the destination
          // row is src[3..9] followed by src[0..2].
          System.arraycopy(src, row + translate, dst, row, targetWidth - translate);
          System.arraycopy(src, row, dst, row + (targetWidth - translate), translate);
        }
      } else if (source.getType() == BufferedImage.TYPE_3BYTE_BGR) {
        final byte[] src = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
        final byte[] dst = ((DataBufferByte) shifted.getRaster().getDataBuffer()).getData();
        for (int y = 0; y < targetHeight; y++) {
          // Three bytes per pixel, so every offset and length is scaled by 3.
          final int row = y * targetWidth * 3;
          System.arraycopy(src, row + translate * 3, dst, row, (targetWidth - translate) * 3);
          System.arraycopy(src, row, dst, row + (targetWidth - translate) * 3, translate * 3);
        }
      } else {
        // Any other type goes through packed ARGB ints via getRGB and setRGB, which does not
        // depend on the raster layout.
        final int[] src = source.getRGB(0, 0, targetWidth, targetHeight, null, 0, targetWidth);
        final int[] dst = new int[src.length];
        for (int y = 0; y < targetHeight; y++) {
          System.arraycopy(src, y * targetWidth + translate, dst, y * targetWidth, targetWidth - translate);
          System.arraycopy(src, y * targetWidth, dst, y * targetWidth + targetWidth - translate, translate);
        }
        shifted.setRGB(0, 0, targetWidth, targetHeight, dst, 0, targetWidth);
      }
    }

    // g2d is declared outside the try, so finally can dispose it on every path.
    Graphics2D g2d = null;
    try (OutputStream os = new BufferedOutputStream(Files.newOutputStream(jpegFile))) {
      // save as JPEG, converting images with alpha to RGB
      if (!shifted.getColorModel().hasAlpha()) {
        ImageIO.write(shifted, "jpg", os);
      } else {
        // JPEG has no alpha channel, so alpha images are first drawn onto an opaque RGB copy.
        BufferedImage copy = new BufferedImage(
            shifted.getWidth(), shifted.getHeight(), BufferedImage.TYPE_INT_RGB);
        g2d = copy.createGraphics();
        g2d.drawImage(shifted, 0, 0, null);
        ImageIO.write(copy, "jpg", os);
      }
    } catch (IOException e) {
      final String error = e.getMessage();
      // A null message, or one that only repeats the file path, is reported with the no-detail
      // message so the path is not shown twice.
      if (error != null && !error.equals(jpegFile.toString())) {
        throw new ProcessorException(Messages.getMessage("io.pano.equirec.save_error", jpegFile.toString(), error));
      } else {
        throw new ProcessorException(Messages.getMessage("io.pano.equirec.save_error.no_detail", jpegFile.toString()));
      }
    } finally {
      if (g2d != null) {
        g2d.dispose();
      }
    }
    // Logged whether or not verbose is set.
    ctx.info(logger, "vpz.asset.created", jpegFile.toString());
  }

  /**
   * Loads the pinhole buffers, decodes them concurrently and assembles them to build an equirectangular panoramic
   * image.
   *
   * @param grid source {@link GridModel}
   * @param classifiedPinholes result of {@link #classifyFaces}
   */
  private static BufferedImage fromPinholes(ScanContext ctx, GridModel grid, Map<CubeFace, Integer> classifiedPinholes) {

    // Faces are in EnumMap key order. buffers, images and errors all share this index.
    final CubeFace[] faces = classifiedPinholes.keySet().toArray(new CubeFace[0]);

    // images buffer
    final byte[][] buffers = new byte[faces.length][];

    // sequential loading of images buffer
    for (int i = 0; i < faces.length; i++) {
      // Buffers are read one after another. Only decoding runs in parallel.
      buffers[i] = readImageData(grid, classifiedPinholes.get(faces[i]));
    }

    // concurrent decoding of images as BufferedImage
    final BufferedImage[] images = new BufferedImage[faces.length];
    // Each task writes only its own slot, so no locking is needed. Errors are stored instead of
    // being thrown inside the stream.
    final RuntimeException[] errors = new RuntimeException[faces.length];
    IntStream.range(0, faces.length).parallel().forEach(i -> {
      try {
        final int imageIndex = classifiedPinholes.get(faces[i]);
        images[i] = decodeImage(imageIndex, grid.images.get(imageIndex).name, buffers[i]);
      } catch (RuntimeException e) {
        errors[i] = e;
      }
    });

    // throw first error if any
    for (RuntimeException e : errors) {
      // The error rethrown is the first in face order, not necessarily the first to happen.
      if (e != null) {
        throw e;
      }
    }

    // BufferedImage per face
    final Map<CubeFace, BufferedImage> faceImages = new EnumMap<>(CubeFace.class);
    for (int i = 0; i < faces.length; i++) {
      faceImages.put(faces[i], images[i]);
    }

    // assemble the cube faces as an equirectangular image
    ctx.debug(logger, "proc.e57.cubics_to_equi.starts");
    try {
      // Arguments must follow the parameter order of convert. A face absent from the map is passed
      // as null.
      return EquirectConverter.convert(faceImages.get(CubeFace.REAR), faceImages.get(CubeFace.BOTTOM),
          faceImages.get(CubeFace.FRONT), faceImages.get(CubeFace.LEFT), faceImages.get(CubeFace.RIGHT),
          faceImages.get(CubeFace.TOP), true);
    } catch (Exception e) {
      // Any conversion failure is wrapped in ProcessorException.
      throw new ProcessorException(Messages.getMessage("io.pano.equirec.error", e.getMessage()));
    }
  }

  /**
   * Loads a buffer from the grid resource and decodes it as a {@link BufferedImage}.
   *
   * @param grid grid resource
   * @param index image index
   */
  private static BufferedImage readImage(GridModel grid, int index) {
    // Failures while reading or decoding both surface as ProcessorException.
    return decodeImage(index, grid.images.get(index).name, readImageData(grid, index));
  }

  /**
   * Loads the raw buffer of an image from the grid resource.
   *
   * @param grid grid resource
   * @param index image index
   */
  private static byte[] readImageData(GridModel grid, int index) {
    try {
      return grid.readImage(index);
    } catch (Exception e) {
      throw new ProcessorException(
          Messages.getMessage("io.pano.buffer_error", index, grid.images.get(index).name, e.getMessage()));
    }
  }

  /**
   * Decodes a buffer as a {@link BufferedImage}.
   *
   * @param index image index
   * @param name image name
   * @param data image buffer
   */
  private static BufferedImage decodeImage(int index, String name, byte[] data) {
    try {
      final ByteArrayInputStream bis = new ByteArrayInputStream(data);
      final BufferedImage image = ImageIO.read(bis);
      // ImageIO.read returns null when no registered reader recognizes the data. This is turned
      // into an IOException so it is reported like other decode errors.
      if (image == null) {
        throw new IOException("unsupported image format");
      }
      return image;
    } catch (IOException e) {
      throw new ProcessorException(Messages.getMessage("io.pano.buffer_image_error", index, name, e.getMessage()));
    }
  }
}
