/*
 * Integer codes 0 to 8 for printer command languages, with NONE as 0.
 */
package cz.zenrario.mobiles3;

interface PrinterType {
    final static int NONE = 0;
    final static int ESCP_9pin = 1;
    final static int ESCP = 2;
    final static int ESCP2 = 3;
    final static int ESCPOS = 4;
    final static int PCL5 = 5;
    final static int CPCL = 6;
    final static int DPL = 7;
    final static int ZPL = 8;
}
