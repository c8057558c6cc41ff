/*
 * Parses a downloaded XML text into a series id, a series icon and a list of Item entries, using a
 * pull parser and one flag per known tag. A start tag raises its flag, the next text event stores
 * its value into the matching field and drops that flag, and any end tag drops every flag. Each
 * <image> start tag begins a new Item, which is added to itemList only when its rotate value is
 * read, so rotate has to be the last value of each entry. itemList is never cleared, so repeated
 * calls add to the same list.
 */
package tv.calriza.kyawasta.item;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.calriza.kyawasta.util.DebugUtils;

public class DlItems {

    private static final String TAG_ROOT_IMAGE = "image";
    private static final String TAG_SERIES_ID = "series_id";
    private static final String TAG_SERIES_ICON = "series_icon";
    private static final String TAG_COUNT = "count";
    private static final String TAG_ITEM_1 = "item_1";
    private static final String TAG_ITEM_2 = "item_2";
    private static final String TAG_ITEM_3 = "item_3";
    private static final String TAG_LAYER = "layer";
    private static final String TAG_POS_X = "pos_x";
    private static final String TAG_POS_Y = "pos_y";
    private static final String TAG_SCALE = "scale";
    private static final String TAG_ROTATE = "rotate";

    public int seriesId;
    public String seriesIcon;

    public List<Item> itemList = new ArrayList<Item>();

    /**
     * Returns true once the parser reaches the end of the document, and false on a parser or I/O
     * error; fields already set and items already added stay as they are. Values for count, the
     * item tags, layer, pos and scale are written into the current Item, so they must follow an
     * <image> start tag. A NumberFormatException from the parse calls isn't caught here and
     * reaches the caller.
     */
    public boolean mappingXml(String inData) {

        boolean seriesIdFlg = false;
        boolean seriesIconFlg = false;
        boolean countFlg = false;
        boolean item1Flg = false;
        boolean item2Flg = false;
        boolean item3Flg = false;
        boolean layerFlg = false;
        boolean pos_xFlg = false;
        boolean pos_yFlg = false;
        boolean scaleFlg = false;
        boolean rotateFlg = false;

        // Current entry, replaced rather than reset at each <image> tag, so an entry that never
        // gets a rotate value is simply dropped when the next one starts.
        Item item = null;

        XmlPullParser xmlPullParser = Xml.newPullParser();
        try {
            xmlPullParser.setInput(new StringReader(inData));
            for (int eventType = xmlPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPullParser.next()) {
                if (eventType == XmlPullParser.START_DOCUMENT) {
                } else if (eventType == XmlPullParser.START_TAG) {
                    String tag = xmlPullParser.getName();
                    if (tag.equals(TAG_ROOT_IMAGE)) {
                        item = new Item();
                    } else if (tag.equals(TAG_SERIES_ID)) {
                        seriesIdFlg = true;
                    } else if (tag.equals(TAG_SERIES_ICON)) {
                        seriesIconFlg = true;
                    } else if (tag.equals(TAG_COUNT)) {
                        countFlg = true;
                    } else if (tag.equals(TAG_ITEM_1)) {
                        item1Flg = true;
                    } else if (tag.equals(TAG_ITEM_2)) {
                        item2Flg = true;
                    } else if (tag.equals(TAG_ITEM_3)) {
                        item3Flg = true;
                    } else if (tag.equals(TAG_LAYER)) {
                        layerFlg = true;
                    } else if (tag.equals(TAG_POS_X)) {
                        pos_xFlg = true;
                    } else if (tag.equals(TAG_POS_Y)) {
                        pos_yFlg = true;
                    } else if (tag.equals(TAG_SCALE)) {
                        scaleFlg = true;
                    } else if (tag.equals(TAG_ROTATE)) {
                        rotateFlg = true;
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Clearing every flag on any end tag keeps whitespace between elements, such
                    // as the newline after a closing tag, from being stored into a field.
                    seriesIdFlg = false;
                    seriesIconFlg = false;
                    countFlg = false;
                    item1Flg = false;
                    item2Flg = false;
                    item3Flg = false;
                    layerFlg = false;
                    pos_xFlg = false;
                    pos_yFlg = false;
                    scaleFlg = false;
                    rotateFlg = false;
                } else if (eventType == XmlPullParser.TEXT) {
                    // Text that arrives with no flag raised, such as indentation, falls through
                    // every branch and is ignored.
                    String text = xmlPullParser.getText();
                    if (seriesIdFlg) {
                        seriesId = Integer.parseInt(text);
                        seriesIdFlg = false;
                    } else if (seriesIconFlg) {
                        seriesIcon = text;
                        seriesIconFlg = false;
                    } else if (countFlg) {
                        item.count = Integer.parseInt(text);
                        countFlg = false;
                    } else if (item1Flg) {
                        item.item_1 = text;
                        item1Flg = false;
                    } else if (item2Flg) {
                        item.item_2 = text;
                        item2Flg = false;
                    } else if (item3Flg) {
                        item.item_3 = text;
                        item3Flg = false;
                    } else if (layerFlg) {
                        item.layer = Integer.parseInt(text);
                        layerFlg = false;
                    } else if (pos_xFlg) {
                        item.pos_x = Integer.parseInt(text);
                        pos_xFlg = false;
                    } else if (pos_yFlg) {
                        item.pos_y = Integer.parseInt(text);
                        pos_yFlg = false;
                    } else if (scaleFlg) {
                        item.scale = Float.parseFloat(text);
                        scaleFlg = false;
                    } else if (rotateFlg) {
                        item.rotate = Float.parseFloat(text);
                        // Reading rotate completes the entry; the Item added here is the same
                        // object, so tags that come before the next <image> would still write into
                        // it.
                        itemList.add(item);
                        rotateFlg = false;
                    }
                }
            }
            return true;
        } catch (XmlPullParserException e) {
            DebugUtils.printDebug("v", "[NG] XmlPullParserException=" + e.getMessage());
        } catch (IOException e) {
            DebugUtils.printDebug("v", "[NG] IOException=" + e.getMessage());
        }

        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Prints each entry on two lines, the second under a <picture> label, though both lines
        // read the same Item.
        sb.append("[DlItems] series_icon=" + seriesIcon + " seriesId=" + seriesId + "\n");
        for (Item item : itemList) {
            sb.append("\t<image> count=" + item.count + " item_1=" + item.item_1 + " item_2=" + item.item_2 + " item_3=" + item.item_3 + "\n");
            sb.append("\t<picture> layer=" + item.layer + " pos_x=" + item.pos_x + " pos_y=" + item.pos_y + " scale=" + item.scale + " rotate=" + item.rotate + "\n");
        }
        return sb.toString();
    }

}
