/*
 * Holds a sale entry's id, price and point value and orders entries by price.
 */
package tv.calriza.kyawasta.item;

public class SaleItem implements Comparable<SaleItem> {

    public String id;
    public int price;
    public int point;

    public SaleItem(String id, int price, int point) {
        this.id = id;
        this.price = price;
        this.point = point;
    }

    @Override
    public int compareTo(SaleItem another) {
        // Ascending by price, so sorting puts the cheapest first; prices 100 and 300 give -200.
        return this.price - another.price;
    }

    @Override
    public String toString() {
        return "id=" + id + " ,price=" + price + " ,point=" + point;
    }

}
