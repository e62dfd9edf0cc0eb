/*
 * Application subclass that installs MultiDex as soon as the base context is attached. In onCreate
 * it stores the resources and the application context in static fields and touches the Analytics
 * and StartupSingleton holders so they are created at launch. AppInitializer runs between those
 * two groups.
 */
package com.mivorio.dev640835.app635264;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class MivorioApplication extends AirBopApplication {

	private a squareApp;
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// This runs in attachBaseContext, before onCreate, so classes in the secondary dex files
		// can be loaded by the startup code below.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		squareApp = a.a;
		resources = getResources();
		appContext = getApplicationContext();
        // touch the singletons so that they are created at startup
        Analytics analytics = Analytics.Holder.INSTANCE;
        Analytics analytics2 = Analytics.Holder.INSTANCE;
        Analytics analytics3 = Analytics.Holder.INSTANCE;
        Analytics analytics4 = Analytics.Holder.INSTANCE;
        // Runs after the Analytics holder has been touched and before StartupSingleton is.
        AppInitializer.init(this);
        StartupSingleton startup1 = StartupSingleton.Holder.INSTANCE;
        StartupSingleton startup2 = StartupSingleton.Holder.INSTANCE;
	}

	private static Context appContext;
	private static Resources resources;
}
