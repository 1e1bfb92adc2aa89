/*
 * Stand-in for the outside framework's OSS client: OSS is a cloud service that can't be had here,
 * so this one keeps the files in a local folder named by a setting.
 */
package com.ohaotian.plugin.file;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class OssFileClient implements FileClient {
    private final Path root;

    public OssFileClient(String root) {
        this.root = Paths.get(root);
    }

    @Override
    public void uploadFileByInputStream(String path, String fileName, InputStream inputStream) throws IOException {
        Path target = root.resolve(path + fileName);
        Files.createDirectories(target.getParent());
        Files.copy(inputStream, target, StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public InputStream downLoadToInputStream(String objectName) throws IOException {
        return Files.newInputStream(root.resolve(objectName));
    }
}
