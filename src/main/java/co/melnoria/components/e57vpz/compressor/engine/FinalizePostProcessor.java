/*
 * Turns the pipeline outcome into a response code, message and error text. A thrown failure gives
 * code 12 with the root message. Recorded station errors give code 12 with one error line per
 * station. Otherwise the code is 0 with the produced and dropped counts.
 */
package co.melnoria.components.e57vpz.compressor.engine;

import co.melnoria.components.e57vpz.compressor.CompressorContext;
import co.melnoria.components.e57vpz.compressor.CompressorResponse;
import co.melnoria.components.e57vpz.engine.PostProcessor;
import co.melnoria.components.e57vpz.engine.ProcessorException;
import co.melnoria.components.e57vpz.i18n.Messages;
import co.melnoria.components.files.trace.ThrowableUtils;
import co.melnoria.components.license.exception.AuthenticationException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Objects;

public class FinalizePostProcessor implements PostProcessor<CompressorContext, CompressorResponse>
{
    @Override
    public void process(CompressorContext context, CompressorResponse response, Throwable throwable)
    {
        if (throwable != null)
        {
            response.setCode(12);
            response.setMessage(ThrowableUtils.rootMessage(throwable));

            // When ThrowableUtils.hasCause finds an AuthenticationException, the error text
            // repeats the message instead of holding a stack trace.
            if (ThrowableUtils.hasCause(throwable, AuthenticationException.class))
            {
                response.setError(response.getMessage());
                return;
            }
            else if (ThrowableUtils.hasCause(throwable, ProcessorException.class))
            {
                // For a ProcessorException the error field is left untouched, so only the message
                // reaches the caller.
                return;
            }

            String stackTrace;
            if (Objects.isNull(throwable))
            {
                stackTrace = null;
            }
            else
            {
                // Any other failure gets its full stack trace as the error text.
                StringWriter writer = new StringWriter();
                throwable.printStackTrace(new PrintWriter(writer));
                stackTrace = writer.toString();
            }
            response.setError(stackTrace);
            return;
        }

        final int produced = context.produced().size();
        // Discarded entries are counted only once a search result has been set; before that,
        // dropped is 0.
        final int dropped = context.searchResult() == null ? 0 : context.discarded().size();

        if (!context.errors().isEmpty())
        {
            response.setCode(12);
            // Errors recorded on the context make the run fail even though no processor threw.
            response.setMessage(Messages.getMessage("proc.finalize.errors", context.errors().size(), produced, dropped));

            final StringBuilder builder = new StringBuilder();
            //Convert to error log
            for (CompressorContext.StationError err: context.errors())
            {
                // Writes one line per error, each ending in a newline: two errors in a.e57 give
                // two lines, each with the file name, scan index and message.
                builder.append(Messages.getMessage("proc.finalize.e57_error.line",
                        err.path.getFileName().toString(),
                        err.index,
                        err.message)).append("\n");
            }
            response.setError(builder.toString());
            return;
        }

        response.setCode(0);
        response.setMessage(Messages.getMessage("proc.finalize.produced", produced, dropped));
    }
}
