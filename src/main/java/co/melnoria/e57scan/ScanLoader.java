/*
 * Lists the scans in E57 files as ScanEntry objects that carry their success or error inline.
 * loadFolder picks the regular files whose names end in .e57 in any letter case, sorts them and
 * joins each file's loadFile result. loadFile first reads the Image2D records to collect the
 * Data3D guids they point to and the indices of spherical records. It then makes one entry per
 * Data3D. If every Data3D loaded but none has both row and column indices, the spherical records
 * take their place.
 */
package co.melnoria.e57scan;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Loads E57 scans from a file or a folder. */
public final class ScanLoader
{
    /**
     * Loads every .e57 file in a folder, in sorted order.
     *
     * <p>Returns one entry per scan with its result inline ({@link ScanEntry#isSuccessful});
     * malformed scans are kept rather than dropped. A file that cannot be loaded at all yields a
     * single errored entry with index -1.
     */
    public static LoadResult loadFolder(final Path dir) throws IOException
    {
        final var files = new ArrayList<Path>();
        try (var stream = Files.newDirectoryStream(dir))
        {
            for (final Path p : stream)
                if (Files.isRegularFile(p) && p.getFileName().toString().toLowerCase().endsWith(".e57"))
                    files.add(p);
        }
        // Sorting by path makes the output order independent of the order the directory listing
        // returns.
        Collections.sort(files);
        final var scans = new ArrayList<ScanEntry>();
        for (final Path f : files)
        {
            try
            {
                scans.addAll(loadFile(f).getScans());
            }
            catch (final Exception e)
            {
                // Any exception from loadFile, including failing to open the file, becomes one
                // entry with index -1, so the remaining files still load.
                scans.add(new ScanEntry(f, -1, null, null, false, false, null,
                        describeError(e)));
            }
        }

        return new LoadResult(scans);
    }

    /** Loads every scan in one file via zalvorio. */
    public static LoadResult loadFile(final Path file)
    {
        final var scans = new ArrayList<ScanEntry>();

        final org.zalvorio.model.E57File e57 = new org.zalvorio.model.E57File(file.toString(), 0);
        try
        {
            final Set<String> grouped = new HashSet<>();
            // header indices loaded directly when no data entry is valid
            final List<Integer> recordScans = new ArrayList<>();
            for (int i = 0; i < e57.getImage2DCount(); i++)
            {
                final org.zalvorio.model.Image2D record = e57.getImage2D(i);
                // A record with a pinhole or spherical image marks its Data3D as listed; that flag
                // becomes fromRecord, which isSuccessful requires for data entries.
                if (record.pinholeRepresentation.imageWidth > 0 || record.sphericalRepresentation.imageWidth > 0)
                    grouped.add(record.associatedData3DGuid);

                // Only spherical records are kept as candidates to stand in for the scans.
                if (record.sphericalRepresentation.imageWidth > 0) recordScans.add(i);
            }

            final List<ScanEntry> dataEntries = new ArrayList<>();
            // A single failed Data3D sets hadError, which rules out the fallback to header
            // records.
            boolean hasValid = false, hadError = false;
            final int scanCount = (int) e57.getData3DCount();
            for (int idx = 0; idx < scanCount; idx++)
            {
                try
                {
                    final org.zalvorio.model.Data3D s = e57.getData3D(idx);
                    final boolean valid = s.pointFormat.hasRowIndex && s.pointFormat.hasColumnIndex;
                    final boolean listed = grouped.contains(s.guid);
                    dataEntries.add(new ScanEntry(file, idx, s.name, s.guid, valid, listed, s, null));
                    hasValid |= valid;
                }
                catch (final Exception e)
                {
                    // A Data3D that throws keeps its index and gets an entry with the error
                    // message instead of being dropped.
                    dataEntries.add(new ScanEntry(file, idx, null, null, false, false, null,
                            describeError(e)));
                    hadError = true;
                }
            }

            if (scanCount > 0 && !hasValid && !hadError
                    && !recordScans.isEmpty())
            {
                // No errors and scanCount above zero mean entry 0 exists and has its Data3D; every
                // record entry shares it as host.
                final org.zalvorio.model.Data3D host = dataEntries.get(0).scanInfo;
                for (final int p : recordScans)
                    try
                    {
                        final org.zalvorio.model.Image2D record = e57.getImage2D(p);
                        // Record entries are marked invalid but listed; their success depends only
                        // on having no error and no warning from checkSupported.
                        scans.add(new ScanEntry(file, p, ScanModel.stripImageExtension(record), record.guid, false,
                                true, host, record, ScanModel.checkSupported(e57, p), null));
                    }
                    catch (final Exception e)
                    {
                        scans.add(new ScanEntry(file, p, null, null, false, false, null,
                                describeError(e)));
                    }
            }
            else scans.addAll(dataEntries);
        }
        finally
        {
            // Closing in finally releases the file even when reading the records throws.
            e57.close();
        }

        return new LoadResult(scans);
    }

    private static String describeError(final Exception e)
    {
        final String message = e.getMessage();
        // Falling back to toString gives a non-null error text, so the entry never counts as
        // successful.
        return message == null ? e.toString() : message;
    }
}
