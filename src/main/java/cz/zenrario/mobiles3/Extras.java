/*
 * String key constants, grouped by the section comments; interface fields are implicitly public,
 * static and final.
 */
package cz.zenrario.mobiles3;

public interface Extras 
{
	// spolecne
	final String 	CHECK		= "check";
	final String 	POSITION	= "pos";
	final String 	ID			= "ID";
	final String 	ReadOnly	= "readOnly";
	final String 	SELECT		= "sel";
	final String	TYPE		= "type";
	final String	TYPE2		= "type2";

	// doklady
	final String 	InvID		= "invID";
	final String 	OrderID		= "orderID";
	final String 	DelivID		= "delivID";
	final String 	StockID		= "stockID";

	// zbozi
	final String	ProdOnly	= "prodOnly";
	
	// partneri
	final String	PrnID		= "prnID";
	final String	PrnID2		= "prnID2";
	final String	CUST		= "cust";
	
	// grupy
	final String	GrpOnly		= "grpOnly";
	
	/**
	 * The constant's name differs from its value: code reading this key sees "GuidNotIn".
	 */
	final String IdNotIn = "GuidNotIn";
}
