/*
 * Checks that FileUtils.copyDirectory reports false when the source folder does not exist.
 */
package com.jalravex.cinebox.util;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.io.File;

public class FileUtilsTest {
    @Test
    public void copyingAMissingFolderFails() {
        File target = new File(System.getProperty("java.io.tmpdir"), "copy_of_missing");
        assertFalse(FileUtils.copyDirectory("no/such/folder", target.getPath()));
    }
}
