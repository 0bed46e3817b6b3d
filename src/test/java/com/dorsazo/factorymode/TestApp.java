/*
 * Hooks Host into the test application's lifecycle: set up when the application is created, torn
 * down after every test.
 */
package com.dorsazo.factorymode;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

/**
 * Robolectric takes this in place of {@link App} (its "Test" + name rule): the TV's part is done
 * before the app process starts, then the app starts as on the TV.
 */
public class TestApp extends App implements TestLifecycleApplication {
    @Override
    public void onCreate() {
        // Host is set up before App.onCreate runs, so the app's own start finds it ready.
        Host.setUp(this);
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        Host.tearDown();
    }
}
