package co.melnoria.e57scan;

/** Encodes one tile of the image and returns its bytes. */
interface TileEncoder
{
	/** Returns the serialised tile whose top-left image cell is (cr, cc). */
	byte[] encode(int cr, int cc, int tw, int th);
}
