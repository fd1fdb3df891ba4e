/*
 * Integer codes for the port kinds FILE, IP and BT.
 */
package cz.zenrario.mobiles3;

interface PortType {
    final static int FILE = 0;
    final static int IP = 1;
    final static int BT = 2;
}
