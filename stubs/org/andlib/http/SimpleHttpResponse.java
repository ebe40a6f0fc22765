// Stand-in for org.andlib's SimpleHttpResponse (the app maker's helper library, not served): only the members the app calls.
package org.andlib.http;

import java.io.File;
import java.net.URLConnection;

public class SimpleHttpResponse {
	// the MIME type that the file's name gives (image/png for a .png)
	public static String getMimeType(File file) {
		String type = URLConnection.guessContentTypeFromName(file.getName());
		return (type == null) ? "application/octet-stream" : type;
	}
}
