package com.torsaria.watermarklite;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

public class StampImageView extends ImageView {

	private RectF bounds = null;
	private Paint paint = null;
	private Matrix matrix = null;
	private PointF touchPoint = null;
	private PointF offset = null;
	private float scale = 1;
	private float rotation = 0;
	private boolean rotationMode = false;
	protected ScaleGestureDetector scaleDetector = null;
	protected GestureDetector gestureDetector = null;
	protected GestureDetector.OnGestureListener gestureListener = null;
	protected ScaleGestureDetector.OnScaleGestureListener scaleListener = null;
	private int alpha = 255;
	private int color = Color.RED;
	
	// the current content
	private StampItem stamp = null;
	private String imagePath = null;
	private Bitmap bitmap = null;
	private String text = null;
	/**
	 * Selects what drawContent uses: STAMP and CUSTOM_IMAGE decode again from stamp or imagePath,
	 * QR_CODE uses text and bitmap, TEXT uses text and paint.
	 */
	enum ContentType { STAMP, CUSTOM_IMAGE, TEXT, QR_CODE };
	private ContentType contentType = ContentType.STAMP;
	
	// Font
	private Typeface typeface = null;
	
	/**
	 * Constructor, initializes some attributes
	 */
	public StampImageView(Context context) {
		super(context);
		init();
	}
	public StampImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public StampImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Initialization
	 */
	private void init() {
		
		// Create scale listener and gesture listener
		gestureListener = new GestureListener();
		scaleListener = new ScaleListener();
		
		// Create scale detector and gesture detector
	    scaleDetector = new ScaleGestureDetector(getContext(), scaleListener);
	    gestureDetector = new GestureDetector(getContext(), gestureListener, null, false);
	    
	    // Initialize drawing params
	    bounds = new RectF(0,0,200,100);
	    touchPoint = new PointF(0,0);
	    offset = new PointF(0,0);
	    rotation = 0;
	    scale = 1;
	    matrix = new Matrix();
	    updateMatrix();
	    
	    // Create paint object to draw rectangle
		paint = new Paint();
		paint.setColor(color);
		// Alpha is set after the color because setColor also replaces the alpha with the color's
		// own.
		paint.setAlpha(alpha);
		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setAntiAlias(true);
		
	}
		
