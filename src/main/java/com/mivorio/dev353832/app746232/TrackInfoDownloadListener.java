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
	 * Only codes -3 and -1 (no status page) keep the stream uri in lastBadHtml; all other codes are ignored.
	 */
	@Override
	public final void onError(String content, int responseCode) {
		switch (responseCode) {
		case -3:
			owner.lastBadHtml = content;
			break;
		case -1:
			owner.lastBadHtml = content;
			break;
		}
	}
}
