package com.solrafen.snappii.testing;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Runs stubs/server (the backend's stand-in) on the port that the sample config's request
 * processor URL names, with a fresh data folder, for one test class.
 */
public final class StubServer implements AutoCloseable {

    /**
     * Must match the port in the sample config's request processor URL; changing one means
     * changing the other.
     */
    public static final int PORT = 8765;

    private final Process process;
    private final File data;

    private StubServer(Process process, File data) {
        this.process = process;
        this.data = data;
    }

    public static StubServer start() throws IOException, InterruptedException {
        return start(new File("src/main/assets/config"));
    }

    /** Serves the app configs of the given folder. */
    public static StubServer start(File configs) throws IOException, InterruptedException {
        // Installed before the server starts so that no client built from here on misses the
        // route; later calls do nothing.
        Route.install();
        File data = Files.createTempDirectory("stub-server").toFile();
        // Relative paths, so tests must run from the module folder; both output streams go to one
        // log, rewritten at each start.
        Process process = new ProcessBuilder("/usr/bin/python3", "stubs/server/server.py",
                "--port", String.valueOf(PORT), "--data", data.getPath(), "--config", configs.getPath())
                .redirectErrorStream(true)
                .redirectOutput(new File("target/stub-server.log"))
                .start();
        // Tries for about 10 s (100 tries, 100 ms apart) until the port takes a connection; a
        // server that exits first fails at once.
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", PORT)) {
                return new StubServer(process, data);
            } catch (IOException notYet) {
                if (!process.isAlive()) {
                    throw new IOException("stubs/server exited: see target/stub-server.log");
                }
                Thread.sleep(100);
            }
        }
        // Stopped on timeout so it does not hold the port when the next class starts one.
        process.destroy();
        throw new IOException("stubs/server did not start");
    }

    public File getData() {
        return data;
    }

    /** What the server keeps now (its data folder's state.json). */
    public JsonObject state() {
        try {
            // Read anew on each call, so it shows what the server holds at that moment; fails when
            // state.json does not exist.
            return JsonParser.parseString(new String(Files.readAllBytes(new File(data, "state.json").toPath()),
                    StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Sends a command to the server as the app does (a form post); its answer. */
    public static String command(String... namesAndValues) throws IOException {
        // Names go in as given and only values are encoded, so names must be URL-safe; an odd
        // count fails on the last name. ("cmd", "a b") sends format=json&cmd=a+b.
        StringBuilder form = new StringBuilder("format=json");
        for (int i = 0; i < namesAndValues.length; i += 2) {
            form.append('&').append(namesAndValues[i]).append('=')
                    .append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/").openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        // Answers of 400 and up come from the error stream, so a refusal comes back as its text,
        // not as an IOException.
        try (InputStream answer = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(answer.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Override
    public void close() {
        process.destroy();
        try {
            // Waits for the exit so the port is free before the next class starts a server.
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The machine's network: AWS (https://*.amazonaws.com, where the SDK's clients in AwsWrapper
     * send DynamoDB and STS calls) and the chart service (http://chart.apis.google.com, which the
     * QR details' OkHttp image loader reaches through the proxy selector) are this server; other
     * addresses go their way.
     */
    static final class Route implements java.net.URLStreamHandlerFactory {
        /** Set once for the JVM, whichever sandbox's copy of this class installed the route. */
        private static final String INSTALLED = "stubserver.route";
        /**
         * Made before the factory is set, so it keeps the JVM's own https handler; other https
         * addresses resolved against it open without coming back here.
         */
        private final java.net.URL https;

        private Route() throws java.net.MalformedURLException {
            https = new java.net.URL("https://localhost/");
        }

        static void install() throws IOException {
            synchronized (System.class) {
                // A system property, not a static field: each Robolectric sandbox loads its own
                // copy of this class, but the JVM takes a handler factory only once and throws an
                // Error on a second one. System.class is one lock for every copy.
                if (System.getProperty(INSTALLED) == null) {
                    java.net.URL.setURLStreamHandlerFactory(new Route());
                    java.net.ProxySelector.setDefault(new ChartRoute(java.net.ProxySelector.getDefault()));
                    System.setProperty(INSTALLED, "true");
                }
            }
        }

        @Override
        public java.net.URLStreamHandler createURLStreamHandler(String protocol) {
            if (!"https".equals(protocol)) {
                // Null lets the JVM use its built-in handler for http and every other protocol.
                return null;
            }
            return new java.net.URLStreamHandler() {
                @Override
                protected java.net.URLConnection openConnection(java.net.URL url) throws IOException {
                    if (url.getHost().endsWith(".amazonaws.com")) {
                        // Plain http to the server's port, keeping the path and query and dropping
                        // the host: a DynamoDB call to path / reaches the server at /.
                        return new java.net.URL("http", "127.0.0.1", PORT, url.getFile()).openConnection();
                    }
                    return new java.net.URL(https, url.toString()).openConnection();
                }
            };
        }
    }

    /**
     * Installs the route when the test run starts (surefire's listener), before any application
     * builds a network client that keeps the proxy selector it finds, whatever the class order.
     */
    public static final class RouteAtStart extends org.junit.runner.notification.RunListener {
        @Override
        public void testRunStarted(org.junit.runner.Description description) throws IOException {
            Route.install();
        }
    }

    static final class ChartRoute extends java.net.ProxySelector {
        private final java.net.ProxySelector others;

        ChartRoute(java.net.ProxySelector others) {
            this.others = others;
        }

        @Override
        public java.util.List<java.net.Proxy> select(java.net.URI uri) {
            if ("chart.apis.google.com".equals(uri.getHost())) {
                // As an HTTP proxy the server gets the full address in the request line, so it can
                // tell which address was asked for.
                return java.util.Collections.singletonList(new java.net.Proxy(java.net.Proxy.Type.HTTP,
                        new java.net.InetSocketAddress("127.0.0.1", PORT)));
            }
            return others.select(uri);
        }

        @Override
        public void connectFailed(java.net.URI uri, java.net.SocketAddress address, IOException e) {
            others.connectFailed(uri, address, e);
        }
    }

    /** One field to another of the records the server holds in a data source, sorted by the first. */
    public java.util.Map<String, String> records(int dataSourceId, String keyField, String valueField) {
        java.util.Map<String, String> records = new java.util.TreeMap<>();
        // Fails when the data source has no records or a record lacks either field; a key that
        // repeats keeps its last value.
        for (com.google.gson.JsonElement record : state().getAsJsonObject("items").getAsJsonArray(String.valueOf(dataSourceId))) {
            records.put(record.getAsJsonObject().get(keyField).getAsString(), record.getAsJsonObject().get(valueField).getAsString());
        }
        return records;
    }
}
