/*
 * Makes round pictures: roundBitmap cuts a centred circle out of a bitmap, and attachRoundedBitmap
 * reads a picture from a resource id or a content URI, falls back to a default drawable, and sets
 * the round result on an ImageView.
 */
package com.zennolor.MobileSoftphone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * Round contact pictures for the lists and the call screens.
 */
public class BitMapHelper {

	/**
	 * The middle square of the bitmap cut to a circle; null for null.
	 */
	public static Bitmap roundBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix matrix = new Matrix();
		// Shifts the source so its middle lies on the square: a 200x100 bitmap gives size 100 and
		// a shift of (-50, 0), so its columns 50 to 149 are drawn.
		matrix.setTranslate((size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f);
		shader.setLocalMatrix(matrix);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(shader);
		new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return output;
	}

	/**
	 * Shows image round in view. image is a picture's URI or, as SimpleCursorAdapter takes it, a
	 * drawable id in decimal; defaultResId is shown when it cannot be read.
	 */
	public static void attachRoundedBitmap(ImageView view, Context context, String image, int defaultResId) {
		Bitmap bitmap = null;
		try {
			if (TextUtils.isDigitsOnly(image)) {
				bitmap = BitmapFactory.decodeResource(context.getResources(), Integer.parseInt(image));
			} else {
				InputStream in = context.getContentResolver().openInputStream(Uri.parse(image));
				try {
					bitmap = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			}
		} catch (Exception e) {
			// Any failure to open or decode the source is only printed and leaves bitmap null.
			e.printStackTrace();
		}
		// decodeStream also gives null for data it cannot decode, which takes the default too; if
		// the default cannot be read either, roundBitmap passes null on and the view is cleared.
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(context.getResources(), defaultResId);
		}
		view.setImageBitmap(roundBitmap(bitmap));
	}
}
