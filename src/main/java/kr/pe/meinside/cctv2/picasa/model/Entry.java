/*
 * Holds the Atom fields that albums and photos share, and deletes an entry by sending DELETE to
 * the address of its edit link.
 */
package kr.pe.meinside.cctv2.picasa.model;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.Key;

import java.io.IOException;
import java.util.List;

/**
 * Atom entry: 앨범과 사진이 함께 쓰는 부분
 * 
 */
public class Entry {
	@Key
	public String title;

	@Key("link")
	public List<Link> links;

	// edit 링크로 DELETE를 보낸다.
	public void executeDelete(HttpTransport transport) throws IOException {
		HttpRequest request = transport.buildDeleteRequest();
		// Needs an entry parsed with an edit link, since Link.find yields null otherwise.
		request.url = new PicasaUrl(Link.find(links, "edit"));
		request.execute().ignore();
	}
}
