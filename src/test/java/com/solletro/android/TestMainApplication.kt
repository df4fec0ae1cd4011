package com.solletro.android

import androidx.work.testing.WorkManagerTestInitHelper
import org.koin.core.context.stopKoin
import org.robolectric.TestLifecycleApplication
import java.lang.reflect.Method

/**
 * MainApplication as the tests start it (robolectric.properties): its own onCreate, on the test
 * WorkManager so that scheduled work runs only when a test drives it; Koin stops after each test.
 */
class TestMainApplication : MainApplication(), TestLifecycleApplication {
    override fun onCreate() {
        WorkManagerTestInitHelper.initializeTestWorkManager(this)
        super.onCreate()
    }

    override fun beforeTest(method: Method) {}
    override fun prepareTest(test: Any) {}
    override fun afterTest(method: Method) = stopKoin()
}
