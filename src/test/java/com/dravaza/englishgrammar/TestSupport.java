package com.dravaza.englishgrammar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.dravaza.englishgrammar.helper.ExternalDbOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Helpers shared by the tests. */
public class TestSupport {

	/** The app's database named by the string resource. */
	public static SQLiteDatabase db(int nameRes) {
		Context context = RuntimeEnvironment.getApplication();
		return new ExternalDbOpenHelper(context, context.getString(nameRes)).openDataBase();
	}

	/** Now, as the syncs store last_sync. */
	public static String now() {
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
	}

	public static Intent nextStarted(Activity activity) {
		return Shadows.shadowOf(activity).getNextStartedActivity();
	}

	public static String startedClass(Activity activity) {
		Intent next = nextStarted(activity);
		return next == null ? null : next.getComponent().getClassName();
	}

	/** Runs the view's running animation to its end, as drawing frames would. */
	public static void finishAnimation(View view) {
		Animation animation = view.getAnimation();
		Transformation t = new Transformation();
		animation.getTransformation(0, t);
		animation.getTransformation(60000, t);
	}
}
