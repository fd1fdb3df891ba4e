/*
 * Holds a stock ID and its document lines in a map keyed by integer.
 */
package cz.zenrario.mobiles3;

import java.util.HashMap;

public class TrnDocStock {

	public int stockId;
	public HashMap<Integer, TrnDocLine> mapProd;
	
	public TrnDocStock() {
		mapProd = new HashMap<Integer, TrnDocLine>();
	}
	
}
