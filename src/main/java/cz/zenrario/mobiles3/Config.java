/*
 * Each constant is a distinct single bit, so they combine in one int mask.
 */
package cz.zenrario.mobiles3;

interface Config {
	final int UplNoMS3Data = 0x00000001;
	final int DnlNoStore = 0x00000002;
	final int PrnNoSupplier = 0x00000004;
}
