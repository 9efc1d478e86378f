/*
 * Turns each valid scan of the compressor context into a .vpz file and a .jpg panorama in the
 * request's output directory, logging a banner and start/end messages per scan. Entries with a
 * record take the station path (ScanModel, exportScanFromStation, tilt levelling). The others take
 * the grid path (GridModel, exportScanFromImages, optional cube-face classification). Both paths
 * start from the same export options built by commonOptions and delete their outputs if writing
 * the panorama fails. Every failure of a scan is caught in buildStation, recorded on the parent
 * context and logged, so the loop goes on with the next scan.
 */
package co.melnoria.components.e57vpz.compressor.engine;

import co.melnoria.components.files.FileNames;
import co.melnoria.components.files.trace.ThrowableUtils;
import co.melnoria.components.imaging.CubeFace;
import co.melnoria.components.e57vpz.compressor.AbstractCompressorRequest;
import co.melnoria.components.e57vpz.compressor.CompressorContext;
import co.melnoria.components.e57vpz.compressor.ScanContext;
import co.melnoria.components.e57vpz.engine.Processor;
import co.melnoria.components.e57vpz.engine.ProcessorException;
import co.melnoria.components.e57vpz.i18n.Messages;
import co.melnoria.components.e57vpz.panorama.PanoramaWriter;
import co.melnoria.components.e57vpz.panorama.SharedNorthShift;
import co.melnoria.e57scan.RangeEncoding;
import co.melnoria.e57scan.VpzExporter;
import co.melnoria.e57scan.ExportOptions;
import co.melnoria.e57scan.ExportResult;
import co.melnoria.e57scan.NotCompatibilityModeException;
import co.melnoria.e57scan.ScanEntry;
import co.melnoria.e57scan.GridModel;
import co.melnoria.e57scan.ScanModel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compresses the valid scans of the context into VPZ files.
 */
public class VpzFileProcessor implements Processor<CompressorContext> {

    /** Class logger */
    private static final Logger logger = LoggerFactory.getLogger(VpzFileProcessor.class);

    /**
     * The end message is chosen from buildStation's boolean result; since buildStation catches
     * every Throwable, one failing scan never stops the loop.
     */
    @Override
    public void process(CompressorContext context) {
        for (ScanEntry scanEntry : context.valid()) {
            Path path = scanEntry.file;
            context.info(logger, "");
            // Builds a separator of 74 asterisks logged before each scan so scans are easy to tell
            // apart in the log.
            char[] repeat = new char[74];
            Arrays.fill(repeat, '*');
            context.info(logger, new String(repeat));
            // Every message of this scan goes through the ScanContext, which carries the parent
            // context, the file path and the scan index.
            ScanContext scanContext = new ScanContext(context, path, scanEntry.index);
            scanContext.info(logger, "proc.e57.starts");
            if (buildStation(scanContext, path, scanEntry)) {
                scanContext.info(logger, "proc.e57.ended");
            } else {
                scanContext.info(logger, "proc.e57.ended.with_error");
            }
        }
    }

