/*
 * Runs Picasa Web Albums operations (album create, delete and list; photo upload, list and delete)
 * through one static GoogleTransport shared by every instance. The constructor configures that
 * transport, and authenticate puts the login token on it, so settings made through one instance
 * apply to all of them. Each operation reports to the optional listener: taskStarted, then
 * taskFinished or taskFinishedWithError. On HTTP 401 or 403 only authorizationFailed is called,
 * and the method returns false or null. createAlbum needs postLink, which only getAlbums sets, so
 * getAlbums must succeed on the same instance first.
 */
package kr.pe.meinside.cctv2.picasa;

import android.content.Context;

import com.google.api.client.apache.ApacheHttpTransport;
import com.google.api.client.googleapis.GoogleHeaders;
import com.google.api.client.googleapis.GoogleTransport;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.xml.atom.AtomParser;
import com.google.api.data.picasa.v2.atom.PicasaWebAlbumsAtom;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import kr.pe.meinside.cctv2.R;
import kr.pe.meinside.cctv2.picasa.model.AlbumEntry;
import kr.pe.meinside.cctv2.picasa.model.PhotoEntry;
import kr.pe.meinside.cctv2.picasa.model.PhotoFeed;
import kr.pe.meinside.cctv2.picasa.model.PicasaUrl;
import kr.pe.meinside.cctv2.picasa.model.UserFeed;

import org.andlib.helpers.Logger;
import org.andlib.http.SimpleHttpResponse;

/**
 * Picasa Web Albums와 통신하기 위한 클래스
 * 
 */
public class PicasaHelper {
	/**
	 * 작업명
	 */
	public enum Task {
		TaskCreateNewAlbum, // 새 앨범 생성하기

		TaskDeleteAlbum, // 앨범 삭제하기

		TaskListAlbums, // 앨범 목록 가져오기

		TaskUploadPhoto, // 사진 올리기

		TaskListPhotos, // 사진 목록 가져오기

		TaskDeletePhoto, // 사진 삭제하기
	}

	/**
	 * 이벤트 리스너
	 */
	public interface PicasaListener {
		public void taskStarted(Task task, Object target);

		public void taskFinished(Task task, Object result);

		public void taskFinishedWithError(Task task, Object target, Exception error);

		public void authorizationFailed();
	}

	/**
	 * Static, so the version header, parsers, application name and login token set through any
	 * instance are seen by all instances.
	 */
	private static final GoogleTransport transport = new GoogleTransport();

	private PicasaListener listener = null;
	/**
	 * Post link from the last page of the album feed. It stays null until getAlbums succeeds, and
	 * createAlbum refuses to run while it is null.
	 */
	private String postLink = null;

	public PicasaHelper(Context context) {
		// setup transport
		transport.setVersionHeader("2");

		AtomParser parser = new AtomParser();
		parser.namespaceDictionary = PicasaWebAlbumsAtom.NAMESPACE_DICTIONARY;

		transport.addParser(parser);

		String companyName = context.getResources().getString(R.string.company_name);
		String appName = context.getResources().getString(R.string.app_name);
		// get app version name
		String versionName;
		// If the package lookup fails, the version falls back to "0.0.0" so the application name
		// can still be built.
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			Logger.e(e.toString());
			versionName = "0.0.0";
		}

		// For example, company "X", app "Y" and version "1.2" give the name "X-Y-1.2".
		transport.applicationName = String.format("%s-%s-%s", companyName, appName, versionName);

