/*
 * Minimal activity whose whole content is one TutuAdView, which gets its publisher ID only after
 * being set as content.
 */
package com.obmedor.adtutu;

import android.app.Activity;
import android.os.Bundle;

// 示例：应用把广告条放入界面，再设置发布者ID
public class ExampleActivity extends Activity
{
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		TutuAdView adView = new TutuAdView(this);
		setContentView(adView);
		adView.SetUserID("publisher01");
	}
}
