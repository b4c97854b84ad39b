package oracle.retail.xenvironment.fileserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the file server through {@link FileServer#main(String[])} and sends
 * it real HTTPS requests, one test a job.
 */
class FileServerTest {
    /**
     * A static TempDir is shared by all tests and set before BeforeAll runs; the tests share one
     * wwwroot, so each uses its own file names.
     */
    @TempDir
    static Path _dir;
    private static Path _wwwRoot;
    private static int _port;
    private static HttpClient _client;

    /**
     * Makes a self-signed keystore, trusts it and starts the server on a free port.
     *
     * @throws Exception if the server can't be started
     */
    @BeforeAll
    static void startServer()
            throws Exception {
        String keyStore = _dir.resolve("test.p12").toString();
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "test", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
                "-keystore", keyStore, "-storepass", "changeit").inheritIO().start();
        // A failing keytool stops the setup here, not later at the TLS handshake.
        assertEquals(0, process.waitFor());
        // These must be set before FileServer.main and HttpClient.newHttpClient, which both use
        // the default SSL context; the self-signed store serves as key and trust store.
        System.setProperty("javax.net.ssl.keyStore", keyStore);
        System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStore", keyStore);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        _wwwRoot = Files.createDirectory(_dir.resolve("www"));
        // Port 0 asks the system for a free port; the socket is closed so the server can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            _port = socket.getLocalPort();
        }
        FileServer.main(new String[] {_wwwRoot.toString(), String.valueOf(_port)});
        _client = HttpClient.newHttpClient();
    }

    /**
     * Sends a request to the server.
     *
     * @param method the HTTP verb
     * @param path the raw request path
     * @param body the request body, or null for none
     * @return the response
     * @throws Exception if the request fails
     */
    private static HttpResponse<String> send(String method, String path, String body)
            throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("https://localhost:" + _port + path))
                .timeout(Duration.ofSeconds(10))
                .method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body)).build();
        return _client.send(request, BodyHandlers.ofString());
    }

    /** GET a file: 200 with its bytes. */
    @Test
    void getFileReturnsItsBytes()
            throws Exception {
        Files.writeString(_wwwRoot.resolve("get.txt"), "file body");
        HttpResponse<String> response = send("GET", "/get.txt", null);
        assertEquals(200, response.statusCode());
        assertEquals("file body", response.body());
    }

    /** GET a folder: 200 with an XML listing of its files and subfolders. */
    @Test
    void getFolderReturnsListing()
            throws Exception {
        Path folder = Files.createDirectories(_wwwRoot.resolve("list/sub"));
        Files.writeString(folder.resolveSibling("a.txt"), "12345");
        HttpResponse<String> response = send("GET", "/list/", null);
        assertEquals(200, response.statusCode());
        assertEquals("text/xml", response.headers().firstValue("content-type").orElse(""));
        String xml = response.body();
        // The expected links carry this machine's host name and the port, not the localhost the
        // request went to.
        String link = "https://" + InetAddress.getLocalHost().getHostName() + ":" + _port + "/list/";
        // Pieces minus one counts the item tags: one for a.txt, one for sub.
        assertEquals(2, xml.split("<item>", -1).length - 1);
        assertTrue(xml.contains("<title>Directory Listing</title>"));
        // The 12-space indent is formatted output at item depth: rss, channel and item each add 4;
        // any formatting change breaks these checks.
        assertTrue(xml.contains("<title>a.txt</title>\n            <link>" + link + "a.txt</link>\n"
                + "            <length>5</length>\n            <directory>false</directory>"), xml);
        assertTrue(xml.contains("<title>sub</title>\n            <link>" + link + "sub</link>"), xml);
        assertTrue(xml.contains("<directory>true</directory>"), xml);
    }

    /** HEAD: 200 with no body. */
    @Test
    void headReturnsNoBody()
            throws Exception {
        HttpResponse<String> response = send("HEAD", "/", null);
        assertEquals(200, response.statusCode());
        assertEquals("", response.body());
    }

    /** PUT: 201, and the body is stored, missing folders created. */
    @Test
    void putStoresBodyInNewFolders()
            throws Exception {
        // The folders put and new don't exist before this request.
        assertEquals(201, send("PUT", "/put/new/up.txt", "uploaded").statusCode());
        assertEquals("uploaded", Files.readString(_wwwRoot.resolve("put/new/up.txt")));
    }

    /** DELETE: 201, and the file is gone. */
    @Test
    void deleteRemovesFile()
            throws Exception {
        Path file = Files.writeString(_wwwRoot.resolve("delete.txt"), "gone");
        assertEquals(201, send("DELETE", "/delete.txt", null).statusCode());
        assertFalse(Files.exists(file));
    }

    /** A path outside the wwwroot, missing files, a full folder and an unknown verb. */
    @Test
    void errorPaths()
            throws Exception {
        Files.writeString(_dir.resolve("secret.txt"), "secret");
        // %2e%2e is an encoded .., so the path climbs out of the wwwroot to secret.txt beside it,
        // and must get 403.
        HttpResponse<String> response = send("GET", "/%2e%2e/secret.txt", null);
        assertEquals(403, response.statusCode());
        assertEquals("403/Forbidden", response.body());
        // the connection stays usable after a 403
        assertEquals(404, send("GET", "/missing.txt", null).statusCode());
        assertEquals(404, send("DELETE", "/missing.txt", null).statusCode());
        Files.writeString(Files.createDirectories(_wwwRoot.resolve("full")).resolve("f.txt"), "f");
        // A folder that still holds a file is not deleted: 500, and the file stays.
        response = send("DELETE", "/full", null);
        assertEquals(500, response.statusCode());
        assertTrue(Files.exists(_wwwRoot.resolve("full/f.txt")));
        // POST is none of the handled verbs, so it gets 500 with the body 500/Unknown.
        response = send("POST", "/full", "x");
        assertEquals(500, response.statusCode());
        assertEquals("500/Unknown", response.body());
    }
}
