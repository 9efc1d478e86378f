package co.melnoria.components.e57vpz.compressor.engine;

import co.melnoria.components.e57vpz.compressor.ScanContext;
import co.melnoria.e57scan.ProgressListener;

import java.text.MessageFormat;

/**
 * Progress listener created by ScanLog.pointCounter. step is the reporting interval, total the
 * expected point count, and countFormat the padding for the printed count.
 */
final class ScanLog$1
implements ProgressListener
{
    final ScanContext context;
    final long step;
    final long total;
    final String countFormat;

    @Override
    public final void pointRead(int pass, long points)
    {
        // At the first point of pass 2, verbose runs close the preceding block with a separator
        // and a blank line.
        if (pass == 2 && points == 1 && context.isVerbose())
            {
                context.info(ScanLog.logger, "---");
                context.info(ScanLog.logger, "");
            }
            // Only multiples of step are logged, giving about ten lines per pass.
            if (points % step != 0)
            {
                return;
            }
            // Percentage of total, rounded to a whole number, e.g. 500 of 2000 gives 25.
            final int percent = Math.round((float) points / total * 100.0f);
            context.info(ScanLog.logger, pass == 1 ? "vpz.point_cloud.read" : "vpz.point_cloud.offsets",
                String.format("%3d", percent),
                String.format(countFormat, MessageFormat.format("{0}", points)));
    }

    @Override
    public final void passEnded(int pass, long points, long invalid)
    {
        // Pass 1 reports the points read and, when verbose, the invalid points. Any other pass
        // reports the offsets total.
        if (pass == 1)
            {
                context.info(ScanLog.logger, "vpz.point_cloud.read.total", points);
                if (context.isVerbose())
                {
                    context.info(ScanLog.logger, "vpz.point_cloud.invalid.total", invalid);
                }
            }
            else
            {
                context.info(ScanLog.logger, "vpz.point_cloud.offsets.total", points);
            }
    }

    ScanLog$1(ScanContext context, long step, long total, String countFormat) {
        this.context = context;
        this.step = step;
        this.total = total;
        this.countFormat = countFormat;
    }
}
