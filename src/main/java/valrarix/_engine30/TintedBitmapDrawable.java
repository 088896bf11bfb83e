package valrarix._engine30;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

// Draws a drawable tinted with a single color
class TintedBitmapDrawable extends Drawable{
	
	private Bitmap sourceBitmap;
	private Bitmap tintedBitmap;
	private int tint;
	private Canvas tintCanvas;

	/**
	 * The source is rendered once at its intrinsic size, which becomes its bounds; a drawable with
	 * no intrinsic size makes createBitmap throw.
	 */
	public TintedBitmapDrawable(Drawable sourceDrawable){

		sourceBitmap = Bitmap.createBitmap(sourceDrawable.getIntrinsicWidth(),
				sourceDrawable.getIntrinsicHeight(),
				Bitmap.Config.ARGB_8888);

		Canvas c = new Canvas(sourceBitmap);
		sourceDrawable.setBounds(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
		sourceDrawable.draw(c);

		tintedBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		tintCanvas = new Canvas(tintedBitmap);
	}

	@Override
	public void draw(Canvas canvas)
	{	
		Rect bounds = getBounds();

		// Center horizontally, and vertically around three quarters of the height
		float xBase = (bounds.width()-sourceBitmap.getWidth())/2.0f;
		// E.g. bounds height 200 and bitmap height 40 give a top of 130.
		float yBase = (bounds.height()*0.75f)-sourceBitmap.getHeight()/2.0f;
	
		// The tinted bitmap is reused, so it is cleared first. SRC_ATOP then paints the tint only
		// where the source has alpha.
		tintCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		tintCanvas.drawBitmap(sourceBitmap, 0, 0, null);
		tintCanvas.drawColor(tint,PorterDuff.Mode.SRC_ATOP);

		canvas.drawBitmap(tintedBitmap, xBase, yBase, null);
	}

	@Override
	public int getOpacity(){
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha){
	}

	@Override
	public void setColorFilter(ColorFilter cf){
	}

	@Override
	public void setColorFilter(int tint, PorterDuff.Mode mode){
		this.tint = tint;
	}
}
