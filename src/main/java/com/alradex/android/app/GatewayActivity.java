/*
 * Entry activity that records a "run_app" event and then finishes at once. If this package's task
 * holds only this activity, it starts the application's main activity. It copies across any
 * "__pendingMessage" extra and an optional "__position" start index. Otherwise the app is already
 * running, so the pending message goes to the current top activity and no new screen is opened.
 * isSingleActivityTask decides which path runs.
 */
package com.alradex.android.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.alradex.android.message.Message;
import com.alradex.android.statistics.StatisticsUtils;

import java.util.List;

public final class GatewayActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		StatisticsUtils.sendEvent(this, "run_app");

		if (isSingleActivityTask()) {
			// If the application is not an AlradexBaseApplication, nothing is started and the
			// activity simply finishes.
			if (getApplication() instanceof AlradexBaseApplication) {
				AlradexBaseApplication application = (AlradexBaseApplication) getApplication();
				Class mainActivity = application.getMainActivity();
				int position = application.getStartIndexOfMainActivity();

				Intent intent = new Intent(this, mainActivity);
				// A negative start index means none was given, so the extra is left out.
				if (position > -1) {
					intent.putExtra("__position", position);
				}
				attachPendingMessage(intent);
				ActivityCompat.startActivity(this, intent, null);
			}
		} else {
			dispatchPendingMessage();
		}

		// Both paths finish, so this activity never stays on the back stack.
		finish();
	}

	@Nullable
	private AlradexBaseActivity findTopActivity() {
		// The cast requires the application to be an AlradexBaseApplication.
		return ((AlradexBaseApplication) getApplication()).getTopActivity();
	}

	private void dispatchPendingMessage() {
		final Intent intent = getIntent();
		if (intent != null) {
			Message message = intent.getParcelableExtra("__pendingMessage");
			if (message != null) {
				AlradexBaseActivity activity = findTopActivity();
				if (activity != null) {
					activity.setPendingMessage(message);
				}
			}
		}
	}

	private void attachPendingMessage(Intent intent) {
		final Intent launchIntent = getIntent();
		if (launchIntent != null) {
			Message message = launchIntent.getParcelableExtra("__pendingMessage");
			if (message != null) {
				intent.putExtra("__pendingMessage", message);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private boolean isSingleActivityTask() {
		// Stays true when there is no ActivityManager or no matching task, and that case leads to
		// starting the main activity.
		boolean isSingleActivityTask = true;

		final ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		if (am != null) {
			// From API 23, getAppTasks lists this app's own tasks. Older versions scan up to 1024
			// running tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				List<ActivityManager.AppTask> appTasks = am.getAppTasks();
				for (ActivityManager.AppTask task : appTasks) {
					ActivityManager.RecentTaskInfo taskInfo = task.getTaskInfo();
					// The first task whose base activity belongs to this package decides the
					// result. A count of 1 means only this activity is in it.
					if (TextUtils.equals(taskInfo.baseActivity.getPackageName(), getPackageName())) {
						isSingleActivityTask = taskInfo.numActivities == 1;
						break;
					}
				}
			} else {
				List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1024);

				if (!taskList.isEmpty()) {
					String packageName = getPackageName();
					for (ActivityManager.RunningTaskInfo rti : taskList) {
						if (TextUtils.equals(packageName, rti.baseActivity.getPackageName())) {
							isSingleActivityTask = rti.numActivities == 1;
							break;
						}
					}
				}
			}
		}
		return isSingleActivityTask;
	}
}
