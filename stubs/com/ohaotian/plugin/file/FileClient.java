/*
 * Stand-in for the outside framework's FileClient, which no registry serves:
 * a file store that the controller uploads to and downloads from.
 */
package com.ohaotian.plugin.file;

import java.io.IOException;
import java.io.InputStream;

public interface FileClient {

    /**
     * Stores the stream under path + fileName.
     */
    void uploadFileByInputStream(String path, String fileName, InputStream inputStream) throws IOException;

    /**
     * Reads back the file stored under objectName.
     */
    InputStream downLoadToInputStream(String objectName) throws IOException;
}
