/*
 * Records incoming WebRTC video frames as a raw H.264 stream with no container and, optionally,
 * recorded audio samples as Ogg Vorbis, each to its own file derived from the output path. Each
 * frame is retained on the caller's thread, then drawn on a dedicated render thread through EGL
 * onto the MediaCodec input surface, and drainEncoder appends the encoded bytes to the .h264 file.
 * Audio chunks go to a separate audio thread, which opens a Vorbis encoder with the first chunk
 * and writes the encoded bytes. The first frame fixes the output size and sets up the encoder.
 * release() queues teardown on both threads and closes the video file one second later.
 */
package cam.camy;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import com.valsaza.webrtc.ExceptionHandler;
import com.valsaza.webrtc.FlutterWebRTCPlugin;
import com.valsaza.webrtc.record.IVideoFileRenderer;
import com.github.axet.vorbisjni.Vorbis;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.webrtc.EglBase;
import org.webrtc.GlRectDrawer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoFrameDrawer;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Can render a video stream to file. Runs its own thread for rendering and releases the VideoFrame
 * when done.
 */
class TestVideoFileRenderer implements IVideoFileRenderer {

    /**
     * Receives encoder output bytes exactly as produced; its path is outputFile with every "mp4"
     * replaced by "h264".
     */
    private FileOutputStream h264Out ;
    private MediaCodec encoder;
    private EglBase.Context sharedContext;
    private EglBase eglBase;
    private MediaCodec.BufferInfo bufferInfo;
    private VideoFrameDrawer frameDrawer;
    private GlRectDrawer drawer;
    private Surface surface;
    private ByteBuffer[] encoderOutputBuffers;
    /**
     * -1 means no frame seen yet; the first frame's rotated size is stored here and then stays
     * fixed for the encoder.
     */
    private int outputFileWidth = -1;
    private int outputFileHeight = -1;
    /**
     * Cleared by release() or by an end-of-stream output buffer; while false, audio samples are no
     * longer queued.
     */
    private boolean isRunning = true;
    /**
     * The codec is started lazily by the first drainEncoder call, after the first frame has been
     * drawn.
     */
    private boolean encoderStarted = false;
    /**
     * Presentation time of the first nonzero output buffer, subtracted from every later buffer's
     * time.
     */
    private long videoFrameStart = 0;

    private final HandlerThread renderThread;
    private final Handler renderThreadHandler;
    /**
     * Null without audio; vorbisOut is set only in the same branch, so the audio callback's
     * vorbisOut check also covers this handler.
     */
    private final Handler audioThreadHandler;

    private final HandlerThread audioThread ;
    private FileOutputStream vorbisOut ;
    private Vorbis vorbisEncoder ;

    /**
     * Conversion buffer for 16-bit samples, grown when a chunk holds more than 512 samples and
     * never shrunk.
     */
    private short[] dataShort=new short[512];


    /**
     * Starts the render thread at once and the audio thread only when withAudio; both files are
     * opened here, so an IOException from either aborts construction.
     */
    TestVideoFileRenderer(String outputFile, EglBase.Context sharedContext, boolean withAudio, int streamId)
            throws IOException {
        renderThread = new HandlerThread("LPVFRRenderThread");
        renderThread.start();
        renderThreadHandler = new Handler(renderThread.getLooper());

        if (withAudio) {
            // replaceAll treats "mp4" as a pattern and replaces every match, so "clip_mp4.mp4"
            // becomes "clip_ogg.ogg".
            String audioFileName=outputFile.replaceAll("mp4","ogg");
            vorbisOut=new FileOutputStream(audioFileName);

            audioThread=new HandlerThread("LPVFRAudioThread");
            audioThread.start();
            audioThreadHandler = new Handler(audioThread.getLooper());
        }else{
            audioThreadHandler=null ;
            audioThread=null ;
        }

        bufferInfo = new MediaCodec.BufferInfo();
        this.sharedContext = sharedContext;

        String h264FileName=outputFile.replaceAll("mp4","h264");
        h264Out=new FileOutputStream(h264FileName);

    }

