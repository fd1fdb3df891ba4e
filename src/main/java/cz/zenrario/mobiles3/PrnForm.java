/*
 * Integer codes 0 to 3 naming the print form variants.
 */
package cz.zenrario.mobiles3;

interface PrnForm {
    final static int Default = 0;
    final static int Sante = 1;
    final static int KgPrice = 2;
    final static int BezKatalogu = 3;
}
