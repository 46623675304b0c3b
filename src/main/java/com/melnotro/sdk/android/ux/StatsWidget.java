/*
 * Places a draggable floating view above other apps through the WindowManager, shows a usage time
 * in it, and eases it in from the left edge. createAndAdd adds the view, then after a short delay,
 * once it has a size, parks it just off-screen at mid-height and starts a Timer that runs
 * AnimationTimerTask. Each tick moves the view part of the way toward a target.
 * WidgetTouchListener stops that animation on touch down and moves the view with the finger. On
 * release it either opens the stats dialog through StatsModel or restarts the easing. Timer ticks
 * and destroy post their window changes to mAnimationHandler.
 */
package com.melnotro.sdk.android.ux;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnotro.sdk.android.model.StatsModel;
import com.dorvenia.sdk.android.R;

import java.util.Timer;
import java.util.TimerTask;

public class StatsWidget {

	/**
	 * Milliseconds, used both as the delay before first placement and as the period between
	 * animation ticks.
	 */
	private static final int ANIMATION_RATE = 30;
	/**
	 * Divides the screen height into sixths to bound the easing target's y; see
	 * AnimationTimerTask's constructor.
	 */
	private static final int MOVEMENT_REGION_FRACTION = 6;

	private final Context appContext;

	private StatsModel statsModel;
	private WindowManager mWindowManager;
	private RelativeLayout mRootLayout;
	private WindowManager.LayoutParams mRootLayoutParams;
	/**
	 * Created in the field initializer, so it is bound to the looper of the thread that constructs
	 * the widget. Timer threads post here to update the window.
	 */
	private Handler mAnimationHandler = new Handler();

	private AnimationTimerTask mTimerTask;
	private Timer mAnimationTimer;

	/**
	 * Last raw touch position, so each move event adds only the change since the previous event.
	 */
	private int mPrevDragX;
	private int mPrevDragY;

	public StatsWidget(StatsModel statsModel, Context context) {
		this.statsModel = statsModel;
		this.appContext = context;
	}

	public void createAndAdd(final String usageTime) {

		// Inflate widget
		mWindowManager = (WindowManager) appContext
				.getSystemService(Context.WINDOW_SERVICE);
		mRootLayout = (RelativeLayout) LayoutInflater.from(
				appContext).inflate(R.layout.dorvenia_stat_widget, null);
		mRootLayout
		.setOnTouchListener(new WidgetTouchListener());

		// TYPE_PHONE draws above other apps. FLAG_NOT_FOCUSABLE leaves key input to the windows
		// beneath. FLAG_LAYOUT_NO_LIMITS lets x go negative, so the view can sit off-screen.
		mRootLayoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
		// With top-left gravity, x and y are offsets from the screen's top-left corner, which the
		// easing arithmetic assumes.
		mRootLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		mWindowManager.addView(mRootLayout,
				mRootLayoutParams);

		// Initialize widget position to be off-screen.
		mRootLayout.postDelayed(new Runnable() {
			@Override
			public void run() {

				TextView totaltime = (TextView) mRootLayout.findViewById(R.id.txtTime);
				totaltime.setText(usageTime);

				// x equal to minus the width starts the view fully left of the screen. y centres
				// it vertically, for example (1920 - 200) / 2 = 860 for a 200 px view on a 1920 px
				// screen.
				mRootLayoutParams.x = -mRootLayout
						.getWidth();
				mRootLayoutParams.y = (appContext.getApplicationContext().getResources().getDisplayMetrics().heightPixels - mRootLayout.getHeight()) /2 ;
				mWindowManager.updateViewLayout(
						mRootLayout, mRootLayoutParams);

				// The task constructor reads mRootLayoutParams.y and the view width, so it must be
				// created after the start position is set.
				mTimerTask = new AnimationTimerTask();
				mAnimationTimer = new Timer();
				mAnimationTimer.schedule(mTimerTask, 0, ANIMATION_RATE);
			}
		}, ANIMATION_RATE);
	}

