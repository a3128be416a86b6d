/*
 * Checks the camera permission flow of MainActivity under Robolectric. Launched without the
 * permission, the screen shows the explanation and the grant button. Only after a granted result
 * is delivered does it switch to the scanner with its photo button.
 */
package com.example

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNotSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun grantButtonAsksForTheCameraAndTheScannerShowsOnceGranted() {
        lateinit var activity: MainActivity
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        rule.onNodeWithText(app.getString(R.string.permission_camera_text)).assertExists()
        rule.onNodeWithTag("take_photo_button").assertDoesNotExist()
        // Taken before the click so that the request the button makes can be told apart from any
        // request made at launch.
        val asked = shadowOf(activity).lastRequestedPermission

        rule.onNodeWithText(app.getString(R.string.action_grant_camera)).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertNotSame(asked, request)
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The test hands the grant result to the activity itself, and the shadow permission is
        // granted first so that a check made on this result sees it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        rule.onNodeWithText(app.getString(R.string.prompt_point_camera)).assertExists()
        rule.onNodeWithTag("take_photo_button").assertExists()
        rule.onNodeWithTag("grant_camera_permission_button").assertDoesNotExist()
    }
}
