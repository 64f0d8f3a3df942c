/*
 * Value object for one track. mediaType decides how AudioService opens it: bundled assets or raw
 * resources by file descriptor, a cached copy found by uri, or the uri itself. isSameItem and
 * areSame compare tracks by uri and media type only. The Parcel layout is the field order written
 * in writeToParcel, which createFromParcel reads back in the same order.
 */
package net.calsazo.abdulbasitmujawwadmp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its uri is also the key of the track in the download cache. It travels
 * in intents and saved state, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

	/**
	 * Where the track's audio comes from. The type strings are those of the *_track_types arrays.
	 */
	public enum MediaType {
		/**
		 * Type strings differ from the constant names: REMOTE is "url" and LIVE_STREAM is
		 * "stream".
		 */
		ASSET("asset"), RESOURCE("resource"), FILE("file"), REMOTE("url"), LIVE_STREAM("stream"), UNKNOWN("");

		public final String typeName;

		MediaType(String typeName) {
			this.typeName = typeName;
		}

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/** The media type for a track type string; UNKNOWN for anything else. */
		public static MediaType fromTypeName(String typeName) {
			if (typeName != null) {
				// Matching trims and ignores case: " Stream " gives LIVE_STREAM. UNKNOWN is
				// skipped, so "" reaches the fallback instead of matching its empty type string.
				String name = typeName.trim();
				for (MediaType type : values())
					if (type != UNKNOWN && type.typeName.equalsIgnoreCase(name))
						return type;
			}
			return UNKNOWN;
		}
	}

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	/** Publication date as given by the feed (RFC 822), or the year of a bundled track. */
	public String pubDate;
	/** Duration in seconds, 0 when unknown. */
	public int duration;
	/**
	 * The constructor turns a null type into UNKNOWN, but the field stays public and writeToParcel
	 * reads its name.
	 */
	public MediaType mediaType = MediaType.UNKNOWN;

	public AudioItem() {
	}

	public AudioItem(String uri, String title, String description, MediaType mediaType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.mediaType = mediaType != null ? mediaType : MediaType.UNKNOWN;
	}

	public static AudioItem empty() {
		// Empty strings rather than nulls, so callers such as AudioService.getCurrentItem can read
		// uri and title without null checks.
		return new AudioItem("", "", "", MediaType.UNKNOWN);
	}

	/** True when both are null or both name the same track. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls are the same; one null against an item is not.
		if (a == null || b == null)
			return a == b;
		return a.isSameItem(b);
	}

	/** Same track: same uri and media type. */
	public boolean isSameItem(AudioItem other) {
		if (other == null)
			return false;
		if (other == this)
			return true;
		// Title, artist and the other fields are ignored, and the same uri as ASSET and as FILE
		// makes two different items; an item with a null uri matches only itself.
		return uri != null && uri.equals(other.uri) && mediaType == other.mediaType;
	}

	public boolean hasWebUri() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** Fetched over the network: a remote file or a live stream. */
	public boolean isRemote() {
		return mediaType == MediaType.REMOTE || mediaType == MediaType.LIVE_STREAM;
	}

	public boolean isAsset() {
		return mediaType == MediaType.ASSET;
	}

	public boolean isResource() {
		return mediaType == MediaType.RESOURCE;
	}

	public boolean isLocalFile() {
		return mediaType == MediaType.FILE;
	}

	/** Shipped with the app: an asset or a raw resource. */
	public boolean isBundled() {
		return isAsset() || isResource();
	}

	/** Can only be streamed, never downloaded. */
	public boolean isStreamOnly() {
		return mediaType == MediaType.LIVE_STREAM;
	}

	public boolean isUnplayable() {
		// UNKNOWN type or an empty uri means there is nothing to open.
		return mediaType == MediaType.UNKNOWN || uri == null || uri.length() == 0;
	}

	/** Path of an asset track in the assets, inside the playlist's folder when it has one. */
	public String getAssetPath(String folder) {
		// Example: uri "a.mp3" with folder "audio" or "audio/" gives "audio/a.mp3"; with a null or
		// empty folder, "a.mp3".
		return folder == null || folder.length() == 0 ? uri
				: folder.endsWith("/") ? folder + uri : folder + "/" + uri;
	}

	/** Name of a raw resource track: its uri without the file extension. */
	public String getResourceName() {
		// dot > 0 keeps a leading dot: "track_1.mp3" gives "track_1", ".mp3" stays ".mp3".
		int dot = uri.lastIndexOf('.');
		return dot > 0 ? uri.substring(0, dot) : uri;
	}

	@Override
	public String toString() {
		// Falls back to the uri, printed as "null" when that is null too.
		return title != null && title.length() > 0 ? title : String.valueOf(uri);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order here must match createFromParcel exactly; the media type travels by constant
		// name.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(pubDate);
		out.writeInt(duration);
		out.writeString(mediaType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem();
			item.uri = in.readString();
			item.title = in.readString();
			item.description = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.pubDate = in.readString();
			item.duration = in.readInt();
			// valueOf throws on a name that is not a MediaType constant.
			item.mediaType = MediaType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
