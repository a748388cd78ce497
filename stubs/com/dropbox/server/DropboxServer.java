/*
 * Stand-in for Dropbox's API servers, which no run or test here may reach: an HttpRequestor that
 * the Dropbox SDK is handed instead of its standard one. It answers the SDK's upload call (the
 * content host's /2/files/upload, the path in the Dropbox-API-Arg header) by storing the bytes at
 * that path under a local folder and answering with the stored file's metadata. It knows the one
 * access token it issued: a call without "Authorization: Bearer <that token>" is refused (401),
 * any other call gets 400.
 */
package com.dropbox.server;

import com.dropbox.core.http.HttpRequestor;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DropboxServer extends HttpRequestor {
    private static final String UPLOAD = "https://content.dropboxapi.com/2/files/upload";

    private final File folder;
    private final String accessToken;

    /** A server that keeps the app folder's files in folder and accepts accessToken. */
    public DropboxServer(File folder, String accessToken) {
        this.folder = folder;
        this.accessToken = accessToken;
    }

    @Override
    public Response doGet(String url, Iterable<Header> headers) {
        return response(400, "Error in call to API function: unknown call");
    }

    @Override
    public Uploader startPost(final String url, final Iterable<Header> headers) {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        return new Uploader() {
            public OutputStream getBody() {
                return body;
            }

            // Nothing is sent before finish, which alone answers from the body buffered in memory.
            public void close() {
            }

            public void abort() {
            }

            public Response finish() throws IOException {
                return answer(url, headers, body.toByteArray());
            }
        };
    }

    @Override
    public Uploader startPut(String url, Iterable<Header> headers) {
        return startPost(url, headers);
    }

    private Response answer(String url, Iterable<Header> headers, byte[] bytes) throws IOException {
        String authorization = null;
        String arg = null;
        for (Header header : headers) {
            if (header.getKey().equalsIgnoreCase("Authorization")) {
                authorization = header.getValue();
            } else if (header.getKey().equalsIgnoreCase("Dropbox-API-Arg")) {
                arg = header.getValue();
            }
        }
        if (!("Bearer " + accessToken).equals(authorization)) {
            return response(401, "{\"error_summary\": \"invalid_access_token/\","
                    + " \"error\": {\".tag\": \"invalid_access_token\"}}");
        }
        String path = arg == null ? null : path(arg);
        if (!url.equals(UPLOAD) || path == null || !path.startsWith("/")) {
            return response(400, "Error in call to API function \"files/upload\": bad path");
        }
        // The call's mode is ignored and an existing file is overwritten, where Dropbox's default
        // add mode reports a conflict.
        File file = new File(folder, path.substring(1));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
        return response(200, metadata(file, path, bytes));
    }

    /** The "path" field of the call's JSON argument. */
    private static String path(String arg) throws IOException {
        JsonParser parser = new JsonFactory().createParser(arg);
        while (parser.nextToken() != null) {
            if (parser.getCurrentToken() == JsonToken.FIELD_NAME && parser.getCurrentName().equals("path")
                    && parser.nextToken() == JsonToken.VALUE_STRING) {
                return parser.getText();
            }
        }
        return null;
    }

    /** The stored file's metadata as the upload call answers it. */
    private static String metadata(File file, String path, byte[] stored) throws IOException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String modified = format.format(new Date(file.lastModified()));
        StringWriter json = new StringWriter();
        JsonGenerator out = new JsonFactory().createGenerator(json);
        out.writeStartObject();
        out.writeStringField("name", file.getName());
        out.writeStringField("id", "id:" + sha256(path.toLowerCase(Locale.US).getBytes("UTF-8")).substring(0, 22));
        // Both times come from the stored file, and a client_modified in the call's argument is
        // not used.
        out.writeStringField("client_modified", modified);
        out.writeStringField("server_modified", modified);
        out.writeStringField("rev", sha256(stored).substring(0, 16));
        out.writeNumberField("size", file.length());
        out.writeStringField("path_lower", path.toLowerCase(Locale.US));
        out.writeStringField("path_display", path);
        out.writeEndObject();
        out.close();
        return json.toString();
    }

    private static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Response response(int status, String body) {
        try {
            return new Response(status, new ByteArrayInputStream(body.getBytes("UTF-8")),
                    Collections.<String, List<String>>emptyMap());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
