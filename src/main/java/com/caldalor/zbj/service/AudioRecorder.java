/*
 * Records microphone audio to a file named after the current time, under a folder in the app's
 * files directory. ready builds and configures a MediaRecorder and picks the file name, start
 * prepares and starts it, and stop stops and releases it. isRecording guards each step, so a
 * repeated call while recording, or a stop while idle, does nothing. getFilePath and deleteOldFile
 * rebuild the path from fileFolder and the last fileName, so both refer to the file chosen by the
 * most recent ready.
 */
package com.caldalor.zbj.service;

import android.media.MediaRecorder;
import android.util.Log;

import com.caldalor.zbj.App;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AudioRecorder implements RecordStrategy {
    /**
     * Worked out once, when the object is built, so App.getInstance() must already be set by then.
     */
    private String fileFolder=new File(App.getInstance().getFilesDir(),"TestRecord").getPath();
    private String fileName;
    private MediaRecorder recorder;
    private boolean isRecording=false;

    @Override
    public void ready() {
        // An early return keeps the live recorder and its file name from being replaced during a
        // recording.
        if (isRecording) return;

        File file = new File(fileFolder);
        if (!file.exists()) {
            file.mkdir();// 如果文件夹不存在，则新建文件夹
        }
        // The name has only one-second resolution, so two ready calls in the same second give the
        // same path and the later recording writes over the earlier file.
        fileName = getCurrentDate();
        // 开始录音，创建MediaRecorder对象，录音配置
        recorder = new MediaRecorder();// 创建实例

        recorder.setAudioChannels(1); //通道（单声道）
        recorder.setAudioSamplingRate(8000); // 采样频率
        recorder.setAudioEncodingBitRate(8000);

        // MediaRecorder needs the source set before the output format, and the format before the
        // output file and encoder; any other order makes these setters throw
        // IllegalStateException.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(fileFolder + "/" + fileName + ".mp3");
        Log.i("录音文件存储位置",fileFolder + "/" + fileName + ".mp3");
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
    }

    private String getCurrentDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HHmmss");
        return sdf.format(new Date(System.currentTimeMillis()));
    }

    @Override
    public void start() {
        // recorder is created only in ready, so start must follow ready.
        if (!isRecording) {
            // The flag is set before prepare; if prepare or start throws, the recorder is let go
            // and the flag cleared, so the next ready builds a new one.
            isRecording=true;
            try {
                recorder.prepare();
                recorder.start();

            } catch (Exception e) {
                e.printStackTrace();
                recorder.release();
                isRecording=false;
            }
        }
    }
    @Override
    public void stop() {

        try {
            if (isRecording) {
                recorder.stop();
                recorder.release();
                isRecording=false;
            }

        } catch (Exception e) {
            // stop throws when nothing was recorded; the recorder is let go all the same.
            recorder.release();
            isRecording=false;
        }


    }

    @Override
    public void deleteOldFile() {
        final String voiceFileName = fileFolder+"/" + fileName + ".mp3";
        File oldFile = new File(voiceFileName);
        oldFile.delete();
    }

    @Override
    public double getAmplitude() {
        // Returning 0 when idle lets callers poll at any time; while recording, getMaxAmplitude
        // gives the peak since the previous call.
        if (!isRecording) {
            return 0;
        }
        return recorder.getMaxAmplitude();
    }

    @Override
    public String getFilePath() {
        return fileFolder + "/" + fileName + ".mp3";
    }
}
