/*
 * Robolectric tests drive VideoPlayerActivity through its buttons and lifecycle, then check what
 * the app leaves behind: views shown or hidden, files written, broadcasts sent, activities started
 * and toasts. Each test starts the activity with an intent naming a video written into a temporary
 * folder. The ads SDK posts its loaded, opened and closed callbacks to the main looper, so tests
 * that check the loader view drain or pause that looper.
 */
package com.quarelio.sadvideorecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    /**
     * Saved and shared copies are compared byte for byte against this array, so its exact length
     * and content matter while its meaning does not.
     */
    private static final byte[] VIDEO = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};

    /**
     * JUnit makes a new temporary folder for each test and deletes it afterwards, so no copy or
     * source file carries over between tests.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private File source;

    @Before
    public void setUp() throws Exception {
        // A device keeps Movies under its external storage; Robolectric's default does not.
        ShadowEnvironment.setExternalStoragePublicDirectory(
                Environment.getExternalStorageDirectory().toPath());
        // Each test plays and copies this file, which is rebuilt before every test.
        source = folder.newFile("recorded.mp4");
        Files.write(source.toPath(), VIDEO);
    }

    private ActivityController<VideoPlayerActivity> start(String path) {
        // The activity reads the video path from this extra; passing null leaves it out, which the
        // missing-video test uses.
        Intent intent = new Intent().putExtra("file_path_arg", path);
        return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
    }

    /**
     * Rebuilds the name the activity gives a saved copy from its tsLong field: with tsLong 1000
     * the copy is Movies/sadvideorecorder1000.mp4.
     */
    private File copy(VideoPlayerActivity activity) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                "sadvideorecorder" + activity.tsLong + ".mp4");
    }

    @Test
    public void watchPlaysOnTapAndOffersReplayAtTheEnd() {
        VideoPlayerActivity activity = start(source.getPath()).get();
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        View playbtn = activity.findViewById(R.id.playbtn);
        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.videoPlayer));
        assertEquals(source.getPath(), video.getVideoPath());
        assertEquals(View.VISIBLE, playbtn.getVisibility());

        playbtn.performClick();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(View.GONE, playbtn.getVisibility());

        // Robolectric does not play video, so the test calls the completion listener itself;
        // passing null means the listener must not use its MediaPlayer argument.
        video.getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, playbtn.getVisibility());
        assertEquals(R.drawable.replay_button,
                shadowOf(activity.playbtn.getDrawable()).getCreatedFromResId());
        playbtn.performClick();
        assertEquals(View.GONE, playbtn.getVisibility());
    }

    @Test
    public void discardClosesTheScreen() {
        VideoPlayerActivity activity = start(source.getPath()).get();
        activity.findViewById(R.id.undobtn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveCopiesToMoviesScansAndShowsAnAd() throws Exception {
        VideoPlayerActivity activity = start(source.getPath()).get();
        activity.findViewById(R.id.nextbtn).performClick();

        File copy = copy(activity);
        assertArrayEquals(VIDEO, Files.readAllBytes(copy.toPath()));
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(copy), scan.getData());
        assertEquals("Video Saved to Movies Directory", ShadowToast.getTextOfLatestToast());
        View loader = activity.findViewById(R.id.loader);
        assertEquals(View.VISIBLE, loader.getVisibility());
        // The loader stays visible until the ad callbacks posted to the main looper run; draining
        // the looper runs them and the loader hides.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, loader.getVisibility());
    }

    @Test
    public void shareSendsAReadableUriAndShowsOneAdOnReturn() throws Exception {
        ActivityController<VideoPlayerActivity> controller = start(source.getPath());
        VideoPlayerActivity activity = controller.get();
        activity.findViewById(R.id.sharebtn).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share Video!", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.quarelio.sadvideorecorder", uri.getAuthority());
        // Reading through the content resolver shows that the shared URI resolves to the recorded
        // bytes, not just that it has the right scheme.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(VIDEO, in.readAllBytes());
        }
        // Sharing also saves and scans a copy in Movies, the same as the save button.
        assertEquals(Uri.fromFile(copy(activity)),
                shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getData());

        View loader = activity.findViewById(R.id.loader);
        assertEquals(View.GONE, loader.getVisibility());
        // Pausing the looper holds back the posted ad callbacks, so the loader can be seen visible
        // right after the resume that follows a share.
        shadowOf(Looper.getMainLooper()).pause();
        controller.pause().resume();
        assertEquals(View.VISIBLE, loader.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, loader.getVisibility());
        // A second return from the chooser must not load another ad, so the loader stays hidden.
        controller.pause().resume();
        assertEquals(View.GONE, loader.getVisibility());
    }

    @Test
    public void aMissingVideoShowsTheErrorAndNothingElse() {
        VideoPlayerActivity activity = start(null).get();
        activity.findViewById(R.id.nextbtn).performClick();
        activity.findViewById(R.id.sharebtn).performClick();

        // Both buttons fail the same way, and the later checks show neither left a file, broadcast
        // or started activity behind.
        assertEquals("ooops something went wrong ", ShadowToast.getTextOfLatestToast());
        assertFalse(copy(activity).exists());
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.GONE, activity.findViewById(R.id.loader).getVisibility());
    }

    @Test
    public void copyFileMakesFoldersAndReplacesALongerFileWhole() throws Exception {
        File dest = new File(folder.getRoot(), "a/b/copy.mp4");
        VideoPlayerActivity.copyFile(source, dest);
        assertArrayEquals(VIDEO, Files.readAllBytes(dest.toPath()));

        // Overwriting with 36 zero bytes, three times the 12-byte source, checks that copyFile
        // truncates: a copy that only overwrote the start would leave 24 stray zeros at the end.
        Files.write(dest.toPath(), new byte[VIDEO.length * 3]);
        VideoPlayerActivity.copyFile(source, dest);
        assertArrayEquals(VIDEO, Files.readAllBytes(dest.toPath()));
    }
}
