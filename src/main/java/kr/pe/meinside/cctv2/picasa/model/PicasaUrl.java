/*
 * Wraps Picasa data URLs and resolves relative paths against a root that a system property can
 * replace.
 */
package kr.pe.meinside.cctv2.picasa.model;

import com.google.api.client.googleapis.GoogleUrl;

/**
 * Picasa Web Albums URL
 * 
 */
public class PicasaUrl extends GoogleUrl {
	// Picasa data root
	public static final String ROOT_URL = "https://picasaweb.google.com/data/";

	// a system property that moves the root elsewhere (e.g. to a server on this machine)
	public static final String ROOT_PROPERTY = "picasa.root";

	public PicasaUrl(String url) {
		super(url);
	}

	// root 아래의 상대 경로로 URL을 만든다.
	public static PicasaUrl fromRelativePath(String relativePath) {
		// The property is read on every call, so a root set or cleared later takes effect for the
		// next URL built.
		return new PicasaUrl(System.getProperty(ROOT_PROPERTY, ROOT_URL) + relativePath);
	}
}
