/*
 * A Gallery subclass adding no behaviour beyond the inflation constructor.
 */
package lf.view.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

public class MyGallery extends Gallery {

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
