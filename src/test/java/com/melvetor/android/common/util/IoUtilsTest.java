package com.melvetor.android.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

public class IoUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void copiesIntoNewFolderAndReadsBack() throws Exception {
        File src = tmp.newFile("user");
        try (FileOutputStream out = new FileOutputStream(src)) {
            out.write("站点 token=1".getBytes(StandardCharsets.UTF_8));
        }
        File dst = new File(tmp.getRoot(), "so/v2/user.tmp");
        assertTrue(IoUtils.copyFile(src.getPath(), dst.getPath()));
        assertTrue(IoUtils.isFileExists(dst));
        assertEquals("站点 token=1", IoUtils.readFileToString(dst));
    }

    @Test
    public void missingFilesFailWithoutThrowing() {
        File missing = new File(tmp.getRoot(), "none");
        assertFalse(IoUtils.copyFile(missing.getPath(), new File(tmp.getRoot(), "x").getPath()));
        assertFalse(new File(tmp.getRoot(), "x").exists());
        assertFalse(IoUtils.isFileExists(missing));
        assertFalse(IoUtils.isFileExists(tmp.getRoot()));
        assertNull(IoUtils.readFileToString(missing));
    }
}
