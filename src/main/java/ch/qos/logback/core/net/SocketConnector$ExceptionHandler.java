package ch.qos.logback.core.net;

public interface SocketConnector$ExceptionHandler {

    /**
     * Receives the connector whose connection attempt failed and the exception raised for it.
     */
    void connectionFailed(SocketConnector connector, Exception ex);

}
