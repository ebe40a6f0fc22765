// Stand-in for Picasa Web Albums (the real server no longer exists): a small in-memory
// GData Atom server bound to 127.0.0.1, used for local runs and tests.
package picasa;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class PicasaServer {
	private static final String ATOM = "http://www.w3.org/2005/Atom";
	private static final String GPHOTO = "http://schemas.google.com/photos/2007";
	private static final String NS = " xmlns=\"" + ATOM + "\" xmlns:gphoto=\"" + GPHOTO + "\""
			+ " xmlns:media=\"http://search.yahoo.com/mrss/\""
			+ " xmlns:openSearch=\"http://a9.com/-/spec/opensearch/1.1/\""
			+ " xmlns:gd=\"http://schemas.google.com/g/2005\"";
	private static final String HEAD = "<?xml version='1.0' encoding='UTF-8'?>";
	private static final String USER = "api/user/default";

	private static class Album {
		String id, title, access;
		final List<Photo> photos = new ArrayList<>();
	}

	private static class Photo {
		String id, title, type;
		byte[] data;
		long timestamp;
	}

	private final HttpServer server;
	private final ExecutorService executor;
	private final String token;
	private final int pageSize;
	private final List<Album> albums = new ArrayList<>();
	private long nextId = 1;

	private PicasaServer(HttpServer server, ExecutorService executor, String token, int pageSize) {
		this.server = server;
		this.executor = executor;
		this.token = token;
		// The page size is fixed when the server starts, and the album list ignores any
		// max-results query parameter, which the real service honoured.
		this.pageSize = Math.max(1, pageSize);
	}

	public static PicasaServer start(int port, String token, int pageSize) throws IOException {
		// Binds only to the loopback address and keeps every album and photo in memory, so all
		// data is lost when the server stops.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		ExecutorService executor = Executors.newCachedThreadPool();
		PicasaServer s = new PicasaServer(http, executor, token, pageSize);
		http.createContext("/", s::handle);
		http.setExecutor(executor);
		http.start();
		return s;
	}

	public String getRoot() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/data/";
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			String method = ex.getRequestMethod().toUpperCase();
			String path = ex.getRequestURI().getPath();
			if (!path.startsWith("/data/")) {
				send(ex, 404, null, null);
				return;
			}
			String[] p = path.substring(6).split("/");
			boolean media = p.length == 3 && p[0].equals("media");
			// Photo bytes are served without any Authorization header, and every other request
			// must carry exactly the ClientLogin header built from the configured token.
			if (!(media && method.equals("GET"))
					&& !("GoogleLogin auth=" + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				send(ex, 401, null, null);
				return;
			}
			synchronized (this) {
				route(ex, method, p, media, body);
			}
		} catch (RuntimeException e) {
			send(ex, 500, null, null);
		} finally {
			ex.close();
		}
	}

	private void route(HttpExchange ex, String method, String[] p, boolean media, byte[] body) throws IOException {
		String rest = String.join("/", p);
		if (media) {
			Photo ph = method.equals("GET") ? findPhoto(findAlbum(p[1]), p[2]) : null;
			if (ph == null) send(ex, 404, null, null);
			else send(ex, 200, ph.type, ph.data);
		} else if (rest.equals("feed/" + USER) && method.equals("GET")) {
			xml(ex, 200, albumList(ex.getRequestURI().getQuery()));
		} else if (rest.equals("feed/" + USER) && method.equals("POST")) {
			createAlbum(ex, body);
		} else if (p.length == 6 && rest.startsWith("feed/" + USER + "/albumid/")) {
			Album a = findAlbum(p[5]);
			if (a == null) {
				send(ex, 404, null, null);
			} else if (method.equals("GET")) {
				// The album feed lists every photo at once, with no start-index paging as the real
				// service had.
				xml(ex, 200, albumFeed(a));
			} else if (method.equals("POST")) {
				// The upload body is stored as raw bytes, with the Content-Type header as its
				// type; a multipart upload carrying metadata is not parsed, though the real
				// service accepted one.
				Photo ph = new Photo();
				ph.id = String.valueOf(nextId++);
				String slug = ex.getRequestHeaders().getFirst("Slug");
				ph.title = slug == null || slug.isBlank() ? "photo" : slug;
				String ct = ex.getRequestHeaders().getFirst("Content-Type");
				ph.type = ct == null ? "application/octet-stream" : ct;
				ph.data = body;
				ph.timestamp = System.currentTimeMillis();
				a.photos.add(ph);
				xml(ex, 201, HEAD + photoEntry(a, ph, true));
			} else {
				send(ex, 404, null, null);
			}
		} else if (method.equals("DELETE") && p.length == 6 && rest.startsWith("entry/" + USER + "/albumid/")) {
			Album a = findAlbum(p[5]);
			if (a == null) send(ex, 404, null, null);
			else {
				albums.remove(a);
				send(ex, 200, null, null);
			}
		} else if (method.equals("DELETE") && p.length == 8 && rest.startsWith("entry/" + USER + "/albumid/")
				&& p[6].equals("photoid")) {
			Album a = findAlbum(p[5]);
			Photo ph = findPhoto(a, p[7]);
			if (ph == null) send(ex, 404, null, null);
			else {
				a.photos.remove(ph);
				send(ex, 200, null, null);
			}
		} else {
			send(ex, 404, null, null);
		}
	}

	private void createAlbum(HttpExchange ex, byte[] body) throws IOException {
		String title, access;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
			title = text(doc.getElementsByTagNameNS(ATOM, "title"));
			access = text(doc.getElementsByTagNameNS(GPHOTO, "access"));
		} catch (Exception e) {
			send(ex, 400, null, null);
			return;
		}
		if (title == null || title.isBlank()) {
			send(ex, 400, null, null);
			return;
		}
		Album a = new Album();
		a.id = String.valueOf(nextId++);
		a.title = title.trim();
		a.access = access == null || access.isBlank() ? "private" : access.trim();
		albums.add(a);
		xml(ex, 201, HEAD + albumEntry(a, true));
	}

	private String albumList(String query) {
		int start = 1;
		if (query != null) {
			for (String kv : query.split("&")) {
				if (kv.startsWith("start-index=")) {
					try {
						start = Math.max(1, Integer.parseInt(kv.substring(12)));
					} catch (NumberFormatException ignored) {
					}
				}
			}
		}
		String feed = getRoot() + "feed/" + USER;
		StringBuilder sb = new StringBuilder(HEAD).append("<feed").append(NS).append('>');
		sb.append("<id>").append(esc(feed)).append("</id><title>default</title>");
		sb.append("<link rel=\"http://schemas.google.com/g/2005#post\" href=\"").append(esc(feed)).append("\"/>");
		int end = Math.min(albums.size(), start - 1 + pageSize);
		if (end < albums.size()) {
			sb.append("<link rel=\"next\" href=\"").append(esc(feed + "?start-index=" + (end + 1))).append("\"/>");
		}
		sb.append("<openSearch:totalResults>").append(albums.size()).append("</openSearch:totalResults>");
		sb.append("<openSearch:startIndex>").append(start).append("</openSearch:startIndex>");
		sb.append("<openSearch:itemsPerPage>").append(pageSize).append("</openSearch:itemsPerPage>");
		for (int i = start - 1; i < end; i++) sb.append(albumEntry(albums.get(i), false));
		return sb.append("</feed>").toString();
	}

	private String albumEntry(Album a, boolean standalone) {
		String r = getRoot();
		return "<entry" + (standalone ? NS : "") + "><id>" + esc(r + "entry/" + USER + "/albumid/" + a.id) + "</id>"
				+ "<category scheme=\"http://schemas.google.com/g/2005#kind\" term=\"" + GPHOTO + "#album\"/>"
				+ "<title>" + esc(a.title) + "</title><gphoto:id>" + esc(a.id) + "</gphoto:id>"
				+ "<gphoto:access>" + esc(a.access) + "</gphoto:access>"
				+ "<gphoto:numphotos>" + a.photos.size() + "</gphoto:numphotos>"
				+ "<link rel=\"http://schemas.google.com/g/2005#feed\" href=\""
				+ esc(r + "feed/" + USER + "/albumid/" + a.id) + "\"/>"
				+ "<link rel=\"edit\" href=\"" + esc(r + "entry/" + USER + "/albumid/" + a.id) + "\"/></entry>";
	}

	private String albumFeed(Album a) {
		StringBuilder sb = new StringBuilder(HEAD).append("<feed").append(NS).append('>');
		sb.append("<id>").append(esc(getRoot() + "feed/" + USER + "/albumid/" + a.id)).append("</id>");
		sb.append("<title>").append(esc(a.title)).append("</title>");
		sb.append("<gphoto:id>").append(esc(a.id)).append("</gphoto:id>");
		sb.append("<gphoto:numphotos>").append(a.photos.size()).append("</gphoto:numphotos>");
		for (Photo ph : a.photos) sb.append(photoEntry(a, ph, false));
		return sb.append("</feed>").toString();
	}

	private String photoEntry(Album a, Photo ph, boolean standalone) {
		String r = getRoot(), edit = r + "entry/" + USER + "/albumid/" + a.id + "/photoid/" + ph.id;
		String url = esc(r + "media/" + a.id + "/" + ph.id);
		// The thumbnail points at the full image with fixed 144 by 108 dimensions, whereas the
		// real service served a scaled copy.
		return "<entry" + (standalone ? NS : "") + "><id>" + esc(edit) + "</id>"
				+ "<category scheme=\"http://schemas.google.com/g/2005#kind\" term=\"" + GPHOTO + "#photo\"/>"
				+ "<title>" + esc(ph.title) + "</title><gphoto:id>" + esc(ph.id) + "</gphoto:id>"
				+ "<gphoto:timestamp>" + ph.timestamp + "</gphoto:timestamp>"
				+ "<media:group><media:content url=\"" + url + "\" type=\"" + esc(ph.type) + "\" medium=\"image\"/>"
				+ "<media:thumbnail url=\"" + url + "\" width=\"144\" height=\"108\"/></media:group>"
				+ "<link rel=\"edit\" href=\"" + esc(edit) + "\"/></entry>";
	}

	private Album findAlbum(String id) {
		for (Album a : albums) if (a.id.equals(id)) return a;
		return null;
	}

	private static Photo findPhoto(Album a, String id) {
		if (a != null) for (Photo ph : a.photos) if (ph.id.equals(id)) return ph;
		return null;
	}

	private static String text(NodeList list) {
		return list.getLength() == 0 ? null : list.item(0).getTextContent();
	}

	private static String esc(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static void xml(HttpExchange ex, int status, String doc) throws IOException {
		send(ex, status, "application/atom+xml", doc.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		if (type != null) ex.getResponseHeaders().set("Content-Type", type);
		if (body == null || body.length == 0) {
			ex.sendResponseHeaders(status, -1);
			return;
		}
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
