/*
 * Returns normally only when the license check succeeds for the given bearer. The service URL
 * comes from the viinplan.meta.url property, otherwise from the text of run/.app located through
 * RunDirectories; with neither, AuthenticationException is thrown. The credentials come from
 * CredentialsReader, and both are posted through LicenseClient. A response for which isKo() is
 * true is turned into an AuthenticationException carrying its message.
 */
package co.melnoria.components.license;

import co.melnoria.components.files.io.FileText;
import co.melnoria.components.files.io.PropertyLookup;
import co.melnoria.components.files.io.RunDirectories;
import co.melnoria.components.files.trace.ThrowableUtils;
import co.melnoria.components.license.exception.AuthenticationException;
import co.melnoria.components.license.exception.CredentialsException;
import co.melnoria.components.license.exception.InternalAuthenticationException;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

public class LicenseVerifier {

    private ObjectMapper mapper;

    public LicenseVerifier(ObjectMapper mapper){
        this.mapper = mapper;
    };

    public final void checkLicense(String bearer){
        final Optional<String> url;
        try {
            final String key = "viinplan.meta.url";
            String urlProp;
            if((urlProp = PropertyLookup.getProperty(key, null)) != null){
                url = Optional.of(urlProp);
            }else{
                Optional<Path> maybeRunDirectory;
                final Path runfilePath;
                // The whole text read from the run file is taken as the URL.
                if((maybeRunDirectory = RunDirectories.find("run/.app")).isPresent() && Files.isRegularFile((runfilePath = maybeRunDirectory.get()))){
                    url = Optional.of(FileText.read(runfilePath));
                }else{
                    url = Optional.empty();
                }
            }
        }catch(IOException e){
            throw new InternalAuthenticationException(Messages2.get("auth.internal.exception", ThrowableUtils.describe(e)), e);
        }

        if(!url.isPresent()){
            throw new AuthenticationException(Messages2.get("auth.plantview.not_running"));
        }

        final String authFile;
        try {
            authFile = CredentialsReader.readCredentials();
        }catch(CredentialsException c){
            throw new InternalAuthenticationException(c.getMessage());
        }

        final LicenseResponse response;
        // A new LicenseClient is built per check with the shared mapper; the credentials text is
        // the second argument of LicenseRequest.create.
        if((response = new LicenseClient(mapper).requestLicense(LicenseRequest.create(url.get(), authFile, bearer))).isKo()){
            throw new AuthenticationException(response.getMessage());
        }
    }
}
