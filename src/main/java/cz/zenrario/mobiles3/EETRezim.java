/*
 * Two sales-mode codes; EETProdejniMisto.reset defaults rezimTrzby to 0, BeznyOnline.
 */
package cz.zenrario.mobiles3;

interface EETRezim 
{
	final int BeznyOnline			= 0;
	final int ZjednodusenyOffline	= 1;
}
