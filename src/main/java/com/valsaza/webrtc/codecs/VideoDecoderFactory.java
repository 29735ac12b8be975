/*
 * Reorders the default decoder factory's codec list by manufacturer. On Huawei or Honor devices
 * VP8 then VP9 come first and H264 is left out; elsewhere H264, VP8 and VP9 lead. Codecs not in
 * the priority list follow in their original order.
 */
package com.valsaza.webrtc.codecs;

import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.EglBase;
import org.webrtc.VideoCodecInfo;

public final class VideoDecoderFactory extends DefaultVideoDecoderFactory {

    private List<String> priorities;

    private final boolean isHuawei;

    public VideoDecoderFactory(EglBase.Context eglContext) {
        super(eglContext);

        isHuawei =	(Build.MANUFACTURER.toLowerCase().contains("huawei") || Build.MANUFACTURER.toLowerCase().contains("honor"));

        if (isHuawei) {
            priorities = Arrays.asList("VP8", "VP9", "H264");
        } else {
            priorities = Arrays.asList("H264", "VP8", "VP9");
        }
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {

        List<VideoCodecInfo> infos = new ArrayList<>(Arrays.asList(super.getSupportedCodecs()));

        VideoCodecInfo[] result = new VideoCodecInfo[infos.size()];
        int i = 0;

        // Each name moves only its first match; any duplicate stays in infos and lands in the
        // tail. Example: [VP8, H264, AV1] gives [H264, VP8, AV1], or [VP8, AV1] on Huawei.
        for (String codec : priorities) {
            int match = 0;
            while (match < infos.size() && !codec.equals(infos.get(match).name)) {
                ++match;
            }

            if (match < infos.size()) {
                if (!isHuawei || !codec.equals("H264")) {
                    result[i++] = infos.get(match);
                }
                infos.remove(match);
            }
        }

        while (i < result.length && !infos.isEmpty()) {
            VideoCodecInfo info = infos.get(0);
            infos.remove(0);
            result[i++] = info;
        }

        // Trims slots left unused when H264 was dropped.
        return Arrays.copyOf(result, i);
    }
}
