/*
 * Warns about every discarded scan, grouped by source file in the order the files first appear in
 * the discarded list. Each file gets one summary warning, and each scan gets one line giving its
 * reason.
 */
package co.melnoria.components.e57vpz.compressor.engine;

import co.melnoria.components.e57vpz.compressor.CompressorContext;
import co.melnoria.components.e57vpz.engine.Processor;
import co.melnoria.e57scan.ScanEntry;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportInvalidScanProcessor implements Processor<CompressorContext>
{

    private static final Logger logger = LoggerFactory.getLogger(ReportInvalidScanProcessor.class);

    @Override
    public void process(CompressorContext context)
    {
        Map<Path, List<ScanEntry>> byFile = new LinkedHashMap<>();
        for (ScanEntry entry: context.discarded())
        {
            // LinkedHashMap keeps first-seen file order, so the warnings follow the discarded
            // list.
            byFile.computeIfAbsent(entry.file, p -> new ArrayList<>()).add(entry);
        }

        for (Map.Entry<Path, List<ScanEntry>> group: byFile.entrySet())
        {
            report(context, group.getKey(), group.getValue());
        }
    }

    private void report(CompressorContext context, Path file, List<ScanEntry> discarded)
    {
        String filePath = file.toAbsolutePath().toString();
        String fileName = file.getFileName().toString();

        // A lone entry with index -1 stands for the whole file failing, so only its error is
        // reported. A file with that entry plus others goes through the per-scan loop instead.
        if (discarded.size() == 1 && discarded.get(0).index == -1)
        {
            context.warn(logger, "proc.report.root_ex",
                    filePath, discarded.get(0).error);
            return;
        }

        context.warn(logger, "proc.report.invalid_scans", filePath, discarded.size());

        for (ScanEntry entry: discarded)
        {
            // The checks are ordered: a read error wins over a record, which wins over an invalid
            // grid. An entry matching none of them is reported as lacking a panorama.
            if (entry.error != null)
            {
                context.warn(logger, "proc.report.scan.read_error",
                        entry.index, entry.error);
            }
            else if (entry.hasRecord())
            {
                context.warn(logger, "proc.report.scan.no_range_map",
                        fileName, entry.index, entry.warning);
            }
            else if (!entry.valid)
            {
                context.warn(logger, "proc.report.scan.no_grid",
                        fileName, entry.index);
            }
            else
            {
                context.warn(logger, "proc.report.scan.no_panorama",
                        fileName, entry.index);
            }
        }
    }
}
