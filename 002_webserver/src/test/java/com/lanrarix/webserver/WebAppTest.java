/*
 * Starts the whole web application once for all tests on an embedded Tomcat, next to a GreenMail
 * SMTP server and a small JDK HttpServer that serves images, all on fixed ports on 127.0.0.1.
 * start() first calls TornadoInit.init twice with incomplete settings to record the refusal
 * messages, then sets the system properties the application reads and boots Tomcat; stop() undoes
 * both. Tests call the REST /api endpoints with HttpURLConnection and call the console's
 * ConfigurationService with hand-built GWT-RPC payloads through console(). The static state, the
 * temp directories and the single session cookie are shared, so a test that restarts the server or
 * changes settings affects the others.
 */
package com.lanrarix.webserver;

import com.lanrarix.webserver.launch.WebServerPreferencesStore;
import com.lanrarix.webserver.listener.TornadoHttpSessionListener;
import com.lanrarix.webserver.server.ConfigurationServiceImpl;
import com.lanrarix.webserver.server.RenderInvoker;
import com.lanrarix.webserver.server.TornadoInit;
import com.lanrarix.webserver.shared.RenderResultBean;
import com.lanrarix.webserver.server.templates.store.localfile.LocalFileSystemImageStoreAdapter;
import com.lanrarix.webserver.shared.config.ConfigBean;

import com.google.gwt.user.server.rpc.impl.LegacySerializationPolicy;
import com.google.gwt.user.server.rpc.impl.SerializabilityUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionEvent;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The web application as the launcher starts it (web.xml, TornadoInit, the /api services) on an
 * embedded Tomcat, with LibreOffice, a local SMTP server and a local image server.
 */
class WebAppTest {

    /**
     * The ports are fixed, so startup fails if another process already holds any of them.
     */
    private static final int PORT = 18780;
    private static final int SMTP_PORT = 18725;
    private static final int IMAGE_PORT = 18781;
    private static final String BASE = "http://127.0.0.1:" + PORT;
    /**
     * Must match the accessKey property set in start(); several JSON bodies below spell it out as
     * "k1" directly.
     */
    private static final String KEY = "k1";
    /**
     * One title and a messages array of two entries; renderApi counts two message lines from the
     * equivalent XML data.
     */
    private static final String DATA = "{\"title\":\"Hello\",\"messages\":[{\"msg\":\"one\"},{\"msg\":\"two\"}]}";

    private static File work;
    private static File templates;
    private static Tomcat tomcat;
    private static GreenMail smtp;
    private static HttpServer images;
    /**
     * Error messages from the two refused TornadoInit.init calls in start(), which startup()
     * checks later.
     */
    private static String notConfigured;
    private static String noPassword;

