/*
 * Formats the per-scan log output of an export: headers for a scan grid or panorama image, the
 * analysis summary after export, the list of embedded images, and a progress listener that reports
 * point reading in roughly tenth steps. Every method writes through the ScanContext's info and
 * warn calls using message keys. The analysis and image blocks are framed by a blank line and a
 * '---' line on each side. The class is a static helper with no shared mutable state; PointCounter
 * keeps only its fixed reporting settings.
 */
package co.melnoria.components.e57vpz.compressor.engine;

import co.melnoria.components.e57vpz.compressor.ScanContext;
import co.melnoria.e57scan.ExportResult;
import co.melnoria.e57scan.GridModel;
import co.melnoria.e57scan.ProgressListener;
import co.melnoria.e57scan.ScanModel;

import java.text.MessageFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.zalvorio.model.Data3D;
import org.zalvorio.model.Image2D;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ScanLog
{
    static final Logger logger = LoggerFactory.getLogger(ScanLog.class);
    /**
     * Indexed by result.offsetMode, which must stay within 0..2 or the lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] OFFSET_MODES = { "none", "blocks", "per cell" };

    /**
     * The private constructor means only the static methods are used.
     */
    private ScanLog() {}

    /**
     * Logs the scan's pose, its index bounds, and whether colour and intensity fields exist. The
     * acquisition line appears only when timestampToInstant returns a non-null instant.
     */
    static void printHeader(ScanContext ctx, GridModel grid)
    {
        Data3D scan = grid.scan;
        ctx.info(logger, "mt.data3d.translation", scan.pose.translation.x, scan.pose.translation.y, scan.pose.translation.z);
        ctx.info(logger, "mt.data3d.rotation", scan.pose.rotation.w, scan.pose.rotation.x, scan.pose.rotation.y, scan.pose.rotation.z);
        ctx.info(logger, "mt.data3d.bounds", scan.indexBounds.columnMinimum, scan.indexBounds.columnMaximum, scan.indexBounds.rowMinimum, scan.indexBounds.rowMaximum);
        ctx.info(logger, "mt.data3d.color_fields", scan.pointFormat.hasColorRed);
        ctx.info(logger, "mt.data3d.intensity_fields", scan.pointFormat.hasIntensity);
        Instant acquisition = GridModel.timestampToInstant(scan.acquisitionStart);
        if (acquisition != null)
        {
            ctx.info(logger, "vpz.meta.acquisition", acquisition.toString());
        }
        String vendor = text(scan.sensorVendor), model = text(scan.sensorModel), serial = text(scan.sensorSerialNumber);
        // The sensor line is skipped only when all three fields are blank. Because text maps null
        // or blank to '-', a field that is literally '-' also counts as blank.
        if (!vendor.equals("-") || !model.equals("-") || !serial.equals("-"))
        {
            ctx.info(logger, "vpz.meta.sensor", vendor, model, serial);
        }
    }

    /**
     * Follows the same layout as the grid header, but for a panorama image: a station line with
     * image index, name and view axis, plus colour and intensity flags taken from the image's
     * scan.
     */
    static void printHeader(ScanContext ctx, ScanModel pano)
    {
        Image2D header = pano.image;
        ctx.info(logger, "mt.image2d.station", pano.imageIndex, header.name, pano.viewAxis);
        ctx.info(logger, "mt.data3d.translation", header.pose.translation.x, header.pose.translation.y, header.pose.translation.z);
        ctx.info(logger, "mt.data3d.rotation", header.pose.rotation.w, header.pose.rotation.x, header.pose.rotation.y, header.pose.rotation.z);
        // The size shown is the JPEG byte size when positive, otherwise the PNG size.
        ctx.info(logger, "mt.image2d.size", header.sphericalRepresentation.imageWidth, header.sphericalRepresentation.imageHeight,
            header.sphericalRepresentation.jpegImageSize > 0 ? header.sphericalRepresentation.jpegImageSize : header.sphericalRepresentation.pngImageSize);
        ctx.info(logger, "mt.data3d.color_fields", pano.scan.pointFormat.hasColorRed);
        ctx.info(logger, "mt.data3d.intensity_fields", pano.scan.pointFormat.hasIntensity);
        Instant acquisition = GridModel.timestampToInstant(header.acquisitionDateTime);
        if (acquisition != null)
        {
            ctx.info(logger, "vpz.meta.acquisition", acquisition.toString());
        }
        String vendor = text(header.sensorVendor), model = text(header.sensorModel), serial = text(header.sensorSerialNumber);
        if (!vendor.equals("-") || !model.equals("-") || !serial.equals("-"))
        {
            ctx.info(logger, "vpz.meta.sensor", vendor, model, serial);
        }
    }

    /**
     * Analysis summary for an export without a grid model: north status, panorama view, range-map
     * statistics, stage timings, chunk sizes, and any notes logged as warnings.
     */
    static void printAnalysis(ScanContext ctx, ExportResult result)
    {
        ctx.info(logger, "");
        ctx.info(logger, "---");
        ctx.info(logger, "mt.analyzing_scan");
        // North has three outcomes: not requested (info), requested but no point found (warning),
        // or the found point's coordinates.
        if (!ctx.parent().request().isApplyNorth())
        {
            ctx.info(logger, "mt.analyze.north.not_applied");
        }
        else if (result.northPoint == null)
        {
            ctx.warn(logger, "mt.analyze.north.not_found");
        }
        else
        {
            ctx.info(logger, "mt.analyze.north.point",
                result.northPoint.x, result.northPoint.y, result.northPoint.z);
        }
        // The last argument is panoramaWidth halved with integer division, e.g. 7 gives 3.
        ctx.info(logger, "vpz.analyze.view",
            "spherical", result.panoramaWidth, result.panoramaWidth / 2);
        ctx.info(logger, "vpz.analyze.range_map",
            result.hitCount, result.filledCells,
            result.checkedCells, result.failedCells, result.maxElevation);
        ctx.info(logger, "vpz.analyze.timing", timing(result));
        ctx.info(logger, "vpz.analyze.chunks", chunks(result));
        for (String note : result.messages)
        {
            ctx.warn(logger, "vpz.analyze.note", note);
        }
        ctx.info(logger, "---");
        ctx.info(logger, "");
    }

    static void printImages(ScanContext ctx, GridModel grid)
    {
        ctx.info(logger, "");
        ctx.info(logger, "---");
        ctx.info(logger, "mt.analyzing_images");
        // The count adds the spherical and pinhole image indices together.
        ctx.info(logger, "mt.image2d.count",
            grid.sphericalImageIndices.size() + grid.pinholeImageIndices.size());
        // Spherical images are listed before pinhole ones, each with its position within its own
        // list.
        printImages(ctx, grid, grid.sphericalImageIndices, "spherical");
        printImages(ctx, grid, grid.pinholeImageIndices, "pinhole");
        // With any spherical image the count of found images is 1. Otherwise it is the number of
        // images findCubeFaceImages returns.
        int columns = grid.sphericalImageIndices.isEmpty() ? grid.findCubeFaceImages().size() : 1;
        ctx.info(logger, "mt.image2d.found", columns);
        ctx.info(logger, "---");
        ctx.info(logger, "");
    }

    private static void printImages(ScanContext ctx, GridModel grid,
                                    List<Integer> indices, String layout)
    {
        // index is the position within this layout's list and is printed as such, while field is
        // the index into grid.images.
        for (int index = 0; index < indices.size(); index++)
        {
            int field = indices.get(index);
            Image2D header = grid.images.get(field);
            // Spherical images read sizes and dimensions from the spherical representation, pinhole
            // images from the pinhole one. A positive
            // JPEG size selects "jpg", otherwise "png" with the PNG size.
            boolean spherical = "spherical".equals(layout);
            long jpegSize = spherical ? header.sphericalRepresentation.jpegImageSize : header.pinholeRepresentation.jpegImageSize;
            long pngSize = spherical ? header.sphericalRepresentation.pngImageSize : header.pinholeRepresentation.pngImageSize;
            int width = spherical ? header.sphericalRepresentation.imageWidth : header.pinholeRepresentation.imageWidth;
            int height = spherical ? header.sphericalRepresentation.imageHeight : header.pinholeRepresentation.imageHeight;
            ctx.info(logger, "");
            ctx.info(logger, "mt.image2d.name",
                field, header.name, jpegSize > 0 ? "jpg" : "png", layout, index);
            ctx.info(logger, "mt.image2d.size", width, height,
                jpegSize > 0 ? jpegSize : pngSize);
            ctx.info(logger, "mt.data3d.rotation",
                header.pose.rotation.w, header.pose.rotation.x, header.pose.rotation.y, header.pose.rotation.z);
        }
    }

    /**
     * Reports about every tenth of count: 1,234,567 points give an interval of 123,456. A count
     * below 10 gives 0, which is raised to 1, so every point reports.
     */
    static ProgressListener pointCounter(ScanContext ctx, long count)
    {
        final long interval = Math.max(1, count / 10);
        // Pads counts to the width of the formatted total. MessageFormat groups digits by locale,
        // so 1234567 may print as 1,234,567 and yield %9s.
        final String numberFormat = "%" + MessageFormat.format("{0}", count).length() + "s";
        return new PointCounter(ctx, interval, count, numberFormat);
    }

    /**
     * Grid variant of the analysis summary. The north line adds the found point's column and row,
     * and the elevation range and the guide image's pose are also shown; the guide line is skipped
     * when guide is null.
     */
    static void printAnalysis(ScanContext ctx, GridModel grid, ExportResult result, Image2D guide)
    {
        ctx.info(logger, "");
        ctx.info(logger, "---");
        ctx.info(logger, "mt.analyzing_scan");
        if (!ctx.parent().request().isApplyNorth())
        {
            ctx.info(logger, "mt.analyze.north.not_applied");
        }
        else if (result.northPoint == null)
        {
            ctx.warn(logger, "mt.analyze.north.not_found");
        }
        else
        {
            ctx.info(logger, "mt.analyze.north",
                result.northPoint.column, result.northPoint.row,
                result.northPoint.x, result.northPoint.y, result.northPoint.z);
        }
        ctx.info(logger, "vpz.analyze.elevation", grid.minElevation, grid.maxElevation);
        if (guide != null)
        {
            ctx.info(logger, "io.pano.equirec.front_face_pose",
                guide.pose.rotation.w, guide.pose.rotation.x, guide.pose.rotation.y, guide.pose.rotation.z);
        }
        // A complete result is labelled spherical, otherwise pinhole. The last argument is
        // panoramaWidth / 2, rounded down.
        ctx.info(logger, "vpz.analyze.view",
            result.fromSphericalImage ? "spherical" : "pinhole", result.panoramaWidth, result.panoramaWidth / 2);
        ctx.info(logger, "vpz.analyze.grid",
            result.blockMeanError, OFFSET_MODES[result.offsetMode], result.maxElevation);
        ctx.info(logger, "vpz.analyze.timing", timing(result));
        ctx.info(logger, "vpz.analyze.chunks", chunks(result));
        for (String note : result.messages)
        {
            ctx.warn(logger, "vpz.analyze.note", note);
        }
        ctx.info(logger, "---");
        ctx.info(logger, "");
    }

    /**
     * Joins each stage's time, given in milliseconds, as seconds with one decimal: 2340 becomes
     * '2.3 s', with stages separated by ', '. The order follows timingsByStage's iteration order.
     */
    private static String timing(ExportResult result)
    {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, Long> entry : result.timingsByStage.entrySet())
        {
            parts.add(String.format("%s %.1f s", entry.getKey(), entry.getValue() / 1000.0));
        }
        return String.join(", ", parts);
    }

    /**
     * Sizes of 1,000,000 bytes or more print in MB with two decimals (2,500,000 gives 2.50 MB);
     * smaller ones print in KB with one decimal (48,200 gives 48.2 KB). Decimal separators follow
     * the default locale.
     */
    private static String chunks(ExportResult result)
    {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, Long> entry : result.sizesByName.entrySet())
        {
            long bytes = entry.getValue();
            parts.add(bytes >= 1_000_000 ? String.format("%s %.2f MB", entry.getKey(),
                bytes / 1_000_000.0) : String.format("%s %.1f KB", entry.getKey(), bytes / 1_000.0));
        }
        return String.join(", ", parts);
    }

    /**
     * Null or whitespace-only values become '-', and all others are trimmed.
     */
    private static String text(String value)
    {
        return value == null || value.trim().isEmpty() ? "-" : value.trim();
    }

    /**
     * Progress listener created by pointCounter. step is the reporting interval, total the
     * expected point count, and countFormat the padding for the printed count.
     */
    private static final class PointCounter
    implements ProgressListener
    {
        final ScanContext context;
        final long step;
        final long total;
        final String countFormat;

        @Override
        public void pointRead(int pass, long points)
        {
            // When the second pass reports its first point in verbose mode, a '---' and a blank
            // line are logged first to separate it from the previous output.
            if (pass == 2 && points == 1 && context.isVerbose())
            {
                context.info(logger, "---");
                context.info(logger, "");
            }
            // Only multiples of step are reported, so with step 123,456 a line is produced at
            // points 123,456, then 246,912, and so on.
            if (points % step != 0)
            {
                return;
            }
            // Percent is rounded from a float ratio: 617,284 of 1,234,567 gives 50, which is
            // formatted to width 3.
            final int percent = Math.round((float) points / total * 100.0f);
            // Pass 1 uses the read key; every other pass uses the offsets key.
            context.info(logger, pass == 1 ? "vpz.point_cloud.read" : "vpz.point_cloud.offsets",
                String.format("%3d", percent),
                String.format(countFormat, MessageFormat.format("{0}", points)));
        }

        @Override
        public void passEnded(int pass, long points, long invalid)
        {
            // Pass 1 logs the total read and, in verbose mode, the invalid count; other passes log
            // only the offsets total.
            if (pass == 1)
            {
                context.info(logger, "vpz.point_cloud.read.total", points);
                if (context.isVerbose())
                {
                    context.info(logger, "vpz.point_cloud.invalid.total", invalid);
                }
            }
            else
            {
                context.info(logger, "vpz.point_cloud.offsets.total", points);
            }
        }

        PointCounter(ScanContext context, long step, long total, String countFormat)
        {
            this.context = context;
            this.step = step;
            this.total = total;
            this.countFormat = countFormat;
        }
    }
}
