package com.torsalin.launcher8hd.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.view.ViewPager;

import com.torsalin.launcher8hd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Test
	public void opensWithDockAndPages() {
		ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
		Home home = controller.get();
		ViewPager pager = (ViewPager) home.findViewById(R.id.all_apps);
		assertNotNull(pager.getAdapter());
		assertEquals(2, pager.getAdapter().getCount());
	}
}
