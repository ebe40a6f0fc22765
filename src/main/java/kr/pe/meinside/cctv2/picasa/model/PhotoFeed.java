/*
 * Fetches an album's photo feed with a GET to the given URL and parses each Atom entry into a
 * PhotoEntry in photos.
 */
package kr.pe.meinside.cctv2.picasa.model;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.Key;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 앨범의 사진 목록
 * 
 */
public class PhotoFeed {
	@Key("entry")
	public ArrayList<PhotoEntry> photos;

	/**
	 * The caller builds the whole URL, such as an album's feed link.
	 */
	public static PhotoFeed executeGet(HttpTransport transport, PicasaUrl url) throws IOException {
		HttpRequest request = transport.buildGetRequest();
		request.url = url;
		return request.execute().parseAs(PhotoFeed.class);
	}
}