    @BeforeAll
    static void start() throws Exception {
        // All files live under one fresh temp directory: work becomes the working area and
        // templates the templates source.
        File root = Files.createTempDirectory("tornado").toFile();
        work = new File(root, "work");
        templates = new File(root, "templates");
        // Clears the stored preferences so that no working area survives from an earlier run;
        // startup() expects the first init to fail for exactly that reason.
        java.util.prefs.Preferences.userRoot().node("/com/lanrarix/webserver").clear();

        // refused starts: no working area, then no admin password
        System.setProperty("adminPwAllowBlank", "true");
        notConfigured = TornadoInit.init().errorMessage;
        System.setProperty("adminPwAllowBlank", "false");
        // With blank passwords no longer allowed, init fails on the missing password instead, and
        // startup() looks for "Password is not set" in the message.
        noPassword = TornadoInit.init().errorMessage;

        // GreenMail takes SMTP on SMTP_PORT; the mail properties set below point the application
        // at it.
        smtp = new GreenMail(new ServerSetup(SMTP_PORT, "127.0.0.1", "smtp"));
        smtp.start();
        images = HttpServer.create(new InetSocketAddress("127.0.0.1", IMAGE_PORT), 0);
        // Serves a freshly drawn 8x8 red PNG. urlImage compares the bytes in the rendered document
        // with another png(RED) call, so both calls must produce identical bytes.
        images.createContext("/logo.png", ex -> {
            byte[] png = png(java.awt.Color.RED);
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
            ex.close();
        });
        // Answers with a 302 to /logo.png and no body (length -1), so urlImage can check that
        // redirects within the whitelist are followed.
        images.createContext("/moved", ex -> {
            ex.getResponseHeaders().set("Location", "/logo.png");
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        images.start();

        // The real settings now: working and templates directories, the access key, and mail sent
        // to GreenMail. They are set before tomcat.start() so the webapp sees them when it starts.
        System.setProperty("adminPwAllowBlank", "true");
        System.setProperty("workingDir", work.getPath());
        System.setProperty("templatesDir", templates.getPath());
        System.setProperty("accessKey", KEY);
        System.setProperty("mailEnabled", "true");
        System.setProperty("mailHost", "127.0.0.1");
        System.setProperty("mailPort", String.valueOf(SMTP_PORT));
        System.setProperty("lanrarix.tornado.converters.launch", "1");
        System.setProperty("lanrarix.external.resources.whitelist", "http://127.0.0.1:" + IMAGE_PORT + "/");

        // Turns on the local image listing, which consoleTemplatesAndImages relies on to see
        // logo.png.
        System.setProperty("customSettings", "template.store.local.listImages.enabled=true");
        tomcat = new Tomcat();
        tomcat.setBaseDir(new File(root, "tomcat").getPath());
        tomcat.setPort(PORT);
        // The embedded Tomcat API creates its HTTP connector only when getConnector() is called;
        // without this call nothing would listen on PORT.
        tomcat.getConnector();
        // Deploys src/main/webapp at the root context, resolved against the working directory, so
        // the tests must run from the module directory.
        tomcat.addWebapp("", new File("src/main/webapp").getAbsolutePath());
        tomcat.start();
        // the image listing reads its setting once
        Class.forName(LocalFileSystemImageStoreAdapter.class.getName());
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
        smtp.stop();
        images.stop(0);
        // Clears every property that start() or a test may set, including httpSessionTimeout from
        // renderInvokerSessionFiles, so later code in the same JVM starts without them.
        for (String p : new String[]{"adminPwAllowBlank", "workingDir", "templatesDir", "accessKey", "mailEnabled",
                "mailHost", "mailPort", "lanrarix.tornado.converters.launch", "lanrarix.external.resources.whitelist",
                "httpSessionTimeout", "customSettings"}) {
            System.clearProperty(p);
        }
    }

    @Test
    void startup() throws IOException {
        assertEquals("Working area not yet configured", notConfigured);
        assertTrue(noPassword.contains("Password is not set"), noPassword);
        assertTrue(log().contains("Tornado initialisation complete"));
        assertTrue(new File(templates, "WelcomeTemplate.docx").isFile());
        // The working area given as a system property must end up in the stored preferences.
        assertEquals(work.getPath(), WebServerPreferencesStore.getPrefs().getWorkingArea());
    }

    @Test
    void renderApi() throws Exception {
        HttpURLConnection c = post("/api/render", "application/json",
                "{\"accessKey\":\"k1\",\"templateName\":\"WelcomeTemplate.docx\",\"outputFormat\":\"pdf\",\"data\":" + DATA + "}");
        assertEquals(200, c.getResponseCode());
        // A single format returns the document itself; its first four bytes must be "%PDF", read
        // as ISO-8859-1 so that each byte maps to one char.
        assertTrue(new String(c.getInputStream().readAllBytes(), 0, 4, StandardCharsets.ISO_8859_1).equals("%PDF"));

        // Asking for two formats, "pdf,docx", returns both in one zip.
        c = post("/api/render", "application/json",
                "{\"accessKey\":\"k1\",\"templateName\":\"WelcomeTemplate.docx\",\"outputFormat\":\"pdf,docx\",\"data\":" + DATA + "}");
        assertEquals(200, c.getResponseCode());
        assertEquals("application/zip", c.getContentType());

        // XML form of the request: repeated <messages> elements build the list, and the output is
        // named w.txt with no outputFormat given.
        c = post("/api/render", "application/xml", "<render accessKey=\"k1\" templateName=\"WelcomeTemplate.docx\""
                + " outputName=\"w.txt\"><data><title>Hi</title><messages><msg>one</msg></messages><messages><msg>two</msg>"
                + "</messages></data></render>");
        assertEquals(200, c.getResponseCode());
        // one line a message (field text itself stays blank: the populator's signature check)
        assertEquals(2, new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n- ").length - 1);

        // A wrong key gives 401; a missing template, or data passed as the string "<a>", gives
        // 400. In each case the reason appears in the error body.
        assertError(401, "Invalid accessKey", "{\"accessKey\":\"bad\",\"templateName\":\"WelcomeTemplate.docx\"}");
        assertError(400, "Template not found", "{\"accessKey\":\"k1\",\"templateName\":\"missing.docx\",\"data\":{}}");
        assertError(400, "Invalid data", "{\"accessKey\":\"k1\",\"templateName\":\"WelcomeTemplate.docx\",\"data\":\"<a>\"}");
    }

    @Test
    void renderMailed() throws Exception {
        HttpURLConnection c = post("/api/render", "application/json", "{\"accessKey\":\"k1\",\"templateName\":"
                + "\"WelcomeTemplate.docx\",\"outputFormat\":\"pdf\",\"storeTo\":\"mailto:to@example.com\","
                + "\"mailSubject\":\"Doc\",\"mailBodyText\":\"Hi\",\"data\":" + DATA + "}");
        assertEquals(200, c.getResponseCode());
        // Waits up to 10 seconds for at least one mail. The subject filter then picks this test's
        // mail, since other tests also send to GreenMail.
        assertTrue(smtp.waitForIncomingEmail(10000, 1));
        MimeMessage m = java.util.Arrays.stream(smtp.getReceivedMessages()).filter(x -> {
            try {
                return "Doc".equals(x.getSubject());
            } catch (jakarta.mail.MessagingException e) {
                return false;
            }
        }).findFirst().orElseThrow();
        // The rendered PDF is expected as the second body part, with the file name document.pdf.
        assertEquals("document.pdf", ((MimeMultipart) m.getContent()).getBodyPart(1).getFileName());
    }

    @Test
    void pingAndStatus() throws Exception {
        // Ping and status only need to answer HTTP 200; their bodies are not checked.
        assertEquals(200, ((HttpURLConnection) new URL(BASE + "/api/ping").openConnection()).getResponseCode());
        assertEquals(200, ((HttpURLConnection) new URL(BASE + "/api/status").openConnection()).getResponseCode());
    }

    @Test
    void openApiDocument() throws Exception {
        // The served OpenAPI document must carry the service title, the license name, a greeting
        // text and the server URL.
        String doc = new String(new URL(BASE + "/api/openapi.json").openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(doc.contains("Lanrarix Tornado Web Services"));
        assertTrue(doc.contains("Lanrarix - Software License Agreement"));
        assertTrue(doc.contains("Hello from OpenApi"));
        assertTrue(doc.contains("http://localhost:8080/api"));
    }

    @Test
    void renderInvokerSessionFiles() throws Exception {
        // A one-element array lets the proxy lambda record the timeout it was given.
        int[] timeout = {0};
        // A proxy session: getId answers "s1", getMaxInactiveInterval answers 0,
        // setMaxInactiveInterval is recorded, and any other call returns null.
        HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{HttpSession.class}, (p, m, a) -> {
                    if ("setMaxInactiveInterval".equals(m.getName())) {
                        timeout[0] = (Integer) a[0];
                    }
                    return "getId".equals(m.getName()) ? "s1" : "getMaxInactiveInterval".equals(m.getName()) ? 0 : null;
                });
        // With httpSessionTimeout set to 120, sessionCreated must call
        // setMaxInactiveInterval(120).
        System.setProperty("httpSessionTimeout", "120");
        new TornadoHttpSessionListener().sessionCreated(new HttpSessionEvent(session));
        assertEquals(120, timeout[0]);
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        // Each render leaves a pickup file in java.io.tmpdir. A second render in the same session
        // deletes the first file, and destroying the session deletes the one that remains.
        String first = pickup(RenderInvoker.render(BASE, "WelcomeTemplate.docx", List.of("pdf"), DATA, null, KEY,
                false, session));
        assertTrue(new File(tmp, first).isFile());
        String second = pickup(RenderInvoker.render(BASE, "WelcomeTemplate.docx", List.of("pdf"), DATA, null, KEY,
                false, session));
        assertFalse(new File(tmp, first).exists());
        new TornadoHttpSessionListener().sessionDestroyed(new HttpSessionEvent(session));
        assertFalse(new File(tmp, second).exists());
    }

    @Test
    void urlImage() throws Exception {
        // The image template is written here, so Image.odt exists only from this test onward.
        writeImageTemplate(new File(templates, "Image.odt"));
        HttpURLConnection c = post("/api/render", "application/json", "{\"accessKey\":\"k1\",\"templateName\":"
                + "\"Image.odt\",\"outputFormat\":\"odt\",\"data\":{\"logo\":\"http://127.0.0.1:" + IMAGE_PORT
                + "/logo.png\"}}");
        assertEquals(200, c.getResponseCode());
        // the fetched image is stored in the document
        byte[] png = png(java.awt.Color.RED);
        // The template shipped a blue picture, so an entry byte-equal to the red PNG proves the
        // fetched image replaced it.
        assertTrue(containsEntryWith(c.getInputStream(), png));
        // a redirect to a URL that the whitelist allows too is followed
        c = post("/api/render", "application/json", "{\"accessKey\":\"k1\",\"templateName\":\"Image.odt\","
                + "\"outputFormat\":\"odt\",\"data\":{\"logo\":\"http://127.0.0.1:" + IMAGE_PORT + "/moved\"}}");
        assertEquals(200, c.getResponseCode());
        assertTrue(containsEntryWith(c.getInputStream(), png));

        // a URL outside the whitelist fails the render, and is left out in dev mode
        String refused = "{\"accessKey\":\"k1\",\"templateName\":\"Image.odt\",\"outputFormat\":\"odt\",%s"
                + "\"data\":{\"logo\":\"http://localhost:" + IMAGE_PORT + "/logo.png\"}}";
        assertError(500, "Image URL not allowed by the external resources whitelist", String.format(refused, ""));
        // %s becomes the devMode field; with it the render succeeds, but the red image is absent
        // from the output.
        c = post("/api/render", "application/json", String.format(refused, "\"devMode\":\"true\","));
        assertEquals(200, c.getResponseCode());
        assertFalse(containsEntryWith(c.getInputStream(), png));
    }

    @Test
    void restartReleasesConverters() throws IOException {
        // A null errorMessage means the restart succeeded.
        assertEquals(null, TornadoInit.restart().errorMessage);
        assertTrue(log().contains("Shutting down lanrarix"));
    }

    @Test
    void renderThroughDatabaseTemplateStore() throws Exception {
        // the Oracle stand-in's in-memory database, holding the shipped table
        Class.forName("oracle.jdbc.driver.OracleDriver");
        // Opens the in-memory database named by the JDBC URL and loads the shipped
        // template_store.sql into it before the server is pointed at it.
        try (java.sql.Connection db = java.sql.DriverManager.getConnection("jdbc:oracle:thin:@127.0.0.1:1521:TORNADO",
                "lanrarix", "secret")) {
            db.createStatement().execute("RUNSCRIPT FROM 'classpath:/com/lanrarix/template/store/database/template_store.sql'");
            String pool = "lanrarix.localpool.database.template.store.";
            // Switches the template store to DATABASE through the localpool datasource. Its
            // prefixed keys give the same host, port, database name and credentials as the
            // connection the test opened.
            String[] settings = {"lanrarix.template.store.location=DATABASE", "lanrarix.database.template.store.datasource=localpool",
                    pool + "vendor=oracle", pool + "type=thin", pool + "host=127.0.0.1", pool + "port=1521", pool + "dbname=TORNADO",
                    pool + "username=lanrarix", pool + "password=secret", pool + "max.connections=2", pool + "login.timeout=5",
                    pool + "pool.timeout=5"};
            System.setProperty("customSettings", String.join("\n", settings));
            try {
                assertEquals(null, TornadoInit.restart().errorMessage);
                HttpURLConnection c = post("/api/render", "application/json", "{\"accessKey\":\"k1\",\"templateName\":"
                        + "\"WelcomeTemplate.docx\",\"outputFormat\":\"pdf\",\"data\":" + DATA + "}");
                assertEquals(200, c.getResponseCode());
                // After the render, TEMPLATE_STORE must hold a row whose context path and name
                // join to "/WelcomeTemplate.docx".
                java.sql.ResultSet rows = db.createStatement().executeQuery("SELECT CONTEXT_PATH, TEMPLATE_NAME FROM TEMPLATE_STORE");
                assertTrue(rows.next());
                assertEquals("/WelcomeTemplate.docx", rows.getString(1) + rows.getString(2));
            } finally {
                // Empties customSettings and restarts, so later tests get the file store back; the
                // property itself is cleared only after that restart.
                System.setProperty("customSettings", "");
                for (String s : settings) {
                    System.clearProperty(s.substring(0, s.indexOf('=')));
                }
                TornadoInit.restart();
                System.clearProperty("customSettings");
            }
        }
    }

    // ---- the console service (GWT RPC), called over HTTP as a GWT client calls it ----

    private static final String MODULE = BASE + "/tornado/";
    /**
     * Interface name written into each console call, next to the method name.
     */
    private static final String SERVICE = "com.lanrarix.webserver.shared.ConfigurationService";
    /**
     * Fetched once by console() and reused afterwards; every request sends the same JSESSIONID
     * cookie that the token was fetched under.
     */
    private static String xsrfToken;

    @Test
    void consoleLoadConfiguration() throws Exception {
        String r = console("loadConfiguration");
        // "//OK" opens a successful GWT-RPC answer, and "//EX" opens one that carries an
        // exception.
        assertTrue(r.startsWith("//OK"), r);
        assertTrue(r.contains(work.getPath()) && r.contains("WelcomeTemplate.docx") && r.contains("api/render"), r);
    }

    @Test
    void consoleSaveConfiguration() throws Exception {
        // Starts from the stored settings. A working area inside the templates directory must come
        // back as //EX with the message; the corrected bean with a 30000 ms timeout then saves,
        // and "30000" reaches the stored preferences.
        ConfigBean bean = ConfigurationServiceImpl.getConfigFromPreferences(WebServerPreferencesStore.getPrefs());
        bean.setWorkingArea(new File(templates, "work").getPath());
        String r = console("saveConfiguration", false, bean);
        assertTrue(r.startsWith("//EX") && r.contains("The working area must not the same or be under the templates source area"), r);
        bean.setWorkingArea(work.getPath());
        bean.setMailServerConnectionTimeout(30000L);
        r = console("saveConfiguration", true, bean);
        assertTrue(r.contains("Save Complete, server restarted."), r);
        assertEquals("30000", WebServerPreferencesStore.getPrefs().getMailConnectTimeout());
    }

    @Test
    void consoleTemplatesAndImages() throws Exception {
        // Adds a subfolder holding a copied template and a PNG, so the listing must show nested
        // templates and images.
        new File(templates, "sub").mkdirs();
        Files.copy(new File(templates, "WelcomeTemplate.docx").toPath(), new File(templates, "sub/Second.docx").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Files.write(new File(templates, "sub/logo.png").toPath(), png(java.awt.Color.RED));
        String r = console("getTemplatesAndImages");
        assertTrue(r.startsWith("//OK") && r.contains("Second.docx") && r.contains("sub") && r.contains("logo.png"), r);
    }

    @Test
    void consoleSampleData() throws Exception {
        // With true, the answer must hold the keys messages and title. With false, it must contain
        // u003Ctitle, the escaped form of "<title". A wrong key gives "Access denied".
        String r = console("createSampleData", "WelcomeTemplate.docx", "", true, KEY);
        assertTrue(r.contains("messages") && r.contains("title"), r);
        r = console("createSampleData", "WelcomeTemplate.docx", "", false, KEY);
        assertTrue(r.contains("u003Ctitle"), r);
        assertTrue(console("createSampleData", "WelcomeTemplate.docx", "", true, "bad").contains("Access denied"));
    }

    @Test
    void consoleRender() throws Exception {
        // One format gives a .pdf pickup name and two give result.zip with no doubled extension.
        // An empty format list and malformed JSON give messages, and a mail address sends one more
        // mail.
        String r = console("render", BASE, "WelcomeTemplate.docx", List.of("pdf"), DATA, "", KEY, false);
        assertTrue(r.contains(".pdf"), r);
        r = console("render", BASE, "WelcomeTemplate.docx", List.of("pdf", "docx"), DATA, "", KEY, false);
        assertTrue(r.contains("result.zip\"") && !r.contains(".zip.zip"), r);
        assertTrue(console("render", BASE, "WelcomeTemplate.docx", List.of(), DATA, "", KEY, false)
                .contains("You must specify a format"));
        assertTrue(console("render", BASE, "WelcomeTemplate.docx", List.of("pdf"), "{bad", "", KEY, false)
                .contains("Your JSON data is not in a valid format"));
        // Counts the mail received so far, so the wait asks for one more than that whatever other
        // tests have sent.
        int before = smtp.getReceivedMessages().length;
        console("render", BASE, "WelcomeTemplate.docx", List.of("pdf"), DATA, "to@example.com", KEY, false);
        assertTrue(smtp.waitForIncomingEmail(10000, before + 1));
    }

    @Test
    void consoleViewTemplateHeadless() throws Exception {
        assertTrue(console("viewTemplate", "WelcomeTemplate.docx").startsWith("//OK"));
    }

    /** Calls a console service method with the session's XSRF token; returns the RPC answer. */
    private static String console(String method, Object... params) throws Exception {
        // The first console call fetches a token from the xsrf servlet; the regex takes the first
        // quoted string of 32 uppercase hex digits in the answer.
        if (xsrfToken == null) {
            String r = gwtPost("xsrf", "7|0|4|" + MODULE + "|console|com.google.gwt.user.client.rpc.XsrfTokenService"
                    + "|getNewXsrfToken|1|2|3|4|0|");
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"([0-9A-F]{32})\"").matcher(r);
            assertTrue(m.find(), r);
            xsrfToken = m.group(1);
        }
        // call collects the module, the string "console", the token, the interface, the method and
        // the parameter types, while values collects the parameter values. Both refer to strings
        // by index into req.strings, which is written in front of them.
        GwtRequest req = new GwtRequest();
        StringBuilder call = new StringBuilder();
        call.append(req.str(MODULE)).append(req.str("console"));
        req.object(call, new com.google.gwt.user.client.rpc.XsrfToken(xsrfToken));
        call.append(req.str(SERVICE)).append(req.str(method)).append(params.length).append('|');
        StringBuilder values = new StringBuilder();
        for (Object p : params) {
            // A Boolean goes by the primitive signature "Z", a String and a List by interface
            // name, and anything else by its runtime class.
            String type = p instanceof Boolean ? "Z" : p instanceof String ? "java.lang.String"
                    : p instanceof List ? "java.util.List" : p.getClass().getName();
            call.append(req.str(type));
            if (p instanceof Boolean) {
                values.append((Boolean) p ? 1 : 0).append('|');
            } else if (p instanceof String) {
                values.append(req.str((String) p));
            } else {
                // A List is copied into an ArrayList, the class object() encodes by count and
                // elements, so List.of("pdf") goes as an ArrayList holding one String.
                req.object(values, p instanceof List ? new java.util.ArrayList<>((List<?>) p) : p);
            }
        }
        // Header, string count, the table joined with '|', then call and values in that order.
        return gwtPost("configuration", "7|2|" + req.strings.size() + "|" + String.join("|", req.strings) + "|" + call + values);
    }

    /** The string table and object encoding of a GWT-RPC request. */
    private static class GwtRequest {
        final List<String> strings = new java.util.ArrayList<>();

        /**
         * Returns the 1-based table index of s followed by '|', adding s on first use, so str("x")
         * twice gives "1|" both times. Null gives "0|". Backslash and '|' are escaped first, so
         * "a|b" is stored as "a\!b".
         */
        String str(String s) {
            if (s == null) {
                return "0|";
            }
            // Looks up the escaped form, which is the form stored, so repeated strings always find
            // their earlier entry.
            int i = strings.indexOf(s.replace("\\", "\\\\").replace("|", "\\!"));
            if (i < 0) {
                strings.add(s.replace("\\", "\\\\").replace("|", "\\!"));
                i = strings.size() - 1;
            }
            return (i + 1) + "|";
        }

        void object(StringBuilder sb, Object o) throws Exception {
            if (o == null) {
                sb.append("0|");
                return;
            }
            // Each object starts with its type reference as GWT's SerializabilityUtil computes it,
            // followed by its content.
            sb.append(str(SerializabilityUtil.encodeSerializedInstanceReference(o.getClass(),
                    LegacySerializationPolicy.getInstance())));
            if (o instanceof String) {
                sb.append(str((String) o));
            } else if (o instanceof java.util.ArrayList) {
                // An ArrayList writes its element count, then each element encoded recursively.
                List<?> l = (List<?>) o;
                sb.append(l.size()).append('|');
                for (Object e : l) {
                    object(sb, e);
                }
            } else {
                // Writes each field in the order GWT's field policy gives: Strings and booleans
                // inline, anything else recursively. A ConfigBean therefore writes each
                // ConfigString as a nested object holding its value string.
                for (java.lang.reflect.Field f : SerializabilityUtil.applyFieldSerializationPolicy(o.getClass())) {
                    f.setAccessible(true);
                    Object v = f.get(o);
                    if (f.getType() == String.class) {
                        sb.append(str((String) v));
                    } else if (f.getType() == boolean.class) {
                        sb.append((Boolean) v ? 1 : 0).append('|');
                    } else {
                        object(sb, v);
                    }
                }
            }
        }
    }

    private static String gwtPost(String servlet, String payload) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(MODULE + servlet).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/x-gwt-rpc; charset=utf-8");
        // GWT's RPC servlet rejects calls that lack the X-GWT-Permutation header. The fixed cookie
        // keeps every call in one session.
        c.setRequestProperty("X-GWT-Permutation", "console");
        c.setRequestProperty("Cookie", "JSESSIONID=console1");
        try (OutputStream out = c.getOutputStream()) {
            out.write(payload.getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws from getInputStream on 4xx and 5xx, so error answers are read
        // from the error stream and returned as text.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The day's log file in the working area. */
    private static String log() throws IOException {
        // Exactly one server-* log file must exist in work/logs; otherwise the assertion fails.
        File[] logs = new File(work, "logs").listFiles((d, n) -> n.startsWith("server-"));
        assertTrue(logs != null && logs.length == 1);
        return Files.readString(logs[0].toPath());
    }

    private static String pickup(RenderResultBean result) throws Exception {
        // Reads the private pickupFile field by reflection, and fails the test when it is null.
        java.lang.reflect.Field f = RenderResultBean.class.getDeclaredField("pickupFile");
        f.setAccessible(true);
        String name = (String) f.get(result);
        assertNotNull(name);
        return name;
    }

    private static HttpURLConnection post(String path, String type, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // The caller reads the response later, through getResponseCode or the streams.
        return c;
    }

    private static void assertError(int status, String msg, String body) throws IOException {
        HttpURLConnection c = post("/api/render", "application/json", body);
        assertEquals(status, c.getResponseCode());
        // Reads the error stream, which assumes the status asserted above is an error status.
        String text = new String(c.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(text.contains(msg), text);
    }

    /** An ODT holding one image frame named img_logo. */
    private static void writeImageTemplate(File f) throws IOException {
        byte[] png = png(java.awt.Color.RED);
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            // The mimetype entry is written first, as ODF packages expect.
            ZipEntry mt = new ZipEntry("mimetype");
            z.putNextEntry(mt);
            z.write("application/vnd.oasis.opendocument.text".getBytes(StandardCharsets.US_ASCII));
            put(z, "META-INF/manifest.xml", "<manifest:manifest xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\" manifest:version=\"1.2\">"
                    + "<manifest:file-entry manifest:full-path=\"/\" manifest:media-type=\"application/vnd.oasis.opendocument.text\"/>"
                    + "<manifest:file-entry manifest:full-path=\"content.xml\" manifest:media-type=\"text/xml\"/>"
                    + "<manifest:file-entry manifest:full-path=\"styles.xml\" manifest:media-type=\"text/xml\"/>"
                    + "<manifest:file-entry manifest:full-path=\"Pictures/p.png\" manifest:media-type=\"image/png\"/></manifest:manifest>");
            // content.xml holds one frame named img_logo whose picture is Pictures/p.png; urlImage
            // targets it with the data key logo.
            put(z, "content.xml", "<office:document-content xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
                    + " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\" xmlns:draw=\"urn:oasis:names:tc:opendocument:xmlns:drawing:1.0\""
                    + " xmlns:svg=\"urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" office:version=\"1.2\">"
                    + "<office:body><office:text><text:p><draw:frame draw:name=\"img_logo\" svg:width=\"2cm\" svg:height=\"2cm\" text:anchor-type=\"as-char\">"
                    + "<draw:image xlink:href=\"Pictures/p.png\" xlink:type=\"simple\"/></draw:frame></text:p></office:text></office:body></office:document-content>");
            put(z, "styles.xml", "<office:document-styles xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
                    + " office:version=\"1.2\"/>");
            z.putNextEntry(new ZipEntry("Pictures/p.png"));
            // The template's own picture is blue, so it can never match the red PNG that the image
            // server sends.
            z.write(png(java.awt.Color.BLUE));
        }
    }

    private static byte[] png(java.awt.Color colour) throws IOException {
        // An 8x8 RGB image filled with one colour, encoded as PNG in memory.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, 8, 8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void put(ZipOutputStream z, String name, String text) throws IOException {
        z.putNextEntry(new ZipEntry(name));
        z.write(text.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean containsEntryWith(InputStream doc, byte[] content) throws IOException {
        try (java.util.zip.ZipInputStream z = new java.util.zip.ZipInputStream(doc)) {
            // Reads each entry and compares its bytes whole. Returns true on the first exact match
            // and false once the zip is exhausted or if it is empty.
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                if (java.util.Arrays.equals(z.readAllBytes(), content)) {
                    return true;
                }
            }
        }
        return false;
    }
}
