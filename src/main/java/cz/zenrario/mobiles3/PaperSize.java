/*
 * Integer codes for paper formats, numbered 0 to 7, with Count holding how many there are, 8.
 */
package cz.zenrario.mobiles3;

interface PaperSize {
    final static int EXECUTIVE = 0;
    final static int LETTER = 1;
    final static int LEGAL = 2;
    final static int LEDGER = 3;
    final static int A4 = 4;
    final static int A5 = 5;
    final static int CONTINUOUS = 6;
    final static int CUSTOM = 7;
    final static int Count = 8;
}
