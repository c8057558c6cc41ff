/*
 * Holds one drawable bitmap with a center point, a cumulative scale, a rotation in degrees and an
 * enabled flag. draw rebuilds the matrix from these fields each time, so changes through setXY,
 * setScale or addRotate show on the next draw. drawWaku outlines the same scaled and rotated
 * bounds, and isInner tests a touch against them. init resets scale and rotation and enables the
 * stamp again.
 */
package tv.calriza.kyawasta.item;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public class Stamp {

    public enum Type {
        STAMP, BACK_GROUND, PICTURE
    }

    /**
     * Rotation step in degrees for addRotate, one per direction.
     */
    public static final float ADD_ROTATE = 3.0f;
    public static final float SUB_ROTATE = -3.0f;

    public byte[] data;
    public Bitmap bmp;
    public Matrix matrix;
    public float scale;
    public float rotate;
    public float x;
    public float y;
    public boolean enable;
    public Type type;

    public Stamp(Bitmap bmp, float x, float y, Type type) {
        this.bmp = bmp;
        this.type = type;
        init(x, y);
    }

    private void applyMatrix() {
        // setTranslate replaces any earlier matrix content, so the bitmap's center lands on (x,
        // y): a 100x50 bitmap at (200, 300) starts at (150, 275). Rotation and scale are then
        // applied about (x, y), keeping that center fixed.
        matrix.setTranslate(x - (bmp.getWidth() / 2), y - (bmp.getHeight() / 2));
        matrix.postRotate(rotate, x, y);
        matrix.postScale(scale, scale, x, y);
    }

    public void init(float x, float y) {
        setXY(x, y);
        matrix = new Matrix();
        scale = 1.0f;
        rotate = 0.0f;
        enable = true;
    }

    public void setXY(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void setScale(float scale) {
        // Multiplies rather than sets: calling with 1.1 twice gives 1.21.
        this.scale *= scale;
    }

    public void addRotate(float r) {
        this.rotate += r;
    }

    public void draw(Canvas canvas, Paint paint) {
        if (enable) {
            applyMatrix();
            canvas.drawBitmap(bmp, matrix, paint);
        }
    }

    public void drawWaku(Canvas canvas, Paint paint) {
        // Half extents of the scaled bitmap; the canvas is rotated about the center only for this
        // rectangle and restored afterwards.
        float w = (bmp.getWidth() / 2) * scale;
        float h = (bmp.getHeight() / 2) * scale;
        canvas.save();
        canvas.rotate(rotate, x, y);
        canvas.drawRect(x - w, y - h, x + w, y + h, paint);
        canvas.restore();
    }

    /**
     * Background stamps always report false.
     */
    public boolean isInner(float touchX, float touchY) {
        boolean inner = false;
        /* \u80cc\u666f\u3092\u9664\u3044\u305f\u30c1\u30a7\u30c3\u30af\u3059\u308b */
        if (Type.BACK_GROUND != type) {
            // Turning the touch offset back by the rotation puts it in the stamp's own axes, where
            // a plain half-width and half-height test works; a 100x50 stamp at scale 2 accepts
            // offsets under 100 and 50.
            float w = bmp.getWidth() * scale;
            float h = bmp.getHeight() * scale;
            // rotate is in degrees and turns the stamp, so the touch is turned back by it.
            double rad = Math.toRadians(-rotate);
            float txv = (float) ((x - touchX) * Math.cos(rad) - (y - touchY) * Math.sin(rad));
            float tyv = (float) ((x - touchX) * Math.sin(rad) + (y - touchY) * Math.cos(rad));
            if (txv < 0) txv *= -1;
            if (tyv < 0) tyv *= -1;
            if ((txv < w / 2) && tyv < h / 2) {
                inner = true;
            }
        }
        return inner;
    }

}
