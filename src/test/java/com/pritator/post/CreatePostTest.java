/*
 * Drives post creation in three flows, answering each outside app the screens start (camera,
 * uCrop, gallery) by writing files where the app pointed and returning results through the
 * activity shadow. A member photo goes through crop, a filter and the compose screen, including an
 * offline retry. A gallery video goes through the record screen's filter, with a decoder
 * registered in Robolectric's codec list. A captured video is previewed and left with the close
 * button. Posts are then checked on the server through their sizes, types and bytes, and the
 * @After method removes the registered decoder so it does not reach other tests.
 */
package com.pritator.post;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.view.Surface;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.MimeTypes;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pritator.AppTest;
import com.pritator.R;
import com.pritator.activity.HomeActivity;
import com.pritator.activity.LoginActivity;
import com.pritator.fragment.CreateMemberPostFragment;
import com.pritator.fragment.HomeFragment;
import com.pritator.fragment.MemberIntoductionFragment;
import com.pritator.fragment.VideoRecordFragment;
import com.pritator.imageeditor.tools.EditImageFragment;
import com.pritator.util.Constants;
import com.pritator.util.Preference;
import com.yalantis.ucrop.UCrop;
import java.awt.image.BufferedImage;
import com.bumptech.glide.request.target.ViewTarget;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

public class CreatePostTest extends AppTest {

    @Before
    public void cameraAndPermissions() {
        // Runs before each test, ahead of the camera requests that the swipes below trigger.
        installCamera();
    }

    /**
     * Later tests must not find this test's decoder: Robolectric clears the decoders' configurations
     * between tests but not the codec list, and ExoPlayer keeps what it found.
     */
    @After
    public void forgetTheDecoders() {
        ShadowMediaCodecList.reset();
        MediaCodecUtil.clearDecoderInfoCache();
    }

