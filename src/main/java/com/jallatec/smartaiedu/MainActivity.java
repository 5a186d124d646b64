/*
 * Runs the signed-in home screen, and first routes users without a usable session to onboarding,
 * login, email entry or OTP verification. Bottom navigation swaps tab fragments that are created
 * once and then hidden or shown by tag. Drawer menu rows either select a tab or open another
 * screen. Each drawer slide offset goes to animateDrawer, which scales, shifts and rounds the
 * content panel through the shared cornerRadius field. It also pauses or resumes the infinite
 * header animators kept in drawerAnimators, which onDestroy cancels. Back closes the drawer first,
 * then returns to the home tab, and only then asks to exit.
 */
package com.jallatec.smartaiedu;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;

import net.jallatec.ourapps.SaNotify;
import net.jallatec.ourapps.SelfUpdate;

/** Home screen: account drawer, level header and the four main tabs. */
public class MainActivity extends AppCompatActivity {

	private DrawerLayout drawerLayout;
	private BottomNavigationView bottomNav;
	private View contentPanel;
	private View drawerPanel;
	private ViewGroup drawerMenu;
	private View headerAvatarFrame;
	/**
	 * Written by animateDrawer and read by the content outline provider: 0 when the drawer is
	 * closed, 28dp when fully open.
	 */
	private float cornerRadius;
	private float lastOffset; // to pop the menu when the drawer opens
	/**
	 * A tension of 2.5 makes the avatar scale pass beyond 1 before settling back to 1.
	 */
	private static final Interpolator AVATAR_BOUNCE = new OvershootInterpolator(2.5f);

	// Infinite header animations, paused while the drawer is shut.
	private final List<Animator> drawerAnimators = new ArrayList<>();
	/**
	 * Starts true because the animators begin running. The first animateDrawer call with offset 0
	 * then sees the mismatch and pauses them.
	 */
	private boolean drawerAnimatorsRunning = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no session the user goes to login if onboarding was already seen, otherwise to
		// onboarding.
		if (!Session.isLoggedIn(this)) {
			startActivity(new Intent(this,
					OnboardingActivity.isSeen(this) ? LoginActivity.class : OnboardingActivity.class));
			finish();
			return;
		}
		if (!Session.emailVerified(this)) {
			// With no stored email the user must enter one. Otherwise the OTP screen opens in
			// "verify" mode with the send extra set.
			if (Session.email(this).isEmpty()) {
				startActivity(new Intent(this, EmailActivity.class));
			} else {
				startActivity(new Intent(this, OtpActivity.class)
						.putExtra("purpose", "verify").putExtra("send", true));
			}
			// Finishing keeps this screen off the back stack until the session is complete.
			finish();
			return;
		}
		setContentView(R.layout.activity_main);
		SelfUpdate.check(this);
		SaNotify.start(this);
		MaterialToolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		drawerLayout = findViewById(R.id.drawerLayout);
		contentPanel = findViewById(R.id.contentPanel);
		drawerPanel = findViewById(R.id.drawerPanel);
		drawerMenu = findViewById(R.id.drawerMenu);
		headerAvatarFrame = findViewById(R.id.headerAvatarFrame);
		bottomNav = findViewById(R.id.bottomNav);

