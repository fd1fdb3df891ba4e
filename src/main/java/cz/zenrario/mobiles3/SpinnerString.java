package cz.zenrario.mobiles3;

class SpinnerString {
	public String name="";
	public String value="";

	public SpinnerString(String name,String value)
	{
		this.name  = name;
		this.value = value;
	}
	/**
	 * Adapters show this text, so the spinner displays the name while value carries the key.
	 */
	public String toString()
	{
		return this.name;
	}
}
