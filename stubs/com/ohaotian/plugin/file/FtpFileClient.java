/*
 * Stand-in for the outside framework's FTP client, which no registry serves:
 * it talks FTP for real through commons-net.
 */
package com.ohaotian.plugin.file;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class FtpFileClient implements FileClient {
    private final String host;
    private final int port;
    private final String username;
    private final String password;

    public FtpFileClient(String host, int port, String username, String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    private FTPClient connect() throws IOException {
        FTPClient ftp = new FTPClient();
        ftp.connect(host, port);
        if (!ftp.login(username, password)) {
            ftp.disconnect();
            throw new IOException("FTP login failed: " + ftp.getReplyString());
        }
        ftp.enterLocalPassiveMode();
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        return ftp;
    }

    @Override
    public void uploadFileByInputStream(String path, String fileName, InputStream inputStream) throws IOException {
        FTPClient ftp = connect();
        try {
            for (String dir : path.split("/")) {
                if (!dir.isEmpty() && !ftp.changeWorkingDirectory(dir)
                        && !(ftp.makeDirectory(dir) && ftp.changeWorkingDirectory(dir))) {
                    throw new IOException("FTP folder failed: " + ftp.getReplyString());
                }
            }
            if (!ftp.storeFile(fileName, inputStream)) {
                throw new IOException("FTP store failed: " + ftp.getReplyString());
            }
        } finally {
            ftp.disconnect();
        }
    }

    @Override
    public InputStream downLoadToInputStream(String objectName) throws IOException {
        FTPClient ftp = connect();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ftp.retrieveFile(objectName, out)) {
                throw new IOException("FTP read failed: " + ftp.getReplyString());
            }
            return new ByteArrayInputStream(out.toByteArray());
        } finally {
            ftp.disconnect();
        }
    }
}
