/*
 * Records microphone audio while the record button is held and hands the resulting file to the
 * host activity. A touch-down calls startRecording, which builds a MediaRecorder writing MPEG-4 to
 * a timestamped file under an external Recordings folder. Touch-up calls stopRecording, which
 * stops and releases the recorder and passes the path to finishRecording. finishRecording deletes
 * takes shorter than one second and reports longer ones to the OnRecordingListener that onAttach
 * takes from the activity. The recorder, outputFile and recordStartTime fields are shared across
 * these calls, and onPause uses them to cancel a take still in progress.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SoundRecorderFragment extends Fragment {
    private MediaRecorder recorder = null;
    private File outputFile = null;

    private ImageView recordButton;

    /**
     * Set in onAttach and cleared in onDetach; finishRecording skips the callback while it is
     * null.
     */
    private OnRecordingListener recordingListener;

    public SoundRecorderFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_sound_recorder, container, false);
        recordButton = (ImageView) rootView.findViewById(R.id.recordSound);

        // Down and up are tested in separate ifs, so each event starts or stops at most once.
        // Returning true consumes the gesture so the view keeps getting its later events,
        // including ACTION_UP.
        recordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startRecording();
                } if (event.getAction() == MotionEvent.ACTION_UP) {
                    stopRecording();
                }
                return true;
            }
        });
        return rootView;
    }

    /**
     * Holds the start time in milliseconds while recording. stopRecording overwrites it with the
     * elapsed duration, and finishRecording compares that with 1000 and then resets it to 0.
     */
    long recordStartTime = 0;

    private void startRecording() {
        Log.d("Jdoe", "start recording");
        recordButton.setImageResource(R.drawable.ic_audiorecord_stop);

        // A new recorder is built for every take, configured in the order MediaRecorder requires:
        // source, format, output file, encoder, then prepare.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        try {
            outputFile = createOutputFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        recorder.setOutputFile(outputFile.getAbsolutePath());
        // AAC is used above API level 9 and AMR narrowband on older releases.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        } else {
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        }

        // On a failed prepare the recorder is released and nulled and recordStartTime is not set,
        // so the following touch-up ends in stopRecording's catch block without reporting a file.
        try {
            recorder.prepare();
        } catch (IOException e) {
            Log.e("Jdoe", "prepare() failed");
            recorder.release();
            recorder = null;
            return;
        }

        recorder.start();

        recordStartTime = System.currentTimeMillis();

    }

    private void stopRecording() {
        Log.d("Jdoe", "stop recording");
        try {
            // From here the field holds the duration. For a press started at 5000 ms and released
            // at 5800 ms it becomes 800, below the 1000 ms floor, so finishRecording deletes the
            // file.
            recordStartTime = System.currentTimeMillis() - recordStartTime;

            recordButton.setImageResource(R.drawable.ic_audiorecord_start);

            recorder.stop();
            recorder.release();
            recorder = null;

            finishRecording(outputFile.getAbsolutePath());
        } catch (Exception e) {
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
        }
    }

    /**
     * The name is RECORDING_ plus a yyyyMMdd_HHmmss stamp with an .mp3 suffix, while the content
     * is MPEG-4. Two takes in the same second map to the same path. mkdir creates only the last
     * directory level.
     */
    private File createOutputFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String fileName = "RECORDING_" + timeStamp + ".mp3";
        File storageDir = new File(Environment.getExternalStorageDirectory() + "/Recordings");
        if (!storageDir.exists()) {
            storageDir.mkdir();
        }

        return new File(storageDir, fileName);
    }

    public void finishRecording(String filePath) {
        // Takes under 1000 ms are discarded by deleting the file; longer ones are passed to the
        // listener if one is attached. The reset to 0 prepares the field for the next take.
        if(recordStartTime < 1000) {
            if (outputFile != null && outputFile.exists()) {
                outputFile.delete();
            }
        } else {
            if (recordingListener != null) {
                recordingListener.onRecordingFinished(outputFile.getAbsolutePath());
            }
        }
        recordStartTime = 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("Jdoe", "Audio recorder dialog on Pause");
        // A live recorder here means the button is still held, so the take is cancelled. If stop()
        // throws, the partial file is deleted; in either case the recorder is released, and the
        // file is never reported.
        if (recorder != null) {
            Toast.makeText(getContext(), R.string.recording_cancelled, Toast.LENGTH_SHORT).show();
            try {
                recorder.stop();
            } catch (RuntimeException stopException) {
                if (outputFile != null && outputFile.exists()) {
                    outputFile.delete();
                }
                stopException.printStackTrace();
            }
            recorder.release();
            recorder = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnRecordingListener, or attaching fails with a
        // ClassCastException.
        try {
            recordingListener = (OnRecordingListener) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        recordingListener = null;
    }

    public interface OnRecordingListener {
        void onRecordingFinished(String fileName);
    }
}
