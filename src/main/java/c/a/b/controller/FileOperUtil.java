/*
 * Serves HTTP endpoints under /file that move files between a client and one of three storage
 * backends. The backend is chosen by the toolType parameter (OSS, FTP or MINIO, matched
 * case-insensitively), with the defaultToolType property used when the parameter is empty. An
 * optional fileEnvPath names a property whose value is prefixed to each stored file name. Download
 * streams one file straight to the response, or zips a comma-separated list through a temporary
 * directory and doCompress. Upload stores each multipart part, optionally under a generated name,
 * and returns a list of maps describing what was stored.
 */
package c.a.b.controller;

import c.a.b.api.bo.FileUploadRspBO;
import c.a.b.service.FileConstant;
import c.a.b.service.MinioFileClient;

import com.ohaotian.plugin.base.annotation.BusiResponseBody;
import com.ohaotian.plugin.base.exception.ZTBusinessException;
import com.ohaotian.plugin.file.FileClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/file")
public class FileOperUtil {
    private static final Logger log = LoggerFactory.getLogger(FileOperUtil.class);

    @Autowired
    private Environment env;

    /**
     * Backend used when the resolved toolType is OSS.
     */
    @Autowired
    FileClient ossFileClient;

    /**
     * Backend used when the resolved toolType is FTP.
     */
    @Autowired
    FileClient ftpFileClient;

    /**
     * Backend used when the resolved toolType is MINIO.
     */
    @Autowired
    MinioFileClient minioFileClient;

    @Autowired
    FileConstant fileConstant;