		bottomNav.setOnItemSelectedListener(item -> {
			showTab(item.getItemId());
			bounceTabIcon(item.getItemId());
			return true;
		});
		// On a fresh start the home tab is added. After recreation the fragment manager restores
		// the tab fragments itself, so only the title is set again.
		if (savedInstanceState == null) {
			showTab(R.id.nav_home);
		} else {
			setTabTitle(bottomNav.getSelectedItemId());
		}
		setUpDrawer(toolbar);
		setUpMenu();
		// Runs after setUpDrawer, but the drawer's posted first animateDrawer call runs later,
		// once these animators are in the list, so they are paused at once if the drawer is shut.
		startHeaderAnimations();
	}

	@Override
	protected void onResume() {
		super.onResume();
		showHeader();
	}

	/** Refreshes the account drawer header from the saved session. */
	public void showHeader() {
		// drawerLayout is set only after onCreate has built the layout. Before that, or after a
		// redirect, the header views do not exist.
		if (drawerLayout == null) {
			return;
		}
		((TextView) findViewById(R.id.headerName)).setText(Session.name(this));
		((TextView) findViewById(R.id.headerLevel)).setText(Session.levelName(this));
		Avatar.bind(findViewById(R.id.headerAvatar));
	}

	private void setUpDrawer(MaterialToolbar toolbar) {
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
				R.string.drawer_open, R.string.drawer_close);
		drawerLayout.addDrawerListener(toggle);
		toggle.syncState();

		// No scrim and no drawer elevation, so the depth effect comes only from the scaled,
		// rounded content panel.
		drawerLayout.setScrimColor(Color.TRANSPARENT);
		drawerLayout.setDrawerElevation(0f);
		// The outline reads cornerRadius on each invalidateOutline call, so clipping follows the
		// slide.
		contentPanel.setClipToOutline(true);
		contentPanel.setOutlineProvider(new ViewOutlineProvider() {
			@Override
			public void getOutline(View view, Outline outline) {
				outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
			}
		});

		drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				// Fires once per opening, on the first slide event after the drawer was fully
				// closed (offset 0).
				if (lastOffset == 0f && slideOffset > 0f) {
					Motion.popMenu(drawerMenu, 120L);
				}
				lastOffset = slideOffset;
				animateDrawer(slideOffset);
			}

			@Override
			public void onDrawerStateChanged(int newState) {
				// Render off-screen only while the drawer actually moves.
				contentPanel.setLayerType(newState == DrawerLayout.STATE_IDLE
						? View.LAYER_TYPE_NONE : View.LAYER_TYPE_HARDWARE, null);
			}
		});
		// Posted so the views are measured first, since drawerPanel.getWidth() is 0 before layout.
		// It also applies the right pose when the drawer is restored open.
		drawerLayout.post(() -> animateDrawer(drawerLayout.isDrawerOpen(Gravity.START) ? 1f : 0f));
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				// Back order: close an open drawer, then return a non-home tab to home, and only
				// on the home tab offer to exit.
				if (drawerLayout.isDrawerOpen(Gravity.START)) {
					drawerLayout.closeDrawer(Gravity.START);
				} else if (bottomNav.getSelectedItemId() != R.id.nav_home) {
					bottomNav.setSelectedItemId(R.id.nav_home);
				} else {
					ExitDialog.show(MainActivity.this);
				}
			}
		});
	}

	private void animateDrawer(float offset) {
		final float density = getResources().getDisplayMetrics().density;

		// All effects scale linearly with offset. At 0.5, scale is 0.93, the shift is 0.45 of the
		// drawer width, alpha is 0.85, elevation is 12dp and the corner radius is 14dp. At 1 these
		// reach 0.86, 0.9 of the width, 0.7, 24dp and 28dp.
		final float scale = 1f - (0.14f * offset);
		contentPanel.setScaleX(scale);
		contentPanel.setScaleY(scale);
		contentPanel.setTranslationX(drawerPanel.getWidth() * 0.9f * offset);
		contentPanel.setAlpha(1f - (offset * 0.3f));
		contentPanel.setElevation(density * 24f * offset);
		cornerRadius = density * 28f * offset;
		contentPanel.invalidateOutline();
		// The avatar pops in with an overshoot as the drawer opens.
		float avatar = Math.max(0f, Math.min(1f, 1.6f * offset - 0.3f));
		avatar = AVATAR_BOUNCE.getInterpolation(avatar);
		headerAvatarFrame.setScaleX(avatar);
		headerAvatarFrame.setScaleY(avatar);

		// Any offset above 0 counts as open, and the animators are toggled only when that state
		// changes, not on every slide event.
		boolean open = offset > 0f;
		if (open != drawerAnimatorsRunning) {
			drawerAnimatorsRunning = open;
			for (Animator animator : drawerAnimators) {
				if (open) {
					animator.resume();
				} else {
					animator.pause();
				}
			}
		}
	}

	// One set of infinite, stoppable animations on the drawer header backdrop:
	// a slow twisting gradient, two drifting glows and a pulse.
	private void startHeaderAnimations() {
		// mutate gives this view its own drawable, so the color changes below do not alter other
		// views that share the background. The background must be a GradientDrawable for the cast
		// to work.
		GradientDrawable backdrop = (GradientDrawable) findViewById(R.id.drawerHeader)
				.getBackground().mutate();
		final int c1 = ContextCompat.getColor(this, R.color.hero_start);
		final int c2 = ContextCompat.getColor(this, R.color.hero_middle);
		final int c3 = ContextCompat.getColor(this, R.color.hero_end);
		final ArgbEvaluator argb = new ArgbEvaluator();

		ValueAnimator gradient = ValueAnimator.ofFloat(0f, 1f);
		gradient.setDuration(5000);
		gradient.setRepeatCount(ValueAnimator.INFINITE);
		gradient.setRepeatMode(ValueAnimator.REVERSE);
		gradient.setInterpolator(new AccelerateDecelerateInterpolator());
		// The three stops rotate between positions. At t=0 they are c1, c2, c3, and at t=1 they
		// are c3, c1, c2. REVERSE mode then runs the change back.
		gradient.addUpdateListener(a -> {
			float t = a.getAnimatedFraction();
			backdrop.setColors(new int[] {
					(int) argb.evaluate(t, c1, c3),
					(int) argb.evaluate(t, c2, c1),
					(int) argb.evaluate(t, c3, c2),
			});
		});
		gradient.start();
		drawerAnimators.add(gradient);

		// Each glow drifts to its own offset over a different period, so the two do not move in
		// step.
		drawerAnimators.add(drift(findViewById(R.id.drawerGlowTop), -60, -150, 7000));
		drawerAnimators.add(drift(findViewById(R.id.drawerGlowBottom), 90, -120, 9000));

		// Grows from 0.85 to 1.25 while fading from 0.8 to 0, then restarts from the small,
		// visible state each 1.8-second cycle.
		ObjectAnimator pulse = ObjectAnimator.ofPropertyValuesHolder(findViewById(R.id.headerPulse),
				PropertyValuesHolder.ofFloat(View.SCALE_X, 0.85f, 1.25f),
				PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.85f, 1.25f),
				PropertyValuesHolder.ofFloat(View.ALPHA, 0.8f, 0f));
		pulse.setDuration(1800);
		pulse.setRepeatCount(ObjectAnimator.INFINITE);
		pulse.start();
		drawerAnimators.add(pulse);
	}

	/**
	 * toX and toY are in dp and are converted to pixels with the screen density. The glow also
	 * grows to 1.3 times its size while moving.
	 */
	private Animator drift(View glow, int toX, int toY, long duration) {
		float density = getResources().getDisplayMetrics().density;
		ObjectAnimator moving = ObjectAnimator.ofPropertyValuesHolder(glow,
				PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f, toX * density),
				PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f, toY * density),
				PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.3f),
				PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.3f));
		moving.setDuration(duration);
		moving.setRepeatCount(ValueAnimator.INFINITE);
		moving.setRepeatMode(ValueAnimator.REVERSE);
		moving.setInterpolator(new AccelerateDecelerateInterpolator());
		moving.start();
		return moving;
	}

	// Press feedback on the menu rows: shrink under the finger, overshoot back out.
	private void animateMenuRows() {
		// Only the rows that are direct children of drawerMenu when this runs get the listener.
		for (int i = 0; i < drawerMenu.getChildCount(); i++) {
			// Return false so the click still fires.
			drawerMenu.getChildAt(i).setOnTouchListener((v, event) -> {
				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						v.animate().scaleX(0.95f).scaleY(0.95f).setDuration(90).start();
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						v.animate().scaleX(1f).scaleY(1f).setDuration(260)
								.setInterpolator(new OvershootInterpolator(3f)).start();
						break;
				}
				return false;
			});
		}
	}

	@Override
	protected void onDestroy() {
		// The infinite animators would otherwise keep running and holding their views after the
		// activity is gone.
		for (Animator animator : drawerAnimators) {
			animator.cancel();
		}
		super.onDestroy();
	}

	private void setUpMenu() {
		// Switches to a tab and closes the drawer in one go.
		menuTab(R.id.menuHome, R.id.nav_home);
		menuTab(R.id.menuExams, R.id.nav_exams);
		menuTab(R.id.menuAi, R.id.nav_ai);
		menuTab(R.id.menuProfile, R.id.nav_profile);

		menuAction(R.id.menuSubscription, () -> startActivity(new Intent(this, SubscriptionActivity.class)));
		menuAction(R.id.menuResults, () -> startActivity(new Intent(this, ScoresActivity.class)));
		menuAction(R.id.menuLeaderboard,
				() -> startActivity(new Intent(this, ScoresActivity.class).putExtra("leaderboard", true)));
		menuAction(R.id.menuBookmarks, () -> startActivity(new Intent(this, PracticeActivity.class)
				.putExtra("query", "bookmarks=1").putExtra("title", getString(R.string.action_bookmarks))));

		menuAction(R.id.menuTheme, this::chooseTheme);
		menuAction(R.id.menuLogout, () -> LoginActivity.logout(this));
		Tile.decorateMenu(drawerMenu, 36);
		// Runs after Tile.decorateMenu, so the touch listeners go on the rows as they stand after
		// that call.
		animateMenuRows();
	}

	private void menuTab(int row, int navId) {
		// Selecting the nav item fires the bottomNav listener, so the tab switch and icon bounce
		// happen just as with a direct tap.
		menuAction(row, () -> bottomNav.setSelectedItemId(navId));
	}

	private void menuAction(int row, Runnable action) {
		findViewById(row).setOnClickListener(view -> {
			// The drawer is closed before the action runs, including actions that start another
			// activity.
			drawerLayout.closeDrawer(Gravity.START);
			action.run();
		});
	}

	private void chooseTheme() {
		String[] options = {getString(R.string.theme_dark), getString(R.string.theme_light),
				getString(R.string.theme_system)};
		new AlertDialog.Builder(this)
				.setTitle(R.string.menu_theme)
				.setSingleChoiceItems(options, App.getTheme(this), (dialog, which) -> {
					dialog.dismiss();
					App.setTheme(this, which);
				})
				.show();
	}

	private void showTab(int id) {
		// The menu item id doubles as the fragment tag, so each tab fragment is found again
		// instead of being rebuilt.
		String tag = String.valueOf(id);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction tx = fm.beginTransaction();
		tx.setCustomAnimations(R.anim.zoom_enter, R.anim.zoom_out_exit);
		// Every fragment is hidden, then only the chosen one is shown or added. Tabs therefore
		// keep their state when the user switches away and back.
		for (Fragment fragment : fm.getFragments()) {
			tx.hide(fragment);
		}
		Fragment existing = fm.findFragmentByTag(tag);
		if (existing == null) {
			tx.add(R.id.container, createTab(id), tag);
		} else {
			tx.show(existing);
		}
		tx.commit();
		setTabTitle(id);
	}

	private void bounceTabIcon(int id) {
		View item = bottomNav.findViewById(id);
		if (item == null) {
			return;
		}
		// Bounces only the icon inside the Material nav item when that view is found, otherwise
		// the whole item.
		View icon = item.findViewById(com.google.android.material.R.id.navigation_bar_item_icon_view);
		Motion.bounce(icon != null ? icon : item);
	}

	private Fragment createTab(int id) {
		if (id == R.id.nav_exams) return new ExamsFragment();
		if (id == R.id.nav_ai) return new AiFragment();
		if (id == R.id.nav_profile) return new ProfileFragment();
		// Any id other than exams, AI or profile yields the home tab, matching the app-name title
		// below.
		return new HomeFragment();
	}

	private void setTabTitle(int id) {
		if (id == R.id.nav_exams) setTitle(R.string.nav_exams);
		else if (id == R.id.nav_ai) setTitle(R.string.nav_ai);
		else if (id == R.id.nav_profile) setTitle(R.string.nav_profile);
		else setTitle(R.string.app_name);
	}
}
