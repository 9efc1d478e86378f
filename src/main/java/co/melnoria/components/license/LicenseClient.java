/*
 * Sends one license request as an HTTP POST whose JSON body holds the bearer, and reports every
 * outcome through a LicenseResponse rather than by throwing. A 200 answer is parsed by the Jackson
 * mapper handed to the constructor. Any other status, and any exception, instead fill code and
 * message of a freshly created response.
 */
package co.melnoria.components.license;

import co.melnoria.components.files.trace.ThrowableUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class LicenseClient {

    private ObjectMapper mapper;

    public LicenseClient(ObjectMapper mapper){
        this.mapper = mapper;
    }

    public final LicenseResponse requestLicense(LicenseRequest request){
        HttpURLConnection connection = null;
        LicenseResponse response = new LicenseResponse();
        byte[] out = ("{\"bearer\": \"" + request.bearer + "\"}").getBytes(StandardCharsets.UTF_8);
        try {
            URL url = new URL(request.url());
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            // Redirects are not followed, so a 3xx answer ends up in the non-200 branch with its
            // status as the code.
            connection.setInstanceFollowRedirects(false);
            connection.setDoOutput(true);
            connection.getOutputStream().write(out, 0, out.length);
            final int responseCode;
            if((responseCode = connection.getResponseCode()) == HttpURLConnection.HTTP_OK) {
                StringBuilder builder = new StringBuilder();
                // Lines are joined without their line breaks, and the reader decodes with the
                // platform default charset because none is given.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                }
                response = mapper.readValue(builder.toString(), LicenseResponse.class);
            }else{
                // The HTTP status becomes the code, e.g. a 403 answer gives code 403 and a message
                // naming "HTTP Status-Code 403".
                response.code = responseCode;
                response.message = Messages2.get("auth.internal.httpclient.error", "HTTP Status-Code "+responseCode);
            }
        } catch (final Exception e) {
            // Every exception, including a malformed URL or a JSON parse error, yields code 99;
            // when ThrowableUtils.hasCause finds a ConnectException the connection message is
            // chosen instead.
            response.code = 99;
            if(ThrowableUtils.hasCause(e, ConnectException.class)) {
                response.message = Messages2.get("auth.internal.httpclient.connection.error", ThrowableUtils.rootMessage(e));
            }else{
                response.message = Messages2.get("auth.internal.httpclient.error", ThrowableUtils.rootMessage(e));
            }
        }finally {
            // connection is still null when building the URL or opening it threw, so disconnect
            // runs only on an opened connection.
            if(connection != null){
                connection.disconnect();
            }
        }
        return response;
    }

}
