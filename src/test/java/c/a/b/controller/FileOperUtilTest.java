/*
 * Drives the upload and download endpoints through MockMvc for every tool type in TOOL_TYPES,
 * checking result codes, generated names, single downloads, zipped multi-file downloads and error
 * messages. Each download test first uploads and then fetches by the returned newFileName, so
 * downloads depend on uploads working. Upload errors come back as JSON with code "1", while
 * download errors make perform throw.
 */
package c.a.b.controller;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;

/**
 * Runs against the FTP and S3 servers that .ci/run starts (see README).
 */
@SpringBootTest
@AutoConfigureMockMvc
class FileOperUtilTest {
    /**
     * Each test loops over these, so every store faces the same assertions.
     */
    private static final String[] TOOL_TYPES = {"OSS", "FTP", "MINIO"};

    @Autowired
    private MockMvc mvc;

    @Autowired
    private ObjectMapper mapper;

    /**
     * A null toolType leaves the parameter out so the default applies; each name becomes a "files"
     * part whose content is the name's own UTF-8 bytes, which lets download tests compare bytes
     * against the name.
     */
    private JsonNode upload(String toolType, String fileEnvPath, String needNewFileName, String... names) throws Exception {
        MockMultipartHttpServletRequestBuilder request = multipart("/file/uploadFile");
        if (toolType != null) {
            request.param("toolType", toolType);
        }
        request.param("fileEnvPath", fileEnvPath).param("needNewFileName", needNewFileName);
        for (String name : names) {
            request.file(new MockMultipartFile("files", name, null, name.getBytes(UTF_8)));
        }
        return mapper.readTree(mvc.perform(request).andReturn().getResponse().getContentAsString(UTF_8));
    }

    /**
     * Always asks for "docPath" and renames the result to "out", which is why the expected header
     * ends in filename=out.
     */
    private MockHttpServletResponse download(String toolType, String fileName) throws Exception {
        return mvc.perform(get("/file/download").param("toolType", toolType).param("fileEnvPath", "docPath")
                .param("fileName", fileName).param("newFileName", "out")).andReturn().getResponse();
    }

    @Test
    void uploadGivesEachFileANewName() throws Exception {
        for (String toolType : TOOL_TYPES) {
            JsonNode rsp = upload(toolType, "docPath", "NEED", "one.txt");
            assertEquals("0", rsp.get("code").asText());
            assertEquals("one.txt", rsp.at("/data/0/fileName").asText());
            // 36 characters of hex digits and dashes fit a UUID (8-4-4-4-12 = 32 digits + 4
            // dashes), followed by the original ".txt" extension.
            assertTrue(rsp.at("/data/0/newFileName").asText().matches("[0-9a-f-]{36}\\.txt"));
            assertEquals("docPath", rsp.at("/data/0/fileEnvPath").asText());
            assertEquals(toolType, rsp.at("/data/0/toolType").asText());
        }
        // With no toolType the response reports OSS, so OSS is the default store.
        assertEquals("OSS", upload(null, "docPath", "NEED", "one.txt").at("/data/0/toolType").asText());
        // A name without an extension gets the bare 36-character name with no dot.
        assertTrue(upload("OSS", "docPath", "NEED", "README").at("/data/0/newFileName").asText().matches("[0-9a-f-]{36}"));
    }

    @Test
    void downloadGivesOneFileBack() throws Exception {
        for (String toolType : TOOL_TYPES) {
            // Putting the tool type into the name gives each store distinct content, and the space
            // tests names that need no escaping in the stored name.
            String name = "single " + toolType + ".txt";
            String stored = upload(toolType, "docPath", "NEED", name).at("/data/0/newFileName").asText();
            MockHttpServletResponse rsp = download(toolType, stored);
            assertEquals("attachment;filename=out", rsp.getHeader("Content-Disposition"));
            // The body must equal the name, since upload wrote each file's name as its content.
            assertArrayEquals(name.getBytes(UTF_8), rsp.getContentAsByteArray());
        }
    }

    @Test
    void downloadZipsSeveralFiles() throws Exception {
        for (String toolType : TOOL_TYPES) {
            JsonNode data = upload(toolType, "docPath", "NEED", "a.txt", "b.txt").get("data");
            String first = data.at("/0/newFileName").asText();
            String second = data.at("/1/newFileName").asText();
            // The temp folder is listed before and after the download to prove that building the
            // zip leaves no files behind.
            File tmpDir = new File(System.getProperty("java.io.tmpdir"));
            Set<String> tmpFiles = Set.of(tmpDir.list());
            // A comma-separated list asks for several files, and the response is then a zip
            // archive.
            MockHttpServletResponse rsp = download(toolType, first + "," + second);
            assertEquals(tmpFiles, Set.of(tmpDir.list()), "temporary files are removed");
            Map<String, String> entries = new HashMap<>();
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(rsp.getContentAsByteArray()))) {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    entries.put(entry.getName(), new String(zip.readAllBytes(), UTF_8));
                }
            }
            // Entries are keyed by the stored name and hold the original name, which was each
            // file's content.
            assertEquals(Map.of(first, "a.txt", second, "b.txt"), entries);
        }
    }

    @Test
    void uploadFailsOnCheckedMistakes() throws Exception {
        // Map.of evaluates all three uploads at once; each key is the exact message expected: an
        // unknown fileEnvPath, an unknown toolType and a name that climbs out with "../".
        Map<String, JsonNode> responses = Map.of(
                "下载配置未配置：noSuchPath", upload("OSS", "noSuchPath", "NEED", "one.txt"),
                "toolType未知类型，上传异常", upload("NOPE", "docPath", "NEED", "one.txt"),
                "上传文件名非法：../up.txt", upload("OSS", "docPath", null, "../up.txt"));
        responses.forEach((message, rsp) -> {
            assertEquals("1", rsp.get("code").asText());
            assertEquals(message, rsp.get("message").asText());
            // On failure data is a JSON null, not an empty list.
            assertTrue(rsp.get("data").isNull());
        });
    }

    @Test
    void downloadFailsOnMissingFileOrNameOutsideFolder() {
        for (String toolType : TOOL_TYPES) {
            // A download failure escapes the handler, so perform throws and the message is read
            // from the wrapped cause.
            Exception e = assertThrows(Exception.class, () -> download(toolType, "missing.txt"));
            assertEquals("下载异常,请检查文件是否存在", e.getCause().getMessage());
        }
        // A "../" name is rejected with its own message, so the check happens before any store is
        // asked for the file.
        Exception e = assertThrows(Exception.class, () -> download("OSS", "../missing.txt"));
        assertEquals("下载文件名非法：../missing.txt", e.getCause().getMessage());
    }
}
