/*
 * Runs one compression request through a fixed chain of processors that share a single
 * CompressorContext, then passes the outcome to post-processors that fill in the response.
 * StationHunterProcessor runs before ReportInvalidScanProcessor and LoadStationProcessor, which
 * read the discarded and valid scan lists from that same context.
 */
package co.melnoria.components.e57vpz.compressor.engine;

import co.melnoria.components.e57vpz.compressor.AbstractCompressorRequest;
import co.melnoria.components.e57vpz.compressor.CompressorContext;
import co.melnoria.components.e57vpz.compressor.CompressorResponse;
import co.melnoria.components.e57vpz.engine.LicenseProcessor;
import co.melnoria.components.e57vpz.engine.PostProcessor;
import co.melnoria.components.e57vpz.engine.Processor;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

public class CompressorEngine
{
    /**
     * These run in insertion order, and a processor that throws stops every processor after it.
     */
    protected List<Processor<CompressorContext>> processors
        = new ArrayList<>();

    protected List<PostProcessor<CompressorContext, CompressorResponse>> postProcessors
        = new ArrayList<>();

    /**
     * The ObjectMapper is passed only to LicenseProcessor.
     */
    public CompressorEngine(ObjectMapper objectMapper)
    {
        processors.add(new LicenseProcessor(objectMapper));
        processors.add(new StationHunterProcessor());
        processors.add(new ReportInvalidScanProcessor());
        processors.add(new LoadStationProcessor());
        processors.add(new RunInfoProcessor());
        processors.add(new VpzFileProcessor());

        postProcessors.add(new FinalizePostProcessor());
    }

    public void doWork(AbstractCompressorRequest request, CompressorResponse response)
    {
        // A fresh context is made on each call, so nothing carries over between requests on the
        // same engine.
        CompressorContext context = new CompressorContext(request);

        try
        {
            for (Processor<CompressorContext> processor: processors)
            {
                processor.process(context);
            }
        }
        catch(Throwable e)
        {
            // Catching Throwable also covers Errors, so the post-processors receive the failure
            // instead of it propagating to the caller.
            for (PostProcessor<CompressorContext, CompressorResponse> postProcessor: postProcessors)
            {
                postProcessor.process(context, response, e);
            }
            // Returning here keeps the post-processors from running a second time with a null
            // throwable.
            return;

        }

        for (PostProcessor<CompressorContext, CompressorResponse> postProcessor: postProcessors)
        {
            postProcessor.process(context, response, null);
        }
    }
}
