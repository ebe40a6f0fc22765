/*
 * Maps a photo's timestamp and its media:group, whose content holds the image URL and whose
 * thumbnails list the smaller images. The getters step through the nested groups without failing
 * on missing parts.
 */
package kr.pe.meinside.cctv2.picasa.model;

import com.google.api.client.util.Key;

import java.util.ArrayList;

/**
 * 사진
 * 
 */
public class PhotoEntry extends Entry {
	// 올린 시각 (milliseconds since the epoch)
	@Key("gphoto:timestamp")
	public long timestamp;

	@Key("media:group")
	public MediaGroup mediaGroup;

	public static class MediaGroup {
		@Key("media:content")
		public MediaContent content;

		@Key("media:thumbnail")
		public ArrayList<Thumbnail> thumbnails;
	}

	public static class MediaContent {
		@Key("@url")
		public String url;
	}

	// 원본 이미지 주소
	public String getImageUrl() {
		// Null if the feed gave no media group or the group has no content.
		return (mediaGroup == null || mediaGroup.content == null) ? null : mediaGroup.content.url;
	}

	// 썸네일 목록
	public ArrayList<Thumbnail> getThumbnails() {
		return (mediaGroup == null) ? null : mediaGroup.thumbnails;
	}
}
