/*
 * Starts a JDK HttpServer on a loopback port for each test, points the zads.server property at it
 * and checks what ApiManager sends there for each method code. The record handler stores the
 * method, path, raw query, headers and body of the latest exchange, and answers with whatever
 * status and answer hold at that moment. Tests reassign status and answer between calls to steer
 * later responses. startServer also resets the UserProfileManager session and the app label, so
 * each header check starts from known values, and stopServer restores the earlier property.
 */
package com.ralravel.zaloads.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.ralravel.zaloads.app.AppController;
import com.ralravel.zaloads.userprofile.UserProfileManager;
import com.ralravel.zaloads.util.StorageUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Real HTTP on loopback: what ApiManager puts on the wire for each method code, the session it
 * sends, and the zads.server setting that points the app's URLs at this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiManagerTest {
    /**
     * Bound to port 0 so the system picks a free port; that port is then written into zads.server.
     */
    private HttpServer server;
    /**
     * Value of zads.server before the test, put back in stopServer (or cleared if there was none)
     * so other tests in the same JVM keep their setting.
     */
    private String previousServer;

    /**
     * Written by record on the server's handler thread and read by the test thread, hence
     * volatile; each holds only the latest request.
     */
    private volatile String method;
    private volatile String path;
    private volatile String query;
    private volatile String contentType;
    private volatile byte[] body;
    private volatile com.sun.net.httpserver.Headers headers;
    /**
     * Status and body of the next response; a test can switch them, e.g. to 500 with a -500 code
     * body, to see how a failure comes back.
     */
    private volatile int status = 200;
    private volatile byte[] answer = "{\"code\":0}".getBytes(StandardCharsets.UTF_8);

    @Before
    public void startServer() throws Exception {
        // Backlog 0 asks for the system default queue length.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A single context at the root catches every path, so requests meant for any host arrive
        // here with their paths intact.
        server.createContext("/", this::record);
        server.start();
        previousServer = System.getProperty("zads.server");
        // The requests below name unrelated hosts (api.adnetwork.example, places.example,
        // cdn.example), yet the assertions expect them here with path and query kept.
        System.setProperty("zads.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");

        // logout first drops any session left by another test; the fixed token, secret and label
        // are what the header assertions compare against.
        UserProfileManager.getInstance().logout();
        UserProfileManager.getInstance().saveAccessToken("42");
        UserProfileManager.getInstance().saveSessionSecret("s3cret");
        AppController.appLabel = "label7";
    }

    @After
    public void stopServer() {
        // stop(0) closes at once without waiting for open exchanges.
        server.stop(0);
        if (previousServer == null) {
            System.clearProperty("zads.server");
        } else {
            System.setProperty("zads.server", previousServer);
        }
        UserProfileManager.getInstance().logout();
        AppController.appLabel = "";
    }

    /**
     * The body is read fully before replying, and the reply length is taken from answer, so answer
     * must be set before the request is made.
     */
    private void record(HttpExchange exchange) {
        try {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = exchange.getRequestURI().getRawQuery();
            headers = exchange.getRequestHeaders();
            contentType = headers.getFirst("Content-Type");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            body = out.toByteArray();
            exchange.sendResponseHeaders(status, answer.length);
            OutputStream stream = exchange.getResponseBody();
            stream.write(answer);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    /**
     * A non-ASCII name with spaces and an ampersand tests UTF-8 form encoding: â becomes %C3%A2, è
     * %C3%A8, each space + and & %26.
     */
    private static Bundle params() {
        Bundle params = new Bundle();
        params.putString("name", "Xuân Hè & co");
        params.putInt("type", 3);
        return params;
    }

    @Test
    public void postSendsAFormBodyWithTheSessionToTheRewrittenHost() throws Exception {
        // Method code 1 is expected to give a POST with a form body; the path and the v=2 query
        // survive the host rewrite.
        String result = ApiManager.getInstance().request("https://api.adnetwork.example/zaapi/campaign/list?v=2", params(), 1);

        assertEquals("{\"code\":0}", result);
        assertEquals("POST", method);
        assertEquals("/zaapi/campaign/list", path);
        assertEquals("v=2", query);
        assertTrue(contentType.startsWith("application/x-www-form-urlencoded"));
        String form = new String(body, StandardCharsets.UTF_8);
        assertTrue(form, form.contains("name=Xu%C3%A2n+H%C3%A8+%26+co"));
        assertTrue(form, form.contains("type=3"));
        // Session headers: at carries the access token, oa the session secret, sig the MD5 of the
        // secret and tk the app label.
        assertEquals("42", headers.getFirst("at"));
        assertEquals("s3cret", headers.getFirst("oa"));
        assertEquals(StorageUtils.md5("s3cret"), headers.getFirst("sig"));
        assertEquals("label7", headers.getFirst("tk"));
    }

    @Test
    public void getSendsTheParamsAsQueryAndForcedRequestsGoWithoutSession() throws Exception {
        // Method code 2 with the forced flag set is expected to send a GET, append the params
        // after the existing key=k query, send no body and leave out the at and oa headers.
        ApiManager.getInstance().requestForced("https://places.example/maps/api/place?key=k", params(), 2, true);

        assertEquals("GET", method);
        assertEquals("/maps/api/place", path);
        assertTrue(query, query.startsWith("key=k&"));
        assertTrue(query, query.contains("type=3"));
        assertTrue(query, query.contains("name=Xu%C3%A2n+H%C3%A8+%26+co"));
        assertEquals(0, body.length);
        assertNull(headers.getFirst("at"));
        assertNull(headers.getFirst("oa"));

        // A 500 reply's body is expected back as the result, and a plain request() with code 2
        // carries the session headers again.
        status = 500;
        answer = "{\"code\":-500}".getBytes(StandardCharsets.UTF_8);
        assertEquals("{\"code\":-500}", ApiManager.getInstance().request("https://api.adnetwork.example/zaapi/x", null, 2));
        assertEquals("42", headers.getFirst("at"));
    }

    @Test
    public void uploadPostsTheFileAsMultipartAndDownloadKeepsNothingOnFailure() throws Exception {
        File dir = Files.createTempDirectory("zads").toFile();
        File image = new File(dir, "cover.png");
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 0, 13, 10, (byte) 0xff};
        FileOutputStream out = new FileOutputStream(image);
        out.write(bytes);
        out.close();

        ApiManager.getInstance().uploadImage(image.getPath(), "https://upload.example/zaapi/upload/image");

        assertEquals("POST", method);
        assertEquals("/zaapi/upload/image", path);
        // The boundary is whatever follows boundary= in Content-Type; ISO-8859-1 maps each byte to
        // one char, so the file bytes round-trip exactly through the String.
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
        String sent = new String(body, StandardCharsets.ISO_8859_1);
        assertTrue(sent, sent.startsWith("--" + boundary + "\r\n"));
        assertTrue(sent, sent.contains("name=\"file\"; filename=\"cover.png\""));
        // The file content runs from the blank line after the part headers to the closing
        // boundary.
        int start = sent.indexOf("\r\n\r\n") + 4;
        int end = sent.indexOf("\r\n--" + boundary + "--");
        assertArrayEquals(bytes, sent.substring(start, end).getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("42", headers.getFirst("at"));

        // Serving the same bytes for the download lets the saved file be compared byte for byte.
        answer = bytes;
        // The dl folder does not exist yet, so a passing download has to create parent folders.
        File saved = new File(dir, "dl/a.png");
        ApiManager.getInstance().downloadFile("http://cdn.example/files/a.png", saved.getPath());
        assertEquals("/files/a.png", path);
        assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));

        // After a 404 the download is expected to leave no file behind, not even an empty one.
        status = 404;
        File missing = new File(dir, "dl/b.png");
        ApiManager.getInstance().downloadFile("http://cdn.example/files/b.png", missing.getPath());
        assertFalse(missing.exists());
    }
}
