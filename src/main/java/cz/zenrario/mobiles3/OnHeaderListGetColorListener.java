/*
 * Callback giving a row's text color; HeaderListCursorAdapter treats 0 as default.
 */
package cz.zenrario.mobiles3;

interface OnHeaderListGetColorListener {
    public int onGetColor(Object dataObject);
}
