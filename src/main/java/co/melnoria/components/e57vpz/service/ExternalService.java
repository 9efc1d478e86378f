/*
 * Runs the external mode: reads a JSON envelope from the source named by the stdin option, checks
 * that it asks for compression, converts its nested request to CompressorRequest, validates and
 * maps that onto an ExternalCompressorRequest, and runs the engine. Read and JSON errors,
 * unsupported actions and runtime exceptions from conversion, validation or the engine come back
 * as a failed ResultSink carrying the root-cause message. Output defaults use
 * CmdLineService.resolvePathFromInput, so both modes choose the same directory.
 */
package co.melnoria.components.e57vpz.service;

import co.melnoria.components.files.DirectoryUtils;
import co.melnoria.components.files.trace.ThrowableUtils;
import co.melnoria.components.files.io.InputStreams;
import co.melnoria.components.files.result.ResultSink;
import co.melnoria.components.e57vpz.compressor.AbstractCompressorRequest;
import co.melnoria.components.e57vpz.compressor.CompressorResponse;
import co.melnoria.components.e57vpz.compressor.ExternalCompressorRequest;
import co.melnoria.components.e57vpz.compressor.engine.CompressorEngine;
import co.melnoria.components.e57vpz.i18n.Messages;
import co.melnoria.components.e57vpz.io.ExternalRequest;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

import lombok.SneakyThrows;

import org.apache.commons.cli.CommandLine;

/**
 * Reads a JSON service request from the source given by the {@code stdin} option. Only the {@code compress} action
 * is supported.
 */
public class ExternalService {

    final ObjectMapper mapper;
    final CommandLine  cmd;

    public ExternalService(final ObjectMapper mapper, final CommandLine cmd) {
        this.mapper = mapper;
        this.cmd = cmd;
    }

    @SneakyThrows
    public ResultSink doWork() {

        ExternalRequest serviceRequest;
        // The stream from InputStreams.open is closed by try-with-resources once the envelope is
        // read.
        try (InputStream is = InputStreams.open(cmd.getOptionValue("stdin"))) {
            serviceRequest = mapper.readValue(is, ExternalRequest.class);
        } catch (IOException e) {
            // Jackson parse and mapping errors are IOExceptions, so malformed JSON also ends here.
            return ResultSink.ko(ThrowableUtils.rootMessage(e));
        }

        // Any action other than compress is refused, and the refusal names the action.
        if (!serviceRequest.isCompressRequest()) {
            return ResultSink.ko(Messages.getMessage("ext.action.unsupported", serviceRequest.getAction()));
        }

        ResultSink sink;
        try {
            // Catches the IllegalArgumentExceptions raised by validation and by a failed
            // convertValue, as well as engine runtime failures.
            sink = processCompressRequest(serviceRequest);
        } catch (RuntimeException e) {
            sink = ResultSink.ko(ThrowableUtils.rootMessage(e));
        }

        return sink;
    }

    private ResultSink processCompressRequest(ExternalRequest serviceRequest) {
        // Rebuilds the nested part of the envelope as a CompressorRequest.
        CompressorRequest nested = mapper.convertValue(serviceRequest.getRequest(), CompressorRequest.class);
        ExternalCompressorRequest compressorRequest = buildCompressorRequest(nested);
        CompressorResponse response = new CompressorResponse();
        new CompressorEngine(mapper).doWork(compressorRequest, response);
        // The filled CompressorResponse itself is returned as the sink.
        return response;
    }

    /**
     * Directory preparation runs only after all checks pass, so an invalid request fails before
     * ensureDirectory is reached.
     */
    ExternalCompressorRequest buildCompressorRequest(CompressorRequest serviceRequest) {
        if (serviceRequest.getInput() == null) {
            throw new IllegalArgumentException(Messages.getMessage("cmd.parser.arg_required"));
        }

        ExternalCompressorRequest request = new ExternalCompressorRequest();
        request.setInput(serviceRequest.getInput());
        request.setOutput(serviceRequest.getOutput() != null
                ? serviceRequest.getOutput().toAbsolutePath()
                : CmdLineService.resolvePathFromInput(serviceRequest.getInput()));
        request.setIndex(serviceRequest.getIndex());
        // Precision strings are turned into the engine's boolean here; an unknown value throws
        // before the advanced fields are read.
        request.setMaxPrecision(isMaximum(serviceRequest.getPrecision()));

        applyAdvanced(serviceRequest, request);

        DirectoryUtils.ensureDirectory(request.getOutput());
        return request;
    }

    /**
     * Unlike the command line, these fields are applied without any advanced-mode switch.
     */
    private static void applyAdvanced(CompressorRequest serviceRequest, ExternalCompressorRequest request) {
        if (serviceRequest.getApplyNorth() != null) {
            request.setApplyNorth(serviceRequest.getApplyNorth());
        }
        if (serviceRequest.getNorthDeltaXTolerance() != null) {
            request.setNorthDeltaXTolerance(serviceRequest.getNorthDeltaXTolerance());
        }
        if (serviceRequest.getNorthDeltaZToleranceUp() != null) {
            request.setNorthDeltaZToleranceUp(serviceRequest.getNorthDeltaZToleranceUp());
        }
        if (serviceRequest.getNorthDeltaZToleranceDown() != null) {
            request.setNorthDeltaZToleranceDown(serviceRequest.getNorthDeltaZToleranceDown());
        }
        if (serviceRequest.getNorthPointChoice() != null) {
            var choice = serviceRequest.getNorthPointChoice();
            // A name that findNorthPointChoice does not know becomes an IllegalArgumentException
            // quoting it.
            request.setNorthPointChoice(AbstractCompressorRequest.findNorthPointChoice(choice)
                    .orElseThrow(() -> new IllegalArgumentException(
                            Messages.getMessage("cmd.parser.north_pointer.format_error", choice))));
        }
        if (serviceRequest.getOffsetLevels() != null) {
            if (!AbstractCompressorRequest.isValidOffsetLevels(serviceRequest.getOffsetLevels())) {
                throw new IllegalArgumentException(Messages.getMessage("cmd.parser.levels.format_error", serviceRequest.getOffsetLevels(), AbstractCompressorRequest.MAX_OFFSET_LEVELS));
            }
            request.setOffsetLevels(serviceRequest.getOffsetLevels());
        }
        // Copied unconditionally, so a missing value sets null.
        request.setSphericalImage(serviceRequest.getSphericalImage());
        // Only an explicit true enables hashing; null gives false.
        request.setSourceSha256(Boolean.TRUE.equals(serviceRequest.getSha256()));
        if (serviceRequest.getTilt() != null) {
            if (!AbstractCompressorRequest.isValidTilt(serviceRequest.getTilt())) {
                throw new IllegalArgumentException(Messages.getMessage("cmd.parser.tilt.format_error", serviceRequest.getTilt()));
            }
            request.setTilt(serviceRequest.getTilt());
        }
    }

    /**
     * Matching is case-sensitive: "MAXIMUM" gives true, while "maximum" throws.
     */
    private static boolean isMaximum(String precision) {
        if (precision == null || CompressorRequest.STANDARD.equals(precision)) {
            return false;
        }
        if (CompressorRequest.MAXIMUM.equals(precision)) {
            return true;
        }
        throw new IllegalArgumentException(Messages.getMessage("ext.precision.invalid", precision));
    }

}
