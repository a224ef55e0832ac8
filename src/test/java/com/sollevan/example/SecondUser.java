package com.sollevan.example;

import com.alibaba.fastjson.JSON;
import com.zalmevik.stub.server.RoomServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 * Another user of the room: the example host running a script, or another program such as the
 * library example, in a process of its own (the engine is one per process), as a second device
 * would. What it prints is kept for the test.
 */
public class SecondUser implements AutoCloseable {
    private final Process process;
    private final List<String> lines = new ArrayList<>();

    public SecondUser(String... script) throws IOException {
        this(ExampleHost.class, scriptFile(script));
    }

    /** Another user that runs a program of its own, such as the library example, with those arguments. */
    public SecondUser(Class<?> program, String... args) throws IOException {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        List<String> command = new ArrayList<>(Arrays.asList(java, "-Drobolectric.usePreinstrumentedJars=false",
                "-cp", System.getProperty("java.class.path"), program.getName()));
        command.addAll(Arrays.asList(args));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (lines) {
                        lines.add(line);
                        lines.notifyAll();
                    }
                }
            } catch (IOException ignored) {
                // the process ended
            }
        }, "second-user");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Another user who, camera and microphone granted, enters room1 on that server in a family ("" or "2"),
     * puts a local view "local" on the page and runs the lines given.
     */
    public static SecondUser inRoom(RoomServer server, String userId, String family, String... then) throws IOException {
        return new SecondUser(Stream.concat(Stream.of(
                call("sn-uts-hicloud", "requestPermissionByJs"),
                call("RTCModule", "setCallback"),
                "{\"target\":\"RTCModule\",\"method\":\"createEngine\",\"args\":[{\"debug\":false}]}",
                call("RTCModule", "setParameter2", "n_rs", server.getAddress()),
                call("RTCModule", "setParameter2", "n_sr", "false"),
                call("RTCModule", "enterRoom" + family, PluginHost.room(userId)),
                "{\"wait\":\"enterRoom" + family + "\",\"timeout\":30000}",
                "{\"create\":\"rtc-local-view\",\"ref\":\"local\"}"), Stream.of(then)).toArray(String[]::new));
    }

    /** A script line: a JS call. */
    public static String call(String target, String method, Object... args) {
        return "{\"target\":\"" + target + "\",\"method\":\"" + method + "\",\"args\":" + JSON.toJSONString(args) + "}";
    }

    /** A script line: the app runs for that long. */
    public static String sleep(long ms) {
        return "{\"sleep\":" + ms + "}";
    }

    private static String scriptFile(String... script) throws IOException {
        File file = File.createTempFile("second-user", ".jsonl");
        file.deleteOnExit();
        Files.write(file.toPath(), Arrays.asList(script), StandardCharsets.UTF_8);
        return file.getPath();
    }

    /** The first line it printed that contains all the parts, or null after the timeout. */
    public String await(long timeoutMs, String... parts) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (lines) {
            while (true) {
                for (String line : lines) {
                    if (Arrays.stream(parts).allMatch(line::contains)) {
                        return line;
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                lines.wait(left);
            }
        }
    }

    /** Waits for the script to end. */
    public int waitFor() throws InterruptedException {
        return process.waitFor();
    }

    @Override
    public void close() {
        process.destroy();
    }
}
