/*
 * Forwards status-page metadata fetched for one AudioItem to the Audio264069 screen, and records
 * which stream address had no usable status page.
 */
package com.mivorio.dev353832.app746232;

final class Audio264069_MetadataListener implements HtmlInfoTask.DownloadListener {
	final Audio264069 activity;
	private final AudioItem item;

	Audio264069_MetadataListener(Audio264069 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(ShoutcastInfo info) {
		// The item captured at construction, not whatever the screen holds now, is paired with the
		// info.
		this.activity.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String uri, int errorCode) {
		// Only the two codes for a server without a status page store the uri in lastBadHtml. Every
		// other code is dropped.
		if(errorCode==HtmlInfoTask.ERROR_HTTP_STATUS || errorCode==HtmlInfoTask.ERROR_NOT_STATUS_PAGE) {
			this.activity.lastBadHtml = uri;
		}
	}
}
