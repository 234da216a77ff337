/*
 * Runs the PDF generation service end to end: start lays out a webapp holding the project's
 * web.xml under a JUnit temporary root, writes a sample XML and an XSL-FO stylesheet there, and
 * starts one embedded Jetty server and one HTTP client for the whole class. Before each test,
 * config rewrites config/config.ini from defaults, and tests call it again with overriding lines
 * to change the service's behaviour between requests. The helpers build JSON bodies of absolute
 * paths, multipart uploads, temp-file counts and PDF checks. One test bypasses HTTP and calls
 * doPost directly with a debug JSON while DEBUG_MODE is temporarily set.
 */
package com.dallavio.ws_imppdf;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.stream.Stream;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.util.MultiPartContentProvider;
import org.eclipse.jetty.client.util.PathContentProvider;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests du service déployé par son web.xml dans un Jetty embarqué : l'application est six
 * répertoires sous la racine temporaire qui porte config/config.ini.
 */
class WsImppdfTest {

    /**
     * The client element is the only text the stylesheet renders.
     */
    static final String XML = "<facture><client>Dupont</client></facture>";
    /**
     * Renders /facture as a single A4 page holding the client name; the extension test edits it by
     * string replacement, so its fo namespace declaration and select="client" must keep this exact
     * text.
     */
    static final String XSL = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:fo=\"http://www.w3.org/1999/XSL/Format\">"
        + "<xsl:template match=\"/facture\"><fo:root><fo:layout-master-set><fo:simple-page-master master-name=\"A4\"><fo:region-body/></fo:simple-page-master></fo:layout-master-set>"
        + "<fo:page-sequence master-reference=\"A4\"><fo:flow flow-name=\"xsl-region-body\"><fo:block><xsl:value-of select=\"client\"/></fo:block></fo:flow></fo:page-sequence></fo:root></xsl:template></xsl:stylesheet>";

    /**
     * Static, so one directory is shared by every test in the class, and files written by one
     * test, such as out.pdf or broken.xsl, stay for later ones.
     */
    @TempDir static Path root;
    static Server server;
    static HttpClient client;
    static String url;

    @BeforeAll
    static void start() throws Exception {
        // createDirectories also makes every intermediate level, and WEB-INF's parent becomes the
        // webapp base directory.
        Path webInf = Files.createDirectories(root.resolve("a/b/c/d/ws_imppdf/WEB-INF"));
        Files.copy(Paths.get("src/main/webapp/WEB-INF/web.xml"), webInf.resolve("web.xml"));
        Files.createDirectories(root.resolve("config"));
        Files.createDirectories(root.resolve("log"));
        Files.writeString(root.resolve("data.xml"), XML);
        Files.writeString(root.resolve("style.xsl"), XSL);
        // Port 0 lets the system pick a free port, which is read back after start.
        server = new Server(0);
        server.setHandler(new WebAppContext(webInf.getParent().toString(), "/ws_imppdf"));
        server.start();
        client = new HttpClient();
        client.start();
        url = "http://localhost:" + server.getURI().getPort() + "/ws_imppdf";
    }

    @AfterAll
    static void stop() throws Exception {
        client.stop();
        server.stop();
    }

    @BeforeEach
    void defaultConfig() throws Exception {
        // Runs before every test, so overrides or a deleted config.ini left by a previous test do
        // not carry over.
        config();
    }

    /** écrit config/config.ini, chaque ligne "CLE = valeur" donnée remplaçant celle par défaut */
    static void config(String... lignes) throws Exception {
        // REP_TMP points at root/tmp, the directory tmpFiles counts.
        String ini = "[COMMUN]\nREP_TMP = " + root.resolve("tmp") + "\nREP_LOG = " + root.resolve("log")
            + "\nLOG_SPLIT = no\nLOG_FORMAT = <module>_<BANQUE>.log\nHOSTNAME = $HOSTNAME\n"
            + "[WS_IMPPDF]\nLOG_ACTIF = info\nLOG_ACTIF_FOP = error\nDEBUG_MODE = false\nREP_RESSOURCE =\n";
        for (String ligne : lignes) {
            // The key is the text before the first space, so overrides must be written "KEY =
            // value"; (?m) anchors ^ and $ at each line and only the first match changes, e.g.
            // "DEBUG_MODE = true" replaces "DEBUG_MODE = false". quoteReplacement keeps $ or
            // backslashes in paths literal, and a key missing from the defaults changes nothing.
            ini = ini.replaceFirst("(?m)^" + ligne.split(" ")[0] + " =.*$", Matcher.quoteReplacement(ligne));
        }
        Files.writeString(root.resolve("config/config.ini"), ini);
    }