		HttpTransport.setLowLevelHttpTransport(ApacheHttpTransport.INSTANCE);
	}

	public PicasaHelper(Context context, PicasaListener listener) {
		this(context);
		setListener(listener);
	}

	public void setListener(PicasaListener listener) {
		this.listener = listener;
	}

	// 인증을 위한 토큰을 설정한다.
	public void authenticate(String authToken) {
		// The token is stored on the shared static transport, so it authenticates requests from
		// every PicasaHelper instance, not just this one.
		transport.setClientLoginToken(authToken);
	}

	/**
	 * 사진파일을 업로드한다.
	 * 
	 * @param url
	 * @param filepath
	 * @return
	 */
	public boolean uploadFile(String url, String filepath) {
		Task task = Task.TaskUploadPhoto;
		File file = new File(filepath);

		if (listener != null) {
			listener.taskStarted(task, filepath);
		}

		// upload to picasa
		boolean success = false;
		Exception error = null;
		FileInputStream input = null;
		try {
			HttpRequest request = transport.buildPostRequest();
			request.url = new PicasaUrl(url);
			// The Slug header sends the local file name with the upload.
			GoogleHeaders.setSlug(request.headers, file.getName());

			InputStreamContent content = new InputStreamContent();
			// The stream is also kept in input so the finally block can close it when the request
			// fails before the body is sent.
			content.inputStream = input = new FileInputStream(file);
			content.type = SimpleHttpResponse.getMimeType(file);
			content.length = file.length();
			request.content = content;

			// The response body is discarded. A non-success status comes out of execute as an
			// HttpResponseException and is handled in the catch.
			request.execute().ignore();
			success = true;
		} catch (Exception e) {
			Logger.e(e.toString());
			error = e;
			// For 401 or 403 the method returns early, so the listener gets authorizationFailed
			// but no taskFinishedWithError. The finally block still closes the stream before the
			// return.
			if (e instanceof HttpResponseException) {
				int code = ((HttpResponseException) e).response.statusCode;
				if (code == 401 || code == 403) {
					// 401,403 error
					if (listener != null) {
						listener.authorizationFailed();
					}
					return false;
				}
			}
		} finally {
			// The content closes the stream once the body is sent, but not when the request
			// fails before that.
			try {
				if (input != null) {
					input.close();
				}
			} catch (Exception e) {
				Logger.e(e.toString());
			}
		}

		if (listener != null) {
			if (success) {
				listener.taskFinished(task, file);
			} else {
				// Upload passes the File as the result or target, while the other tasks pass null
				// here.
				listener.taskFinishedWithError(task, file, error);
			}
		}

		return success;
	}

	/**
	 * 새 앨범을 생성한다.
	 * 
	 * @param title
	 * @param visibility
	 * @return
	 */
	public boolean createAlbum(String title, Visibility visibility) {
		Task task = Task.TaskCreateNewAlbum;
		boolean success = false;
		Exception error = null;

		AlbumEntry newAlbum = new AlbumEntry();
		newAlbum.access = getVisibilityString(visibility);
		newAlbum.title = title;

		// This check runs before taskStarted. Without a post link, the listener sees only
		// taskFinishedWithError, with a null target and a null error.
		if (postLink == null) {
			Logger.e("post link is null - should call getAlbums() at least once");
			if (listener != null) {
				listener.taskFinishedWithError(task, null, error);
			}
			return false;
		}

		if (listener != null) {
			listener.taskStarted(task, newAlbum);
		}

		try {
			// Success requires a non-null returned entry. A null return without an exception is
			// reported as an error whose exception is null.
			AlbumEntry albumEntry = AlbumEntry.executeInsert(transport, newAlbum, postLink);
			if (albumEntry != null) {
				success = true;
			}
		} catch (Exception e) {
			Logger.e(e.toString());
			error = e;

			if (e instanceof HttpResponseException) {
				int code = ((HttpResponseException) e).response.statusCode;
				if (code == 401 || code == 403) {
					// 401,403 error
					if (listener != null) {
						listener.authorizationFailed();
					}
					return false;
				}
			}
		}

		if (listener != null) {
			if (success) {
				listener.taskFinished(task, null);
			} else {
				listener.taskFinishedWithError(task, null, error);
			}
		}

		return success;
	}

	/**
	 * 앨범을 삭제한다.
	 * 
	 * @param album
	 * @return
	 */
	public boolean deleteAlbum(AlbumEntry album) {
		Task task = Task.TaskDeleteAlbum;
		boolean success = false;
		Exception error = null;

		if (listener != null) {
			listener.taskStarted(task, album);
		}

		try {
			// A null album throws NullPointerException here, which the catch reports through
			// taskFinishedWithError.
			album.executeDelete(transport);
			success = true;
		} catch (Exception e) {
			Logger.e(e.toString());
			error = e;

			if (e instanceof HttpResponseException) {
				int code = ((HttpResponseException) e).response.statusCode;
				if (code == 401 || code == 403) {
					// 401,403 error
					if (listener != null) {
						listener.authorizationFailed();
					}
					return false;
				}
			}
		}

		if (listener != null) {
			if (success) {
				listener.taskFinished(task, null);
			} else {
				listener.taskFinishedWithError(task, null, error);
			}
		}

		return success;
	}

	/**
	 * 앨범 목록을 가져온다.
	 * 
	 * @return
	 */
	public ArrayList<AlbumEntry> getAlbums() {
		Task task = Task.TaskListAlbums;
		boolean success = false;
		Exception error = null;

		if (listener != null) {
			listener.taskStarted(task, null);
		}

		ArrayList<AlbumEntry> albumList = new ArrayList<AlbumEntry>();
		try {
			// The relative path "feed/api/user/default" asks for the album feed of the account
			// whose token is set on the transport.
			PicasaUrl picasaUrl = PicasaUrl.fromRelativePath("feed/api/user/default");

			String nextLink;
			// Follows next links until a page has none. postLink is overwritten on every page, so
			// it ends up holding the last page's value.
			do {
				UserFeed userFeed = UserFeed.executeGet(transport, picasaUrl);
				postLink = userFeed.getPostLink();

				if (userFeed.albums != null) {
					albumList.addAll(userFeed.albums);
				}

				// 다음 페이지가 있으면 이어서 가져온다.
				nextLink = userFeed.getNextLink();
				if (nextLink != null) {
					picasaUrl = new PicasaUrl(nextLink);
				}
			} while (nextLink != null);

			success = true;
		} catch (Exception e) {
			Logger.e(e.toString());
			error = e;
			// Any failure drops the albums already collected and returns null. Callers can
			// therefore tell a failure (null) from an account with no albums (empty list).
			albumList = null;

			if (e instanceof HttpResponseException) {
				int code = ((HttpResponseException) e).response.statusCode;
				if (code == 401 || code == 403) {
					// 401,403 error
					if (listener != null) {
						listener.authorizationFailed();
					}
					return null;
				}
			}
		}

		if (listener != null) {
			if (success) {
				// The album list is only returned; the listener gets null as the result.
				listener.taskFinished(task, null);
			} else {
				listener.taskFinishedWithError(task, null, error);
			}
		}

		return albumList;
	}

	/**
	 * 사진 목록을 가져온다.
	 * 
	 * @param url
	 * @return
	 */
	public ArrayList<PhotoEntry> getPhotos(String url) {
		Task task = Task.TaskListPhotos;
		PicasaUrl picasaUrl = new PicasaUrl(url);

		if (listener != null) {
			listener.taskStarted(task, url);
		}

		boolean success = false;
		Exception error = null;
		ArrayList<PhotoEntry> photoList = new ArrayList<PhotoEntry>();
		try {
			// Only one feed page is read here; unlike getAlbums, no next link is followed.
			PhotoFeed photoFeed = PhotoFeed.executeGet(transport, picasaUrl);
			if (photoFeed != null && photoFeed.photos != null) {
				// 받아온 사진을 리스트에 추가
				for (PhotoEntry photo : photoFeed.photos) {
					photoList.add(photo);
				}
			}
			success = true;
		} catch (Exception e) {
			Logger.e(e.toString());
			error = e;

			if (e instanceof HttpResponseException) {
				int code = ((HttpResponseException) e).response.statusCode;
				if (code == 401 || code == 403) {
					// 401,403 error
					if (listener != null) {
						listener.authorizationFailed();
					}
					return null;
				}
			}
		}

		if (listener != null) {
			if (success) {
				listener.taskFinished(task, null);
			} else {
				listener.taskFinishedWithError(task, null, error);
			}
		}

		// After a failure other than 401 or 403 this returns an empty list, not null. Only the
		// listener's taskFinishedWithError tells that case apart from an album with no photos.
		return photoList;
	}

	/**
	 * 사진을 삭제한다.
	 * 
	 * @param photo
	 * @return
	 */
	public boolean deletePhoto(PhotoEntry photo) {
		Task task = Task.TaskDeletePhoto;
		boolean success = false;
		Exception error = null;

		if (listener != null) {
			listener.taskStarted(task, photo);
		}

		try {
			// A null photo throws NullPointerException here, which is reported like any other
			// failure.
			photo.executeDelete(transport);
			success = true;
		} catch (Exception e) {
			Logger.e(e.toString());
			error = e;

			if (e instanceof HttpResponseException) {
				int code = ((HttpResponseException) e).response.statusCode;
				if (code == 401 || code == 403) {
					// 401,403 error
					if (listener != null) {
						listener.authorizationFailed();
					}
					return false;
				}
			}
		}

		if (listener != null) {
			if (success) {
				listener.taskFinished(task, null);
			} else {
				listener.taskFinishedWithError(task, null, error);
			}
		}

		return success;
	}

	/**
	 * Converts the enum to the access string set on AlbumEntry.access in createAlbum. A null
	 * visibility throws NullPointerException at the switch.
	 */
	public String getVisibilityString(Visibility visibility) {
		String str = null;
		switch (visibility) {
			case ALL:
				str = "all";
				break;

			case PRIVATE:
				str = "private";
				break;

			case PUBLIC:
				str = "public";
				break;

			case VISIBLE:
				str = "visible";
				break;
		}
		return str;
	}

	/**
	 * 공개범위
	 */
	public enum Visibility {
		ALL, PRIVATE, PUBLIC, VISIBLE,
	}
}
