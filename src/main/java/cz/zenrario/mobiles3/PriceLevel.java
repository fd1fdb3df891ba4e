/*
 * A unit price with a short label and a flag telling whether it includes VAT. checkMinPrice,
 * called on a minimum level, decides whether another price reaches it after the discount is
 * applied and the price is converted to the same VAT basis. ensureMinPrice raises a failing price
 * so that its discounted value meets the minimum.
 */
package cz.zenrario.mobiles3;

class PriceLevel implements Cloneable {
    public String strShort;
    public double unitPrice;
    public boolean bWithVAT;

    public PriceLevel() {
        reset();
    }

    /**
     * src must be non-null, because copyFrom reads its fields directly.
     */
    public PriceLevel(PriceLevel src) {
        this.copyFrom(src);
    }

    public void reset() {
        strShort = "";
        unitPrice = 0;
        bWithVAT = false;
    }

    public void copyFrom(PriceLevel src) {
        this.strShort = src.strShort;
        this.unitPrice = src.unitPrice;
        this.bWithVAT = src.bWithVAT;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public String toString() {
        return strShort;
    }

    /**
     * A minimum of 0 accepts any price. For example, with a gross minimum of 121, a net test price
     * of 110, a 10 % discount and 21 % VAT: 110 becomes 99, which grosses up to 119.79, below 121,
     * so the result is false.
     */
    public boolean checkMinPrice(PriceLevel testPL, double discRate, double vatRate) {
        boolean isOK;

        if (this.unitPrice == 0)
            isOK = true;
        else {
            double testPrice = testPL.unitPrice;

            //apply discount rate
            if (discRate != 0)
                testPrice -= testPrice * discRate / 100;

            //check bWithVAT mismatch
            if (this.bWithVAT != testPL.bWithVAT) {
                if (this.bWithVAT)
                    testPrice = testPrice + testPrice * vatRate / 100;
                else
                    testPrice = GM.getNetPrice(testPrice, vatRate);
            }

            isOK = (this.unitPrice <= testPrice);
        }

        return isOK;
    }

    /**
     * If this price fails minPL's check and there is no discount, minPL is copied whole. With a
     * discount, this keeps basePL's label and VAT flag, takes the minimum converted to that VAT
     * basis, and grosses it up by the discount: a minimum of 90 with a 10 % discount becomes 90 *
     * 100 / 90 = 100. It is rounded through GM.round only when it was converted or grossed up.
     */
    public void ensureMinPrice(PriceLevel minPL, PriceLevel basePL, double discRate, double vatRate) {
        if (!minPL.checkMinPrice(this, discRate, vatRate)) {
            if (discRate <= 0)
                this.copyFrom(minPL);
            else {
                this.copyFrom(basePL);
                this.unitPrice = minPL.unitPrice;

                //check bWithVAT mismatch
                if (this.bWithVAT != minPL.bWithVAT) {
                    if (this.bWithVAT)
                        this.unitPrice = unitPrice + unitPrice * vatRate / 100;
                    else
                        this.unitPrice = GM.getNetPrice(unitPrice, vatRate);
                }

                //unitPrice/(1-discRate/100)
                if (discRate != 0)
                    this.unitPrice = unitPrice * 100 / (100 - discRate);

                if (this.bWithVAT != minPL.bWithVAT || discRate != 0)
                    this.unitPrice = GM.round(unitPrice, 2, 2);
            }
        }
    }
}
