/*
 * Stand-in for the three servers the code names, which can't be reached from here: the visit
 * report (a GET on any path), the ad network's track URL (a POST of guid and sdkVersion) and LINE's
 * conversion URL (a POST of digest, action and sdk_version, answered with the JSON that
 * LineTracker reads: status 1 when a digest came, else 0, and the posted action). stubs/hosts
 * points the names at 127.0.0.1: HTTP on port 80, HTTPS on 443 with the certificate in
 * stubs/server.p12. It keeps each request it got as "METHOD host/path?query body", for a test to read.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer implements HttpHandler {

    public static final List<String> received = new CopyOnWriteArrayList<String>();
    /** The HTTP status the LINE conversion URL answers with. */
    public static volatile int conversionStatusCode = 200;

    private static boolean started;

    /** Call it from a test, not before the class: there the TLS provider of the test is in place. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", new StandInServer());
        http.start();

        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", new StandInServer());
        https.start();
        started = true;
    }

    /** Waits up to ten seconds for what a test waits on: a request here, or the tracker's thread. */
    public static void until(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out waiting for " + what + "; requests: " + received);
        }
    }

    /** Waits for a request holding part. */
    public static void awaitRequest(final String part) throws InterruptedException {
        until(part, () -> received.stream().anyMatch(request -> request.contains(part)));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(body);
        String form = body.toString("UTF-8");
        String request = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host")
                + exchange.getRequestURI() + " " + URLDecoder.decode(form, "UTF-8");
        System.out.println("stand-in server got: " + request);
        received.add(request);

        int code = 200;
        String reply = "ok";
        if (exchange.getRequestURI().getPath().equals("/v1/cv")) {
            code = conversionStatusCode;
            String digest = field(form, "digest");
            reply = "{\"response\":{\"status\":\"" + (digest.isEmpty() ? 0 : 1) + "\",\"action\":\""
                    + field(form, "action") + "\",\"result\":\"" + (digest.isEmpty() ? "no digest" : "ok")
                    + "\"}}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String field(String form, String name) throws IOException {
        for (String pair : form.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return "";
    }
}
