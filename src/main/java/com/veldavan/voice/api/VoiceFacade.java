/*
 * startRecord reads its settings from params, then starts a thread that reads from AudioRecord
 * into memory until stopRecord or cancelRecord clears the recording flag. After a stop, the thread
 * writes a WAV file, computes the duration, and compares the loudest read's level with minDb to
 * choose "Z7000" or "Z7008". A microphone that cannot be opened gives "Z7015". The two volatile
 * flags carry the caller's commands to the recording thread.
 */
package com.veldavan.voice.api;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.veldavan.face.log.RecordService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

/**
 * Records the microphone into a WAV file and judges its loudness. It recognizes no speech.
 */
public class VoiceFacade {

    private final Context context;
    private volatile boolean recording = false;
    private volatile boolean cancelled = false;

    public VoiceFacade(Context context) {
        this.context = context;
    }

    /**
     * Nothing to load: recording uses the platform's AudioRecord.
     */
    public static void install(Context context) {
    }

    /**
     * Starts recording on its own thread; params may hold the ext_params_* settings.
     */
    public void startRecord(String bizId, Map params, final IVoiceCallBack callBack) {
        // params must not be null. A value that is not a whole number throws NumberFormatException
        // here, before any thread starts.
        final int channels = intParam(params, "ext_params_channel_count", 1);
        final int sampleRate = intParam(params, "ext_params_sample_rate", 16000);
        final int bits = intParam(params, "ext_params_bit_rate", 16);
        final int minDb = intParam(params, "ext_params_mini_db", 40);
        // Without a path, the file goes to the app's cache dir as bizId_nanoTime.wav, a new name
        // on each call.
        final String path = params.get("ext_params_file_path") != null ? (String) params.get("ext_params_file_path")
                : new File(context.getCacheDir(), bizId + "_" + System.nanoTime() + ".wav").getPath();
        recording = true;
        new Thread(new Runnable() {

            @Override
            public void run() {
                record(channels, sampleRate, bits, minDb, path, callBack);
            }
        }).start();
    }

    /**
     * Ends the record, writes the file and answers.
     */
    public void stopRecord() {
        recording = false;
    }

    /**
     * Ends the record with no answer.
     */
    public void cancelRecord() {
        // cancelled is set before recording is cleared, so the thread already sees it when its
        // loop ends, and it skips both the file and the answer.
        cancelled = true;
        recording = false;
    }

    private void record(int channels, int sampleRate, int bits, int minDb, String path, IVoiceCallBack callBack) {
        VoiceResponse response = new VoiceResponse();
        response.voiceContent = path;
        AudioRecord audioRecord;
        byte[] buffer;
        try {
            // Only 2 selects stereo and only 8 selects 8-bit PCM; any other value falls back to
            // mono or 16-bit.
            int channelConfig = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
            int encoding = bits == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
            int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, encoding);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, encoding, bufferSize);
            audioRecord.startRecording();
            buffer = new byte[bufferSize];
        } catch (RuntimeException e) {
            // The microphone can't be opened with these settings or is in use.
            RecordService.getInstance().recordException(e);
            response.reason = "Z7015";
            if (!cancelled) {
                callBack.onVoiceResponse(response);
            }
            return;
        }

        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        double maxDb = 0;
        while (recording) {
            int count = audioRecord.read(buffer, 0, buffer.length);
            if (count > 0) {
                pcm.write(buffer, 0, count);
                // maxDb keeps the level of the loudest single read, so one loud buffer is enough
                // to reach minDb.
                maxDb = Math.max(maxDb, decibels(buffer, count, bits));
            }
        }
        audioRecord.stop();
        audioRecord.release();
        if (cancelled) {
            return;
        }

        byte[] data = pcm.toByteArray();
        try {
            writeWav(path, data, channels, sampleRate, bits);
        } catch (IOException e) {
            RecordService.getInstance().recordException(e);
        }
        // Bytes divided by bytes per second: at 16000 Hz, mono, 16 bits, that is 32000 bytes per
        // second, so 64000 bytes give 2000 ms.
        response.duration = data.length * 1000L / (sampleRate * channels * bits / 8);
        response.reason = maxDb >= minDb ? "Z7000" : "Z7008";
        callBack.onVoiceResponse(response);
    }

    /**
     * The mean power of the samples in dB: 0 for silence, about 90 at full scale.
     */
    private static double decibels(byte[] buffer, int count, int bits) {
        double sum = 0;
        int samples = 0;
        // Steps one sample (bits/8 bytes) at a time and stops before a partial sample; stereo
        // channels are not separated.
        for (int i = 0; i + bits / 8 <= count; i += bits / 8, samples++) {
            // 8-bit PCM is unsigned around 128, so it is centred and shifted up to the 16-bit
            // scale. 16-bit samples are little-endian, and the cast to short keeps the sign.
            int sample = bits == 8 ? ((buffer[i] & 0xff) - 128) << 8 : (short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8));
            sum += (double) sample * sample;
        }
        // Silence, or a count shorter than one sample, returns 0 without dividing by zero. A
        // constant sample of 100 gives 10·log10(100²) = 40, which is the default minDb.
        return sum > 0 ? 10 * Math.log10(sum / samples) : 0;
    }

    private static void writeWav(String path, byte[] data, int channels, int sampleRate, int bits) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The standard 44-byte little-endian PCM WAV header: RIFF size 36 + data length, a 16-byte
        // fmt chunk with format 1, then byte rate and block align (32000 and 2 for 16000 Hz mono
        // 16-bit), then the data size.
        header.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(sampleRate)
                .putInt(sampleRate * channels * bits / 8).putShort((short) (channels * bits / 8))
                .putShort((short) bits).put("data".getBytes()).putInt(data.length);
        FileOutputStream out = new FileOutputStream(path);
        out.write(header.array());
        out.write(data);
        out.close();
    }

    private static int intParam(Map params, String key, int defaultValue) {
        Object value = params.get(key);
        return value != null ? Integer.parseInt(value.toString()) : defaultValue;
    }
}
