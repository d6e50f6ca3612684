/*
 * Stand-in for the side-menu widget com.jeremyfeinstein.slidingmenu.lib.SlidingMenu (not served by
 * any registry), written from the app's calls only. attachToActivity wraps the activity's content
 * view, so the content and the menus stay inside the activity's window (findViewById and
 * android:onClick reach them). A shown menu is laid over the content, leaving the behind offset
 * of the content visible; a horizontal swipe opens or closes it unless sliding is disabled.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SlidingMenu extends RelativeLayout {

	public static final int SLIDING_CONTENT = 1;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;

	private View content;
	private View menu;
	private View secondaryMenu;
	private int mode = LEFT;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private int behindOffset;
	private boolean slidingEnabled = true;
	private float downX;

	public SlidingMenu(Context context) {
		super(context);
	}

	/** Takes the activity's content view into this layout and puts this layout in its place. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
		View current = contentParent.getChildCount() > 0 ? contentParent.getChildAt(0) : null;
		// A menu attached earlier to the same activity gives its content back before this one wraps it.
		if (current instanceof SlidingMenu) {
			SlidingMenu old = (SlidingMenu) current;
			current = old.content;
			old.removeView(current);
			old.content = null;
		}
		contentParent.removeAllViews();
		if (current != null) {
			content = current;
			addView(content, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		contentParent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View view) {
		menu = replace(menu, view, true);
	}

	public void setMenu(int layoutRes) {
		setMenu(LayoutInflater.from(getContext()).inflate(layoutRes, this, false));
	}

	public void setSecondaryMenu(View view) {
		secondaryMenu = replace(secondaryMenu, view, false);
	}

	public void setSecondaryMenu(int layoutRes) {
		setSecondaryMenu(LayoutInflater.from(getContext()).inflate(layoutRes, this, false));
	}

	public View getSecondaryMenu() {
		return secondaryMenu;
	}

	private View replace(View old, View view, boolean primary) {
		if (old != null) removeView(old);
		view.setVisibility(GONE);
		addView(view, behindParams(primary));
		return view;
	}

	/** The primary menu is on the left (the right in RIGHT mode), the secondary on the right. */
	private LayoutParams behindParams(boolean primary) {
		LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		if (primary && mode != RIGHT) p.rightMargin = behindOffset;
		else p.leftMargin = behindOffset;
		return p;
	}

	public void setMode(int mode) {
		this.mode = mode;
		if (menu != null) menu.setLayoutParams(behindParams(true));
	}

	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public void setBehindOffsetRes(int dimenRes) {
		behindOffset = getResources().getDimensionPixelSize(dimenRes);
		if (menu != null) menu.setLayoutParams(behindParams(true));
		if (secondaryMenu != null) secondaryMenu.setLayoutParams(behindParams(false));
	}

	public void setShadowWidthRes(int dimenRes) {
	}

	public void setShadowDrawable(int drawableRes) {
	}

	public void setSecondaryShadowDrawable(Drawable drawable) {
	}

	public void setFadeDegree(float degree) {
	}

	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
	}

	public boolean isSlidingEnabled() {
		return slidingEnabled;
	}

	public void showMenu() {
		show(menu, secondaryMenu);
	}

	public void showMenu(boolean animate) {
		showMenu();
	}

	public void showSecondaryMenu(boolean animate) {
		show(secondaryMenu, menu);
	}

	public void showContent() {
		show(null, menu);
		show(null, secondaryMenu);
	}

	public void showContent(boolean animate) {
		showContent();
	}

	private void show(View shown, View hidden) {
		if (hidden != null) hidden.setVisibility(GONE);
		if (shown != null) {
			shown.setVisibility(VISIBLE);
			shown.bringToFront();
		}
	}

	public boolean isMenuShowing() {
		return (menu != null && menu.getVisibility() == VISIBLE)
				|| (secondaryMenu != null && secondaryMenu.getVisibility() == VISIBLE);
	}

	public void toggle() {
		if (isMenuShowing()) showContent();
		else showMenu();
	}

	/** A swipe of a fifth of the width: towards the right opens the left menu, towards the left the right one. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return swipe(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return swipe(ev) || (ev.getActionMasked() == MotionEvent.ACTION_DOWN && downX >= 0);
	}

	private boolean swipe(MotionEvent ev) {
		if (!slidingEnabled || touchModeAbove == TOUCHMODE_NONE) return false;
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			// In margin mode a closed menu opens only from a drag that starts at the edge.
			if (touchModeAbove == TOUCHMODE_MARGIN && !isMenuShowing() && downX > getWidth() / 10f && downX < getWidth() * 0.9f) downX = -1;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && downX >= 0) {
			float dx = ev.getX() - downX;
			if (Math.abs(dx) < getWidth() / 5f) return false;
			downX = -1;
			View toRight = mode == RIGHT ? null : menu;
			View toLeft = mode == RIGHT ? menu : secondaryMenu;
			if (isMenuShowing()) showContent();
			else if (dx > 0 && toRight != null) show(toRight, null);
			else if (dx < 0 && toLeft != null) show(toLeft, null);
			return true;
		}
		return false;
	}
}
