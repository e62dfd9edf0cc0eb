package com.mivorio.dev640835.app635264;

/**
 * Base of dashboard screens, which are laid out like the other screens of the app.
 */
public abstract class DashboardActivity extends MivorioActivity {
}
