/*
 * Shows a picture that the user drags with one finger and resizes with a pinch, in a square area
 * whose height follows its measured width, with a face mask bitmap drawn over it. The picture
 * lives in a Stamp shared by the touch handler, the scale listener, onDraw and createBitmap, so
 * setBaseStamp must run before rotating, resetting or exporting. setMode picks the mask, and
 * createBitmap renders picture and mask offscreen, then turns pure white pixels transparent.
 * changePicBrightness sets a color filter on the paint used for the picture only.
 */
package tv.calriza.kyawasta.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import tv.calriza.kyawasta.R;
import tv.calriza.kyawasta.item.Stamp;
import tv.calriza.kyawasta.util.BitmapUtils;
import tv.calriza.kyawasta.util.DebugUtils;

public class ImageTrimView extends View{

	// 選択された位置に描画されるTrimtypeの定義
	public static final int MODE_TYPE_LONG 		= 1;
	public static final int MODE_TYPE_KYABAJYOU = 2;
	public static final int MODE_TYPE_UTIMAKI 	= 3;
	public static final int MODE_TYPE_SOTOMAKI 	= 4;
	public static final int MODE_TYPE_SHORT 	= 5;

	/**
	 * Last value given to setMode; each MODE_TYPE_ constant picks one of the five face_mask
	 * drawables.
	 */
	private int mMode;
	/**
	 * Offset from the touch point to the stamp's position, taken at ACTION_DOWN, so dragging keeps
	 * the picture from jumping under the finger.
	 */
	private PointF mDifPoint = new PointF(0,0);
	private float mBaseScale;
	/**
	 * True only while a drag that began inside the stamp is going on; an up event clears it.
	 */
	private boolean mMoveFlg = false;
	/**
	 * Set in onMeasure, these sizes are used for re-centering and for the size of the exported
	 * bitmap; both equal the measured width.
	 */
	private int mViewWidth;
	private int mViewHeight;

	private ScaleGestureDetector mScaleGestureDetector;

	private Paint mPaint;
	private Paint mPicPaint;
	private Paint mTrimPaint;
	private Bitmap mMask;
	private Stamp mBaseStamp;