    static ContentResponse postJson(String path, String json) throws Exception {
        return client.POST(url + path).content(new StringContentProvider(json), "application/json").send();
    }

    /**
     * Each name is resolved against root, so the service receives absolute paths.
     */
    static String params(String in, String out, String xslt) {
        return "{\"in\": \"" + root.resolve(in) + "\", \"out\": \"" + root.resolve(out) + "\", \"xslt\": \"" + root.resolve(xslt) + "\"}";
    }

    /**
     * Sends data.xml as part "xml" and the named stylesheet as part "xsl"; close ends the
     * multipart body before it is sent.
     */
    static ContentResponse upload(String path, String xsl) throws Exception {
        MultiPartContentProvider parts = new MultiPartContentProvider();
        parts.addFilePart("xml", "data.xml", new PathContentProvider(root.resolve("data.xml")), null);
        parts.addFilePart("xsl", xsl, new PathContentProvider(root.resolve(xsl)), null);
        parts.close();
        return client.POST(url + path).content(parts).send();
    }

    /**
     * Counts regular files at any depth under tmp, ignoring directories.
     */
    static long tmpFiles() throws Exception {
        try (Stream<Path> files = Files.walk(root.resolve("tmp"))) {
            return files.filter(Files::isRegularFile).count();
        }
    }

    /**
     * The body is the failure message, so a service error text shows when the status is not 200;
     * ISO-8859-1 maps each byte to one character, so the "%PDF-" check is byte-exact.
     */
    static void assertPdf(ContentResponse response) {
        assertEquals(200, response.getStatus(), response.getContentAsString());
        assertEquals("application/pdf", response.getMediaType());
        assertTrue(new String(response.getContent(), StandardCharsets.ISO_8859_1).startsWith("%PDF-"));
    }

    @Test
    void getGivesVersion() throws Exception {
        ContentResponse response = client.GET(url + "/");
        assertEquals("text/plain", response.getMediaType());
        assertEquals("5-00-005", response.getContentAsString().trim());
    }

    @Test
    void jsonConvertsServerFiles() throws Exception {
        ContentResponse response = postJson("/generate/B1", params("data.xml", "out.pdf", "style.xsl"));
        assertPdf(response);
        // The PDF written to the out path and the response body must be identical.
        assertArrayEquals(Files.readAllBytes(root.resolve("out.pdf")), response.getContent());
    }

    @Test
    void uploadConvertsAndDeletesUnlessDebugMode() throws Exception {
        assertPdf(upload("/generate/B2", "style.xsl"));
        // Outside debug mode the uploaded and generated files must all be removed from tmp.
        assertEquals(0, tmpFiles());

        config("DEBUG_MODE = true");
        assertPdf(upload("/generate/B2", "style.xsl"));
        // With DEBUG_MODE true, three files from this request are expected to stay in tmp.
        assertEquals(3, tmpFiles());

        // une feuille envoyée n'exécute pas de fonction d'extension Java
        Files.writeString(root.resolve("ext.xsl"), XSL.replace("xmlns:fo=", "xmlns:java=\"http://xml.apache.org/xalan/java\" xmlns:fo=")
            .replace("select=\"client\"", "select=\"java:java.lang.Math.max(1, 2)\""));
        ContentResponse response = upload("/generate/B2", "ext.xsl");
        // The conversion must fail with an error naming the extension rather than evaluate the
        // Java call.
        assertEquals(500, response.getStatus());
        assertTrue(response.getContentAsString().contains("extension"), response.getContentAsString());
    }

