/*
 * Mutable pair of a byte buffer and its length; buff starts null and length 0.
 */
package cz.zenrario.mobiles3;

class FileData
{
	byte[]	buff	= null;
	int 	length	= 0;
}
