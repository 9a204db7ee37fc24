/*
 * Contract for one intro step. launch runs the step and reports its start and end through
 * StateListener, whose onEnd moves on to the next step or calls the finished listener.
 */
package com.alradex.android.app;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface Intro {
	int getStep();

	void launch(@NonNull Context context, @Nullable StateListener stateListener,
				@Nullable IntroLauncher.OnIntroFinishedListener onIntroFinishedListener);

	void onStart(@NonNull Context context);

	void onFinish(@NonNull Context context, boolean isPassThrough);

	interface StateListener {
		void onStart(int step);

		void onEnd(@NonNull Context context, int step, boolean isPassThrough,
				   @Nullable IntroLauncher.OnIntroFinishedListener onIntroFinishedListener);
	}
}
