package com.solrafen.snappii.testing;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Runs stubs/server (the backend's stand-in) on the port that the sample config's request
 * processor URL names, with a fresh data folder, for one test class.
 */
public final class StubServer implements AutoCloseable {

    public static final int PORT = 8765;

    private final Process process;
    private final File data;

    private StubServer(Process process, File data) {
        this.process = process;
        this.data = data;
    }

    public static StubServer start() throws IOException, InterruptedException {
        File data = Files.createTempDirectory("stub-server").toFile();
        Process process = new ProcessBuilder("python3", "stubs/server/server.py",
                "--port", String.valueOf(PORT), "--data", data.getPath())
                .redirectErrorStream(true)
                .redirectOutput(new File("target/stub-server.log"))
                .start();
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
        process.destroy();
        throw new IOException("stubs/server did not start");
    }

    public File getData() {
        return data;
    }

    @Override
    public void close() {
        process.destroy();
    }

    /** The server's state (state.json): users, data-source items by data source id, ... */
    public com.google.gson.JsonObject state() {
        try {
            return com.google.gson.JsonParser.parseString(new String(Files.readAllBytes(
                    new File(data, "state.json").toPath()), java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** One field to another of the records the server holds in a data source, sorted by the first. */
    public java.util.Map<String, String> records(int dataSourceId, String keyField, String valueField) {
        java.util.Map<String, String> records = new java.util.TreeMap<>();
        for (com.google.gson.JsonElement record : state().getAsJsonObject("items").getAsJsonArray(String.valueOf(dataSourceId))) {
            records.put(record.getAsJsonObject().get(keyField).getAsString(), record.getAsJsonObject().get(valueField).getAsString());
        }
        return records;
    }
}
