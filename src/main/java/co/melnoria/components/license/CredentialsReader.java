/*
 * Locates the credentials file and returns its whole text. A path given by the viinplan.meta.auth
 * property wins; otherwise the file .auth inside the directory found by RunDirectories.find() is
 * used. I/O errors become InternalCredentialsException. No run directory gives
 * AuthenticationException. A path that is not a regular file gives CredentialsException.
 */
package co.melnoria.components.license;

import co.melnoria.components.files.io.FileText;
import co.melnoria.components.files.io.PropertyLookup;
import co.melnoria.components.files.io.RunDirectories;
import co.melnoria.components.files.trace.ThrowableUtils;
import co.melnoria.components.license.exception.AuthenticationException;
import co.melnoria.components.license.exception.CredentialsException;
import co.melnoria.components.license.exception.InternalCredentialsException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

public final class CredentialsReader {

    public static String readCredentials(){
        final String envKey = "viinplan.meta.auth";
        final Path authFile;
        String authFileProp;
        // The default passed is null, so a null result here means no path was configured, and only
        // then is the run directory searched.
        if((authFileProp = PropertyLookup.getProperty(envKey, null)) == null) {
            Optional<Path> runFileDirectory;
            try {
                runFileDirectory = RunDirectories.find();
            } catch (IOException e) {
                throw new InternalCredentialsException(Messages2.get("auth.internal.credentials.exception", ThrowableUtils.describe(e)), e);
            }

            if (runFileDirectory.isPresent()) {
                authFile = runFileDirectory.get().resolve(".auth");
            } else {
                throw new AuthenticationException(Messages2.get("auth.plantview.not_running"));
            }
        }else{
            authFile = Paths.get(authFileProp);
        }

        // This runs after both branches, so a configured path that names a directory or nothing
        // fails the same way as a missing .auth file.
        if(Files.isRegularFile(authFile)) {
            try {
                return FileText.read(authFile);
            } catch (IOException e) {
                throw new InternalCredentialsException(Messages2.get("auth.internal.credentials.read_error", ThrowableUtils.describe(e)), e);
            }
        }else{
            throw new CredentialsException(Messages2.get("auth.credentials.not_provided"));
        }
    }

}
