package com.mivorio.dev353832.app746232;

final class Audio264069$16 implements HtmlInfoTask.DownloadListener {
	final Audio264069 activity;
	private final AudioItem item;

	Audio264069$16(Audio264069 audio264069, AudioItem item) {
		this.activity = audio264069;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		Audio264069.access$3300(this.activity, this.item, info);
	}

	@Override
	public final void onTrackError(String errorMessage, int errorCode) {
		// Only codes -3 and -1 are stored in lastTrackError. Every other code is dropped.
		if(errorCode==-3 || errorCode==-1) {
			this.activity.lastTrackError = errorMessage;
		}
	}
}
