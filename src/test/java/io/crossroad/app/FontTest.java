/*
 * Inflates the like-row layout with no parent and checks that its FontTextView carries the same
 * typeface as one loaded from the app's assets under the name held in the font_name string
 * resource.
 */
package io.crossroad.app;

import static org.junit.Assert.assertEquals;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;

import io.crossroad.app.utils.ui.FontTextView;

import org.junit.Test;

/** App font. */
public class FontTest extends AppTest
{
	@Test
	public void fontTextViewFromLayoutCarriesTheAssetFont()
	{
		View row = LayoutInflater.from(_app).inflate(R.layout.item_like, null);
		FontTextView name = (FontTextView) row.findViewById(R.id.name);
		Typeface font = Typeface.createFromAsset(_app.getAssets(), _app.getString(R.string.font_name));
		assertEquals(font, name.getTypeface());
	}
}
