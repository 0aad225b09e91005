/*
 * Accepts multipart file uploads in two ways. uploadFiles stores the files through
 * FileUtil.saveFile with the strParent setting, which defaults to yes. uploadFiles1 instead copies
 * each file into a new multipart request, posts it to the backend's FileUpload endpoint and
 * returns the items list from the reply.
 */
package com.yk.qiyeweixinmp.controller;

import com.yk.qiyeweixinmp.bean.ResultFileBean;
import com.yk.qiyeweixinmp.util.FileUtil;

import java.io.IOException;
import java.util.Collections;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping(value = "/files")
public class FilesController {
    private static final Logger log = LoggerFactory.getLogger(FilesController.class);
    @Resource
    private RestTemplate restTemplate;
    @Value("${system.strParent:yes}")
    private String strParent;
    @Value("${qywx.serverUrl}")
    private String serverUrl;

    @PostMapping("/uploadFiles")
    public Object uploadFiles(@RequestParam(value = "files", required = false) MultipartFile[] files) {
        return FileUtil.saveFile(files, strParent);
    }

    @PostMapping("/uploadFiles1")
    public Object uploadFiles1(@RequestParam(value = "files", required = false) MultipartFile[] files) throws IOException {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        MultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
        // A missing files parameter yields an empty list without contacting the backend; an empty
        // array still sends a request with no parts.
        if (files == null) {
            return Collections.emptyList();
        }

        for (MultipartFile file : files) {
            // getBytes reads the whole file into memory. The subclass supplies the original
            // filename because a plain ByteArrayResource reports none, and Spring's form converter
            // writes a part as a file only when a filename is present.
            ByteArrayResource byteArrayResource = new ByteArrayResource(file.getBytes()) {
                @Override
                public String getFilename() {
                    return file.getOriginalFilename();
                }
            };
            // Each part's name is f followed by the file object's hash code; for example, a hash
            // of 12345 gives the part name f12345.
            map.add("f" + file.hashCode(), byteArrayResource);
        }
        // The same serverUrl pattern is filled with the upload endpoint name.
        String url = String.format(serverUrl, "FileUpload.ihtm");
        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(map, headers);
        ResultFileBean resultFileBean = restTemplate.postForObject(url, requestEntity, ResultFileBean.class);
        return resultFileBean.getData().getItems();
    }
}
