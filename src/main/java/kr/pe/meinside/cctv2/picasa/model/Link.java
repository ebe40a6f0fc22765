/*
 * Maps an Atom link's href and rel attributes, and finds a link's address by its rel.
 */
package kr.pe.meinside.cctv2.picasa.model;

import com.google.api.client.util.Key;

import java.util.List;

/**
 * Atom link
 * 
 */
public class Link {
	@Key("@href")
	public String href;

	@Key("@rel")
	public String rel;

	// rel가 일치하는 첫 링크의 주소를 찾는다.
	public static String find(List<Link> links, String rel) {
		if (links != null) {
			for (Link link : links) {
				// rel is the receiver of equals, so it must be non-null; a link whose rel is null
				// never matches.
				if (rel.equals(link.rel)) {
					return link.href;
				}
			}
		}
		return null;
	}
}
