// Stand-in for org.andlib's ImageUtility (the app maker's helper library, not served): only the members the app calls.
package org.andlib.helpers.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class ImageUtility {
	// a new bitmap of the view's size with the view drawn into it; a view with no size yet is measured and laid out first
	public static Bitmap captureViewToBitmap(View view) {
		if (view.getWidth() == 0 || view.getHeight() == 0) {
			int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			view.measure(unspecified, unspecified);
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
