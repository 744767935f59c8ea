package com.mivorio.dev353832.app746232;

final class TrackInfoDownloadListener implements HtmlInfoTask.DownloadListener {
	final Audio264073 owner;
	final AudioItem item;

	TrackInfoDownloadListener(Audio264073 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(ShoutcastInfo metadata) {
		owner.showTrackInfo(item, metadata); 
	}

	/**
	 * Only the codes for no status page keep the stream uri in lastBadHtml; all other codes are ignored.
	 */
	@Override
	public final void onError(String uri, int errorCode) {
		switch (errorCode) {
		case HtmlInfoTask.ERROR_HTTP_STATUS:
			owner.lastBadHtml = uri;
			break;
		case HtmlInfoTask.ERROR_NOT_STATUS_PAGE:
			owner.lastBadHtml = uri;
			break;
		}
	}
}
