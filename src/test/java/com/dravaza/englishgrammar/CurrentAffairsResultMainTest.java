/*
 * Checks CurrentAffairsResultMain, a tab screen, with the framework's own TabHost, TabSpec and
 * TabActivity code running. It checks that three titled tabs are built and that each hosts its own
 * activity with the four extras the screen was started with. It also checks that back finishes the
 * screen.
 */
package com.dravaza.englishgrammar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/** Robolectric's own tab shadows create no tab activities: these let the real framework code run. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { CurrentAffairsResultMainTest.RealTabHost.class, CurrentAffairsResultMainTest.RealTabSpec.class,
		CurrentAffairsResultMainTest.RealTabActivity.class, CurrentAffairsResultMainTest.NoSdkSandbox.class })
public class CurrentAffairsResultMainTest {
	// An empty @Implements shadow takes the place of Robolectric's default one for TabHost, so the
	// real methods run.
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	// The same for TabActivity, so the real tab host lookup and local activity manager are used.
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {
	}

	/** SDK 35 calls this with a system context that is null under Robolectric. */
	@Implements(value = android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(android.content.Context c, Intent i) {
			// Returning false lets every started intent be handled as an ordinary activity intent.
			return false;
		}
	}

	private CurrentAffairsResultMain open() {
		// The extras are an int, a long and two strings, so each tab's copy is checked for both
		// type and value.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CurrentAffairsResultMain.class)
				.putExtra("list_server_id", 42).putExtra("elepsed_time", 95000L)
				.putExtra("list_type", "daily").putExtra("type", "current_affair");
		return Robolectric.buildActivity(CurrentAffairsResultMain.class, intent).setup().get();
	}

	@Test
	@SuppressWarnings("deprecation")
	public void showsThreeTabsEachHoldingTheExtras() {
		CurrentAffairsResultMain result = open();
		TabHost host = result.getTabHost();
		String[] titles = { "Result", "Answers", "Analysis" };
		Class<?>[] screens = { DailyCurrentAffairsResult.class, DailyCurrentAffairsResultAnswers.class,
				DailyCurrentAffairsAnalysis.class };
		assertEquals(3, host.getTabWidget().getTabCount());
		for (int i = 0; i < 3; i++) {
			TextView title = (TextView) host.getTabWidget().getChildTabViewAt(i).findViewById(android.R.id.title);
			assertEquals(titles[i], title.getText().toString());
			// Selecting the tab is what creates its activity, which the local activity manager
			// then finds by the tab's tag, here equal to its title.
			host.setCurrentTab(i);
			Activity tab = result.getLocalActivityManager().getActivity(titles[i]);
			assertTrue(screens[i].isInstance(tab));
			Intent extras = tab.getIntent();
			assertEquals(42, extras.getIntExtra("list_server_id", 0));
			assertEquals(95000L, extras.getLongExtra("elepsed_time", 0));
			assertEquals("daily", extras.getStringExtra("list_type"));
			assertEquals("current_affair", extras.getStringExtra("type"));
		}
	}

	@Test
	public void backLeavesTheScreen() {
		CurrentAffairsResultMain result = open();
		// Back must finish the result screen itself.
		result.onBackPressed();
		assertTrue(result.isFinishing());
	}
}
