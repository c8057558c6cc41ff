/*
 * Pairs an album file with a checked flag and a bitmap; new entries start unchecked with no
 * bitmap.
 */
package tv.calriza.kyawasta.item;

import android.graphics.Bitmap;

import java.io.File;

public class AlbumItem {

    public boolean isCheck;
    public File file;
    public Bitmap bmp;

    public AlbumItem(File file) {
        this.isCheck = false;
        this.bmp = null;
        this.file = file;
    }

}
