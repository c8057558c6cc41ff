/*
 * Static helpers for resizing, encoding and decoding bitmaps, and for compositing a base picture
 * into layered item images. Both resize helpers recycle their input whenever they create a new
 * bitmap, so callers must keep only the returned one. createMixBitmap decodes up to three layer
 * images from an ItemDto and resizes the base picture to the first layer's width. It then draws
 * the layers and the base onto a new canvas in the order set by the item's layer value.
 */
package tv.calriza.kyawasta.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;

import tv.calriza.kyawasta.db.ItemDto;

public class BitmapUtils {

    /**
     * At exactly 1.0 the same object is returned and not recycled; otherwise a filtered, scaled
     * copy is returned and src is recycled.
     */
    public static Bitmap getJustSizeBitmap(Bitmap src, float scale) {
        if (scale != 1.0f) {
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            Bitmap dest = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
            /* Bitmap\u89e3\u653e\u51e6\u7406\u306f\u5fc5\u305a\u8a2d\u5b9a\u3057\u305f\u3044 */
            src.recycle();
            return dest;
        } else {
            return src;
        }
    }

    /**
     * Same contract as the scale overload: src is recycled unless its width already equals destW.
     */
    public static Bitmap getJustSizeBitmap(Bitmap src, int destW) {
        DebugUtils.printDebug("v", "getJustSizeBitmap() src.w= " + src.getWidth() + " destWidth=" + destW);
        if (src.getWidth() != destW) {
            Matrix matrix = new Matrix();
            // Multiplying by 1.0f forces float division. For src width 800 and destW 400 the
            // factor is 0.5, so an 800x600 bitmap becomes 400x300; integer division would give 0.
            float resize = destW * 1.0f / src.getWidth();
            DebugUtils.printDebug("v", "scale= " + resize);
            matrix.postScale(resize, resize);
            Bitmap dest = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
            /* Bitmap\u89e3\u653e\u51e6\u7406\u306f\u5fc5\u305a\u8a2d\u5b9a\u3057\u305f\u3044 */
            src.recycle();
            return dest;
        } else {
            return src;
        }
    }

    public static byte[] getByteForBitmap(Bitmap bmp, Bitmap.CompressFormat format) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // For a lossless format such as PNG the quality value of 100 is ignored.
        bmp.compress(format, 100, bos);
        return bos.toByteArray();
    }

    /**
     * Makes two passes over the same bytes. The first, with inJustDecodeBounds, only fills
     * outWidth and outHeight, and the second decodes the pixels at the chosen sample size.
     */
    public static Bitmap decodeBitmapFromData(byte[] data, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    public static byte[] getResBitmapData(Context context, int redId) {
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), redId);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        return os.toByteArray();
    }

    public static void releaseBitmap(Bitmap bmp) {
        if (bmp != null) {
            bmp.recycle();
        }
    }

    /**
     * Picks the decode divisor from the shorter side when the image exceeds the request in either
     * direction. A 2000x1000 image with a 500x500 request uses height: 1000 / 500 = 2. If neither
     * side is larger, the divisor stays 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }

    public static Bitmap createMixBitmap(Context context, Bitmap baseBmp, ItemDto item, int bgColor) {
        float baseScale;      // \u30d9\u30fc\u30b9\u753b\u50cf\u306e\u30b9\u30b1\u30fc\u30eb
        float transScale;     // \u5ea7\u6a19\u8a08\u7b97\u7528
        Matrix matrix;
        Canvas canvas;
        Paint paint;

        // Mutable ARGB_8888 copy, so baseBmp itself is left alone; only this copy may be recycled
        // by getJustSizeBitmap.
        Bitmap sampleBmp = baseBmp.copy(Bitmap.Config.ARGB_8888, true);
        DebugUtils.printDebug("i", "item info=" + item);

        // item.count sets how many layer arrays are decoded, and indices past 2 stay null. count
        // must be at least 1, because the sizes below come from sozaiList[0].
        Bitmap[] sozaiList = new Bitmap[item.count];
        for (int i = 0; i < sozaiList.length; i++) {
            if (i == 0) {
                sozaiList[i] = BitmapFactory.decodeByteArray(item.item_1, 0, item.item_1.length);
            } else if (i == 1) {
                sozaiList[i] = BitmapFactory.decodeByteArray(item.item_2, 0, item.item_2.length);
            } else if (i == 2) {
                sozaiList[i] = BitmapFactory.decodeByteArray(item.item_3, 0, item.item_3.length);
            }
        }

        // baseScale fits the base to the first layer's width: an 800-wide layer and a 1600-wide
        // base give 0.5. transScale converts positions given on a 400-wide grid, so with an
        // 800-wide layer pos_x 50 becomes 100 pixels.
        baseScale = sozaiList[0].getWidth() * 1.0f / sampleBmp.getWidth();
        transScale = sozaiList[0].getWidth() * 1.0f / 400.0f;
        DebugUtils.printDebug("i", "transScale = " + transScale + "baseScale = " + baseScale + " sozaiList[0].getWidth()=" + sozaiList[0].getWidth() + " src.getWidth()=" + sampleBmp.getWidth());

        sampleBmp = getJustSizeBitmap(sampleBmp, baseScale);

        // The output takes the first layer's size, and every layer is drawn unscaled at 0,0.
        Bitmap mixedBmp = Bitmap.createBitmap(sozaiList[0].getWidth(), sozaiList[0].getHeight(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(mixedBmp);
        // \u9854\u753b\u50cf\u62e1\u5927\u30fb\u7e2e\u5c0f
        matrix = new Matrix();
        // Post-concatenated in order: rotate about the output's center, scale about the origin,
        // then shift by the converted position, so pos_x and pos_y are not scaled by item.scale.
        matrix.postRotate(item.rotate, mixedBmp.getWidth() / 2, mixedBmp.getHeight() / 2);
        matrix.postScale(item.scale, item.scale, 0, 0);
        matrix.postTranslate(item.pos_x * transScale, item.pos_y * transScale);

        paint = new Paint();

        canvas.drawColor(bgColor);
        // Draws layers 0 to 2 in order, inserting the base just before the layer whose index
        // equals item.layer. With layer 1 the order is layer 0, base, layer 1, layer 2. The base
        // is drawn only when item.layer is 0, 1 or 2, and each bitmap is recycled right after it
        // is drawn.
        for (int item_pos = 0; item_pos < 3; item_pos++) {
            if (item_pos == item.layer) {
                DebugUtils.printDebug("v", "draw kao");
                canvas.drawBitmap(sampleBmp, matrix, paint);
                releaseBitmap(sampleBmp);
            }
            if (item_pos < item.count) {
                canvas.drawBitmap(sozaiList[item_pos], 0.0f, 0.0f, paint);
                releaseBitmap(sozaiList[item_pos]);
            }
        }

        return mixedBmp;
    }

}