    /**
     * Returns true when the outputs were written and registered, false when any Throwable was
     * thrown, including those thrown by buildRangeMap.
     */
    private boolean buildStation(ScanContext context, Path path, ScanEntry entry) {
        CompressorContext parent = context.parent();
        AbstractCompressorRequest request = parent.request();
        try {
            // Entries with a record go through the station path; whatever it throws reaches the
            // catch below like errors from the grid path.
            if (entry.hasRecord()) {
                buildRangeMap(context, entry);
                return true;
            }
            context.info(logger, "mt.opening_scan");
            GridModel model = GridModel.open(path, entry.index);
            context.setScanName(model.scan.name);
            if (context.isVerbose()) {
                ScanLog.printHeader(context, model);
                ScanLog.printImages(context, model);
            }
            // Tilt only applies to the station path, so here it is reported and not used.
            if (request.getTilt() != null) {
                context.warn(logger, "proc.e57.tilt_ignored");
            }
            ExportOptions options = commonOptions(request);
            options.levels = request.getOffsetLevels();
            options.sphericalImageIndex = request.getSphericalImage();
            Map<CubeFace, Integer> classifiedFaces = null;
            // Faces are classified only when no spherical image size is requested, there are no
            // spherical images and exactly six cube-face images exist. Otherwise classifiedFaces stays null
            // and is passed on to PanoramaWriter as null.
            if (request.getSphericalImage() == null && model.sphericalImageIndices.isEmpty() && model.findCubeFaceImages().size() == 6) {
                // The FRONT face index is handed to the exporter and is later used to pick the
                // image shown in the verbose analysis.
                classifiedFaces = PanoramaWriter.classifyFaces(model);
                options.frontFaceIndex = classifiedFaces.get(CubeFace.FRONT);
            }
            // The base name comes from the scan name, or "unknown" when it is null, and is
            // sanitized; scans sharing a name resolve to the same .vpz and .jpg paths.
            String fileName = fileName(model);
            Path vpzFile = request.getOutput().resolve(fileName.concat(".vpz"));
            Path jpgFile = request.getOutput().resolve(fileName.concat(".jpg"));
            context.info(logger, "mt.point_cloud.found", model.scan.pointCount);
            // A progress listener sized to the point count is installed for the export and removed
            // once it returns.
            model.setListener(ScanLog.pointCounter(context, model.scan.pointCount));
            ExportResult result = VpzExporter.exportScanFromImages(model, options, vpzFile);
            model.setListener(null);
            if (context.isVerbose()) {
                ScanLog.printAnalysis(context, model, result, options.frontFaceIndex == null ? null : model.images.get(options.frontFaceIndex));
            }
            // fileSize is shown in megabytes with two decimals, so 12345678 bytes prints as
            // "12.35".
            context.info(logger, "proc.e57.written", vpzFile.toString(), String.format("%.2f", result.fileSize / 1E6));
            // The panorama is written after the .vpz; if it fails, both files are deleted and the
            // error is rethrown to the outer catch.
            try {
                PanoramaWriter.write(context, model, result, classifiedFaces, jpgFile);
            } catch (Throwable e) {
                deleteQuietly(vpzFile, e);
                deleteQuietly(jpgFile, e);
                throw e;
            }
            context.info(logger, "mt.closing_scan");
            // Reached only after both files were written, so only complete outputs are registered
            // as produced.
            parent.addProduced(vpzFile);
            return true;
        } catch (Throwable e) {
            // A NotCompatibilityModeException anywhere in the cause chain gets a fixed translated
            // message, with its own text shown only in verbose mode; any other error is reported
            // by its root message.
            NotCompatibilityModeException notCompatibilityMode = findNotCompatibilityMode(e);
            String msg;
            if (notCompatibilityMode != null) {
                msg = Messages.getMessage("proc.e57.not_compatibility_mode");
                if (context.isVerbose()) {
                    context.info(logger, "proc.e57.not_compatibility_mode.detail", notCompatibilityMode.getMessage());
                }
            } else {
                msg = ThrowableUtils.rootMessage(e);
            }
            // The error is recorded against the entry's file, index and name so the parent can
            // report it per scan.
            parent.addError(entry.file, entry.index, entry.name, msg);
            context.error(logger, "proc.e57.scan_error", entry.index, msg);
            return false;
        }
    }

