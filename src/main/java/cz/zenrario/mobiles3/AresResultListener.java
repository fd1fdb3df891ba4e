package cz.zenrario.mobiles3;

// Callback with the result of a customer lookup.
interface AresResultListener {
	/**
	 * Called once per lookup. cust is the customer the lookup produced.
	 */
	void onResult(boolean success, Customer cust);
}
