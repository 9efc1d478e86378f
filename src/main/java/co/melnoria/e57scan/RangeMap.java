package co.melnoria.e57scan;

import java.io.IOException;

/**
 * Looks up the measured range of a grid cell; a range of 0 or less means there is none.
 */
interface RangeMap {

    /**
     * May throw IOException; callers treat a value of 0 or less as an absent cell.
     */
    double range(int row, int column) throws IOException;
}
