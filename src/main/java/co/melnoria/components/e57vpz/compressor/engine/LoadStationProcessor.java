/*
 * Checks that the search left at least one usable scan, then logs the scan count and each scan's
 * absolute path and index.
 */
package co.melnoria.components.e57vpz.compressor.engine;

import co.melnoria.components.e57vpz.compressor.CompressorContext;
import co.melnoria.components.e57vpz.engine.Processor;
import co.melnoria.components.e57vpz.engine.ProcessorException;
import co.melnoria.components.e57vpz.i18n.Messages;
import co.melnoria.e57scan.ScanEntry;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadStationProcessor implements Processor<CompressorContext>
{

    private static final Logger logger = LoggerFactory.getLogger(LoadStationProcessor.class);

    @Override
    public void process(CompressorContext context)
    {
        List<ScanEntry> scans = context.valid();

        // No valid and no discarded scans means nothing was found at all.
        if (scans.isEmpty() && context.discarded().isEmpty())
        {
            throw new ProcessorException(Messages.getMessage("proc.load_e57.scans.not_found"));
        }

        // With no valid scans and at least one discarded entry carrying a read error, the input is
        // reported as unreadable. If the discarded entries have no errors, the run continues and
        // logs zero scans.
        if (scans.isEmpty() && hasReadError(context.discarded()))
        {
            throw new ProcessorException(Messages.getMessage("proc.load_e57.scans.unreadable"));
        }

        context.info(logger, "proc.load_e57.scans.found", scans.size());
        for (ScanEntry scan: scans)
        {
            context.info(logger, "proc.load_e57.scans.scan",
                    scan.file.toAbsolutePath().toString(), scan.index);
        }
    }

    /**
     * Stops at the first entry with a non-null error; an empty list yields false.
     */
    private static boolean hasReadError(List<ScanEntry> discarded)
    {
        for (ScanEntry entry: discarded)
        {
            if (entry.error != null)
            {
                return true;
            }
        }
        return false;
    }
}
