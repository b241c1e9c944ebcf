package com.garbenor.parse;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runner for tests that reach AmrCoding. The class is left to the plain class loader, so its real
 * System.loadLibrary and native methods run (from java.library.path=target/native), and the
 * library is loaded once even when several sandboxes use it.
 */
public class AmrCodingTestRunner extends RobolectricTestRunner {

	public AmrCodingTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquireClass(AmrCoding.class.getName())
				.build();
	}
}
