package ch.qos.logback.core.net;

class DefaultSocketConnector$ConsoleExceptionHandler
        implements SocketConnector$ExceptionHandler {

    @Override
    public void connectionFailed(SocketConnector connector, Exception ex) {
        // Prints only the exception's string form, not its stack trace, to standard output.
        System.out.println(ex);
    }

}
