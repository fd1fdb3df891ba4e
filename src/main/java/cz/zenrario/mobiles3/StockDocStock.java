/*
 * Pairs one stock id with its StockDocLine objects in mapProd, keyed by Integer.
 */
package cz.zenrario.mobiles3;

import java.util.HashMap;

public class StockDocStock {
    public int stockId;
    public HashMap<Integer, StockDocLine> mapProd = new HashMap<>();
}
