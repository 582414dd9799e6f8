/*
 * Static, stateless helpers that build android.view.animation fades, slides, a bounce, a pulse and
 * a wiggle and start them on a view. Three chain a second step from onAnimationEnd: bounceIn to
 * shakeRepeatedly, pulse to settleScale, fadeInThenSwap to swapViews. Since View.startAnimation
 * replaces the view's running animation, any public call here stops whatever that view was
 * animating.
 */
package com.dorderex.sdk.android.code.util;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * View动画
 * 
 */

public class ViewAnimator {

	/**
	 * Fade in.
	 * 
	 * @param view
	 *            the view
	 */
	public static void fadeInWithDelay(View view) {
		if (view != null) {
			// Timeline: alpha stays 0 through the 380 ms start offset, then rises to 1 over 500
			// ms, so the view is fully shown about 880 ms after the call.
			view.setVisibility(View.GONE);
			AlphaAnimation fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
			fadeAnimation.setDuration(500);
			fadeAnimation.setStartOffset(380);
			view.startAnimation(fadeAnimation);
			view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Bounce in.
	 * 
	 * @param view
	 *            the view
	 */
	public static void bounceIn(final View view) {

		// Offsets are fractions of the view's own size: this moves vertically from 8% of its
		// height below its place to 8% above over 200 ms.
		TranslateAnimation translateDown = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.08f,
				Animation.RELATIVE_TO_SELF, -0.08f);
		translateDown.setDuration(200);
		translateDown.setFillAfter(true);

		TranslateAnimation translateUp = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, -0.08f,
				Animation.RELATIVE_TO_SELF, 0.0f);

		translateUp.setDuration(200);
		// Starting at 200 ms, as translateDown ends, this brings the view back to 0, so the whole
		// bounce lasts 400 ms.
		translateUp.setStartOffset(200);

		AnimationSet slide = new AnimationSet(true);
		slide.addAnimation(translateDown);
		slide.addAnimation(translateUp);

		// Grows from half size to full around the view's center while fading in, both within the
		// first 200 ms.
		ScaleAnimation scaleAnimation = new ScaleAnimation(0.5f, 1.0f, 0.5f,
				1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setDuration(200);

		AlphaAnimation fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
		fadeAnimation.setDuration(200);

		AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(slide);
		animationSet.addAnimation(fadeAnimation);
		animationSet.addAnimation(scaleAnimation);
		animationSet.setFillAfter(true);
		animationSet.setInterpolator(new AccelerateDecelerateInterpolator());

		// Shake forever when finished bouncing in..
		animationSet.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The shake repeats forever; it stops only when the view's animation is cleared or
				// replaced, e.g. by fadeOut.
				shakeRepeatedly(view);
			}
		});

		// Unlike the fade methods there is no null check, so view must be non-null.
		view.startAnimation(animationSet);
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * Shake repeatedly.
	 * 
	 * @param view
	 *            the view
	 */
	private static void shakeRepeatedly(View view) {
		TranslateAnimation shakeAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -0.08f);
		// With REVERSE and INFINITE repeats the view rises by 8% of its height over 800 ms and
		// sinks back over the next 800 ms, a 1.6 s cycle.
		shakeAnimation.setDuration(800);
		shakeAnimation.setRepeatCount(Animation.INFINITE);
		shakeAnimation.setRepeatMode(Animation.REVERSE);
		shakeAnimation.setInterpolator(new AccelerateInterpolator());

		view.startAnimation(shakeAnimation);

	}

	/**
	 * Pulse.
	 * 
	 * @param view
	 *            the view
	 */
	public static void pulse(final View view) {
		if (view != null) {
			// Grows to 107% about the center for 100 ms after a 200 ms delay; settleScale then
			// runs from 1.07 to 0.97 over 200 ms, and since neither fills after, the view draws at
			// normal size once the 500 ms sequence ends.
			ScaleAnimation scale = new ScaleAnimation(1, 1.07f, 1, 1.07f,
					Animation.RELATIVE_TO_SELF, .5f,
					Animation.RELATIVE_TO_SELF, .5f);
			scale.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					settleScale(view);
				}
			});
			scale.setDuration(100);
			scale.setStartOffset(200);
			view.startAnimation(scale);
		}

	}

	/**
	 * Settle scale.
	 * 
	 * @param view
	 *            the view
	 */
	private static void settleScale(View view) {
		ScaleAnimation scale = new ScaleAnimation(1.07f, 0.97f, 1.07f, 0.97f,
				Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF,
				.5f);
		scale.setDuration(200);
		view.startAnimation(scale);
	}

	/**
	 * Wiggle.
	 * 
	 * @param view
	 *            the view
	 * @param endListener
	 *            the end listener
	 */
	public static void wiggle(View view, Animation.AnimationListener endListener) {
		RotateAnimation rotateWiggle = new RotateAnimation(-15, 5,
				Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF,
				.5f);
		rotateWiggle.setInterpolator(new AccelerateDecelerateInterpolator());
		// Each pass swings from -15 to 5 degrees about the center in 130 ms, and the REVERSE
		// repeats swing it back and forth.
		rotateWiggle.setDuration(130);
		rotateWiggle.setRepeatCount(3);
		rotateWiggle.setRepeatMode(Animation.REVERSE);

		// Float up as well as wiggle..
		TranslateAnimation floatUp = new TranslateAnimation(0.0f, 0.0f, 0.0f,
				-20.0f);
		// This constructor uses absolute offsets, so the rise is 20 pixels whatever the view's
		// size; the overshoot interpolator carries it slightly past -20 before it settles.
		floatUp.setInterpolator(new OvershootInterpolator());
		floatUp.setDuration(390);
		// Combine
		AnimationSet combinedAnimation = new AnimationSet(true);
		combinedAnimation.addAnimation(rotateWiggle);
		combinedAnimation.addAnimation(floatUp);

		view.startAnimation(combinedAnimation);
		combinedAnimation.setAnimationListener(endListener);
	}

	/**
	 * Fade in, then swap views.
	 * 
	 * @param loadingView
	 *            the loading view
	 * @param contentView
	 *            the content view
	 * @param endListener
	 *            the end listener
	 */
	public static void fadeInThenSwap(View loadingView, View contentView,
			AnimationListener endListener) {

		// The loading view fades in over 40 ms, then swapViews fades the content view in over
		// another 40 ms before hiding the loading view, so the swap finishes about 80 ms after the
		// call.
		AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
		fadeInAnimation.setDuration(40);

		fadeInAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				swapViews(loadingView, contentView, endListener);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {

			}
		});

		loadingView.startAnimation(fadeInAnimation);
		loadingView.setVisibility(View.VISIBLE);
	}

	/**
	 * Swap views.
	 * 
	 * @param loadingView
	 *            the loading view
	 * @param contentView
	 *            the content view
	 * @param endListener
	 *            the end listener
	 */

	private static void swapViews(final View loadingView,
			final View contentView, final AnimationListener endListener) {
		AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
		fadeInAnimation.setDuration(40);

		fadeInAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				loadingView.setVisibility(View.GONE);
				contentView.setVisibility(View.VISIBLE);
				// Only onAnimationEnd of endListener is ever called, with the content view's
				// animation, and a null listener is skipped.
				if (endListener != null) {
					endListener.onAnimationEnd(animation);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {

			}
		});

		contentView.startAnimation(fadeInAnimation);
		contentView.setVisibility(View.VISIBLE);
	}

	/**
	 * Slide up and in.
	 * 
	 * @param view
	 *            the view
	 * @param endListener
	 *            the end listener
	 */

	public static void slideUpIn(View view, AnimationListener endListener) {
		TranslateAnimation translateUp = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		// The view starts one full height below its place and slides up over 320 ms; the 240 ms
		// fade finishes first, so the view is opaque for the last 80 ms.
		translateUp.setDuration(320);

		AlphaAnimation fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
		fadeAnimation.setDuration(240);

		AnimationSet slide = new AnimationSet(true);
		slide.addAnimation(translateUp);
		slide.addAnimation(fadeAnimation);

		slide.setAnimationListener(endListener);
		// Visibility is not changed here, so a view that is GONE or INVISIBLE stays hidden.
		view.startAnimation(slide);
	}

	/**
	 * Fade in.
	 * 
	 * @param view
	 *            the view
	 * @param endListener
	 *            the end listener
	 */
	public static void fadeInWithListener(View view,
			AnimationListener endListener) {

		AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
		fadeInAnimation.setDuration(160);
		fadeInAnimation.setAnimationListener(endListener);

		view.startAnimation(fadeInAnimation);
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * Slide up fade in.
	 * 
	 * @param view
	 *            the view
	 */
	public static void slideUpFadeIn(View view) {
		TranslateAnimation translateUp = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		translateUp.setDuration(200);

		AlphaAnimation fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
		fadeAnimation.setDuration(200);

		AnimationSet slideAndFade = new AnimationSet(true);
		slideAndFade.addAnimation(translateUp);
		slideAndFade.addAnimation(fadeAnimation);

		view.startAnimation(slideAndFade);
	}

	/**
	 * Fade in late.
	 * 
	 * @param view
	 *            the view
	 */
	public static void fadeInLate(View view) {
		if (view != null) {
			// INVISIBLE keeps the view's layout space during the 290 ms delay, unlike the GONE
			// used by fadeInWithDelay; the fade ends at 640 ms.
			view.setVisibility(View.INVISIBLE);
			AlphaAnimation fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
			fadeAnimation.setDuration(350);
			fadeAnimation.setStartOffset(290);
			view.startAnimation(fadeAnimation);
			view.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Fade out.
	 * 
	 * @param view
	 *            the view
	 */
	public static void fadeOut(View view) {
		if (view != null) {
			// Clearing first stops any running animation, including the endless shake started by
			// bounceIn.
			view.clearAnimation();
			AlphaAnimation fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
			fadeAnimation.setDuration(100);
			view.startAnimation(fadeAnimation);
			// A parent still draws a child that has an animation running, so the 100 ms fade is
			// seen before the view stays hidden.
			view.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Fade in.
	 * 
	 * @param view
	 *            the view
	 */
	public static void fadeInQuick(View view) {
		if (view != null) {
			AlphaAnimation fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
			// No visibility reset here: alpha 0 is applied during the 280 ms offset, so an already
			// visible view blinks out and fades back in, done at 780 ms.
			fadeAnimation.setDuration(500);
			fadeAnimation.setStartOffset(280);
			view.startAnimation(fadeAnimation);
			view.setVisibility(View.VISIBLE);
		}
	}

}
