/*
 * Maps a Picasa album entry from Atom XML through its @Key names. It adds the album's access and
 * photo count to the title and links it shares with photos, and it creates albums by posting an
 * entry and parsing the server's reply.
 */
package kr.pe.meinside.cctv2.picasa.model;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.Key;
import com.google.api.client.xml.atom.AtomContent;
import com.google.api.data.picasa.v2.atom.PicasaWebAlbumsAtom;

import java.io.IOException;

/**
 * 앨범
 * 
 */
public class AlbumEntry extends Entry {
	@Key("gphoto:access")
	public String access;

	@Key("gphoto:numphotos")
	public int numPhotos;

	// 앨범의 사진 목록(feed) 링크
	public String getFeedLink() {
		// Null when no link carries the feed rel, including when the entry was parsed without any
		// links.
		return Link.find(links, "http://schemas.google.com/g/2005#feed");
	}

	// 새 앨범을 postLink로 보내고, 생성된 앨범을 돌려받는다.
	public static AlbumEntry executeInsert(HttpTransport transport, AlbumEntry entry, String postLink) throws IOException {
		AtomContent content = new AtomContent();
		content.namespaceDictionary = PicasaWebAlbumsAtom.NAMESPACE_DICTIONARY;
		content.entry = entry;

		HttpRequest request = transport.buildPostRequest();
		request.url = new PicasaUrl(postLink);
		request.content = content;
		return request.execute().parseAs(AlbumEntry.class);
	}
}
