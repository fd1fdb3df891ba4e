/*
 * Text sizes in sp for navigation lists.
 */
package cz.zenrario.mobiles3;

interface NavigSize {
    final static int Small = 18;
    final static int Medium = 26;
    final static int Large = 44;
}
