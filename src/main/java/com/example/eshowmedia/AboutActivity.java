/*
 * Shows the about screen without a title bar and fills the version label with "V" followed by the
 * installed package's version name.
 */
package com.example.eshowmedia;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.example.USHOW.R;

public class AboutActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about_us);
		
		TextView version = (TextView) findViewById(R.id.tv_version_text);
		
		 // 获取packagemanager的实例
        PackageManager packageManager = getPackageManager();
        PackageInfo packInfo = null;
		// If the package lookup throws, the exception is swallowed and the label keeps whatever
		// text the layout gave it.
		try {
			packInfo = packageManager.getPackageInfo(getPackageName(),0);
			version.setText("V" + packInfo.versionName);
		} catch (Exception e) {
		}
        
	}
	@Override
	protected void onResume() {
		super.onResume();
	}

}
