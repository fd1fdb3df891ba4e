/*
 * Callback without arguments or result, for updating data.
 */
package cz.zenrario.mobiles3;

interface OnHeaderListUpdateDataListener {
    public void onUpdateData();
}
