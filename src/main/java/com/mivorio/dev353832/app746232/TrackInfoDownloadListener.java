package com.mivorio.dev353832.app746232;

final class TrackInfoDownloadListener implements StreamMetadataFetcher.DownloadListener {
	final Audio264073 owner;
	final AudioItem item;

	TrackInfoDownloadListener(Audio264073 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		owner.processStreamMetadata(item, metadata); 
	}

	/**
	 * Only codes -3 and -1 keep the content in lastBadHtml; all other codes are ignored.
	 */
	@Override
	public final void onResponse(String content, int responseCode) {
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
