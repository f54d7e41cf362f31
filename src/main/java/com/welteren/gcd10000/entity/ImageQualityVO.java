/*
 * Serializable result of an image quality query: a result string plus nested video and audio
 * parameter objects, all held as Strings. Both nested types are non-static inner classes.
 */
package com.welteren.gcd10000.entity;

import java.io.Serializable;

public class ImageQualityVO implements Serializable {
	private static final long serialVersionUID = 3636183615942705103L;

	private String result;
	
	private VideoVO video;
	
	private AudioVO audio;
	
	
	
	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public VideoVO getVideo() {
		return video;
	}

	public void setVideo(VideoVO video) {
		this.video = video;
	}
	
	public AudioVO getAudio() {
		return audio;
	}

	public void setAudio(AudioVO audio) {
		this.audio = audio;
	}


	/**
	 * As an inner class, AudioVO needs an enclosing ImageQualityVO to be created (outer.new
	 * AudioVO()), and it serializes together with that enclosing instance.
	 */
	public class AudioVO implements Serializable{
		
		private static final long serialVersionUID = -3394170496240458100L;
		
		String codec;
		String freq;
		String sample;
		String channel;
		
		public String getCodec() {
			return codec;
		}
		public void setCodec(String codec) {
			this.codec = codec;
		}
		public String getFreq() {
			return freq;
		}
		public void setFreq(String freq) {
			this.freq = freq;
		}
		public String getSample() {
			return sample;
		}
		public void setSample(String sample) {
			this.sample = sample;
		}
		public String getChannel() {
			return channel;
		}
		public void setChannel(String channel) {
			this.channel = channel;
		}
	}
	
	/**
	 * Like AudioVO, this inner class holds a reference to its enclosing ImageQualityVO and is
	 * serialized along with it.
	 */
	public class VideoVO implements Serializable{
		private static final long serialVersionUID = 7797278708301758304L;
		String codec;
		String quality;
		
		public String getCodec() {
			return codec;
		}
		public void setCodec(String codec) {
			this.codec = codec;
		}
		public String getQuality() {
			return quality;
		}
		public void setQuality(String quality) {
			this.quality = quality;
		}
		
	}
}
