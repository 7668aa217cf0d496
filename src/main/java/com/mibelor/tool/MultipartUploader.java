/*
 * Sends optional text fields and files to a URL as one multipart/form-data POST over
 * HttpURLConnection and reduces the reply to an UploadResult. The body holds the field parts from
 * buildFormFields, then one "uploadfile" part per file, then the closing boundary. The result
 * succeeds only when the server answers HTTP 200 with a body equal to "ok", ignoring case. I/O
 * errors reach the caller, and the connection is disconnected on every path.
 */
package com.mibelor.tool;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * 用HttpURLConnection上传文件
 */
public class MultipartUploader {
    /**
     * 分界符，用来分隔多个数据边界
     */
    private static final String boundary = UUID.randomUUID().toString();

    /**
     * status is 1 on success and 0 otherwise; message is set only for a 200 reply whose body is
     * not "ok".
     */
    static class UploadResult {
        int status;
        String message;

        public UploadResult() {}
    }

    /**
     * 上传文件到服务器并返回结果
     *
     * @param requestURL 上传文件的服务器路径
     * @param params     需要上传的参数键值对，可为null
     * @param upFiles    需要上传的文件
     * @return 上传结果
     */
    public static UploadResult upload(String requestURL, Map<String, String> params, Map<String, File> upFiles) throws IOException {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(requestURL);
            conn = (HttpURLConnection) url.openConnection();
            // 允许输入输出流
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Connecting and reading each time out after 8 seconds, and the timeout comes back as
            // an IOException.
            conn.setReadTimeout(8000);
            conn.setConnectTimeout(8000);
            // 使用POST方法
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            // The same boundary, created once per process, separates parts in every request.
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            // Writes nothing when params is null or empty, so the body then starts directly with
            // the first file part.
            dos.write(buildFormFields(params).getBytes("UTF-8"));
            dos.flush();

            StringBuilder builder = new StringBuilder();
            // 发送文件数据
            for (Map.Entry<String, File> fileEntry : upFiles.entrySet()) {
                // Clears the builder, which is reused for each file's part header.
                builder.setLength(0);
                builder.append("--").append(boundary).append("\r\n");
                // name是post中传参的键 filename是文件的名称
                String filename = fileEntry.getKey();
                // Every file goes under the field name "uploadfile"; the map key is inserted as
                // the filename without escaping.
                builder.append("Content-Disposition: form-data; name=\"uploadfile\"; filename=\"" + filename + "\"\r\n");
                builder.append("\r\n");
                dos.write(builder.toString().getBytes("UTF-8"));
                dos.flush();
                InputStream is = new FileInputStream(fileEntry.getValue());
                byte[] buffer = new byte[4096];
                int length;
                // Copies the file in 4 KB chunks; the input stream is closed even on an exception.
                try {
                    while ((length = is.read(buffer)) != -1) {
                        dos.write(buffer, 0, length);
                    }
                } finally {
                    is.close();
                }
                // Ends the file's part before the next boundary line.
                dos.writeBytes("\r\n");
            }
            // 请求结束标志
            String end = "--" + boundary + "--\r\n";
            // The trailing "--" after the boundary marks the last part.
            dos.writeBytes(end);
            dos.flush();
            // The body must be complete before getResponseCode sends the request and waits for the
            // reply.
            dos.close();

            int status = conn.getResponseCode();
            UploadResult result = new UploadResult();
            if (status == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                // Decodes with the default charset; readLine drops line breaks, so a reply of
                // "ok\n" joins to "ok".
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder buffer = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                String success = buffer.toString();
                if ("ok".equalsIgnoreCase(success)) {
                    result.status = 1;
                } else {
                    result.status = 0;
                    result.message = success;
                }
            } else {
                // 上传失败
                result.status = 0;
            }
            // A non-200 status yields status 0 with a null message.
            return result;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * A map {"a": "1"} yields "--<boundary>", a Content-Disposition line with name="a", the
     * text/plain and 8bit header lines, a blank line, then "1", every line ended by CRLF.
     */
    private static String buildFormFields(Map<String, String> params) {
        if (params == null || params.size() == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.append("--").append(boundary).append("\r\n");
            builder.append("Content-Disposition: form-data; name=\"" + param.getKey() + "\"\r\n");
            builder.append("Content-Type: text/plain; charset=utf-8\r\n");
            builder.append("Content-Transfer-Encoding: 8bit\r\n");
            builder.append("\r\n");
            builder.append(param.getValue());
            builder.append("\r\n");
        }
        return builder.toString();
    }

}
