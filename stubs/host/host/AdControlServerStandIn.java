/*
 * Host stand-in for the ad-control server, which the ad-control library asks for its config.
 * It listens on this machine at the port and path of the app's ad_control_url setting and
 * answers every update request (a form POST) with the config text it was given: the server's
 * side of the exchange, so that text is the encrypted form (encrypt() makes it, with the key the
 * app's DES decrypts with).
 */
package host;

import com.dratara.weather.timestamp.camera.R;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class AdControlServerStandIn {
    private static final String KEY = "aDc0ntr1";

    private final HttpServer server;

    private AdControlServerStandIn(HttpServer server) {
        this.server = server;
    }

    /** Base64 of the DES/ECB/PKCS5 encryption of the config, as the server sends it. */
    public static String encrypt(String config) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec(KEY.getBytes(StandardCharsets.UTF_8))));
        return Base64.getEncoder().encodeToString(cipher.doFinal(config.getBytes(StandardCharsets.UTF_8)));
    }

    /** Starts answering update requests with the text. */
    public static AdControlServerStandIn start(String text) throws Exception {
        URI uri = URI.create(RuntimeEnvironment.getApplication().getString(R.string.ad_control_url));
        HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        byte[] answer = text.getBytes(StandardCharsets.UTF_8);
        server.createContext(uri.getPath(), exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                in.readAllBytes();
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
            } else {
                exchange.sendResponseHeaders(200, answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            }
            exchange.close();
        });
        server.start();
        return new AdControlServerStandIn(server);
    }

    public void stop() {
        server.stop(0);
    }
}
