/*
 * Stand-in for the POI server that KMLPOIProvider reads, to run on this machine. It answers
 * /butterfly.kml.php, whatever its query, with the KML file that it is given, and serves the files
 * that lie beside that KML file, such as the icons that its placemarks' hrefs name.
 *
 * Run: java stubs/PoiServer.java <port> <file.kml>
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class PoiServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path kml = Path.of(args[1]).toAbsolutePath();
        Path folder = kml.getParent();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = path.equals("/butterfly.kml.php") ? kml : folder.resolve(path.substring(1)).normalize();
            // only the KML file and the files beside it
            if (file.startsWith(folder) && Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        System.out.println("POI server at http://localhost:" + port + "/butterfly.kml.php");
    }
}
