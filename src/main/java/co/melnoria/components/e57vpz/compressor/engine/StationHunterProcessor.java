/*
 * Resolves the request's input path into a scan search result stored on the context, either by
 * loading a whole folder or a single file. It fails with a ProcessorException when the path is
 * absent or is neither a folder nor a regular file.
 */
package co.melnoria.components.e57vpz.compressor.engine;

import co.melnoria.components.e57vpz.compressor.CompressorContext;
import co.melnoria.components.e57vpz.engine.Processor;
import co.melnoria.components.e57vpz.engine.ProcessorException;
import co.melnoria.components.e57vpz.i18n.Messages;
import co.melnoria.components.files.DirectoryUtils;
import co.melnoria.e57scan.ScanLoader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StationHunterProcessor implements Processor<CompressorContext>
{

    private static final Logger logger = LoggerFactory.getLogger(StationHunterProcessor.class);

    @Override
    public void process(CompressorContext context)
    {
        Path path = context.request().getInput();
        // Files.notExists is false when existence cannot be determined, so such a path passes this
        // check and ends in the invalid-file branch below.
        if (Files.notExists(path))
        {
            throw new ProcessorException(
                    Messages.getMessage("io.path.not_found", DirectoryUtils.absolutePathOf(path)));
        }
        context.info(logger, "proc.hunter.searching", DirectoryUtils.absolutePathOf(path));

        if (Files.isDirectory(path))
        {
            // A scan index can only be given with a single file, so it is rejected for folders.
            if (context.request().getIndex() != null)
            {
                throw new ProcessorException(Messages.getMessage("cmd.parser.scan_index.e57_only"));
            }
            try
            {
                context.setSearchResult(ScanLoader.loadFolder(path));
            }
            catch (IOException e)
            {
                // An IOException while reading the folder is reported with the path-not-found
                // message, with the original exception kept as the cause.
                throw new ProcessorException(
                        Messages.getMessage("io.path.not_found", DirectoryUtils.absolutePathOf(path)), e);
            }
        }
        else if (Files.isRegularFile(path))
        {
            context.setSearchResult(ScanLoader.loadFile(path));
        }
        else
        {
            throw new ProcessorException(
                    Messages.getMessage("io.path.invalid_e57_file", DirectoryUtils.absolutePathOf(path)));
        }
    }
}
