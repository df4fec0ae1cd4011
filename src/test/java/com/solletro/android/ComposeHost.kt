package com.solletro.android

import android.content.ComponentName
import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/**
 * Compose test host: registers androidx's ComponentActivity with Robolectric's package manager
 * (library manifests are not merged into the app's), then the compose rule launches it.
 */
fun composeHost() = createAndroidComposeRule<ComponentActivity>()

fun withComposeHost(composeRule: TestRule): TestRule = RuleChain.outerRule(object : TestRule {
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            val context = ApplicationProvider.getApplicationContext<android.content.Context>()
            shadowOf(context.packageManager).addOrUpdateActivity(ActivityInfo().apply {
                name = ComponentActivity::class.java.name
                packageName = context.packageName
            })
            base.evaluate()
        }
    }
}).around(composeRule)
