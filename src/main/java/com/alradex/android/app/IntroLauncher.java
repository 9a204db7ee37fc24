/*
 * Runs intro steps one after another. launch starts the first step with the shared singleton as
 * its state listener. Each step's onEnd launches the step that nextStep picks. When no Intro
 * exists for that step, the optional finished listener is called instead. The run order is Splash,
 * Introduction, Banner, Admittance, which is not the numeric order of the constants.
 */
package com.alradex.android.app;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alradex.android.AlradexLog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class IntroLauncher implements Intro.StateListener {
	/**
	 * Has no Intro in IntroHelper, so reaching it ends the chain.
	 */
	public static final int STEP_INVALID = 0;

	public static final int INDEX_OF_FIRST_STEP = 1;

	/**
	 * Steps are numbered 1 to 4: splash 1, banner 2, introduction 3, admittance 4.
	 */
	public static final int STEP_SPLASH = INDEX_OF_FIRST_STEP;

	public static final int STEP_BANNER = STEP_SPLASH + 1;

	public static final int STEP_INTRODUCTION = STEP_BANNER + 1;

	public static final int STEP_ADMITTANCE = STEP_INTRODUCTION + 1;

	/**
	 * Lazy singleton. The synchronized keyword stops two threads from each creating an instance.
	 */
	public static synchronized IntroLauncher getInstance() {
		if (instance == null) {
			instance = new IntroLauncher();
		}
		return instance;
	}

	private IntroLauncher() {
	}

	private static IntroLauncher instance;

	public static void launch(@NonNull Context context) {
		launch(context, null);
	}

	public static void launch(@NonNull Context context, @Nullable OnIntroFinishedListener listener) {
		Intro intro = IntroHelper.get(INDEX_OF_FIRST_STEP);
		if (intro != null) {
			// If no Intro exists for the first step, nothing runs and the finished listener is
			// never called.
			intro.launch(context, getInstance(), listener);
		}
	}

	@Override
	public void onStart(@IntroLauncherStep int step) {
		if (AlradexLog.DEBUG) {
			AlradexLog.d("current step: %s", getStepAsString(step));
		}

		// No step has a start action yet. Only the debug log above runs.
		switch (step) {
			default:
				break;
		}
	}

	@Override
	public void onEnd(@NonNull Context context, @IntroLauncherStep int step, boolean isPassThrough,
					  @Nullable OnIntroFinishedListener onIntroFinishedListener) {
		if (AlradexLog.DEBUG) {
			AlradexLog.d("current step: %s, step pass through? %s, next step: %s",
					getStepAsString(step), isPassThrough, getStepAsString(nextStep(step)));
		}

		// Example: after banner (2) the next step is admittance (4). After admittance, the default
		// gives 0, get returns null, and the finished listener fires.
		Intro intro = IntroHelper.get(nextStep(step));
		if (intro != null) {
			intro.launch(context, getInstance(), onIntroFinishedListener);
		} else {
			if (onIntroFinishedListener != null) {
				onIntroFinishedListener.onIntroFinished();
			}
		}
	}

	@IntroLauncherStep
	private int nextStep(@IntroLauncherStep int step) {
		int nextStep;
		switch (step) {
			default:
				nextStep = STEP_INVALID;
				break;
			case STEP_SPLASH:
				nextStep = STEP_INTRODUCTION;
				break;
			case STEP_INTRODUCTION:
				nextStep = STEP_BANNER;
				break;
			case STEP_BANNER:
				nextStep = STEP_ADMITTANCE;
				break;
		}
		return nextStep;
	}

	public static String getStepAsString(@IntroLauncherStep int step) {
		String description;
		switch (step) {
			default:
				description = "Invalid";
				break;
			case STEP_SPLASH:
				description = "Splash";
				break;
			case STEP_BANNER:
				description = "Banner";
				break;
			case STEP_INTRODUCTION:
				description = "Introduction";
				break;
			case STEP_ADMITTANCE:
				// The admittance step is logged as "Password".
				description = "Password";
				break;
		}
		return description;
	}

	public interface OnIntroFinishedListener {
		void onIntroFinished();
	}

	/**
	 * Kept only in source and declaring no allowed values, so it documents step ints rather than
	 * restricting them.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface IntroLauncherStep {
	}
}