    /**
     * Station path: requesting a spherical image is rejected with a ProcessorException because
     * images need the grid layout; buildStation catches it and records the error.
     */
    private void buildRangeMap(ScanContext context, ScanEntry entry) {
        CompressorContext parent = context.parent();
        AbstractCompressorRequest request = parent.request();
        if (request.getSphericalImage() != null) {
            throw new ProcessorException(Messages.getMessage("proc.e57.image_without_grid"));
        }
        context.info(logger, "mt.opening_scan");
        ScanModel model = ScanModel.open(entry.file, entry.index);
        // The scan name comes from the entry here, while the grid path takes it from the opened
        // model.
        context.setScanName(entry.name);
        if (context.isVerbose()) {
            ScanLog.printHeader(context, model);
        }

        ExportOptions options = commonOptions(request);

        // The tilt threshold is overridden only when the request sets one; otherwise the
        // exporter's default in ExportOptions is used.
        if (request.getTilt() != null) {
            options.tiltThreshold = request.getTilt();
        }

        // A null or empty entry name falls back to "unknown" before sanitizing.
        String fileName = FileNames.sanitize(entry.name != null && !entry.name.isEmpty() ? entry.name : "unknown");
        Path vpzFile = request.getOutput().resolve(fileName.concat(".vpz"));
        Path jpgFile = request.getOutput().resolve(fileName.concat(".jpg"));
        context.info(logger, "mt.point_cloud.found", model.scan.pointCount);
        model.setListener(ScanLog.pointCounter(context, model.scan.pointCount));

        ExportResult result = VpzExporter.exportScanFromStation(model, options, vpzFile);
        model.setListener(null);
        // Reports whether the scan was levelled, with the measured tilt and the threshold in use.
        context.info(logger, result.levelled ? "proc.e57.tilt.leveled" : "proc.e57.tilt.not_leveled", result.tilt, options.tiltThreshold);

        if (context.isVerbose()) {
            ScanLog.printAnalysis(context, result);
        }
        context.info(logger, "proc.e57.written", vpzFile.toString(), String.format("%.2f", result.fileSize / 1E6));
        try {
            PanoramaWriter.write(context, model, result, jpgFile);
        } catch (Throwable e) {
            deleteQuietly(vpzFile, e);
            deleteQuietly(jpgFile, e);
            throw e;
        }
        context.info(logger, "mt.closing_scan");
        parent.addProduced(vpzFile);
    }

    // options shared by both layouts; the layout-specific ones are set by the
    // callers (tilt for station, levels/sphericalImageIndex/frontFaceIndex for images)
    private static ExportOptions commonOptions(AbstractCompressorRequest request) {
        ExportOptions options = new ExportOptions();
        options.rangeMode = request.isMaxPrecision() ? RangeEncoding.FLOAT32 : RangeEncoding.LOG16;
        options.northShift = new SharedNorthShift();
        if (!request.isApplyNorth()) {
            options.northSearch = 0;
        }
        options.northDeltaXTolerance = request.getNorthDeltaXTolerance();
        options.northDeltaZToleranceUp = request.getNorthDeltaZToleranceUp();
        options.northDeltaZToleranceDown = request.getNorthDeltaZToleranceDown();
        options.northPointChoice = request.getNorthPointChoice();
        options.sourceSha256 = request.isSourceSha256();
        return options;
    }

    // deletes the file if present; a failure to delete is attached to the error
    private static void deleteQuietly(Path file, Throwable error) {
        try {
            if (Files.isRegularFile(file)) {
                Files.delete(file);
            }
        } catch (IOException e) {
            error.addSuppressed(e);
        }
    }

    /**
     * Follows getCause until null and returns the first match, so for a ProcessorException
     * wrapping an IOException that wraps a NotCompatibilityModeException, the innermost one is
     * returned.
     */
    private static NotCompatibilityModeException findNotCompatibilityMode(Throwable e) {
        Throwable cause = e;
        while (cause != null) {
            if (cause instanceof NotCompatibilityModeException) {
                return (NotCompatibilityModeException) cause;
            }
            cause = cause.getCause();
        }
        return null;
    }

    private static String fileName(GridModel model) {
        return FileNames.sanitize(Optional.ofNullable(model.scan.name).orElse("unknown"));
    }
}
