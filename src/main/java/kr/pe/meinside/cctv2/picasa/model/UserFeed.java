/*
 * Fetches one page of a user's album feed by GET and parses its links and album entries. The post
 * link is where AlbumEntry.executeInsert sends new albums, and the next link leads to the
 * following page.
 */
package kr.pe.meinside.cctv2.picasa.model;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.Key;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 사용자의 앨범 목록 (한 페이지)
 * 
 */
public class UserFeed {
	@Key("link")
	public List<Link> links;

	@Key("entry")
	public ArrayList<AlbumEntry> albums;

	// 새 앨범을 보낼 링크
	public String getPostLink() {
		return Link.find(links, "http://schemas.google.com/g/2005#post");
	}

	// 다음 페이지 링크 (마지막 페이지이면 null)
	public String getNextLink() {
		return Link.find(links, "next");
	}

	public static UserFeed executeGet(HttpTransport transport, PicasaUrl url) throws IOException {
		HttpRequest request = transport.buildGetRequest();
		request.url = url;
		return request.execute().parseAs(UserFeed.class);
	}
}
