/*
 * Holds a page size code with its width and height.
 */
package cz.zenrario.mobiles3;

class PageData {
    public int size;
    public double width;
    public double height;

    public PageData(int size, double width, double height) {
        this.size = size;
        this.width = width;
        this.height = height;
    }
}
