/*
 * Stands in for the vendor's version/config server that ota/VersionChecker asks
 * (POST /api/checkcfg/<appId>) and for the file host its answers point at (GET /files/<name>).
 * A JDK HTTP server on 127.0.0.1; point the app at it with the system property
 * toolbox.version.host = baseUrl(), set before VersionChecker is first loaded.
 * It holds only what its caller publishes.
 */
package com.mivarex.toolbox.host;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class VersionServer {
    private static final String TAG = "VersionServer";
    public static final String PROPERTY_HOST = "toolbox.version.host";
    public static final int CODE_NEW_VERSION = 0;
    public static final int CODE_LATEST = 100;
    public static final int CODE_UNKNOWN_CHANNEL = 101;
    /** Firmware channels "cooler"/"coolerdev", app channels "app"/"appdev". */
    private static final List<String> CHANNELS = Arrays.asList("cooler", "coolerdev", "app", "appdev");
    private static final String KEY_ALIAS = "update";
    private static final String KEY_PASSWORD = "toolbox";
    private static final Pattern VERSION_PART = Pattern.compile("\\d+|\\D+");

    private final Map<String, Release> mReleases = new ConcurrentHashMap<>();
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();
    private HttpServer mServer;

    private static VersionServer sShared;

    /**
     * This Robolectric sandbox's server, started on first use, with toolbox.version.host pointed
     * at it on every call. VersionChecker reads the setting once per sandbox, when first loaded,
     * so tests share this server (publish replaces a channel's release) instead of starting more.
     */
    public static synchronized VersionServer shared() throws IOException {
        if (sShared == null) {
            sShared = new VersionServer();
            sShared.start();
        }
        System.setProperty(PROPERTY_HOST, sShared.baseUrl());
        return sShared;
    }

    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/api/checkcfg/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleCheck(exchange);
            }
        });
        mServer.createContext("/files/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] file = mFiles.get(exchange.getRequestURI().getPath().substring("/files/".length()));
                Log.d(TAG, exchange.getRequestMethod() + " " + exchange.getRequestURI() + " found:" + (file != null));
                reply(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
            }
        });
        mServer.start();
        Log.i(TAG, "listening at " + baseUrl());
    }

    public void stop() {
        mServer.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /**
     * Makes version the latest of channel, with its release notes and its file served as
     * /files/fileName. A null file advertises a file the server does not hold (its download fails).
     */
    public void publish(String channel, String version, String notes, String fileName, byte[] file) {
        if (!CHANNELS.contains(channel)) {
            throw new IllegalArgumentException("unknown channel " + channel);
        }
        mReleases.put(channel, new Release(version, notes, fileName, file == null ? 0 : file.length));
        if (file == null) {
            mFiles.remove(fileName);
        } else {
            mFiles.put(fileName, file);
        }
    }

    /**
     * Builds an update APK of the app to publish(): the resource package aapt made (its binary
     * manifest names the app's package) and a stored filler entry of minSize bytes, signed by
     * the JDK's jarsigner with a key its keytool makes next to apk. Returns the signer's
     * certificate, which the installed app must carry for the update to be accepted.
     */
    public static byte[] buildSignedApk(File resourcePackage, int minSize, File apk) throws Exception {
        try (ZipFile in = new ZipFile(resourcePackage);
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            for (ZipEntry entry : Collections.list(in.entries())) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(in.getInputStream(entry).readAllBytes());
            }
            byte[] filler = new byte[minSize];
            CRC32 crc = new CRC32();
            crc.update(filler);
            ZipEntry entry = new ZipEntry("assets/filler");
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(filler.length);
            entry.setCrc(crc.getValue());
            out.putNextEntry(entry);
            out.write(filler);
        }
        File keyStore = new File(apk.getPath() + ".p12");
        keyStore.delete();
        String bin = System.getProperty("java.home") + "/bin/";
        run(bin + "keytool", "-genkeypair", "-keystore", keyStore.getPath(), "-storepass", KEY_PASSWORD,
                "-alias", KEY_ALIAS, "-keyalg", "RSA", "-dname", "CN=com.mivarex.toolbox");
        run(bin + "jarsigner", "-keystore", keyStore.getPath(), "-storepass", KEY_PASSWORD, apk.getPath(), KEY_ALIAS);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, KEY_PASSWORD.toCharArray());
        }
        return store.getCertificate(KEY_ALIAS).getEncoded();
    }

    private static void run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + ": " + output);
        }
    }

    private void handleCheck(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, new byte[0]);
            return;
        }
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Log.d(TAG, exchange.getRequestURI() + " " + request);
            String channel = request.optString("version");
            String keywords = request.optString("keywords");
            Release release = mReleases.get(channel);
            if (!CHANNELS.contains(channel)) {
                answer.put("Code", CODE_UNKNOWN_CHANNEL).put("Message", "unknown version " + channel);
            } else if (release == null || compareVersions(release.mVersion, keywords) <= 0) {
                answer.put("Code", CODE_LATEST).put("Message", "no version newer than " + keywords);
            } else {
                JSONObject data = new JSONObject();
                data.put("KeyWords", release.mVersion);
                data.put("FileUrl", baseUrl() + "/files/" + release.mFileName);
                data.put("Description", release.mNotes);
                data.put("FileLen", release.mFileLen);
                answer.put("Code", CODE_NEW_VERSION).put("Data", data);
            }
        } catch (JSONException e) {
            reply(exchange, 400, new byte[0]);
            return;
        }
        reply(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Compares runs of digits by value and other runs as text, so "V1.10" is after "V1.9". */
    static int compareVersions(String a, String b) {
        Matcher ma = VERSION_PART.matcher(a);
        Matcher mb = VERSION_PART.matcher(b);
        while (ma.find()) {
            if (!mb.find()) {
                return 1;
            }
            String pa = ma.group();
            String pb = mb.group();
            int c = Character.isDigit(pa.charAt(0)) && Character.isDigit(pb.charAt(0))
                    ? new BigInteger(pa).compareTo(new BigInteger(pb)) : pa.compareTo(pb);
            if (c != 0) {
                return c;
            }
        }
        return mb.find() ? -1 : 0;
    }

    private static class Release {
        final String mVersion;
        final String mNotes;
        final String mFileName;
        final int mFileLen;

        Release(String version, String notes, String fileName, int fileLen) {
            mVersion = version;
            mNotes = notes;
            mFileName = fileName;
            mFileLen = fileLen;
        }
    }
}
