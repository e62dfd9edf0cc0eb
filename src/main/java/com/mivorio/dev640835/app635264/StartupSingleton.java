package com.mivorio.dev640835.app635264;

/**
 * Singleton created at start-up, on first access to Holder.INSTANCE.
 */
public final class StartupSingleton {

	private StartupSingleton() {
	}

	public static class Holder {
		public static final StartupSingleton INSTANCE = new StartupSingleton();
	}
}
