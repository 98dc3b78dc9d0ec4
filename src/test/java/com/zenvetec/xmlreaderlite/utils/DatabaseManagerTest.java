/*
 * Checks DatabaseManager on the Robolectric test application: each test stores one bookmark or one
 * local file, then reads it back through the list method and the lookups, and expects null where
 * nothing matches.
 */
package com.zenvetec.xmlreaderlite.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zenvetec.xmlreaderlite.domain.Favorite;
import com.zenvetec.xmlreaderlite.domain.LocalBookmarkFile;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    /**
     * Robolectric gives each test a fresh application, so each test starts with empty tables,
     * which the size 1 assertions rely on.
     */
    private final DatabaseManager manager = new DatabaseManager(RuntimeEnvironment.getApplication());

    @Test
    public void bookmarksComeBackFromEachRead() {
        manager.insertNewBookmark("News", "http://example.org/news.xml");
        List<Favorite> favorites = manager.getFavorites();
        assertEquals(1, favorites.size());
        assertEquals("http://example.org/news.xml", favorites.get(0).getAddress());
        assertEquals("http://example.org/news.xml", manager.getFavoriteWithName("News").getAddress());
        // A name with no matching bookmark gives null, not an exception.
        assertNull(manager.getFavoriteWithName("Other"));
    }

    @Test
    public void localFilesComeBackByIdAndByNameInAnyCase() {
        manager.insertNewLocalFile("Notes", "<notes/>");
        List<LocalBookmarkFile> files = manager.getLocalBookmarks();
        assertEquals(1, files.size());
        // Inserted as "Notes" but listed as "notes", so the name is stored in lower case.
        assertEquals("notes", files.get(0).getName());
        assertEquals("<notes/>", manager.getArchiveWithId(files.get(0).getId()).getContent());
        assertEquals("<notes/>", manager.getArchiveWithName("notes").getContent());
        // "Notes" finds the row stored as "notes", so the lookup ignores case.
        assertEquals("<notes/>", manager.getArchiveWithName("Notes").getContent());
        // With one row stored, the next id up matches nothing and the lookup returns null.
        assertNull(manager.getArchiveWithId(files.get(0).getId() + 1));
    }
}
