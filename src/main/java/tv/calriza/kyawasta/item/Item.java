/*
 * Plain holder for one <image> entry; DlItems fills it field by field from XML text through the
 * no-argument constructor, which leaves numbers at zero and strings null until then.
 */
package tv.calriza.kyawasta.item;

public class Item {

    public int count;
    public String item_1;
    public String item_2;
    public String item_3;
    public int layer;
    public int pos_x;
    public int pos_y;
    public float scale;
    public float rotate;

    public Item(int count, String item_1, String item_2, String item_3, int layer, int pos_x, int pos_y, float scale, float rotate) {
        this.count = count;
        this.item_1 = item_1;
        this.item_2 = item_2;
        this.item_3 = item_3;
        this.layer = layer;
        this.pos_x = pos_x;
        this.pos_y = pos_y;
        this.scale = scale;
        this.rotate = rotate;
    }

    public Item() {
    }
}
