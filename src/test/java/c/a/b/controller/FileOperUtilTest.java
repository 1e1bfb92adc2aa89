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
import java.util.HashMap;
import java.util.Map;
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
    private static final String[] TOOL_TYPES = {"OSS", "FTP", "MINIO"};

    @Autowired
    private MockMvc mvc;

    @Autowired
    private ObjectMapper mapper;

    private JsonNode upload(String toolType, String fileEnvPath, String... contents) throws Exception {
        MockMultipartHttpServletRequestBuilder request = multipart("/file/uploadFile");
        if (toolType != null) {
            request.param("toolType", toolType);
        }
        request.param("fileEnvPath", fileEnvPath).param("needNewFileName", "NEED");
        for (String content : contents) {
            request.file(new MockMultipartFile("files", content + ".txt", null, content.getBytes(UTF_8)));
        }
        return mapper.readTree(mvc.perform(request).andReturn().getResponse().getContentAsString(UTF_8));
    }

    private MockHttpServletResponse download(String toolType, String fileName) throws Exception {
        return mvc.perform(get("/file/download").param("toolType", toolType).param("fileEnvPath", "docPath")
                .param("fileName", fileName).param("newFileName", "out")).andReturn().getResponse();
    }

    @Test
    void uploadGivesEachFileANewName() throws Exception {
        for (String toolType : TOOL_TYPES) {
            JsonNode rsp = upload(toolType, "docPath", "one");
            assertEquals("0", rsp.get("code").asText());
            assertEquals("one.txt", rsp.at("/data/0/fileName").asText());
            assertTrue(rsp.at("/data/0/newFileName").asText().matches("[0-9a-f-]{36}\\.txt"));
            assertEquals("docPath", rsp.at("/data/0/fileEnvPath").asText());
            assertEquals(toolType, rsp.at("/data/0/toolType").asText());
        }
        assertEquals("OSS", upload(null, "docPath", "one").at("/data/0/toolType").asText());
    }

    @Test
    void downloadGivesOneFileBack() throws Exception {
        for (String toolType : TOOL_TYPES) {
            String stored = upload(toolType, "docPath", "single " + toolType).at("/data/0/newFileName").asText();
            MockHttpServletResponse rsp = download(toolType, stored);
            assertEquals("attachment;filename=out", rsp.getHeader("Content-Disposition"));
            assertArrayEquals(("single " + toolType).getBytes(UTF_8), rsp.getContentAsByteArray());
        }
    }

    @Test
    void downloadZipsSeveralFiles() throws Exception {
        for (String toolType : TOOL_TYPES) {
            JsonNode data = upload(toolType, "docPath", "a " + toolType, "b " + toolType).get("data");
            String first = data.at("/0/newFileName").asText();
            String second = data.at("/1/newFileName").asText();
            MockHttpServletResponse rsp = download(toolType, first + "," + second);
            Map<String, String> entries = new HashMap<>();
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(rsp.getContentAsByteArray()))) {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    entries.put(entry.getName(), new String(zip.readAllBytes(), UTF_8));
                }
            }
            assertEquals(Map.of(first, "a " + toolType, second, "b " + toolType), entries);
        }
    }

    @Test
    void uploadFailsOnFileEnvPathWithNoSetting() throws Exception {
        JsonNode rsp = upload("OSS", "noSuchPath", "one");
        assertEquals("1", rsp.get("code").asText());
        assertEquals("下载配置未配置：noSuchPath", rsp.get("message").asText());
        assertTrue(rsp.get("data").isNull());
    }

    @Test
    void downloadFailsOnMissingFile() {
        for (String toolType : TOOL_TYPES) {
            Exception e = assertThrows(Exception.class, () -> download(toolType, "missing.txt"));
            assertEquals("下载异常,请检查文件是否存在", e.getCause().getMessage());
        }
    }
}
