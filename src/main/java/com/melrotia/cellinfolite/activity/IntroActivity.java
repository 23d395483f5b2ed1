/*
 * Shows a four-page intro pager with a page indicator and logs analytics events when the screen
 * opens, when a page is selected and when skip is tapped. onCreate fills the page titles and wires
 * the skip button before setupViewPager builds the adapter from those titles. The page-change
 * listener then updates currentPage, logs that page through logPageEvent and hides the skip button
 * on the last page. Back presses do nothing.
 */
package com.melrotia.cellinfolite.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import app.cellinfo.ui.TabPagerAdapter;
import com.pelmelix.sdk.utility.M2SdkLogger;
import com.melrotia.cellinfolite.R;

import pagerindicator.PageIndicator;
import app.chart.AnalyticsTracker;

import base.BaseActivity;

public class IntroActivity extends BaseActivity
{

	/**
	 * Read from the "is_help_activity" extra only when the launching intent carries extras, and
	 * stays false otherwise.
	 */
	boolean isHelpActivity= false;
	private AnalyticsTracker analytics;
	private TabPagerAdapter pagerAdapter;
	private Button skipButton;
	private String[] pageTitles;
	private int currentPage = 0;
	M2SdkLogger logger = new M2SdkLogger("IntroActivity");
	boolean wasPaused = false;

	private void setupViewPager() {
		// The adapter is built once per activity instance and reused if this method runs again, so
		// pageTitles must already be set the first time it runs.
		if (pagerAdapter == null) {
			this.pagerAdapter = new TabPagerAdapter(this.getSupportFragmentManager(), pageTitles);
		}

		this.viewPager = this.findViewById(R.id.pager);
		this.viewPager.setAdapter(pagerAdapter);
		this.viewPager.setCurrentItem(0);
		// With four pages, a limit of 3 keeps every other page alive whichever page is shown.
		this.viewPager.setOffscreenPageLimit(3);

		this.indicator = this.findViewById(R.id.indicator);
		this.indicator.setViewPager(viewPager);

		this.viewPager.setCurrentItem(0);

		this.indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float v, int i1)
			{
			}

			@Override
			public void onPageSelected(int position)
			{
				currentPage = position;
				logPageEvent();
				// Example with four pages: positions 0 to 2 show the skip button, and position 3
				// hides it.
				skipButton.setVisibility((position < pagerAdapter.getCount() - 1) ? View.VISIBLE : View.INVISIBLE);
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}
		});
	}

	private PageIndicator indicator;
	private ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro_activity);
		if(getIntent().getExtras() != null)
			isHelpActivity = getIntent().getBooleanExtra("is_help_activity", false);

		this.analytics = AnalyticsTracker.getInstance(this);
		this.analytics.logEvent("intro_screen_launch", null);

		pageTitles = new String[4];
		pageTitles[0] = "";
		pageTitles[1] = "";
		pageTitles[2] = "";
		pageTitles[3] = "";

		this.skipButton = this.findViewById(R.id.skipButton);
		this.skipButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				analytics.logEvent("intro_skip", null);
				viewPager.setCurrentItem(pagerAdapter.getCount() - 1);
			}
		});

		setupViewPager();
	}

	private void logPageEvent()
	{
		// Positions 0 to 3 each log a distinct page event, and any other position logs nothing.
		switch (currentPage)
		{
			case 0:
				analytics.logEvent("intro_view_page_network_monitoring", null);
				break;
			case 1:
				analytics.logEvent("intro_view_page_crowdsourced_data", null);
				break;
			case 2:
				analytics.logEvent("intro_view_page_best_signal_finder", null);
				break;
			case 3:
				analytics.logEvent("intro_view_page_overview", null);
				break;
		}
	}

	// Back navigation is disabled on the intro screens.
	@Override
	public void onBackPressed()
	{
	}

	/**
	 * These lifecycle overrides only log: on destroy, pause and resume the log comes before the
	 * superclass call, and on start and stop it comes after.
	 */
	@Override
	protected void onDestroy()
	{
		logger.d("IntroActivity","onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		logger.d("IntroActivity","onPause");
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		logger.d("IntroActivity","onResume");
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		logger.d("IntroActivity","onStart");

	}

	@Override
	protected void onStop()
	{
		super.onStop();
		logger.d("IntroActivity","onStop");
	}
}
