// A stand-in for the ad server that TutuAdView asks (TuURL, http://adserver.example/index/softer/sdk): not the
// ad service, only enough of it for the view's code to run. It takes proxied HTTP on 127.0.0.1, so a run points
// the view at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT. It serves the ad list given to it,
// with {w} and {h} replaced by the size asked, solid PNGs at /img/{w}x{h}.png, and counts hits.
// By hand, from the project root: java stubs/adserver/AdServer.java [port], serving stubs/adserver/ads.xml.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class AdServer
{
	public static final int IMAGE_COLOR = 0xFFBBDEFB;
	static final Pattern AD_LIST = Pattern.compile(".*/getAdv/sid/[^/]+/w/(\\d+)/h/(\\d+)/id/[^/]+/V/5");
	static final Pattern IMAGE = Pattern.compile("/img/(\\d+)x(\\d+)\\.png");
	static final Pattern HIT = Pattern.compile(".*/hitAdv/id/([^/]+)");

	public volatile String adList;
	public final List<String> paths = new CopyOnWriteArrayList<String>();
	public final Map<String, Integer> hits = new ConcurrentHashMap<String, Integer>();
	boolean print;
	private final HttpServer server;

	public AdServer(int port, String adList) throws IOException
	{
		this.adList = adList;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	public int port()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		paths.add(path);
		if (print)
			System.out.println(path);
		byte[] body = new byte[0];
		int status = 200;
		Matcher m;
		if ((m = AD_LIST.matcher(path)).matches())
		{
			body = adList.replace("{w}", m.group(1)).replace("{h}", m.group(2)).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		}else if ((m = IMAGE.matcher(path)).matches())
		{
			BufferedImage image = new BufferedImage(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics g = image.getGraphics();
			g.setColor(new Color(IMAGE_COLOR));
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			body = png.toByteArray();
			exchange.getResponseHeaders().set("Content-Type", "image/png");
		}else if ((m = HIT.matcher(path)).matches())
		{
			hits.merge(m.group(1), 1, Integer::sum);
		}else
		{
			status = 404;
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		AdServer server = new AdServer(port, Files.readString(Path.of("stubs/adserver/ads.xml")));
		server.print = true;
		System.out.println("ad server stand-in on 127.0.0.1:" + server.port());
	}
}
