package com.melsania.appusage;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

/** The committed R.java is what compiles: aapt must assign exactly its numbers. */
public class ResourceIdsTest {
    @Test
    public void aaptIdsMatchCommittedR() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get("target/aapt/R.txt"));
        int fields = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            fields += type.getDeclaredFields().length;
        }
        assertEquals(fields, lines.size());
        for (String line : lines) {
            String[] part = line.split(" ");
            Class<?> type = Class.forName(R.class.getName() + "$" + part[1]);
            assertEquals(line, Integer.decode(part[3]).intValue(), type.getField(part[2]).getInt(null));
        }
    }
}
