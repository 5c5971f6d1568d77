/*
 * Background thread that plays received voice packets. addPacket feeds a PriorityPacketQueue
 * ordered by sequence number, and run takes each packet and splits its payload into 10-byte frames
 * plus 2-byte tail frames. decodeAndPlay turns each frame into 80 PCM samples at 8 kHz, adjusts
 * the gain, writes the samples to an AudioTrack and feeds them to the echo canceller as the
 * far-end reference. One player exists at a time through getInstance, and its constructor starts
 * the thread. startPlayback, pausePlayback, resetPlayback and releaseResources manage the track
 * and the audio mode around a call, and releaseResources also clears the singleton.
 */
package com.elvalio.itelmobiledialer.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.IOException;
import java.io.InputStream;

@SuppressLint("NewApi")
public class AudioPlayer extends Thread {

    /**
     * Created by getInstance and cleared only by releaseResources.
     */
    private static AudioPlayer instance;
    private SIPProvider sipProvider;
    private AudioManager audioManager;
    private AudioInterface audioCodec;
    private WebRTCEchoCanceller echoCanceller;

    private float maxVolume;
    private int savedAudioMode;
    private AudioTrack audioTrack;

    private volatile boolean running;
    byte[] ringbackTone;
    private int framesInPacket;
    /**
     * Sequence number of the last packet played, readable from other threads; it is set to -1 by
     * start, pause, reset and release.
     */
    public static volatile int lastPlayedSequence = -1;
    private int framesPerPacket;
    private int jitterLength;

    /**
     * Holds a copy of the latest frame's bytes. The copy is skipped when the frame would not fit
     * here or would run past the end of the payload.
     */
    byte[] packetBuffer = new byte[800];
    int packetLength = 0;

    private int bufferOffset = 0;
    private final int channels = 1;

    private int frameIndex = 0;
    /**
     * One decoded frame: 80 samples, which is 10 ms at 8000 Hz.
     */
    private short[] pcmBuffer = new short[80];
    private int ringbackOffset = 0;
    private int ringbackLength = 0;

    /**
     * Static field, overwritten by each constructor with 10 when RTP runs over TCP and with 20
     * otherwise.
     */
    private static int queueCapacity = 100;
    private PriorityPacketQueue packetQueue;
    byte[] tempBuffer = new byte[160];

    private long lastPlayTime = 0;

    private long loopStartTime = 0;
    private long popTime = 0;


    private AudioPlayer(SIPProvider sipProvider) {
        super("MediaDataPlayer");
        this.maxVolume = AudioTrack.getMaxVolume();
        this.running = false;

        this.sipProvider = sipProvider;
        this.audioManager = (AudioManager) sipProvider.getContext().getSystemService(
                Context.AUDIO_SERVICE);
        this.framesPerPacket = SIPProvider.getStunInfo().OUTGOING_FRAME_PER_PACKET;
        this.echoCanceller = WebRTCEchoCanceller.getInstance(this.audioManager);
        this.audioCodec = AudioInterface.getInstance();
        // 8 kHz mono 16-bit streaming track on the voice-call stream, with twice the minimum
        // buffer size.
        this.audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                AudioTrack.getMinBufferSize(8000,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2,
                AudioTrack.MODE_STREAM);
        this.audioTrack.setStereoVolume(this.maxVolume, this.maxVolume);

        this.jitterLength = SIPProvider.getStunInfo().jitterBufferLength;

        // A smaller queue is used over TCP. When the queue is full, each new packet evicts the
        // queued packet with the lowest sequence number.
        if (SIPProvider.getStunInfo().useTCPforRTP)
            queueCapacity = 10;
        else
            queueCapacity = 20;

        this.packetQueue = new PriorityPacketQueue(queueCapacity, 800, this.jitterLength);

        this.needsLowerGain = isProblematicDevice();

        // The thread starts here, so run can begin before getInstance returns; the queue, codec
        // and track are already built at this point.
        this.start();
    }

    public static synchronized AudioPlayer getInstance(SIPProvider sipProvider) {

        if (AudioPlayer.instance == null) {
            AudioPlayer.instance = new AudioPlayer(sipProvider);
        }

        return AudioPlayer.instance;
    }

