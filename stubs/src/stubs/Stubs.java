/*
 * Starts the stand-ins for the servers the app talks to (the app's own backend can't be had):
 * MerchantPlatform (sign-in), LiveBackend (premc: licence check, rooms, scripts, goods),
 * FileStore (uploads, the apk), KuaishouLive (live.kuaishou.com), MeituanLive (mlive.meituan.com) and
 * the live platforms (Platform: DouyinEcommerce, DouyinLocal, WeixinChannels, each with its own entries
 * /stub/{platform}/...), all behind one Router on an HTTPS server at 127.0.0.1:443 and an HTTP one at
 * 127.0.0.1:80 (the platforms' websockets listen on their own addresses); the JVM finds them by the host
 * names of stubs/hosts
 * (-Djdk.net.hosts.file) and trusts their certificate by target/stubs.p12 (made by tools/build.sh).
 *
 * main() starts them and blocks; start() does the same in-process for tests and returns once they
 * listen. The own entry, /stub/... on every host, is where tries and tests add state as the
 * user's phone or a platform would, or read it:
 *   GET  /stub/ping                         "stubs"
 *   GET  /stub/state                        everything held, as JSON
 *   POST /stub/reset                        forget everything, read stubs/accounts.json again
 *   POST /stub/account                      add or replace an account (JSON or form: username,
 *                                           password, merchantName, merchantNum, businessId)
 *   PUT  /stub/file?url=https://host/path[&type=content/type]
 *                                           serve the request body at that address
 * Settings (-D): stubs.dir (default: the folder of jdk.net.hosts.file, else ./stubs),
 * stubs.keystore (default: javax.net.ssl.trustStore, else target/stubs.p12), stubs.apk (a file
 * served as the app's apk), stubs.address, stubs.httpsPort, stubs.httpPort (127.0.0.1, 443, 80).
 */
