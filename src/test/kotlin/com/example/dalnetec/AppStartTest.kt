package com.example.dalnetec

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun text(id: Int, vararg args: Any) = rule.activity.getString(id, *args)

    @Test
    fun startsIntoTheShellOnTheHomeScreen() {
        rule.waitUntil(10_000) {
            rule.onAllNodes(androidx.compose.ui.test.hasText(text(R.string.home_welcome_subtitle))).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNodeWithText(text(R.string.home_welcome_title_line2, "1.0"), substring = true).assertIsDisplayed()
        rule.onNodeWithText(text(R.string.home_btn_help)).assertExists()
    }
}