    @Test
    void refusalsAndErrorsHaveTheirMessages() throws Exception {
        String good = params("data.xml", "o.pdf", "style.xsl");
        // A path other than /generate is refused with 403, as is a bank code containing ':'.
        ContentResponse response = postJson("/generer/B1", good);
        assertEquals(403, response.getStatus());
        assertEquals(403, postJson("/generate/B:1", good).getStatus());

        // The next test's defaultConfig writes the file again.
        Files.delete(root.resolve("config/config.ini"));
        response = postJson("/generate/B1", good);
        assertEquals(500, response.getStatus());
        assertTrue(response.getContentAsString().startsWith("echèc de la lecture de la configuration"));

        // An empty value counts as not set and gives its own message.
        config("REP_TMP =");
        assertEquals("Configuration incorrecte : REP_TMP n'est pas renseigné", postJson("/generate/B1", good).getContentAsString().trim());
        config("REP_LOG =");
        assertEquals("Configuration incorrecte : REP_LOG n'est pas renseigné", postJson("/generate/B1", good).getContentAsString().trim());

        // Restores the defaults, since the previous step left REP_LOG empty.
        config();
        response = postJson("/generate/B1", "{in");
        assertEquals(500, response.getStatus());
        assertTrue(response.getContentAsString().startsWith("Erreur de lectures des paramètres"));

        // Valid JSON without "out" must fail on the missing output name, not on parsing.
        response = postJson("/generate/B1", "{\"in\": \"" + root.resolve("data.xml") + "\", \"xslt\": \"" + root.resolve("style.xsl") + "\"}");
        assertEquals(500, response.getStatus());
        assertEquals("Erreur de conversion : Le nom du fichier de sortie n'est pas renseignée", response.getContentAsString().trim());

        response = postJson("/generate/B1", params("absent.xml", "o.pdf", "style.xsl"));
        assertEquals("Erreur de conversion : Le fichier fourni en entré n'éxiste pas : " + root.resolve("absent.xml"), response.getContentAsString().trim());

        Files.writeString(root.resolve("broken.xsl"), "<xsl:stylesheet");
        response = postJson("/generate/B1", params("data.xml", "o.pdf", "broken.xsl"));
        assertEquals(500, response.getStatus());
        assertTrue(response.getContentAsString().startsWith("Erreur de conversion : "));
    }

    @Test
    void logFollowsConfigAndForcesWrongLevel() throws Exception {
        // With LOG_SPLIT the log is expected under log/B5, named from LOG_FORMAT as
        // ws_imppdf_B5.log; "bavard" is not a valid level and must be forced to info, while FOP
        // logs at debug.
        config("LOG_SPLIT = yes", "LOG_ACTIF = bavard", "LOG_ACTIF_FOP = debug");
        // The per-bank log directory is created by the test.
        Files.createDirectories(root.resolve("log/B5"));
        assertPdf(postJson("/generate/B5", params("data.xml", "o.pdf", "style.xsl")));
        // une sortie d'erreur après une requête (ici en échec) ne va pas dans son log
        postJson("/generate/B5", "{in");
        // Printed after the requests, outside any request, so it must not appear in the bank log.
        System.err.println("sortie hors requête");

        String log = Files.readString(root.resolve("log/B5/ws_imppdf_B5.log"));
        assertTrue(log.contains("[INFO ] (") && log.contains("Lancement de ws_imppdf version 5-00-005"), log);
        assertTrue(log.contains("LOG_ACTIF : La valeur est incorrecte, le niveau de log est forcé à \"info\""), log);
        assertTrue(log.contains("Rendered page #1."), log);
        // This message is expected to be absent at the forced info level.
        assertFalse(log.contains("Initialisation de la conversion"), log);
        assertFalse(log.contains("sortie hors requête"), log);
    }

    @Test
    void debugRunConvertsDebugJson() throws Exception {
        // un nom avec ':' comme ceux, Windows, de la commande de débogage
        Files.copy(root.resolve("data.xml"), root.resolve("C:data.xml"));
        // A plain instance, not deployed in Jetty, so doPost receives null request and response.
        WsImppdf program = new WsImppdf();
        program.debugJsonContent = params("C:data.xml", "debug.pdf", "style.xsl");
        // The static flag is saved and restored in finally so other tests keep their own value.
        boolean debugMode = AppConst.DEBUG_MODE;
        AppConst.DEBUG_MODE = true;
        try {
            // In debug mode the servlet is expected to read debugJsonContent instead of the
            // request.
            program.doPost(null, null);
        } finally {
            AppConst.DEBUG_MODE = debugMode;
        }
        assertTrue(Files.readString(root.resolve("debug.pdf"), StandardCharsets.ISO_8859_1).startsWith("%PDF-"));
    }
}
