/*
 * Processor that ignores its context and only checks the license through a LicenseVerifier built
 * from the given Jackson mapper, passing it the translated "plantview.build" message.
 */
package co.melnoria.components.e57vpz.engine;

import co.melnoria.components.e57vpz.i18n.Messages;
import co.melnoria.components.license.LicenseVerifier;

import com.fasterxml.jackson.databind.ObjectMapper;

public class LicenseProcessor<T> implements Processor<T> {

    private final LicenseVerifier authenticationProvider;

    public LicenseProcessor(ObjectMapper mapper) {
        authenticationProvider = new LicenseVerifier(mapper);
    }

    @Override
    public void process(T context) {
        authenticationProvider.checkLicense(Messages.getMessage("plantview.build"));
    }
}
