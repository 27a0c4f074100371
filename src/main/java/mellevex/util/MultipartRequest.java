/*
 * Collects form fields into one insertion-ordered map. Ordinary request parameters go in first.
 * For a multipart body, each plain part then overwrites its field by name, and each file part is
 * copied into uploadDir and stored as the saved file's path.
 */
package mellevex.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

/**
 * The fields of a posted form, multipart or plain. An uploaded file is saved in the upload folder
 * and its field's value is the saved file's path.
 */
public class MultipartRequest {
  Map<String, String> m_params = new LinkedHashMap<String, String>();

  public MultipartRequest(HttpServletRequest request, String uploadDir) throws IOException, ServletException {
    for (String name : Collections.list(request.getParameterNames())) {
      // Only the first value of a repeated parameter is kept.
      m_params.put(name, request.getParameter(name));
    }
    if (request.getContentType() == null || !request.getContentType().startsWith("multipart/")) return;
    for (Part part : request.getParts()) {
      try (InputStream in = part.getInputStream()) {
        // A null submitted file name marks a plain field; an empty one is a file input left blank
        // and is skipped, keeping any earlier value.
        if (part.getSubmittedFileName() == null) {
          m_params.put(part.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } else if (!part.getSubmittedFileName().isEmpty()) {
          // createTempFile picks a unique name in uploadDir ending in "_" plus the upload's base
          // name, so two uploads of report.pdf don't collide.
          File saved = File.createTempFile("upload", "_" + new File(part.getSubmittedFileName()).getName(), new File(uploadDir));
          Files.copy(in, saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
          m_params.put(part.getName(), saved.getPath());
        }
      }
    }
  }

  public String getParameter(String name) {
    return m_params.get(name);
  }

  public Enumeration<String> getParameterNames() {
    return Collections.enumeration(m_params.keySet());
  }
}