	class MyScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener{

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// getScaleFactor is the change since the previous scale event, not since the pinch
			// began; the value is handed to the stamp as is.
			mBaseStamp.setScale(detector.getScaleFactor());
			invalidate();
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Returning true lets the detector go on sending onScale for this gesture.
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
		}

	}

	public ImageTrimView(Context context) {
		super(context);
		init(context);
	}

	public ImageTrimView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ImageTrimView(Context context, AttributeSet attrs, int defStyle){
		super(context,attrs,defStyle);
		init(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		mViewWidth = MeasureSpec.getSize(widthMeasureSpec);
		// Height is taken from the width and the height spec is ignored, so the view is always
		// square.
		mViewHeight = mViewWidth;
	    setMeasuredDimension(mViewWidth, mViewHeight);
	    DebugUtils.printDebug("v","onMeasure()");

	    if(mBaseStamp != null){
			DebugUtils.printDebug("v","onMeasure init() "+mBaseStamp.x+" "+mBaseStamp.y);
	    	// Each measure pass hands the stamp the view center again.
	    	mBaseStamp.init(mViewWidth/2,mViewHeight/2);
	    }
	}

	@Override
	protected void onDraw(Canvas canvas){
		canvas.drawColor(Color.TRANSPARENT);
		// These 5 px white lines mark the top and bottom edges; createBitmap does not draw them.
		canvas.drawLine(0, 0, getWidth(), 0, mPaint);
		canvas.drawLine(0, getHeight(), getWidth(), getHeight(), mPaint);
		if(mBaseStamp != null){
			mBaseStamp.draw(canvas,mPicPaint);
		}
		if(mMask != null){
			// The mask is drawn last, at the origin, so it covers the picture.
			canvas.drawBitmap(mMask, 0, 0, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = false;

		if(mBaseStamp != null){
			float  x = event.getX();
			float  y = event.getY();
			int action = event.getAction();

			switch(action){
		    	case MotionEvent.ACTION_DOWN:
		    		// A drag starts only if the finger lands inside the stamp.
		    		if(mBaseStamp.isInner(x,y)){
			    		// Example: with the stamp at (200,200) and a touch at (210,190), the
			    		// offset is (-10,10); a move to (260,240) then puts the stamp at
			    		// (250,250).
			    		mDifPoint.x	= mBaseStamp.x - x;
			    		mDifPoint.y	= mBaseStamp.y - y;
			    		mMoveFlg = true;
		    		}
		    		break;
		    	case MotionEvent.ACTION_MOVE:
		    		if(mMoveFlg){
		    			mBaseStamp.setXY(mDifPoint.x + x, mDifPoint.y + y);
		    		}
		    		break;
		    	case MotionEvent.ACTION_POINTER_UP:
		    	case MotionEvent.ACTION_UP:
		    		mMoveFlg = false;
		    		break;
		    }
		    // Every event also goes to the scale detector, so a pinch can resize the picture while
		    // a drag is in progress.
		    mScaleGestureDetector.onTouchEvent(event);
		    invalidate();
			// All events are consumed while a stamp exists; without one, returning false lets them
			// pass on.
			ret = true;
		}
		return ret;
	}

	private void init(Context context){

		mTrimPaint = new Paint();
		mTrimPaint.setAntiAlias(true);
		mTrimPaint.setStyle(Paint.Style.STROKE);

		mPaint = new Paint();
		mPaint.setColor(Color.WHITE);
		mPaint.setStrokeWidth(5);

		mPicPaint = new Paint();

		mScaleGestureDetector = new ScaleGestureDetector(context,new MyScaleGestureListener());
	}

	private ColorMatrixColorFilter getColorMatrixColorFilter(int brightness,int contrast){
		// The fifth column adds brightness to each of R, G and B on the 0 to 255 scale and leaves
		// alpha alone.
		float[] mat = new float[]{
				 1, 0, 0, 0, brightness,
				 0, 1, 0, 0, brightness,
				 0, 0, 1, 0, brightness,
				 0, 0, 0, 1,     0};

		ColorMatrixColorFilter filter;
		ColorMatrix rgbMat = new ColorMatrix(mat);

		// A positive contrast adds a second offset after the first, so brightness 10 and contrast
		// 20 add 30 to each channel; changePicBrightness passes 0 and takes the else path.
		if(contrast > 0){
			mat = new float[]{
					 1, 0, 0, 0, contrast,
					 0, 1, 0, 0, contrast,
					 0, 0, 1, 0, contrast,
					 0, 0, 0, 1,     0};

			ColorMatrix matrixI = new ColorMatrix();
			ColorMatrix matrixS = new ColorMatrix(mat);
			matrixI.postConcat(rgbMat);
			matrixI.postConcat(matrixS);
			filter = new ColorMatrixColorFilter(matrixI);
		}else{
			filter = new ColorMatrixColorFilter(rgbMat);
		}
		return filter;
	}

	public void changePicBrightness(int num){
		// num is centered on 50: a value of 50 leaves the picture unchanged, 80 adds 30 to each
		// channel and 20 subtracts 30.
		ColorMatrixColorFilter filter = getColorMatrixColorFilter(num-50,0);
		mPicPaint.setColorFilter(filter);
	}

	public void setBaseStamp(Bitmap bmp,int menX,int menY){
		Bitmap bmp2 = null;
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		// The picture is scaled so that its width becomes twice menX: menX 300 with a width of
		// 1200 gives 0.5, a copy 600 px wide.
		mBaseScale = ((menX*2) / (float)w);
		DebugUtils.printDebug("v","setBaseStamp() x="+menX+" y="+menY);
		DebugUtils.printDebug("v","setBaseStamp() w="+w+" h="+h+" scale="+mBaseScale);
		DebugUtils.printDebug("v","setBaseStamp() x="+menX+" y="+(menX+(h-this.getHeight())/2));

		if(mBaseScale > 0){
			Matrix mtx = new Matrix();
			mtx.postScale(mBaseScale, mBaseScale);
			bmp2 = Bitmap.createBitmap(bmp, 0, 0, w, h, mtx, true);
			// getWidth and getHeight are 0 before layout; onMeasure passes the center to the stamp
			// again on its next pass.
			int x = getWidth()/2;
			int y = getHeight()/2;
			mBaseStamp = new Stamp(bmp2,x,y,Stamp.Type.PICTURE);
		}else{
			int x = getWidth()/2;
			int y = getHeight()/2;
			// When menX is 0 or negative, the bitmap is used unscaled and the scale is recorded as
			// 1.
			mBaseScale = 1;
			mBaseStamp = new Stamp(bmp,x,y,Stamp.Type.PICTURE);
		}
	}

	public void resetBaseStamp(){
		if(mBaseStamp != null){
			BitmapUtils.releaseBitmap(mBaseStamp.bmp);
		}
		// With the stamp null, onDraw and onTouchEvent skip it until setBaseStamp runs again.
		mBaseStamp = null;
	}

	public int getMode(){
		return mMode;
	}
	
	public void setMode(int mode,int width){
		mMode = mode;

		// The previous mask is released before a new one is decoded and fitted to width.
		BitmapUtils.releaseBitmap(mMask);

		switch(mode){
		case MODE_TYPE_LONG:
			mMask = BitmapUtils.getJustSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.face_mask_1),width);
			break;
		case MODE_TYPE_KYABAJYOU:
			mMask = BitmapUtils.getJustSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.face_mask_2),width);
			break;
		case MODE_TYPE_UTIMAKI:
			mMask = BitmapUtils.getJustSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.face_mask_3),width);
			break;
		case MODE_TYPE_SOTOMAKI:
			mMask = BitmapUtils.getJustSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.face_mask_4),width);
			break;
		case MODE_TYPE_SHORT:
			mMask = BitmapUtils.getJustSizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.face_mask_5),width);
			break;
		}
		DebugUtils.printDebug("v","mMask w="+mMask.getWidth()+" h="+mMask.getHeight());
		invalidate();
	}

	public void rotateRight(){
		// A stamp must be set first; with none, this throws NullPointerException, as do
		// rotateLeft, resetStampParams and createBitmap.
		mBaseStamp.addRotate(Stamp.ADD_ROTATE);
	}

	public void rotateLeft(){
		mBaseStamp.addRotate(Stamp.SUB_ROTATE);
	}

	public void resetStampParams(){
		mBaseStamp.init(mViewWidth/2,mViewHeight/2);
	}

	public Bitmap createBitmap(){
		Bitmap bmp = Bitmap.createBitmap(mViewWidth,mViewHeight,Bitmap.Config.ARGB_8888);

		Canvas offscreen = new Canvas(bmp);
		// CLEAR zeroes every pixel, alpha included, so areas that neither bitmap covers stay
		// transparent.
		offscreen.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		// This setting stays on mPaint, so later onDraw calls also draw the mask with bitmap
		// filtering.
		mPaint.setFilterBitmap(true);
		mBaseStamp.draw(offscreen,mPicPaint);
		offscreen.drawBitmap(mMask, 0, 0, mPaint);

		int w = bmp.getWidth();
		int h = bmp.getHeight();
		int pixels[] = new int[w * h];
		int index;

		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		// 白いピクセルを透明にする
		for (int yy = 0; yy < h; yy++) {
			for (int xx = 0; xx < w; xx++) {
				// Pixels are stored row by row: with w of 600, (xx 5, yy 2) is index 1205.
				index = yy * w + xx;
				int red = Color.red(pixels[index]);
				int green = Color.green(pixels[index]);
				int blue = Color.blue(pixels[index]);
				int a = Color.alpha(pixels[index]);

				// Only exact white is cleared: 0xFFFFFFFF becomes 0x00FFFFFF, while a pixel with
				// blue at 254 keeps its alpha.
				if((red == 255)&&(green == 255)&&(blue == 255)){
					a = 0;
				}
				pixels[index] = Color.argb(a, red, green, blue);
			}
		}
		bmp.setPixels(pixels, 0, w, 0, 0, w, h);

		return bmp;
	}
}
