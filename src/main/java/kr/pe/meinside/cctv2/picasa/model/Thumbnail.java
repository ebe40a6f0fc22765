/*
 * Maps the url attribute of a photo's media:thumbnail element.
 */
package kr.pe.meinside.cctv2.picasa.model;

import com.google.api.client.util.Key;

/**
 * media:thumbnail
 * 
 */
public class Thumbnail {
	@Key("@url")
	public String url;
}
