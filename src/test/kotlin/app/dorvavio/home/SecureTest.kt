/*
 * Tests the key at rest, the licence check and the update feed. AtRest reaches its key store
 * through a script named in the dorvavio.security property, and each call to freshStore points it
 * at a new, empty store, as if on another computer. The words from the first store must then
 * restore the key, while wrong words leave it locked. The licence is checked against
 * startLicenceStub, and the feed is a local file.
 */
package app.dorvavio.home

import app.dorvavio.stubs.startLicenceStub
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class SecureTest {
    @get:Rule val tmp = TemporaryFolder()

    @After fun clear() {
        System.clearProperty("dorvavio.security")
    }

    /** Points AtRest at the `security` stand-in with a key store of its own, empty at first. */
    private fun freshStore() {
        val script = tmp.newFile()
        // Each call gets its own state folder, so any earlier key is out of reach.
        script.writeText("#!/bin/sh\nDORVAVIO_STUB_STATE='${tmp.newFolder().path}' exec '${File("stubs/bin/security").absolutePath}' \"$@\"\n")
        script.setExecutable(true)
        System.setProperty("dorvavio.security", script.path)
    }

    @Test fun theWordsBringTheKeyBackOnAnotherKeyStore() {
        freshStore()
        val dir = tmp.newFolder()
        // Asking a fresh store for the words gives 24 of them.
        val words = AtRest.of(dir).words()!!
        assertEquals(24, words.size)
        freshStore()
        // With a new, empty store the same folder is locked until the words are given.
        assertTrue(AtRest.of(dir).locked)
        assertEquals(AtRest.Restore.Done, AtRest.of(dir).restore(words.joinToString(" ")))
        assertFalse(AtRest.of(dir).locked)
    }

    @Test fun misspeltWordsOrAnotherHomesWordsDontOpenIt() {
        freshStore()
        val dir = tmp.newFolder()
        val words = AtRest.of(dir).words()!!
        val other = AtRest.of(tmp.newFolder()).words()!!
        freshStore()
        // Adding an s to the sixth word gives BadWords. Another Home's words are well formed but
        // give WrongKey, and the folder stays locked.
        val misspelt = words.mapIndexed { i, w -> if (i == 5) w + "s" else w }
        assertEquals(AtRest.Restore.BadWords, AtRest.of(dir).restore(misspelt.joinToString(" ")))
        assertEquals(AtRest.Restore.WrongKey, AtRest.of(dir).restore(other.joinToString(" ")))
        assertTrue(AtRest.of(dir).locked)
    }

    @Test fun writeTextLeavesNothingReadable() {
        freshStore()
        val rest = AtRest.of(tmp.newFolder())
        rest.words()
        val page = File(rest.dir, "pages/recipe.html")
        rest.writeText(page, "<p>the owner's bank details</p>")
        // ISO-8859-1 maps every byte to one character, so the search can't fail on bytes that
        // aren't valid text.
        assertFalse(String(page.readBytes(), Charsets.ISO_8859_1).contains("bank"))
    }

    @Test fun theRefusingSellerLeavesItRefused() {
        val server = startLicenceStub(0)
        try {
            val config = HomeConfig(tmp.newFolder()).apply { licenceServer = "http://127.0.0.1:${server.address.port}" }
            val licence = Licence(config)
            licence.activate("ABCD-1234-EFGH-5678")
            // The refusal shows only the key's first four characters, and the licence stays
            // unusable.
            assertEquals(Licence.State.Refused("This key (ABCD…) isn't one this seller issued."), licence.state)
            assertFalse(licence.usable)
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop(0)
        }
    }

    @Test fun checkReadsTheFeed() {
        val feed = tmp.newFile("feed.json")
        // The feed is read from a file URI, and the running version is 1.9.0.
        val update = SelfUpdate(feed.toURI().toString(), "1.9.0", tmp.newFolder())
        feed.writeText("""{"version": "1.9.0", "notes": "", "url": "home.zip"}""")
        assertEquals(SelfUpdate.Check.UpToDate, update.check())
        feed.writeText("""{"version": "1.10.0", "notes": "Faster.", "url": "home.zip"}""")
        // 1.10.0 counts as newer than 1.9.0, so versions are compared by number, not as text. The
        // relative url is resolved against the feed's folder.
        val release = (update.check() as SelfUpdate.Check.Available).release
        assertEquals("1.10.0", release.version)
        assertEquals(File(feed.parentFile, "home.zip").toURI().toString(), release.url)
        feed.writeText("not json")
        // A feed that isn't JSON gives Failed rather than an exception.
        assertTrue(update.check() is SelfUpdate.Check.Failed)
    }
}
