/*
 * Checks the sample size BitmapScaler picks when decoding a bundled image, and the exact output
 * size of scaleAndCrop.
 */
package com.torsalin.launcher8hd.statusbar;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapScalerTest {
	// A 360x640 image.
	private static final String IMAGE = "src/main/assets/wallpapers/blue.png";

	/**
	 * decodeSampledFile leaves its chosen sample size in the options it is given, which is what
	 * this helper returns.
	 */
	private static int sampleSize(int targetSize, int maxPixels) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		BitmapScaler.decodeSampledFile(targetSize, maxPixels, IMAGE, options);
		return options.inSampleSize;
	}

	@Test
	public void sampleSizeTakesTheLargerOfTheSizeAndPixelLimits() {
		// A limit of -1 for both gives no reduction, so the sample size is 1.
		assertEquals(1, sampleSize(-1, -1));
		// The shorter side over the target: 360 / 160.
		assertEquals(2, sampleSize(160, -1));
		// ceil(sqrt(230400 / 10000)).
		assertEquals(5, sampleSize(-1, 10000));
		// With both limits the larger one wins: the size limit gives 2 and the pixel limit gives
		// 5, so the result is 5.
		assertEquals(5, sampleSize(160, 10000));
		// Here the size limit wins, since 360 / 60 = 6 beats the 5 from the pixel limit.
		assertEquals(6, sampleSize(60, 10000));
	}

	@Test
	public void scaleAndCropGivesExactlyTheTargetSize() {
		// A 2000x1000 source is scaled and cropped to exactly 500x400.
		Bitmap wide = BitmapScaler.scaleAndCrop(new Matrix(), Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888), 500, 400, true, true);
		assertEquals(500, wide.getWidth());
		assertEquals(400, wide.getHeight());
		// A smaller source without full scale is centred on a canvas of the target size.
		Bitmap small = BitmapScaler.scaleAndCrop(new Matrix(), Bitmap.createBitmap(300, 800, Bitmap.Config.ARGB_8888), 500, 500, false, false);
		assertEquals(500, small.getWidth());
		assertEquals(500, small.getHeight());
	}
}
