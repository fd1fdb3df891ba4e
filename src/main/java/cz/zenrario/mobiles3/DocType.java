/*
 * Integer document-kind codes, numbered 1 to 14 without gaps, so none is 0; as interface fields
 * they are implicitly public, static and final.
 */
package cz.zenrario.mobiles3;

interface DocType 
{
	final int Invoice		= 1;
	final int CashSale		= 2;
	final int CreditNote	= 3;
	final int Order			= 4;
	final int StockIn		= 5;
	final int StockOut		= 6;
	final int Delivery		= 7;
	final int StockAudit	= 8;
	final int StockMove		= 9;
	final int StockLoad		= 10;
	final int CashIn		= 11;
	final int CashOut		= 12;
	final int DelivIn		= 13;
	final int InvoiceIn		= 14;
}
