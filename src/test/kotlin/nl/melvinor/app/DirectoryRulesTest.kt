/*
 * Unit tests of the directory filter check and of the query path built from those filters, without
 * UI or network.
 */
package nl.melvinor.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DirectoryRulesTest {
    @Test fun validateDirectoryFiltersRejectsImpossibleReversedAndOutOfRangeInput() {
        // Both DD-MM-YYYY and ISO dates pass, and a range whose start equals its end is allowed.
        assertTrue(validateDirectoryFilters(DirectoryFilters(from = "05-03-2024", until = "05-03-2024")))
        assertTrue(validateDirectoryFilters(DirectoryFilters(from = "2024-03-05")))
        assertFalse(validateDirectoryFilters(DirectoryFilters(from = "31-02-2024")))
        assertFalse(validateDirectoryFilters(DirectoryFilters(from = "06-03-2024", until = "05-03-2024")))
        // A date that parses can still be refused for its year.
        assertFalse(validateDirectoryFilters(DirectoryFilters(from = "0024-03-05")))
        assertFalse(validateDirectoryFilters(DirectoryFilters(from = "morgen")))
        assertFalse(validateDirectoryFilters(DirectoryFilters(query = "x".repeat(121))))
    }

    @Test fun directoryPathSendsOnlySetFiltersWithIsoDates() {
        // The query is trimmed, 05-03-2024 is sent as 2024-03-05, and attention=all appears even
        // though no filter set it.
        assertEquals(
            "/api/v1/console/browse/projects?page=2&page_size=25&sort=oldest&attention=all&q=Haarlem&starts_on=2024-03-05&capitals_only=true",
            directoryPath("projects", DirectoryFilters(query = " Haarlem ", from = "05-03-2024", capitals = true), "oldest", 2),
        )
        // With capitals unset, the parameter is left out rather than sent as false.
        assertFalse("capitals_only" in directoryPath("leads", DirectoryFilters(), "newest", 1))
    }
}
