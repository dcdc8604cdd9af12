package com.example.dalnetec

import android.content.Context
import androidx.core.content.FileProvider
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.example.dalnetec.data.AppContainer
import com.example.dalnetec.data.sessionDataStore
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import stubs.MediaStoreStandIn

/**
 * Before a test starts the app, what a fresh install starts from. The tests share one process, where the
 * session store (one DataStore) and the repositories outlive a test: the last test's repositories are
 * stopped first (their work could still write to the store), then the store is emptied; the app builds
 * the repositories, WorkPaths and WorkDb again on this test's files. FileProvider keeps the folders it
 * resolved (the last test's) for the process too: they are forgotten. With [withMedia], the media store
 * stand-in serves the "media" authority, its files under [media].
 */
open class FreshApp(private val withMedia: Boolean = false) : ExternalResource() {
    val media: File by lazy { Files.createTempDirectory("media").toFile() }

    public override fun before() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        AppContainer.resetForTests(app)
        runBlocking { app.sessionDataStore.edit { it.clear() } }
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        if (withMedia) {
            System.setProperty("media.root", media.path)
            Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        }
    }
}
