package com.drasario.radiofada2;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Stand-in for the device's MP3 decoder, which Robolectric lacks: an audio/mpeg decoder that hands
 * its input on unchanged, so that the player selects the track and plays it.
 */
public class PassThroughMp3Decoder {
    private static final String NAME = "passthrough.mp3.decoder";

    public static void install() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_MPEG);
        CodecCapabilities capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setProfileLevels(new CodecProfileLevel[0]).build();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(NAME).setCapabilities(capabilities).build());
        ShadowMediaCodec.addDecoder(NAME, new ShadowMediaCodec.CodecConfig(8192, 8192,
                (in, out) -> out.put(in)));
    }
}
