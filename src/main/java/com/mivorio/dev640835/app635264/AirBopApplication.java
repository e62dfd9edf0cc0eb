package com.mivorio.dev640835.app635264;

import android.app.Application;

/**
 * Stand-in for the AirBop push service's application base class. Push messaging is an outside
 * service that is not rebuilt here: this is a plain Application that only lets the app start.
 */
public class AirBopApplication extends Application {
}