    @Override
    public void run() {
        this.running = true;

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        RtpPacket packet;

        // Each pass blocks inside takePacket until the queue wakes the thread, so the loop does
        // not spin while no audio arrives.
        while (this.running) {
            this.loopStartTime = this.popTime = System.currentTimeMillis();

            packet = null;
            try {
                packet = this.takePacket();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (packet != null) {
                Log.d("PlayerThread", "SEQ no " + packet.getSequence()
                        + " (DelayTest) popping time: " + System.currentTimeMillis());
            }

            this.popTime = System.currentTimeMillis();

            if (packet == null) {
                continue;
            }

            packet.getSequence();
            int index = packet.getOffset();
            int start = packet.getStart();
            int end = packet.getEnd();

            this.loopStartTime = System.currentTimeMillis();
            this.framesInPacket = 0;

            // Counts the payload bytes of every packet that is taken, including packets whose
            // frames end up skipped by routing.
            SIPProvider.receivedAudioBytes += end - start;

            // 10-byte frames are taken first, then 2-byte frames; a trailing odd byte is skipped.
            // Example: start 0, end 23 gives frames at 0 and 10, one 2-byte frame at 20, drops
            // byte 22, and leaves framesInPacket at 3.
            while (start + 9 < end) {
                this.decodeAndPlay(packet.getPayload(), index + start, 10);
                start += 10;
                this.framesInPacket++;
            }
            while (start + 1 < end) {
                this.decodeAndPlay(packet.getPayload(), index + start, 2);
                start += 2;
                this.framesInPacket++;
            }

            AudioPlayer.lastPlayedSequence = packet.getSequence();
            this.lastPlayTime = System.currentTimeMillis();

        }

    }

    private void decodeAndPlay(byte[] payload, int index, int length) {
        this.packetLength = length;
        if ((length <= this.packetBuffer.length) && (length + index <= payload.length)) {
            System.arraycopy(payload, index, this.packetBuffer, 0, length);
        }

        // When routing is skipped, the bytes are copied but nothing is decoded or played.
        if (AudioRouter.skipAudioRouting) {
            return;
        }

        PlaybackPreparer.prepare();
        // frameIndex is reset to 0 after every decode, so the decoded samples land at the start of
        // pcmBuffer.
        this.audioCodec.decode(payload, index, length, this.pcmBuffer, this.frameIndex);
        this.frameIndex++;

        // Devices matched by isProblematicDevice get half gain. Otherwise an orgVoiceGain above 1
        // boosts the frame, with clipping done in applyGain.
        if (this.needsLowerGain) {
            AudioPlayer.applyGain(this.pcmBuffer, 0, 80, 0.5);
        } else if (SIPProvider.getStunInfo().orgVoiceGain > 1) {
            AudioPlayer.applyGain(this.pcmBuffer, 0, 80,
                    SIPProvider.getStunInfo().orgVoiceGain);
        }

        // Held against releaseResources, which nulls the track; a released player plays nothing.
        synchronized (this) {
            if (this.audioTrack == null) {
                this.frameIndex = 0;
                return;
            }
            // Only a playing track receives the samples and feeds the echo canceller; a frame that
            // reaches a paused or stopped track is dropped.
            if (this.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {

                this.audioTrack.write(this.pcmBuffer, 0, 80);
                this.echoCanceller.feedPlayerDataPJ(this.pcmBuffer, 1);
            }

            // While phoneOffHook is set, the track is paused after every frame; otherwise a stopped
            // track is restarted.
            if (this.sipProvider.phoneOffHook) {
                this.audioTrack.pause();
            } else if (this.audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {

                this.audioTrack.play();
            }
        }

        this.frameIndex = 0;

    }

    /**
     * Reads the whole ringback asset into memory, sizing the array and ringbackLength from
     * available(). On IOException it returns null, which turns playRingback into a no-op.
     */
    private byte[] loadRingbackTone() {
        byte[] bytes = null;
        try {
            InputStream input = this.sipProvider.getContext().getAssets().open("rbt.g729");
            this.ringbackLength = input.available();
            bytes = new byte[this.ringbackLength];
            input.read(bytes);
        } catch (final IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return bytes;
    }

    /**
     * Each call plays one 10-byte frame of the tone and then advances the offset, wrapping on the
     * last full frame; for a 30-byte tone the offsets run 0, 10, 20, 0. The tone is loaded by
     * startPlayback.
     */
    public void playRingback() {
        if (this.ringbackTone == null) {
            return;
        }
        this.audioCodec.decode(this.ringbackTone, this.ringbackOffset, 10, this.pcmBuffer,
                this.frameIndex);
        this.audioTrack.write(this.pcmBuffer, 0, 80);
        this.echoCanceller.feedPlayerDataPJ(this.pcmBuffer, 1);
        if (this.ringbackOffset < this.ringbackLength - 10)
            this.ringbackOffset += 10;
        else
            this.ringbackOffset = 0;

        this.frameIndex = 0;
        if (this.audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            this.audioTrack.play();
        }
    }

    /**
     * Rebuilds the track if it was released or never initialised, then flushes and starts it and
     * loads the ringback tone. It saves the current audio mode, which pausePlayback and
     * releaseResources restore, and switches to MODE_IN_COMMUNICATION above API 11 unless routing
     * is skipped.
     */
    public void startPlayback() {
        AudioPlayer.lastPlayedSequence = -1;
        this.frameIndex = 0;


        if (this.audioTrack == null || this.audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
            this.audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2,
                    AudioTrack.MODE_STREAM);
        }

        if (this.audioTrack != null) {
            this.audioTrack.flush();
            this.audioTrack.play();
            this.ringbackTone = this.loadRingbackTone();
            this.savedAudioMode = this.audioManager.getMode();
            if (!(AudioRouter.skipAudioRouting) && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                this.audioManager.setMode(android.media.AudioManager.MODE_IN_COMMUNICATION);
            }
        }
    }

    public void pausePlayback() {
        AudioPlayer.lastPlayedSequence = -1;
        // The saved mode is restored only for an initialized track. resetQueue then clears both
        // the pending packets and the duplicate table.
        if ((this.audioTrack != null) && (this.audioTrack.getState() == AudioTrack.STATE_INITIALIZED)) {

            this.audioTrack.pause();
            AudioPlayer.lastPlayedSequence = -1;

            this.audioManager.setMode(this.savedAudioMode);
        }
        this.resetQueue();
    }

    /**
     * stop, flush and play discard buffered audio and restart the track without changing the audio
     * mode.
     */
    public void resetPlayback() {
        AudioPlayer.lastPlayedSequence = -1;
        if (this.audioTrack != null) {
            this.audioTrack.stop();
            this.audioTrack.flush();
            this.audioTrack.play();
        }
        this.resetQueue();
    }

    public synchronized void releaseResources() {
        AudioPlayer.lastPlayedSequence = -1;
        // Clearing running ends the play loop after the current packet. A thread blocked in
        // dequeue keeps waiting until a packet arrives. The next getInstance builds a new player.
        this.running = false;
        // The singleton is cleared only if it still refers to this player, so a newer player is
        // kept. Locking the class matches the lock used by the static synchronized getInstance.
        synchronized (AudioPlayer.class) {
            if (AudioPlayer.instance == this) {
                AudioPlayer.instance = null;
            }
        }
        if ((this.audioTrack != null)) {
            this.audioTrack.stop();
            this.audioTrack.release();
            this.audioTrack = null;

            this.audioManager.setMode(this.savedAudioMode);
            Log.i("MobileDialer", "kblake testing here " + this.savedAudioMode);
        }

    }

    public void startBluetoothSco() {
        this.audioManager.startBluetoothSco();
        this.audioManager.setBluetoothScoOn(true);
    }

    public void stopBluetoothSco() {
        this.audioManager.setBluetoothScoOn(false);
        this.audioManager.stopBluetoothSco();
    }

    /**
     * Both speaker toggles change the output route first and then reset the shared echo canceller.
     */
    public void enableSpeaker() {
        this.audioManager.setSpeakerphoneOn(true);
        if (this.echoCanceller != null) {
            this.echoCanceller.resetEchoCancellerPJ();
        }
    }

    public void disableSpeaker() {
        this.audioManager.setSpeakerphoneOn(false);
        if (this.echoCanceller != null) {
            this.echoCanceller.resetEchoCancellerPJ();
        }
    }

    /**
     * Counts clipped samples across all calls; it is static and never reset in this class.
     */
    public static int clipCount = 0;

    /**
     * The limits are set on the input side so the multiply cannot overflow a short. With gain 2,
     * maxInput is 16383.5, so 20000 clips to 32767 and bumps clipCount, while 10000 becomes 20000.
     * With gain 0.5 the limits lie outside the short range, so nothing clips.
     */
    public static void applyGain(short[] buffer, int offset, int length, double gain) {
        double minInput = Short.MIN_VALUE / gain;
        double maxInput = Short.MAX_VALUE / gain;

        for (int i = 0; i < length; ++i) {
            int index = i + offset;

            if (buffer[index] > maxInput) {
                clipCount++;
                buffer[index] = Short.MAX_VALUE;
            } else if (buffer[index] < minInput) {
                clipCount++;
                buffer[index] = Short.MIN_VALUE;
            } else {
                buffer[index] = (short) (buffer[index] * gain);
            }
        }
    }

    /**
     * Blocks until the queue returns a packet.
     */
    public RtpPacket takePacket() {
        return this.packetQueue.dequeue();
    }

    public void resetQueue() {
        this.packetQueue.reset();
    }

    /**
     * Records seq in the queue's duplicate table and returns true when it was not there already.
     */
    public boolean isUniqueSequence(int seq) {
        return this.packetQueue.isUniqueSequence(seq);
    }

    public void addPacket(RtpPacket pkt) {
        this.packetQueue.enqueue(pkt);
    }

    boolean needsLowerGain;

    /**
     * Returns true for one manufacturer name or for any model on a fixed list, compared ignoring
     * case.
     */
    public static boolean isProblematicDevice() {
        String model[] = {"PHS-601", "Lenovo A319", "PGN-506", "Condor C7", "PGN506", "PGN409"};
        Log.d("Device Model", "Device Model: " + android.os.Build.MODEL);
        if (android.os.Build.MANUFACTURER.equalsIgnoreCase("Condor"))
            return true;

        for(String str : model) {
            if(str.equalsIgnoreCase(android.os.Build.MODEL))
                return true;
        }

        return false;
    }
}