	public void destroy() {
		// Posted to the handler so removal and cancelling happen on the same thread as the
		// animation updates.
		mAnimationHandler.post(new Runnable() {
			public void run() {
				if (mRootLayout != null) {
					mWindowManager.removeView(mRootLayout);
				}

				if(mTimerTask != null) {
					mTimerTask.cancel() ;
					mAnimationTimer.cancel();
				}
			}
		});
	}

	private class AnimationTimerTask extends TimerTask {
		/**
		 * A target x of 0 brings the view to rest flush with the left edge.
		 */
		int mDestX = 0;
		int mDestY;

		public AnimationTimerTask() {
			int screenHeight = appContext.getResources().getDisplayMetrics().heightPixels;
			// Clamps the target y between a sixth of the screen height and five sixths minus the
			// view's width. For example, with a 1920 px screen, y 860 and width 300, the bounds
			// are 320 and 1300, so the target stays 860.
			mDestY = Math.max(screenHeight / MOVEMENT_REGION_FRACTION, mRootLayoutParams.y);
			mDestY = Math.min(
					(screenHeight * (MOVEMENT_REGION_FRACTION - 1))
					/ MOVEMENT_REGION_FRACTION
					- mRootLayout.getWidth(), mDestY);
		}

		@Override
		public void run() {
			mAnimationHandler.post(new Runnable() {
				@Override
				public void run() {
					// Each tick keeps two thirds of the remaining distance, truncated toward zero.
					// Starting from x -300 with target 0, x goes -200, -133, -88, -58 and so on.
					mRootLayoutParams.x =
							(2 * (mRootLayoutParams.x - mDestX)) / 3 + mDestX;
					mRootLayoutParams.y =
							(2 * (mRootLayoutParams.y - mDestY)) / 3 + mDestY;
					mWindowManager.updateViewLayout(mRootLayout,
							mRootLayoutParams);
					// Once both axes are within 1 px, the task and its Timer are both cancelled,
					// so no more ticks are posted.
					if (Math.abs(mRootLayoutParams.x - mDestX) < 2
							&& Math.abs(mRootLayoutParams.y - mDestY) < 2) {
						AnimationTimerTask.this.cancel();
						mAnimationTimer.cancel();
					}
				}
			});
		}
	}

	private class WidgetTouchListener implements View.OnTouchListener {

		/**
		 * Raw position at ACTION_DOWN, compared with the release position to tell a tap from a
		 * drag.
		 */
		private int mClickX = 0;
		private int mClickY = 0;

		@Override
		public boolean onTouch(View view, MotionEvent event) {

			// Only down, move, up and cancel are consumed; other actions, such as a second pointer
			// going down, return false.
			boolean consumed = false;
			int action = event.getActionMasked();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragTray(action,
						(int) event.getRawX(),
						(int) event.getRawY());
				consumed = true;
				break;

			default:
				break;
			}

			return consumed;
		}

		private void dragTray(int action, int x, int y) {
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				// Stop any running animation, if applicable.
				if (mTimerTask != null) {
					mTimerTask.cancel();
					mAnimationTimer.cancel();
				}
				// Remember where the touch started.
				mPrevDragX = x;
				mPrevDragY = y;
				mClickX = x;
				mClickY = y;
				break;

			case MotionEvent.ACTION_MOVE:
				// Update the position of the widget.
				float dx = x - mPrevDragX;
				float dy = y - mPrevDragY;
				// dx is a float; the compound assignment converts the sum back to int.
				mRootLayoutParams.x += dx;
				mRootLayoutParams.y += dy;

				mPrevDragX = x;
				mPrevDragY = y;
				mWindowManager.updateViewLayout(mRootLayout,
						mRootLayoutParams);
				break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// A tap needs release at exactly the down pixel. Any movement, even 1 px, counts
				// as a drag. ACTION_CANCEL takes the same path as ACTION_UP.
				if(mClickX == x && mClickY == y) {
					statsModel.showDialog();
				} else {
					// A cancelled Timer cannot schedule again, so a new one is made. The new task
					// also recomputes the target y from where the view was dropped.
					mTimerTask = new AnimationTimerTask();
					mAnimationTimer = new Timer();
					mAnimationTimer.schedule(mTimerTask, 0, ANIMATION_RATE);
				}

				break;

			default:
				break;
			}
		}
	}
}
