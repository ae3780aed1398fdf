/*
 * Launches LoginActivity through Robolectric with native graphics and walks its window's view tree
 * to print the texts. It then forces the decor view into a 480 by 800 pixel layout, draws it into
 * an ARGB bitmap and writes that out at full PNG quality.
 */
package io.crossroad.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.crossroad.app.activities.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Android (here Robolectric) launches the manifest's launcher activity. This prints the
 * texts on its screen and saves it as target/start.png. It clicks nothing.
 */
@RunWith(CrossroadTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		// Measuring and laying out with EXACTLY specs fixes the view at the bitmap's size before
		// draw, so the picture does not depend on the emulated display.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		// The path is relative to the working directory, so the target folder must already exist
		// or FileOutputStream throws. Try-with-resources closes the stream even if compress fails.
		try (FileOutputStream out = new FileOutputStream(png))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved to " + png.getAbsolutePath());
	}

	private static void printTexts(View view)
	{
		// A view that is not VISIBLE returns before its children are visited, so text under a
		// hidden parent is never printed, even when the child itself is VISIBLE.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("screen text: " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
