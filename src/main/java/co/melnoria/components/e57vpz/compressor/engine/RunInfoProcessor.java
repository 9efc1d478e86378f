/*
 * Logs the request's settings, but only for command-line runs with verbose output; otherwise it
 * does nothing.
 */
package co.melnoria.components.e57vpz.compressor.engine;

import co.melnoria.components.e57vpz.compressor.AbstractCompressorRequest;
import co.melnoria.components.e57vpz.compressor.CompressorContext;
import co.melnoria.components.e57vpz.engine.Processor;
import co.melnoria.components.e57vpz.io.OptionsHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunInfoProcessor implements Processor<CompressorContext>
{

    private static final Logger logger = LoggerFactory.getLogger(RunInfoProcessor.class);

    @Override
    public void process(CompressorContext context)
    {
        // If either condition is false, all logging is skipped, including the precision line.
        if (!context.isCmdLine() || !context.request().isVerbose())
        {
            return;
        }

        AbstractCompressorRequest request = context.request();

        context.info(logger, "proc.info.precision",
                request.isMaxPrecision() ? "maximum (FLOAT32)" : "standard (LOG16)");
        // The north, level, image, checksum and tilt settings are logged only when
        // OptionsHandler.ADVANCED is set.
        if (OptionsHandler.ADVANCED) {
            context.info(logger, "proc.info.north",
                    request.isApplyNorth() ? "yes" : "no");
            // The three tolerances are logged in the order X, Z up, Z down.
            context.info(logger, "proc.info.north.tolerances",
                    request.getNorthDeltaXTolerance(),
                    request.getNorthDeltaZToleranceUp(),
                    request.getNorthDeltaZToleranceDown());
            context.info(logger, "proc.info.north.pointer",
                    AbstractCompressorRequest.northPointChoiceName(request.getNorthPointChoice()));
            context.info(logger, "proc.info.levels",
                    request.getOffsetLevels());
            // A null spherical image is shown as the highest-resolution choice.
            context.info(logger, "proc.info.image",
                    request.getSphericalImage() == null ? "highest resolution" : request.getSphericalImage());
            context.info(logger, "proc.info.sha256",
                    request.isSourceSha256() ? "yes" : "no");
            // A missing tilt is reported as the value 2.0.
            context.info(logger, "proc.info.tilt",
                    request.getTilt() == null ? 2d : request.getTilt().doubleValue());
        }
    }
}
