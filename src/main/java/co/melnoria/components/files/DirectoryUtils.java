package co.melnoria.components.files;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stateless file helpers.
 */
public final class DirectoryUtils {

    /**
     * Ensures {@code path} exists as a directory, creating missing
     * ancestors as needed. Throws {@link UncheckedIOException} when the
     * path exists but is not a directory or cannot be created.
     */
    public static void ensureDirectory(Path path) {
        if (!Files.isDirectory(path)) {
            try {
                // notExists is false both when a non-directory exists and when existence cannot be
                // determined, so both cases are rejected.
                if (!Files.notExists(path)) {
                    throw new IOException("invalid output directory '" + absolutePathOf(path) + "'");
                } else {
                    // Also creates any missing parent directories.
                    Files.createDirectories(path);
                }
            } catch (IOException ex) {
                // Wrapped so callers need not declare a checked exception.
                throw new UncheckedIOException(ex);
            }
        }
    }

    /**
     * Returns the absolute path as a string, e.g. for diagnostics.
     */
    public static String absolutePathOf(Path path) {
        return path.toAbsolutePath().toString();
    }
}
