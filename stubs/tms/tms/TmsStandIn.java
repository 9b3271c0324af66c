/*
 * Stand-in for the terminal management server (TMS), a server that commands terminals and is
 * not here. A small HTTP server on this machine that answers the library's SOAP calls at
 * /UpdateServiceEntryPoint.svc/soap from a data folder:
 *  - <table>.json holds a configuration table's rows as a JSON array, the table named as the
 *    library asks for it (MerchantStore, AID, ...); a table without a file answers [];
 *  - a *.apk file is offered as a Software item and served at /software/<name>.
 * The Configuration item's version is a digest of the tables' files, so it changes with the data.
 * Activation is a licence check: every activation is refused. Every other call is answered only
 * when it carries an installation id. Status reports and deactivations are accepted and printed.
 *
 * Run: java stubs/tms/tms/TmsStandIn.java <port> <data folder>
 */
package tms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public class TmsStandIn {

    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String SERVICES_NS = "http://optomany.com/services";

    private final HttpServer server;
    private final File data;

    /** The status reports and deactivations received, in order */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<>());

    public TmsStandIn(int port, File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/UpdateServiceEntryPoint.svc/soap", this::soap);
        server.createContext("/software/", this::software);
    }

    public static void main(String[] args) throws Exception {
        TmsStandIn tms = new TmsStandIn(Integer.parseInt(args[0]), new File(args[1]));
        tms.start();
        System.out.println("TMS stand-in on 127.0.0.1:" + tms.getPort() + ", data from " + args[1]);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void soap(HttpExchange exchange) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
            Element call = firstElement((Element) request.getElementsByTagNameNS(ENV, "Body").item(0));
            String method = call.getLocalName();
            if (method.equals("Activate")) {
                fault(exchange, "Activation refused: the licence is not accepted");
                return;
            }
            String installation = field(request, "InstallationId");
            if (installation.isEmpty()) {
                fault(exchange, "Unknown installation");
                return;
            }
            switch (method) {
                case "DownloadCheck":
                    answer(exchange, method, downloadItems(exchange.getRequestHeaders().getFirst("Host")));
                    break;
                case "GetConfiguration":
                    answer(exchange, method, escape(table(field(request, "TableName"))));
                    break;
                case "UpdateStatus":
                    report(installation + " " + field(request, "UpdateType") + " " + field(request, "Version") + " " + field(request, "Status"));
                    answer(exchange, method, "<Accepted>true</Accepted>");
                    break;
                case "Deactivate":
                    report(installation + " Deactivated");
                    answer(exchange, method, "<Success>true</Success>");
                    break;
                default:
                    fault(exchange, "Unknown call " + method);
            }
        } catch (Exception e) {
            fault(exchange, "Bad request: " + e);
        }
    }

    private void software(HttpExchange exchange) throws IOException {
        File file = new File(data, new File(exchange.getRequestURI().getPath()).getName());
        if (!file.getName().endsWith(".apk") || !file.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        send(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    private String downloadItems(String host) throws Exception {
        StringBuilder tables = new StringBuilder();
        for (File file : files(".json")) {
            tables.append(file.getName()).append(':').append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        StringBuilder items = new StringBuilder(item("1", "Configuration", "", digest(tables.toString().getBytes(StandardCharsets.UTF_8))));
        for (File apk : files(".apk")) {
            items.append(item("2", "Software", "http://" + host + "/software/" + apk.getName(), digest(Files.readAllBytes(apk.toPath()))));
        }
        return items.toString();
    }

    private static String item(String id, String type, String url, String version) {
        return "<DownloadItem><ItemId>" + id + "</ItemId><Name>" + type + "</Name><UpdateType>" + type
                + "</UpdateType><Description/><Size/><Url>" + escape(url) + "</Url><Version>" + version + "</Version></DownloadItem>";
    }

    private File[] files(String ending) {
        File[] files = data.listFiles((dir, name) -> name.endsWith(ending));
        files = files == null ? new File[0] : files;
        Arrays.sort(files);
        return files;
    }

    private String table(String name) throws IOException {
        File file = new File(data, new File(name).getName() + ".json");
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim() : "[]";
    }

    private void report(String line) {
        reports.add(line);
        System.out.println("TMS stand-in: " + line);
    }

    private static String digest(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.substring(0, 16);
    }

    private static String field(Document request, String name) {
        NodeList nodes = request.getElementsByTagNameNS("*", name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private static Element firstElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        throw new IllegalArgumentException("empty SOAP body");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void answer(HttpExchange exchange, String method, String result) throws IOException {
        envelope(exchange, 200, "<" + method + "Response xmlns=\"" + SERVICES_NS + "\"><" + method + "Result>"
                + result + "</" + method + "Result></" + method + "Response>");
    }

    private static void fault(HttpExchange exchange, String message) throws IOException {
        envelope(exchange, 500, "<s:Fault><faultcode>s:Client</faultcode><faultstring>" + escape(message) + "</faultstring></s:Fault>");
    }

    private static void envelope(HttpExchange exchange, int status, String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        send(exchange, status, ("<s:Envelope xmlns:s=\"" + ENV + "\"><s:Body>" + body + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
