/*
 * Maps a SQL column type name, case-insensitively, to one of four int codes, and any name not
 * listed becomes TEXT.
 */
package cz.zenrario.mobiles3;

final class DBType {
	public static final int TEXT = 0;
	public static final int INT = 1;
	public static final int REAL = 2;
	public static final int DATETIME = 3;
	
	/**
	 * A null typeDescr throws NullPointerException; names such as "varchar" or "" return TEXT.
	 */
	public static int Parse(String typeDescr) {
		if (typeDescr.equalsIgnoreCase("datetime"))
			return DATETIME;
		else if (
			typeDescr.equalsIgnoreCase("int") ||
			typeDescr.equalsIgnoreCase("integer") ||
			typeDescr.equalsIgnoreCase("bigint") ||
			typeDescr.equalsIgnoreCase("smallint") ||
			typeDescr.equalsIgnoreCase("bit"))
			return INT;
		else if (
			typeDescr.equalsIgnoreCase("real") ||
			typeDescr.equalsIgnoreCase("float") ||
			typeDescr.equalsIgnoreCase("decimal") ||
			typeDescr.equalsIgnoreCase("numeric") ||
			typeDescr.equalsIgnoreCase("currency") ||
			typeDescr.equalsIgnoreCase("money") ||
			typeDescr.equalsIgnoreCase("smallmoney"))
			return REAL;
		return TEXT;
	}
}