    @Test
    public void memberTakesPhotoCropsFiltersAndPostsIt() throws Exception {
        LoginActivity login = signIn("mia@example.com", "member123");
        // The camera writes the photo into the app's EXTRA_OUTPUT file; uCrop writes its crop to its output.
        ShadowActivity.IntentForResult shot = swipeToTheCamera(login, R.id.intro_end_photo, MediaStore.ACTION_IMAGE_CAPTURE);
        // The app has already created its EXTRA_OUTPUT file, and the first file listed in the
        // pictures folder is taken as that file.
        File photo = login.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()[0];
        // A real 60 by 40 JPEG is written so that the crop step has an image to read.
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(login).receiveResult(shot.intent, Activity.RESULT_OK, new Intent());
        // On the camera result the app starts uCrop for a result; the wait lets that request be
        // queued first.
        waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult crop = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        // The crop request's input URI is a file path, so the photo is read back from disk.
        BufferedImage source = ImageIO.read(new File(((Uri) crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI)).getPath()));
        Uri cropped = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // The crop is a 40 by 40 square taken from x 10 of the 60 by 40 photo, which is why the
        // post is expected with width and height 40.
        ImageIO.write(source.getSubimage(10, 0, 40, 40), "jpg", new File(cropped.getPath()));
        shadowOf(login).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));

        // More than three filter rows must be laid out, so child 3 exists to be tapped.
        waitFor(() -> top(login) instanceof EditImageFragment
                && ((RecyclerView) view(top(login), R.id.rvPhotoFilter)).getChildCount() > 3);
        Fragment edit = top(login);
        tap(((RecyclerView) view(edit, R.id.rvPhotoFilter)).getChildAt(3));
        // Choosing the fourth filter sets a color filter on the preview image.
        assertNotNull(((ImageView) view(edit, R.id.ivEditImage)).getColorFilter());
        // Offline, the post screen offers a retry, which loads its interests once back online.
        ConnectivityManager network = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored after the offline step.
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network, the compose screen opens on its empty view.
        shadowOf(network).setActiveNetworkInfo(null);
        tap(view(edit, R.id.ibSave));
        waitFor(() -> top(login) instanceof CreateMemberPostFragment);
        Fragment compose = top(login);
        assertEquals(View.VISIBLE, view(compose, R.id.layout_empty_view_llMain).getVisibility());
        shadowOf(network).setActiveNetworkInfo(online);
        tap(view(compose, R.id.layout_empty_view_llMain));
        // The retry loads this member's interests, two chips.
        waitFor(() -> chips(compose).getChildCount() == 2);
        tap(view(compose, R.id.tvSkip));
        // Posting with no interest chosen shows the select-interest alert.
        waitFor(() -> texts(login).contains(login.getString(R.string.alert_select_interest)));
        tap(chips(compose).getChildAt(1).findViewById(R.id.row_tvInterest));
        ((EditText) view(compose, R.id.etTextPost)).setText("Hello from the studio");
        tap(view(compose, R.id.tvSkip));

        // Started intents are drained until one targets HomeActivity, and any other intents in
        // between are skipped.
        waitFor(() -> {
            for (Intent started = nextStartedActivity(); started != null; started = nextStartedActivity()) {
                if (started.getComponent() != null && started.getComponent().getClassName().equals(HomeActivity.class.getName())) return true;
            }
            return false;
        });
        assertTrue(Preference.Companion.getInstance().get("KEY_IS_FIRST_POST_ADDED", false));
        // The newest post is taken as the first item of the first page of the home feed.
        JsonObject post = server("post/home?page=1").getAsJsonObject("data").getAsJsonObject("posts")
                .getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals("Hello from the studio", post.get("description").getAsString());
        assertEquals("Image", post.get("post_type").getAsString());
        assertEquals(40, post.get("width").getAsInt());
        assertEquals(40, post.get("height").getAsInt());
        assertEquals("Mia Cruz", post.getAsJsonObject("user").get("name").getAsString());
    }

    @Test
    public void videoFromTheHomeButtonIsFilteredThroughTheComposerAndPostedWithItsSize() throws Exception {
        // The decoder is registered before any player is built, so the preview can decode the
        // sample.
        installVideoDecoder();
        signIn("ava@example.com", "member123");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, nextStartedActivity()).setup();
        HomeActivity home = controller.get();
        waitFor(() -> top(home) instanceof HomeFragment && home.findViewById(R.id.fabVideo) != null);
        tap(home.findViewById(R.id.fabVideo));
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("ImagePickerDialog") != null);
        // The video button's picker dialog is found by the tag "ImagePickerDialog", and its
        // gallery row is tapped.
        tap(view(home.getSupportFragmentManager().findFragmentByTag("ImagePickerDialog"), R.id.dialog_image_picker_tv_gallery));

        // The gallery answers with a video file.
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        // The picked video sits in the cache directory and is handed back as a file URI.
        File video = new File(home.getCacheDir(), "picked.mp4");
        copySampleVideo(video);
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));

        waitFor(() -> top(home) instanceof VideoRecordFragment
                && ((RecyclerView) view(top(home), R.id.rvFilterView)).getChildCount() > 1);
        VideoRecordFragment record = (VideoRecordFragment) top(home);
        // In the background the preview's player is let go; back in front, a new one plays.
        PlayerView player = (PlayerView) view(record, R.id.video_player_view);
        // The first player is kept so the test can check it was released after the lifecycle round
        // trip.
        SimpleExoPlayer first = (SimpleExoPlayer) player.getPlayer();
        controller.pause().stop().restart().resume();
        // The old player's playback thread ending shows it was released while the activity was in
        // the background.
        waitFor(() -> !first.getPlaybackLooper().getThread().isAlive());
        // Robolectric's SurfaceView never gets a surface; the test gives the player one, as the screen would.
        ((SimpleExoPlayer) player.getPlayer()).setVideoSurface(new Surface(new SurfaceTexture(0)));
        waitFor(() -> view(record, R.id.header_ibSave).isEnabled());
        // Filter row 1 starts composing a filtered copy of the video.
        tap(((RecyclerView) view(record, R.id.rvFilterView)).getChildAt(1));
        assertFalse(view(record, R.id.header_ibSave).isEnabled()); // no saving while the filter is composed
        // The wait ends once the filtered path is set and the progress view is hidden.
        waitFor(() -> record.getVideoPath() != null && view(record, R.id.layout_pbProgress).getVisibility() != View.VISIBLE);
        // The filtered video is a new file, not the picked one.
        assertFalse(record.getVideoPath().equals(video.getPath()));

        // Save waits for the size the player reports, then hands the filtered video to the post screen.
        waitFor(() -> view(record, R.id.header_ibSave).isEnabled());
        tap(view(record, R.id.header_ibSave));
        waitFor(() -> top(home) instanceof CreateMemberPostFragment && chips(top(home)).getChildCount() > 0);
        Fragment compose = top(home);
        // The compose screen receives the filtered path as its PATH argument.
        assertEquals(record.getVideoPath(), compose.requireArguments().getString("PATH"));
        tap(chips(compose).getChildAt(0).findViewById(R.id.row_tvInterest));
        ((SwitchCompat) view(compose, R.id.scCommenting)).setChecked(false);
        tap(view(compose, R.id.tvSkip));
        waitFor(home::isFinishing); // success starts home afresh
        // The user's own post list, first page, is read with the USER_ID preference as entity_id.
        JsonObject post = server("post/list_post?entity_id=" + Preference.Companion.getInstance().get("USER_ID", 0) + "&page=1")
                .getAsJsonObject("data").getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals("Video", post.get("post_type").getAsString());
        // 64 by 64 is the size given to the decoder's format, which the player reports and the
        // post stores.
        assertEquals(64, post.get("width").getAsInt());
        assertEquals(64, post.get("height").getAsInt());
        assertEquals(0, post.get("comment_enable").getAsInt());
        // The posted media is downloaded and compared byte for byte with the filtered file.
        try (InputStream posted = new URL(post.get("img_url").getAsString()).openStream()) { // the filtered file
            assertArrayEquals(Files.readAllBytes(new File(record.getVideoPath()).toPath()), posted.readAllBytes());
        }
    }

    @Test
    public void memberSwipesToRecordAVideoThatTheRecordScreenPreviews() throws Exception {
        LoginActivity login = signIn("mia@example.com", "member123");
        // The camera records into the app's EXTRA_OUTPUT file.
        ShadowActivity.IntentForResult shot = swipeToTheCamera(login, R.id.intro_end_video, MediaStore.ACTION_VIDEO_CAPTURE);
        // The first file listed in the movies folder is taken as the capture's EXTRA_OUTPUT file.
        File video = login.getExternalFilesDir(Environment.DIRECTORY_MOVIES).listFiles()[0];
        copySampleVideo(video);
        shadowOf(login).receiveResult(shot.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        waitFor(() -> top(login) instanceof VideoRecordFragment);
        // The record screen receives the captured file's path under KEY_VIDEO_URL.
        assertEquals(video.getPath(), top(login).requireArguments().getString(Constants.KEY_VIDEO_URL));
        Fragment record = top(login);
        waitFor(() -> ((RecyclerView) view(record, R.id.rvFilterView)).getChildCount() > 1);
        // Starting a filter puts the screen into its composing state before close is pressed.
        tap(((RecyclerView) view(record, R.id.rvFilterView)).getChildAt(1));
        view(record, R.id.header_ibBack).performClick(); // the close button goes back while the filter is composed
        waitFor(() -> top(login) instanceof MemberIntoductionFragment);
        assertEquals(0, login.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE); // touches work again
    }

    /** The backend's sample video written to file, as a camera or the gallery would hand it over. */
    private static void copySampleVideo(File file) throws IOException {
        try (InputStream in = CreatePostTest.class.getResourceAsStream("/stub/backend/media/sample_video.mp4")) {
            // REPLACE_EXISTING is needed because the app may already have created the target file,
            // as with the capture output file.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** A video decoder for Robolectric's codec list: it passes the samples through, at the size it is given. */
    private static void installVideoDecoder() {
        // The decoder advertises H.264 at 64 by 64, the size the posted video is expected to have.
        MediaFormat avc = MediaFormat.createVideoFormat(MimeTypes.VIDEO_H264, 64, 64);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder").setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                        .setIsEncoder(false).setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
        // The decoder copies each input buffer into its output unchanged.
        ShadowMediaCodec.addDecoder("test.avc.decoder", new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> out.put(in)));
        // A player left by an earlier test may have read the codec list before: Android's and ExoPlayer's
        // static copies of it are dropped, so the next read sees the decoder.
        ReflectionHelpers.setStaticField(MediaCodecList.class, "sAllCodecInfos", null);
        ReflectionHelpers.setStaticField(MediaCodecList.class, "sRegularCodecInfos", null);
        MediaCodecUtil.clearDecoderInfoCache();
    }

    private static RecyclerView chips(Fragment compose) {
        // The compose screen's list of the member's interests, where each row's row_tvInterest is
        // the view tapped to choose that interest.
        return (RecyclerView) view(compose, R.id.rvMyInterests);
    }

    /**
     * The member introduction swiped to endState: MotionLayout runs the transition, one drawn frame at a
     * time, until the screen asks the camera for this action; returns that request.
     */
    private static ShadowActivity.IntentForResult swipeToTheCamera(LoginActivity login, int endState, String action) {
        waitFor(() -> top(login) instanceof MemberIntoductionFragment);
        MotionLayout motionLayout = (MotionLayout) view(top(login), R.id.motionLayout);
        // The transition runs from intro_start to the requested end state, so each end state
        // triggers its own camera action.
        motionLayout.setTransition(R.id.intro_start, endState);
        motionLayout.transitionToEnd();
        // createBitmap refuses a zero width or height, so a layout that has not been measured yet
        // still gets a 1 by 1 frame.
        Bitmap frame = Bitmap.createBitmap(Math.max(1, motionLayout.getWidth()), Math.max(1, motionLayout.getHeight()),
                Bitmap.Config.ARGB_8888);
        waitFor(() -> {
            // Each poll draws one frame, which moves the transition forward, then checks whether
            // the camera request has started.
            motionLayout.draw(new Canvas(frame));
            return shadowOf(login).peekNextStartedActivityForResult() != null;
        });
        ShadowActivity.IntentForResult shot = shadowOf(login).getNextStartedActivityForResult();
        // The action shows which capture the end state asked for, photo or video.
        assertEquals(action, shot.intent.getAction());
        return shot;
    }
}
