/*
 * Builds a composite cover bitmap: a main cover image forms the base, and three other cover images
 * are drawn over it, each rotated and shifted. Every pixel constant is given against a 720-pixel
 * reference and is scaled to the requested size before use. Each image is fetched through the
 * inherited loadWithTransforms with a fallback drawable from DEFAULT_COVER_RES. The result is
 * cached under a key built only from the four URLs.
 */
package com.lge.media.musicflow.musiccover;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.widget.CreativeImageView;
import com.lge.media.musicflow.widget.transform.CenterCropTransform;

public class MusicCoverCreator extends CreativeImageView.CachedBitmapCreator {

	private final int coverWidth = 840;
	private final int coverHeight = 840;
	private final int referenceSize = 720;

	private final int innerSize = 512;
	
	private final int discWidth = 540;
	private final int discHeight = 540;
	private final int angle3 = -12;
	private final int offsetX3 = 250;
	private final int offsetY3 = 256;

	private final int frameWidth = 540;
	private final int frameHeight = 540;
	private final int angle2 = -30;
	private final int offsetX2 = 102;
	private final int offsetY2 = 208;

	private final int labelWidth = 540;
	private final int labelHeight = 540;
	private final int angle1 = -50;
	private final int offsetX1 = -134;
	private final int offsetY1 = 154;

    /**
     * Indexed by role: 3 for the base cover, and 2, 1 and 0 for cover3Url, cover2Url and
     * cover1Url; indexes 0 and 2 share one drawable.
     */
    public static final int[] DEFAULT_COVER_RES = {
    	R.drawable.music_cover_default_02,
    	R.drawable.music_cover_default_01,
    	R.drawable.music_cover_default_02,
    	R.drawable.music_cover_default_03        
    };
	
	private String cover1Url;
	private String cover2Url;
	private String cover3Url;
	private String coverUrl;
	private int keyHash;
	
	private MusicCoverCreator() {

	}
	
	public MusicCoverCreator(String cover1Url, String cover2Url, String cover3Url, String coverUrl) {
		this.cover1Url = cover1Url;
		this.cover2Url = cover2Url;
		this.cover3Url = cover3Url;
		this.coverUrl = coverUrl;

		// Null URLs join as the text "null", and the requested size is not part of the key, so
		// every size of one cover set shares a key.
		keyHash = (cover1Url + cover2Url + cover3Url + coverUrl).hashCode();
	}
	
	@Override
	protected Bitmap loadSource(Context context, int size) {

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setFilterBitmap(true);
	
		// Integer scaling truncates toward zero: with size 360, innerSize is 360*512/720 = 256,
		// the overlay side is 270, the base is 420, and offsetX1 is 360*-134/720 = -67.
		int innerSize = size * this.innerSize / this.referenceSize;
		
		int discWidth = size * this.discWidth / this.referenceSize;
		int discHeight = size * this.discHeight / this.referenceSize;

		int offsetX1 = size * this.offsetX1 / this.referenceSize;
		int offsetY1 = size * this.offsetY1 / this.referenceSize;
		int offsetX2 = size * this.offsetX2 / this.referenceSize;
		int offsetY2 = size * this.offsetY2 / this.referenceSize;
		int offsetX3 = size * this.offsetX3 / this.referenceSize;
		int offsetY3 = size * this.offsetY3 / this.referenceSize;
		
		int coverSizeWidth = size * this.coverWidth / this.referenceSize;
		int coverSizeHeight = size * this.coverHeight / this.referenceSize;
		
		// Cover image
		Bitmap result = loadWithTransforms(context, coverUrl, coverSizeWidth, coverSizeHeight, 
				new Transformation[] { new CenterCropTransform(size, innerSize)}, 0, DEFAULT_COVER_RES[3]);

		// The overlays need a canvas on the base, so a missing base fails the whole cover.
		if (result == null) {
			return null;
		}

		Canvas canvas = new Canvas(result);

		// Draw the three other covers on top, each rotated and shifted
		Matrix matrix = new Matrix();

		// Drawn first, so that cover2 and then cover1 land on top of it; cover3 takes the angle1
		// and offset1 values.
		Bitmap bitmap = loadWithTransforms(context, cover3Url, discWidth, discHeight, null, 
				0, DEFAULT_COVER_RES[2]);		
		matrix.reset();
		// postRotate turns the image about the origin, and postTranslate then shifts the turned
		// image, so the offset places its rotated top-left corner.
		matrix.postRotate(angle1);
		matrix.postTranslate(offsetX1, offsetY1);
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, matrix, paint);
			// Each overlay is freed as soon as it is drawn; only result leaves this method.
			bitmap.recycle();
		}
		
		bitmap = loadWithTransforms(context, cover2Url, discHeight, discHeight, null, 
				0, DEFAULT_COVER_RES[1]);
		matrix.reset();
		matrix.postRotate(angle2);
		matrix.postTranslate(offsetX2, offsetY2);
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, matrix, paint);
			bitmap.recycle();
		}
		
		bitmap = loadWithTransforms(context, cover1Url, discHeight, discHeight, null, 
				0, DEFAULT_COVER_RES[0]);
		matrix.reset();
		matrix.postRotate(angle3);
		matrix.postTranslate(offsetX3, offsetY3);
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, matrix, paint);
			bitmap.recycle();
		}
		
		return result;
	}

	@Override
	protected String getCacheKey() {
		return "Type2Creator" + keyHash;
	}
}
