/*
 * Three status codes numbered 0 to 2, as implicit static int constants.
 */
package cz.zenrario.mobiles3;

interface EETStav 
{
	final int Neevidovano			= 0;
	final int Chyba					= 1;
	final int Evidovano				= 2;
}
