/*
 * Captures 16 kHz mono 16-bit microphone audio and streams it to native code in chunks. A single
 * shared instance comes from getInstance. startRecording opens an AudioRecord and spawns a thread
 * that keeps reading 1024 samples, converting them to bytes and passing them to
 * MobileActivity.nativeSendAudioData while isRecording stays true. stopRecording clears the flag,
 * joins the thread, then stops and releases the recorder; both methods lock the instance so the
 * two cannot interleave.
 */
package com.fenbedor.app;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public class PCMRecorder {
    private static PCMRecorder instance = null;
    private AudioRecord recorder = null;
    private Thread recordingThread = null;


    /**
     * volatile so the reading thread sees the false written by stopRecording and leaves its loop.
     */
    public volatile boolean isRecording = false;
    public boolean paused = false;

    private static final int RECORDER_SAMPLERATE = 16000;
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final int BytesPerElement = 2; // 2 bytes in 16bit format
    private static final int BufferElements2Rec = 1024; // 1024 samples, 2048 bytes per read

    private PCMRecorder() {
    }

    public static PCMRecorder getInstance() {
        if (instance == null) {
            instance = new PCMRecorder();
        }
        return instance;
    }

    /**
     * Writes each sample little-endian, low byte first: 0x1234 becomes 0x34 then 0x12. It also
     * zeroes the source array after copying.
     */
    private byte[] short2byte(short[] sData) {
        int arrSize = sData.length;
        byte[] bData = new byte[arrSize * 2];
        for (int i = 0; i < arrSize; i++) {
            bData[i * 2] = (byte) (sData[i] & 0x00FF);
            bData[(i * 2) + 1] = (byte) (sData[i] >> 8);
            sData[i] = 0;
        }
        return bData;
    }


    public void startRecording() {
        synchronized (this) {

            if (isRecording) {
                Log.d("SecureNet", "java startRecording already ...");
                return;
            }
            Log.d("SecureNet", "java startRecording ...");
            isRecording = true;
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORDER_SAMPLERATE, RECORDER_CHANNELS,
                    RECORDER_AUDIO_ENCODING,  BytesPerElement*BufferElements2Rec);
            recorder.startRecording();
            recordingThread = new Thread(new Runnable() {
                public void run() {
                    short sData[] = new short[BufferElements2Rec];
                    while (isRecording) {
                        recorder.read(sData, 0, BufferElements2Rec);
                        MobileActivity.nativeSendAudioData(short2byte(sData));
                    }
                }
            }, "AudioRecorder Thread");
            recordingThread.start();
        }
    }


    public void stopRecording() {
        synchronized (this) {
            if (null != recorder) {
                isRecording = false;
                try {
                    // Joining before stop/release keeps the thread from reading from a recorder
                    // that is being torn down.
                    recordingThread.join();
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                recorder.stop();
                recorder.release();

                recorder = null;
                recordingThread = null;

                Log.d("SecureNet", "java stopRecording ...");
            } else {
                Log.d("SecureNet", "java stopRecording null == recorder...");
            }
        }
    }
}
