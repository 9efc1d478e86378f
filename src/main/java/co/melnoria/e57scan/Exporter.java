/*
 * Single-method contract: run one export, given a Future of String, and return its ExportResult.
 */
package co.melnoria.e57scan;

import java.util.concurrent.Future;

interface Exporter {

    ExportResult run(Future<String> future);
}
