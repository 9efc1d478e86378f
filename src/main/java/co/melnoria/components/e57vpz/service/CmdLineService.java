/*
 * Turns parsed command-line options into a compressor request, then runs the compressor engine
 * with it and a response object held by the service. compress calls buildRequest, which reads the
 * positional input path, the output directory, the scan index and the precision and verbosity
 * flags. When OptionsHandler.ADVANCED is set, buildRequest also reads the north, level, image,
 * hash and tilt options through parseAdvanced, and it prepares the output directory last. Parse
 * errors are logged and rethrown; any other failure while building is returned as a response with
 * code 12 and the root-cause message. resolvePathFromInput is package-visible and static so
 * ExternalService can pick the same default output directory.
 */
package co.melnoria.components.e57vpz.service;

import co.melnoria.components.files.DirectoryUtils;
import co.melnoria.components.files.trace.ThrowableUtils;
import co.melnoria.components.e57vpz.compressor.AbstractCompressorRequest;
import co.melnoria.components.e57vpz.compressor.CmdLineCompressorRequest;
import co.melnoria.components.e57vpz.compressor.CompressorResponse;
import co.melnoria.components.e57vpz.compressor.engine.CompressorEngine;
import co.melnoria.components.e57vpz.i18n.Messages;
import co.melnoria.components.e57vpz.io.OptionsHandler;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.SneakyThrows;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the command-line entry flow: builds a compressor request from the options, then runs the compressor.
 */
public class CmdLineService {

    private static final Logger logger = LoggerFactory.getLogger(CmdLineService.class);

    final ObjectMapper mapper;
    final CommandLine cmd;
    /**
     * Created once per service instance, so repeated compress calls fill and return the same
     * object.
     */
    final CompressorResponse response = new CompressorResponse();

    public CmdLineService(ObjectMapper mapper, CommandLine cmd) {
        this.mapper = mapper;
        this.cmd = cmd;
    }

    /**
     * The engine runs only after the request has been built; a ParseException reaches the caller,
     * while any other Throwable, Errors included, is returned as a code-12 response without
     * touching the engine.
     */
    public CompressorResponse compress() throws ParseException {

        CmdLineCompressorRequest request;
        try {
            request = buildRequest(cmd);
        } catch (ParseException pe) {
            logger.error(pe.getMessage());
            throw pe;
        } catch (Throwable e) {
            response.setCode(12);  // Unknown exception
            response.setMessage(ThrowableUtils.rootMessage(e));
            return response;
        }

        // A new engine is made for each call with the shared mapper, and it writes its outcome
        // into response.
        new CompressorEngine(mapper).doWork(request, response);
        if (response.getMessage() != null) {
            logger.info(response.getMessage());
        }
        return response;
    }

    /**
     * Order matters: the input must be set first because both the output default and the
     * scan-index check read it.
     */
    private CmdLineCompressorRequest buildRequest(CommandLine cmd) throws ParseException {

        CmdLineCompressorRequest request = new CmdLineCompressorRequest();

        // parse positional input path
        if (cmd.getArgs().length == 0) {
            // No positional argument gives an empty path, taken relative to the working directory.
            request.setInput(Paths.get(""));
        } else if (cmd.getArgs().length == 1) {
            request.setInput(Paths.get(cmd.getArgs()[0]));
        } else {
            throw new ParseException(Messages.getMessage("cmd.parser.arg_overflow"));
        }

        // parse output path
        if (cmd.hasOption("d")) {
            // An explicit -d value is made absolute; otherwise the directory comes from the input,
            // e.g. input scans/site.e57 gives the absolute scans directory.
            request.setOutput(Paths.get(cmd.getOptionValue("d")).toAbsolutePath());
        } else {
            request.setOutput(resolvePathFromInput(request.getInput()));
        }

        // parse scan index
        if (cmd.hasOption("i")) {
            String i = cmd.getOptionValue("i");
            try {
                request.setIndex(Integer.valueOf(i));
            } catch (NumberFormatException e) {
                throw new ParseException(Messages.getMessage("cmd.parser.scan_index.format_error", i));
            }
            // Checked after the number is parsed, so a malformed index is reported before the
            // directory rule; an index is refused when the input is a directory.
            if (Files.isDirectory(request.getInput())) {
                throw new ParseException(Messages.getMessage("cmd.parser.scan_index.e57_only"));
            }
        }

        // parse quality indicator
        request.setMaxPrecision(cmd.hasOption("x"));

        // parse verbosity
        request.setVerbose(cmd.hasOption("v"));

        // When the switch is off the advanced options are never read, even if they were given.
        if (OptionsHandler.ADVANCED) {
            parseAdvanced(cmd, request);
        }

        // prepare directory structure
        DirectoryUtils.ensureDirectory(request.getOutput());

        // The directory step runs last, so if it throws, compress catches it and reports code 12.
        return request;
    }

