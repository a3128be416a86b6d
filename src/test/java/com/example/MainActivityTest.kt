package com.example

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun launch(granted: Boolean) {
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        ActivityScenario.launch(MainActivity::class.java)
    }

    @Test
    fun withoutPermissionShowsTheGrantScreen() {
        launch(granted = false)
        rule.onNodeWithText(app.getString(R.string.permission_camera_text)).assertExists()
        rule.onNodeWithText(app.getString(R.string.action_grant_camera)).assertExists()
        rule.onNodeWithTag("take_photo_button").assertDoesNotExist()
    }

    @Test
    fun withPermissionShowsTheScanner() {
        launch(granted = true)
        rule.onNodeWithText(app.getString(R.string.prompt_point_camera)).assertExists()
        rule.onNodeWithTag("take_photo_button").assertExists()
        rule.onNodeWithTag("reset_session_button").assertExists()
        rule.onNodeWithTag("grant_camera_permission_button").assertDoesNotExist()
    }
}