package stubs;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import stubs.Router.Reply;
import stubs.Router.Req;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Stubs {

    private static Stubs running;

    public final Router router = new Router();
    public final MerchantPlatform merchants;
    public final LiveBackend backend;
    public final FileStore files = new FileStore();
    public final KuaishouLive kuaishou;
    public final MeituanLive meituan;
    /** The live platforms' stand-ins (Platform): their state, reset and own entries. */
    private final java.util.List<Platform> platforms = new java.util.ArrayList<>();
    public final DouyinLive douyin = new DouyinLive();

    private Stubs() throws Exception {
        merchants = new MerchantPlatform(stubsDir().resolve("accounts.json"));
        backend = new LiveBackend(merchants);
        merchants.join(router);
        backend.join(router);
        files.join(router);
        platform(new DouyinEcommerce());
        platform(new DouyinLocal());
        platform(new WeixinChannels());
        douyin.join(this);
        ownEntry("ping", req -> Reply.text(200, "stubs"));
        ownEntry("state", req -> {
            synchronized (backend) { // the backend changes its rows under this lock
                return Reply.json(Reply.map("merchants", merchants.state(), "backend", backend.state(),
                        "files", files.state(), "platforms", platforms.stream().map(Platform::state).toArray()));
            }
        });
        ownEntry("reset", req -> {
            reset();
            return Reply.json(Reply.map("code", "SUCCESS"));
        });
        ownEntry("account", this::putAccount);
        ownEntry("file", req -> {
            if (req.param("url") == null) {
                return Reply.json(400, Reply.map("code", "FAIL", "message", "url"));
            }
            files.put(req.param("url"), req.param("type") != null ? req.param("type") : "application/octet-stream", req.body);
            return Reply.json(Reply.map("code", "SUCCESS", "url", req.param("url")));
        });
        kuaishou = new KuaishouLive(this);
        meituan = new MeituanLive(this);
        reset();
    }

    private void platform(Platform p) {
        platforms.add(p);
        p.join(this);
    }

    /** Answers /stub/{name} on every host: the way in for tries and tests. */
    public void ownEntry(String name, Router.Endpoint endpoint) {
        router.route("*", "/stub/" + name, endpoint);
    }

    /** stubs/: -Dstubs.dir, else beside the hosts file the JVM was given, else ./stubs. */
    static Path stubsDir() {
        String dir = System.getProperty("stubs.dir");
        String hosts = System.getProperty("jdk.net.hosts.file");
        if (dir == null && hosts != null) {
            return Paths.get(hosts).toAbsolutePath().getParent();
        }
        return Paths.get(dir != null ? dir : "stubs");
    }

    /** Forgets all state and reads the accounts again (the in-process twin of POST /stub/reset). */
    public synchronized void reset() throws IOException {
        merchants.reset();
        backend.reset();
        files.reset();
        kuaishou.reset();
        meituan.reset();
        platforms.forEach(Platform::reset);
        douyin.reset();
    }

    private Reply putAccount(Req req) {
        MerchantPlatform.Account a;
        if (req.body.length > 0 && req.body[0] == '{') {
            a = Router.GSON.fromJson(JsonParser.parseString(new String(req.body, StandardCharsets.UTF_8)), MerchantPlatform.Account.class);
        } else {
            a = Router.GSON.fromJson(Router.GSON.toJsonTree(req.params), MerchantPlatform.Account.class);
        }
        if (a.username == null || a.password == null || a.businessId == null) {
            return Reply.json(400, Reply.map("code", "FAIL", "message", "username, password, businessId"));
        }
        merchants.put(a);
        return Reply.json(Reply.map("code", "SUCCESS"));
    }

    private void listen() throws Exception {
        String address = System.getProperty("stubs.address", "127.0.0.1");
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubs");
            t.setDaemon(true);
            return t;
        });
        HttpsServer https = HttpsServer.create(new InetSocketAddress(address, Integer.getInteger("stubs.httpsPort", 443)), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        HttpServer http = HttpServer.create(new InetSocketAddress(address, Integer.getInteger("stubs.httpPort", 80)), 0);
        for (HttpServer s : new HttpServer[]{https, http}) {
            s.createContext("/", router);
            s.setExecutor(pool);
        }
        // A server's dispatcher thread takes the daemon flag of the thread that starts it: started
        // from a daemon, the servers do not keep a test's JVM alive (main() waits on its own).
        Thread starter = new Thread(() -> {
            https.start();
            http.start();
        });
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    /** The key store is the trust store the JVM was given (target/stubs.p12 from tools/build.sh). */
    static SSLContext sslContext() throws Exception {
        String file = System.getProperty("stubs.keystore", System.getProperty("javax.net.ssl.trustStore", "target/stubs.p12"));
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, password);
        } catch (IOException e) {
            throw new IOException("no key store " + file + ": the build (tools/build.sh) makes it", e);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    /**
     * Starts the stand-ins once and returns when they listen; later calls return the same ones.
     * Returns null when another class loader or process already serves them on these ports: then
     * reach their state through /stub/....
     */
    public static synchronized Stubs start() {
        if (running == null) {
            try {
                Stubs s = new Stubs();
                s.listen();
                running = s;
            } catch (BindException e) {
                if (!answering()) {
                    throw new UncheckedIOException("stubs: port taken (ports 80 and 443 need root)", e);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return running;
    }

    private static boolean answering() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Integer.getInteger("stubs.httpPort", 80)
                    + "/stub/ping").openConnection();
            return c.getResponseCode() == 200 && new String(Req.readAll(c.getInputStream()), StandardCharsets.UTF_8).equals("stubs");
        } catch (IOException e) {
            return false;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        if (start() == null) {
            System.out.println("stubs: already running");
            return;
        }
        System.out.println("stubs: listening on https://127.0.0.1:443 and http://127.0.0.1:80 (host names: "
                + stubsDir().resolve("hosts") + ")");
        new CountDownLatch(1).await();
    }
}
