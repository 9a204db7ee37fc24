/*
 * Maps a step number to the singleton Intro that runs it and forwards start and finish calls to
 * that Intro. An unknown step returns null, and the forwarding methods then do nothing.
 */
package com.alradex.android.app;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class IntroHelper {
	@Nullable
	public static Intro get(@IntroLauncher.IntroLauncherStep int step) {
		Intro intro = null;

		switch (step) {
			default:
				break;
			case IntroLauncher.STEP_SPLASH:
				intro = SplashStep.getInstance();
				break;
			case IntroLauncher.STEP_BANNER:
				intro = PopupBannerStep.getInstance();
				break;
			case IntroLauncher.STEP_INTRODUCTION:
				intro = IntroductionStep.getInstance();
				break;
			case IntroLauncher.STEP_ADMITTANCE:
				intro = AdmittanceIntro.getInstance();
				break;
		}
		return intro;
	}

	public static void onStart(@NonNull Context context, @IntroLauncher.IntroLauncherStep int step) {
		Intro intro = get(step);
		if (intro != null) {
			intro.onStart(context);
		}
	}

	public static void onFinish(@NonNull Context context, @IntroLauncher.IntroLauncherStep int step) {
		Intro intro = get(step);
		if (intro != null) {
			// Always reports a normal finish, with isPassThrough set to false.
			intro.onFinish(context, false);
		}
	}
}
