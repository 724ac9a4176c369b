package com.ralvabex.murat;

import org.junit.After;

/** Closes the app that a test launched through AppHost. */
abstract class AppTest {
    /**
     * Runs after every test, failing ones included, so no activity reaches the next test.
     */
    @After
    public void closeApp() {
        AppHost.close();
    }
}
