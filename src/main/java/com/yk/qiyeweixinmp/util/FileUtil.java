/*
 * Saves uploads under random names in strParent/upload and reports each file's original name and
 * URL path. Separately, keeps messages as UTF-8 files under a relative messages folder:
 * writeToFile swaps in new content and returns the old, and readFile returns the content and
 * deletes the file on request. Relative paths resolve against the process's working directory.
 */
package com.yk.qiyeweixinmp.util;

import com.yk.qiyeweixinmp.bean.AttaBean;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

public class FileUtil {
    /** URL path (and folder under strParent) of the stored uploads. */
    public static final String UPLOAD = "/upload/";
    /** Folder of the messages kept between a request and WeChat's callback. */
    private static final Path MESSAGES = Paths.get("messages");

    public static List<AttaBean> saveFile(MultipartFile[] files, String strParent) {
        List<AttaBean> attaBeans = new ArrayList<>();
        // A null array returns an empty list without touching the disk, while an empty array still
        // creates the folder.
        if (files == null) {
            return attaBeans;
        }
        try {
            // For example, strParent "files" gives the folder files/upload; createDirectories does
            // nothing when it already exists.
            Path folder = Files.createDirectories(Paths.get(strParent, UPLOAD));
            for (MultipartFile file : files) {
                String ext = StringUtils.getFilenameExtension(file.getOriginalFilename());
                // The UUID keeps uploads that share a name apart: "a.png" is stored as <uuid>.png,
                // and a name with no dot as the bare UUID.
                String stored = UUID.randomUUID() + (ext == null ? "" : "." + ext);
                file.transferTo(folder.resolve(stored).toAbsolutePath());
                AttaBean attaBean = new AttaBean();
                attaBean.setName(file.getOriginalFilename());
                attaBean.setPath(UPLOAD + stored);
                attaBeans.add(attaBean);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return attaBeans;
    }

    /**
     * Stores content under name and returns what was stored there before ("" if nothing).
     */
    public static StringBuffer writeToFile(String name, String content) {
        try {
            Path file = Files.createDirectories(MESSAGES).resolve(name);
            // Writing "b" over "a" stores "b" and returns "a"; the first write under a name
            // returns "".
            StringBuffer before = new StringBuffer(Files.exists(file) ? Files.readString(file) : "");
            Files.writeString(file, content, StandardCharsets.UTF_8);
            return before;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Returns what is stored under name; with remove, the message is answered and is dropped.
     */
    public static StringBuffer readFile(String name, boolean remove) throws IOException {
        // This method creates no folder, so a name never written throws NoSuchFileException, which
        // the caller must handle.
        Path file = MESSAGES.resolve(name);
        StringBuffer content = new StringBuffer(Files.readString(file));
        if (remove) {
            // The delete comes only after a successful read, so a failed read keeps the message.
            Files.delete(file);
        }
        return content;
    }
}
