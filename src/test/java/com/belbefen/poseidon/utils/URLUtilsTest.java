/*
 * Checks URL candidate generation and the file copy helpers. The candidate tests pin both the
 * unordered set and the ordered list, repeats included, that a URL yields. The copy test checks
 * that each copy helper leaves a file holding exactly the source bytes.
 */
package com.belbefen.poseidon.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class URLUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void candidatesTrimTheHostLabelByLabel() {
        // The scheme is dropped and the host lower-cased, and the host loses its leftmost label
        // one at a time down to example.com. Each host pairs with the full path and query, the
        // path without the query, each shorter path, and no path.
        assertEquals(new HashSet<>(Arrays.asList(
                "a.b.example.com/x/y?q=1", "a.b.example.com/x/y", "a.b.example.com", "a.b.example.com/x",
                "b.example.com/x/y?q=1", "b.example.com/x/y", "b.example.com", "b.example.com/x",
                "example.com/x/y?q=1", "example.com/x/y", "example.com", "example.com/x")),
                URLUtils.GeneratePossibilitiesOriginal("http://A.b.Example.com/x/y?q=1"));

        // a root path trims the host too
        assertEquals(new HashSet<>(Arrays.asList("a.b.example.com/", "a.b.example.com",
                "b.example.com/", "b.example.com", "example.com/", "example.com")),
                URLUtils.GeneratePossibilitiesOriginal("http://a.b.example.com/"));
    }

    @Test
    public void orderedCandidatesAddSlashForms() {
        // Order matters here: for each host come the full form, the full form with a slash, the
        // path without the query, the bare host, the host with a slash, then the path and the path
        // with a slash.
        List<String> list = URLUtils.GeneratePossibilities("https://www.example.com/x?q=1");
        assertEquals(Arrays.asList(
                "www.example.com/x?q=1", "www.example.com/x?q=1/", "www.example.com/x", "www.example.com",
                "www.example.com/", "www.example.com/x", "www.example.com/x/",
                "example.com/x?q=1", "example.com/x?q=1/", "example.com/x", "example.com", "example.com/",
                "example.com/x", "example.com/x/"), list);

        assertEquals(Arrays.asList("www.example.com/", "www.example.com", "www.example.com", "www.example.com/",
                "example.com/", "example.com", "example.com", "example.com/"),
                URLUtils.GeneratePossibilities("https://www.example.com/"));
    }

    @Test
    public void filesAreCopiedWhole() throws Exception {
        byte[] data = new byte[3000];
        // 3000 bytes counting 0 to 255 over and over, so a shifted, dropped or repeated block
        // would not compare equal.
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        File first = folder.newFile("first");
        File second = folder.newFile("second");
        Files.write(second.toPath(), new byte[5000]); // overwritten, not kept

        FileUtils.Copy(new ByteArrayInputStream(data), first);
        FileUtils.CopyFile(new FileInputStream(first), new FileOutputStream(second));

        assertArrayEquals(data, Files.readAllBytes(first.toPath()));
        // The target held 5000 bytes before, so any leftover bytes would make it longer than the
        // data and fail this check.
        assertArrayEquals(data, Files.readAllBytes(second.toPath()));
    }
}
