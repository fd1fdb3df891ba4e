/*
 * Pairs a display name with an int value; toString returns the name for adapter display.
 */
package cz.zenrario.mobiles3;

class SpinnerInt {
	public String name="";
	public int value;
	
	public SpinnerInt(String name,int id)
	{
		this.name  =name;
		this.value = id;
	}
	public String toString()
	{
		return this.name;
	}
}