    /**
     * SneakyThrows lets the ParseExceptions below escape undeclared; at runtime they are still
     * ParseExceptions, so compress logs and rethrows them.
     */
    @SneakyThrows
    private void parseAdvanced(CommandLine cmd, CmdLineCompressorRequest request) {

        if (cmd.hasOption("noapplynorth")) {
            // There is only a switch to turn north application off; without it the request keeps
            // its own default.
            request.setApplyNorth(false);
        }

        if (cmd.hasOption("ntx")) {
            // All three tolerances go through parseTolerance, e.g. "0.5" becomes 0.5f and "abc"
            // becomes a ParseException.
            request.setNorthDeltaXTolerance(parseTolerance(cmd.getOptionValue("ntx")));
        }

        if (cmd.hasOption("ntzu")) {
            request.setNorthDeltaZToleranceUp(parseTolerance(cmd.getOptionValue("ntzu")));
        }

        if (cmd.hasOption("ntzg")) {
            request.setNorthDeltaZToleranceDown(parseTolerance(cmd.getOptionValue("ntzg")));
        }

        if (cmd.hasOption("np")) {
            var np = cmd.getOptionValue("np");
            // An unknown name yields an empty Optional, which becomes a ParseException naming the
            // given value.
            var choice = AbstractCompressorRequest.findNorthPointChoice(np)
                .orElseThrow(() -> new ParseException(Messages.getMessage("cmd.parser.north_pointer.format_error", np)));
            request.setNorthPointChoice(choice);
        }

        if (cmd.hasOption("levels")) {
            var l = cmd.getOptionValue("levels");
            int value;
            try {
                value = Integer.parseInt(l);
            } catch (NumberFormatException e) {
                throw new ParseException(Messages.getMessage("cmd.parser.levels.format_error", l, AbstractCompressorRequest.MAX_OFFSET_LEVELS));
            }
            if (!AbstractCompressorRequest.isValidOffsetLevels(value)) {
                // Non-numeric and out-of-range values share one message, which quotes
                // MAX_OFFSET_LEVELS as the limit.
                throw new ParseException(Messages.getMessage("cmd.parser.levels.format_error", l, AbstractCompressorRequest.MAX_OFFSET_LEVELS));
            }
            request.setOffsetLevels(value);
        }

        if (cmd.hasOption("image")) {
            var i = cmd.getOptionValue("image");
            try {
                // Only the number format is checked here; no range check is applied.
                request.setSphericalImage(Integer.valueOf(i));
            } catch (NumberFormatException e) {
                throw new ParseException(Messages.getMessage("cmd.parser.image.format_error", i));
            }
        }

        // Always set, so a missing option means false.
        request.setSourceSha256(cmd.hasOption("sha256"));

        if (cmd.hasOption("tilt")) {
            var t = cmd.getOptionValue("tilt");
            double value;
            try {
                value = Double.parseDouble(t);
            } catch (NumberFormatException e) {
                throw new ParseException(Messages.getMessage("cmd.parser.tilt.format_error", t));
            }
            // A value that parses but fails isValidTilt is reported with the same message as a
            // non-number.
            if (!AbstractCompressorRequest.isValidTilt(value)) {
                throw new ParseException(Messages.getMessage("cmd.parser.tilt.format_error", t));
            }
            request.setTilt(value);
        }
    }

    /**
     * Float.parseFloat also accepts forms such as "1e-3"; any failure becomes a ParseException
     * quoting the value.
     */
    private static float parseTolerance(String value) throws ParseException {
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            throw new ParseException(Messages.getMessage("cmd.parser.north_delta_tolerance.format_error", value));
        }
    }

    /**
     * A path that is not an existing directory, including a file or a path that does not exist,
     * yields its absolute parent, e.g. relative a.e57 gives the working directory.
     */
    static Path resolvePathFromInput(Path input) {
        if (Files.isDirectory(input)) {
            return input.toAbsolutePath();
        }
        return input.toAbsolutePath().getParent();
    }

}