	/**
	 * OnTouchEvent, receives every touch event
	 * The event are potentially scale gestures
	 * so we pass it to the scale detector
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		
		// Let the ScaleGestureDetector inspect all events.
	    scaleDetector.onTouchEvent(ev);
	    
	    // Get the action code of the event
	    final int action = ev.getAction();
    
	    // In rotation mode a two-finger move sets the angle of the line from the first to the
	    // second pointer. The angle is absolute, not added to the previous one.
	    if (rotationMode && ev.getPointerCount() > 1 && action == MotionEvent.ACTION_MOVE) {
	    	
	    	// Calculate the distance in the x and y direction
	        float x = ev.getX(0) - ev.getX(1);
	        float y = ev.getY(0) - ev.getY(1);
	        // Calculate the angle between the two fingers
	        float angle = (float)Math.atan2(y,x);
	        rotation = (float)Math.toDegrees(angle);
	        
	        // and put the image under the first pointer (finger or pen)
	    	offset.x = ev.getX() - bounds.width()/2;
			offset.y = ev.getY() - bounds.height()/2;
			updateMatrix();
			invalidate();
	    	
	    }
	    else if (!scaleDetector.isInProgress()) {
	    
		    // Events which lead to other gestures get passed to gestureScanner
		    gestureDetector.onTouchEvent(ev);
		    	
		    // Event handling
		    switch (action & MotionEvent.ACTION_MASK) {

			    case MotionEvent.ACTION_MOVE: {
			    	
			    	offset.x = ev.getX() - bounds.width()/2;
					offset.y = ev.getY() - bounds.height()/2;
					touchPoint.set(ev.getX(), ev.getY());
			    	
			    }
			    break;
		    }
			        
		    updateMatrix();
		    invalidate();
		    
	    }
	        
	    // Returning true keeps this view receiving the rest of each gesture after ACTION_DOWN.
	    return true;
	}
	public final void setRotationMode(boolean rotationMode) {
		this.rotationMode = rotationMode;
	}
	
	
	public final class GestureListener extends GestureDetector.SimpleOnGestureListener {
		
	}
	
	// Inner class for zooming
	public final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		
		@Override
	    public final boolean onScale(ScaleGestureDetector scaleGestureDetector) {
	        // Scale accumulates multiplicatively with no limit: two steps of 1.1 give 1.21.
	        scale *= scaleGestureDetector.getScaleFactor();
	        updateMatrix();
			invalidate();
			        
	        return true;
	    };
	}
	
	// ---------- Custom drawing code ----------
	
	private void updateMatrix() {
		
		// Order matters: moving the content centre to the origin first makes scale and rotation
		// pivot about the centre, and the two translations after it move it back and then to the
		// offset. With bounds 200x100 and scale 2, the centre (100,50) still lands at
		// (100,50)+offset.
		matrix.reset();
		matrix.postTranslate(-bounds.width()/2, -bounds.height()/2);
		matrix.postScale(scale, scale);	
		matrix.postRotate(rotation);
		matrix.postTranslate(bounds.width()/2, bounds.height()/2);
		matrix.postTranslate(offset.x, offset.y);
		
	}
	
	/**
	 * Draws the custom stamps
	 */
	@SuppressLint("DrawAllocation")
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Draw the content onto the canvas
		drawContent(canvas, matrix, bounds, false);
		
	}
	
	/**
	 * Sets the alpha-value of the stamp
	 * @param alpha
	 */
	public final void setStampAlpha(int alpha) {
		this.alpha = alpha;
		paint.setAlpha(this.alpha);
		invalidate();
	}
	
	/**
	 * Returns the current color of the current stamp
	 * @return The color of the stamp
	 */
	public final int getColor() {
		return color;
	}
	
	/**
	 * Sets the color of the stamp
	 * @param color The color of the stamp
	 */
	public final void setStampColor(int color) {
		
		this.color = color;
		// setColor also replaces the alpha with the color's own, so the stamp's alpha is applied
		// again after it.
		paint.setColor(this.color);
		paint.setAlpha(this.alpha);

		invalidate();
		
	}
	
	/**
	 * Shrinks a bitmap to fit into a target rectangle
	 * @param bmp Initial stamp in original size
	 * @param box Target rectangle
	 * @return Fitted stamp
	 */
	private static Bitmap fitBitmap(Bitmap bmp, RectF box) {
		
		// Calculate the fit ratio of the stamp
		int bw = bmp.getWidth(); 
		int bh = bmp.getHeight();
		// The smaller ratio wins so both sides fit, and a ratio above 1 enlarges. A 400x100 bitmap
		// in a 200x100 box gets 0.5, giving 200x50; a 50x50 one gets 2, giving 100x100.
		float fitRatioW = box.width()/bw;
		float fitRatioH = box.height()/bh;
		float fitRatio = fitRatioW;
		if (fitRatioW > fitRatioH) {
			fitRatio = fitRatioH;
		}
		
		// Scale the bitmap
		Matrix matrix = new Matrix();
		matrix.postScale(fitRatio, fitRatio);
		bmp = Bitmap.createBitmap(bmp, 0, 0, bw, bh, matrix, true);
		
		return bmp;
		
	}
	
	/**
	 * Set a stamp to be displayed
	 * @param stamp
	 */
	public final void setStamp(StampItem stamp) {
		
		contentType = ContentType.STAMP;
		this.stamp = stamp;
		
		// Decode the bitmap
		Bitmap bmp_ = BitmapFactory.decodeResource(getResources(), this.stamp.resourceId);
		// Any existing content bitmap is recycled before it is replaced, whatever content type it
		// came from.
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		bitmap = fitBitmap(bmp_, bounds);
		bmp_.recycle();
		
		invalidate();
		
	}
	
	/**
	 * Creates a QR Code
	 * @param text Text for the QR code
	 * @param size Size of the QR code in pixels (result is quadratic)
	 * @return A bitmap which contains the bitmap drawing of the QR code
	 */
	private static Bitmap createQrBitmap(String text, int size) {
		
		BitMatrix bitMatrix = null;
		try {
			Map<EncodeHintType,Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			// UTF-8 lets non-ASCII text be encoded.
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			bitMatrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
		} 
		catch (WriterException e) {
			
		}
		Bitmap bitmap = null;
		if (bitMatrix != null) 
		{
			// Reads the matrix size back instead of assuming size. Pixels are row-major at index
			// y*w+x.
			int w = bitMatrix.getWidth();
			int h = bitMatrix.getHeight();
			int[] pixels = new int[w * h];
			for (int y = 0; y < h; y++) {
				int offset = y * w;
				for (int x = 0; x < w; x++) {
					pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		}
		
		return bitmap;
		
	}
	
	/**
	 * Sets a QR code to be displayed
	 * @param text Text which the QR code represents
	 */
	public final void setQrCode(String text) {
		
		contentType = ContentType.QR_CODE;
		this.text = text;
		
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		
		// Create the QR code bitmap
		int width = (int)bounds.width();
		int height = (int)bounds.height();
		// Square code on the shorter side: 200x100 bounds give 100.
		bitmap = createQrBitmap(this.text, Math.min(width, height));
		
		invalidate();
		
	}
	
	/**
	 * Adjusts the textsize of a paint object to fit
	 * @param inputPaint Paint object which is used to adjust the textsize
	 * @param text String which is to be displayed
	 * @param boxWidth Input field width in pixels
	 * @param boxHeight Input field height in pixels
	 * @return Paint object with adjusted textsize
	 */
	private static Paint fitTextSize(Paint inputPaint, String text, int boxWidth, int boxHeight) {
		
		// Mutates and returns the same Paint, so the caller's text size changes.
		Paint.FontMetricsInt fontMetrics = null;
		float textHeight;
		
		// Adjust Width
		float textSize;
		// Text width grows linearly with text size, so this rescales to the box width, truncated
		// to a whole size. A box 200 wide and text 400 wide at size 20 give size 10.
		textSize = (int)(boxWidth / inputPaint.measureText(text) * inputPaint.getTextSize());
		inputPaint.setTextSize(textSize);
		
		// Adjust Height
		textSize = (int)(boxWidth / inputPaint.measureText(text) * inputPaint.getTextSize());
		inputPaint.setTextSize(textSize);
		fontMetrics = inputPaint.getFontMetricsInt();
		textHeight = fontMetrics.descent - fontMetrics.ascent;
		
		// Shrinks proportionally when the line is too tall: size 50 with an ascent-to-descent
		// height of 58 in a 40-high box becomes (int)(50*40/58) = 34.
		if (textHeight > boxHeight)
			textSize = (int)(textSize * (boxHeight/textHeight));
		
		inputPaint.setTextSize(textSize);
		
		return inputPaint;
		
	}
	
	/**
	 * Sets a text to be displayed
	 * @param text Text which is to be displayed
	 */
	public final void setText(String text) {
		
		contentType = ContentType.TEXT;
		this.text = text;
		
		paint = fitTextSize(paint, this.text, (int)bounds.width(), (int)bounds.height());
		
		invalidate();
		
	}
	
	/**
	 * Sets custom image to be used for stamp
	 * @param fullPath Path to the image file
	 */
	public final void setCustomImage(String fullPath) {
		
		contentType = ContentType.CUSTOM_IMAGE;
		stamp = null;
		imagePath = fullPath;
		
		Bitmap bmp_ = BitmapFactory.decodeFile(imagePath);
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		// A file that is no image leaves bitmap null, so nothing is drawn.
		if (bmp_ != null) {
			bitmap = fitBitmap(bmp_, bounds);
			bmp_.recycle();
		}
		
		invalidate();
		
	}
	
	/**
	 * Centers the stamp image in the screen
	 * @param display Display object which is used to get screen width and height
	 */
	public final void centerInDisplay(Display display) {
		
		// Find the location (upper left coordinates) of the view
		int[] viewLocation = new int[2];
		getLocationOnScreen(viewLocation);
		
		// Find the new stamp width
		float newSize = Math.min(display.getWidth(), display.getHeight());
		newSize *= 0.8f;
		
		// Set the starting stamp size
		bounds.set(0, 0, newSize, newSize);
		
		// Set the offset
		offset.x = (display.getWidth()-newSize)/2+viewLocation[0];
		offset.y = (display.getHeight()-newSize)/2+viewLocation[1];
		
		// Force a matrix update
		rotation = 0;
		scale = 1;
		updateMatrix();
		
		invalidate();
		
	}
	
	/**
	 * Helper function which draws the content of the imageview onto a canvas
	 * @param canvas Input canvas to draw onto
	 * @param matrix Input transformation matrix for the canvas
	 * @param bounds Size of the drawing area
	 * @param fitToBounds True if the content is to be fitted into bounds
	 */
	private void drawContent(Canvas canvas, Matrix matrix, RectF bounds, boolean fitToBounds) {
		
		canvas.save();
		// setMatrix replaces the canvas matrix instead of concatenating with it, so the content is
		// placed by the given matrix alone.
		canvas.setMatrix(matrix);
		
		if (contentType == ContentType.STAMP) {
			// A null bitmap, as after a failed QR encode, means nothing is drawn, even on the
			// export path that builds its own bitmap.
			if (bitmap != null) {
				if (fitToBounds) {
					// Export decodes again from the source at the target size, so the saved image
					// is not an enlarged copy of the screen-sized bitmap. The temporary bitmaps
					// are recycled after drawing.
					Bitmap bmp_ = BitmapFactory.decodeResource(getResources(), this.stamp.resourceId);
					Bitmap bmp = fitBitmap(bmp_, bounds);
					bmp_.recycle();
					canvas.drawBitmap(bmp, (bounds.width()-bmp.getWidth())/2, (bounds.height()-bmp.getHeight())/2, paint);
					bmp.recycle();
				}
				else {
					canvas.drawBitmap(bitmap, (this.bounds.width()-bitmap.getWidth())/2, (this.bounds.height()-bitmap.getHeight())/2, paint);
				}
			}
		}
		else if (contentType == ContentType.CUSTOM_IMAGE) {
			if (bitmap != null) {
				if (fitToBounds) {
					Bitmap bmp_ = BitmapFactory.decodeFile(imagePath);
					Bitmap bmp = fitBitmap(bmp_, bounds);
					bmp_.recycle();
					canvas.drawBitmap(bmp, (bounds.width()-bmp.getWidth())/2, (bounds.height()-bmp.getHeight())/2, paint);
					bmp.recycle();
				}
				else {
					canvas.drawBitmap(bitmap, (this.bounds.width()-bitmap.getWidth())/2, (this.bounds.height()-bitmap.getHeight())/2, paint);
				}
			}
		}
		else if (contentType == ContentType.QR_CODE) {
			if (bitmap != null) {
				if (fitToBounds) {
					Bitmap bmp = createQrBitmap(text, Math.min((int)bounds.width(), (int)bounds.height()));
					canvas.drawBitmap(bmp, (bounds.width()-bmp.getWidth())/2, (bounds.height()-bmp.getHeight())/2, paint);
					bmp.recycle();
				}
				else {
					canvas.drawBitmap(bitmap, (this.bounds.width()-bitmap.getWidth())/2, (this.bounds.height()-bitmap.getHeight())/2, paint);
				}
			}
		}
		else if (contentType == ContentType.TEXT) {
			if (fitToBounds) {
				// The text size is fitted to the export bounds only for this draw and fitted to
				// the view bounds again afterwards.
				paint = fitTextSize(paint, text, (int)bounds.width(), (int)bounds.height());	
				canvas.drawText(text, 0, (bounds.height()-paint.getTextSize())/2, paint);
				paint = fitTextSize(paint, text, (int)this.bounds.width(), (int)this.bounds.height());
			}
			else {
				canvas.drawText(text, 0, (this.bounds.height()-paint.getTextSize())/2, paint);
			}
		}
		
		canvas.restore();
		
	}
	
	/**
	 * Draws the currently displayed stamp onto a bitmap
	 * And recycles the input bitmap
	 * @param background
	 * @return Bitmap which contains the input bitmap with the stamp onto it
	 */
	public final Bitmap renderToBitmap(Bitmap background) {
		
		// 1. Create the result bitmap and a canvas to draw onto it
		Bitmap bmp_ = Bitmap.createBitmap(background.getWidth(), background.getHeight(), background.getConfig());
		Canvas canvas = new Canvas(bmp_);
		
		// 2. Draw the background onto the canvas
		canvas.drawBitmap(background, 0, 0, null);
		// The caller's background bitmap is recycled here and must not be used afterwards.
		background.recycle();
		
		// 3. Draw the content, three thing have to be adjusted: 
		// a) the content size
		// b) the direction of translation
		// c) the position of the image view
		
		// 3.1 Calculate the factor between original image and view image
		float factor = 1;
		// Width-limited when the image is landscape or its aspect is wider than the view's,
		// otherwise height-limited. For a 1080x1500 view and a 4000x3000 image, factor = 1080/4000
		// = 0.27.
		if (getDrawable().getIntrinsicWidth() > getDrawable().getIntrinsicHeight() || (float)getDrawable().getIntrinsicWidth()/getDrawable().getIntrinsicHeight() > (float)getWidth()/getHeight()) {
			factor = (float)getWidth()/(float)getDrawable().getIntrinsicWidth();
		}
		else {
			factor = (float)getHeight()/(float)getDrawable().getIntrinsicHeight();
		}
		float zoomFactor = 1;
		if (bmp_.getWidth() > bmp_.getHeight()) {
			// Output pixels per view pixel along the longer side. With the numbers above and a
			// 4000x3000 background this is 4000/(0.27*4000) ≈ 3.70. Scale and rotation are reused
			// unchanged because the bounds are enlarged instead.
			zoomFactor = (float)bmp_.getWidth() / (factor*getDrawable().getIntrinsicWidth());
		}
		else {
			zoomFactor = (float)bmp_.getHeight() / (factor*getDrawable().getIntrinsicHeight());
		}
		
		// 3.2 Construct the scaled bounds and matrix
		RectF boundsScaled = new RectF(0,0,bounds.width()*zoomFactor,bounds.height()*zoomFactor);
		Matrix matrixScaled = new Matrix();
		matrixScaled.reset();
		matrixScaled.preTranslate(-boundsScaled.width()/2, -boundsScaled.height()/2);
		matrixScaled.postScale(scale, scale);
		matrixScaled.postRotate(rotation);
		matrixScaled.postTranslate(boundsScaled.width()/2, boundsScaled.height()/2);
		
		// 3.3 Translate matrix
		// Get the location on the screen
		int[] viewLocation = new int[2];
		getLocationOnScreen(viewLocation);
		// Get the values to transform the screen coordinates into that of the matrix
		float realWidth = factor * getDrawable().getIntrinsicWidth();
		float realHeight = factor * getDrawable().getIntrinsicHeight();
		// Margins of the fitted image inside the view: (1500-810)/2 = 345 at the top, 0 at the
		// sides.
		float topInset = (getHeight()-realHeight)/2;
		float leftInset = (getWidth()-realWidth)/2;
		// The offset is made relative to the view's screen position and the displayed image's
		// top-left corner, then converted to output pixels.
		float tX = (offset.x-viewLocation[0]-leftInset)*zoomFactor;
		float tY = (offset.y-viewLocation[1]-topInset)*zoomFactor;
		// Translate the matrix to it's supposed position from the upper left corner
		matrixScaled.postTranslate(tX, tY);
		
		// 3.4 Draw in high resolution onto canvas
		drawContent(canvas, matrixScaled, boundsScaled, true);
		
		return bmp_;
	
	}
}
