package com.tordeno.android;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

/** Robolectric, with the club server stand-in up before the app's Application starts (it loads the remote config). */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        sandbox.bootstrappedClass(AppTestSupport.class).getMethod("startServer").invoke(null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
