/*
 * Wraps the class-loader configuration that Robolectric builds for each test method and adds a
 * single exclusion, for package names beginning with "stubs."; every other setting is kept from
 * the default.
 */
package com.garrivia.chickenfree;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with the stand-ins in stubs/ left to the JVM's own class loader, so that the tests
 * see the same server stand-in that the JUnit listener started.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("stubs.").build();
    }
}
