/*
 * The photo arrives in onActivityResult from the system picker that onPickClicked opens. It is
 * read into memory, decoded at the view's width and placed centred in ImageTrimView under the mask
 * chosen so far. The brightness bar and the mask, rotate and reset buttons then change that view's
 * state and redraw it. onSaveClicked writes the view's composed bitmap as a PNG into the app
 * folder, then hands its path to LibraryActivity.
 */
package tv.calriza.kyawasta;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import tv.calriza.kyawasta.util.BitmapUtils;
import tv.calriza.kyawasta.util.Common;
import tv.calriza.kyawasta.util.DebugUtils;
import tv.calriza.kyawasta.view.ImageTrimView;

/**
 * Deco screen. A photo from the system's picker is fitted under one of the hairstyle masks and
 * saved as a new face, which then opens in the stamp library.
 */
public class ImageTrimActivity extends Activity {

    /**
     * Request code that ties the picker's result in onActivityResult back to onPickClicked.
     */
    private static final int REQUEST_PICK_IMAGE = 1;

    private ImageTrimView mTrimView;
    /**
     * The mask picked by the hairstyle buttons, kept so that it can be applied again when a new
     * photo loads.
     */
    private int mMode = ImageTrimView.MODE_TYPE_LONG;
    /**
     * False until a photo has been decoded and placed; the rotate, reset and save handlers do
     * nothing while it is false.
     */
    private boolean isPicSet = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_trim);

        mTrimView = (ImageTrimView) findViewById(R.id.trim_view);

        SeekBar brightness = (SeekBar) findViewById(R.id.brightness_bar);
        brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 50 is the photo as it is
                mTrimView.changePicBrightness(progress);
                // Redraws so that the new brightness shows while the bar is still being dragged.
                mTrimView.invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with activityStop in onStop, so analytics sees the span in which this screen is
        // visible.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, a cancelled pick, and a result that carries no image Uri.
        if (requestCode != REQUEST_PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        try {
            // 選択された写真を表示サイズに合わせて読み込む
            InputStream is = getContentResolver().openInputStream(data.getData());
            // The whole image is copied into memory first because the decoder takes a byte array.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            is.close();

            int width = mTrimView.getWidth();
            // Decodes toward a square as wide as the view, e.g. 720 by 720 for a view 720 pixels
            // wide; a null result leaves the current photo and isPicSet as they were.
            Bitmap bmp = BitmapUtils.decodeBitmapFromData(bos.toByteArray(), width, width);
            if (bmp == null) {
                return;
            }
            // Clears the previous photo's placement, centres the new one at (width/2, width/2),
            // then applies the current mask again.
            mTrimView.resetBaseStamp();
            mTrimView.setBaseStamp(bmp, width / 2, width / 2);
            mTrimView.setMode(mMode, width);
            isPicSet = true;
        } catch (IOException e) {
            DebugUtils.printDebug("e", "onActivityResult() IOException " + e.getMessage());
        }
    }

    /**
     * 写真選択ボタン
     * @param v
     */
    public void onPickClicked(View v) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    /**
     * 髪型ボタン: タグが ImageTrimView のモード
     * @param v
     */
    public void onMaskClicked(View v) {
        // The button's tag must be a numeric string; any other tag makes parseInt throw
        // NumberFormatException.
        mMode = Integer.parseInt((String) v.getTag());
        mTrimView.setMode(mMode, mTrimView.getWidth());
    }

    public void onRotateLeftClicked(View v) {
        if (isPicSet) {
            mTrimView.rotateLeft();
            mTrimView.invalidate();
        }
    }

    public void onRotateRightClicked(View v) {
        if (isPicSet) {
            mTrimView.rotateRight();
            mTrimView.invalidate();
        }
    }

    public void onResetClicked(View v) {
        if (isPicSet) {
            mTrimView.resetStampParams();
            mTrimView.invalidate();
        }
    }

    /**
     * 保存ボタン: 顔画像をアルバムに保存し、ライブラリを開く
     * @param v
     */
    public void onSaveClicked(View v) {
        if (!isPicSet) {
            return;
        }
        // The name is prefix, millisecond time, then extension, so Common.getFaceItemList finds
        // the file and sorts it after older faces.
        File file = new File(Common.getAppDir(), Common.FACE_FILE_PREFIX + System.currentTimeMillis() + Common.FACE_FILE_EXT);
        try {
            FileOutputStream os = new FileOutputStream(file);
            // If the write throws an IOException, the error is only logged, nothing opens and this
            // screen stays.
            os.write(BitmapUtils.getByteForBitmap(mTrimView.createBitmap(), Bitmap.CompressFormat.PNG));
            os.close();
        } catch (IOException e) {
            DebugUtils.printDebug("e", "onSaveClicked() IOException " + e.getMessage());
            return;
        }

        Intent intent = new Intent(ImageTrimActivity.this, LibraryActivity.class);
        // Passes the new file's path so the library can show it, flagged as newly made.
        intent.putExtra("show_file_name", file.getPath());
        intent.putExtra("image_create", true);
        startActivity(intent);
        // Must come right after startActivity to replace the default transition.
        overridePendingTransition(R.anim.activity_in_anim, R.anim.activity_out_anim);
        // Finishes so that leaving the library doesn't come back to this screen.
        finish();
    }

    /**
     * 戻るボタンイベント
     * @param v
     */
    public void onBackBtnCliked(View v) {
        finish();
    }
}
