/*
 * Boots the Spring application and registers two FileClient beans, one from the oss.localPath
 * setting and one from the four ftp settings. Because both beans share the FileClient type, an
 * injection point that names only the type is ambiguous; Spring resolves it by qualifier or by a
 * matching bean name such as ossFileClient or ftpFileClient.
 */
package c.a.b;

import com.ohaotian.plugin.file.FileClient;
import com.ohaotian.plugin.file.FtpFileClient;
import com.ohaotian.plugin.file.OssFileClient;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

@SpringBootApplication
public class Application {

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }

    @Bean
    public FileClient ossFileClient(@Value("${oss.localPath}") String localPath) {
        return new OssFileClient(localPath);
    }

    /**
     * ftp.port is bound to an int, so a non-numeric setting stops the context from starting.
     */
    @Bean
    public FileClient ftpFileClient(@Value("${ftp.host}") String host, @Value("${ftp.port}") int port,
                                    @Value("${ftp.username}") String username, @Value("${ftp.password}") String password) {
        return new FtpFileClient(host, port, username, password);
    }
}
