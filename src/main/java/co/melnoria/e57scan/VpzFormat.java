/*
 * Constants of the .vpz format plus byte helpers that VpzReader and TileReader use for the
 * signature, chunk id and CRC-32 checks.
 */
package co.melnoria.e57scan;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * Costanti del formato file {@code .vpz} e funzioni di servizio di basso livello.
 */
public final class VpzFormat {

    /**
     * Firma fissa {89 56 50 5A 0D 0A 1A 0A}.
     */
    public static final byte[] SIGNATURE =
            {(byte) 0x89, 0x56, 0x50, 0x5A, 0x0D, 0x0A, 0x1A, 0x0A};

    /**
     * Gli unici identificativi di chunk che questo reader conosce.
     */
    static final String[] CHUNK_IDS = {"META", "STAT", "VIEW", "GRID",
            "MODL", "RNGE", "OFFS", "SURF", "INTN", "COLR", "PREV"};

    /** CRC-32 dei {@code length} byte da {@code offset}, letto come unsigned a 32 bit. */
    static long crc32Range(byte[] bytes, int offset, int length) {
        CRC32 crc = new CRC32();
        crc.update(bytes, offset, length);
        // getValue holds the checksum in the low 32 bits of a long, so it compares directly with
        // stored CRCs that were read as unsigned.
        return crc.getValue();
    }

    static long crc32(byte[] bytes) {
        return crc32Range(bytes, 0, bytes.length);
    }

    /** Identificativo di 4 caratteri ASCII. */
    static String readFourCC(byte[] bytes, int offset) {
        // Reads exactly four bytes and throws if fewer than four remain after offset.
        return new String(bytes, offset, 4, StandardCharsets.US_ASCII);
    }
}
