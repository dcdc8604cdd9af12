/*
 * Starts MainActivity under Robolectric from a fresh app state and checks what the first screen
 * shows. FreshApp is the outer rule, so it clears the shared state before the compose rule
 * launches the activity. The second test makes the work database unopenable by raising its version
 * to 99 and restarts the activity. It then checks that the start-up error appears while the file
 * keeps both its version and its project rows.
 */
package com.example.dalnetec

import android.database.sqlite.SQLiteDatabase
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.example.dalnetec.data.AppContainer
import com.example.dalnetec.data.db.WorkPaths
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(FreshApp()).around(rule)

    private fun text(id: Int, vararg args: Any) = rule.activity.getString(id, *args)

    private fun waitForText(t: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(androidx.compose.ui.test.hasText(t)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun startsIntoTheShellOnTheHomeScreen() {
        waitForText(text(R.string.home_welcome_subtitle))
        // The title is formatted with "1.0" as its argument and matched as a substring.
        rule.onNodeWithText(text(R.string.home_welcome_title_line2, "1.0"), substring = true).assertIsDisplayed()
        rule.onNodeWithText(text(R.string.home_btn_help)).assertExists()
    }

    @Test
    fun aWorkDatabaseThatDoesNotOpenIsKeptAndTheStartSaysSo() {
        waitForText(text(R.string.home_welcome_subtitle))
        val app = rule.activity.application
        val file = WorkPaths.databaseFile(app)
        // A work database from a newer version of the app: it cannot be opened here, yet it is not corrupt.
        AppContainer.resetForTests(app)
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE).use { it.version = 99 }
        // Recreating the activity runs the app's start again against the modified file.
        rule.activityRule.scenario.recreate()
        waitForText(text(R.string.startup_error_title))
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            assertEquals(99, db.version)
            // At least one project row must still be there, so the failed start left the data in
            // place.
            assertTrue(db.rawQuery("SELECT COUNT(*) FROM projects", null).use { it.moveToFirst() && it.getInt(0) > 0 })
        }
    }
}
