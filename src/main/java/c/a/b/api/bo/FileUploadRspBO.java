/*
 * Response body for uploads: message explains a failure, and data holds one string map per file;
 * in the tests each map carries fileName, newFileName, fileEnvPath and toolType.
 */
package c.a.b.api.bo;

import java.util.List;
import java.util.Map;

/**
 * 上传结果：code 为 "0" 成功，"1" 失败
 */
public class FileUploadRspBO {
    /**
     * A fresh instance reports success until something calls setCode.
     */
    private String code = "0";
    private String message;
    private List<Map<String, String>> data;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Map<String, String>> getData() {
        return data;
    }

    public void setData(List<Map<String, String>> data) {
        this.data = data;
    }
}
