package com.pelrinia.sync;

/**
 * Which end of the link this process plays, made by the application at start.
 */
public abstract class Enviroment {
	public interface EnviromentCallback {
		Enviroment createEnviroment();
	}

	private static Enviroment sEnviroment;

	public static void init(EnviromentCallback callback) {
		sEnviroment = callback.createEnviroment();
	}

	public static Enviroment getDefault() {
		return sEnviroment;
	}

	public abstract boolean isWatch();
}