    /**
     * @apiNote 下载文件
     */
    @RequestMapping("/download")
    public void downloadFile(HttpServletResponse response, HttpServletRequest request) {
        log.info("下载开始...");
        String toolType = request.getParameter("toolType");
        String fileEnvPath = request.getParameter("fileEnvPath");
        String fileName = request.getParameter("fileName");
        String newFileName = request.getParameter("newFileName");
        // An empty toolType falls back to the defaultToolType property. If that property is also
        // empty, the request fails before any storage access.
        if (StringUtils.isEmpty(toolType)) {
            toolType = env.getProperty("defaultToolType");
            if (StringUtils.isEmpty(toolType)) {
                throw new ZTBusinessException("toolType未配置：defaultToolType");
            }
            log.info("走默认工具类型配置：" + toolType);
        }
        String realPath = "";

        // fileEnvPath is a property key, not a path. Its value is joined to each file name by
        // plain concatenation, so it must carry its own trailing separator: a value of "docs/"
        // with fileName "a.pdf" yields "docs/a.pdf".
        if (StringUtils.isNotEmpty(fileEnvPath)) {
            realPath = env.getProperty(fileEnvPath);
            if (null == realPath) {
                throw new ZTBusinessException("下载配置未配置：" + fileEnvPath);
            }
        }

        if (StringUtils.isEmpty(fileName)) {
            throw new ZTBusinessException("下载文件名未传：fileName");
        }
        // Names are split on commas. A plain name gives an array of length 1 and takes the
        // single-file branch below.
        String[] fileNameArray = fileName.split(",");
        for (String name : fileNameArray) {
            // Every name is checked before any backend call. "a/../../b" normalizes to "../b" and
            // is rejected, while "a/../b" normalizes to "b" and passes.
            if (Paths.get(name).isAbsolute() || Paths.get(name).normalize().startsWith("..")) {
                throw new ZTBusinessException("下载文件名非法：" + name);
            }
        }
        //如果是多个文件，打包处理
        if (fileNameArray.length > 1) {
            OutputStream res = null;
            ZipOutputStream zos = null;
            File tmpDir = null;
            try {
                // The zip wraps the servlet output stream, so each entry reaches the client as it
                // is written rather than being built in memory.
                res = response.getOutputStream();
                //实例化ZipOutputStream
                zos = new ZipOutputStream(res);
                response.setCharacterEncoding("UTF-8");
                response.setContentType("application/zip");
                // URLEncoder.encode throws on a null newFileName. The catch below turns that into
                // the generic download error.
                response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(newFileName, "UTF-8"));
                // The directory is made canonical so it can be compared with the canonical parent
                // of each copied file.
                tmpDir = Files.createTempDirectory("download").toFile().getCanonicalFile();
                for (String fileNameTmp : fileNameArray) {
                    //把文件放到文件流
                    InputStream inputStream = null;
                    if (StringUtils.equalsIgnoreCase("OSS", toolType)) {
                        inputStream = ossFileClient.downLoadToInputStream(realPath + fileNameTmp);
                    } else if (StringUtils.equalsIgnoreCase("FTP", toolType)) {
                        inputStream = ftpFileClient.downLoadToInputStream(realPath + fileNameTmp);
                    } else if (StringUtils.equalsIgnoreCase("MINIO", toolType)) {
                        inputStream = minioFileClient.downloadFileInputStream(realPath + fileNameTmp);
                    } else {
                        throw new ZTBusinessException("toolType未知类型，下载异常");
                    }
                    // Only the last path component is kept, so "dir/a.txt" is copied as "a.txt".
                    // Two names with the same last component overwrite the same temp file and give
                    // a duplicate zip entry name, which ZipOutputStream rejects with an exception.
                    File file = new File(tmpDir, new File(fileNameTmp).getName()).getCanonicalFile();
                    // The input stream is closed by hand here because the try-with-resources that
                    // would close it has not been reached yet.
                    if (!tmpDir.equals(file.getParentFile())) {
                        inputStream.close();
                        throw new ZTBusinessException("下载文件异常");
                    }
                    byte[] bytes = new byte[1024];

                    // The backend stream and the temp file are both closed before doCompress
                    // reopens the file for reading.
                    try (InputStream in = inputStream; FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                        int index = 0;
                        while ((index = in.read(bytes)) != -1) {
                            fileOutputStream.write(bytes, 0, index);
                            fileOutputStream.flush();
                        }
                    }
                    // Each file is fully written to disk before it is added as a zip entry, and
                    // the response is flushed after every entry.
                    doCompress(file, zos);
                    //调用flushBuffer()方法,把rseponse的缓存的数据写到客户端.
                    response.flushBuffer();
                }
            } catch (Exception e) {
                // Every failure, including an unknown toolType, is replaced by one generic
                // download error.
                e.printStackTrace();
                log.error("下载文件异常");
                throw new ZTBusinessException("下载文件异常");
            } finally {
                try {
                    // Closing the zip writes its central directory and also closes the response
                    // stream beneath it.
                    if (zos != null) {
                        zos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The temporary directory and all copies are removed whether zipping succeeded or
                // failed.
                FileSystemUtils.deleteRecursively(tmpDir);
            }
        } else {
            // A single file is piped from the backend straight to the response, with no temp copy.
            InputStream inputStream = null;
            try {
                if (StringUtils.equalsIgnoreCase("OSS", toolType)) {
                    inputStream = ossFileClient.downLoadToInputStream(realPath + fileName);
                } else if (StringUtils.equalsIgnoreCase("FTP", toolType)) {
                    inputStream = ftpFileClient.downLoadToInputStream(realPath + fileName);
                } else if (StringUtils.equalsIgnoreCase("MINIO", toolType)) {
                    inputStream = minioFileClient.downloadFileInputStream(realPath + fileName);
                } else {
                    throw new ZTBusinessException("toolType未知类型，下载异常");
                }
                // Headers are set only after the backend stream opens, so a missing file fails
                // before any download headers are sent.
                response.setCharacterEncoding("UTF-8");
                response.setContentType("multipart/form-data;charset=utf-8");
                response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(newFileName, "UTF-8"));

                byte[] buffer = new byte[1024];
                int bytesRead = 0;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    response.getOutputStream().write(buffer, 0, bytesRead);
                }
                // Each getOutputStream call returns the response's one stream, so this flushes and
                // closes the stream written above.
                if (response.getOutputStream() != null) {
                    response.getOutputStream().flush();
                    response.getOutputStream().close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                log.error("下载文件异常");
                // As in the zip branch, every failure becomes one generic message, here hinting
                // that the file may not exist.
                throw new ZTBusinessException("下载异常,请检查文件是否存在");
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        log.info("下载结束...");
    }

    /**
     * @param request 1。toolType:指定上传工具类型,非必填，走默认配置
     *                2. fileEnvPath:指定上传路径枚举，非必填，走默认配置
     *                3. needNewFileName:是否需要新名字
     * @return 1。[{newFileName},{fileName},{fileEnvPath},{toolType}]
     */
    @RequestMapping("/uploadFile")
    @BusiResponseBody
    public FileUploadRspBO uploadFile(HttpServletRequest request, @RequestParam(value = "files",
            required = false) MultipartFile[] files) {
        log.info("上传开始....");
        // The list stays null until validation passes, so a request that fails early returns no
        // data.
        List<Map<String, String>> uploadFiles = null;
        FileUploadRspBO rsp = new FileUploadRspBO();
        try {

            String toolType = request.getParameter("toolType");
            String fileEnvPath = request.getParameter("fileEnvPath");
            //为NEED则代表需要生成新文件名
            String needNewFileName = request.getParameter("needNewFileName");
            //判空，设置为默认方式
            if (StringUtils.isEmpty(toolType)) {
                toolType = env.getProperty("defaultToolType");
                if (StringUtils.isEmpty(toolType)) {
                    throw new ZTBusinessException("toolType未配置：defaultToolType");
                }
                log.info("走默认工具类型配置：" + toolType);
            }
            log.debug("上传方式：" + toolType);

            //如果路径为空，使用空路径
            String fileRealPath = "";
            // Only a property that is absent makes this fail. Without fileEnvPath, files are
            // stored under an empty base path.
            if (StringUtils.isNotEmpty(fileEnvPath)) {
                //查询文件存放路径
                fileRealPath = env.getProperty(fileEnvPath);
                if (null == fileRealPath) {
                    throw new ZTBusinessException("下载配置未配置：" + fileEnvPath);
                }
            }
            log.debug("上传路径：" + fileRealPath);

            // Catches both a missing files part and an empty array.
            if (ArrayUtils.isEmpty(files)) {
                throw new ZTBusinessException("上传文件未传：files");
            }
            uploadFiles = new ArrayList<>();

            //循环文件集合，获取每一个文件
            for (MultipartFile file : files) {
                //判断是否自动生成新文件名
                String fileName = file.getOriginalFilename();
                String newFileName = fileName;
                if (StringUtils.equalsIgnoreCase("NEED", needNewFileName)) {
                    // The extension is taken from the last dot onward: "report.final.pdf" becomes
                    // a random UUID plus ".pdf". A name without a dot gets no extension.
                    newFileName = UUID.randomUUID() + (fileName.contains(".")
                            ? fileName.substring(fileName.lastIndexOf("."), fileName.length()) : "");
                }
                // The check applies to the name actually stored. When NEED is set, the UUID-based
                // name always passes.
                if (Paths.get(newFileName).isAbsolute() || Paths.get(newFileName).normalize().startsWith("..")) {
                    throw new ZTBusinessException("上传文件名非法：" + newFileName);
                }
                // 获取文件输入流
                InputStream inputStream = null;
                try {
                    inputStream = file.getInputStream();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new ZTBusinessException("上传文件读取异常：" + fileName);
                }

                //oss上传
                if (StringUtils.equalsIgnoreCase("OSS", toolType)) {
                    log.info("oss上传开始...");
                    // Unlike download, the base path and the name are passed to the backend
                    // separately, not concatenated.
                    ossFileClient.uploadFileByInputStream(fileRealPath, newFileName, inputStream);
                    log.info("oss上传结束...");
                }
                //ftp上传
                else if (StringUtils.equalsIgnoreCase("FTP", toolType)) {
                    log.info("ftp上传开始...");
                    ftpFileClient.uploadFileByInputStream(fileRealPath, newFileName, inputStream);
                    log.info("ftp上传结束...");
                }
                //minio上传
                else if (StringUtils.equalsIgnoreCase("MINIO", toolType)) {
                    log.info("minio上传开始...");
                    minioFileClient.upLoadFileWithNewFileName(fileRealPath, newFileName, inputStream);

                    log.info("minio上传结束...");
                } else {
                    throw new ZTBusinessException("toolType未知类型，上传异常");
                }
                // fileEnvPath is recorded as the property key the caller sent, not the resolved
                // path, so the map's values can be passed back to the download endpoint.
                Map<String, String> map = new HashMap<>();
                map.put("fileName", fileName);
                map.put("newFileName", newFileName);
                map.put("fileEnvPath", fileEnvPath);
                map.put("toolType", toolType);
                uploadFiles.add(map);
            }
            // Data is set only after every file is stored. A failure partway through leaves
            // earlier files in storage but returns no list.
            rsp.setData(uploadFiles);
        } catch (ZTBusinessException e) {
            e.printStackTrace();
            log.error("上传失败" + e);
            rsp.setCode("1");
            rsp.setMessage(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            log.error("上传失败" + e);
            rsp.setCode("1");
            rsp.setMessage("失败");
        }

        log.debug("rsp:" + rsp);
        log.info("上传结束....");
        return rsp;
    }

    /**
     * 多文件打包下载
     */
    public void doCompress(File file, ZipOutputStream out) {
        if (file.exists()) {
            byte[] buffer = new byte[1024];
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                out.putNextEntry(new ZipEntry(file.getName()));
                int len = 0;
                // 读取文件的内容,打包到zip文件
                while ((len = fis.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
            } catch (Exception e) {
                e.printStackTrace();
                log.error("下载打包异常");
                // The error propagates to downloadFile, whose catch turns it into its own generic
                // download error.
                throw new ZTBusinessException("下载打包异常");
            } finally {
                // Flush and closeEntry run in finally so the zip is left ready for the next entry.
                // Each close sits in its own try so one failure does not skip the rest.
                try {
                    if (null != out) out.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (null != out) out.closeEntry();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (null != fis) fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
