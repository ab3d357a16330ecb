/*
 * Stand-in for the ad server, which is not part of this SDK: it answers ad requests from the files
 * in stubs/creatives/, serves those files and a landing page, and records tracking calls.
 * Run alone with `java stubs/AdServer.java PORT` from the project root, or in-process (port 0
 * picks a free one). Plain JDK, no Android.
 */
package com.zalrelor.youlansdk.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class AdServer {

    /** The tracking event codes that the SDK's views send. */
    private static final int[] EVENTS = {2, 11, 20, 22, 23, 29, 30, 31};

    private final HttpServer server;
    private final File creatives = new File("stubs/creatives");
    private final String base;

    /** Each tracking call as "adSpaceId event", in the order received. */
    public final List<String> tracked = Collections.synchronizedList(new ArrayList<>());
    /** The body of each ad request, in the order received. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public AdServer(int port) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        base = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort();
        server.createContext("/ad", this::answerAd);
        server.createContext("/creatives/", exchange -> {
            File file = new File(creatives, exchange.getRequestURI().getPath().substring("/creatives/".length()));
            if (file.isFile()) {
                reply(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                reply(exchange, 404, new byte[0]);
            }
        });
        server.createContext("/landing", exchange -> reply(exchange, 200,
                "<html><body>Landing page</body></html>".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/track", exchange -> {
            String call = exchange.getRequestURI().getQuery().replaceAll("space=(.*)&event=(.*)", "$1 $2");
            System.out.println("track " + call);
            tracked.add(call);
            reply(exchange, 200, new byte[0]);
        });
        server.start();
    }

    /** The address that AdManager.setServerUrl takes. */
    public String adUrl() {
        return base + "/ad";
    }

    public String baseUrl() {
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    private void answerAd(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(body);
        String space = field(body, "adspace_id", "\"([^\"]*)\"");
        File file = find(space);
        String json;
        if (file == null) {
            json = "{\"status\":\"0\",\"errcode\":\"unknown ad space " + space + "\"}";
        } else {
            String name = file.getName();
            String extension = name.substring(name.lastIndexOf('.') + 1);
            String type = extension.equals("html") ? "html5" : extension.equals("mp4") ? "video" : "img";
            BufferedImage image = type.equals("img") ? ImageIO.read(file) : null;
            int width = image != null ? image.getWidth() : Integer.parseInt(field(body, "width", "(\\d+)"));
            int height = image != null ? image.getHeight() : Integer.parseInt(field(body, "height", "(\\d+)"));
            StringBuilder items = new StringBuilder();
            for (int event : EVENTS) {
                items.append(items.length() == 0 ? "" : ",").append("{\"event\":").append(event)
                        .append(",\"url\":\"").append(base).append("/track?space=").append(space)
                        .append("&event=").append(event).append("\"}");
            }
            json = "{\"status\":\"1\",\"creative\":[{\"type\":\"" + type + "\",\"url\":\"" + base + "/creatives/" + name
                    + "\",\"width\":" + width + ",\"height\":" + height + ",\"items\":[" + items
                    + "],\"materials\":[{\"url\":\"" + base + "/landing?space=" + space + "\"}]}]}";
        }
        reply(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    /** The creative whose base name is the ad space id, or null. */
    private File find(String space) {
        File[] files = creatives.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.getName().startsWith(space + ".")) {
                return file;
            }
        }
        return null;
    }

    private static String field(String json, String key, String valuePattern) {
        Matcher matcher = Pattern.compile("\"" + key + "\"\\s*:\\s*" + valuePattern).matcher(json);
        return matcher.find() ? matcher.group(1) : "";
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        AdServer server = new AdServer(Integer.parseInt(args[0]));
        System.out.println("ad server at " + server.adUrl());
    }
}
