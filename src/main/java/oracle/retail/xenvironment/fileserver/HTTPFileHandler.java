package oracle.retail.xenvironment.fileserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import dtv.util.FileUtils;
import dtv.util.net.InetUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import oracle.retail.xenvironment.atoms.update.rss.Channel;
import oracle.retail.xenvironment.atoms.update.rss.EnvRSS;
import oracle.retail.xenvironment.atoms.update.rss.Item;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Class HTTPFileHandler.
 */
public class HTTPFileHandler implements HttpHandler {
    private static final Logger _logger = LogManager.getLogger();
    private final int _port;
    private final File _wwwRoot;

    /**
     * Instantiates a new HTTP file handler.
     * The HTTP file handler uses the SSL port and the wwwroot
     * directory.
     *
     * @param wwwRoot the directory that will be used as wwwroot
     * @param port the port the webserver is listening on
     */
    public HTTPFileHandler(File wwwRoot, int port) {
        _wwwRoot = wwwRoot;
        _port = port;
    }

    /* (non-Javadoc)
     * @see com.sun.net.httpserver.HttpHandler#handle(com.sun.net.httpserver.HttpExchange)
     */
    @Override
    public void handle(HttpExchange httpExchange)
        throws IOException {
    
        String requestPath = httpExchange.getRequestURI().getPath();
        File requestFile = new File(_wwwRoot, requestPath);
        // Validation runs before anything is logged, read or written, so every verb handler can
        // assume the file lies under the webroot.
        if (!validateFile(requestPath, requestFile)) {
            String body = "403/Forbidden";
            // The error bodies are ASCII, so their character count equals the UTF-8 byte count
            // that sendResponseHeaders expects.
            httpExchange.sendResponseHeaders(403, body.length());
            httpExchange.getResponseBody().write(body.getBytes(StandardCharsets.UTF_8));
            httpExchange.close();
            return;
        }
        _logger.info("Received {} for {} from {}", httpExchange.getRequestMethod(), requestFile.getAbsolutePath(), httpExchange.getRemoteAddress());

        // PUT streams the request body into the file itself. Every other verb drains the body
        // first, before any response is sent.
        if (httpExchange.getRequestMethod().equals("PUT")) {
            doPut(httpExchange, requestFile);
        } else {
            readRequestFully(httpExchange);
            if (httpExchange.getRequestMethod().equals("HEAD")) {
                // A length of -1 tells HttpExchange that no response body follows, which HEAD
                // requires.
                httpExchange.sendResponseHeaders(requestFile.exists() ? 200 : 404, -1L);
            }
            else if (httpExchange.getRequestMethod().equals("GET")) {
                doGet(httpExchange, requestFile);
            }
            else if (httpExchange.getRequestMethod().equals("DELETE")) {
                doDelete(httpExchange, requestFile);
            } else {
                String body = "500/Unknown";
                _logger.error("Encountered unknown verb: {}", httpExchange.getRequestMethod());
                httpExchange.sendResponseHeaders(500, body.length());
                httpExchange.getResponseBody().write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Closing the exchange also closes any response stream that a handler left open.
        httpExchange.close();
    }

    /**
     * Checks if directory listing is allowed for this handler.
     * By default, it is allowed.
     * @return boolean true if allowed, false otherwise
     */
    private boolean allowDirectoryListing() {
        return true;
    }

    /**
     * Deletes the specified file if deletion is allowed.
     * By default, deletion is allowed.
     *
     * @param fileToDelete the file considered for deletion
     * @return boolean true if the file was deleted, false otherwise
     */
    private boolean deleteIfAllowed(File fileToDelete) {
        return fileToDelete.delete();
    }

    /**
     * Perform delete operation.
     *
     * @param httpExchange the HTTP exchange
     * @param fileToDelete the file to delete
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private void doDelete(HttpExchange httpExchange, File fileToDelete)
            throws IOException {
        if (!fileToDelete.exists()) {
            String body = "404/Not Found";
            _logger.error(body + ": " + fileToDelete.getAbsolutePath());
            httpExchange.sendResponseHeaders(404, body.length());
            httpExchange.getResponseBody().write(body.getBytes(StandardCharsets.UTF_8));
        }
        else {
            _logger.info("200: " + fileToDelete.getAbsolutePath());
            if (!deleteIfAllowed(fileToDelete)) {
                String body = "500/Could Not Delete";
                _logger.error(body + ": " + fileToDelete.getAbsolutePath());
                httpExchange.sendResponseHeaders(500, body.length());
                httpExchange.getResponseBody().write(body.getBytes(StandardCharsets.UTF_8));
            } else {
                // A successful delete answers 201 with no body.
                httpExchange.sendResponseHeaders(201, -1L);
            }
        }
    }

    /**
     * Perform get operation.  If the file exists, it will be returned.
     *
     * @param httpExchange the HTTP exchange
     * @param fileToSendToClient the file to send to client
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private void doGet(HttpExchange httpExchange, File fileToSendToClient)
        throws IOException {

        if (!fileToSendToClient.exists()) {
            _logger.error("404/File not found: " + fileToSendToClient.getAbsolutePath());
            String body = "404/Not Found.";
            httpExchange.sendResponseHeaders(404, body.length());
            httpExchange.getResponseBody().write(body.getBytes(StandardCharsets.UTF_8));
        } else if (fileToSendToClient.isDirectory()) {
            doGetDirectory(httpExchange, fileToSendToClient);
        } else {
            _logger.info("200: " + fileToSendToClient.getAbsolutePath());
            httpExchange.getResponseHeaders().add("content-type", "application/octet-stream");
            httpExchange.getResponseHeaders().add("content-length", String.valueOf(fileToSendToClient.length()));
            // The length is fixed before the copy starts. With HttpExchange, a length of 0 means
            // chunked encoding, so an empty file is sent chunked rather than with a zero length.
            httpExchange.sendResponseHeaders(200, fileToSendToClient.length());

            // Closing the buffered stream flushes it into the response body. Without the flush the
            // client would receive fewer bytes than the declared length.
            try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(fileToSendToClient));
                    BufferedOutputStream bos = new BufferedOutputStream(httpExchange.getResponseBody())) {
                IOUtils.copy(bis, bos);
            }
        }

    }

    /**
     * Perform get operation for a directory listing.  If the file
     * is a directory, a listing of the directory will be returned.
     *
     * @param httpExchange the HTTP exchange
     * @param fileToSendToClient the file to send to client
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private void doGetDirectory(HttpExchange httpExchange, File fileToSendToClient)
            throws IOException {
            // allowDirectoryListing always returns true, so directories are always listed.
            if (allowDirectoryListing()) {
                httpExchange.getResponseHeaders().add("content-type", "text/xml");
                try (BufferedOutputStream bos = new BufferedOutputStream(httpExchange.getResponseBody())) {
                    // The XML is built before the headers are sent so the exact UTF-8 byte length
                    // is known. If building fails, no headers are sent from here.
                    String xml = getDirectoryContentListing(fileToSendToClient, ".*", httpExchange.getRequestURI());
                    byte[] xmlBytes = xml.getBytes(StandardCharsets.UTF_8);
                    httpExchange.sendResponseHeaders(200, xmlBytes.length);
                    bos.write(xmlBytes);
                } catch (JAXBException | URISyntaxException e) {
                    _logger.catching(e);
                }
            } else {
                String body = "500/Unsupported";
                _logger.error(body + ": " + fileToSendToClient.getAbsolutePath());
                httpExchange.sendResponseHeaders(500, body.length());
                httpExchange.getResponseBody().write(body.getBytes(StandardCharsets.UTF_8));
            }
    }

    /**
     * Perform put operation.
     *
     * @param httpExchange the HTTP exchange
     * @param file the file
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private void doPut(HttpExchange httpExchange, File file)
            throws IOException {
        // The target file is written under the validated path. Parent handling and overwrite
        // behaviour come from FileUtils.getOutputStream.
        _logger.info("PUT {} -> {}", httpExchange.getRequestURI(), file.getAbsolutePath());
        try {
            try (
                    InputStream bis = new BufferedInputStream(httpExchange.getRequestBody());
                    OutputStream bos = FileUtils.getOutputStream(file);
                ) {
                IOUtils.copy(bis, bos);
            }
            // 201 is sent only after both streams have closed, so the file is fully written when
            // the client sees success.
            httpExchange.sendResponseHeaders(201, -1L);
        } catch (FileNotFoundException fnfe) {
            httpExchange.sendResponseHeaders(404, -1L);
        } catch (IOException e) {
            httpExchange.sendResponseHeaders(500, -1L);
        }
    }

    /**
     * Gets the directory content listing.
     *
     * @param directory the directory to list
     * @param filter the filter to apply to the directory listing
     * @param requestURI the request URI
     * @return the directory content listing
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws URISyntaxException the URI syntax exception
     */
    private String getDirectoryContentListing(File directory, String filter, URI requestURI)
        throws IOException, URISyntaxException, JAXBException {
        if (!directory.isDirectory()) {
            throw new IOException(directory.getAbsolutePath() + " is not a directory.");
        }
        URI baseURI = new URI("https", null, InetUtils.getLocalHostName(), _port, requestURI.getPath().replaceAll("/+$", ""), null, null);
        _logger.debug("Base URI: {}", baseURI);
        // build the directory listing
        Channel c = new Channel();
        for (File currentFile : FileUtils.getFileList(directory, filter, 0)) {
            Item item = new Item();
            item.setLength(currentFile.length());
            item.setLink(baseURI + "/" + currentFile.getName());
            item.setTitle(currentFile.getName());
            item.setDirectory(currentFile.isDirectory());
            c.getItems().add(item);
        }
        EnvRSS rss = new EnvRSS();
        rss.setChannel(c);
        rss.setTitle("Directory Listing");
        // A new JAXB context is created on every listing request.
        JAXBContext jaxbContext = JAXBContext.newInstance(EnvRSS.class);
        Marshaller marshaller = jaxbContext.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        StringWriter sw = new StringWriter();
        marshaller.marshal(rss, sw);
        return sw.toString();
    }

    /**
     * Read request fully.
     *
     * @param httpExchange the HTTP exchange
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private void readRequestFully(HttpExchange httpExchange)
        throws IOException {
        // The body is discarded in 8 KB reads until end of input.
        byte[] buffer = new byte[8192];
        try (InputStream stream = httpExchange.getRequestBody()) {
            while (stream.read(buffer) != -1) {
                // keep reading stream until end-of-input
            }
        }
    }

    /**
     * Validate file is a child of the webroot.
     *
     * @param path the requested file path
     * @param requestFile the request file
     * @return true, if successful
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private boolean validateFile(String path, File requestFile)
            throws IOException {
        // Access is allowed only if the webroot's canonical path equals the request's canonical
        // path or one of its ancestors. Canonicalizing resolves ".." segments and symbolic links,
        // so "/../etc/x" resolves outside the root and fails. The root itself passes.
        String rootPath = _wwwRoot.getCanonicalPath();
        File f = requestFile.getCanonicalFile();

        // The walk ends when getParentFile returns null at the filesystem root. An empty or "/"
        // path resolves to the webroot and matches on the first pass.
        do {
           if (f.getCanonicalPath().equals(rootPath)) {
                return true;
           }
        } while ((f = f.getParentFile()) != null);
        _logger.fatal("Path traversal attempt blocked:" + requestFile);
        return false;
    }
}
