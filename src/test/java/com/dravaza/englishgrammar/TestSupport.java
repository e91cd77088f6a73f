package com.dravaza.englishgrammar;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.dravaza.englishgrammar.helper.ExternalDbOpenHelper;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** Helpers shared by the tests. */
public class TestSupport {

	/** The app's database named by the string resource. */
	public static SQLiteDatabase db(int nameRes) {
		Context context = RuntimeEnvironment.getApplication();
		return new ExternalDbOpenHelper(context, context.getString(nameRes)).openDataBase();
	}

	/** The first column of the query's first row. */
	public static String text(SQLiteDatabase db, String query) {
		Cursor c = db.rawQuery(query, null);
		c.moveToFirst();
		String value = c.getString(0);
		c.close();
		return value;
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

	/** Presses back and closes the activity as the system does; gives the app's lifecycle callbacks that follow. */
	public static List<String> back(ActivityController<? extends Activity> controller) {
		List<String> seen = new ArrayList<>();
		controller.get().getApplication().registerActivityLifecycleCallbacks((ActivityLifecycleCallbacks) Proxy.newProxyInstance(
				ActivityLifecycleCallbacks.class.getClassLoader(), new Class<?>[] { ActivityLifecycleCallbacks.class },
				(proxy, method, args) -> seen.add(method.getName()) ? null : null));
		controller.get().onBackPressed();
		controller.pause().stop().destroy();
		return seen;
	}

	/** Wifi in the given state, mobile disconnected (Robolectric's own infos have no type names on SDK 35). */
	public static void network(ConnectivityManager cm, NetworkInfo.State wifiState) {
		String[] names = { "WIFI", "MOBILE" };
		int[] types = { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE };
		for (int i = 0; i < 2; i++) {
			NetworkInfo info = Shadow.newInstanceOf(NetworkInfo.class);
			ReflectionHelpers.setField(info, "mTypeName", names[i]);
			Shadows.shadowOf(info).setConnectionStatus(i == 0 ? wifiState : NetworkInfo.State.DISCONNECTED);
			Shadows.shadowOf(cm).setNetworkInfo(types[i], info);
		}
	}

	/** Runs the view's running animation to its end, as drawing frames would. */
	public static void finishAnimation(View view) {
		Animation animation = view.getAnimation();
		Transformation t = new Transformation();
		animation.getTransformation(0, t);
		animation.getTransformation(60000, t);
	}
}
