/*
 * Spring service around one MinIO client that the constructor builds from the endpoint and key
 * settings. bucketName is field-injected after the constructor runs, so neither method works until
 * Spring has finished the bean. Downloads read an object by name from that bucket, and uploads
 * write a stream to it.
 */
package c.a.b.service;

import io.minio.GetObjectArgs;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;

import java.io.InputStream;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class MinioFileClient {
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes, the part size MinIO uses when the stream length is
     * unknown.
     */
    private static final long PART_SIZE = 10 * 1024 * 1024;

    private final MinioClient minioClient;

    @Value("${minio.bucketName}")
    private String bucketName;

    public MinioFileClient(@Value("${minio.endpoint}") String endpoint, @Value("${minio.accessKey}") String accessKey,
                           @Value("${minio.secretKey}") String secretKey) {
        minioClient = MinioClient.builder().endpoint(endpoint).credentials(accessKey, secretKey).build();
    }

    /**
     * 下载文件流
     */
    public InputStream downloadFileInputStream(String objectName) throws Exception {
        return minioClient.getObject(GetObjectArgs.builder().bucket(bucketName).object(objectName).build());
    }

    /**
     * 上传文件，对象名为 path + newFileName
     */
    public void upLoadFileWithNewFileName(String path, String newFileName, InputStream inputStream) throws Exception {
        // Path and name are joined with no separator, so "docs/" + "a.txt" gives "docs/a.txt"
        // while "docs" would give "docsa.txt"; the -1 size makes MinIO read until end of stream in
        // PART_SIZE parts.
        minioClient.putObject(PutObjectArgs.builder().bucket(bucketName).object(path + newFileName)
                .stream(inputStream, -1, PART_SIZE).build());
    }
}