    /**
     * Configures an AVC encoder at the first frame's size with surface input, 2.5 Mbps, 30 fps and
     * a keyframe every 5 seconds.
     */
    private void initVideoEncoder() {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, outputFileWidth, outputFileHeight);

        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 2500000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);

        try{
            encoder = MediaCodec.createEncoderByType("video/avc");
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

            // Posted before the first frame's render task, so the single render looper runs it
            // first; createInputSurface is valid here because configure has run and start has not.
            renderThreadHandler.post(()->{
                eglBase = EglBase.create(sharedContext, EglBase.CONFIG_RECORDABLE);
                surface = encoder.createInputSurface();
                eglBase.createSurface(surface);
                eglBase.makeCurrent();
                drawer = new GlRectDrawer();
            });
        }catch(Exception e){
            // outputFileWidth is already set at this point, so setup is not retried on later
            // frames.
            if(encoder!=null){
                encoder.release();
                encoder=null;
            }
            ExceptionHandler exceptionHandler = FlutterWebRTCPlugin.exceptionHandler;
            if(exceptionHandler !=null){
                exceptionHandler.handleException(e);
            }

            Log.wtf("LPVFR",e);
        }

    }

    @Override
    public void onFrame(VideoFrame frame) {
        // Retained because the frame is used later on the render thread; it is released in the
        // drop branch below or after drawing.
        frame.retain();
        // Only the first frame decides the size; later frames are drawn into this same fixed
        // viewport.
        if (outputFileWidth == -1) {
            outputFileWidth = frame.getRotatedWidth();
            outputFileHeight = frame.getRotatedHeight();

            initVideoEncoder();
        }
        // Without an encoder (its setup failed and was reported) the frame is dropped.
        if(encoder==null){
            frame.release();
            return;
        }

        renderThreadHandler.post(()->{
            renderFrameOnRenderThread(frame);
        });

    }

    /**
     * Draws, then drains, then swaps; the first drain only starts the codec, so encoded output
     * shows up on later calls.
     */
    private void renderFrameOnRenderThread(VideoFrame frame){

        if (frameDrawer == null) {
            frameDrawer = new VideoFrameDrawer();
        }


        // Covers the case where the posted setup left no EGL context; createInputSurface gets one
        // retry after 100 ms.
        if(eglBase==null){
            eglBase = EglBase.create(sharedContext, EglBase.CONFIG_RECORDABLE);

            try {
                surface = encoder.createInputSurface();
            }catch(Exception e){
                // try one more time after a sleep!
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interruptedException) {
                    return;
                }
                surface= encoder.createInputSurface();
            }

            eglBase.createSurface(surface);
            eglBase.makeCurrent();
        }

        if (drawer == null) {
            drawer = new GlRectDrawer();
        }

        // Drawn at the origin over the full output size, with no extra transform matrix.
        frameDrawer.drawFrame(frame, drawer, null, 0, 0, outputFileWidth, outputFileHeight);

        frame.release();


        drainEncoder();

        // Swapping submits the drawn image to the encoder as its next input frame.
        eglBase.swapBuffers();
    }

    @Override
    public void release() {
        // Takes effect at once for audio, while render tasks already queued still run.
        isRunning = false;

        if(this.audioThreadHandler!=null){
            // Queued behind any pending encode tasks, so the Vorbis encoder closes after they
            // finish; the thread quits even if closing throws.
            this.audioThreadHandler.post(()->{
                try{
                    if(this.vorbisEncoder!=null){
                        vorbisEncoder.close();
                    }
                    if(this.vorbisOut !=null){
                        this.vorbisOut.close();
                    }
                }catch(Exception e){

                }finally {
                    audioThread.quit();
                }
            });
        }

        // Runs after every render task already queued; exceptions are swallowed so the delayed
        // close below still happens.
        renderThreadHandler.post(()-> {
            try {
                if (encoder != null) {
                    encoder.stop();
                    encoder.release();
                }
                if(drawer!=null){
                    drawer.release();
                }
                if(frameDrawer!=null){
                    frameDrawer.release();
                }
                if(eglBase!=null){
                    eglBase.release();
                }
                if(surface!=null){
                    surface.release();
                }

            }catch(Exception e){
            }

        });

        // Closes the video file 1000 ms later on the render thread; quit() then ends the looper.
        renderThreadHandler.postDelayed(()->{
            try{
                this.h264Out.close();
            }catch(Exception e){
            } finally {
                renderThread.quit();
            }
        },1000);
    }

    /**
     * Dequeues each ready output buffer, waiting up to 10 ms each time, and appends its bytes to
     * h264Out; it returns once the codec reports nothing ready.
     */
    private void drainEncoder() {

        if (!encoderStarted) {
            encoder.start();
            encoderOutputBuffers = encoder.getOutputBuffers();
            encoderStarted = true;
            return;
        }

        while (true) {
            int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, 10000);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                return;
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // not expected for an encoder
                encoderOutputBuffers = encoder.getOutputBuffers();
                Log.e("LPVFR", "encoder output buffers changed");
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once


                MediaFormat newFormat = encoder.getOutputFormat();
                Log.e("LPVFR", "encoder output format changed: " +newFormat);

            } else if (encoderStatus < 0) {
                Log.e("LPVFR", "unexpected result fr om encoder.dequeueOutputBuffer: " + encoderStatus);
            } else { // encoderStatus >= 0

                try {
                    // Indexes the legacy output-buffer array, which is refreshed when
                    // INFO_OUTPUT_BUFFERS_CHANGED arrives.
                    ByteBuffer encodedByteBuffer = encoderOutputBuffers[encoderStatus];
                    if (encodedByteBuffer == null) {
                        Log.e("LPVFR", "encoderOutputBuffer " + encoderStatus + " was null");
                        break;
                    } else {
                        encodedByteBuffer.position(bufferInfo.offset);
                        encodedByteBuffer.limit(bufferInfo.offset + bufferInfo.size);

                        // normalize timestamps!
                        if(this.videoFrameStart==0 && bufferInfo.presentationTimeUs!=0){
                            videoFrameStart=bufferInfo.presentationTimeUs ;
                        }

                        bufferInfo.presentationTimeUs-=videoFrameStart;

                        // write to file.
                        byte[] array=new byte[bufferInfo.size];
                        encodedByteBuffer.get(array);
                        // Restores the position after copying, so the buffer is returned as it was
                        // filled.
                        encodedByteBuffer.position(bufferInfo.offset);
                        h264Out.write(array);

                        // Once an end-of-stream buffer is seen, isRunning stays false, which also
                        // stops audio queuing.
                        isRunning = isRunning && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0;
                        // false because encoded output goes to the file, not to a surface.
                        encoder.releaseOutputBuffer(encoderStatus, false);
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            break;
                        }
                    }
                }catch(Exception e){
                    Log.wtf("LPVFR",e);
                    break ;
                }


            }
        }
    }

    /**
     * Called for each recorded audio chunk; encoding is posted to the audio thread, keeping it off
     * the caller.
     */
    @Override
    public void onWebRtcAudioRecordSamplesReady(JavaAudioDeviceModule.AudioSamples audioSamples) {
        if(isRunning && this.vorbisOut !=null) {
            audioThreadHandler.post(()->{
                this.encodeWithVorbis(audioSamples);
            });
        }
    }

    private void encodeWithVorbis(JavaAudioDeviceModule.AudioSamples audioSamples){

        // Opened with the first chunk's channel count and sample rate at quality 4; later chunks
        // reuse this setup.
        if(this.vorbisEncoder==null) {
            this.vorbisEncoder=new Vorbis() ;
            this.vorbisEncoder.open(audioSamples.getChannelCount(),audioSamples.getSampleRate(),4f);
        }

        byte[] data=audioSamples.getData();
        // Example: a 1920-byte chunk holds 960 samples, more than 512, so the array grows to 960.
        if(dataShort.length < data.length/2){
            dataShort=new short[data.length/2];
        }

        ByteBuffer bb = ByteBuffer.wrap(data);
        // samples are read as little-endian 16-bit PCM
        bb.order(ByteOrder.LITTLE_ENDIAN);

        // get those bytes into the array of shorts
        bb.asShortBuffer().get(dataShort, 0, data.length/2);

        // encode the samples just read
        byte[] bytes=vorbisEncoder.encode(dataShort, 0,data.length/2);

        try {
            // On a write failure the trace is printed and that chunk is lost; later chunks are
            // still encoded.
            vorbisOut.write(bytes);
        }catch(IOException ioe){
            ioe.printStackTrace();
        }
    }

}
