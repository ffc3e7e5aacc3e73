package com.minezo.app_protect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Util {
    /**
     * Reads the stream to its end as UTF-8 text; the caller closes it.
     */
    public static String toString(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
        // All bytes are joined before decoding, so a multi-byte character split across two reads
        // still decodes whole.
        return output.toString("UTF-8");
    }
}
