/*
 * Dispatches each incoming push Intent by the "type" string in its extras. Seven known types each
 * construct one of the content download classes, passing the whole extras Bundle and the receiving
 * Context. Every other type, including a missing one, falls through to displayNotification. That
 * method posts with the fixed id 1, so a later unmatched message replaces the earlier one rather
 * than adding a second.
 */
package com.dravaza.englishgrammar;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.dravaza.content.DownloadCard;
import com.dravaza.content.DownloadDailyCA;
import com.dravaza.content.DownloadDailyQuiz;
import com.dravaza.content.DownloadDetailCA;
import com.dravaza.content.DownloadNews;
import com.dravaza.content.DownloadQuestions;
import com.dravaza.content.DownloadTheory;

/**
 * Receives push messages and hands each, by its "type" extra, to the sync that handles it. Any
 * other type is posted as a notification whose tap opens ExamGkSplashOther with the message.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		String type = extras.getString("type");
		// Calling equals on the literal keeps a null type from throwing and sends it down to the
		// notification branch.
		if ("new_questions".equals(type))
			new DownloadQuestions(extras, context);
		else if ("new_cards".equals(type))
			new DownloadCard(extras, context);
		else if ("new_theory".equals(type))
			new DownloadTheory(extras, context);
		else if ("detail_ca".equals(type))
			new DownloadDetailCA(extras, context);
		else if ("news".equals(type))
			new DownloadNews(extras, context);
		else if ("daily_ca".equals(type))
			new DownloadDailyCA(extras, context);
		else if ("daily_quiz".equals(type))
			new DownloadDailyQuiz(extras, context);
		else
			displayNotification(context, extras);
	}

	private void displayNotification(Context context, Bundle extras) {
		String title = extras.getString("title");
		// The whole extras Bundle travels to ExamGkSplashOther. NEW_TASK is required because a
		// receiver's Context is not an activity.
		Intent intent = new Intent(context, ExamGkSplashOther.class);
		intent.putExtras(extras);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_UPDATE_CURRENT with the fixed request code 1 reuses one PendingIntent and swaps in
		// the newest message's extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// The message's title becomes both the collapsed text and the expanded big text, while the
		// header shows the app name.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(context.getResources().getString(R.string.app_name))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(title))
				.setContentText(title);
		mBuilder.setContentIntent(contentIntent);
		Notification notification = mBuilder.build();
		// FLAG_AUTO_CANCEL removes the notification once it is tapped.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, notification);
	}
}
