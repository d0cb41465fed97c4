/*
 * Plays back a recorded video whose path arrives in the launching intent, and lets the user
 * discard it, save a copy to the public Movies directory, or save and share it. Saving copies the
 * file through copyFile under a name built from tsLong, asks the media scanner to index the copy,
 * then either shows a toast and an interstitial ad or opens a share chooser with a FileProvider
 * URI. The shared flag carries a share over to onResume, which shows the ad when the user returns.
 * Playback starts from the play button, and a completion listener then turns that button into a
 * replay button.
 */
package com.quarelio.sadvideorecorder;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class VideoPlayerActivity extends AppCompatActivity {

    VideoView videoView;
    View nextbtn;
    View sharebtn;
    View undobtn;
    String path;
    ImageView playbtn;
    /**
     * Seconds since the epoch at activity creation, so 1234567 ms gives 1234; saving and sharing
     * in the same activity therefore write the same file name, and the later copy overwrites the
     * earlier one.
     */
    Long tsLong = System.currentTimeMillis()/1000;
    View loader;
    /**
     * Set once the share chooser has been started, and cleared by onResume after it shows the ad.
     */
    private boolean shared = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_video_player);
        path = getIntent().getStringExtra("file_path_arg");

        videoView = findViewById(R.id.videoPlayer);
        loader = findViewById(R.id.loader);
        playbtn = findViewById(R.id.playbtn);

        sharebtn = findViewById(R.id.sharebtn);
        undobtn = findViewById(R.id.undobtn);
        undobtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        nextbtn = findViewById(R.id.nextbtn);
        nextbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyVideo(false);
            }
        });

        sharebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyVideo(true);
            }
        });
        // Only prepares the player here; playback waits for the play button.
        fixVideo();
    }

    private void copyVideo(boolean shareVideo)  {
        // The copy always goes to the public Movies directory, whether it is being saved or
        // shared.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        String fileName = "sadvideorecorder" + tsLong;
        File destFile = new File(dir, fileName + ".mp4");
        try {
            VideoPlayerActivity.copyFile(new File(path),destFile);
            Uri uri = Uri.fromFile(destFile);
            // The scan broadcast is sent before the toast or the share, so the copy can be indexed
            // in the gallery either way.
            Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            this.sendBroadcast(scanFileIntent);
            if(!shareVideo) Toast.makeText(this, "Video Saved to Movies Directory", Toast.LENGTH_LONG).show();
            if(!shareVideo) showAd(); // show interstitial ad after saving
            if(shareVideo) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("video/mp4");
                Uri videoURI = FileProvider.getUriForFile(
                        this,
                        "com.quarelio.sadvideorecorder",
                        destFile);
                shareIntent.putExtra(Intent.EXTRA_STREAM, videoURI);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(shareIntent, "Share Video!"));
                shared = true;
            }
        } catch (Exception e) {
            Toast.makeText(this, "ooops something went wrong ", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    private void fixVideo() {
        videoView.setVideoPath(path);
        // Positions playback 50 ms in; start() in the play handler continues from that position.
        videoView.seekTo(50);

        playbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoView.start();
                playbtn.setVisibility(View.GONE);
                // Runs on every play click and replaces the completion listener each time, so at
                // most one is active.
                setListener();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // True only when returning from the share chooser, so the ad shows once per share.
        if(shared) {
            showAd();
            shared = false;
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 80 to thumb.jpg at the root of external storage,
     * overwriting any earlier file; failures are only logged.
     */
    private void saveImageThumb(Bitmap finalBitmap) {
        File folder = Environment.getExternalStorageDirectory();
        File file = new File(folder,"thumb.jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setListener() {
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                         @Override
                         public void onCompletion(MediaPlayer mediaPlayer) {
                             playbtn.setImageResource(R.drawable.replay_button);
                             // Showing the button again lets a second click restart playback from
                             // the beginning.
                             playbtn.setVisibility(View.VISIBLE);
                         }
                     }
        );

    }

    public static void copyFile(File sourceFile, File destFile) throws IOException {
        // Creates any missing parent directories, so the first save works even before the Movies
        // directory exists.
        if(!destFile.getParentFile().exists())
            destFile.getParentFile().mkdirs();

        if(!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            // Opening a FileOutputStream truncates an existing destination, so an earlier copy
            // with the same name is replaced.
            destination = new FileOutputStream(destFile).getChannel();
            // Transfers from position 0 for the source's full size in bytes.
            destination.transferFrom(source, 0, source.size());
        }
        finally {
            // Either channel may still be null if opening a stream threw, so each is closed only
            // when it was opened.
            if(source != null) {
                source.close();
            }
            if(destination != null) {
                destination.close();
            }
        }
    }

    private void showAd() {
        // The loader stays visible until the ad loads, fails, opens, leaves the app or closes.
        loader.setVisibility(View.VISIBLE);
        // A new interstitial is created and loaded on every call, so each save or share makes its
        // own ad request.
        final InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        interstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                loader.setVisibility(View.GONE);
                interstitialAd.show();
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
                loader.setVisibility(View.GONE);
            }
            @Override
            public void onAdOpened() { loader.setVisibility(View.GONE); }
            @Override
            public void onAdLeftApplication() {
                loader.setVisibility(View.GONE);
            }
            @Override
            public void onAdClosed() { loader.setVisibility(View.GONE); }
        });
    }
}
